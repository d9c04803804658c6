/*
 * Keeps CameraActivityIot's Bluetooth connection unchanged and replaces only the network check
 * handler, which runs the same READY, BAD and GOOD exchange. mBluetoothService and the tick
 * counters are not redeclared here, so they resolve to the static fields CameraActivityIot uses.
 * Both screens therefore share one service and one set of counters.
 */
package com.velleren.cameraremotebluetooth;

import android.util.Log;

import com.velleren.cameraremotebluetooth.classes.AppConstants;
import com.velleren.cameraremotebluetooth.classes.AppShared;
import com.velleren.cameraremotebluetooth.util.AppTimer;

/**
 * CameraActivityIot under its other name, with its own network check timer events.
 */
public class CameraActivityIot_new extends CameraActivityIot {

    @Override
    protected AppTimer.TimerEvents NetworkCheckEvents() {
        // The handler gets this instance, so its CloseDataTransfer acts on this screen.
        return new NetworkCheckTimerEvents(this);
    }

    static class NetworkCheckTimerEvents
      implements AppTimer.TimerEvents
    {
      final CameraActivityIot_new activity;

      NetworkCheckTimerEvents(CameraActivityIot_new activity)
      {
        this.activity = activity;
      }

      @Override
      public void TimerTick()
      {
        try
        {
          // The handler does nothing unless the state is STATE_CONNECTED, so no counter moves while it is in any
          // other state.
          if (CameraActivityIot_new.mBluetoothService.getState() != AppConstants.STATE_CONNECTED) {
            return;
          }
          if (!AppShared.NetworkCheckData.Ready)
          {
            // Counting from 0, the camera sends READY on ticks 1 to 9 and closes from tick 10. The
            // remote sends BAD from tick 5 and closes from tick 11.
            CameraActivityIot_new.TickCountReadyData += 1;
            if (AppShared.AppMode == AppConstants.APPMODE_CAMERA)
            {
              Log.i("camera (not ready): ", " Tick >>> " + String.valueOf(CameraActivityIot_new.TickCountReadyData) + " state >>> " + String.valueOf(CameraActivityIot_new.mBluetoothService.getState()));
              if (CameraActivityIot_new.TickCountReadyData < 10)
              {
                CameraActivityIot_new.mBluetoothService.write("READY\n".getBytes());
              }
              else
              {
                this.activity.CloseDataTransfer();
              }
            }
            else if (AppShared.AppMode == AppConstants.APPMODE_REMOTE)
            {
              Log.i("remote (not ready): ", " Tick >>> " + String.valueOf(CameraActivityIot_new.TickCountReadyData) + " state >>> " + String.valueOf(CameraActivityIot_new.mBluetoothService.getState()));
              if (CameraActivityIot_new.TickCountReadyData > 4)
              {
                CameraActivityIot_new.mBluetoothService.write("BAD\n".getBytes());
              }
              if (CameraActivityIot_new.TickCountReadyData > 10) {
                this.activity.CloseDataTransfer();
              }
            }
          }
          else
          {
            if (CameraActivityIot_new.mBluetoothService.getState() == AppConstants.STATE_CONNECTED)
            {
              // The tick that takes the counter from 4 to 5 resets it to 1 and advances
              // TickCountReadyDataCamera, which also wraps from 4 to 1.
              CameraActivityIot_new.TickCountReadyData += 1;
              if (CameraActivityIot_new.TickCountReadyData > 4)
              {
                CameraActivityIot_new.TickCountReadyData = 1;
                CameraActivityIot_new.TickCountReadyDataCamera += 1;
                if (CameraActivityIot_new.TickCountReadyDataCamera > 4) {
                  CameraActivityIot_new.TickCountReadyDataCamera = 1;
                }
              }
            }
            if (AppShared.AppMode == AppConstants.APPMODE_CAMERA)
            {
              Log.i("camera (ready): ", " Tick >>> " + String.valueOf(CameraActivityIot_new.TickCountReadyData) + " state >>> " + String.valueOf(CameraActivityIot_new.mBluetoothService.getState()));
              // A gap of 20 seconds or more since LastGoodTime closes the transfer, but this
              // branch still goes on to the GOOD check on the same tick.
              if (System.currentTimeMillis() - AppShared.NetworkCheckData.LastGoodTime >= 20000L) {
                this.activity.CloseDataTransfer();
              }
              // The camera counter holds 4 for one whole four-tick cycle, so GOOD goes out on four
              // ticks in a row out of every sixteen.
              if (CameraActivityIot_new.TickCountReadyDataCamera % 4 == 0)
              {
                CameraActivityIot_new.mBluetoothService.write("GOOD\n".getBytes());
              }
            }
            else if (AppShared.AppMode == AppConstants.APPMODE_REMOTE)
            {
              Log.i("remote (ready): ", " Tick >>> " + String.valueOf(CameraActivityIot_new.TickCountReadyData) + " state >>> " + String.valueOf(CameraActivityIot_new.mBluetoothService.getState()));
              if (System.currentTimeMillis() - AppShared.NetworkCheckData.LastGoodTime >= 20000L)
              {
                this.activity.CloseDataTransfer();
                return;
              }
              // The counter is 4 on one tick in each cycle, so the remote sends GOOD every fourth
              // tick.
              if (CameraActivityIot_new.TickCountReadyData % 4 == 0)
              {
                CameraActivityIot_new.mBluetoothService.write("GOOD\n".getBytes());
              }
            }
          }
        }
        catch (Exception e)
        {
          // An exception, such as a null mBluetoothService, is printed and ends the tick.
          e.printStackTrace();
        }
      }
    }
}
