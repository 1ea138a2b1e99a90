/*
 * Holds each test's activity, started through Host. After the test it is paused, stopped and
 * destroyed, unless the test ended it itself and set controller to null.
 */
package com.brivania.talking;

import org.junit.After;
import org.robolectric.android.controller.ActivityController;

/** A test's activity, started as the launcher does and stopped after the test. */
public abstract class RunningApp {
	ActivityController<MainScreenActivity> controller;
	MainScreenActivity activity;

	void start(short[] mic) throws Exception {
		controller = Host.start(mic);
		activity = controller.get();
	}

	@After
	public void stop() {
		if (controller != null)
			controller.pause().stop().destroy();
	}
}
