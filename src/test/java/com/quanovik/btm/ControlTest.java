package com.quanovik.btm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.quanovik.btm.BtmTransport.FulShIndData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Select, arm, disarm, alarm and the info message, through MainActivity and the module stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ControlTest {

	private Bc02Module module;
	private MainActivity activity;

	/** O1 armed, O2 disarmed, T3 armed, P4 disarmed, O5 with no state */
	private void connect(int[][] loops) throws Exception {
		module = new Bc02Module();
		module.Loops = loops;
		activity = Host.start();
		// Each of the three frames must get a reply, or feed fails the test here.
		LiveStateTest.feed(module, 3);
	}

	private void connect() throws Exception {
		connect(new int[][] { { 1, 0, 1, 2 }, { 1, 0, 1, 1 }, { 2, 0, 1, 2 }, { 3, 0, 1, 1 }, { 1, 0, 1, 0 } });
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	static void press(int button) {
		dialog().getButton(button).performClick();
		Host.run(0);
	}

	static void type(int id, String text) {
		((EditText) dialog().findViewById(id)).setText(text);
	}

	private void tap(int loop) {
		Host.buttons(activity).get(loop).performClick();
	}

	private boolean selected(int loop) {
		return activity.FullIndData.FullShState[loop].Select;
	}

	private String status() {
		return ((TextView) activity.findViewById(R.id.textContext)).getText().toString();
	}

	@Test
	public void tapTogglesSelectableLoopsOnlyWhileConnectedAndBackClears() throws Exception {
		connect();
		// Of the five loops only O1 and O2 take a selection; T3, P4 and O5 with logic state 0 stay
		// unselected.
		tap(0);
		tap(1);
		tap(2);
		tap(3);
		tap(4);
		assertTrue(selected(0) && selected(1));
		assertFalse(selected(2) || selected(3) || selected(4));
		tap(1);
		assertFalse(selected(1));

		activity.onBackPressed();
		assertFalse(selected(0));

		// 4000 ms with no frames drops the link (LiveStateTest sees it at 3500), and a tap then
		// selects nothing.
		Host.run(4000);
		tap(0);
		assertFalse(selected(0));
	}

	@Test
	public void armWithNothingSelectedTakesAllAndResendsUntilUa() throws Exception {
		connect();
		// With no loop selected the app warns first; after confirmation it arms all loops of type
		// O.
		activity.VZ.performClick();
		assertEquals("Шлейфа не выбраны", message());
		press(DialogInterface.BUTTON_POSITIVE);
		type(R.id.editText1, "1234");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Взятие", status());

		module.Ack = false;
		// With Ack off the module never answers UA, yet eleven frames still count only one
		// command, so the app does not resend on every frame.
		LiveStateTest.feed(module, 11);
		assertEquals(1, module.Commands);
		assertEquals('t', module.CmdTag);
		// The PIN goes as 6 BCD bytes shown in hex, zero-padded on the left, so "1234" becomes
		// 000000001234; the loops are indices 0, 1 and 4, every O loop whatever its state, while
		// T3 and P4 are left out.
		assertEquals("000000001234", module.CmdPin);
		assertArrayEquals(new byte[] { 0, 1, 4 }, module.CmdLoops);

		module.Ack = true;
		// The resend arrives within these two frames, and its UA clears the selection and sets the
		// finished status.
		LiveStateTest.feed(module, 2);
		assertEquals(2, module.Commands);
		assertFalse(selected(0));
		assertEquals("Операция завершена", status());
	}

	@Test
	public void armOfArmedLoopAsksFirst() throws Exception {
		connect();
		tap(0);
		activity.VZ.performClick();
		assertEquals("Взять взятое?", message());
		press(DialogInterface.BUTTON_POSITIVE);
		type(R.id.editText1, "4321");
		press(DialogInterface.BUTTON_POSITIVE);
		// Only the selected loop 0 is sent, and once UA has come MakeFlag is back to Clear.
		LiveStateTest.feed(module, 2);
		assertEquals('t', module.CmdTag);
		assertArrayEquals(new byte[] { 0 }, module.CmdLoops);
		assertEquals(FulShIndData.Clear, activity.FullIndData.MakeFlag);
	}

	@Test
	public void disarmSendsSelectedLoopsEvenWithEmptyPin() throws Exception {
		connect();
		tap(1);
		activity.SN.performClick();
		assertEquals("Снять снятое?", message());
		press(DialogInterface.BUTTON_POSITIVE);
		// The second press confirms the PIN dialog with editText1 left empty; the command is still
		// sent, with a PIN of twelve zeros.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Снятие", status());
		LiveStateTest.feed(module, 2);
		assertEquals('s', module.CmdTag);
		assertEquals("000000000000", module.CmdPin);
		assertArrayEquals(new byte[] { 1 }, module.CmdLoops);
		assertFalse(selected(1));
		assertEquals("Операция завершена", status());
	}

	@Test
	public void travelOfFirstLoopSoundsAlarm() throws Exception {
		// Logic states 3 and 4 on loops 1 and 4 start the alarm sound as soon as the link is up,
		// and back pauses it.
		connect(new int[][] { { 1, 0, 1, 3 }, { 1, 0, 1, 2 }, { 1, 0, 1, 2 }, { 1, 0, 1, 4 } });
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(Host.sound(R.raw.alarm)).getState());
		activity.onBackPressed();
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(Host.sound(R.raw.alarm)).getState());
		// loops 2 and 3 instead of 1 and 4: another alarm, which starts the sound again
		module.Loops = new int[][] { { 1, 0, 1, 2 }, { 1, 0, 1, 5 }, { 1, 0, 1, 3 }, { 1, 0, 1, 2 } };
		LiveStateTest.feed(module, 1);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(Host.sound(R.raw.alarm)).getState());
	}

	@Test
	public void tacticsThreeBlinksWarningWithBeep() throws Exception {
		// Loop 2 is armed with tactics 3. Over two frames the status switches between the warning
		// in red with the beep playing and an empty text, and the alarm sound never starts.
		connect(new int[][] { { 1, 0, 1, 1 }, { 1, 3, 1, 2 } });
		boolean warned = false, cleared = false;
		for (int tick = 0; tick < 2; tick++) {
			assertTrue(module.step());
			Host.run(500);
			if (status().equals("Взятие после выхода")) {
				warned = true;
				assertEquals(activity.getResources().getColor(R.color.RED), ((TextView) activity.findViewById(R.id.textContext)).getCurrentTextColor());
				assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(Host.sound(R.raw.beep)).getState());
			} else {
				cleared = status().isEmpty();
			}
		}
		assertTrue(warned && cleared);
		assertFalse(shadowOf(Host.sound(R.raw.alarm)).getState() == ShadowMediaPlayer.State.STARTED);
	}

	@Test
	public void infoStringIsShownOnce() throws Exception {
		connect();
		module.Info = "Проверка связи";
		LiveStateTest.feed(module, 1);
		AlertDialog info = dialog();
		assertEquals("Проверка связи", message());
		assertTrue(info.isShowing());
		press(DialogInterface.BUTTON_POSITIVE);
		LiveStateTest.feed(module, 2);
		assertSame(info, dialog());
		assertFalse(info.isShowing());
	}
}
