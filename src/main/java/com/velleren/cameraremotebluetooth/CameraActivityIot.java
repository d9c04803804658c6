/*
 * Runs the camera side of the IoT link over Bluetooth. OpenConnection puts a new
 * BluetoothServiceIot in the static mBluetoothService, lets the user pick a paired device, and
 * connects to it once picked. WriteIot and StopConnection then use that same service. The handler
 * from NetworkCheckEvents counts ticks in shared static counters while the service reports
 * STATE_CONNECTED. Depending on whether AppShared.NetworkCheckData is ready and whether AppMode is
 * camera or remote, it sends READY, BAD or GOOD lines, or closes the data transfer.
 */
package com.velleren.cameraremotebluetooth;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.velleren.cameraremotebluetooth.bluetooth.BluetoothServiceIot;
import com.velleren.cameraremotebluetooth.classes.AppConstants;
import com.velleren.cameraremotebluetooth.classes.AppShared;
import com.velleren.cameraremotebluetooth.util.AppTimer;

/**
 * The camera for an IoT remote on Bluetooth (AppMode 3, gConnectionMode 0): connects to the ESP32
 * board picked from the paired devices and remembered under KEY_LAST_CONNECTION_BLUETOOTH.
 */
public class CameraActivityIot extends CameraActivity {

    /**
     * Static, so the timer handler and subclasses reach the same service. It stays null until
     * OpenConnection runs, and a tick before then throws inside TimerTick.
     */
    public static BluetoothServiceIot mBluetoothService = null;

    @Override
    protected void OpenConnection() {
        AppShared.AppMode = AppConstants.APPMODE_IOT;
        AppShared.gConnectionMode = AppConstants.CONNECTION_MODE_BLUETOOTH;
        // The service is created before any device is picked, so StopConnection finds it even if
        // no device is ever chosen.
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
        return new NetworkCheckTimerEvents(this);
    }

    static class NetworkCheckTimerEvents
      implements AppTimer.TimerEvents
    {
      final CameraActivityIot activity;

      NetworkCheckTimerEvents(CameraActivityIot activity)
      {
        this.activity = activity;
      }

      @Override
      public void TimerTick()
      {
        try
        {
          // Nothing is counted or sent unless the service state is STATE_CONNECTED, so the counters freeze
          // while it is in any other state.
          if (CameraActivityIot.mBluetoothService.getState() != AppConstants.STATE_CONNECTED) {
            return;
          }
          if (!AppShared.NetworkCheckData.Ready)
          {
            // Counting from 0, the camera sends READY on ticks 1 to 9 and closes from tick 10. The
            // remote sends BAD from tick 5 and closes from tick 11.
            CameraActivityIot.TickCountReadyData += 1;
            if (AppShared.AppMode == AppConstants.APPMODE_CAMERA)
            {
              Log.i("camera (not ready): ", " Tick >>> " + String.valueOf(CameraActivityIot.TickCountReadyData) + " state >>> " + String.valueOf(CameraActivityIot.mBluetoothService.getState()));
              if (CameraActivityIot.TickCountReadyData < 10)
              {
                CameraActivityIot.mBluetoothService.write("READY\n".getBytes());
              }
              else
              {
                this.activity.CloseDataTransfer();
              }
            }
            else if (AppShared.AppMode == AppConstants.APPMODE_REMOTE)
            {
              Log.i("remote (not ready): ", " Tick >>> " + String.valueOf(CameraActivityIot.TickCountReadyData) + " state >>> " + String.valueOf(CameraActivityIot.mBluetoothService.getState()));
              if (CameraActivityIot.TickCountReadyData > 4)
              {
                CameraActivityIot.mBluetoothService.write("BAD\n".getBytes());
              }
              if (CameraActivityIot.TickCountReadyData > 10) {
                this.activity.CloseDataTransfer();
              }
            }
          }
          else
          {
            if (CameraActivityIot.mBluetoothService.getState() == AppConstants.STATE_CONNECTED)
            {
              // TickCountReadyData cycles 1 to 4. The tick that makes it 5 resets it to 1 and
              // advances TickCountReadyDataCamera, which wraps from 4 to 1 the same way. A count
              // of 9 left over from the not-ready phase becomes 10 on the first ready tick and is
              // reset to 1.
              CameraActivityIot.TickCountReadyData += 1;
              if (CameraActivityIot.TickCountReadyData > 4)
              {
                CameraActivityIot.TickCountReadyData = 1;
                CameraActivityIot.TickCountReadyDataCamera += 1;
                if (CameraActivityIot.TickCountReadyDataCamera > 4) {
                  CameraActivityIot.TickCountReadyDataCamera = 1;
                }
              }
            }
            if (AppShared.AppMode == AppConstants.APPMODE_CAMERA)
            {
              Log.i("camera (ready): ", " Tick >>> " + String.valueOf(CameraActivityIot.TickCountReadyData) + " state >>> " + String.valueOf(CameraActivityIot.mBluetoothService.getState()));
              // A gap of 20000 ms or more since LastGoodTime closes the transfer. No return
              // follows, so the GOOD check below still runs on this tick.
              if (System.currentTimeMillis() - AppShared.NetworkCheckData.LastGoodTime >= 20000L) {
                this.activity.CloseDataTransfer();
              }
              // TickCountReadyDataCamera holds 4 for one whole cycle of TickCountReadyData, so
              // GOOD goes out on four ticks in a row out of every sixteen.
              if (CameraActivityIot.TickCountReadyDataCamera % 4 == 0)
              {
                CameraActivityIot.mBluetoothService.write("GOOD\n".getBytes());
              }
            }
            else if (AppShared.AppMode == AppConstants.APPMODE_REMOTE)
            {
              Log.i("remote (ready): ", " Tick >>> " + String.valueOf(CameraActivityIot.TickCountReadyData) + " state >>> " + String.valueOf(CameraActivityIot.mBluetoothService.getState()));
              if (System.currentTimeMillis() - AppShared.NetworkCheckData.LastGoodTime >= 20000L)
              {
                this.activity.CloseDataTransfer();
                return;
              }
              // TickCountReadyData is 4 on one tick of each four-tick cycle, so the remote sends
              // GOOD every fourth tick.
              if (CameraActivityIot.TickCountReadyData % 4 == 0)
              {
                CameraActivityIot.mBluetoothService.write("GOOD\n".getBytes());
              }
            }
          }
        }
        catch (Exception e)
        {
          // Any exception, such as mBluetoothService still being null, is only printed, and
          // TickCountReadyData may already have moved on this tick.
          e.printStackTrace();
        }
      }
    }
}
