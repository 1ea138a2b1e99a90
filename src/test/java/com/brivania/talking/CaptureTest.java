/*
 * Robolectric tests of video capture, driven through the screen's own buttons with a microphone
 * fed by Host, and checked against the saved file with the host's ffprobe. While capturing, the
 * button cycles images and numbered frames appear in tmpFolder. A second click asks in a dialog
 * whether to stop. The positive answer saves a video with sound, the negative one stops with no
 * file, and leaving the screen saves too. The share test registers fake video apps with the
 * package manager and inspects the chooser intent the activity starts.
 */
package com.brivania.talking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.ralvitix.leonardodiCaprio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest extends RunningApp {
	/**
	 * Prints each stream's codec type on its own line, so a video with sound gives "video\naudio".
	 * The ffprobe program must be on the host's path.
	 */
	private static String streams(File video) throws Exception {
		Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of",
				"csv=p=0", video.getPath()).start();
		// The output is read fully before waitFor, so ffprobe can't block on a full pipe.
		String out = new String(p.getInputStream().readAllBytes()).trim();
		p.waitFor();
		return out;
	}

	private boolean saved() {
		// The tests wait on both conditions before they read the file, since a capture that has
		// stopped may still hold lockCapture.
		return !activity.isCapturing() && !activity.lockCapture.isLocked();
	}

	private void answer(int nButton) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(nButton).performClick();
		// Idling the main looper runs the click's handlers before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void recordSavesAVideoWithSound() throws Exception {
		// A 300 Hz tone at level 8000 for 2 s with no silence before it, then silence.
		start(Host.tone(0, 300, 2000, 8000));
		ImageView rec = activity.findViewById(R.id.btn_capture);
		rec.performClick();
		assertTrue(Host.run(1000, () -> shadowOf(rec.getDrawable()).getCreatedFromResId() == R.drawable.rec1));
		assertTrue(Host.run(1000, () -> shadowOf(rec.getDrawable()).getCreatedFromResId() == R.drawable.rec2));
		// Waiting for a later frame file makes sure frames exist before the stop is asked for.
		assertTrue(Host.run(1500, () -> new File(activity.tmpFolder, "0008.jpg").exists()));
		rec.performClick();
		assertTrue(activity.isCapturing());
		answer(DialogInterface.BUTTON_POSITIVE);
		// The screen goes on while the video is made
		assertFalse(activity.captureFile.exists());
		// Making the video can take several seconds, which is why the wait is 10 s.
		assertTrue(Host.run(10000, this::saved));
		assertEquals("video\naudio", streams(activity.captureFile));
	}

	@Test
	public void noStopsWithoutVideoAndStopSavesTheCapture() throws Exception {
		// An empty array gives a microphone of pure silence, yet the saved video must still have
		// an audio stream.
		start(new short[0]);
		ImageView rec = activity.findViewById(R.id.btn_capture);
		rec.performClick();
		assertTrue(Host.run(1500, () -> new File(activity.tmpFolder, "0003.jpg").exists()));
		rec.performClick();
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(activity.isCapturing());
		assertFalse(activity.captureFile.exists());

		rec.performClick();
		assertTrue(Host.run(1500, () -> new File(activity.tmpFolder, "0003.jpg").exists()));
		// Leaving the screen while capturing saves the video. controller is cleared so
		// RunningApp's stop does not pause and stop the activity a second time.
		controller.pause().stop();
		controller = null;
		assertTrue(Host.run(10000, this::saved));
		assertEquals("video\naudio", streams(activity.captureFile));
	}

	private void addVideoApp(String strPackage) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = strPackage;
		info.activityInfo.name = strPackage + ".Share";
		shadowOf(activity.getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("video/*"), info);
	}

	@Test
	public void shareOffersTheVideoToVideoApps() throws Exception {
		start(new short[0]);
		activity.findViewById(R.id.btn_facebook).performClick();
		// With no video app installed, sharing starts no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());

		addVideoApp("com.example.player");
		addVideoApp("com.facebook.katana");
		activity.findViewById(R.id.btn_facebook).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(activity.captureFile), first.getParcelableExtra(Intent.EXTRA_STREAM));
		// With two video apps, one is the chooser's main intent and the other is its only initial
		// intent.
		assertEquals(1, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);

		// Called directly, the Facebook share targets the Facebook package alone and offers no
		// other app.
		activity.shareVideoOnFacebook(activity.captureFile.getAbsolutePath());
		chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.facebook.katana", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
		assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
	}
}
