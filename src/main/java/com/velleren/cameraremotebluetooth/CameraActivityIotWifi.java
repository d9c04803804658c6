package com.velleren.cameraremotebluetooth;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.velleren.cameraremotebluetooth.classes.AppConstants;
import com.velleren.cameraremotebluetooth.classes.AppPreferences;
import com.velleren.cameraremotebluetooth.classes.AppShared;
import com.velleren.cameraremotebluetooth.util.AppTimer;
import com.velleren.cameraremotebluetooth.wifi.WifiServiceIot;

/**
 * The camera for an IoT remote on Wi-Fi (AppMode 3, gConnectionMode 1): connects to the ESP32
 * board at the address:port saved under AppShared.WIFI_NAME, asked once when none is saved.
 */
public class CameraActivityIotWifi extends CameraActivity {

    @Override
    protected void OpenConnection() {
        AppShared.AppMode = AppConstants.APPMODE_IOT;
        AppShared.gConnectionMode = AppConstants.CONNECTION_MODE_WIFI;
        mWifiService = new WifiServiceIot(this, null, mHandler, null, AppShared.AppMode);
        String address = AppShared.gPreferences.getString(AppShared.WIFI_NAME, "");
        if (address.length() > 0) {
            ConnectIot(address);
            return;
        }
        final EditText editAddress = new EditText(this);
        editAddress.setHint(R.string.hint_iot_address);
        new AlertDialog.Builder(this)
                .setTitle(R.string.title_iot_address)
                .setView(editAddress)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String address = editAddress.getText().toString().trim();
                        AppPreferences.SavePreferenceString(AppShared.gPreferences, AppShared.WIFI_NAME, address);
                        ConnectIot(address);
                    }
                })
                .show();
    }

    private void ConnectIot(String address) {
        try {
            String[] parts = address.split(":");
            AppShared.gWifiInfoIp = parts[0];
            AppShared.gWifiInfoPort = Integer.parseInt(parts[1]);
            mWifiService.connect(AppShared.gWifiInfoIp, AppShared.gWifiInfoPort);
        } catch (Exception e) {
            e.printStackTrace();
            ShowStatus(getString(R.string.hint_iot_address));
        }
    }

    @Override
    protected void WriteIot(byte[] data, int off, int len, boolean flush) {
        if (mWifiService != null) {
            mWifiService.writeClient(data, off, len, flush);
        }
    }

    @Override
    protected AppTimer.TimerEvents NetworkCheckEvents() {
        return new CameraActivityIotWifi$47(this);
    }
}
