/*
 * Robolectric tests of the main screen. They cover its start and shutdown, the action buttons and
 * their pressed images, and the loop that hears speech, says it back higher and then stands.
 * SoundEngine's speech detection is tested on its own. Host paces the microphone and the main
 * looper by the real clock, so the timeouts are real milliseconds, and the speaker's output is
 * read back through Host.said.
 */
package com.brivania.talking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.ralvitix.leonardodiCaprio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainScreenActivityTest extends RunningApp {
	@Test
	public void startShowsTheScreenAndRunsTheThreads() throws Exception {
		start(new short[0]);
		for (int nId : new int[] { R.id.canvas, R.id.adView1, R.id.btn_milk, R.id.btn_cake, R.id.btn_gas,
				R.id.btn_facebook, R.id.btn_capture, R.id.stomach, R.id.punch })
			assertTrue(activity.findViewById(nId).isShown());
		// Read by reflection under the field name recThread, so renaming that field breaks the
		// test.
		assertTrue(((Thread) ReflectionHelpers.getField(activity, "recThread")).isAlive());
		assertTrue(activity.captureThread.isAlive());
		ImageView canvas = activity.findViewById(R.id.canvas);
		assertTrue(Host.run(1000, () -> canvas.getDrawable() != null));
		assertEquals(activity.player.drAnim[AnimationPlayer.ANIM_STATE_TALK][2], canvas.getDrawable());
		// The interstitial stub logs under this tag when it is shown, so a log entry proves the
		// activity showed it.
		assertFalse(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());

		// Leaving twice, then closing: the threads end
		controller.pause().stop().restart().start().resume().pause().stop().destroy();
		controller = null;
		// Each join waits at most 1 s, and the check after it fails if either thread is still
		// running.
		activity.player.refreshThread.join(1000);
		activity.captureThread.join(1000);
		assertFalse(activity.player.refreshThread.isAlive() || activity.captureThread.isAlive());
	}

	/** A device whose microphone gives no valid buffer size. */
	@Implements(AudioRecord.class)
	public static class NoMicrophone {
		/**
		 * AudioRecord.getMinBufferSize turns a native 0 into ERROR_BAD_VALUE, which leads the
		 * activity to the toast checked below.
		 */
		@Implementation
		protected static int native_get_min_buff_size(int nRate, int nChannels, int nFormat) {
			return 0;
		}
	}

	@Test
	@Config(shadows = NoMicrophone.class)
	public void withoutAMicrophoneTheAppSaysSoAndCloses() throws Exception {
		start(new short[0]);
		assertEquals("Record Engine was not initialized properly", ShadowToast.getTextOfLatestToast());
		// RunningApp's stop then stops and closes the screen
	}

	@Test
	public void actionsPlayOnlyWhileStandingOrIdle() throws Exception {
		start(new short[0]);
		// Each row holds a button id, the animation state its click sets and the MediaPlayer it
		// starts.
		Object[][] actions = { { R.id.btn_milk, 5, activity.mediaMilk }, { R.id.btn_cake, 4, activity.mediaCake },
				{ R.id.btn_gas, 6, activity.mediaGas }, { R.id.punch, 8, activity.mediaPunch },
				{ R.id.stomach, 7, activity.mediaStomach } };
		for (int i = 0; i < actions.length; i++) {
			MediaPlayer mp = (MediaPlayer) actions[i][2];
			// Odd rounds first set the idle state, so actions are tried both from the state 0 left
			// by the round before and from idle.
			if (i % 2 == 1)
				activity.setAnimState(AnimationPlayer.ANIM_STATE_IDLE);
			activity.findViewById((Integer) actions[i][0]).performClick();
			assertEquals(actions[i][1], activity.player.getAnimState());
			assertTrue(mp.isPlaying());
			// A click on the next action while one plays must change neither the state nor start
			// the other sound.
			activity.findViewById((Integer) actions[(i + 1) % actions.length][0]).performClick();
			assertEquals(actions[i][1], activity.player.getAnimState());
			assertFalse(((MediaPlayer) actions[(i + 1) % actions.length][2]).isPlaying());
			// A second covers each sound's length, which install read from its WAV header. The
			// state then returns to 0 and the player stops.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals(0, activity.player.getAnimState());
			assertFalse(mp.isPlaying());
		}
		// Each row holds a button id, its normal image and its pressed image.
		int[][] buttons = { { R.id.btn_milk, R.drawable.milk, R.drawable.milk_over },
				{ R.id.btn_cake, R.drawable.cake, R.drawable.cake_over },
				{ R.id.btn_gas, R.drawable.gasmask, R.drawable.gasmask_over },
				{ R.id.btn_facebook, R.drawable.facebook, R.drawable.facebook_over },
				{ R.id.btn_capture, R.drawable.rec, R.drawable.rec_over } };
		for (int[] b : buttons) {
			ImageView v = activity.findViewById(b[0]);
			// onTouch is called directly with built events. ACTION_DOWN must show the pressed
			// image and ACTION_UP the normal one.
			activity.onTouch(v, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
			assertEquals(b[2], shadowOf(v.getDrawable()).getCreatedFromResId());
			activity.onTouch(v, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
			assertEquals(b[1], shadowOf(v.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void speechIsSaidBackHigherThenTheCharacterStands() throws Exception {
		// A voice-like wave, sin x + cos 2x / 2, whose negative peak is twice its positive one
		short[] mic = new short[Host.RATE * 13 / 10];
		for (int i = Host.RATE * 3 / 10; i < mic.length; i++) {
			double x = 2 * Math.PI * 200 * i / Host.RATE;
			mic[i] = (short) (8000 * (Math.sin(x) + Math.cos(2 * x) / 2));
		}
		start(mic);
		// The character first listens while the clip comes in, then talks while the raised clip
		// plays.
		assertTrue(Host.run(3000, () -> activity.player.getAnimState() == AnimationPlayer.ANIM_STATE_LISTEN));
		assertTrue(Host.run(3000, () -> activity.player.getAnimState() == AnimationPlayer.ANIM_STATE_TALK));
		short[] said = Host.said();
		// nFirst and nLast bound the loud part of the output (above 5000), and rising zero
		// crossings inside it count whole periods.
		int nFirst = -1, nLast = 0, nRises = 0, nMin = 0, nMax = 0;
		for (int i = 0; i < said.length; i++) {
			nMin = Math.min(nMin, said[i]);
			nMax = Math.max(nMax, said[i]);
			if (Math.abs(said[i]) > 5000) {
				nFirst = nFirst < 0 ? i : nFirst;
				nLast = i;
			}
		}
		for (int i = nFirst + 1; i <= nLast; i++)
			if (said[i - 1] < 0 && said[i] >= 0)
				nRises++;
		// 200 Hz raised by 7 semitones
		assertEquals(300.0, nRises * (double) Host.RATE / (nLast - nFirst), 15.0);
		// The larger, negative peak is raised to 25000 without wrapping round
		assertEquals(-25000, nMin, 10);
		// A negative sample that wrapped round past -32768 would turn into a large positive one
		// and break this bound.
		assertTrue(nMax < 20000);
		// Once playback ends the character stands again.
		assertTrue(Host.run(4000, () -> activity.player.getAnimState() == AnimationPlayer.ANIM_STATE_STAND));
	}

	@Test
	public void clipsNoLongerThanTheTrackBufferAreDropped() throws Exception {
		// Sets the minimum track buffer to 4 s of samples, longer than the 1 s tone, so the clip
		// must not be played.
		ShadowAudioTrack.setMinBufferSize(Host.RATE * 4);
		start(Host.tone(0, 200, 1000, 10000));
		assertTrue(Host.run(3000, () -> activity.player.getAnimState() == AnimationPlayer.ANIM_STATE_LISTEN));
		// Runs the full 2.5 s, and passes only if the speaker stays silent all along.
		assertFalse(Host.run(2500, () -> Host.said().length > 0));
	}

	@Test
	public void twentyQuietReadsTurnIdle() throws Exception {
		// The clock is read before start so the whole time up to idle is measured. 1950 leaves 50
		// ms of slack below 20 × 100 ms.
		long nStart = System.currentTimeMillis();
		start(new short[0]);
		assertTrue(Host.run(4000, () -> activity.player.getAnimState() == AnimationPlayer.ANIM_STATE_IDLE));
		// 20 reads of 100 ms
		assertTrue(System.currentTimeMillis() - nStart >= 1950);
	}

	@Test
	public void soundEngineTellsSpeechFromQuiet() throws Exception {
		start(new short[0]);
		// An engine of its own with buffer and maximum length 1000, so the activity's engine is
		// left alone.
		SoundEngine engine = new SoundEngine(1000, 1000, Host.RATE);
		// 4410 samples are one 100 ms read at 44.1 kHz. The tone's mean level is about 6366
		// against SPEECH_LEVEL 1500.
		short[] quiet = new short[4410], loud = Host.tone(0, 200, 100, 10000);
		assertFalse(engine.isSpeechData(quiet, quiet.length));
		assertTrue(engine.isSpeechData(loud, loud.length));
		// Each of the END_QUIET_READS quiet reads still counts as speech, and the utterance ends
		// only after the last.
		for (int i = 0; i < SoundEngine.END_QUIET_READS; i++) {
			assertFalse(engine.isSpeechEnded());
			assertTrue(engine.isSpeechData(quiet, quiet.length));
		}
		assertTrue(engine.isSpeechEnded());
		engine.resetSpeech();
		assertFalse(engine.isSpeechEnded());
		// After the reset no speech has started, so a quiet read is quiet again.
		assertFalse(engine.isSpeechData(quiet, quiet.length));
		engine.destroy();
		// A clip that the record thread still processes after onStop destroyed the shifter
		engine.putSamples(loud, loud.length);
		// Once destroyed both calls return without going native, and getSamples gives 0.
		assertEquals(0, engine.getSamples(quiet, quiet.length));
	}
}
