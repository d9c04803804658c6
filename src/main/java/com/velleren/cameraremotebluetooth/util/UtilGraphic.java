package com.velleren.cameraremotebluetooth.util;

public class UtilGraphic {

    /**
     * True for a whole JPEG: the first length bytes of data start with FF D8 and end with FF D9.
     */
    public static boolean checkJpegData(byte[] data, int length) {
        if (data == null || length < 4 || data.length < length) {
            return false;
        }
        return (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8 &&
                (data[length - 2] & 0xFF) == 0xFF && (data[length - 1] & 0xFF) == 0xD9;
    }
}
