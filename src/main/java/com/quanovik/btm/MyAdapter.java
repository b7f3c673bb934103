package com.quanovik.btm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * List adapter of the scan screen. A row shows the stored name, or the device's own name when
 * none was saved, and the address below it.
 */
public class MyAdapter extends BaseAdapter {

	Context context;

	ArrayList<DeviceName> data = new ArrayList<DeviceName>();   // найденные устройства

	public MyAdapter (Context settings, ArrayList<DeviceName> arr) {

		if (arr!=null) data=arr;
		context = settings;

	} // конструктор

	@Override
	public int getCount() {
		return data.size(); // вернуть кол-во элементов
	}

	// элемент по позиции
	@Override
	public Object getItem(int num) {
		return data.get(num);
	}

	// id по позиции
	@Override
	public long getItemId(int id) {
		return id;
	}

	// пункт списка
	@Override
	public View getView(int position, View someView, ViewGroup parent){

		if (someView == null) {
			someView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		}

		DeviceName Device = data.get(position);

		String Name = Device.visible_name;
		if (Name == null) Name = Device.device.getName();

		((TextView)someView.findViewById(android.R.id.text1)).setText(Name);
		((TextView)someView.findViewById(android.R.id.text2)).setText(Device.device.getAddress());

		return someView;
	}

}
