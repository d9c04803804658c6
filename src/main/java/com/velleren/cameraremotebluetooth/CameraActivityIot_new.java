package com.velleren.cameraremotebluetooth;

import com.velleren.cameraremotebluetooth.util.AppTimer;

/**
 * CameraActivityIot under its other name, with CameraActivityIot_new$43 as its timer events.
 */
public class CameraActivityIot_new extends CameraActivityIot {

    @Override
    protected AppTimer.TimerEvents NetworkCheckEvents() {
        return new CameraActivityIot_new$43(this);
    }
}
