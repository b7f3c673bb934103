/*
 * Main screen of an Android app that monitors and commands a device over Bluetooth through
 * BluetoothService. onCreate starts the service, and onStart binds to it without creating it; on
 * connection the service is given the activity's single FulShIndData object. Commands are queued
 * by setting fields such as Pin, NewPSW and MakeFlag on that object, and status comes back through
 * its other fields. A Runnable posted on a main-thread Handler every 500 ms reads that object to
 * update the group label, context text, alarm sound, rows of 4 or 8 indicators, connection icon
 * and reconnect logic. Dialogs built through showDialog collect codes, group and password, and
 * default SharedPreferences keep device address, name, pin, group and tablet display options.
 */
package com.quanovik.btm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quanovik.btm.BtmTransport.FulShIndData;
import com.quanovik.btm.BtmTransport.Ind4State;
import com.quanovik.btm.BtmTransport.Ind8State;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The activity is the click listener for the SN and VZ buttons registered in onCreate. onClick
 * does nothing unless FullIndData.ConnectFlag is set.
 */
public class MainActivity extends ActionBarActivity implements View.OnClickListener {

	private ListView list;
	/**
	 * Set in onServiceConnected. The field is not cleared in onStop or onServiceDisconnected, so
	 * onDestroy can still reach the service after unbinding.
	 */
	private   BluetoothService transportService;
	private ServiceConnection sConn;
	
	Button SN, VZ;
	Button CLR;
	public TextView Group;

	private MenuItem ConnectItem;

	private BluetoothAdapter bluetooth;
	private boolean bluetooth_enable;

	private static int DISCOVERY_REQUEST = 1;
	private static final int ConnectTime = 1000;
	private static final int ReconnectPause = 10;
	
	/**
	 * One list item per group of 4 or 8 FullShState entries. onCreate builds only one of the two
	 * lists and its adapter, chosen by InterfaceMode.
	 */
	private ArrayList<Ind4State> Interface4;
	private ArrayList<Ind8State> Interface8;
	
	private Interface_Adapter  interfaceAdapter4;
	private Interface_Adapter8 interfaceAdapter8;


	// Notification parameters
	private NotificationManager mNotifyMgr;
	/**
	 * notify and cancel use the same id, so each ShowNotification call replaces the earlier one
	 * instead of adding another.
	 */
	public static final int NOTIFICATION_ID = 1;

	private boolean Server;
	private boolean TimeFlag;

	Resources res;

	private Intent intent;

	/**
	 * Returns the app_name_t string, a space, then getVersion's result, which is "unknown" when
	 * the version cannot be read.
	 */
	public static String getTitleApplication(Resources Res, Context context) {
		
		String Title =Res.getString(R.string.app_name_t);
		
		Title=Title+" "+getVersion(context);
		return Title;

	}

	/**
	 * The IDM_ and IDD_ values share the one id space of showDialog/onCreateDialog. The IDM_CHECK
	 * and IDD_NET_STATE values 12 to 16 stay clear of the IDD_ values 0 to 5.
	 */
	private static final int IDM_CHECK_VZ=12;
	private static final int IDM_CHECK_SN=13;
	private static final int IDM_CHECK_SELECT_VZ=14;
	private static final int IDM_CHECK_SELECT_SN=15;
	
	private static final int IDD_NET_STATE=16;
	
	private static final int IDD_CUSTOM = 0;
	private static final int IDD_SN = 1;
	private static final int IDD_GROUP = 2;
	private static final int IDD_ABOUT = 3;
	private static final int IDD_PSW = 4;
	private static final int IDD_INFO = 5;

	/**
	 * Same value as IDD_CUSTOM. showDialog(IDD_VZ) therefore builds the IDD_CUSTOM dialog, and
	 * onPrepareDialog's IDD_VZ case clears that dialog's field.
	 */
	private static final int IDD_VZ = 0;

	/**
	 * IDM_SCAN is the request code for the Btm_Scan activity. IDM_NO_PSW_RUN and IDM_INT are
	 * dialog ids.
	 */
	private static final int IDM_SCAN = 10;
	private static final int IDM_NO_PSW_RUN = 17;
	private static final int IDM_INT = 11;


	/**
	 * Codes compared with FullShState LogicState. CalcTrevState treats Trv, Obr and Kz as alarm
	 * states, and CheckVZ/CheckSN compare against Vz and Sn.
	 */
	private   static final int Obr=4;
	private   static final int Sn=1;
	private   static final int Vz=2;
	private   static final int Eror=7;
	private   static final int Cm=6;
	private   static final int Kz=5;


	private   static final int Trv=3;
	private   static final int No=0;

	/**
	 * TrSh and PgSh are ShType values. SelectAll and UnSelectAll leave entries of these types
	 * untouched.
	 */
	private   static final int TrSh=2;

	private   static final int OxSh=1;
	private   static final int PgSh=3;

	/**
	 * Tactics value that makes IndTactics blink its warning.
	 */
	protected static final int VzAndGo=3;

	
	/**
	 * The manifest lookup can fail with NameNotFoundException or yield a null versionName. Both
	 * cases end in "unknown", so callers never get null.
	 */
	public static String getVersion(Context context) {
			String version = null;
			try
			{
				version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} 
			catch (PackageManager.NameNotFoundException e)
			{
				Log.e(context.getClass().getSimpleName(), "Could not get version from manifest.");
			}
			if (version == null) {version = "unknown";}
			return version;
	}
	
	private void CancelNotification() {

		mNotifyMgr.cancel(NOTIFICATION_ID);

	}

	/**
	 * Shown from the requestCode 0 path of onActivityResult and cancelled in Exit and onDestroy.
	 * Tapping it reopens MainActivity.
	 */
	private void ShowNotification() {

		// Set the icon, Title and timestamp
		int icon = R.drawable.icon_prtbtm_google_play_7_2;
		CharSequence tickerText = "Клавиатура";

		long when = System.currentTimeMillis();

		// Set the info for the views that show in the notification panel
		Context context = getApplicationContext();
		CharSequence contentTitle = "Клавиатура";
		CharSequence contentText = "BlueTooth Клавиатура включена";
		
		// Setup an intent to start the MainActivity
		Intent  notificationintent = new Intent (this, MainActivity.class);
		// Pending intents launch the references intent when its selected
		PendingIntent  contentIntent = PendingIntent.getActivity (this, 0, notificationintent, 0);

		// Construct the notification object
		Notification  notification = new Notification (icon, tickerText, when);

		// FLAG_NO_CLEAR keeps the entry from being removed by clearing all notifications while the
		// app runs.
		notification.flags |= Notification.FLAG_NO_CLEAR;

		// Set the info for the views that show in the notification panel
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

		mNotifyMgr.notify(NOTIFICATION_ID, notification);

	}

	/**
	 * Clears Select on the first FullIndData.ShSize entries, except those whose ShType is TrSh or
	 * PgSh, then redraws the list.
	 */
	private void UnSelectAll()
	{
		int SelectIndex;
		for (SelectIndex = 0; SelectIndex < FullIndData.ShSize; SelectIndex++) {
			if((FullIndData.FullShState[SelectIndex].ShType!=TrSh)&&(FullIndData.FullShState[SelectIndex].ShType!=PgSh))
					{FullIndData.FullShState[SelectIndex].Select = false;}
		}
		
		RedrawInterface();
		
	}

	/**
	 * Mirror of UnSelectAll. The "no selection" dialogs call it so a take or release command
	 * covers every entry that can be selected.
	 */
	private void SelectAll()
	{
		int SelectIndex;
		for (SelectIndex = 0; SelectIndex < FullIndData.ShSize; SelectIndex++) {
			if((FullIndData.FullShState[SelectIndex].ShType!=TrSh)&&(FullIndData.FullShState[SelectIndex].ShType!=PgSh))
				{FullIndData.FullShState[SelectIndex].Select = true;}
		}
		RedrawInterface();		
	}


	private BluetoothDevice Device;
	
	/**
	 * Drops the current link first if bound. The chosen device comes back through onActivityResult
	 * with requestCode IDM_SCAN.
	 */
	private void beginScanDevice() {

		Log.d("BLUETOOTH", "beginScanDevice()");

		if(bound)
		{transportService.disconnectBC02();}

		// показываем диалог для поиска устройств
		final Intent intent = new Intent();
		intent.setClass(MainActivity.this, Btm_Scan.class);
		startActivityForResult(intent, IDM_SCAN);

	}

	/**
	 * Colours and fills the connection dialog text and returns whether every required link is up.
	 * For Vers below 6 only ConnectFlag counts. From 6 up, ArmConnect and BtmPolling must also be
	 * true, while the two power flags change the text but not the result. Example: Vers 6,
	 * ConnectFlag true, ArmConnect true, BtmPolling false gives red text and false. Before the
	 * IDD_NET_STATE dialog has been created, DialogTextConnect is null and the result is true.
	 */
	private boolean connect_dialog_text() {
		boolean result=true;
		if(DialogTextConnect!=null)
		{
			
			if(FullIndData.Vers<6)
			{
			if(FullIndData.ConnectFlag)
				{ 
				 DialogTextConnect.setTextColor(Color.BLACK);
				 DialogTextConnect.setText("Связь по bluetooth-есть\n");
				}
				else {
					 DialogTextConnect.setTextColor(Color.RED);
					 DialogTextConnect.setText("Связь по bluetooth-отсутствует\n");
					 result=false;
				 }
			}
			else
			{
				String btm;
				String arm;
				String power_arm;
				String power_bat;
				if(FullIndData.ConnectFlag)
				{   
					result=true;
					 
					if(FullIndData.ArmConnect)
						{arm="есть";}
					else{arm="отсутствует";result=false;}

					if(FullIndData.BtmPolling)
					{btm="есть";}
					else{btm="отсутствует";result=false;}

					if(FullIndData.ArmPower)
					{power_arm="есть";}
					else{power_arm="отсутствует";}


					if(FullIndData.ArmPowerBat)
					{power_bat="исправен";}
					else{power_bat="не исправен";}

					   if(!result)
					     { DialogTextConnect.setTextColor(Color.RED);}
					   else
					      { DialogTextConnect.setTextColor(Color.BLACK);}
					     
					DialogTextConnect.setText("Связь по bluetooth-есть\n\n"+
					                          "Связь с КОП-"+btm+"\n\n"+
							                  "Связь с сервером-"+arm+"\n\n"+
							                  "Питание КОП:\n220-"+power_arm+"\nаккумулятор-"+power_bat
							                  ); 
					 }
				else {
					 DialogTextConnect.setTextColor(Color.RED);
					 DialogTextConnect.setText("Связь по bluetooth-отсутствует\n\n");
					 result=false;
				 }
			}
		}
		return result;
	}

	

	/**
	 * True from onServiceConnected until onStop or onServiceDisconnected. Each call on
	 * transportService outside onDestroy is guarded by it.
	 */
	boolean bound = false;
	
	@Override
	protected void onStart() {
		super.onStart();

		// Flags 0 omit BIND_AUTO_CREATE, so the bind only attaches to the service that onCreate
		// started with startService. onCreate has already set intent and sConn by the time onStart
		// runs.
		bindService(intent, sConn, 0);

	}

	/**
	 * Stops the Timer chain both ways: InitTime false stops the repost, and removeCallbacks drops
	 * a pending run. It also restores the keyguard disabled in onCreate and releases the four
	 * MediaPlayers created there.
	 */
	@Override
	public void onDestroy() {
		Log.d("BLUETOOTH", "onDestroy()");

		super.onDestroy();
		CancelNotification();
		InitTime = false;
		TimeHandler.removeCallbacks(Timer);
		// onStop has already unbound, so the service is reached through the reference it gave.
		if (transportService != null) {
			transportService.disconnectBC02();
			stopService(new Intent(this, BluetoothService.class));
		}
		kl.reenableKeyguard();
		Bip.release();
		OnLine.release();
		OffLine.release();
		alarmSound.release();

	}

	/**
	 * super is never called, so Back does not close the activity. It only clears the selection and
	 * pauses the alarm. Leaving is done through the exit menu item (Exit).
	 */
	@Override
	public void onBackPressed() {
		UnSelectAll();
		PauseAlarmSound();
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			Log.d("BLUETOOTH", "Exeption " + e.getMessage());
		}
		PauseAlarmSound();
	}
	

	
	/**
	 * Only unbinds. The service keeps running because it was started with startService, and
	 * transportService stays set.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		
		if (bound) {
			unbindService(sConn);
			bound = false;
		}

	}

	/**
	 * Full shutdown from the menu. StopAlarmSound sets the flag that stops the completion listener
	 * from restarting the alarm.
	 */
	void Exit() {
		StopAlarmSound();
		InitTime = false;
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			Log.d("BLUETOOTH", "Exeption " + e.getMessage());
		}

		Log.d("BLUETOOTH", "onBackPressed()");
		if (bound) {
			transportService.disconnectBC02();
			stopService(new Intent(this, BluetoothService.class));
		}

		// bluetooth_enable was captured in onCreate before setupListen called enable(). So the
		// adapter is turned off only if it was off when the app started.
		if (!bluetooth_enable) // если были включены нами, то выключим
		{
			bluetooth.disable();
			Log.d("BLUETOOTH", "bluetooth.disable()");
		}
        
		// finish() does not end this method, so the notification is still cancelled afterwards.
		finish();

		CancelNotification();
		

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		ConnectItem = menu.findItem(R.id.action_connect);
		return true;
	}

	/**
	 * Each handled item returns true and unknown ids return false. The password dialog opens only
	 * while ConnectFlag is set; otherwise an error dialog is shown.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {

		case R.id.action_exit:
			Exit();
			break;
		case R.id.action_about:

			showDialog(IDD_ABOUT);
			break;
		case R.id.action_scan:
			beginScanDevice();
			break;
		case R.id.action_connect:
			showDialog(IDD_NET_STATE);
			break;
		case R.id.action_psw:

			
			if(FullIndData.ConnectFlag)
			{showDialog(IDD_PSW);}
			else
			{showDialog(IDM_NO_PSW_RUN);}
			break;
			
		case R.id.action_connect_setting:

			// tablet is true only when the tablet layout (linearLayout5) was found in onCreate.
			Intent intent = new Intent(this, ContexManager.class);
			intent.putExtra("Tablet", tablet);
			startActivity(intent);
			break;
		default:
			return false;
		}
		return true;
	}

	private EditText DialogOldPsw,DialogNewPsw,DialogRepeatPsw,
			         DialogTextVz,DialogTextSn, DialogTextGROUP;

	private TextView DialogTextPsw;

	private TextView DialogTextConnect;

	private TextView DialogAbout;

	/**
	 * Succeeds only if the old password matches DevicePSW and both new entries agree. It then
	 * queues the change with MakeFlag=fPSW.
	 */
	private boolean SetNewPsw()
	{
		boolean result=true;
		String OldPsw;
		String NewPsw, RepeatPsw;
		OldPsw=DialogOldPsw.getText().toString();
		NewPsw=DialogNewPsw.getText().toString();
		RepeatPsw=DialogRepeatPsw.getText().toString();
		if(OldPsw.equals(FullIndData.DevicePSW))
		{	if(NewPsw.equals(RepeatPsw))
		    	{FullIndData.NewPSW=NewPsw;
                FullIndData.MakeFlag=FulShIndData.fPSW;
		        }
			     else
			     {Toast.makeText(getApplicationContext(),"Пароли не совпадают", Toast.LENGTH_LONG).show(); result=false;}}
		else
		{Toast.makeText(getApplicationContext(),"Текуший пароль не верен", Toast.LENGTH_LONG).show(); result=false;}
		return result;
		
	}
	
	private float NormalTexSize, SelectTextSize;

	private MediaPlayer alarmSound, Bip, OnLine, OffLine;

	private AudioManager am;

	private KeyguardManager.KeyguardLock kl;

	

	/**
	 * FullIndData is already built by its field initializer, so the adapters and service
	 * connection can use it here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		res = getResources();
		
		setTitle(getTitleApplication(res, this));
		setContentView(R.layout.list_layout);
		
		SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
		// linearLayout5 exists only in the tablet layout. Only there are Sh8mode (8 per row) and
		// ScreenOrientation read; otherwise the screen is portrait with 4 per row.
		LinearLayout linearLayout5 = (LinearLayout) findViewById(R.id.linearLayout5);
		if(linearLayout5!=null)
			{
			InterfaceMode=mySharedPreferences.getBoolean("Sh8mode", false);
			tablet=true;
			boolean Orientation=mySharedPreferences.getBoolean("ScreenOrientation", false);
			if(Orientation)
			{this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);}
			else
			{this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);}
			}
		else
		{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
		}
		
		
		KeyguardManager km = (KeyguardManager) this
				.getSystemService(Context.KEYGUARD_SERVICE);
		// The lock screen stays disabled while the activity lives; onDestroy calls
		// reenableKeyguard.
		kl = km.newKeyguardLock("keyguard");
		kl.disableKeyguard();

		NormalTexSize = res.getDimension(R.dimen.NormalTexSize);
		SelectTextSize = res.getDimension(R.dimen.SelectTextSize);

		InitAlarmSound();

		Bip = MediaPlayer.create(getApplicationContext(), R.raw.beep);
		OnLine = MediaPlayer.create(getApplicationContext(), R.raw.connect);
		OffLine = MediaPlayer.create(getApplicationContext(), R.raw.off_line);

		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		
		
		Bip.start();

		SN = (Button) findViewById(R.id.SN);

		VZ = (Button) findViewById(R.id.VZ);

		ConText = (TextView) findViewById(R.id.textContext);

		Group = (TextView) findViewById(R.id.editGroup);
		Group.setText("группа="+0);

		SN.setOnClickListener(this);

		VZ.setOnClickListener(this);

		// Removing first keeps a second chain of Timer runs from being started if one is already
		// pending.
		TimeHandler.removeCallbacks(Timer);

		// The first tick runs after onCreate returns, on the same main thread, so list and
		// adapters built below already exist.
		TimeHandler.postDelayed(Timer, 500);

		list =(ListView)findViewById(R.id.adapter_list);

		if(InterfaceMode)
			{
			Init8ShInterface();
			}
		else
		{
			Init4ShInterface();
		}

		bluetooth = BluetoothAdapter.getDefaultAdapter();
		// Recorded before setupListen calls enable(), so Exit can restore the adapter's original
		// state.
		bluetooth_enable = bluetooth.isEnabled();


		// присоединяемся к сервису
		intent = new Intent(this, BluetoothService.class);
		sConn = new ServiceConnection() {

	            @Override
	            public void onServiceConnected(ComponentName name, IBinder binder) {
	                Log.d("BluetoothService", "MainActivity onServiceConnected");
	                transportService = ((BluetoothService.MyBinder) binder).getService();
	                // The service gets a reference to the same object, not a copy. Requests the
	                // activity writes (MakeFlag, Pin, NewPSW) and status the service writes are
	                // seen by both sides.
	                transportService.FullIndData=FullIndData;
	        		transportService.connectBC02();
	                bound = true;
	            }

	            @Override
	            public void onServiceDisconnected(ComponentName name) {
	                Log.d("BluetoothService", "MainActivity onServiceDisconnected");
	                bound = false;
	            }
	        };

	    startService(new Intent(this, BluetoothService.class));

	    // bound is still false here because binding starts in onStart. The first connectBC02
	    // therefore comes from onServiceConnected, not from setupListen.
	    setupListen();
		

	}

	/**
	 * Starts with one row for 4 entries. Ind4ShInit sets ShSize to 4 and Ind4ShFlag, which route
	 * Timer and RedrawInterface to the 4-wide path.
	 */
	private void Init4ShInterface() {
		Interface4 = new ArrayList<Ind4State>();
		interfaceAdapter4 = new Interface_Adapter(this, Interface4);
		list.setAdapter(interfaceAdapter4);
		Ind4State Ind4= new Ind4State();
		Interface4.add(Ind4);
		Ind4ShInit();
		interfaceAdapter4.Init(FullIndData);
	}

	/**
	 * Ind4ShFlag stays false and ShSize keeps its initial 8, matching the single 8-wide row.
	 */
	private void Init8ShInterface() {
		Interface8 = new ArrayList<Ind8State>();
		interfaceAdapter8 = new Interface_Adapter8(this, Interface8);
		list.setAdapter(interfaceAdapter8);
		Ind8State Ind= new Ind8State();
		Interface8.add(Ind);
		interfaceAdapter8.Init(FullIndData);
	}

	@Override
	public void onResume() {
		super.onResume();

		// While a newly scanned device awaits its first data (NewMenuConnect), reloading would
		// overwrite its address, name and pin with the stored ones.
		if (!FullIndData.NewMenuConnect) { 
			           loadPreferences();
		               }
	}
	
	@Override
	public void onPause() {
		super.onPause();

			  
	}
	
	public  TextView ConText;
	
	/**
	 * While true, each Timer run posts the next one 500 ms later.
	 */
	private boolean InitTime = true;
	private Handler TimeHandler = new Handler();

	private  boolean StopAlarmSoundFlag=false;

	private int Reconnectcount = 0;

	/**
	 * ReConnectFlag is raised by IndConnect on link loss. The post-increment compares the old
	 * value, so old counts 0 to 10 pass and setupListen runs on the 12th tick, about 6 s, after
	 * which the count restarts from 0.
	 */
	private void CheckReConnect()
	{
		if (FullIndData.ReConnectFlag)
			{
			if(Reconnectcount++>10)
			{Reconnectcount=0;
			  FullIndData.ReConnectFlag=false;
			  setupListen();
			}
		}

	}
	
	/**
	 * True only for 1 to 9 characters whose bytes are all '0' to '9' (48 to 57). Nine digits keep
	 * Integer.parseInt within int range. Examples: "255" passes, "" and "12a" fail, "0123456789"
	 * fails on length.
	 */
	private boolean IntStringCorrectCheck(String GroupText) {
		byte bytes[];
		int len, index;
		boolean result = false;
		len = GroupText.length();

		// Empty text, and text too long for an int, is rejected, so callers fall back to group 0.
		if (len == 0 || len > 9)
			return false;

		bytes = GroupText.getBytes();

		for (index = 0; index < len; index++) {
			if ((bytes[index] > 47) && (bytes[index] < 58)) {
				result = true;
			} else {
				return false;
			}
		}

		return result;
	}

	/**
	 * Runs every 500 ms on the main thread. The next run is posted at the start of each run, so a
	 * tick still reposts even if later steps change state. TimeFlag flips each tick and gives
	 * IndTactics a 1 s blink cycle.
	 */
	private Runnable Timer = new Runnable() {


		@Override
		public void run() {
			
			// The service asks for an info message through MakeFlag=fINFO. The first time builds
			// the IDD_INFO dialog, later times reuse it with the new text, and resetting MakeFlag
			// to 0 shows each message once.
			if(FullIndData.MakeFlag==FulShIndData.fINFO)
				{
				  if(InfoStringDialog!=null)
				     {
				       InfoStringDialog.setMessage(FullIndData.InfoSting);
				       InfoStringDialog.show();
				     }
				   else
				     { showDialog(IDD_INFO);}
				   FullIndData.MakeFlag=0;
			}

			if (InitTime) {
				TimeHandler.postDelayed(this, 500);
			}

			if (TimeFlag) {
				TimeFlag = false;
			} else {
				TimeFlag = true;
			}
			
			IndGroup();
			IndTactics();
			// CalcTrevState accumulates trevState and TrevIndClear consumes and empties it, so they
			// must stay in this order within one tick.
			CalcTrevState();
			TrevIndClear();
			IndContext();
			ChangePSW();
			// Ind4Sh and Ind8Sh read IndFlag to resize their lists before IndConnect below clears
			// it, so this order within the tick matters.
			if(Ind4ShFlag)
			 {Ind4Sh();}
			else
			 {Ind8Sh();}
			IndConnect();
			CheckReConnect();
		}

	};

	/**
	 * fNewPSW is set outside this activity once a change requested through SetNewPsw is done. The
	 * device address, name and pin are then written to preferences.
	 */
	private void  ChangePSW() {
		
		if(FullIndData.fNewPSW)
		{
			 FullIndData.fNewPSW=false;
			 SetContex("Пароль сменен", res.getColor(R.color.GRAY));
			 savePreferences(FullIndData.DeviceAddress, FullIndData.DeviceName,FullIndData.BlueToothPin);
			
		}

	}


	/**
	 * IndFlag marks fresh data since the last tick. Any data resets InputTimeTic. Without data,
	 * the count goes 0 to 6 over six ticks and the seventh tick sees 6 > 5, so the link is
	 * declared lost after about 3.5 s. BipConnect makes the lost branch run once per loss and the
	 * OnLine sound play once per recovery.
	 */
	private void IndConnect() {
		boolean FlagConnect=connect_dialog_text();
		if (FullIndData.IndFlag) {
			InputTimeTic = 0;
			FullIndData.IndFlag = false;
			
			if (BipConnect) {
				BipConnect = false;
				OnLine.start();
				// On recovery FullIndData.ShSize is set to 1, and UpdateFlag forces the next
				// Ind4Sh/Ind8Sh call to redraw.
				FullIndData.ShSize=1;
				UpdateFlag=true;
			}
            
			if(FlagConnect)
			   {ConnectItem.setIcon(res.getDrawable(R.drawable.connect_server));}
			else
			   {ConnectItem.setIcon(res.getDrawable(R.drawable.not_connect_server));}	

				FullIndData.ConnectFlag=true;

				// A device chosen in Btm_Scan is saved only after data first arrives from it.
				// Clearing NewMenuConnect lets onResume and setupListen load preferences again.
				if(FullIndData.NewMenuConnect)
           	   {FullIndData.NewMenuConnect=false;
           		savePreferences(FullIndData.DeviceAddress, FullIndData.DeviceName,FullIndData.BlueToothPin);
           		Log.d("BLUETOOTH", "SaveParam");
           	   }

		} else {
			if (InputTimeTic > 5) {

				ConnectItem.setIcon(res.getDrawable(R.drawable.not_connect_server));

				if (!BipConnect) {
					OffLine.start();
					BipConnect = true;
					FullIndData.ConnectFlag=false;
					
					RedrawInterface();
					FullIndData.ReConnectFlag=true;
				}

			} else
				InputTimeTic++;

		}
		

	}

	/**
	 * On ticks with TimeFlag set, any entry with Tactics VzAndGo raises VzAndGoFlag, and the red
	 * text is shown with a beep. On the other ticks the text is blanked and the flag dropped. The
	 * warning therefore blinks for as long as such an entry exists.
	 */
	private void  IndTactics() {
		int index;

		if (TimeFlag) {
		   for (index = 0; index < FullIndData.ShSize; index++) {
			 if(FullIndData.FullShState[index].Tactics==VzAndGo)
			   {VzAndGoFlag=true;}
			 if(VzAndGoFlag)
			   {	SetContex("Взятие после выхода", res.getColor(R.color.RED));
				    Bip.start();
			   }
		    }
				
		} else {
			     if(VzAndGoFlag)
			     {SetContex("",res.getColor(R.color.GRAY));
			     VzAndGoFlag=false;}
		}

	}

	private int InputTimeTic = 0;

	private AlertDialog InfoStringDialog=null;
	
	private UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private boolean VzAndGoFlag;

	private boolean tablet;

	// Reads the byte as unsigned (0..255)
	private int ByteToInt(byte Data) {
		int Tmp;
		Tmp=Data;
	    // Example: byte -1 (0xFF) gives (0xFF & 0x7F) | 0x80 = 255, and byte 44 stays 44.
	    if((Data&(0x80))!=0x00)
	    {Tmp=(Data&0x7F)|0x80;}
	    return Tmp;

	}
	
	
	/**
	 * MyGroup is stored as a byte, so it goes through ByteToInt for display. Vers -1, set when a
	 * new device is picked, means no version is known yet and omits it from the label.
	 */
	private void IndGroup() {
        byte Data;
        Data=FullIndData.MyGroup;
        
        
		if (FullIndData.ConnectFlag) // проверка состояния нет связи
		    {
			
			if(FullIndData.Vers!=(-1))
			{Group.setText("\"" + FullIndData.DeviceName + "\" (ВС02,V"+FullIndData.Vers+")"+", группа="+ByteToInt(Data));}
			else
			{Group.setText("\"" + FullIndData.DeviceName + "\""+", группа="+ByteToInt(Data));}
		    }
		else	// нет связи
		    {
			Group.setText("\"" + FullIndData.DeviceName + "\"" + "   "
					+ res.getString(R.string.no_connect_msg));
		    }

		
	}

	private boolean InterfaceMode = false;

	public Button[] Sh = new Button[16];

	/**
	 * OperationFinal shows its message, returns the state to Clear and starts a 10-tick countdown.
	 * While the state is Clear, the countdown blanks the text after about 5 s. Other non-Clear
	 * states change nothing here.
	 */
	private void  IndContext() {

		if (FullIndData.CurrentState != FulShIndData.Clear) {

			switch (FullIndData.CurrentState) {
	

			case FulShIndData.OperationFinal: {

				SetContex("Операция завершена", res.getColor(R.color.GRAY));

				FullIndData.CurrentState = FulShIndData.Clear;

				
				ClearFlag = 10;
				RedrawInterface();
				break;
			}

			}

			}

			else {

			if (ClearFlag != 0) {

				ClearFlag--;
				if (ClearFlag == 0) {
					SetContex("", res.getColor(R.color.GRAY));

				}

			}

			}

	}
	
	private int ClearFlag = 0;


	/**
	 * Alarm entry list built during the current tick by IndTrev, emptied by TrevIndClear.
	 */
	private String trevState = "";

	/**
	 * The previous tick's alarm list, compared with trevState to decide whether to start the alarm
	 * sound.
	 */
	private String newTrevState = "";

	private boolean UpdateFlag=false;

	/**
	 * Number of entries the list items cover: rows times 4 or 8. This differs from
	 * FullIndData.ShSize, which is the count reported for the device.
	 */
	private int ShSize=8;

	
	
	
	/**
	 * Only the first FullIndData.ShSize entries are checked, and those in Trv, Obr or Kz state are
	 * added to trevState.
	 */
	private void  CalcTrevState() {
		int index, Result;

		for (index = 0; index < FullIndData.ShSize; index++) {

			Result = FullIndData.FullShState[index].LogicState;

			switch (Result) {
			case Trv:
				IndTrev(index);
				break;
			case Obr:
				IndTrev(index);
				break;
			case Kz:
				IndTrev(index);
				break;
			default:
				break;

			}

		}

	}
	
	
	
	private boolean Ind4ShFlag=false;
	
	private void Ind4ShInit()
		{ShSize=4;
		  Ind4ShFlag=true;
		}
	
	/**
	 * On ticks with new data, rows are added until they cover FullIndData.ShSize, or removed while
	 * a whole spare row remains. Example: ShSize 4 and a report of 10 adds two rows, giving 12. A
	 * later report of 5 removes one row (12 > 8) and stops at 8. Fields are then copied row by
	 * row, and UpdateFlag is set only on a change, so the adapter is notified only when something
	 * differs.
	 */
	private void Ind4Sh() {
		int ShIndex, index, LogicState, PhysState, ShType, Tactics;
		Ind4State Ind;

		
		if(FullIndData.IndFlag)
		{if(ShSize<FullIndData.ShSize)
		 {while(ShSize<FullIndData.ShSize)
		     {Ind4State Ind1= new Ind4State();
		      Interface4.add(Ind1);
		      ShSize=ShSize+4;}
		}else
			{while (ShSize>FullIndData.ShSize+3)
			{Interface4.remove(Interface4.size()-1);
			 ShSize=ShSize-4;
			 }
		    }
		}
		
		// index advances only inside the inner loop, four entries per row, so row index/4 matches
		// those entries.
		for (index = 0; index < FullIndData.ShSize;) {
			Ind= Interface4.get(index/4);
			for(ShIndex=0;ShIndex<4;ShIndex++){
			
			LogicState = FullIndData.FullShState[index].LogicState;
			if (Ind.State[ShIndex].LogicState != LogicState) {
				Ind.State[ShIndex].LogicState = LogicState;
				UpdateFlag=true;
			}
			PhysState = FullIndData.FullShState[index].PhysState;
			if (Ind.State[ShIndex].PhysState != PhysState) {
				Ind.State[ShIndex].PhysState = PhysState;
				UpdateFlag=true;
			}
			ShType = FullIndData.FullShState[index].ShType;
			if (Ind.State[ShIndex].ShType != ShType) {
				Ind.State[ShIndex].ShType = ShType;
				UpdateFlag=true;

			}

			Tactics = FullIndData.FullShState[index].Tactics;
			if (Ind.State[ShIndex].Tactics != Tactics) {
				Ind.State[ShIndex].Tactics = Tactics;
				UpdateFlag=true;
			}

			
			index++;
		  }
			
		}
		if(UpdateFlag)
		{RedrawInterface();
		 UpdateFlag=false;
		}

	}
	
	
	
	
	/**
	 * Same as Ind4Sh with 8-entry rows. Example: ShSize 8 and a report of 20 adds two rows, giving
	 * 24. A later report of 9 removes one row (24 > 16) and stops at 16.
	 */
	private void Ind8Sh() {

		
		int ShIndex, index, LogicState, PhysState, ShType, Tactics;
		Ind8State Ind;

		
		if(FullIndData.IndFlag)
		{if(ShSize<FullIndData.ShSize)
		 {while(ShSize<FullIndData.ShSize)
		     {Ind8State Ind1= new Ind8State();
		      Interface8.add(Ind1);
		      ShSize=ShSize+8;}
		}else
			{while (ShSize>FullIndData.ShSize+7)
			{Interface8.remove(Interface8.size()-1);
			 ShSize=ShSize-8;
			 }
		    }
		}
		
		for (index = 0; index < FullIndData.ShSize;) {
			Ind= Interface8.get(index/8);
			for(ShIndex=0;ShIndex<8;ShIndex++){
			
			LogicState = FullIndData.FullShState[index].LogicState;
			if (Ind.State[ShIndex].LogicState != LogicState) {
				Ind.State[ShIndex].LogicState = LogicState;
				UpdateFlag=true;
			}
			PhysState = FullIndData.FullShState[index].PhysState;
			if (Ind.State[ShIndex].PhysState != PhysState) {
				Ind.State[ShIndex].PhysState = PhysState;
				UpdateFlag=true;
			}
			ShType = FullIndData.FullShState[index].ShType;
			if (Ind.State[ShIndex].ShType != ShType) {
				Ind.State[ShIndex].ShType = ShType;
				UpdateFlag=true;

			}

			Tactics = FullIndData.FullShState[index].Tactics;
			if (Ind.State[ShIndex].Tactics != Tactics) {
				Ind.State[ShIndex].Tactics = Tactics;
				UpdateFlag=true;
			}

			
			index++;
		  }
			
		}
		if(UpdateFlag)
		{RedrawInterface();
		 UpdateFlag=false;
		}
		
	}

	/**
	 * trevState lists the numbers (index + 1) of the loops in alarm during this tick.
	 */
	private void IndTrev(int index) {
		
		// Example: entries 0 and 2 in alarm produce "1 3 ".
		trevState=trevState+(index+1)+" ";
	}
	
	/**
	 * The alarm sound starts only when the list differs from the previous tick's, so an unchanged
	 * alarm set does not restart it. A tick with no alarms resets the memory.
	 */
	private void TrevIndClear() {
		// Example: ticks with "1 " then "1 " start the sound only on the first. A later "1 3 "
		// starts it again, and a tick with no alarms lets a later "1 " start it anew.
		if (!trevState.isEmpty()) {
			if(!newTrevState.equals(trevState))
			    { StartAlarmSound();}
			newTrevState=trevState;
		} else {
		newTrevState=""; }
		trevState="";
	}

	
	/**
	 * Pausing keeps the playback position and does not set StopAlarmSoundFlag, so StartAlarmSound
	 * can resume it.
	 */
	private void PauseAlarmSound() {
		  if(alarmSound!=null)
		     {if(alarmSound.isPlaying())
			      {alarmSound.pause();}
		     }
		
	    }

	
	/**
	 * The flag stops the completion listener from restarting playback.
	 */
	private void StopAlarmSound() {
		StopAlarmSoundFlag=true;
        if (alarmSound!=null)
           {alarmSound.stop();
           }
    }

	private void StartAlarmSound() {

		if(!alarmSound.isPlaying())
		{
			  if(alarmSound !=null)
				     {
				      alarmSound.start();
				     }
		}
	}

	
/**
 * The player is created once. Its completion listener restarts it until StopAlarmSoundFlag is set,
 * so the alarm loops.
 */
private void InitAlarmSound() {
	    StopAlarmSoundFlag=false;
		if(alarmSound==null)
		{
			alarmSound = MediaPlayer.create(getApplicationContext(), R.raw.alarm);
			alarmSound
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							
							// loop the alarm until it is stopped
							if(!StopAlarmSoundFlag)
							{  mp.start();
							}
						}
					});
		}
	
	}

	/**
	 * The single state object shared with BluetoothService and both list adapters.
	 */
	public  FulShIndData FullIndData=new  FulShIndData();

	/**
	 * True while the link is counted as down. It starts true so the first data plays the OnLine
	 * sound.
	 */
	boolean BipConnect = true;
	
	

	/**
	 * Only the adapter for the active width exists, so Ind4ShFlag must match the one built in
	 * onCreate.
	 */
	private void RedrawInterface() {

		 if (Ind4ShFlag) {
	      	interfaceAdapter4.notifyDataSetChanged();
	        }
	else
	  {interfaceAdapter8.notifyDataSetChanged();}

	}

		public void SetContex(String text, int color) {

		    ConText.setTextColor(color); 
		    ConText.setText(text);
		}

	/**
	 * True as soon as a selected entry is not in state Vz. False when every selected entry is
	 * already Vz or none is selected, which makes onClick ask for confirmation.
	 */
	private boolean CheckVZ() {
		int index;
		boolean result=true,Tmp;
		int LogicState;
		for (index = 0; index < FullIndData.ShSize; index++) {
			Tmp=FullIndData.FullShState[index].Select;
			LogicState=FullIndData.FullShState[index].LogicState;
			if (Tmp)
			    if(LogicState!=Vz) return result;			
		}
		result=false;		
		return result;
	}
	
	
	/**
	 * True if at least one of the first FullIndData.ShSize entries is selected.
	 */
	private boolean CheckSelect() {
		int index;
		boolean result=true,Tmp;
		for (index = 0; index < FullIndData.ShSize; index++) {
			Tmp=FullIndData.FullShState[index].Select;
			if (Tmp) return result;
		}
		result=false;		
		return result;
	}

	/**
	 * Same rule as CheckVZ with Sn.
	 */
	private boolean CheckSN() {
		int index;
		boolean result=true,Tmp;
		int LogicState;
		for (index = 0; index < FullIndData.ShSize; index++) {
			Tmp=FullIndData.FullShState[index].Select;
			LogicState=FullIndData.FullShState[index].LogicState;
			if (Tmp)
			    if(LogicState!=Sn) return result;			
		}
		result=false;		
		return result;
	}

	

	/**
	 * For VZ and SN: with nothing selected, offer to select all; with every selected entry already
	 * in the target state, ask for confirmation; otherwise go straight to the code dialog.
	 */
	@Override
	public void onClick(View v) {



		if (FullIndData.ConnectFlag) // проверка связи
		{

			if (v == VZ) {
				if(CheckSelect())
				{if(CheckVZ())
				  {showDialog(IDD_VZ);} 
				else
				  {showDialog(IDM_CHECK_VZ);}}
				else
				{showDialog(IDM_CHECK_SELECT_VZ);}

			
			} else if (v == SN) { // нажата кнопка "Снять"
				if(CheckSelect())
				{if(CheckSN())
				  {showDialog(IDD_SN);} 
				else
				  {showDialog(IDM_CHECK_SN);}}
				else
				{showDialog(IDM_CHECK_SELECT_SN);}


			
			} else if (v == CLR) 
			        {int ClrIndex;  // нажата кнопка "Очистить"
				     for (ClrIndex = 0; ClrIndex < 16; ClrIndex++) {
						FullIndData.FullShState[ClrIndex].Select = false;
						Sh[ClrIndex].setBackgroundColor(res.getColor(R.color.DarkGray));
					}
			               }

		}

	}

	/**
	 * Turns the adapter on, reloads preferences unless a new device is pending, and waits 1 s on
	 * the calling thread. It then calls onActivityResult with requestCode 0 directly, which shows
	 * the notification and connects if bound.
	 */
	public void setupListen() {
		
		Log.d("BLUETOOTH", "setupListen()");

		bluetooth = BluetoothAdapter.getDefaultAdapter();
	   
	    bluetooth.enable();

		if (!FullIndData.NewMenuConnect) {  
			loadPreferences();
		}

		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			Log.d("BLUETOOTH", "Exeption " + e.getMessage());
		}

		Log.d("BLUETOOTH", "Включаем блютуз");
		
		onActivityResult(0, 0, null);

	}

	public void loadPreferences() {

		SharedPreferences mySharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(MainActivity.this);

		String MacAddress;
		String DeviceName;
		// Defaults apply only when no value has been stored under a key.
		MacAddress = mySharedPreferences.getString("macaddress", "20:13:03:04:14:61");
		DeviceName = mySharedPreferences.getString("bluetoothname", "неизвестно");

		FullIndData.DeviceAddress = MacAddress;

		FullIndData.DeviceName = DeviceName;
		FullIndData.BlueToothPin = mySharedPreferences.getString("bluetoothpin",
				"12345");

		Server = mySharedPreferences.getBoolean("server", false);

		// The default "255" stores byte -1, which IndGroup shows again as 255.
		String GroupText = mySharedPreferences.getString("group", "255");

		int GroupN = 0;
		// Text that is empty, too long or not all digits leaves the group at 0 instead of throwing
		// from parseInt.
		if (IntStringCorrectCheck(GroupText)) {
			GroupN = Integer.parseInt(GroupText);
		}

		// The cast keeps the low 8 bits, so 300 is stored as 44 and shown as 44.
		FullIndData.MyGroup = (byte) GroupN;

	}

	/**
	 * Only address, name and pin are written. Group and server are not changed here. commit()
	 * writes synchronously.
	 */
	public void savePreferences(String Address, String DeviceName, String BlueToothPin) {

		SharedPreferences mySharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(MainActivity.this);
		SharedPreferences.Editor prefEditor = mySharedPreferences.edit();

		prefEditor.putString("macaddress", Address);
		prefEditor.putString("bluetoothname", DeviceName);
		prefEditor.putString("bluetoothpin", BlueToothPin);

		prefEditor.commit();

		
	}

	/**
	 * Handles the scan result (IDM_SCAN) and the direct call from setupListen (requestCode 0). A
	 * successful scan replaces the device data and marks it for saving once it answers. A
	 * cancelled or failed scan reconnects to the current device.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == IDM_SCAN) {

			if (resultCode == RESULT_OK) {
				// получаем аддрес из extra
				FullIndData.Vers=-1;
				FullIndData.DeviceAddress = data.getStringExtra("BtmDevice");

				// The device name is taken from "DeviceName" when present, otherwise from
				// "BtmDeviceName". The pin is replaced only when "Pin" is present, so the old pin
				// is kept otherwise.
				if(data.getStringExtra("DeviceName")!=null)
				{FullIndData.DeviceName=data.getStringExtra("DeviceName"); }
				else
				{FullIndData.DeviceName=data.getStringExtra("BtmDeviceName"); }

				String Pin=data.getStringExtra("Pin");
				if(Pin!=null)
				{FullIndData.BlueToothPin = Pin;}
				
				Log.d("BLUETOOTH", "Записываю выбранные значения ");
				FullIndData.NewMenuConnect=true;
				ConText.setText("Установка соединения");
		
		
				
				if (bound) {
                   transportService.connectBC02();
				
				}
				
			} else {
				// не получилось - сразу пробуем соединиться

				ConText.setText("Установка соединения");
				
				if (bound) {
				                   transportService.connectBC02();
								
								}
				

				Log.d("BLUETOOTH", "Connect.ClientStart()");

			}

			}

		if (requestCode == 0)
		     {
			  Log.d("BLUETOOTH", "Установка соединения");
		
			  ShowNotification();
		
			  ConText.setText("Установка соединения");
		
			  if (bound) {
				                   transportService.connectBC02();
								
								}
		}

	}

	/**
	 * The activity calls this once per id and keeps the dialog for later showDialog calls. Fields
	 * such as DialogTextConnect and DialogTextVz are therefore null until their dialog is first
	 * shown, and onPrepareDialog resets inputs each time.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		AlertDialog.Builder adb;
		LayoutInflater inflater;
		View layout;
		AlertDialog alertDialog=null;

		switch (id) {

        case IDD_NET_STATE:
      	   inflater = getLayoutInflater();
      	   layout = inflater.inflate(R.layout.dialog_connect_box,
      				(ViewGroup) findViewById(R.id.dialog_connect_box));
      	   // Keeping this view lets connect_dialog_text refresh the open dialog on every Timer
      	   // tick.
      	   DialogTextConnect = (TextView) layout.findViewById(R.id.textConnect);

               adb = new AlertDialog.Builder(this);
               adb.setView(layout);
               adb.setTitle("Состояние соединения");
               adb.setPositiveButton("Закрыть",
                               new DialogInterface.OnClickListener() {
                                       public void onClick(
                                                       DialogInterface dialog,
                                                       int id) {
                                    	   
                                    	   dialog.cancel();
                                       }
                               });
               adb.setCancelable(false);

               alertDialog = adb.create();



               break;


              
		case IDD_CUSTOM:

			inflater = getLayoutInflater();
			layout = inflater.inflate(R.layout.dialog_vz_box,
					(ViewGroup) findViewById(R.id.dialog_vz_box));

			DialogTextVz = (EditText) layout.findViewById(R.id.editText1);

			adb = new AlertDialog.Builder(this);

			adb.setView(layout);
			adb.setMessage("Введите код идентификации для взятия под охрану");
			adb.setPositiveButton("Взять",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							String Data=DialogTextVz.getText().toString();
							
							// The take request is left in the shared FullIndData as Pin plus
							// MakeFlag=fVZ. Nothing here sends it directly.
							FullIndData.Pin=Data;
							FullIndData.MakeFlag=FulShIndData.fVZ;
							ConText.setText("Взятие");
														
							dialog.cancel();
						}
					});
			adb.setNegativeButton("Отмена",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			adb.setCancelable(false);

			alertDialog = adb.create();
			break;

		case IDD_SN:
			inflater = getLayoutInflater();
			layout = inflater.inflate(R.layout.dialog_vz_box,
					(ViewGroup) findViewById(R.id.dialog_vz_box));

			DialogTextSn = (EditText) layout.findViewById(R.id.editText1);

			adb = new AlertDialog.Builder(this);

			adb.setView(layout);
			adb.setMessage("Введите код идентификации для снятия с охраны");
			adb.setPositiveButton("Снять",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							String Data=DialogTextSn.getText().toString();
														              
							// Release request: MakeFlag=fSN with the entered code.
							FullIndData.Pin=Data;
                            FullIndData.MakeFlag=FulShIndData.fSN;
							ConText.setText("Снятие");
							
							dialog.cancel();
						}
					});
			adb.setNegativeButton("Отмена",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			adb.setCancelable(false);

			alertDialog = adb.create();
			break;

		case IDD_GROUP:
			inflater = getLayoutInflater();
			layout = inflater.inflate(R.layout.dialog_vz_box,
					(ViewGroup) findViewById(R.id.dialog_vz_box));

			DialogTextGROUP = (EditText) layout.findViewById(R.id.editText1);

			adb = new AlertDialog.Builder(this);

			adb.setView(layout);
			adb.setMessage("Введите номер группы");
			adb.setPositiveButton("Ввод", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					String Data=DialogTextGROUP.getText().toString();
					int grp=0;
				    // Invalid or empty input selects group 0 rather than failing.
				    if (IntStringCorrectCheck(Data))
					{
						grp = Integer.parseInt(Data);
					}

					FullIndData.MyGroup = (byte) grp;
					// The label here shows the parsed number (for example 300), but the next
					// tick's IndGroup shows the stored byte (44).
					Group.setText("группа="+grp);
					 
					dialog.cancel();
				}
			});
			adb.setNegativeButton("Отмена",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			adb.setCancelable(false);

			alertDialog = adb.create();
			break;

		case IDD_ABOUT:
			inflater = getLayoutInflater();
			layout = inflater.inflate(R.layout.dialog_connect_box,
					(ViewGroup) findViewById(R.id.dialog_connect_box));
			// The same layout is inflated again here, so DialogAbout is a different view from
			// DialogTextConnect.
			DialogAbout = (TextView) layout.findViewById(R.id.textConnect);
			
			DialogAbout.setText("Клавиатура Приток-А\n\n"+ 

									"Интегрированная система \n"+
									"охранно-пожарной сигнализации Приток-А\n\n"+
							        
									"000000, г. Город,\n"+
									"ул. Примерная, д. 1\n"+ 
									"Тел/факс: (000) 00-00-01, 00-00-02, 00-00-03\n"+ 
									"http://www.vendor.example\n"+									
									"e-mail: info@vendor.example\n\n"+
									"Техническая поддержка:\n"+
									"e-mail: support@vendor.example\n"+
									"Тел.: 8-800-000-00-00 (бесплатно)\n"+
									"Октябрь 2014г.\n\n"+
									"Версия: "+getVersion(this)+ "\n");

			DialogAbout.setGravity(Gravity.CENTER_HORIZONTAL);

			adb = new AlertDialog.Builder(this);

			adb.setView(layout);
			adb.setTitle("O программе");

			adb.setPositiveButton("Закрыть",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			adb.setCancelable(false);
			alertDialog = adb.create();

			break;

		case IDD_PSW:
			inflater = getLayoutInflater();
			layout = inflater.inflate(R.layout.dialog_psw_box,
					(ViewGroup) findViewById(R.id.dialog_psw_box));

			DialogOldPsw=(EditText) layout.findViewById(R.id.OldPsw);
			DialogNewPsw=(EditText) layout.findViewById(R.id.NewPsw);
			DialogRepeatPsw=(EditText) layout.findViewById(R.id.RepeatPsw);
			
			DialogTextPsw = (TextView) layout.findViewById(R.id.textPsw);

			DialogTextPsw
					.setText("Cменить пароль подключения к bluetooth модулю "
							+ FullIndData.DeviceName);

			adb = new AlertDialog.Builder(this);

			adb.setView(layout);

			adb.setPositiveButton("Сменить", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					// SetNewPsw shows its own Toast when the old password or the repeated entry
					// does not match.
					if(SetNewPsw())
					 {ConText.setText("Смена пароля");
			        
						dialog.cancel();
					 }
				}
			});
			adb.setNegativeButton("Отмена",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			adb.setCancelable(false);
			alertDialog = adb.create();
			break;

		case IDD_INFO:
			
			adb = new AlertDialog.Builder(this);
            adb.setMessage(FullIndData.InfoSting);
			adb.setPositiveButton("Закрыть",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			adb.setCancelable(false);
			alertDialog = adb.create();
			// Kept so the Timer can reuse this dialog with setMessage for later info messages.
			InfoStringDialog=alertDialog;
			break;
			
			
         
		case IDM_CHECK_VZ:

			inflater = getLayoutInflater();
			adb = new AlertDialog.Builder(this);
			
            adb.setMessage("Взять взятое?");
			adb.setPositiveButton("Взять", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {											
				  // Confirming chains into the code-entry dialog.
				  showDialog(IDD_VZ);
				}
			});
			adb.setNegativeButton("Отмена",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			adb.setCancelable(false);		
			alertDialog = adb.create();
			break;
			
		case IDM_CHECK_SN:
			inflater = getLayoutInflater();
			adb = new AlertDialog.Builder(this);
			
            adb.setMessage("Снять снятое?");
			adb.setPositiveButton("Снять", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {											
				  showDialog(IDD_SN);
				}
			});
			adb.setNegativeButton("Отмена",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			adb.setCancelable(false);		
			alertDialog = adb.create();
			break;	
			
		case IDM_CHECK_SELECT_VZ:
			inflater = getLayoutInflater();
			adb = new AlertDialog.Builder(this);
			
            adb.setMessage("Шлейфа не выбраны");
			adb.setPositiveButton("Продолжить", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {											
				  // The entries are selected first, so the command that follows covers all
				  // selectable entries.
				  SelectAll();
				  showDialog(IDD_VZ);
				}
			});
			adb.setNegativeButton("Отмена",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			adb.setCancelable(false);		
			alertDialog = adb.create();
			break;
			
		case IDM_CHECK_SELECT_SN:
			inflater = getLayoutInflater();
			adb = new AlertDialog.Builder(this);
			
            adb.setMessage("Шлейфа не выбраны");
			adb.setPositiveButton("Продолжить", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {											
				  SelectAll();
				  showDialog(IDD_SN);
				}
			});
			adb.setNegativeButton("Отмена",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			adb.setCancelable(false);		
			alertDialog = adb.create();
			break;
			
		case IDM_NO_PSW_RUN:
			adb = new AlertDialog.Builder (this);
			adb.setTitle("Ошибка смены пароля");
			
			adb.setMessage( "Нет подключения...");
			adb.setNegativeButton("Закрыть",new DialogInterface.OnClickListener()
			{
			  public void onClick(DialogInterface dialog, int id) {

			  dialog.cancel();
			  }
			});   	
			adb.setCancelable(false);
			alertDialog = adb.create();
			break;

			}
		return alertDialog;
		}
	/**
	 * Runs before every show of a cached dialog, so the code and password fields start empty each
	 * time. IDD_VZ matches the IDD_CUSTOM dialog because both are 0.
	 */
	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case IDD_SN:
			
			DialogTextSn.setText("");

			break;
		case IDD_VZ:
			
			DialogTextVz.setText("");
		
			break;
			
		case IDD_PSW:
			DialogOldPsw.setText("");
			DialogNewPsw.setText("");
			DialogRepeatPsw.setText("");
			break;

		default:
			break;

		}
	}

}
