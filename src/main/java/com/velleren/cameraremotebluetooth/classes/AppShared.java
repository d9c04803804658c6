/*
 * Holds process-wide state as public static fields that other classes read and write directly.
 * This covers the current Activity and Context, cached preferences, Bluetooth objects, app, camera
 * and IoT remote settings, storage folder names and Wi-Fi addresses. There are no setters or
 * initialisation methods, so order matters: gPreferences stays null until
 * AppPreferences.GetAppSharedPreferences runs, while gRootFolder is fixed once when the class
 * first loads. A set of FileFilter instances decides which files appear in image, video, GPS and
 * general lists by lowercase extension.
 */
package com.velleren.cameraremotebluetooth.classes;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.view.Display;

import androidx.documentfile.provider.DocumentFile;

import com.velleren.cameraremotebluetooth.bluetooth.BluetoothServiceSync;
import com.velleren.cameraremotebluetooth.handlers.CommandHandler;
import com.velleren.cameraremotebluetooth.util.AppTimer;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AppShared {


    public static final int MESSAGE_WIFI_NAME = 6;

    /**
     * MESSAGE_RESTART_SERVICES_REQUEST repeats AppConstants' value 102 in a separate field.
     */
    public static final int MESSAGE_WIFI_INFO_REQUEST = 101;
    public static final int MESSAGE_RESTART_SERVICES_REQUEST = 102;

    /**
     * Same UUID values as AppConstants.MY_UUID and AppConstants.IOT_UUID, held in separate fields.
     */
    public static final UUID MY_UUID = UUID.fromString("70ABD09F-28EF-478E-A52B-BE0BFE2CF82B");
    public static final UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static final String WIFI_NAME = "wifi_name";

    public static final String PREF_USER_FOLDER_KEY = "pref_user_folder_key";

    /**
     * The only non-static field, so it exists per AppShared instance and cannot be reached through
     * the class name like every other field here.
     */
    public BluetoothServiceSync gBluetoothService = null;
    public static boolean SerialTesting = false;

    public static Activity gActivity;
    public static Context gContext;
    public static Display gDisplay;
    public static Resources gResources;
    /**
     * Filled lazily by AppPreferences.GetAppSharedPreferences and null until that first call.
     */
    public static SharedPreferences gPreferences;

    public static CommandHandler.CommandEvents gCommandEvents;
    public static CommandHandler.CommandEventsRemote gCommandEventsRemote;

    public static int gConnectionMode = AppConstants.CONNECTION_MODE_BLUETOOTH;

    /**
     * Because AppData.ReadyData is an inner class, creating one needs an enclosing AppData such as
     * this, as in gAppData.new ReadyData().
     */
    public static AppData gAppData = new AppData();

    public static String IotRemoteDisplayType = "ST7789";
    public static int IotRemoteMode = 0;
    public static int IotPreviewSize = 0;
    public static android.graphics.Point RemotePreviewSize = new Point(96, 64);
    public static int RemotePreviewDataSendSize = 192;
    public static int IotRemoteColorMode = 1;
    public static boolean IotReadyToSendNewFrame = true;
    public static boolean IotJpegData = false;
    public static boolean IotErrorCompensation = false;

    public static int gDegrees = 0;
    /**
     * The last angle from the screen's OrientationEventListener, 0 until it reports.
     */
    public static int gOrientation = 0;
    public static int gRotation = 1;
    public static int DisplayOrientation = 0;
    public static boolean gDeviceUpsideDown = false;

    /**
     * Computed once at class load from the external storage directory; its folder name is typed
     * again in gRootFolderName, so renaming one leaves the other unchanged.
     */
    public static String gRootFolder = Environment.getExternalStorageDirectory().toString()+"/cameraremote/";
    public static String gRootFolderName = "cameraremote";
    public static File gRootDirectory = null;
    public static String gImageFolderName = "images";
    public static String gVideoFolderName = "videos";
    public static String gTempFolderName = "temp";
    public static String gRecordFolderName = "records";
    public static String gThumbFolderName = "thumb";
    public static String gVideoFilePath = "";

    public static String PrefUserFolder = "";

    public static String SelectedFilePath = "";
    public static String SelectedGpsPath = "";
    public static DocumentFile gLastDocumentFile = null;
    public static DocumentFile gCurrentDocumentFile = null;
    public static DocumentFile gCurrentGpsFile = null;
    public static DocumentFile gCurrentRecordingFolder = null;
    public static Uri gLastDocumentFileUri = null;

    public static DocumentFile gLastRequestedFile = null;

    /**
     * One formatter shared by all callers; SimpleDateFormat keeps internal state while formatting,
     * so it must be used from one thread at a time.
     */
    public static SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static boolean gDataProcessing = false;

    /**
     * Starts as APPMODE_NONE; CameraMode, VideoStatus and FlashMode below likewise start from
     * AppConstants defaults for photo, no video and no flash.
     */
    public static int AppMode = AppConstants.APPMODE_NONE;

    public static int CameraMode = AppConstants.CAMERA_MODE_PHOTO;
    public static int VideoStatus = AppConstants.VIDEO_STATUS_NONE;
    public static int FlashMode = AppConstants.FLASH_MODE_NONE;
    public static String CameraId = "na";
    /**
     * Defaults to the medium preview width, 480.
     */
    public static int PreviewFrameSize = AppConstants.PREVIEW_WIDTH_MEDIUM;

    /**
     * Starts equal to AppConstants.EFFECT_NONE; ColorEffectList stays null until assigned, so
     * readers must check it for null.
     */
    public static String ColorEffectCurrent = "none";
    public static List<String> ColorEffectList = null;

    public static boolean CompressData = false;
    public static boolean CameraExtraPropSent = false;

    public static boolean FlipRemotePreview = false;

    public static boolean VideoHiSpeed = false;

    public static boolean EnableErrorLogTextFile = true;

    //region Bluetooth Services

    // Name of the connected device
    public static String ConnectedDeviceName = null;
    /**
     * Null until assigned.
     */
    public static BluetoothDevice ConnectedDevice = null;

    // Local Bluetooth adapter
    public static BluetoothAdapter gBluetoothAdapter = null;
    // Member object for the services
    public static ArrayList<BluetoothServiceSync> gBluetoothList = new ArrayList<BluetoothServiceSync>();

    //endregion

    public static FileFilter ImageListFilterFile = new FileFilter() {
        // Rejects files that do not exist and any file whose check throws; the name is lowercased
        // first, so "Photo.JPG" matches ".jpg". Unlike ImageListFilter below, directories are
        // rejected, so only image files pass.
        public boolean accept(File file) {
            boolean ret = false;

            try {
                if (file.exists()) {
                    String filePath = file.getName().toLowerCase();
                    ret = (filePath.endsWith(".jpg") || filePath.endsWith(".png") ||
                            filePath.endsWith(".gif") || filePath.endsWith(".dng"));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return ret;
        }
    };

    /**
     * Same image extensions as ImageListFilterFile but also accepts directories; .gif passes here
     * but not in ImageFileListFilter.
     */
    public static FileFilter ImageListFilter = new FileFilter() {
        public boolean accept(File file) {
            boolean ret = false;

            try {
                if (file.exists()) {
                    String filePath = file.getName().toLowerCase();
                    ret = (filePath.endsWith(".jpg") || filePath.endsWith(".png") ||
                            filePath.endsWith(".gif") || filePath.endsWith(".dng") || file.isDirectory());

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return ret;
        }
    };

    /**
     * Accepts only .mp4 files plus directories; other video extensions such as .mov pass only
     * FileListFilter.
     */
    public static FileFilter VideoListFilter = new FileFilter() {
        public boolean accept(File file) {
            boolean ret = false;

            try {
                if (file.exists()) {
                    String filePath = file.getName().toLowerCase();
                    ret = (filePath.endsWith(".mp4") || file.isDirectory());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return ret;
        }
    };

    /**
     * Broad set of document, media and archive extensions plus directories; each test is a
     * whole-suffix match, so .htm and .html need separate entries.
     */
    public static FileFilter FileListFilter = new FileFilter() {
        public boolean accept(File file) {
            boolean ret = false;

            try {
                if (file.exists()) {
                    String filePath = file.getName().toLowerCase();
                    ret = (filePath.endsWith(".jpg") || filePath.endsWith(".png") ||
                            filePath.endsWith(".gif") || filePath.endsWith(".dng") || filePath.endsWith(".mp4") ||
                            filePath.endsWith(".mp3") || filePath.endsWith(".mov") || filePath.endsWith(".avi") || filePath.endsWith(".wmv") ||
                            filePath.endsWith(".gps") || filePath.endsWith(".pdf") || filePath.endsWith(".txt") ||
                            filePath.endsWith(".htm") || filePath.endsWith(".html") || filePath.endsWith(".rtf") || filePath.endsWith(".doc") ||
                            filePath.endsWith(".xml") || filePath.endsWith(".csv") || filePath.endsWith(".docx") ||
                            filePath.endsWith(".apk") || filePath.endsWith(".xls") || filePath.endsWith(".xlsx") ||
                            filePath.endsWith(".zip") || filePath.endsWith(".gz") || filePath.endsWith(".7z") || filePath.endsWith(".rz") ||
                            filePath.endsWith(".rar") || filePath.endsWith(".tar") || file.isDirectory());

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return ret;
        }
    };

    /**
     * Accepts .mp4 alongside .gps, so video files also appear in GPS lists.
     */
    public static FileFilter GpsFileListFilter = new FileFilter() {
        public boolean accept(File file) {
            boolean ret = false;

            try {
                if (file.exists()) {
                    String filePath = file.getName().toLowerCase();
                    ret = (filePath.endsWith(".gps") || filePath.endsWith(".mp4") || file.isDirectory());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return ret;
        }
    };

    /**
     * Like ImageListFilter but without .gif.
     */
    public static FileFilter ImageFileListFilter = new FileFilter() {
        public boolean accept(File file) {
            boolean ret = false;

            try {
                if (file.exists()) {
                    String filePath = file.getName().toLowerCase();
                    ret = (filePath.endsWith(".jpg") || filePath.endsWith(".png")
                            || filePath.endsWith(".dng") || file.isDirectory());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return ret;
        }
    };

    /**
     * Default address strings and port 0 stay until real values are assigned; the B pair is a
     * separate set of fields with the same defaults.
     */
    public static String gWifiInfoIp = "192.168.0.1";
    public static int gWifiInfoPort = 0;

    public static String gWifiInfoIpB = "192.168.0.1";
    public static int gWifiInfoPortB = 0;

    public static AppTimer NetworkCheckTimer;
    /**
     * Readiness data for the network check, null until created; creating it needs an AppData
     * instance such as gAppData, and the timer events field is explicitly null too.
     */
    public static AppData.ReadyData NetworkCheckData;
    public static AppTimer.TimerEvents NetworkCheckTimerEvents = null;
}
