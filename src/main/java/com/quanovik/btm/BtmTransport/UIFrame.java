/*
 * Splits a Transport's data into Param (byte 0), a Path of index + 1 bytes that starts with the
 * index byte, and the remaining UiData holding the tags. With length 10 and index 0, UiData is
 * FrameData[2..8], seven bytes. Inconsistent sizes give empty arrays and Len 0.
 */
package com.quanovik.btm.BtmTransport;

public class UIFrame {

	public byte Param; 
	public byte [] Path;
	public byte [] LenPath;
	public byte [] UiData;
	public int Len;
	public UIFrame(Transport  Trp)
	{
		
		
		Param = Trp.FrameData[0];
		int MessageLen = Trp.Len - 2;
		byte Index = Trp.FrameData[1];
		if (Index < -1 || MessageLen - Index - 1 < 0 || Trp.Len - 1 > Trp.FrameData.length)
		{
			Path = new byte[0];
			UiData = new byte[0];
			Len = 0;
			return;
		}
		Path = new byte[Index + 1];
		for  (int ind = 0; ind < Index + 1; ind++)
		{
			Path[ind] = Trp.FrameData[ind+1];
		}
		MessageLen -= Index;
		MessageLen--;
		Len = MessageLen;
		UiData = new byte[MessageLen];
		for  (int ind = 0; ind < MessageLen; ind++)
		{
			UiData[ind] = Trp.FrameData[Index + 2 + ind];
		}
	}
}
