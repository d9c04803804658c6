/*
 * Runs the camera side of the IoT link over Wi-Fi. OpenConnection creates a WifiServiceIot in
 * mWifiService, then connects to the host:port saved under AppShared.WIFI_NAME. When nothing is
 * saved, it asks for the address in a dialog, saves the answer and connects. ConnectIot splits the
 * address, stores both parts in AppShared and starts the connection. The handler from
 * NetworkCheckEvents keeps the same READY, BAD and GOOD exchange and closing rules as the
 * Bluetooth camera, but writes through writeClient.
 */
package com.velleren.cameraremotebluetooth;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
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
        // The service is built before the address is known, so WriteIot and the timer handler find
        // it even while the dialog is still open.
        mWifiService = new WifiServiceIot(this, null, mHandler, null, AppShared.AppMode);
        String address = AppShared.gPreferences.getString(AppShared.WIFI_NAME, "");
        // Any saved text, well formed or not, skips the dialog; only an empty value asks.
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
                        // The address is saved before ConnectIot parses it, so an entry that fails
                        // to parse is reused on the next OpenConnection without asking again.
                        AppPreferences.SavePreferenceString(AppShared.gPreferences, AppShared.WIFI_NAME, address);
                        ConnectIot(address);
                    }
                })
                .show();
    }

    private void ConnectIot(String address) {
        try {
            // For "host:8266", parts[0] is "host" and the port is 8266. An address with no colon
            // throws at parts[1], and a non-numeric port throws in parseInt; both are caught
            // below.
            String[] parts = address.split(":");
            // The host is stored before the port is parsed, so a bad port leaves the new host
            // beside the old gWifiInfoPort.
            AppShared.gWifiInfoIp = parts[0];
            AppShared.gWifiInfoPort = Integer.parseInt(parts[1]);
            mWifiService.connect(AppShared.gWifiInfoIp, AppShared.gWifiInfoPort);
        } catch (Exception e) {
            e.printStackTrace();
            // A failure only shows the address hint as status; nothing here retries the
            // connection.
            ShowStatus(getString(R.string.hint_iot_address));
        }
    }

    @Override
    protected void WriteIot(byte[] data, int off, int len, boolean flush) {
        // A write made before mWifiService exists is dropped rather than thrown.
        if (mWifiService != null) {
            mWifiService.writeClient(data, off, len, flush);
        }
    }

    @Override
    protected AppTimer.TimerEvents NetworkCheckEvents() {
        return new NetworkCheckTimerEvents(this);
    }

    static class NetworkCheckTimerEvents
      implements AppTimer.TimerEvents
    {
      final CameraActivityIotWifi activity;

      NetworkCheckTimerEvents(CameraActivityIotWifi activity)
      {
        this.activity = activity;
      }

      @Override
      public void TimerTick()
      {
        try
        {
          // Nothing is counted or sent unless the service state is STATE_CONNECTED, so the counters pause in
          // any other state.
          if (CameraActivityIotWifi.mWifiService.getState() != AppConstants.STATE_CONNECTED) {
            return;
          }
          if (!AppShared.NetworkCheckData.Ready)
          {
            // Counting from 0, the camera sends READY on ticks 1 to 9 and closes from tick 10. The
            // remote sends BAD from tick 5 and closes from tick 11.
            CameraActivityIotWifi.TickCountReadyData += 1;
            if (AppShared.AppMode == AppConstants.APPMODE_CAMERA)
            {
              Log.i("camera (not ready): ", " Tick >>> " + String.valueOf(CameraActivityIotWifi.TickCountReadyData) + " state >>> " + String.valueOf(CameraActivityIotWifi.mWifiService.getState()));
              if (CameraActivityIotWifi.TickCountReadyData < 10)
              {
                CameraActivityIotWifi.mWifiService.writeClient("READY\n".getBytes());
              }
              else
              {
                this.activity.CloseDataTransfer();
              }
            }
            else if (AppShared.AppMode == AppConstants.APPMODE_REMOTE)
            {
              Log.i("remote (not ready): ", " Tick >>> " + String.valueOf(CameraActivityIotWifi.TickCountReadyData) + " state >>> " + String.valueOf(CameraActivityIotWifi.mWifiService.getState()));
              if (CameraActivityIotWifi.TickCountReadyData > 4)
              {
                CameraActivityIotWifi.mWifiService.writeClient("BAD\n".getBytes());
              }
              if (CameraActivityIotWifi.TickCountReadyData > 10) {
                this.activity.CloseDataTransfer();
              }
            }
          }
          else
          {
            if (CameraActivityIotWifi.mWifiService.getState() == AppConstants.STATE_CONNECTED)
            {
              // The tick that makes the counter 5 resets it to 1 and advances
              // TickCountReadyDataCamera, which wraps from 4 to 1 the same way. A count of 9 left
              // over from the not-ready phase becomes 1 on the first ready tick.
              CameraActivityIotWifi.TickCountReadyData += 1;
              if (CameraActivityIotWifi.TickCountReadyData > 4)
              {
                CameraActivityIotWifi.TickCountReadyData = 1;
                CameraActivityIotWifi.TickCountReadyDataCamera += 1;
                if (CameraActivityIotWifi.TickCountReadyDataCamera > 4) {
                  CameraActivityIotWifi.TickCountReadyDataCamera = 1;
                }
              }
            }
            if (AppShared.AppMode == AppConstants.APPMODE_CAMERA)
            {
              Log.i("camera (ready): ", " Tick >>> " + String.valueOf(CameraActivityIotWifi.TickCountReadyData) + " state >>> " + String.valueOf(CameraActivityIotWifi.mWifiService.getState()));
              // A gap of 20000 ms or more since LastGoodTime closes the transfer. With no return,
              // the GOOD check below still runs on this tick.
              if (System.currentTimeMillis() - AppShared.NetworkCheckData.LastGoodTime >= 20000L) {
                this.activity.CloseDataTransfer();
              }
              // The camera counter stays at 4 for a whole four-tick cycle, so GOOD goes out on
              // four ticks in a row out of every sixteen.
              if (CameraActivityIotWifi.TickCountReadyDataCamera % 4 == 0)
              {
                CameraActivityIotWifi.mWifiService.writeClient("GOOD\n".getBytes());
              }
            }
            else if (AppShared.AppMode == AppConstants.APPMODE_REMOTE)
            {
              Log.i("remote (ready): ", " Tick >>> " + String.valueOf(CameraActivityIotWifi.TickCountReadyData) + " state >>> " + String.valueOf(CameraActivityIotWifi.mWifiService.getState()));
              if (System.currentTimeMillis() - AppShared.NetworkCheckData.LastGoodTime >= 20000L)
              {
                this.activity.CloseDataTransfer();
                return;
              }
              // The counter is 4 on one tick in each cycle, so the remote sends GOOD every fourth
              // tick.
              if (CameraActivityIotWifi.TickCountReadyData % 4 == 0)
              {
                CameraActivityIotWifi.mWifiService.writeClient("GOOD\n".getBytes());
              }
            }
          }
        }
        catch (Exception e)
        {
          // An exception, such as mWifiService still being null, is only printed and ends this
          // tick.
          e.printStackTrace();
        }
      }
    }
}
