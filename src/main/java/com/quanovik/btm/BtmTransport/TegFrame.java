/*
 * Pulls one tag out of a UIFrame payload, which is a chain of records, each a length byte L, a
 * type byte and L - 1 data bytes. MakeTeg instead fills a tag directly for sending.
 */
package com.quanovik.btm.BtmTransport;

import android.util.Log;

public class TegFrame   {

	public int Len ;
	public byte TegType;
	public byte [] TegData;
	
	private int   ubyte_to_int(byte b)
	{
	    int i = b;
	    if (i<0) i = (i & 0x7F) | 0x80;
	    return i;
	} 
	// Выделяет из UIFrame.UiData тег с заданным порядковым номером
	public void ParserTegFrame(UIFrame Frame,byte CmdId)
	{
		int Tmp1 = 0;
		byte [] Data = Frame.UiData.clone();
		int Len = Frame.Len;
		Log.d("FRAME", "ParserTegFrame Len="+Len);
		if (Len == 0) 
			{
			this.Len = 0;
			return ;
			}
		// Skips CmdId records by jumping L + 1 bytes each. In {3,0x71,a,b,2,0x76,v}, index 1
		// starts at offset 4 with type 0x76 and one data byte.
		for (byte i = 0 ; i < CmdId; i++)
		{
			Tmp1 +=  ubyte_to_int(Data[Tmp1]);
			Tmp1++;
			if (Tmp1 + 1< Len) continue;
			else {this.Len = 0; return ;}
		}
		Len = ubyte_to_int(Data[Tmp1]);
		if (Len == 0 || Tmp1 + Len >= Data.length) 
		{
			this.Len = 0;
			return ;
		}
		TegData = new byte[Len + 10];
		System.arraycopy(Data, Tmp1 + 2, TegData, 0, Len - 1);
		MessageHex msg = new MessageHex(Data[Tmp1],TegData);

		Log.d("RESIV","" +msg.string);
		TegType = Data[Tmp1 + 1];
		this.Len = Len - 1;
	}
	
	public void MakeTeg(byte TegType,byte len,byte [] data)
	{
		this.TegType = TegType;
		this.Len = len;
		this.TegData = data;
	}

}
