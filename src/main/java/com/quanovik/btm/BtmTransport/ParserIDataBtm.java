/*
 * Decodes up to five tags from one UIFrame payload into a shared FulShIndData. The constructor
 * does all the work: each pass asks a fresh TegFrame for the next tag and hands it to the handler
 * for its type. It stops at the first empty tag and returns early on an unknown type. Handlers
 * overwrite shared fields such as ShSize, FullShState entries and status flags, so a later tag in
 * the same frame can replace what an earlier one wrote.
 */
package com.quanovik.btm.BtmTransport;

import android.util.Log;

import java.io.UnsupportedEncodingException;

public class ParserIDataBtm 
{
	
	private final static int Ok = 0;
	private final static int  NoTeg = 1;
	
	/**
	 * Ok after a normal pass. For an unknown tag it holds the type shifted left by eight with
	 * NoTeg in the low bits, so type 0x72 gives 0x7201.
	 */
	public int Result = Ok;
	
	private final static byte FULLIND   = 0x70;
	private final static byte IND       = (byte) 0x80;
	private final static byte PSW       = 0x75;
	private final static byte NET_STATE_BTM = 0x71;
	private final static byte HARD_VERS= 0x76;
	private final static byte IND_STRING =  (byte) 0x86;
	
	private int ShSizeFull = 0;
	private int ShSizeGroup = 0;
	public ParserIDataBtm(UIFrame Frame,FulShIndData FullIndData)
	{
		
		TegFrame Teg;
		byte ind = 0;
		// An empty tag (Len 0) ends the loop, so no tag after a gap is ever read.
		for (ind = 0;ind < 5;ind++)
		{
			Teg = new TegFrame();
			Teg.ParserTegFrame(Frame, ind);
			if (Teg.Len != 0)
				switch (Teg.TegType)
				{
				case FULLIND: IndFull(FullIndData,Teg); break;
				case IND: IndGroup(FullIndData,Teg); break;
				case PSW: PswTeg(FullIndData,Teg); break;
				case NET_STATE_BTM: netStateTeg(FullIndData,Teg); break; 
				case HARD_VERS:  hardVersTeg(FullIndData,Teg); break;
				case IND_STRING: 
					{
						// Only text whose first data byte is zero is taken. The remaining Len - 1
						// bytes are decoded as Cp1251, and MakeFlag is set even if decoding fails.
						if (Teg.TegData[0] == 0x00)
						{
							MessageHex msg = new MessageHex(Teg.Len,Teg.TegData);
							Log.d("NOTEG", "INF0="+msg.string);
							try
							{
								FullIndData.InfoSting = new String (Teg.TegData,1,Teg.Len-1,"Cp1251");
							}
							catch (UnsupportedEncodingException e)
							{
								e.printStackTrace();
							}
							FullIndData.MakeFlag = FulShIndData.fINFO;
						}
					}
				break;
				default: 
					{
						Result = Teg.TegType << 8;
						Result |= NoTeg;
						// Returning here skips the final Result = Ok, so the error code is kept.
						return;
					}
				}	
			else 
				 break;
		}
	Result = Ok;
	}
	
/**
 * After a leading group-number byte, each index has two bytes. The low and high nibbles of the
 * first give ShType and Tactics, and those of the second give PhysState and LogicState, so 0x21,
 * 0x43 give 1, 2, 3, 4. Type 15 clears UpdateFlag, and type 0 marks the entry updated with
 * LogicState 0.
 */
private void IndGroup(FulShIndData FullIndData,TegFrame teg)
{
	int Result;
	ShSizeFull = 1;
	ShSizeGroup = 1;
	FullIndData.GroupFlag = true;
	if (!FullIndData.IndFlag)
	{
		FullIndData.IndFlag = true;
	}
	for (byte Ind = 0; Ind < FulShIndData.GroupShMax && 2 + Ind*2 < teg.TegData.length; Ind ++)
	{
		Result =  teg.TegData[1 + Ind*2] & 0x0f;
		if (Result != 15)
		{
			if (Result != 0)
			{
				ShSizeGroup = Ind + 1; 
				FullIndData.FullShState[Ind].ShType =  Result;
				FullIndData.FullShState[Ind].UpdateFlag  = true;
				Result =  (teg.TegData[1 + Ind*2] >> 4) & 0x0f;
				FullIndData.FullShState[Ind].Tactics =  Result;
				Result =  teg.TegData[2 + Ind*2] & 0x0f;
				FullIndData.FullShState[Ind].PhysState =  Result;
				Result =  (teg.TegData[2 + Ind*2] >> 4) & 0x0f;
				FullIndData.FullShState[Ind].LogicState =  Result;
			}
			else
			{
				FullIndData.FullShState[Ind].UpdateFlag  = true;
				FullIndData.FullShState[Ind].LogicState =  0;
			}
		}
		else
		{
			FullIndData.FullShState[Ind].UpdateFlag  = false;
		}
	}
	if (ShSizeGroup > FullIndData.ShSize)
		FullIndData.ShSize = ShSizeGroup;
	 FullIndData.RxGroup = teg.TegData[0];
	Log.d("BTMGROUP", "MyGroup=" + FullIndData.MyGroup+" RxGroup="+FullIndData.RxGroup);
	// A tag for another group forces ShSize to 1, whatever the records held.
	if (FullIndData.MyGroup != FullIndData.RxGroup)
	{
		Log.d("BTMRESIV", "ShSize=1  " + "MyGroup=" + FullIndData.MyGroup+"RxGroup="+FullIndData.RxGroup);
		FullIndData.ShSize = 1;
	}
	
}
/**
 * Clears every UpdateFlag first, then walks two-byte records with the same nibble layout as group
 * tags, advancing the index after each one. A 0x80 byte instead sets the index to the byte after
 * it. Only entries present in this tag end up marked.
 */
private void IndFull(FulShIndData FullIndData,TegFrame teg)
{
	int ind1 = 0;
	FullIndData.GroupFlag = false;
	FullIndData.RxGroup = -1;
	ShSizeGroup = 1;
	if (!FullIndData.IndFlag)
	{
		FullIndData.IndFlag = true;
	}
	
	for (int i = 0; i < FulShIndData.ShMax; i++)
	{
		FullIndData.FullShState[i].UpdateFlag = false;
	}
	for (int i = 0; i < teg.Len;)
	{
		if (teg.TegData[i] != (byte)0x80)
		{
			Result = teg.TegData[i] & 0x0f;
			// Type 15 or an out-of-range index skips the record but still advances the index. A
			// jump byte above 127 reads as negative and fails this check.
			if (Result != 15 && ind1 >= 0 && ind1 < FullIndData.FullShState.length)
			{
				FullIndData.FullShState[ind1].ShType =  Result;
				FullIndData.FullShState[ind1].UpdateFlag  = true;
				Result =  (teg.TegData[i] >> 4) & 0x0f;
				FullIndData.FullShState[ind1].Tactics =  Result;
				i++;
				Result =  teg.TegData[i] & 0x0f;
				FullIndData.FullShState[ind1].PhysState =  Result;
				Result =  (teg.TegData[i] >> 4) & 0x0f;
				FullIndData.FullShState[ind1].LogicState =  Result;
				ind1++;
				i++;
				ShSizeFull = ind1;
			}
			else
			{
				ind1++;
				i += 2;
			}
		}
		else
		{
			// маркер 0x80: следующий байт задаёт новый номер шлейфа
			i++;
			ind1 = teg.TegData[i];
			i++;
		}
	}
	// ShSize only grows here; a shorter full tag never reduces it.
	if (ShSizeFull > FullIndData.ShSize)
		FullIndData.ShSize = ShSizeFull;
}

private void PswTeg(FulShIndData FullIndData,TegFrame teg)
{
	byte [] Msg = new byte[teg.Len];
	System.arraycopy(teg.TegData, 0, Msg, 0, teg.Len);
	String Data = new String (Msg);
	FullIndData.DevicePSW = Data;
}
private void netStateTeg(FulShIndData FullIndData,TegFrame teg)
{
	
	if (teg.TegData[1] == 0) FullIndData.ArmConnect  = true;
	else FullIndData.ArmConnect  = false;
	// Byte 2 is signed, so values above 127 read as negative and keep BtmPolling true.
	if (teg.TegData[2] > 50) FullIndData.BtmPolling  = false;
	else FullIndData.BtmPolling  = true;
	
	// Codes 2, 3 and 5 clear ArmPower and set ArmPowerBat, and 7 does the reverse. Codes 0, 1, 4
	// and 6 set both, and any other code leaves both unchanged.
	switch (teg.TegData[0] )
	{
	case 5:
	case 3:
	case 2:  
		{
				FullIndData.ArmPower = false;
				FullIndData.ArmPowerBat = true;
				break;
		}
	case 7:  
		{
			FullIndData.ArmPower = true;
			FullIndData.ArmPowerBat = false;
		break;
		}
	case 6:
	case 4:
	{
		FullIndData.ArmPower = true;
		FullIndData.ArmPowerBat = true;
		break;
	}
	case 1:
	case 0:
	{
		FullIndData.ArmPower = true;
		FullIndData.ArmPowerBat = true;
		break;
	}
	default: break;
	}
}

private void hardVersTeg(FulShIndData FullIndData,TegFrame teg)
{
	FullIndData.Vers = teg.TegData[0]; 
}
}
