package com.quanovik.btm.BtmTransport;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs on its own thread. It reassembles packets framed by BeginSymbol and EndSymbol, with
 * ExchangeSymbol escaping, and answers each UI frame with a reply built from FullIndData.
 */
public class BluetoothSocketListener implements Runnable {
    private final static byte  BeginSymbol    =    (byte)0xE1;
    private final static byte  EndSymbol      =    (byte)0x1E;
    private final static byte  ExchangeSymbol =    (byte)0x7D;
    private final static byte  UI             =    (byte)0x3F;
    private final static byte  UA             =    (byte)0x1F;

    private final static byte  VzTeg          =    (byte)0x74;        // t
    private final static byte  SnTeg          =    (byte)0x73;        // s
    private final static byte  PswTeg         =    (byte)0x75;        // u
    private final static byte  GroupTeg       =    (byte)0x6F;        // o

    private final static int   BuffMaxSize    =   1024;

    private byte[] BtmBuf;                                      //Буфер пакета
    /**
     * Write index into BtmBuf. It is reset to 0 on every BeginSymbol and never exceeds
     * BuffMaxSize.
     */
    private int BtmPoint;
    private boolean Loop;                                          // флаг того что нет выхода на нижний уровень
    private BluetoothSocket socket;                             // сам сокет
    private byte BtmExchangeFlag;                               //признак того что встретили ExchangeSymbol
    /**
     * States are 0 idle, 1 collecting after BeginSymbol, and 2 complete and waiting for BtParser.
     */
    private byte BtmResivPacketFlag;                            //признак того что приняли весь пакет
    private int ShLen;                                          // длина в байтах
    private FulShIndData FullIndData;                           // Параметры вернуть в тред

    public BluetoothSocketListener(BluetoothSocket socket, FulShIndData FullShIndData) {
        // RetrievePack writes only below BuffMaxSize, so the 5 extra bytes are never filled by it.
        this.BtmBuf = new byte[BuffMaxSize+5];
        this.Loop = true;
        this.BtmExchangeFlag=0;
        this.ShLen=0;
        this.socket = socket;
        this.FullIndData=FullShIndData;
    }

    /**
     * Byte-at-a-time state machine. The byte after ExchangeSymbol is stored minus one, so 7D E2
     * stores E1. Bytes past BuffMaxSize are dropped silently.
     */
    private void RetrievePack(byte Data){
        if ( BtmExchangeFlag==1 ) {
            // The escape is consumed even when no packet is open, so the next byte is read
            // unescaped.
            Data--;
            if (( BtmResivPacketFlag==1 )&&(BtmPoint<BuffMaxSize)) {
                BtmBuf[BtmPoint++]=Data; // заносим байт только в случаеесли ожидаем пакет
            }
            BtmExchangeFlag=0;
        } else {
            switch (Data){
                case ExchangeSymbol:
                    BtmExchangeFlag=1;
                    break;
                // A new BeginSymbol restarts the packet and discards any partial data.
                case BeginSymbol:
                    BtmPoint=0;
                    BtmResivPacketFlag=1;
                    break;
                // EndSymbol completes only a packet in state 1. In any other state it returns to
                // idle.
                case EndSymbol:
                    if ( BtmResivPacketFlag==1 ){
                        BtmResivPacketFlag=2;
                    } else  {
                        BtmResivPacketFlag=0;
                    }
                    break;
                default:
                    if (( BtmResivPacketFlag==1 )&&(BtmPoint<BuffMaxSize)) {
                        BtmBuf[BtmPoint++]=Data; // заносим байт только в случаеесли ожидаем пакет
                    }
                    break;
            }
        }
    }

    /**
     * len is used only for the log line. write sends the whole TransferData array, and write
     * errors are only logged.
     */
    private void SendBtMsg(Transport Trp){
        // кодируем сообщение для передачи в BT
        int len;
        len=Trp.SendDataCompil(0);
        // строка в HEX  для отладки
        MessageHex MesHex;
        MesHex=new MessageHex(len,Trp.TransferData);
        Log.d("SEND", "send " + MesHex.string);
        try {
            OutputStream outStream = socket.getOutputStream();
            outStream.write(Trp.TransferData);
        } catch (IOException e) {
            Log.d("BLUETOOTH", e.getMessage());
        }
    }
    // загрузка кода
    private byte[] LoadPinKod(){
        String InputPin;
        byte [] Pin;
        int Len;
        int index;
        byte [] tmp;
        InputPin = FullIndData.Pin;
        Pin = new byte[6]; // стандарный тег всегда 6 байт

        Len=InputPin.length(); // вычисляем длину пинкода

        tmp = InputPin.getBytes(); // получаем массив байт

        // Characters after the twelfth are ignored.
        if (Len>12) Len=12;
        for ( index=0; index < 6; index++ )
            Pin[index] = 0x00;
        for ( index=0; index < Len; index++ ) {
            int Tmp;
            // цифры упаковываются по две в байт, начиная с конца строки
            Tmp = tmp[Len-index-1];
            // Any non-digit character counts as digit 0.
            if ( ( Tmp>='0' ) && ( Tmp<='9' ) ) {
                Tmp = Tmp - '0';
            } else {
                Tmp = 0;
            }
            // An even index sets the low nibble and so clears the byte first. An odd index adds
            // the high nibble.
            if ( (index&0x01) == 0x00 ) {
                Pin[index/2] =(byte)(Tmp&0x0F);
            } else {
                Pin[index/2] +=(byte)(( Tmp<<4 )&0xF0);
            }
        }
        return Pin;
    }
    // сборка адресов шыфентакторов
    private byte[] LoadSH(){
        int index;
        byte [] Sh;
        int TmpInt;

        TmpInt = 0;

        Sh = new byte[FullIndData.ShSize]; // пока глупо выделяем всю длину

        for ( index = 0; index != FullIndData.ShSize; index++) {
            if ( FullIndData.FullShState[index].Select ) {
                Sh[TmpInt++]=(byte)index;
            }
        }
        ShLen=TmpInt;
        return Sh;
    }
    // дальше парсим дату и инициализацию
    private void ReadIDataBtm(Transport Trp){
        UIFrame DataFrame;
        ParserIDataBtm Parser;

        DataFrame = new UIFrame(Trp);
        Parser = new ParserIDataBtm(DataFrame,FullIndData);

        if ( Parser.Result==0 ){
        } else {
        }
        // загрузка посылки пока  заглушка
        Trp.DeviceType=12;
        Trp.Adress[0] = 0x00;
        Trp.Adress[1] = 0x00;
        Trp.Adress[2] = 0x00;
        Trp.Frame=UI;
        int index;
        int LenPosition;
        index = 0;
        // First byte of the reply. It becomes 16 only when a command tag is appended, otherwise it
        // stays 0.
        int ParamPosition = index;
        // пока тупо переложим дату группы. Для этого тег
        Trp.FrameData[index++]=0;
        Trp.FrameData[index++]=0;
        Trp.FrameData[index++]=2;
        Trp.FrameData[index++]=GroupTeg;  // группа
        Trp.FrameData[index++]=FullIndData.MyGroup;  // группа

        if ( FullIndData.AckWaitCount==0 ) {
            // MakeFlag 1 and 2 build the same body and differ only in the tag byte, VzTeg (arm) or
            // SnTeg (disarm). Together with the first five bytes, FrameData must hold 13 + ShLen
            // bytes.
            if ( FullIndData.MakeFlag==FulShIndData.fVZ ) {
                // надо послать команду переинициализации если MakeFlag равен 1
                FullIndData.AckWaitCount=FulShIndData.ACK_TIME_OUT;
                int GetPinCode;
                byte [] Kod;
                byte [] SH;
                GetPinCode = 5;
                Kod = LoadPinKod();
                // The length byte is patched later because ShLen varies. With 6 PIN bytes and 3
                // selected entries it is 1+6+3 = 10.
                LenPosition=index;

                Trp.FrameData[index++]=2;
                Trp.FrameData[index++]=VzTeg;

                // Kod[5] goes first, so "1234" is sent as 00 00 00 00 12 34.
                while (GetPinCode>=0) {
                    Trp.FrameData[index++]=Kod[GetPinCode--];
                }
                SH = LoadSH();
                for ( int ShIndex = 0; ShIndex < ShLen; ShIndex++ ){
                    Trp.FrameData[index++]=SH[ShIndex];
                }
                Trp.FrameData[LenPosition]=(byte)(index-LenPosition-1);
                Trp.FrameData[ParamPosition]=16;  // флаг пакета с данными
            } else if ( FullIndData.MakeFlag==FulShIndData.fSN ) {
                // кадр с командой переопределения
                FullIndData.AckWaitCount=FulShIndData.ACK_TIME_OUT;
                int GetPinCode;
                byte [] Kod;
                byte [] SH;
                GetPinCode = 5;
                Kod = LoadPinKod();
                LenPosition=index;
                Trp.FrameData[index++]=2;
                Trp.FrameData[index++]=SnTeg;
                while (GetPinCode>=0) {
                    Trp.FrameData[index++]=Kod[GetPinCode--];
                }
                SH = LoadSH();
                for ( int ShIndex = 0; ShIndex < ShLen; ShIndex++ ){
                    Trp.FrameData[index++]=SH[ShIndex];
                }
                Trp.FrameData[LenPosition]=(byte)(index-LenPosition-1);
                Trp.FrameData[ParamPosition]=16;  // флаг пакета с данными
            } else if ( FullIndData.MakeFlag == FulShIndData.fPSW ) {
                // сообщаем БатКару что мы меняем пароль
                FullIndData.AckWaitCount=FulShIndData.ACK_TIME_OUT;
                int PswLen;
                byte [] pData;
                TegFrame PSWTeg;
                PSWTeg = new TegFrame();
                // NewPSW must be non-null when MakeFlag is 4.
                PswLen = FullIndData.NewPSW.length(); // длина пасвордя
                pData = FullIndData.NewPSW.getBytes(); // получаем массив байт
                PSWTeg.MakeTeg(PswTeg, (byte)PswLen, pData ); // формируем тег
                // LoadTeg returns the next free index.
                index = Trp.LoadTeg( PSWTeg, index ); // отпаковыьваем тег
                Trp.FrameData[ParamPosition]=16;  // флаг пакета с данными
            }
        } else {
            FullIndData.AckWaitCount--;

        }
        Trp.Len=index+1;
        SendBtMsg(Trp);
    }

    /**
     * Handles each packet as soon as its EndSymbol is read, before the next BeginSymbol can reset
     * the buffer. Returns 1 when Transport rejects a packet and 0 otherwise.
     */
    private byte BtParser(byte[] buffer, int Len) {
        int index;
        byte Result = 0;
        MessageHex MesHex;

        for (index = 0; index < Len; index++) {
            RetrievePack(buffer[index]);
        // перенести это место для более плавной работы не тут
        if ( BtmResivPacketFlag==2){

            // The flag is cleared before handling, so the packet is never processed twice.
            BtmResivPacketFlag=0;
            // строка в HEX  для отладки
            MesHex=new MessageHex(BtmPoint,BtmBuf);
            Log.d("RESIV", "res " + MesHex.string);
            Transport Trans;
            Trans=new Transport(BtmBuf,BtmPoint);
            if ( Trans.CorrectFlag ) {
                switch ( Trans.Frame ) {
                    // UA acknowledges the pending command and clears selections and MakeFlag.
                    // AckWaitCount is not reset, so a new command waits for the remaining
                    // countdown.
                    case UA:
                        // кадр переинициализации
                        if ( FullIndData.MakeFlag == FulShIndData.fPSW ) {
                            // меняем пароль в приложении
                            // нужно заменить старый пароль - это не сложно просто переписываем
                            FullIndData.BlueToothPin = FullIndData.NewPSW;
                            FullIndData.fNewPSW=true;
                        }
                        for ( int ClrIndex = 0; ClrIndex < FullIndData.ShSize; ClrIndex++) {
                            FullIndData.FullShState[ClrIndex].Select=false;
                        }
                        FullIndData.CurrentState=FulShIndData.OperationFinal;
                        FullIndData.MakeFlag=0;
                        break;
                    case UI:
                        ReadIDataBtm(Trans);
                        break;
                    default:
                        // это БатКар его команды не интересуют
                        break; /*заглушка полная */
                }
            } else {
                Result = 1;
            }
        }
        }
        return (Result);
    }

    /**
     * Takes effect only after the current blocking read returns. Closing the socket makes that
     * read throw.
     */
    public void Break() {
        Loop = false;
    }
    @Override
    public void run() {
        InputStream inStream;
        int bytes;
        byte[] buffer;                      // места ненемеряно
        int bufferSize = 70000;
        buffer = new byte[bufferSize];

        try {
            inStream = socket.getInputStream();
            while (Loop) {
                // если пришло сообщение - послать его на парсинг
                bytes=inStream.read(buffer); // тут только ждем прерывания
                Log.d("RESIV", " Resiv" + bytes);
                // -1 means end of stream, and nothing is parsed.
                if ( bytes!=-1) {
                    BtParser(buffer,bytes); // если считали то вызвать парсер
                }
                Thread.sleep(100);
            }
        } catch (IOException e) {
            Log.d("BLUETOOTH_COMMS", e.getMessage());
            // A stop requested through Break does not trigger a reconnect. ConnectFlag is cleared
            // either way.
            if ( Loop  ) FullIndData.ReConnectFlag=true;
            FullIndData.ConnectFlag=false;
        } catch (InterruptedException e) {
            Log.d("InterruptedException", e.getMessage());
            if ( Loop  ) FullIndData.ReConnectFlag=true;
            FullIndData.ConnectFlag=false;
        }
    }
    @Override
    protected void finalize() throws Throwable
    {
        Break();
        Thread.sleep(50);
    }
}
