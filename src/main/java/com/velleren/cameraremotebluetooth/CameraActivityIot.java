package com.velleren.cameraremotebluetooth;

import android.bluetooth.BluetoothDevice;

import com.velleren.cameraremotebluetooth.bluetooth.BluetoothServiceIot;
import com.velleren.cameraremotebluetooth.classes.AppConstants;
import com.velleren.cameraremotebluetooth.classes.AppShared;
import com.velleren.cameraremotebluetooth.util.AppTimer;

/**
 * The camera for an IoT remote on Bluetooth (AppMode 3, gConnectionMode 0): connects to the ESP32
 * board picked from the paired devices and remembered under KEY_LAST_CONNECTION_BLUETOOTH.
 */
public class CameraActivityIot extends CameraActivity {

    public static BluetoothServiceIot mBluetoothService = null;

    @Override
    protected void OpenConnection() {
        AppShared.AppMode = AppConstants.APPMODE_IOT;
        AppShared.gConnectionMode = AppConstants.CONNECTION_MODE_BLUETOOTH;
        mBluetoothService = new BluetoothServiceIot(this, mHandler);
        RemoteActivity.PickPairedDevice(this, true, new RemoteActivity.DevicePicked() {
            @Override
            public void Picked(BluetoothDevice device) {
                mBluetoothService.connect(device);
            }
        });
    }

    @Override
    protected void StopConnection() {
        if (mBluetoothService != null) {
            mBluetoothService.stop();
        }
    }

    @Override
    protected void WriteIot(byte[] data, int off, int len, boolean flush) {
        mBluetoothService.write(data, off, len, flush);
    }

    @Override
    protected AppTimer.TimerEvents NetworkCheckEvents() {
        return new CameraActivityIot$46(this);
    }
}
