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
}
