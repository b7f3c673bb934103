package com.quanovik.btm;

/*
 * Stand-in for the part of the host (an Android phone) that Robolectric does not do itself:
 * binding BluetoothService delivers its binder, MediaPlayer.create plays the app's raw sounds, and
 * the screen can be read back. The start (KeypadStart) and the tests use it; the app does not.
 */

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class Host {

	private static final int[] Sounds = { R.raw.beep, R.raw.connect, R.raw.off_line, R.raw.alarm };

	private static final List<MediaPlayer> Players = new ArrayList<MediaPlayer>();

	public static BluetoothService Service;

	public static ActivityController<MainActivity> Controller;

	/**
	 * Starts MainActivity as a launcher does, with BluetoothService created and its binder handed
	 * to bindService. The service of an earlier start is stopped first.
	 */
	public static MainActivity start() {
		Application app = RuntimeEnvironment.getApplication();
		for (int id : Sounds) {
			ShadowMediaPlayer.addMediaInfo(source(id), new ShadowMediaPlayer.MediaInfo(100, 0));
		}
		Players.clear();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> Players.add(player));
		if (Service != null) Service.onDestroy();
		Service = Robolectric.buildService(BluetoothService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothService.class),
				Service.onBind(new Intent(app, BluetoothService.class)));
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
		Controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		return Controller.get();
	}

	/** Where MediaPlayer.create(context, rawId) reads a raw sound from. */
	private static DataSource source(int rawId) {
		return DataSource.toDataSource("android.resource://com.quanovik.btm/" + rawId);
	}

	/** Lets the app's main thread run for ms of its time: the UI timer ticks every 500 ms. */
	public static void run(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The player of one raw sound, or null when the app made none. */
	public static MediaPlayer sound(int rawId) {
		for (MediaPlayer player : Players) {
			if (shadowOf(player).getDataSource().equals(source(rawId))) return player;
		}
		return null;
	}

	/** Whether a sound was started since it was made. */
	public static boolean played(int rawId) {
		ShadowMediaPlayer.State state = shadowOf(sound(rawId)).getState();
		return state == ShadowMediaPlayer.State.STARTED || state == ShadowMediaPlayer.State.PLAYBACK_COMPLETED;
	}

	/** The loop buttons as the list shows them, row by row. */
	public static List<Button> buttons(MainActivity a) {
		List<Button> result = new ArrayList<Button>();
		ListView list = (ListView) a.findViewById(R.id.adapter_list);
		for (int row = 0; row < list.getChildCount(); row++) {
			ViewGroup line = (ViewGroup) list.getChildAt(row);
			for (int i = 0; i < line.getChildCount(); i++) result.add((Button) line.getChildAt(i));
		}
		return result;
	}

	/** The name of the connection icon in the action bar. */
	public static String icon(MainActivity a) throws Exception {
		java.lang.reflect.Field field = MainActivity.class.getDeclaredField("ConnectItem");
		field.setAccessible(true);
		Drawable icon = ((MenuItem) field.get(a)).getIcon();
		for (int id : new int[] { R.drawable.connect_server, R.drawable.not_connect_server }) {
			if (a.getResources().getDrawable(id).getConstantState() == icon.getConstantState()) return a.getResources().getResourceEntryName(id);
		}
		return "?";
	}

	/** What the screen shows: title, group line, status line, loop buttons and connection icon. */
	public static String screen(MainActivity a) throws Exception {
		StringBuilder s = new StringBuilder();
		s.append("title:  ").append(a.getTitle()).append('\n');
		s.append("group:  ").append(((TextView) a.findViewById(R.id.editGroup)).getText()).append('\n');
		s.append("status: ").append(((TextView) a.findViewById(R.id.textContext)).getText()).append('\n');
		s.append("loops: ");
		for (Button b : buttons(a)) {
			s.append(String.format(" [%s #%06X]", b.getText(), ((ColorDrawable) b.getBackground()).getColor() & 0xFFFFFF));
		}
		s.append("\nicon:   ").append(icon(a)).append('\n');
		return s.toString();
	}
}
