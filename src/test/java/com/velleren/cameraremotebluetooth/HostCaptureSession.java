package com.velleren.cameraremotebluetooth;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

/**
 * The host's capture session: it has no capture in flight, so abortCaptures has nothing to drop.
 */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
public class HostCaptureSession extends ShadowCameraCaptureSessionImpl {

    @Implementation
    protected void abortCaptures() {
    }
}
