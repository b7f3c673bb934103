package com.quanovik.btm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {

	@Test
	public void silentModuleIsConnectedAgain() throws Exception {
		Bc02Module module = new Bc02Module();
		module.Loops = new int[][] { { 1, 0, 1, 2 } };
		MainActivity activity = Host.start();
		LiveStateTest.feed(module, 2);
		assertEquals(1, module.Connections);

		Host.run(4000);
		assertFalse(activity.FullIndData.ConnectFlag);
		Host.run(6500);

		LiveStateTest.feed(module, 2);
		assertEquals(2, module.Connections);
		assertTrue(activity.FullIndData.ConnectFlag);
		assertEquals("connect_server", Host.icon(activity));
		assertEquals("O1", Host.buttons(activity).get(0).getText().toString());
	}

	/** Lets the UI timer (looper time) and the service's timer and connect tries (real time) run together. */
	private static void live(int seconds) throws Exception {
		for (int i = 0; i < seconds * 2; i++) {
			Host.run(500);
			Thread.sleep(500);
		}
	}

	@Test
	public void moduleThatComesOnLateIsConnected() throws Exception {
		// The module is off: the socket that the app gets is closed, so each try fails.
		Bc02Module.fresh().close();
		MainActivity activity = Host.start();
		live(15);
		assertFalse(activity.FullIndData.ConnectFlag);

		Bc02Module module = new Bc02Module();
		module.Loops = new int[][] { { 1, 0, 1, 2 } };
		for (int i = 0; i < 15 && !activity.FullIndData.ConnectFlag; i++) live(1);
		LiveStateTest.feed(module, 2);
		assertEquals(1, module.Connections);
		assertEquals("O1", Host.buttons(activity).get(0).getText().toString());
	}
}
