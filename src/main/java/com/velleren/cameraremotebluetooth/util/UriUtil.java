package com.velleren.cameraremotebluetooth.util;

import android.os.StrictMode;

public class UriUtil {

    /**
     * Replaces the VM policy with an empty one, so a file:// URI handed to another app no longer
     * throws FileUriExposedException.
     */
    public static void DisableDeathOnFileUriException2() {
        try {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
