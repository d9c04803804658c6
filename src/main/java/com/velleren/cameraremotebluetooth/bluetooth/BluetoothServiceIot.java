package com.velleren.cameraremotebluetooth.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import com.velleren.cameraremotebluetooth.classes.AppConstants;
import com.velleren.cameraremotebluetooth.wifi.WifiServiceIot;

import java.io.IOException;

/**
 * The IoT link over RFCOMM with AppConstants.IOT_UUID to a paired ESP32 board. The socket's lines
 * are read, answered and posted by a WifiServiceIot link in mode 3, as they are over Wi-Fi; a
 * flushed frame write brings MESSAGE_PREVIEW_REQUEST back to the screen's handler.
 */
public class BluetoothServiceIot {

    private final WifiServiceIot mLink;
    private BluetoothSocket mSocket;

    public BluetoothServiceIot(Context context, Handler screenHandler) {
        mLink = new WifiServiceIot(context, null, screenHandler, null, AppConstants.APPMODE_IOT);
    }

    public int getState() {
        return mLink.getState();
    }

    public synchronized void connect(final BluetoothDevice device) {
        mLink.SetConnectionState(AppConstants.STATE_CONNECTING);
        new Thread("BluetoothServiceIotConnect") {
            @Override
            public void run() {
                try {
                    BluetoothSocket socket = device.createRfcommSocketToServiceRecord(AppConstants.IOT_UUID);
                    socket.connect();
                    synchronized (BluetoothServiceIot.this) {
                        mSocket = socket;
                    }
                    mLink.connected(socket.getInputStream(), socket.getOutputStream(), device.getAddress());
                } catch (IOException e) {
                    e.printStackTrace();
                    mLink.connectionFailed();
                }
            }
        }.start();
    }

    /// Lines, with the line filter of the Wi-Fi link
    public void write(byte[] out) {
        mLink.writeClient(out);
    }

    public void write(byte[] out, int off, int len) {
        mLink.writeClient(out, off, len);
    }

    /// Frame bytes; flush marks the last chunk of a frame
    public void write(byte[] out, int off, int len, boolean flush) {
        mLink.writeClient(out, off, len, flush);
    }

    public synchronized void stop() {
        mLink.stop();
        try {
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        mSocket = null;
    }
}
