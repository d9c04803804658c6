package com.velleren.cameraremotebluetooth;

import android.util.Log;

import com.velleren.cameraremotebluetooth.classes.AppShared;
import com.velleren.cameraremotebluetooth.util.AppTimer;

class CameraActivityIotWifi$47
  implements AppTimer.TimerEvents
{
  final CameraActivityIotWifi this$0;

  CameraActivityIotWifi$47(CameraActivityIotWifi activity)
  {
    this$0 = activity;
  }
  
  @Override
  public void TimerTick()
  {
    try
    {
      // Nothing is counted or sent unless the service state is exactly 3, so the counters pause in
      // any other state.
      if (CameraActivityIotWifi.mWifiService.getState() != 3) {
        return;
      }
      if (!AppShared.NetworkCheckData.Ready)
      {
        // This class never resets the counter when Ready changes, so the ready branch starts from
        // the count the handshake left.
        CameraActivityIotWifi.TickCountReadyData += 1;
        if (AppShared.AppMode == 1)
        {
          Log.i("camera (not ready): ", " Tick >>> " + String.valueOf(CameraActivityIotWifi.TickCountReadyData) + " state >>> " + String.valueOf(CameraActivityIotWifi.mWifiService.getState()));
          // READY is written on ticks 1 to 9. At tick 10 and on every later tick,
          // CloseDataTransfer is called.
          if (CameraActivityIotWifi.TickCountReadyData < 10)
          {
            CameraActivityIotWifi.mWifiService.getState();
            CameraActivityIotWifi.mWifiService.writeClient("READY\n".getBytes());
          }
          else
          {
            this.this$0.CloseDataTransfer();
          }
        }
        else if (AppShared.AppMode == 2)
        {
          Log.i("remote (not ready): ", " Tick >>> " + String.valueOf(CameraActivityIotWifi.TickCountReadyData) + " state >>> " + String.valueOf(CameraActivityIotWifi.mWifiService.getState()));
          // BAD is written on ticks 5 to 10. Beyond tick 10, each tick closes the transfer.
          if (CameraActivityIotWifi.TickCountReadyData > 4)
          {
            CameraActivityIotWifi.mWifiService.getState();
            CameraActivityIotWifi.mWifiService.writeClient("BAD\n".getBytes());
          }
          if (CameraActivityIotWifi.TickCountReadyData > 10) {
            this.this$0.CloseDataTransfer();
          }
        }
      }
      else
      {
        if (CameraActivityIotWifi.mWifiService.getState() == 3)
        {
          CameraActivityIotWifi.TickCountReadyData += 1;
          // TickCountReadyData cycles 1..4. TickCountReadyDataCamera steps once per cycle and also
          // wraps within 1..4.
          if (CameraActivityIotWifi.TickCountReadyData > 4)
          {
            CameraActivityIotWifi.TickCountReadyData = 1;
            CameraActivityIotWifi.TickCountReadyDataCamera += 1;
            if (CameraActivityIotWifi.TickCountReadyDataCamera > 4) {
              CameraActivityIotWifi.TickCountReadyDataCamera = 1;
            }
          }
        }
        if (AppShared.AppMode == 1)
        {
          Log.i("camera (ready): ", " Tick >>> " + String.valueOf(CameraActivityIotWifi.TickCountReadyData) + " state >>> " + String.valueOf(CameraActivityIotWifi.mWifiService.getState()));
          // Closing does not return, so this tick can still write GOOD afterwards.
          if (System.currentTimeMillis() - AppShared.NetworkCheckData.LastGoodTime >= 20000L) {
            this.this$0.CloseDataTransfer();
          }
          // The camera counter holds 4 for four straight ticks, so GOOD is written on four
          // consecutive ticks out of every 16.
          if (CameraActivityIotWifi.TickCountReadyDataCamera % 4 == 0)
          {
            CameraActivityIotWifi.mWifiService.getState();
            CameraActivityIotWifi.mWifiService.writeClient("GOOD\n".getBytes());
          }
        }
        else if (AppShared.AppMode == 2)
        {
          Log.i("remote (ready): ", " Tick >>> " + String.valueOf(CameraActivityIotWifi.TickCountReadyData) + " state >>> " + String.valueOf(CameraActivityIotWifi.mWifiService.getState()));
          if (System.currentTimeMillis() - AppShared.NetworkCheckData.LastGoodTime >= 20000L)
          {
            this.this$0.CloseDataTransfer();
            return;
          }
          // This is true once per 4-tick cycle, at the tick where the counter reaches 4.
          if (CameraActivityIotWifi.TickCountReadyData % 4 == 0)
          {
            CameraActivityIotWifi.mWifiService.getState();
            CameraActivityIotWifi.mWifiService.writeClient("GOOD\n".getBytes());
          }
        }
      }
    }
    catch (Exception e)
    {
      // Exceptions are printed and swallowed, so one failed write does not stop later ticks.
      e.printStackTrace();
    }
  }
}
