// Replacement for the outside ffmpeg library: its native side (stubs/ffmpeg001.c, built into
// libffmpeg001.so) runs Debian's ffmpeg program with the given command line.
package com.outfit7.ffmpeg;

public class JFFMPEGJNI {
	/** Runs ffmpeg with args (args[0] is "ffmpeg") and returns its exit code. */
	public static native int main_ffmpeg(int argc, String[] args);
}
