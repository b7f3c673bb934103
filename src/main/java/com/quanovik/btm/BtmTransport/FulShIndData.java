package com.quanovik.btm.BtmTransport;

/**
 * State shared through public fields by the listener thread, the connect task and their callers.
 */
public class FulShIndData {

    public static final int Clear=0;
    public static final int OperationFinal=1;

    public static final int fCLR=3;
    public static final int fVZ=1;
    public static final int fSN=2;
    public static final int fPSW=4;
    public static final int fINFO=5;

    /**
     * Counted in received UI frames, not in time.
     */
    public static final int ACK_TIME_OUT=10;

    public static final int  GroupShMax=16;
    /**
     * Size of FullShState. ShSize must not exceed it.
     */
    public static final int  ShMax=128;


    public  boolean ReConnectFlag=false;
    public  boolean ConnectFlag=false;
    //флаг когда мы находимся в группе
    public  boolean GroupFlag=true;
    public  boolean IndFlag=false;
    /**
     * Sent as 0xFF until it is assigned.
     */
    public  byte MyGroup=(byte)-1;
    public  byte RxGroup=0;
    public  String  Pin=null; // Пин код от БатКара
	// параметры отвечающие за переинициализацию
    public  int CurrentState=0;
    /**
     * 0 means no command. 1, 2 and 4 select the command the listener sends until a UA arrives.
     */
    public  int MakeFlag=0;
    public  int AckWaitCount=0;
    // адрес устройства для подключения
    public  String DeviceAddress=null;
    public  String DeviceName=null;
    public  String BlueToothPin=null;
    public  String NewPSW=null;
    public  String DevicePSW=null;
    public  boolean fNewPSW=false;
    // флаг соединения, или запроса соединения после установки нового пароля
    public  boolean NewMenuConnect=false;
    // тут начинается тактика
    public  int ShSize=0;
    // версия шифенкаторов
    public  int Vers=-1;
    // статус модуля
    public  boolean ArmConnect=false;
    public  boolean BtmPolling=false;
    public  boolean ArmPower=false;
    public  boolean ArmPowerBat=false;
    public  String   InfoSting=null;
    // текущее состояние
    public  IndState[] FullShState;
    public  FulShIndData(){
        int ShIndex;
        FullShState = new IndState[ShMax];
        for ( ShIndex = 0; ShIndex < ShMax; ShIndex++ ) {
            FullShState[ShIndex] = new IndState();
            FullShState[ShIndex].LogicState=0;}
    }


}
