/*
 * Pairs a discovered device with the user's stored name; null means no stored name.
 */
package com.quanovik.btm;

import android.bluetooth.BluetoothDevice;

public class DeviceName
{
	   public String visible_name = null;
	   public BluetoothDevice device = null;
 
	   public DeviceName()
	   {
		   visible_name = null;
		   device = null;
	   }
}
