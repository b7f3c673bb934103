/*
 * Holds one link frame: DeviceType, three address bytes, a length byte, the Frame byte, Len - 1
 * data bytes and a CRC. The constructor checks the CRC and unpacks the received bytes, leaving
 * CorrectFlag false and the fields unset if the CRC check fails. To send, callers fill the fields
 * and FrameData, using LoadTeg to place tags. SendDataCompil then lays out the frame with its CRC,
 * and MessageCompil escapes and wraps it into TransferData.
 */
package com.quanovik.btm.BtmTransport;

public class Transport 
{
	private static final  byte BeginSymbol    = (byte) 0xE1 ;
	private static final byte EndSymbol      = 0x1E ;
	private static final byte ExchangeSymbol = 0x7D ;

	public byte Frame; 
	public byte [] FrameData;
	public int Len;
	public boolean CorrectFlag;
	public byte   DeviceType;
	public byte []  Adress = new byte[] {0,0,0};
	public byte [] SendData;
	private int   ubyte_to_int(byte b)
	{
	    int i = b;
	    if (i<0) i = (i & 0x7F) | 0x80;
	    return i;
	}

	/**
	 * The CRC starts at 0xFF and takes bits lowest first. If the low bit of data XOR CRC is 1, the
	 * CRC becomes (CRC ^ 0x18) shifted right with the top bit set; otherwise it is shifted right
	 * with the top bit cleared. The 0x7f mask is needed because shifting a byte sign-extends.
	 */
	private byte CalcCrc (byte [] Data,int Len) 
	{
		byte CRC = (byte)0xff;
		byte NewData;
		byte TmpNewData ;
	
		for (int Ind = 0; Ind < Len; Ind++ )
		{
		     NewData = Data[Ind];
		     for (byte ind = 0; ind <  8; ind++ )
		     {
		          TmpNewData =  (byte) ( NewData ^ CRC);
		          if ((TmpNewData & 0x01) == 1 ) CRC = (byte) ((byte) (CRC ^ 0x18 ) >> 1 |0x80);
		          else CRC = (byte) (((byte) (CRC >> 1 )) & 0x7f);
		          NewData = (byte) (NewData >> 1) ;
		     }
		}
		return CRC;
	}
	
	private byte CrcCheck (byte [] Data,int Len)
	{
		if (Data[Len - 1] != CalcCrc(Data,Len - 1))  return 1;
		else return 0;
	} 
	private byte LenCheck (byte [] Data)
	{
		return 0;
	}
	

	// Обрамляет SendData символами начала и конца, служебные символы
	// внутри заменяются парой ExchangeSymbol и (символ + 1)
	private int MessageCompil () 
	{
		// Each of the Len + 6 bytes may be escaped to two, plus FF, BeginSymbol, EndSymbol and FF.
		byte [] TmpData = new byte[2 * (Len + 6) + 4];
		int ind1 = 0;
		TmpData[ind1++] = (byte)0xFF;
		TmpData[ind1++] = BeginSymbol;
		for (int ind = 0; ind < Len + 6; ind++)
		{
			// For example, 0xE1 is sent as 0x7D 0xE2, and 0x7D as 0x7D 0x7E.
			if ((SendData[ind] == BeginSymbol) ||
					(SendData[ind] == EndSymbol) ||
					(SendData[ind] == ExchangeSymbol))
			{
				TmpData[ind1++] = ExchangeSymbol;
				TmpData[ind1++] = (byte) (SendData[ind] + 1);
			}
			else 
				TmpData[ind1++] = SendData[ind];
		}
		TmpData[ind1++] = EndSymbol;
		TmpData[ind1++] = (byte)0xFF;
		TransferData = new byte[ind1];
		System.arraycopy(TmpData, 0, TransferData, 0, ind1);
		return ind1;
	}
	
	public int SendDataCompil (int TypeAdress)
	{
		SendData = new byte[Len + 5 + 2];
		SendData[0] = DeviceType;
		SendData[1] = Adress[0];
		SendData[2] = Adress[1];
		SendData[3] = Adress[2];
		SendData[4] = (byte) Len;
		SendData[5] = Frame;
		int ind = 0;
		for (ind = 0; ind < Len-1; ind++)
		{
			SendData[ind + 6 ] = FrameData[ind];
		}
		// The loop leaves ind at Len - 1, so the CRC over the preceding Len + 5 bytes lands at
		// index Len + 5, the last byte MessageCompil sends.
		SendData[ind + 6] = CalcCrc(SendData,ind + 6);
		return MessageCompil();
	}
	
	public Transport(byte [] Data,int Len)
	{
		if (CrcCheck(Data,Len) != 0) CorrectFlag = false;
		else if (LenCheck(Data) != 0) CorrectFlag = false;
		else 
		{
			CorrectFlag = true;
			DeviceType = Data[0];
			Adress[0] = Data[1];
			Adress[1] = Data[2];
			Adress[2] = Data[3];
			this.Len = ubyte_to_int(Data[4]);
			Frame  = Data[5]; 
			FrameData = new byte[256];
			// Here Len is the constructor parameter, the raw buffer size, not the length byte
			// stored in this.Len.
			for (int  i = 0; i < Len - 2 && i < FrameData.length && i + 6 < Data.length; i++)
			{
				FrameData[i] = Data[i + 6]; 
			}
		}
	}
	
	public byte LoadTeg(TegFrame Teg, int pos)
	{
		int Tmp = pos;
		int ind = 0;
		FrameData[pos++] = 2;
		FrameData[pos++] = Teg.TegType;
		for (ind = 0; ind < Teg.Len ; ind++)
		{
			FrameData[pos++] = Teg.TegData[ind];	
		}
		// The length byte counts the type plus the data, matching what TegFrame reads. The
		// returned next position is cast to a byte.
		FrameData[Tmp] = (byte) (Teg.Len + 1);
		return (byte) pos;
	}

	public byte [] TransferData;
		
	}
