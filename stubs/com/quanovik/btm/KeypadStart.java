package com.quanovik.btm;

/*
 * The start: runs the keypad under Robolectric, the host, as a launcher would, and prints what its
 * screen shows whenever that changes. Run with: mvn test -Dtest=KeypadStart
 */

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeypadStart {

	@Test
	public void start() throws Exception {
		MainActivity activity = Host.start();
		String shown = "";
		for (int tick = 0; tick < 20; tick++) {
			Host.run(500);
			String screen = Host.screen(activity);
			if (!screen.equals(shown)) System.out.println("--- " + tick * 500 + " ms\n" + screen);
			shown = screen;
		}
	}
}
