package com.quanovik.btm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The options menu's jobs, through MainActivity and the module stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	private Bc02Module module;
	private MainActivity activity;
	private Intent scanIntent;
	private ActivityController<Btm_Scan> scanController;

	private void connect() throws Exception {
		module = new Bc02Module();
		module.Loops = new int[][] { { 1, 0, 1, 2 }, { 1, 0, 1, 3 } };
		activity = Host.start();
		LiveStateTest.feed(module, 2);
	}

	private static SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private Btm_Scan openScan() {
		shadowOf(activity).clickMenuItem(R.id.action_scan);
		// Btm_Scan is started for a result; its intent is kept so that receiveResult can match it
		// later.
		scanIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
		scanController = Robolectric.buildActivity(Btm_Scan.class, scanIntent).setup();
		return scanController.get();
	}

	/** Long press on the first device, then Ввод with a name, or Удалить when the name is null. */
	private static void name(ListView list, String text) {
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		if (text != null) ControlTest.type(R.id.editText1, text);
		ControlTest.press(text != null ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
	}

	/** The names in the table, each followed by ';'. */
	private String stored() {
		// Opens a separate ConfigDataBase and closes both the cursor and the helper after reading.
		ConfigDataBase base = new ConfigDataBase(activity);
		Cursor rows = base.getReadableDatabase().query(ConfigDataBase.TABLE_NAME, new String[] { ConfigDataBase.DEVICENAME }, null, null, null, null, null);
		String names = "";
		while (rows.moveToNext()) names += rows.getString(0) + ";";
		rows.close();
		base.close();
		return names;
	}

	private static BluetoothDevice found(String address, String name) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		// The device is announced by an ACTION_FOUND broadcast carrying it as EXTRA_DEVICE, and
		// Host.run(0) is called before returning.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		Host.run(0);
		return device;
	}

	private static String row(Btm_Scan scan, int index) {
		ListView list = (ListView) scan.findViewById(R.id.adapter_list);
		return ((TextView) list.getChildAt(index).findViewById(android.R.id.text1)).getText() + " "
				+ ((TextView) list.getChildAt(index).findViewById(android.R.id.text2)).getText();
	}

	@Test
	public void scanListsDevicesOnceAndPickedOneIsConnectedAndSaved() throws Exception {
		connect();
		// The main activity is stopped, as when the scan screen covers it.
		Host.Controller.pause().stop();
		Btm_Scan scan = openScan();
		found("00:11:22:33:44:55", "BC02-A");
		found("00:11:22:33:44:66", "BC02-B");
		found("00:11:22:33:44:55", "BC02-A");
		ListView list = (ListView) scan.findViewById(R.id.adapter_list);
		// The second broadcast for 00:11:22:33:44:55 adds no row, so two devices give two rows.
		assertEquals(2, list.getAdapter().getCount());
		// With no stored name, the row shows the device's own name followed by the address.
		assertEquals("BC02-B 00:11:22:33:44:66", row(scan, 1));

		shadowOf(list).performItemClick(1);
		assertTrue(scan.isFinishing());
		// The result is delivered between restart and resume, as when coming back from the scan
		// screen.
		Host.Controller.restart();
		shadowOf(activity).receiveResult(scanIntent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
		Host.Controller.resume();
		assertEquals("00:11:22:33:44:66", activity.FullIndData.DeviceAddress);

		// After 10500 ms and two frames the link is up; the address and the Bluetooth name are in
		// the preferences only once it is.
		Host.run(10500);
		LiveStateTest.feed(module, 2);
		assertTrue(activity.FullIndData.ConnectFlag);
		assertEquals("00:11:22:33:44:66", preferences().getString("macaddress", null));
		assertEquals("BC02-B", preferences().getString("bluetoothname", null));
	}

	@Test
	public void longPressStoresChangesAndDeletesName() throws Exception {
		connect();
		Btm_Scan scan = openScan();
		found("00:11:22:33:44:55", "BC02-A");
		ListView list = (ListView) scan.findViewById(R.id.adapter_list);
		name(list, "Склад");
		Host.run(0);
		assertEquals("Склад 00:11:22:33:44:55", row(scan, 0));
		// the screen is left and shown again; the name is then changed, deleted and set again
		scanController.pause().stop().restart().start().resume();
		name(list, "Склад 2");
		// Each rename replaces the row instead of adding one, so the table holds a single name.
		assertEquals("Склад 2;", stored());
		name(list, null);
		name(list, "Офис");
		assertEquals("Офис;", stored());

		Btm_Scan again = openScan();
		found("00:11:22:33:44:55", "BC02-A");
		assertEquals("Офис 00:11:22:33:44:55", row(again, 0));
		list = (ListView) again.findViewById(R.id.adapter_list);
		name(list, null);
		Host.run(0);
		// Once the stored name is deleted, the row falls back to the device's own name.
		assertEquals("BC02-A 00:11:22:33:44:55", row(again, 0));
		// a name that is not stored: Удалить changes nothing
		name(list, null);
		assertEquals("", stored());
	}

	@Test
	public void connectionStateBeforeAndFromFirmwareSix() throws Exception {
		module = new Bc02Module();
		// Version 5 gets only the Bluetooth line, in black; from version 6 the panel, server and
		// power lines follow, and with the server link off and power 2 (battery only) the text
		// turns red.
		module.Vers = 5;
		module.Loops = new int[][] { { 1, 0, 1, 2 } };
		activity = Host.start();
		LiveStateTest.feed(module, 2);
		shadowOf(activity).clickMenuItem(R.id.action_connect);
		TextView text = (TextView) ControlTest.dialog().findViewById(R.id.textConnect);
		Host.run(500);
		assertEquals("Связь по bluetooth-есть\n", text.getText().toString());
		assertEquals(Color.BLACK, text.getCurrentTextColor());

		module.Vers = 6;
		module.Server = false;
		module.Power = 2;
		LiveStateTest.feed(module, 2);
		assertEquals("Связь по bluetooth-есть\n\nСвязь с КОП-есть\n\nСвязь с сервером-отсутствует\n\n"
				+ "Питание КОП:\n220-отсутствует\nаккумулятор-исправен", text.getText().toString());
		assertEquals(Color.RED, text.getCurrentTextColor());
	}

	@Test
	public void passwordChangeIsRefusedOrCheckedOrSent() throws Exception {
		connect();
		// 4000 ms without frames drops the link, so the password item is refused.
		Host.run(4000);
		shadowOf(activity).clickMenuItem(R.id.action_psw);
		assertEquals("Нет подключения...", ControlTest.message());
		ControlTest.press(DialogInterface.BUTTON_NEGATIVE);

		// Two frames reconnect; the old-password field must match the module's reported password,
		// 1234.
		LiveStateTest.feed(module, 2);
		// A wrong old password, then a mismatched repeat, each end in a toast; the third try is
		// accepted.
		String[][] tries = { { "0000", "5555", "5555", "Текуший пароль не верен" }, { "1234", "5555", "5556", "Пароли не совпадают" }, { "1234", "5555", "5555", null } };
		for (String[] attempt : tries) {
			shadowOf(activity).clickMenuItem(R.id.action_psw);
			ControlTest.type(R.id.OldPsw, attempt[0]);
			ControlTest.type(R.id.NewPsw, attempt[1]);
			ControlTest.type(R.id.RepeatPsw, attempt[2]);
			ControlTest.press(DialogInterface.BUTTON_POSITIVE);
			if (attempt[3] != null) assertEquals(attempt[3], ShadowToast.getTextOfLatestToast());
		}
		assertEquals("Смена пароля", ((TextView) activity.findViewById(R.id.textContext)).getText().toString());
		LiveStateTest.feed(module, 2);
		// The change goes as tag 'u' holding the new password as text; after UA the status changes
		// and the new PIN is kept under bluetoothpin.
		assertEquals('u', module.CmdTag);
		assertEquals("5555", module.Password);
		assertEquals("Пароль сменен", ((TextView) activity.findViewById(R.id.textContext)).getText().toString());
		assertEquals("5555", preferences().getString("bluetoothpin", null));
	}

	private void setGroup(String text) {
		shadowOf(activity).clickMenuItem(R.id.action_connect_setting);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		// The main activity is paused while the settings screen is in front, and resumed once the
		// group text is set.
		Host.Controller.pause();
		ContexManager manager = Robolectric.buildActivity(ContexManager.class, settings).setup().get();
		CheckBoxPreference orientation = (CheckBoxPreference) manager.findPreference("ScreenOrientation");
		CheckBoxPreference rows8 = (CheckBoxPreference) manager.findPreference("Sh8mode");
		// On a screen that is not large, both tablet options are disabled and unchecked, even
		// though they were stored as true before.
		assertFalse(orientation.isEnabled() || orientation.isChecked() || rows8.isEnabled() || rows8.isChecked());
		((EditTextPreference) manager.findPreference("group")).setText(text);
		Host.Controller.resume();
	}

	@Test
	public void settingsOnPhoneForceTabletOptionsOffAndSetGroup() throws Exception {
		// Both tablet options are stored as true before the start, yet the phone layout still
		// shows four buttons.
		preferences().edit().putBoolean("Sh8mode", true).putBoolean("ScreenOrientation", true).commit();
		connect();
		assertEquals(4, Host.buttons(activity).size());
		setGroup("7");
		LiveStateTest.feed(module, 2);
		assertEquals(7, module.RxGroup);
		assertTrue(((TextView) activity.findViewById(R.id.editGroup)).getText().toString().endsWith("группа=7"));
		setGroup("7a");
		LiveStateTest.feed(module, 1);
		// A group text that is not a number gives 0 in the reply.
		assertEquals(0, module.RxGroup);
		// 12345678901 is above the largest int, 2147483647, and also gives 0.
		setGroup("12345678901");
		LiveStateTest.feed(module, 1);
		assertEquals(0, module.RxGroup);
	}

	@Test
	@Config(qualifiers = "large")
	public void largeScreenShowsEightLoopsARow() throws Exception {
		// With only Sh8mode set on a large screen, eight buttons are shown and landscape is
		// requested, although ScreenOrientation was never set.
		preferences().edit().putBoolean("Sh8mode", true).commit();
		connect();
		assertEquals(8, Host.buttons(activity).size());
		assertEquals("O1", Host.buttons(activity).get(0).getText().toString());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
	}

	@Test
	public void aboutShowsVersion() throws Exception {
		connect();
		shadowOf(activity).clickMenuItem(R.id.action_about);
		assertTrue(((TextView) ControlTest.dialog().findViewById(R.id.textConnect)).getText().toString().endsWith("Версия: 1.0\n"));
	}

	@Test
	public void exitStopsAlarmLinkServiceBluetoothAndNotification() throws Exception {
		// Bluetooth starts off here, and after exit it is off again.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		connect();
		// Logic state 3 on the second loop has started the alarm, so exit has something to stop.
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(Host.sound(R.raw.alarm)).getState());
		shadowOf(activity).clickMenuItem(R.id.action_exit);
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(Host.sound(R.raw.alarm)).getState());
		assertNull(Host.Service.Connect);
		assertEquals(BluetoothService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void closedWithoutExitDropsLinkStopsServiceAndRestoresLock() throws Exception {
		connect();
		KeyguardManager keyguard = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
		// The lock is disabled while the app runs, and destroying the activity enables it again.
		ShadowKeyguardManager.ShadowKeyguardLock lock = Shadow.extract(keyguard.newKeyguardLock("test"));
		assertFalse(lock.isEnabled());
		Host.Controller.pause().stop().destroy();
		assertNull(Host.Service.Connect);
		assertEquals(BluetoothService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
		assertTrue(lock.isEnabled());
		// the stopped service, once destroyed, no longer reconnects
		Host.Service.onDestroy();
		Host.Service.FullIndData.ReConnectFlag = true;
		// Thread.sleep waits 6 s of real time with the reconnect flag set, and Connect stays null
		// throughout.
		Thread.sleep(6000);
		assertNull(Host.Service.Connect);
	}
}
