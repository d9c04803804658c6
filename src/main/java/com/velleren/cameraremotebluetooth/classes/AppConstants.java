/*
 * Defines the app's shared vocabulary: integer codes for messages, connection states, modes and
 * results, string keys for camera parameters and color effects, line terminators and UUIDs. Every
 * member except PreviewFrameRate is a compile-time constant, so other classes take the values in
 * at build time and nothing here holds state. Code ranges are not disjoint across groups: several
 * groups start at 1, and values such as 5, 9 and 35 appear more than once. A code therefore only
 * has meaning together with the channel or handler it travels on.
 */
package com.velleren.cameraremotebluetooth.classes;

import java.util.UUID;

public class AppConstants {

    public static final String TOAST = "toast";
    public static final String DEVICE_NAME = "device_name";
    /**
     * Text messages end with a carriage return plus line feed, while the IoT variant below is a
     * bare line feed; a reader that splits only on \r\n never finds the end of an IoT message.
     */
    public static final String MSG_TERMINATOR = "\r\n";
    public static final String MSG_TERMINATOR_IOT = "\n";

    /**
     * Stored in AppShared.gConnectionMode, whose default of 0 selects Bluetooth.
     */
    public static final int CONNECTION_MODE_BLUETOOTH = 0;
    public static final int CONNECTION_MODE_WIFI = 1;

    /**
     * APPMODE_NONE is the starting value of AppShared.AppMode.
     */
    public static final int APPMODE_NONE = 0;
    public static final int APPMODE_CAMERA = 1;
    public static final int APPMODE_REMOTE = 2;
    public static final int APPMODE_IOT = 3;
    public static final int APPMODE_IOT_REMOTE = 4;

    /**
     * Codes 1 to 5 are reused by the MESSAGE_DIALOG_, MESSAGE_RESULT_ and
     * MESSAGE_PREVIEW_STARTED/STOPPED groups, so these can only be told apart by where they are
     * received.
     */
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    public static final int MESSAGE_TOUCH_FOCUS = 2001;

    /**
     * Shares the value 5 with MESSAGE_TOAST; Java rejects two case labels with the same constant,
     * so one switch cannot list both.
     */
    public static final int MESSAGE_CAMERA_AUTOFOCUSING = 5;
    public static final int MESSAGE_CAMERA_ZOOMING = 6;

    public static final int MESSAGE_PHOTO_TAKE = 7;
    public static final int MESSAGE_PHOTO_SAVED = 8;
    /**
     * The value 9 is also used by MESSAGE_DATA_RECEIVED and MESSAGE_RESULT_UNKNOWN.
     */
    public static final int MESSAGE_PHOTO_READY = 9;
    public static final int MESSAGE_PHOTO_TAKE_BY_CAM = 15;
    public static final int MESSAGE_PHOTO_RESULT = 14;
    public static final int MESSAGE_ERROR_PREVIEW = 10;
    public static final int MESSAGE_ERROR_CAMERA = 11;
    public static final int MESSAGE_ERROR_PHOTO = 12;

    public static final int MESSAGE_PREVIEW_REQUEST = 13;
    public static final int MESSAGE_PREVIEW_RESTART = 20;
    public static final int MESSAGE_PREVIEW_PAUSE_REQUEST = 21;
    public static final int MESSAGE_PREVIEW_STOP_REQUEST = 16;

    /**
     * Negative, unlike every other message code here, so these two cannot collide with any
     * positive code.
     */
    public static final int MESSAGE_MSG_TERMINATOR = -9999;
    public static final int MESSAGE_ACTION_CANCEL = -999;
    /**
     * Same value, 102, as AppShared.MESSAGE_RESTART_SERVICES_REQUEST; the two fields are
     * independent, so both must change together for senders using either one to still be
     * recognised.
     */
    public static final int MESSAGE_RESTART_SERVICES_REQUEST = 102;

    public static final int STATE_NONE = 0;       // we're doing nothing
    public static final int STATE_LISTEN = 1;     // now listening for incoming connections
    public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 3;  // now connected to a remote device

    public static final int REQUEST_CONNECT_DEVICE = 1;
    public static final int REQUEST_ENABLE_BT = 2;
    public static final int REQUEST_ENABLE_WIFI = 3;

    public static final int CAMERA_MODE_PHOTO = 1;
    public static final int CAMERA_MODE_VIDEO = 2;

    /**
     * Parameter key strings are matched exactly, so the hyphens and the -values suffix on the
     * SUPPORTED_ keys matter.
     */
    public static final String SUPPORTED_PREVIEW_SIZE = "preview-size-values";
    public static final String SUPPORTED_PICTURE_SIZE = "picture-size-values";
    public static final String SUPPORTED_VIDEO_SIZE = "video-size-values";
    public static final String SUPPORTED_ZOOM = "zoom-values";
    public static final String SUPPORTED_FOCUSMODE = "focus-mode";
    public static final String SUPPORTED_FLASHMODE = "flash-mode";
    public static final String PARM_PICTURE_SIZE = "picture-size";
    public static final String PARM_VIDEO_SIZE = "video-size";
    public static final String PARM_PREVIEW_SIZE = "preview-size";
    public static final String PARM_JPEG_QUALITY = "jpeg-quality";
    public static final String PARM_ZOOM = "zoom-value";
    public static final String PARM_ROTATION = "rotation";
    public static final String PARM_GPS_LATITUDE = "gps-latitude";
    public static final String PARM_GPS_LONGITUDE = "gps-longitude";
    public static final String PARM_GPS_ALTITUDE = "gps-altitude";
    public static final String PARM_GPS_TIMESTAMP = "gps-timestamp";

    /**
     * IOT_UUID holds the same value as AppShared.SERIAL_UUID, and MY_UUID the same as
     * AppShared.MY_UUID; each pair is two separate fields, so editing one does not update the
     * other.
     */
    public static final UUID IOT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static final UUID MY_UUID = UUID.fromString("70ABD09F-28EF-478E-A52B-BE0BFE2CF82B");

    public static final int MESSAGE_PHOTO_TAKE_REQUEST = 700;
    public static final int MESSAGE_VIDEO_RECORD_REQUEST = 300;
    public static final int MESSAGE_SETTINGS_REQUEST = 50;

    /**
     * Photo setting codes sit at 50 to 59, preview ones at 510 to 513 and video size and duration
     * ones at 500 to 503, with SET_VIDEOMODE the exception at 59.
     */
    public static final int MESSAGE_PICTURESIZE_REQUEST = 51;
    public static final int MESSAGE_PREVIEWQUALITY_REQUEST = 511;
    public static final int MESSAGE_PREVIEWSIZE_REQUEST = 510;
    public static final int MESSAGE_JPEGQUALITY_REQUEST = 52;
    public static final int MESSAGE_FOCUSMODE_REQUEST = 53;
    public static final int MESSAGE_FLASHMODE_REQUEST = 54;
    public static final int MESSAGE_SET_PICTURESIZE = 55;
    public static final int MESSAGE_SET_JPEGQUALITY = 56;
    public static final int MESSAGE_SET_FOCUSMODE = 57;
    public static final int MESSAGE_SET_FLASHMODE = 58;
    public static final int MESSAGE_SET_VIDEOMODE = 59;
    public static final int MESSAGE_SET_VIDEOSIZE = 500;
    public static final int MESSAGE_SET_PREVIEWQUALITY = 513;
    public static final int MESSAGE_SET_PREVIEWSIZE = 512;
    public static final int MESSAGE_SET_VIDEODURATION = 501;

    public static final int MESSAGE_COLOR_EFFECT_REQUEST = 2105;
    /**
     * Effect names are plain lowercase strings; AppShared.ColorEffectCurrent starts as the literal
     * "none", which equals EFFECT_NONE.
     */
    public static final String EFFECT_NONE = "none";
    public static final String EFFECT_MONO = "mono";
    public static final String EFFECT_SEPIA = "sepia";
    public static final String EFFECT_NEGATIVE = "negative";
    public static final String EFFECT_WHITEBOARD = "whiteboard";
    public static final String EFFECT_BLACKBOARD = "blackboard";
    public static final String EFFECT_SOLARIZE = "solarize";
    public static final String EFFECT_AQUA = "aqua";
    public static final String EFFECT_POSTERIZE = "posterize";
    public static final int MESSAGE_SET_COLOR_EFFECT = 2106;

    public static final int MESSAGE_VIDEOSIZE_REQUEST = 502;

    public static final int MESSAGE_VIDEODURATION_REQUEST = 503;

    public static final int MESSAGE_ZOOM_VALUES_REQUEST = 75;
    public static final int MESSAGE_ZOOM_SET_VALUE_REQUEST = 74;
    public static final int MESSAGE_ZOOM_SET = 73;

    /**
     * Shares 35 with MESSAGE_VIDEO_RECORD_BY_CAM below.
     */
    public static final int MESSAGE_VIDEO_SAVED = 35;

    /**
     * Not final, unlike everything else here: a single mutable process-wide value that any class
     * can change at run time, and readers see the latest assignment rather than a value fixed at
     * build time.
     */
    public static int PreviewFrameRate = 10;

    /**
     * Values 3 and 4 overlap MESSAGE_WRITE and MESSAGE_DEVICE_NAME.
     */
    public static final int MESSAGE_PREVIEW_DATA_NONE = 3;
    public static final int MESSAGE_PREVIEW_DATA_READY = 4;

    public static final int MESSAGE_VIDEO_STOP = 31;
    public static final int MESSAGE_VIDEO_RECORD = 30;
    public static final int MESSAGE_VIDEO_READY = 32;
    public static final int MESSAGE_VIDEO_RECORDING = 34;
    public static final int MESSAGE_VIDEO_RECORD_BY_CAM = 35;
    public static final int MESSAGE_VIDEO_RESULT = 36;

    /**
     * Same value as MESSAGE_PHOTO_READY.
     */
    public static final int MESSAGE_DATA_RECEIVED = 9;

    /**
     * Result codes are not contiguous: after 1 to 3, UNKNOWN jumps to 9.
     */
    public static final int MESSAGE_RESULT_GOOD = 1;
    public static final int MESSAGE_RESULT_NOTAVAILABLE = 2;
    public static final int MESSAGE_RESULT_ERROR = 3;
    public static final int MESSAGE_RESULT_UNKNOWN = 9;
    public static final int MESSAGE_VIDEO_ERROR = 33;

    public static final int MESSAGE_PREVIEW_STARTED = 1;
    public static final int MESSAGE_PREVIEW_STOPPED = 2;

    public static final int PermissionRequestCodeGeneral = 1111;

    /**
     * Evaluates to 120000.
     */
    public static final int SCREEN_DELAY = 1000 * 120;

    private static final int NOT_FOUND = -1;

    public static final int MESSAGE_EV_INFO_REQUEST = 2100;
    public static final int MESSAGE_FOCUS_INFO_REQUEST = 2101;

    public static final int MESSAGE_SET_FOCUS_POSITION = 2102;
    public static final int MESSAGE_SET_EV = 2103;

    public static final int FOCUS_BEEP_VOLUME = 50;

    /**
     * Numbered from 1, so 0 is not one of these modes.
     */
    public static final int CONTINUOUS_FOCUSMODE_NONE = 1;
    public static final int CONTINUOUS_FOCUSMODE_FAST = 2;
    public static final int CONTINUOUS_FOCUSMODE_SLOW = 3;

    /**
     * Values rise as the names slow down, from FR_FASTER at 10 to FR_VERY_SLOW at 800, with
     * FR_DEFAULT at 100 between FR_FAST and FR_SLOW.
     */
    public static final int FR_VERY_SLOW = 800;
    public static final int FR_SLOW = 250;
    public static final int FR_FAST = 50;
    public static final int FR_DEFAULT = 100;
    public static final int FR_FASTER = 10;

    /**
     * Preview control codes sit above 100000, apart from the preview request codes 13, 16, 20 and
     * 21 above.
     */
    public static final int MESSAGE_PREVIEW_PAUSE = 100002;
    public static final int MESSAGE_PREVIEW_STOP = 100003;
    public static final int MESSAGE_PREVIEW_ON = 100004;
    public static final int MESSAGE_PREVIEW_REFRESH = 100001;

    public static final int MESSAGE_CHANGECAMERA_REQUEST = 1001;

    /**
     * Dialog codes 1 to 4 overlap the connection message codes 1 to 4, so the receiving handler is
     * what distinguishes them.
     */
    public static final int MESSAGE_DIALOG_DISMISS = 1;
    public static final int MESSAGE_DIALOG_START = 2;
    public static final int MESSAGE_DIALOG_CHANGE_MESSAGE = 3;
    public static final int MESSAGE_DIALOG_CHANGE_MESSAGE_HIDE_DELAY = 4;

    public static final int VIDEO_STATUS_RECORDING = 1;
    public static final int VIDEO_STATUS_NONE = 2;

    /**
     * Candidate preview widths; AppShared.PreviewFrameSize defaults to the medium 480.
     */
    public static final int PREVIEW_WIDTH_SMALL = 320;
    public static final int PREVIEW_WIDTH_MEDIUM = 480;
    public static final int PREVIEW_WIDTH_LARGE = 1024;

    public static final int MESSAGE_SOCKET_CLOSE = 200001;

    /**
     * AUTO is -1, outside the 0 to 2 run of the others, so a range check such as mode >= 0 would
     * exclude it.
     */
    public static final int FLASH_MODE_NONE = 0;
    public static final int FLASH_MODE_ON = 1;
    public static final int FLASH_MODE_TORCH = 2;
    public static final int FLASH_MODE_AUTO = -1;

}
