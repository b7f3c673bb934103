package com.quanovik.btm;

/*
 * The start: runs the keypad under Robolectric, the host, as a launcher would, with the module
 * stand-in (Bc02Module) at the default address reporting a few loops, and prints what the screen
 * shows whenever that changes. Run with: mvn test -Dtest=KeypadStart
 */

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeypadStart {

	@Test
	public void start() throws Exception {
		Bc02Module module = new Bc02Module();
		module.Loops = new int[][] { { 1, 0, 1, 2 }, { 1, 0, 1, 1 }, { 2, 0, 1, 2 }, { 3, 0, 0, 1 }, { 1, 0, 1, 0 } };
		MainActivity activity = Host.start();
		String shown = "";
		for (int tick = 0; tick < 20; tick++) {
			module.step();
			Host.run(500);
			String screen = Host.screen(activity);
			if (!screen.equals(shown)) System.out.println("--- " + tick * 500 + " ms\n" + screen);
			shown = screen;
		}
	}
}
