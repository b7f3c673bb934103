/*
 * Opens an RFCOMM client connection to the address held in the shared FulShIndData on an AsyncTask
 * background thread, then hands the connected socket to a BluetoothSocketListener running on its
 * own thread. Results go back only through FulShIndData flags: ConnectFlag on connect,
 * CurrentState set to OperationFinal on success, and ReConnectFlag on failure unless ConnectClose
 * ran after the last ClientStart. ConnectClose stops the listener and closes the socket, and
 * finalize calls it as well.
 */
package com.quanovik.btm.BtmTransport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class BtmConnect {
    private BluetoothAdapter bluetooth;
    private BluetoothDevice  Device;
    private BluetoothSocket  socket       =   null;
    private BluetoothSocketListener bsl;
    private int Time;                                 // Время таймаута
    /**
     * Set by ConnectClose and cleared by the next ClientStart: a failed connect that finishes after
     * a close with no start after it does not request a reconnect.
     */
    private boolean finalize_flag = false;
    byte [] PINCode = { 0x30, 0x30, 0x30, 0x30, 0x30 };
    // стандартный UUID последовательного порта (SPP)
    private UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private FulShIndData FullIndData;

    public  BtmConnect( BluetoothAdapter bluetooth, int ConnectTime, FulShIndData IndData ) {
        FullIndData=IndData;
        this.Time=ConnectTime;
        this.bluetooth = bluetooth;
        Log.d("BLUETOOTH", "BtmConnect()"+ this.Time );
    }

    /**
     * Break only clears the listener's loop flag. Closing the socket is what ends its blocked
     * read, which then throws; because Loop is already false, the listener only clears ConnectFlag
     * and does not request a reconnect.
     */
    public void ConnectClose(){
        Log.d("BLUETOOTH", "ConnectClose()");
        finalize_flag = true;
        if ( bsl!=null ) {
            bsl.Break();
        }
        if ( socket != null ) {
            try {
                socket.close();
                // The field is nulled only after close succeeds. If close throws, it keeps the old
                // socket.
                socket=null;
                Log.d("BLUETOOTH", "Сокет закрыт");
            } catch (IOException e) {
                Log.d("BLUETOOTH", e.getMessage());
            }
        }
    }

    /**
     * Nothing happens when DeviceAddress is null.
     */
    public void ClientStart(){
        // Cleared before the address check, so any earlier task still running that fails after
        // this call will request a reconnect.
        finalize_flag = false;
        if (FullIndData.DeviceAddress!=null) {
            Log.d("BLUETOOTH", "ClientStart()");
            AsyncTask<Integer, Void, BluetoothSocket> acceptThread = new AsyncTask<Integer, Void, BluetoothSocket>() {

                @Override
                protected BluetoothSocket doInBackground(Integer... params) {
                    String ServerAdress;         // Адрес сервера
                    Thread messageListener;      // Поток работы с Bluetooth обслуживающий чтение
                    ServerAdress = FullIndData.DeviceAddress;
                    String pin = FullIndData.BlueToothPin;
                    // An invalid address skips the connect and returns null, which leads to a
                    // reconnect request in onPostExecute.
                    if ( BluetoothAdapter.checkBluetoothAddress(ServerAdress) ) {
                        Log.d("BLUETOOTH", "getRemoteDevice=" + ServerAdress);
                        Device = bluetooth.getRemoteDevice(ServerAdress);
                        Log.d("BLUETOOTH", "End getRemoteDevice=" + ServerAdress);
                        try {
                            // попытка установить связь
                            socket = Device.createRfcommSocketToServiceRecord(uuid);
                            Log.d("BLUETOOTH", "CreateSocket" + ServerAdress);
                            socket.connect();
                            Log.d("BLUETOOTH", "Connect" + ServerAdress);
                            // Set before the listener starts. The listener clears it when its read
                            // fails.
                            FullIndData.ConnectFlag=true;
                            bsl = new BluetoothSocketListener(socket,FullIndData);
                            messageListener = new Thread(bsl);
                            messageListener.start();
                            return socket;
                        } catch (IOException e) {
                            // если не подключились то глушим поток и возвращаем нулл
                            Log.d("BLUETOOTH", "Exeption ClientStart() " + e.getMessage());
                            try {
                                // Holds back the null result, and with it the ReConnectFlag
                                // request, for five seconds after a failed connect.
                                Thread.sleep(5000, 0);
                            } catch (InterruptedException ei) {
                                Log.d("BLUETOOTH", "Exeption ClientStart() " + ei.getMessage());
                            }
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(BluetoothSocket result) {
                        // тут оцениваем результат
                    if (result!=null) {
                        // onPostExecute runs on the main thread once doInBackground returns. A
                        // non-null socket means the connect succeeded and the listener is already
                        // running.
                        FullIndData.CurrentState=FulShIndData.OperationFinal;
                    } else if (!finalize_flag) {
                        // Если нужно переустановим
                        FullIndData.ReConnectFlag=true;
                    }
                }

            };
            // Time is passed as the task parameter.
            acceptThread.execute(Time);
        }
    }
    @Override
    protected void finalize() throws Throwable
    {
        finalize_flag = true;
        // Closes the connection if the object is finalized without an earlier ConnectClose.
        ConnectClose();
        Thread.sleep(50);
    }
}
