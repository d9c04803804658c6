package com.velleren.cameraremotebluetooth.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.velleren.cameraremotebluetooth.classes.AppConstants;
import com.velleren.cameraremotebluetooth.util.UtilNetwork;
import com.velleren.cameraremotebluetooth.wifi.WifiServiceIot;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The phone link over RFCOMM with AppConstants.MY_UUID: the camera listens, the remote connects to
 * a paired device. A connected socket's streams are read and written by a WifiServiceIot link, so
 * command lines and preview frames reach CommandHandler as they do over Wi-Fi, with the same
 * states (0 none, 1 listen, 2 connecting, 3 connected) and the same connection messages.
 */
public class BluetoothServiceSync {

    private static final String NAME = "BluetoothServiceSync";

    public String DeviceName;

    private final WifiServiceIot mLink;
    private BluetoothServerSocket mServerSocket;
    private BluetoothSocket mSocket;

    public BluetoothServiceSync(Context context, int appMode) {
        mLink = new WifiServiceIot(context, null, null, null, appMode);
    }

    public int getState() {
        return mLink.getState();
    }

    /// Camera: waits for one remote
    public synchronized void start() {
        try {
            mServerSocket = BluetoothAdapter.getDefaultAdapter().listenUsingRfcommWithServiceRecord(NAME, AppConstants.MY_UUID);
            mLink.SetConnectionState(AppConstants.STATE_LISTEN);
            final BluetoothServerSocket serverSocket = mServerSocket;
            new Thread(NAME + "Accept") {
                @Override
                public void run() {
                    try {
                        BluetoothSocket socket = serverSocket.accept();
                        serverSocket.close();
                        connected(socket, socket.getRemoteDevice());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        } catch (IOException e) {
            e.printStackTrace();
            mLink.connectionFailed();
        }
    }

    /// Remote: connects to the camera on a paired device
    public synchronized void connect(final BluetoothDevice device) {
        mLink.SetConnectionState(AppConstants.STATE_CONNECTING);
        new Thread(NAME + "Connect") {
            @Override
            public void run() {
                try {
                    BluetoothSocket socket = device.createRfcommSocketToServiceRecord(AppConstants.MY_UUID);
                    socket.connect();
                    connected(socket, device);
                } catch (IOException e) {
                    e.printStackTrace();
                    mLink.connectionFailed();
                }
            }
        }.start();
    }

    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) throws IOException {
        mSocket = socket;
        DeviceName = device.getAddress();
        // The end of the socket's stream ends the connection, which leaves gBluetoothList
        InputStream inStream = new FilterInputStream(socket.getInputStream()) {
            @Override
            public int read() throws IOException {
                int data = -1;
                try {
                    data = super.read();
                } finally {
                    if (data == -1) {
                        UtilNetwork.RemoveBluetoothConnection(BluetoothServiceSync.this);
                    }
                }
                return data;
            }
        };
        UtilNetwork.AddBluetoothConnection(this);
        mLink.connected(inStream, socket.getOutputStream(), DeviceName);
    }

    public void write(byte[] out, int off, int len) {
        mLink.writeClient(out, off, len);
    }

    public synchronized void stop() {
        UtilNetwork.RemoveBluetoothConnection(this);
        mLink.stop();
        try {
            if (mServerSocket != null) {
                mServerSocket.close();
            }
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        mServerSocket = null;
        mSocket = null;
    }
}
