package com.quanovik.btm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void opensWithTitleLoopsGroupAndNotificationAndConnects() throws Exception {
		MainActivity activity = Host.start();
		Host.run(500);

		assertEquals("Клавиатура 1.0", activity.getTitle().toString());
		List<Button> buttons = Host.buttons(activity);
		assertEquals(4, buttons.size());
		for (int i = 0; i < 4; i++) {
			assertEquals("Sh" + (i + 1), buttons.get(i).getText().toString());
			assertEquals(Color.GRAY, ((ColorDrawable) buttons.get(i).getBackground()).getColor());
		}
		assertTrue(((TextView) activity.findViewById(R.id.editGroup)).getText().toString().startsWith("\"неизвестно\""));
		assertTrue(Host.played(R.raw.beep));
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());

		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertEquals("20:13:03:04:14:61", activity.FullIndData.DeviceAddress);
		// The == compares identity: service and activity hold the same FulShIndData object, so a
		// flag the service sets shows in the activity.
		assertTrue(Host.Service.FullIndData == activity.FullIndData && activity.FullIndData.ConnectFlag);
	}
}
