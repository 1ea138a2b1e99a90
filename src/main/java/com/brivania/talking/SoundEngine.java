/*
 * Splits the microphone's reads into utterances by their mean absolute level, and passes a
 * finished clip through a native pitch shifter reached by a handle. isSpeechData must see every
 * read in order, because it keeps the speech flag and quiet count in fields that isSpeechEnded
 * reads and resetSpeech clears for the next utterance. Each shifter call is synchronized on the
 * engine and checks the handle before going native.
 */
package com.brivania.talking;

/**
 * Tells speech from quiet in the microphone's 100 ms reads, and raises a finished clip in pitch
 * through the native SoundTouch shifter (libsoundtouch).
 */
public class SoundEngine {
	/** Mean absolute level of a read above which it counts as loud. */
	static final int SPEECH_LEVEL = 1500;
	/** Quiet reads after speech that end an utterance: 5 reads are about half a second. */
	static final int END_QUIET_READS = 5;
	/**
	 * Seven semitones scale every frequency by 2^(7/12), about 1.5, so 200 Hz comes out near 300
	 * Hz.
	 */
	static final float PITCH_SEMITONES = 7.0f;

	/**
	 * Becomes 0 after destroy, and each shifter call checks it before going native.
	 */
	private long nHandle;
	private final int nMaxLen;
	boolean bSpeechStarted = false;
	int nQuietCount = 0;

	public SoundEngine(int nBufLen, int nMaxLen, int nSampleRate) {
		this.nMaxLen = nMaxLen;
		// Only the buffer length, rate and pitch go to the native side; nMaxLen stays here to cap
		// putSamples.
		nHandle = nativeCreate(nBufLen, nSampleRate, PITCH_SEMITONES);
	}

	/** True for a loud read, and for the quiet reads after speech began until it ends. */
	public boolean isSpeechData(short[] buf, int n) {
		long nSum = 0;
		for (int i = 0; i < n; i++)
			nSum += Math.abs(buf[i]);
		// The n > 0 test keeps an empty read from dividing by zero, so it counts as quiet.
		// Example: a 4410-sample read of a sine at level 10000 averages about 6366 (2/π × 10000),
		// well above 1500.
		if (n > 0 && nSum / n > SPEECH_LEVEL) {
			bSpeechStarted = true;
			nQuietCount = 0;
			return true;
		}
		// Quiet reads before any speech leave the count at 0 and return false.
		if (bSpeechStarted)
			nQuietCount++;
		return bSpeechStarted;
	}

	/** True once the utterance is complete. */
	public boolean isSpeechEnded() {
		return bSpeechStarted && nQuietCount >= END_QUIET_READS;
	}

	/** Resets the speech detection. */
	public void resetSpeech() {
		bSpeechStarted = false;
		nQuietCount = 0;
	}

	// The shifter is used by the record thread and destroyed by the activity's onStop: destroy
	// waits for a call under way, and once destroyed the shifter does nothing.

	/** Clears the shifter. */
	public synchronized void clear() {
		if (nHandle != 0)
			nativeClear(nHandle);
	}

	public synchronized void putSamples(short[] s, int n) {
		if (nHandle != 0)
			nativePutSamples(nHandle, s, Math.min(n, nMaxLen));
	}

	public synchronized int getSamples(short[] out, int max) {
		// max is capped at out.length so the native side is never asked for more than the array
		// holds.
		return nHandle == 0 ? 0 : nativeGetSamples(nHandle, out, Math.min(max, out.length));
	}

	public synchronized void destroy() {
		if (nHandle != 0)
			nativeDestroy(nHandle);
		nHandle = 0;
	}

	private static native long nativeCreate(int nBufLen, int nSampleRate, float fSemiTones);

	private static native void nativeClear(long nHandle);

	private static native void nativePutSamples(long nHandle, short[] s, int n);

	private static native int nativeGetSamples(long nHandle, short[] out, int max);

	private static native void nativeDestroy(long nHandle);
}
