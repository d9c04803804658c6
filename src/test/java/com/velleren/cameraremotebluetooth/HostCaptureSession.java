package com.velleren.cameraremotebluetooth;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

/**
 * The host's capture session: it has no capture in flight, so abortCaptures has nothing to drop. It
 * keeps the repeating request last set and its callback, as the camera goes on with them.
 */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
public class HostCaptureSession extends ShadowCameraCaptureSessionImpl {

    public CaptureRequest Repeating;
    public CameraCaptureSession.CaptureCallback RepeatingCallback;

    @Implementation
    protected void abortCaptures() {
    }

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        Repeating = request;
        RepeatingCallback = callback;
        return 1;
    }
}
