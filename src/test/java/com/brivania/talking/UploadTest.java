/*
 * Tests the Facebook and TwitPic uploads against the servers in the stubs folder, which store
 * uploaded bytes as files. Each test compares those files with a random 2000-byte temp file
 * written before it. Results come back as toasts from other threads, so each step waits for the
 * toast count to rise.
 */
package com.brivania.talking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;

import facebook.android.AsyncFacebookRunner;
import facebook.android.Facebook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class UploadTest extends RunningApp {
	private File file;
	private byte[] bytes = new byte[2000];

	@Before
	public void startWithAFile() throws Exception {
		start(new short[0]);
		// Random content means a matching stored file can only come from this upload, not from one
		// left by an earlier run.
		new Random().nextBytes(bytes);
		file = File.createTempFile("upload", ".mp4");
		Files.write(file.toPath(), bytes);
	}

	@Test
	public void facebookSignsInThenUploadsTheVideo() throws Exception {
		// The first upload signs in first, so it shows two toasts: the login one and the upload
		// result.
		activity.uploadVideoToFacebook(file.getPath());
		assertTrue(Host.run(3000, () -> ShadowToast.shownToastCount() == 2));
		assertTrue(ShadowToast.showedToast("Facebook Login Success"));
		assertEquals("Success video Uploading!", ShadowToast.getTextOfLatestToast());
		boolean bStored = false;
		// PHOTO_DIR keeps files across runs, so the test looks for any stored file with these
		// bytes.
		for (File photo : AsyncFacebookRunner.PHOTO_DIR.listFiles())
			bStored |= Arrays.equals(bytes, Files.readAllBytes(photo.toPath()));
		assertTrue(bStored);

		// The session is now valid, so this upload adds only the result toast.
		activity.uploadVideoToFacebook(file.getPath());
		assertTrue(Host.run(3000, () -> ShadowToast.shownToastCount() == 3));
		assertEquals("Success video Uploading!", ShadowToast.getTextOfLatestToast());

		// The server refuses the upload: its session is not valid there
		AsyncFacebookRunner runner = ForFacebook.mAsyncRunner;
		// A new Facebook object has never signed in, so this runner answers with a session error.
		// The runner that was there is put back right after for later uploads.
		ForFacebook.mAsyncRunner = new AsyncFacebookRunner(new Facebook(ForFacebook.kFBAppId));
		activity.uploadVideoToFacebook(file.getPath());
		ForFacebook.mAsyncRunner = runner;
		assertTrue(Host.run(3000, () -> ShadowToast.shownToastCount() == 4));
		assertEquals("Fail video Uploading!", ShadowToast.getTextOfLatestToast());

		activity.uploadVideoToFacebook(file.getPath() + ".missing");
		assertFalse(Host.run(500, () -> ShadowToast.shownToastCount() > 4));
	}

	@Test
	public void twitPicUploadsThePicture() throws Exception {
		// The progress dialog shows at once, and the answer must dismiss it.
		ForFacebook.submitBmpToTwitter(activity, file.getPath());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
		assertTrue(Host.run(5000, () -> ShadowToast.shownToastCount() == 1));
		String strPrefix = "Success uploading photo to TwitPic ", text = ShadowToast.getTextOfLatestToast();
		assertTrue(text.startsWith(strPrefix));
		// The success toast ends with the stored file's URI, so the test reads those bytes back
		// and compares them.
		assertArrayEquals(bytes, Files.readAllBytes(Paths.get(URI.create(text.substring(strPrefix.length())))));
		assertFalse(dialog.isShowing());

		// A file that doesn't exist must end in the fail toast.
		ForFacebook.submitBmpToTwitter(activity, file.getPath() + ".missing");
		assertTrue(Host.run(5000, () -> ShadowToast.shownToastCount() == 2));
		assertEquals("Fail uploading photo to TwitPic", ShadowToast.getTextOfLatestToast());
	}
}
