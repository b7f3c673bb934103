/*
 * Runs Bluetooth discovery and lists each found device once, showing the name the user stored for
 * its address in a SQLite table, and returns the chosen device to the calling screen through
 * setResult. configureBluetooth opens the database and caches every stored row in NameList before
 * setupListView creates foundDevices and setupSearch registers the receiver, and both of those
 * steps depend on that state. A tap on a row returns that row's data and finishes. A long press
 * opens a dialog that saves or deletes the stored name, updating the table, NameList and the shown
 * row together.
 */
package com.quanovik.btm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

public class Btm_Scan extends Activity 
{
 	/**
 	 * Device from the last tapped or long-pressed row; the dialog buttons read its address when
 	 * clicked.
 	 */
 	private BluetoothDevice device = null;

	private SQLiteDatabase database;

	private ConfigDataBase databaseHelper;
 	
	private String PinCod = null;
	/**
	 * Last text confirmed in the name dialog; the delete button copies it into its record, but
	 * only the address is used to find the row.
	 */
	private String DeviceName  = null;

	private BluetoothAdapter bluetooth;
	
	/**
	 * Ids passed to showDialog and switched on in onCreateDialog.
	 */
	private final static int IDD_PIN = 1;
	private final static int IDD_NAME = 2;
	
	private EditText DialogText;
	private EditText DialogTextName;

    /**
     * Backs listAdapter; CheckDevice keeps each address in it at most once.
     */
    private ArrayList<DeviceName> foundDevices;
    private MyAdapter listAdapter;
    private ListView list;
    
    /**
     * Set by the long-press handler together with position_index and device, so the name dialog's
     * buttons act on the row that was pressed.
     */
    private DeviceName device_name;
    
    private int position_index;
    
    /**
     * In-memory copy of the table, filled once at start, appended on save and pruned on delete;
     * GetIdBase searches it instead of querying the database.
     */
    private ArrayList<NameConfig> NameList = new ArrayList<NameConfig>();
    
		
    @Override
    public void onCreate(Bundle savedinstanceState) 
    {
  		super.onCreate(savedinstanceState);

  		setContentView(R.layout.dialog_scan_box);
  		
  		// Must come first: the receiver and both dialogs use the database and NameList, and
  		// setupSearch clears foundDevices, which setupListView creates.
  		configureBluetooth();

  		setupListView();
  		
  		setupSearch();

    }
    
    @Override
	protected void onStop() 
	{
		super.onStop();

		// Discovery belongs to the adapter, not to this screen, so it would keep running after the
		// screen is hidden unless cancelled here.
		if (bluetooth.isDiscovering())
			bluetooth.cancelDiscovery();
	}

    @Override
	protected void onDestroy() 
	{
		super.onDestroy();

		// The receiver and the name dialog use the database until the screen is gone, so both
		// are released here.
		unregisterReceiver(discoveryResult);

		database.close();

		databaseHelper.close();
	}
		
    /**
     * Registers the receiver before starting discovery so no result is missed; if discovery is
     * already running the list is kept and the receiver still gets its later results.
     */
    private void setupSearch() 
    {  
        registerReceiver(
                discoveryResult,
                new IntentFilter(BluetoothDevice.ACTION_FOUND));

        if (!bluetooth.isDiscovering()) 
        {
             foundDevices.clear();
             bluetooth.startDiscovery();
        }
}

	/**
	 * Each ACTION_FOUND broadcast carries one device; a device reported again is dropped, and a
	 * new one gets its stored name looked up by address before it is shown.
	 */
	BroadcastReceiver discoveryResult = new BroadcastReceiver() 
	{
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	        BluetoothDevice remoteDevice = intent
	                .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

	        if(CheckDevice(remoteDevice))	    	
	        {
	            Log.d("BLUETOOTH_CLIENT", "Found device " + remoteDevice.getName() + " Adress " + remoteDevice.getAddress());
               	DeviceName device = new DeviceName();
               	device.device = remoteDevice;
               	device.visible_name = load_name_from_base(remoteDevice.getAddress());
                foundDevices.add(device);

	            listAdapter.notifyDataSetChanged();
	        }
	    }
	};

    /**
     * Linear search of NameList by address, returning the id of the first match or -1; for example
     * an entry with id 3 for the same address gives 3, and an empty list gives -1.
     */
    private int GetIdBase(NameConfig Data)
    {
    	int id = -1;
    	for(int i=0;i < NameList.size();i++)
    	{
    		String DeviceAddress = NameList.get(i).DeviceAddress;

    		if(Data.DeviceAddress.equals(DeviceAddress) == true)
    		{
    			id = NameList.get(i).id;

    			break;
    		}    			
    	}
    	return id;
    }


	/**
	 * Scans every row and deletes only the first whose address matches, then clears the shown name
	 * of the long-pressed row, drops every cached entry with that address and refreshes the list;
	 * if no row matches, nothing changes.
	 */
	private void deleteDataFromBase(NameConfig Data)
	{
		Cursor res = database.query(ConfigDataBase.TABLE_NAME,
				new String[]
						{
				ConfigDataBase.UID,
				ConfigDataBase.DEVICENAME, 
				ConfigDataBase.DEVICEADDRESS
						}
				
				,
				null,
						null, null, null, null);

		while (res.moveToNext()) 
        {
			int columnIndex = res.getColumnIndex(ConfigDataBase.UID);
            int indexes = res.getInt(columnIndex);
			
			int columnIndexs =  res.getColumnIndex(ConfigDataBase.DEVICEADDRESS);
			
			if(columnIndexs != -1)
			{
				String address = res.getString(columnIndexs);
				
				if(address.equals(Data.DeviceAddress))
				{
				    // The id is an int from the cursor, so the where clause needs no quoting.
				    String where = "_id=" + indexes; 

					database.delete(ConfigDataBase.TABLE_NAME, where, 
							null); 
					
					foundDevices.get(position_index).visible_name = null;
                
			        // Walks backwards so a removal does not shift entries not yet checked.
			        for(int i = NameList.size() - 1;i >= 0;i--)
		    	    {
		        		String DeviceAddress = NameList.get(i).DeviceAddress;

		        		if(Data.DeviceAddress.equals(DeviceAddress) == true)
		        		{
		        			NameList.remove(i);
		        		}    			
		        	}				     
                 
                    listAdapter.notifyDataSetChanged();
				    
					break;
				}
			}
        }

		res.close();
	}

	/**
	 * Inserts when the address is not cached, otherwise updates the cached row; the id of a new
	 * row is written back into Data so the caller can cache the full record.
	 */
	private void saveDataToBase(NameConfig Data)
    {		
		ContentValues cv = new ContentValues();

		cv.put(ConfigDataBase.DEVICENAME, Data.DeviceName);
		cv.put(ConfigDataBase.DEVICEADDRESS, Data.DeviceAddress);

		int indexes = GetIdBase(Data);

		if(indexes == -1)
		{
			Data.id = (int) database.insert(ConfigDataBase.TABLE_NAME, null, cv);
		}
		else
		{
		    String where = "_id=" +indexes;
			database.update(ConfigDataBase.TABLE_NAME, cv, where, null);
		}
    }
    
    /**
     * Appends one record per table row to DataList without clearing it first.
     */
    private void loadDataFromBase(ArrayList<NameConfig> DataList)
    {
        Cursor res = database.query(ConfigDataBase.TABLE_NAME, 
        		new String[] 
        				{
        		ConfigDataBase.UID,
        		ConfigDataBase.DEVICENAME, 
        		ConfigDataBase.DEVICEADDRESS
        				}, 
        				null, null, null, null, null);
        
        while (res.moveToNext()) 
        {
        	 NameConfig Data = new  NameConfig();
 			 int columnIndex = res.getColumnIndex(ConfigDataBase.UID);
 			 int ids = res.getInt(columnIndex);
     		 Data.id = ids;

 			 String str = res.getString(res.getColumnIndex(ConfigDataBase.DEVICENAME));
 			 Data.DeviceName=str;               

 			 String addr = null;
 			 int columnIndexs =  res.getColumnIndex(ConfigDataBase.DEVICEADDRESS);
 			 if(columnIndexs != -1)
 				 addr = res.getString(columnIndexs);
 				  			 
             Data.DeviceAddress = addr;
 			 
 			 Log.i("LOG_TAG", "ROW " + ids + " HAS NAME " + str); 

 			DataList.add(Data);
        }   
         
        res.close();
    }

 	private void configureBluetooth()
	{
		// The helper creates the table, or drops and rebuilds it on a version change, the first
		// time the writable database is requested.
		bluetooth = BluetoothAdapter.getDefaultAdapter();

		databaseHelper = new ConfigDataBase(Btm_Scan.this);
		
		database = databaseHelper.getWritableDatabase();

		loadDataFromBase(NameList);		
	}
	
	/**
	 * Returns true when no entry in foundDevices has the same address; for example with one entry
	 * at address A, a device at A gives false and one at B gives true.
	 */
	private boolean CheckDevice(BluetoothDevice device)
	{	
		boolean stat = true;

		int  len = foundDevices.size();

		for(int index = 0;index < len;index++)
		{
			BluetoothDevice compdevice = foundDevices.get(index).device;

			String Name = device.getAddress();
			String CompName = compdevice.getAddress();

			if(Name.equals(CompName))
			{
				stat = false;

				break;
			}
		}

		return stat;
	}
	
	/**
	 * Queries the whole table on every call and returns the stored name of the first row with this
	 * address, or null; the cursor is closed on both return paths.
	 */
	private String load_name_from_base(String Address)
	{
		Cursor res = database.query(ConfigDataBase.TABLE_NAME,
				new String[]
						{
				ConfigDataBase.UID,
				ConfigDataBase.DEVICENAME,
				ConfigDataBase.DEVICEADDRESS
						}
				, null, null, null, null, null);

		while (res.moveToNext()) 
        {
			int columnIndexs =  res.getColumnIndex(ConfigDataBase.DEVICEADDRESS);
			String address = null;

			if(columnIndexs != -1)
				address = res.getString(columnIndexs);
			
			if(address.equals(Address))
			{
				String tmp = res.getString(res.getColumnIndex(ConfigDataBase.DEVICENAME));

		        res.close();
				
				return tmp;
			}
        }

		res.close();
		
		return null;
	}

	private void setupListView() 
    {
 		foundDevices = new ArrayList<DeviceName>();
			
        // The adapter holds this same list, so notifyDataSetChanged shows later additions and name
        // changes.
        listAdapter = new MyAdapter(
                this, foundDevices);

        list = (ListView)findViewById(R.id.adapter_list);

        list.setAdapter(listAdapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            public void onItemClick(
                    AdapterView<?> arg0, View arg1, int index, long arg3) 
            {
            	// Returns the address, the adapter-reported name and the stored name, which may be
            	// null, and ends the screen.
            	device = foundDevices.get(index).device;

        	   Log.d("BLUETOOTH_CLIENT", "ConnectDevice " + 
        			   device.getName() + " Adress " + device.getAddress()
			);

				Intent intent = new Intent();
				intent.putExtra("BtmDevice", 	device.getAddress());
                intent.putExtra("BtmDeviceName", device.getName());
                intent.putExtra("DeviceName", foundDevices.get(index).visible_name);
                setResult(RESULT_OK, intent);
                finish();
            }});
        
        // Returning true consumes the long press, so the tap listener does not also return a
        // result and finish.
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
        {
             @Override
             public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) 
             {
            	 device_name = foundDevices.get(position);

            	 position_index = position;
            	 
            	 device = foundDevices.get(position).device;

            	 showDialog(IDD_NAME);
            	 
            	 return true;
             }
 	   	
        });
    }
	
	/**
	 * One table row in memory; id is filled by loadDataFromBase or by an insert.
	 */
	private class NameConfig
	{
		public int id;
		
		public String DeviceName;
		public String DeviceAddress;
		
		NameConfig()
		{
			DeviceName = null;
			DeviceAddress = null;
		}
	}

	@Override
	public void onBackPressed()
	{
	    Intent intent = new Intent();
	    // Tells the caller no device was chosen, replacing any result the name dialog set earlier.
	    setResult(RESULT_CANCELED, intent);
	    finish();
	}

	/**
	 * The showDialog mechanism builds each dialog once per id and reuses it, so the button
	 * listeners read the current fields at click time instead of capturing values.
	 */
	@Override
    public Dialog onCreateDialog(int id) 
	{
        AlertDialog.Builder builder;
        AlertDialog dialog = null;
        
        LayoutInflater inflater;
        
        View layout;
     
        switch(id) 
        {
            case IDD_PIN:

                inflater = getLayoutInflater();
                
                layout = inflater.inflate(R.layout.dialog_vz_box,
                                       (ViewGroup) findViewById(R.id.dialog_vz_box));

                DialogText = (EditText) layout.findViewById(R.id.editText1);
                builder = new AlertDialog.Builder(this);
                builder.setView(layout);
                builder.setMessage("Введите пин подключения к устройству");
                builder.setPositiveButton("Ввод", 
                		new DialogInterface.OnClickListener() 
                {
                   public void onClick(DialogInterface dialog, int id) 
                   {  
                	   // May be empty; the text is passed on as typed.
                	   PinCod = DialogText.getText().toString();

   					  Intent intent = new Intent();

	                  intent.putExtra("BtmDevice", device.getAddress());
	                  intent.putExtra("Pin", PinCod);

	                  setResult(RESULT_OK, intent);
	                  
					  dialog.cancel();
					  
	                  finish();	        
					}
                });
   
                builder.setNegativeButton("Отмена", 
                		new DialogInterface.OnClickListener() 
                {
                     public void onClick(DialogInterface dialog, int id) 
                     {
                          dialog.cancel();
                     }
                });
                
                builder.setCancelable(false);
                
                dialog = builder.create();
                
                return dialog;
                
            // Positive button saves the typed name, neutral only closes, negative deletes the
            // stored name for the pressed device.
            case IDD_NAME:

                inflater = getLayoutInflater();
                
                layout = inflater.inflate(R.layout.dialog_name_box,
                                       (ViewGroup) findViewById(R.id.dialog_name_box));

                DialogTextName = (EditText) layout.findViewById(R.id.editText1);
                builder = new AlertDialog.Builder(this);
                builder.setView(layout);
                
                builder.setMessage("Введите имя устройства");
                builder.setPositiveButton("Ввод", 
                		new DialogInterface.OnClickListener() 
                {
                   public void onClick(DialogInterface dialog, int id) 
                   {  
                	   DeviceName = DialogTextName.getText().toString();

                	   device_name.visible_name = DeviceName;

  		     		   // Both the held item and the row at position_index are set; after a long
  		     		   // press they are the same object.
  		     		   foundDevices.get(position_index).visible_name = DeviceName;

                      NameConfig Data = new NameConfig();
                      
                      Data.DeviceAddress = device.getAddress();
                      Data.DeviceName = DeviceName;
                      
                      // Updates an existing row for this address or inserts a new one, depending
                      // on NameList.
                      saveDataToBase(Data);
                      
                      NameList.add(Data);
  						
	  					  Intent intent = new Intent();
	
				                  intent.putExtra("BtmDevice", device.getAddress());
				                  intent.putExtra("DeviceName", DeviceName);

				                  // Sets a result without finishing, so the screen stays open; a
				                  // later tap or back press replaces it.
				                  setResult(RESULT_OK, intent);

					          listAdapter.notifyDataSetChanged();

						      dialog.cancel();                	   
					}
                });
   
                builder.setNeutralButton("Отмена", 
                		new DialogInterface.OnClickListener() 
                {
                     public void onClick(DialogInterface dialog, int id) 
                     {
                          dialog.cancel();
                     }
                });

                builder.setNegativeButton("Удалить", 
                		new DialogInterface.OnClickListener() 
                {
                     public void onClick(DialogInterface dialog, int id) 
                     {
                    	  NameConfig Data = new NameConfig();
                          
                    	  Data.DeviceAddress = device.getAddress();
                    	  Data.DeviceName = DeviceName;
                    	  
                    	  // Matching is by address only, so this removes the name saved for the
                    	  // pressed device.
                    	  deleteDataFromBase(Data);
                    	  
                          dialog.cancel();
                     }
                });
                
                builder.setCancelable(false);
                
                dialog = builder.create();
                
                return dialog;
        }
        
		// Any other id yields no dialog.
		return null;
    }
}
