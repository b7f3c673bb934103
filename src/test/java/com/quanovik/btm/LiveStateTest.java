package com.quanovik.btm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveStateTest {

	static void feed(Bc02Module module, int frames) throws Exception {
		for (int i = 0; i < frames; i++) {
			assertTrue(module.step());
			Host.run(500);
		}
	}

	static int background(Button button) {
		return ((ColorDrawable) button.getBackground()).getColor();
	}

	@Test
	public void showsLoopsDeviceAndLinkAndAnswersWithGroup() throws Exception {
		Bc02Module module = new Bc02Module();
		// O1 armed and sensor, T2 disarmed with a fault, P3 obstructed
		module.Loops = new int[][] { { 1, 0, 1, 2 }, { 2, 0, 0, 1 }, { 3, 0, 1, 4 } };
		MainActivity activity = Host.start();
		feed(module, 3);

		List<Button> buttons = Host.buttons(activity);
		assertEquals("O1", buttons.get(0).getText().toString());
		// O1, armed with phys 1, is LimeGreen with GREEN text; T2 with phys 0 has RED text on
		// BLUE; P3 in logic state 4 is YELLOW; the fourth button has no loop and keeps its Sh
		// label.
		assertEquals(activity.getResources().getColor(R.color.LimeGreen), background(buttons.get(0)));
		assertEquals(activity.getResources().getColor(R.color.GREEN), buttons.get(0).getCurrentTextColor());
		assertEquals("T2", buttons.get(1).getText().toString());
		assertEquals(Color.BLUE, background(buttons.get(1)));
		assertEquals(activity.getResources().getColor(R.color.RED), buttons.get(1).getCurrentTextColor());
		assertEquals("P3", buttons.get(2).getText().toString());
		assertEquals(Color.YELLOW, background(buttons.get(2)));
		assertEquals("Sh4", buttons.get(3).getText().toString());
		assertEquals("\"неизвестно\" (ВС02,V6), группа=255", ((TextView) activity.findViewById(R.id.editGroup)).getText().toString());
		// The app's reply carries back group 255, taken from the module's group tag.
		assertEquals(255, module.RxGroup);
		assertTrue(Host.played(R.raw.connect));
		assertFalse(Host.played(R.raw.off_line));
		assertEquals("connect_server", Host.icon(activity));
		// the error state has a colour of its own, also on a button drawn before in another one
		module.Loops[0][3] = 7;
		feed(module, 1);
		assertEquals(Color.WHITE, background(Host.buttons(activity).get(0)));

		// After 3500 ms without frames the link is down: the off-line sound plays, the icon
		// changes and the Sh labels return.
		Host.run(3500);
		assertTrue(Host.played(R.raw.off_line));
		assertEquals("not_connect_server", Host.icon(activity));
		assertFalse(activity.FullIndData.ConnectFlag);
		assertEquals("Sh1", Host.buttons(activity).get(0).getText().toString());
	}
}
