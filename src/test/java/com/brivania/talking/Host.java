/*
 * Stands in for the device around the app under Robolectric. install and start set up the
 * microphone and the players' sound lengths, run paces the main looper by the real clock, and said
 * and the Speaker shadow collect what is played. Microphone delivers samples at the real rate, so
 * timing tests measure real milliseconds. sSaid is shared by the audio thread that writes and the
 * test that reads, so both lock it.
 */
package com.brivania.talking;

import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.media.AudioTrack;
import android.os.Looper;

import com.ralvitix.leonardodiCaprio.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part of the device under Robolectric: the sound decoding of the raw sounds, the
 * microphone (a 44.1 kHz mono 16-bit clip, then silence, at the real rate) and the speaker.
 */
public class Host {
	static final int RATE = MainScreenActivity.SAMPLE_RATE;
	private static final ByteArrayOutputStream sSaid = new ByteArrayOutputStream();

	/** Installs the sound decoding and a microphone that gives mic, then silence. */
	static void install(short[] mic) throws Exception {
		synchronized (sSaid) {
			// Clears the previous test's speech, since sSaid is static and outlives a test.
			sSaid.reset();
		}
		ShadowAudioRecord.setSource(new Microphone(mic));
		Resources res = RuntimeEnvironment.getApplication().getResources();
		// Each raw sound is a WAV with a 44-byte header. Its data size at offset 40 divided by its
		// byte rate at offset 28 gives its length. Example: 88200 data bytes at 88200 bytes/s give
		// 1000 ms, which MediaPlayer then reports as the duration.
		for (Field f : R.raw.class.getFields()) {
			int nId = f.getInt(null);
			byte[] header = new byte[44];
			try (InputStream in = res.openRawResource(nId)) {
				in.read(header);
			}
			ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
			int nMs = (int) (b.getInt(40) * 1000L / b.getInt(28));
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
					+ RuntimeEnvironment.getApplication().getPackageName() + "/" + nId),
					new ShadowMediaPlayer.MediaInfo(nMs, 0));
		}
	}

	/** Installs the host with mic and starts the activity as the launcher does. */
	static ActivityController<MainScreenActivity> start(short[] mic) throws Exception {
		install(mic);
		return Robolectric.buildActivity(MainScreenActivity.class).setup();
	}

	/** A tone of nHz for nMs at nLevel, after nQuietMs of silence. */
	static short[] tone(int nQuietMs, int nHz, int nMs, int nLevel) {
		// Example: tone(300, 200, 1000, 8000) at 44100 Hz gives 57330 samples, the first 13230
		// left at 0.
		short[] s = new short[RATE * (nQuietMs + nMs) / 1000];
		for (int i = RATE * nQuietMs / 1000; i < s.length; i++)
			s[i] = (short) (nLevel * Math.sin(2 * Math.PI * nHz * i / RATE));
		return s;
	}

	/** Runs the main looper in step with the real clock until done holds or ms pass. */
	static boolean run(long ms, BooleanSupplier done) throws InterruptedException {
		long nEnd = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() >= nEnd)
				return false;
			// Idling the looper by 10 ms of fake time and then sleeping 10 ms keeps posted delays
			// in step with the real-time microphone and audio threads.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		return true;
	}

	/** What the speaker has played. */
	static short[] said() {
		synchronized (sSaid) {
			short[] s = new short[sSaid.size() / 2];
			// Bytes go in low byte first in Speaker, so little-endian reading rebuilds each
			// sample.
			ByteBuffer.wrap(sSaid.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
			return s;
		}
	}

	static short[] readWav(File f) throws IOException {
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// Assumes a 44-byte header with the data size at offset 40, as writeWav produces. A WAV
		// with extra chunks is misread.
		short[] s = new short[b.getInt(40) / 2];
		b.position(44);
		b.asShortBuffer().get(s);
		return s;
	}

	static void writeWav(File f, short[] s) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(44 + s.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		// A mono 16-bit PCM header at RATE: the byte rate is RATE × 2, the block is 2 bytes and
		// the RIFF size is 36 plus the data bytes.
		b.put("RIFF".getBytes()).putInt(36 + s.length * 2).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
				.putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(s.length * 2);
		b.asShortBuffer().put(s);
		try (RandomAccessFile out = new RandomAccessFile(f, "rw")) {
			// Truncating first keeps a longer old file from leaving bytes past the new data.
			out.setLength(0);
			out.write(b.array());
		}
	}

	static class Microphone implements ShadowAudioRecord.AudioRecordSource {
		private final short[] mic;
		private int nPos = 0;
		private long nNext = 0;

		Microphone(short[] mic) {
			this.mic = mic;
		}

		@Override
		public int readInShortArray(short[] data, int nOffset, int nSize, boolean bBlocking) {
			long nNow = System.nanoTime();
			// nNext is when this read would end at the real rate, kept across reads so the pacing
			// doesn't drift. Example: 4410 samples at 44100 Hz add 100 ms. A late caller starts
			// from now.
			nNext = Math.max(nNext, nNow) + nSize * 1000000000L / RATE;
			try {
				Thread.sleep((nNext - nNow) / 1000000);
			} catch (InterruptedException e) {
				// An interrupted read returns 0 samples, which lets the record thread stop
				// promptly.
				return 0;
			}
			for (int i = 0; i < nSize; i++, nPos++)
				data[nOffset + i] = nPos < mic.length ? mic[nPos] : 0;
			return nSize;
		}
	}

	/** The speaker: keeps what the app writes as 16-bit samples. */
	@Implements(AudioTrack.class)
	public static class Speaker extends ShadowAudioTrack {
		@Implementation
		protected int native_write_short(short[] data, int nOffset, int nSize, int nFormat, boolean bBlocking) {
			synchronized (sSaid) {
				for (int i = 0; i < nSize; i++) {
					// ByteArrayOutputStream.write keeps the low 8 bits, so the two writes store
					// the low byte then the high byte.
					sSaid.write(data[nOffset + i]);
					sSaid.write(data[nOffset + i] >> 8);
				}
			}
			return nSize;
		}
	}
}
