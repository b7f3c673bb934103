package com.quanovik.btm;

/*
 * Stand-in for the panel's Bluetooth module (BC02), a device that is not rebuilt here. It speaks
 * the frame protocol through the streams of Robolectric's shadow Bluetooth socket: it reports what
 * a caller set (group, version, password, net state, loops, an info string) in UI frames, keeps
 * what the app sent back, and answers a command with UA. One step is one frame and its reply.
 */

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.quanovik.btm.BtmTransport.MessageHex;
import com.quanovik.btm.BtmTransport.TegFrame;
import com.quanovik.btm.BtmTransport.Transport;
import com.quanovik.btm.BtmTransport.UIFrame;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Bc02Module {

	public static final String Address = "20:13:03:04:14:61";

	private static final byte UI = 0x3F, UA = 0x1F;

	// What the module reports
	public int Group = 255;
	public int Vers = 6;
	public String Password = "1234";
	public int Power = 7;             // 0x71 byte 0: 7 mains only, 0 mains and battery, 2 battery only
	public boolean Server = true;     // 0x71 byte 1 is 0 while the server link is up
	public int Polling = 0;           // 0x71 byte 2: above 50, the panel is not polled
	public boolean AllLoops = false;  // loops as 0x70 (all loops) instead of 0x80 (one group)
	public int[][] Loops = {};        // each {type, tactics, phys state, logic state}
	public String Info = null;        // sent once as 0x86, then cleared
	public boolean Ack = true;        // answer a command with UA

	// What the app sent
	public int RxGroup = -1;
	public int Commands = 0;
	public char CmdTag;
	public String CmdPin;             // the PIN's 6 BCD bytes in hex
	public byte[] CmdLoops;
	public int Connections = 0;

	private BluetoothSocket current, next;

	// Writes from one thread that stays alive: a pipe is broken once its last writer has ended.
	private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "BC02");
		thread.setDaemon(true);
		return thread;
	});

	public Bc02Module() {
		next = fresh();
	}

	/** The socket that the app's next connect gets, as a module takes a new connection. */
	static BluetoothSocket fresh() {
		ShadowBluetoothDevice.reset();
		try {
			return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Address)
					.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Goes over to the socket the app connected last, waiting up to 5 s for one. */
	private boolean follow() throws InterruptedException {
		for (int wait = 0; wait < 500; wait++) {
			if (next.isConnected()) {
				current = next;
				next = fresh();
				Connections++;
			}
			if (current != null && current.isConnected()) return true;
			Thread.sleep(10);
		}
		return false;
	}

	/** Sends one UI frame with what the module reports; false when the app did not answer. */
	public boolean step() throws Exception {
		return exchange(encode(UI, frameData()), 3000) != null;
	}

	/** Sends wire bytes and reads the app's reply; a command in it is answered with UA when Ack is set. */
	public Transport exchange(byte[] wire, long timeout) throws Exception {
		if (!follow()) return null;
		send(wire);
		Transport reply = receive(timeout);
		if (reply != null && read(new UIFrame(reply)) && Ack) send(encode(UA, new byte[0]));
		return reply;
	}

	/** FrameData of a UI frame: parameter, path index, then the tags. */
	private byte[] frameData() {
		ByteArrayOutputStream d = new ByteArrayOutputStream();
		d.write(0);
		d.write(0);
		tag(d, 0x76, new byte[] { (byte) Vers });
		tag(d, 0x71, new byte[] { (byte) Power, (byte) (Server ? 0 : 1), (byte) Polling });
		tag(d, 0x75, Password.getBytes());
		ByteArrayOutputStream loops = new ByteArrayOutputStream();
		if (!AllLoops) loops.write(Group);
		for (int[] loop : Loops) {
			loops.write(loop[1] << 4 | loop[0]);
			loops.write(loop[3] << 4 | loop[2]);
		}
		tag(d, AllLoops ? 0x70 : 0x80, loops.toByteArray());
		if (Info != null) {
			byte[] text = Info.getBytes(Charset.forName("Cp1251"));
			byte[] info = new byte[text.length + 1];
			System.arraycopy(text, 0, info, 1, text.length);
			tag(d, 0x86, info);
			Info = null;
		}
		return d.toByteArray();
	}

	private static void tag(ByteArrayOutputStream d, int type, byte[] data) {
		d.write(data.length + 1);
		d.write(type);
		d.write(data, 0, data.length);
	}

	/** A frame on the wire, framed, escaped and checked by the project's Transport. */
	public static byte[] encode(byte frame, byte[] frameData) {
		// Transport is made from a one-byte packet whose check passes (the CRC of nothing is FF).
		byte[] seed = new byte[7];
		seed[0] = (byte) 0xFF;
		Transport t = new Transport(seed, 1);
		t.DeviceType = 12;
		t.Frame = frame;
		t.Len = frameData.length + 1;
		System.arraycopy(frameData, 0, t.FrameData, 0, frameData.length);
		t.SendDataCompil(0);
		return t.TransferData;
	}

	/** Keeps the group and any command from the app's reply; true when it held a command. */
	private boolean read(UIFrame frame) {
		boolean command = false;
		for (byte i = 0; i < 5; i++) {
			TegFrame teg = new TegFrame();
			teg.ParserTegFrame(frame, i);
			if (teg.Len == 0) break;
			switch (teg.TegType) {
			case 'o':
				RxGroup = teg.TegData[0] & 0xFF;
				break;
			case 's':
			case 't':
				CmdTag = (char) teg.TegType;
				CmdPin = new MessageHex(6, teg.TegData).string;
				CmdLoops = Arrays.copyOfRange(teg.TegData, 6, teg.Len);
				Commands++;
				command = true;
				break;
			case 'u':
				CmdTag = 'u';
				Password = new String(teg.TegData, 0, teg.Len);
				Commands++;
				command = true;
				break;
			}
		}
		return command;
	}

	/** Writes to the app and waits until it has read it all. */
	private void send(byte[] wire) throws Exception {
		OutputStream feeder = shadowOf(current).getInputStreamFeeder();
		writer.submit(() -> {
			feeder.write(wire);
			feeder.flush();
			return null;
		}).get();
		InputStream app = current.getInputStream();
		for (int wait = 0; wait < 300 && app.available() > 0; wait++) Thread.sleep(10);
	}

	/** The app's next frame, unescaped and checked, or null when none came in time. */
	private Transport receive(long timeout) throws Exception {
		InputStream sink = shadowOf(current).getOutputStreamSink();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		boolean escape = false, open = false;
		for (long end = System.currentTimeMillis() + timeout; System.currentTimeMillis() < end;) {
			if (sink.available() == 0) {
				Thread.sleep(5);
				continue;
			}
			int b = sink.read();
			if (escape) {
				body.write(b - 1);
				escape = false;
			} else if (b == 0xE1) {
				body.reset();
				open = true;
			} else if (b == 0x1E && open) {
				byte[] packet = body.toByteArray();
				return new Transport(packet, packet.length);
			} else if (b == 0x7D) {
				escape = true;
			} else if (open) {
				body.write(b);
			}
		}
		return null;
	}
}
