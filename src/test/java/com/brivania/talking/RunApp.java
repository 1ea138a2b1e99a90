/*
 * Asserts nothing: it runs the app under Host for a set time and then saves what it showed, said
 * and toasted. The output files are opened relative to the working directory, so the target folder
 * must already exist there. The microphone file is read with Host.readWav, which expects a plain
 * 44-byte header.
 */
package com.brivania.talking;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start: runs MainScreenActivity in its host for -Dseconds (default 5), with the
 * microphone fed from -Dmic (a 44.1 kHz mono 16-bit WAV), and writes target/screen.png and
 * target/said.wav, then prints the toasts shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
	@Test
	public void run() throws Exception {
		String mic = System.getProperty("mic");
		ActivityController<MainScreenActivity> controller = Host.start(mic == null ? new short[0] : Host.readWav(new File(mic)));
		// The condition never holds, so this just runs the looper for the full time.
		Host.run(Integer.getInteger("seconds", 5) * 1000L, () -> false);

		View root = controller.get().getWindow().getDecorView();
		// The NATIVE graphics mode gives the decor view real pixels to draw into this bitmap.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Host.writeWav(new File("target/said.wav"), Host.said());
		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
			System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
		// Only paused and stopped here, not destroyed as RunningApp's stop does.
		controller.pause().stop();
	}
}
