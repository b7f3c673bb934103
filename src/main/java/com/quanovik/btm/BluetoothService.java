package com.quanovik.btm;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.quanovik.btm.BtmTransport.BtmConnect;
import com.quanovik.btm.BtmTransport.FulShIndData;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Bound service that owns the single BtmConnect and shares FullIndData with it and with clients
 * bound through MyBinder.
 */
public class BluetoothService extends Service
{
	private final static int ConnectTime = 1000;
	
	public  BtmConnect Connect;

	private BluetoothAdapter bluetooth;

	public String LOG_TAG = "BluetoothService";

	public FulShIndData FullIndData = new FulShIndData();

	MyBinder binder = new MyBinder();


	Timer timer;

	TimerTask tTask;

	long interval=5000;

	@Override
	public void onCreate()
	{
		super.onCreate();

		Log.d(LOG_TAG, "MyService onCreate");

		bluetooth = BluetoothAdapter.getDefaultAdapter ();

		timer = new Timer();

	    schedule();
	}

	// Periodically restarts the connection when a reconnect was requested
	void schedule() 
	{
	       // Cancelling the previous task first keeps only one periodic check running if schedule
	       // is called again.
	       if(tTask!=null ) tTask.cancel();
	       if(interval>0){
	           tTask = new TimerTask(){
					public void run() {
						Log.d(LOG_TAG, "RunShedule");
						// The flag is cleared before reconnecting, so one request gives exactly
						// one restart. This runs on the Timer thread, not the main thread, so it
						// holds the service's lock, as connectBC02 and disconnectBC02 do.
						synchronized (BluetoothService.this) {
						if(FullIndData.ReConnectFlag){
							FullIndData.ReConnectFlag = false;
							if(Connect!=null){
								Connect.ConnectClose();
								Connect.ClientStart();
							}else{
								Connect = new BtmConnect(bluetooth,ConnectTime,FullIndData);
								Connect.ClientStart();
							}
						}
						}
					}
				};
	           // First check after ConnectTime (1000 ms), then one every interval (5000 ms).
	           timer.schedule(tTask, ConnectTime, interval);
	       }
	}			

	@Override
	public IBinder onBind(Intent arg0)
	{
		Log.d(LOG_TAG, "MyService onBind");
		return binder;
	}

	class MyBinder extends Binder
	{
		  BluetoothService getService()
		  {
			return BluetoothService.this;
		  }
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Ends the periodic reconnect and closes the link once no client uses the service.
		timer.cancel();

		disconnectBC02();
	}

	public synchronized void	disconnectBC02()
	{
		if(Connect != null)
		{
			Connect.ConnectClose();

			// Clearing the reference makes the next connectBC02 or scheduled reconnect build a
			// fresh BtmConnect.
			Connect = null; 
		}		
	}

	public synchronized void	connectBC02()
	{
		// Does nothing while FullIndData reports a connection. An existing Connect is reused, not
		// replaced.
		if(!FullIndData.ConnectFlag)
		{
			if (Connect == null) 
				Connect = new BtmConnect(bluetooth, ConnectTime,FullIndData); 

			Log.d(LOG_TAG, "connectBC02"); 

			Connect.ClientStart(); 
		}
	}

}
