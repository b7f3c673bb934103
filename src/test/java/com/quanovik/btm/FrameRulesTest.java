package com.quanovik.btm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothAdapter;

import com.quanovik.btm.BtmTransport.BtmConnect;
import com.quanovik.btm.BtmTransport.FulShIndData;
import com.quanovik.btm.BtmTransport.Transport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Frames made by hand, sent to the listener that BtmConnect starts. */
@RunWith(RobolectricTestRunner.class)
public class FrameRulesTest {

	private FulShIndData data;
	private Bc02Module module;

	@Before
	public void connect() {
		data = new FulShIndData();
		data.DeviceAddress = Bc02Module.Address;
		data.MyGroup = 5;
		module = new Bc02Module();
		new BtmConnect(BluetoothAdapter.getDefaultAdapter(), 1000, data).ClientStart();
	}

	private static byte[] bytes(int... values) {
		byte[] result = new byte[values.length];
		for (int i = 0; i < values.length; i++) result[i] = (byte) values[i];
		return result;
	}

	private Transport send(int... frameData) throws Exception {
		// Frame data starts with the parameter and path index (the two leading zeros in each
		// test), then length-prefixed tags whose length counts the type byte: 2, 0x76, 9 is
		// version 9.
		return module.exchange(Bc02Module.encode((byte) 0x3F, bytes(frameData)), 3000);
	}

	@Test
	public void escapedByteIsRestoredAndBadCrcIsRejected() throws Exception {
		// version 0x7D, sent escaped as 7D 7E; CRC 99
		assertNull(module.exchange(bytes(0xFF, 0xE1, 0x0C, 0, 0, 0, 6, 0x3F, 0, 0, 2, 0x76, 0x7D, 0x7E, 0x98, 0x1E, 0xFF), 500));
		// A bad CRC gets no reply, and Vers keeps its starting value of -1.
		assertEquals(-1, data.Vers);
		assertNotNull(module.exchange(bytes(0xFF, 0xE1, 0x0C, 0, 0, 0, 6, 0x3F, 0, 0, 2, 0x76, 0x7D, 0x7E, 0x99, 0x1E, 0xFF), 3000));
		assertEquals(0x7D, data.Vers);
	}

	@Test
	public void severalTagsAreReadAndAnUnknownTagEndsTheFrame() throws Exception {
		// Tag 0x71 {7, 1, 60}: power 7 sets ArmPower but not ArmPowerBat, server byte 1 clears
		// ArmConnect, and polling 60 is above 50, so BtmPolling is false.
		send(0, 0, 2, 0x76, 9, 4, 0x71, 7, 1, 60, 5, 0x75, '4', '3', '2', '1');
		assertEquals(9, data.Vers);
		assertFalse(data.ArmConnect);
		assertFalse(data.BtmPolling);
		assertEquals(true, data.ArmPower);
		assertFalse(data.ArmPowerBat);
		assertEquals("4321", data.DevicePSW);

		// The unknown tag 0x99 ends the parse, so the 0x75 after it does not replace the password;
		// the frame is still answered.
		assertNotNull(send(0, 0, 2, 0x76, 8, 2, 0x99, 0, 5, 0x75, '1', '1', '1', '1'));
		assertEquals(8, data.Vers);
		assertEquals("4321", data.DevicePSW);
	}

	@Test
	public void allLoopsTagJumpsAtMarker() throws Exception {
		// Tag 0x70 of length 7 holds six bytes. 01 21 is loop 0 (low nibble type or phys, high
		// nibble tactics or logic), and 0x80 followed by 5 moves to loop 5, which is filled from
		// 33 14; ShSize then counts 6.
		send(0, 0, 7, 0x70, 0x01, 0x21, 0x80, 5, 0x33, 0x14);
		assertFalse(data.GroupFlag);
		assertEquals(1, data.FullShState[0].ShType);
		assertEquals(2, data.FullShState[0].LogicState);
		assertEquals(3, data.FullShState[5].ShType);
		assertEquals(3, data.FullShState[5].Tactics);
		assertEquals(4, data.FullShState[5].PhysState);
		assertEquals(1, data.FullShState[5].LogicState);
		assertEquals(6, data.ShSize);
	}

	@Test
	public void groupFrameOfAnotherGroupDropsLoopCountToOne() throws Exception {
		// Group 5 matches MyGroup and carries three loops, giving ShSize 3; group 7 carries one
		// loop, giving 1. Each frame is sent twice before the check.
		for (int i = 0; i < 2; i++) send(0, 0, 8, 0x80, 5, 0x01, 0x21, 0x01, 0x11, 0x02, 0x21);
		assertEquals(3, data.ShSize);
		assertEquals(5, data.RxGroup);
		for (int i = 0; i < 2; i++) send(0, 0, 4, 0x80, 7, 0x01, 0x21);
		assertEquals(1, data.ShSize);
		assertEquals(7, data.RxGroup);
	}

	@Test
	public void packetAndTheStartOfTheNextInOneReadAreBothHandled() throws Exception {
		byte[] first = Bc02Module.encode((byte) 0x3F, bytes(0, 0, 2, 0x76, 7));
		byte[] second = Bc02Module.encode((byte) 0x3F, bytes(0, 0, 2, 0x76, 8));
		// The first read holds one whole frame plus the first 3 bytes of the next; those bytes are
		// kept and completed by the second read.
		byte[] wire = Arrays.copyOf(first, first.length + 3);
		System.arraycopy(second, 0, wire, first.length, 3);
		assertNotNull(module.exchange(wire, 3000));
		assertEquals(7, data.Vers);
		assertNotNull(module.exchange(Arrays.copyOfRange(second, 3, second.length), 3000));
		assertEquals(8, data.Vers);
	}

	@Test
	public void infoStringIsCp1251() throws Exception {
		// the longest that a tag holds needs a frame of more than 256 bytes on the wire
		for (String message : new String[] { "Тревога", "Тревога в шлейфе 12. ".repeat(11) + "Вызовите охрану!" }) {
			byte[] text = message.getBytes("Cp1251");
			int[] frame = new int[5 + text.length];
			// The tag length counts the type, the leading zero at frame[4] and the text: the long
			// message is 247 Cp1251 bytes, so the length is 249.
			frame[2] = text.length + 2;
			frame[3] = 0x86;
			for (int i = 0; i < text.length; i++) frame[5 + i] = text[i];
			send(frame);
			assertEquals(message, data.InfoSting);
			assertEquals(FulShIndData.fINFO, data.MakeFlag);
		}
	}
}
