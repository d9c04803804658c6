/*
 * Runs the camera side of a remote link. onCreate sets up the shared state, the preview view and
 * the permissions, and the texture listener opens the camera once the view has a surface. The
 * opened device feeds a Camera2Session built for photo or video by AppShared.CameraMode, and the
 * session's events come back through the Camera2Session.Events methods, which turn status, sensor
 * readings and preview bitmaps into replies on the link. Commands reach the CommandEvents methods
 * from CommandHandler; most settings go through ApplyChange, which stores and saves the value,
 * then refreshes or rebuilds the session. The static mCameraActivity lets static entry points
 * reach whichever screen is open, and OpenConnection, StopConnection, WriteIot and
 * NetworkCheckEvents are the points a subclass overrides for its own link.
 */
package com.velleren.cameraremotebluetooth;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureResult;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Size;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.velleren.cameraremotebluetooth.bluetooth.BluetoothServiceSync;
import com.velleren.cameraremotebluetooth.camera2.Camera2Session;
import com.velleren.cameraremotebluetooth.camera2.Camera2Util;
import com.velleren.cameraremotebluetooth.camera2.Camera2Util.CommandData;
import com.velleren.cameraremotebluetooth.camera2.Camera2Util.CommandMode;
import com.velleren.cameraremotebluetooth.camera2.Camera2Util.CommandName;
import com.velleren.cameraremotebluetooth.camera2.Camera2Util.CommandType;
import com.velleren.cameraremotebluetooth.camera2.Camera2Util.CommonCommandValue;
import com.velleren.cameraremotebluetooth.camera2.Camera2Util.ResponseCode;
import com.velleren.cameraremotebluetooth.classes.AppConstants;
import com.velleren.cameraremotebluetooth.classes.AppPreferences;
import com.velleren.cameraremotebluetooth.classes.AppShared;
import com.velleren.cameraremotebluetooth.handlers.CommandHandler;
import com.velleren.cameraremotebluetooth.ui.AutoFitTextureView;
import com.velleren.cameraremotebluetooth.util.AppTimer;
import com.velleren.cameraremotebluetooth.util.AppUtil;
import com.velleren.cameraremotebluetooth.util.UtilNetwork;
import com.velleren.cameraremotebluetooth.wifi.WifiServiceIot;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The camera for a phone remote (AppMode 1), and the base of the IoT camera screens. It opens the
 * camera, keeps a Camera2Session in the mode AppShared.CameraMode gives, runs the commands that
 * CommandHandler routes to the camera side and answers them over its link.
 */
public class CameraActivity extends Activity implements Camera2Session.Events, CommandHandler.CommandEvents {

    /**
     * The camera screen that is open, whichever class it is; the static calls of the engines act
     * on it.
     */
    protected static CameraActivity mCameraActivity = null;

    /**
     * The Wi-Fi link of the open camera screen: the phone link's server, or the IoT client.
     */
    public static WifiServiceIot mWifiService = null;

    // What the camera screens cannot work without
    private static final String[] PERMISSIONS_NEEDED = {Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT};

    /**
     * The tick counters of CameraActivityIot's network check timer; as statics they keep their
     * counts across a recreate of the screen.
     */
    public static int TickCountReadyData = 0;
    public static int TickCountReadyDataCamera = 0;

    protected AutoFitTextureView mTextureView;
    protected TextView mTextStatus;
    protected BluetoothServiceSync mBluetoothServiceSync;
    protected CameraManager mCameraManager;
    protected CameraDevice mCameraDevice;
    protected Camera2Util.CameraProperty mCameraProperty;
    protected Camera2Session mCamera2Session;
    private OrientationEventListener mOrientationListener;
    /**
     * NewSensorInfo sends a reading only when its text differs from this one.
     */
    private String mLastSensorInfo = "";
    /**
     * Set once ProcessStateChange has sent the camera info on connect; mFrameRunnable sends
     * nothing before it, so on the phone link the info always comes before any frame.
     */
    private boolean mCameraInfoSent = false;
    /**
     * Records that onCreate held back OpenConnection, so onRequestPermissionsResult recreates the
     * screen only in that case.
     */
    private boolean mPermissionsMissing = false;

    /**
     * The main-thread handler; CameraActivityIot hands it to its Bluetooth service, mFrameRunnable
     * is posted on it, and onDestroy clears everything queued on it.
     */
    protected final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A request that comes while AppShared.IotReadyToSendNewFrame is false is dropped, not
            // kept for later.
            if (msg.what == AppConstants.MESSAGE_PREVIEW_REQUEST && AppShared.IotReadyToSendNewFrame) {
                SendPreviewFrame();
            }
        }
    };

    // The phone link's frames: one every FR_DEFAULT ms while a remote is connected, after the
    // camera's info
    private final Runnable mFrameRunnable = new Runnable() {
        @Override
        public void run() {
            // The frame is skipped while disconnected, but the repost below does not depend on
            // these checks, so frames resume by themselves after a reconnect.
            if (mCameraInfoSent && IsConnected()) {
                SendPreviewFrame();
            }
            // Reposting from inside run keeps a single chain alive; onDestroy's
            // removeCallbacksAndMessages is what ends it.
            mHandler.postDelayed(this, AppConstants.FR_DEFAULT);
        }
    };

    /**
     * What every screen's onCreate does first: the shared state, the preferences and the app's
     * folders.
     */
    static void InitScreen(Activity activity) {
        // These statics must be set before the preferences load and the folders are made, since
        // both run with the shared state already in place.
        AppShared.gActivity = activity;
        AppShared.gContext = activity;
        AppShared.gResources = activity.getResources();
        AppShared.gDisplay = activity.getWindowManager().getDefaultDisplay();
        AppPreferences.LoadPreferenceSettings(activity);
        AppUtil.CheckAndCreateAppFolders();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else so static entry points such as RestartCameraSession reach this
        // screen.
        mCameraActivity = this;
        InitScreen(this);
        // The links are written from the main thread
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

        setContentView(R.layout.activity_camera);
        mTextStatus = findViewById(R.id.textStatus);
        mTextureView = findViewById(R.id.textureView);

        // Registers this screen as the receiver of camera-side commands; CommandHandler calls the
        // CommandEvents methods below.
        CommandHandler.InitCommandHandler(this, null);

        mOrientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                // ORIENTATION_UNKNOWN is skipped, so AppShared.gOrientation keeps the last real
                // angle while the device lies flat.
                if (orientation != ORIENTATION_UNKNOWN) {
                    AppShared.gOrientation = orientation;
                }
            }
        };
        mOrientationListener.enable();

        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The camera opens only here, once the surface exists, with the surface size in
                // pixels.
                OpenCamera(width, height);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the view release the surface texture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
        // A touch on the preview focuses and meters there
        mTextureView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Acts only when the finger lifts; returning true below consumes the whole gesture
                // either way.
                if (event.getAction() == MotionEvent.ACTION_UP && mCamera2Session != null) {
                    try {
                        // The session gets the touch point together with the view's size.
                        mCamera2Session.SetFocusArea(event.getX(), event.getY(), view.getWidth(), view.getHeight());
                        mCamera2Session.UpdateFocusMetering();
                        // The new focus and metering take effect only when the repeating request
                        // is set again on the session's shared capture session.
                        Camera2Session.mCaptureSession.setRepeatingRequest(Camera2Session.mRequest, Camera2Session.mCaptureCallbackPreview, null);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }
        });
        // RECORD_AUDIO and WRITE_EXTERNAL_STORAGE are asked for too, but only the two in
        // PERMISSIONS_NEEDED decide whether the link opens now.
        mPermissionsMissing = !AskPermissions(this, PERMISSIONS_NEEDED,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (!mPermissionsMissing) {
            // Without them the link stays closed until onRequestPermissionsResult recreates the
            // screen.
            OpenConnection();
        }
    }

    /**
     * Asks for a screen's runtime permissions; true when the needed ones are granted already.
     * Bluetooth's needs asking from Android 12 on.
     */
    static boolean AskPermissions(Activity activity, String[] needed, String... others) {
        // The needed permissions first, then the extras, all in one request with the general
        // request code.
        ArrayList<String> permissions = new ArrayList<>(Arrays.asList(needed));
        permissions.addAll(Arrays.asList(others));
        // requestPermissions returns at once and the user's answer comes later in
        // onRequestPermissionsResult, so the result here reflects only what was granted before the
        // call.
        activity.requestPermissions(permissions.toArray(new String[0]), AppConstants.PermissionRequestCodeGeneral);
        return HasPermissions(activity, needed);
    }

    static boolean HasPermissions(Activity activity, String[] needed) {
        // Starts true, so an empty list counts as granted; each permission is ANDed in.
        boolean granted = true;
        for (String permission : needed) {
            // BLUETOOTH_CONNECT counts as granted below API 31, where it is not a runtime
            // permission; on API 30 a failed check for it still leaves granted true.
            granted &= activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED ||
                    (permission.equals(Manifest.permission.BLUETOOTH_CONNECT) && Build.VERSION.SDK_INT < Build.VERSION_CODES.S);
        }
        return granted;
    }

    // The screen starts again with the permissions it was missing
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a screen that held back its link reacts, and only once every needed permission is
        // there; recreate runs onCreate again, which then opens the link.
        if (mPermissionsMissing && HasPermissions(this, PERMISSIONS_NEEDED)) {
            recreate();
        }
    }

    @Override
    protected void onDestroy() {
        // A newer screen may already have replaced the static; clearing it only when it is still
        // this one keeps the newer screen reachable.
        if (mCameraActivity == this) {
            mCameraActivity = null;
        }
        // null removes every callback and message, which ends mFrameRunnable's reposting loop.
        mHandler.removeCallbacksAndMessages(null);
        mOrientationListener.disable();
        // The network check timer and the link stop first, then the session and the device.
        CloseDataTransfer();
        CloseCamera();
        super.onDestroy();
    }

    //region Links

    /**
     * The phone link: listens for a remote over Bluetooth.
     */
    protected void OpenConnection() {
        // These shared modes steer the rest of the screen: APPMODE_CAMERA lets SendCommand send at
        // all and makes NewFrameImage use the phone frame format.
        AppShared.AppMode = AppConstants.APPMODE_CAMERA;
        AppShared.gConnectionMode = AppConstants.CONNECTION_MODE_BLUETOOTH;
        mBluetoothServiceSync = new BluetoothServiceSync(this, AppShared.AppMode);
        // Without Bluetooth the service is made but not started; the frame loop below starts
        // anyway and sends nothing while IsConnected is false.
        if (UtilNetwork.IsBluetoothAvailable()) {
            mBluetoothServiceSync.start();
        }
        // Starts the phone frame loop; a subclass that overrides OpenConnection without calling
        // this has no loop.
        mHandler.postDelayed(mFrameRunnable, AppConstants.FR_DEFAULT);
    }

    protected void StopConnection() {
        // The Bluetooth service is stopped but kept, while the Wi-Fi service is stopped and
        // dropped, so the next ProcessWifiInfoRequest makes a new one.
        if (mBluetoothServiceSync != null) {
            mBluetoothServiceSync.stop();
        }
        if (mWifiService != null) {
            mWifiService.stop();
            mWifiService = null;
        }
    }

    protected boolean IsConnected() {
        // True when either link reports STATE_CONNECTED.
        return (mBluetoothServiceSync != null && mBluetoothServiceSync.getState() == AppConstants.STATE_CONNECTED) ||
                (mWifiService != null && mWifiService.getState() == AppConstants.STATE_CONNECTED);
    }

    /**
     * Sends to the phone remote: over Wi-Fi once it is connected there, else over Bluetooth.
     */
    protected void SendCommand(byte[] data) {
        // Every response built in this class passes through here, so in any mode other than
        // APPMODE_CAMERA none of them is sent.
        if (AppShared.AppMode != AppConstants.APPMODE_CAMERA) {
            return;
        }
        // Wi-Fi is used only when the mode says Wi-Fi and that service is actually connected;
        // otherwise the data goes over Bluetooth.
        if (AppShared.gConnectionMode == AppConstants.CONNECTION_MODE_WIFI && mWifiService != null &&
                mWifiService.getState() == AppConstants.STATE_CONNECTED) {
            Camera2Util.SendRemoteData(data, mWifiService);
        } else {
            Camera2Util.SendRemoteData(data, mBluetoothServiceSync);
        }
    }

    protected void SendResponse(CommandType type, CommandName name, CommandMode mode, String value) {
        // Every response carries CommonCommandValue.NONE and ResponseCode.OK.
        SendCommand(Camera2Util.BuildRemoteCommand(type, name, mode, value, CommonCommandValue.NONE, ResponseCode.OK));
    }

    protected void SendCameraInfo() {
        // Null until OpenCamera has loaded the properties, so a connect before the camera opens
        // sends nothing here; onOpened sends the info later if a link is up by then.
        if (mCameraProperty != null) {
            SendResponse(CommandType.CAMERA_INFO, CommandName.CAMERA_INFO, CommandMode.RESPONSE_VALUES_LIST,
                    mCameraProperty.CameraInformationStringForRemote());
        }
    }

    /**
     * The IoT screens' events for AppShared.NetworkCheckTimer; the phone link has none.
     */
    protected AppTimer.TimerEvents NetworkCheckEvents() {
        // Returning null means ProcessStateChange starts no network check timer.
        return null;
    }

    /**
     * Writes frame bytes to the IoT remote; flush marks the last chunk of a frame.
     */
    protected void WriteIot(byte[] data, int off, int len, boolean flush) {
    }

    /**
     * Stops AppShared.NetworkCheckTimer and the screen's link.
     */
    public void CloseDataTransfer() {
        // The timer is stopped but left in AppShared; ProcessStateChange stops any old one again
        // before making a new one.
        if (AppShared.NetworkCheckTimer != null) {
            AppShared.NetworkCheckTimer.Stop();
        }
        StopConnection();
    }

    //endregion

    //region Camera

    protected void OpenCamera(int width, int height) {
        try {
            mCameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            String[] ids = mCameraManager.getCameraIdList();
            // A saved CameraId that this device does not list falls back to the first camera the
            // manager lists.
            if (!Arrays.asList(ids).contains(AppShared.CameraId)) {
                AppShared.CameraId = ids[0];
            }
            // A new property object on each open, so switching cameras loads the new camera's
            // parameters and preferences.
            mCameraProperty = Camera2Util.instance().GetNewCameraProperty();
            mCameraProperty.LoadParams(mCameraManager, AppShared.CameraId, width, height);
            // The shared mode overrides whatever mode the preferences loaded, so the session
            // matches AppShared.CameraMode.
            mCameraProperty.Preferences.CameraMode = AppShared.CameraMode == AppConstants.CAMERA_MODE_VIDEO ? "video" : "photo";
            // With a null handler the callbacks run on the calling thread's looper.
            mCameraManager.openCamera(AppShared.CameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    mCameraDevice = camera;
                    StartCameraSession();
                    // The info goes out here only when a link is already up; otherwise
                    // ProcessStateChange sends it on connect.
                    if (IsConnected()) {
                        SendCameraInfo();
                    }
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // The device is closed and dropped, and StartCameraSession then returns early
                    // until the camera opens again.
                    camera.close();
                    mCameraDevice = null;
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    camera.close();
                    mCameraDevice = null;
                    ShowStatus("Camera error " + error);
                }
            }, null);
        } catch (Exception e) {
            // Any failure here, such as openCamera throwing for a missing camera permission, ends
            // in a status line only.
            e.printStackTrace();
            ShowStatus("Unable to open the camera.");
        }
    }

    protected void StartCameraSession() {
        // Called from onOpened, RestartCameraSession and ApplyChange; without an open device
        // nothing is built.
        if (mCameraDevice == null) {
            return;
        }
        // PreviewSize is stored as a string and turned into a Size by Camera2Util.
        Size previewSize = Camera2Util.StringToSize(mCameraProperty.Preferences.PreviewSize);
        if (AppShared.CameraMode == AppConstants.CAMERA_MODE_VIDEO) {
            // Video: the preview size fills both size slots.
            mCamera2Session = new Camera2Session(this, mCameraProperty, mCameraDevice, mTextureView, null,
                    previewSize, previewSize, null, this);
        } else {
            // Photo: the picture size, the preview size, the camera's raw size and the preview
            // size again.
            mCamera2Session = new Camera2Session(this, mCameraProperty, mCameraDevice, mTextureView, null,
                    Camera2Util.StringToSize(mCameraProperty.Preferences.PictureSize), previewSize,
                    mCameraProperty.Parameters.RawSize, previewSize, null, this);
        }
    }

    protected void CloseCameraSession() {
        if (mCamera2Session == null) {
            return;
        }
        // Closes by the current CameraMode, so CameraMode must still hold the session's mode when
        // this runs, as ApplyChange keeps for PARAM_CAPTURE_MODE.
        if (AppShared.CameraMode == AppConstants.CAMERA_MODE_VIDEO) {
            mCamera2Session.CloseVideoSession();
        } else {
            mCamera2Session.ClosePhotoSession();
        }
        // Dropped so previews, touches and capture commands do nothing until a new session is
        // started.
        mCamera2Session = null;
    }

    protected void CloseCamera() {
        // The session closes first, then the device it runs on.
        CloseCameraSession();
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
    }

    /**
     * Closes the session of the open camera screen and makes the one for the current CameraMode.
     */
    public static void RestartCameraSession() {
        // Read once into a local, since onDestroy may clear the static meanwhile.
        CameraActivity activity = mCameraActivity;
        if (activity != null) {
            // Close, then start, so the new session follows the current AppShared.CameraMode.
            activity.CloseCameraSession();
            activity.StartCameraSession();
        }
    }

    /**
     * Recreates the open camera screen on the main thread; it connects again.
     */
    public static void RestartActivity() {
        Recreate(mCameraActivity);
    }

    static void Recreate(final Activity activity) {
        if (activity != null) {
            // runOnUiThread lets this be called from any thread; the check inside skips a screen
            // that is finishing or destroyed by the time the task runs.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        activity.recreate();
                    }
                }
            });
        }
    }

    /**
     * An IoT remote asked for a frame.
     */
    public static void NewPreviewFrameRequested() {
        CameraActivity activity = mCameraActivity;
        if (activity != null) {
            activity.SendPreviewFrame();
        }
    }

    /**
     * Takes the preview's bitmap through the session, which raises NewFrameImage.
     */
    protected void SendPreviewFrame() {
        // Needs both a session and the loaded properties; before the camera opens nothing is sent.
        if (mCamera2Session == null || mCameraProperty == null) {
            return;
        }
        Size previewSize = Camera2Util.StringToSize(mCameraProperty.Preferences.PreviewSize);
        // Reads what the texture view shows at the preview size; a preview size of 640 by 480
        // gives a 640 by 480 bitmap whatever the view's own size.
        Bitmap bitmap = mTextureView.getBitmap(previewSize.getWidth(), previewSize.getHeight());
        if (bitmap != null) {
            // The session hands the bitmap back through NewFrameImage, which picks the link's
            // format.
            mCamera2Session.getBitmap(bitmap);
        }
    }

    // The phone link's frame: its header line, then the JPEG
    private void SendPhoneFrame(Bitmap bitmap) {
        // The bitmap is scaled to the size Camera2Util picks for the remote and left in
        // Camera2Util.PreviewImage; PreparePreviewDataToSend takes only the quality.
        int[] size = Camera2Util.GetOptimalScaledSizeToSendRemote(bitmap.getWidth(), bitmap.getHeight());
        Camera2Util.PreviewImage = Camera2Util.GetScaledBitmap2(bitmap, size[0], size[1]);
        byte[] data = Camera2Util.PreparePreviewDataToSend(mCameraProperty.Preferences.PreviewQuality);
        // No data means no header either, so the remote never gets a header without its bytes.
        if (data == null) {
            return;
        }
        // A 12000-byte frame of 320 by 240 gives the header
        // DataLength@12000|PreviewWidth@320|PreviewHeight@240|.
        SendResponse(CommandType.PREVIEW, CommandName.PREVIEW_INFO, CommandMode.RESPONSE_VALUES_LIST,
                "DataLength@" + data.length + "|PreviewWidth@" + Camera2Util.PreviewWidth + "|PreviewHeight@" + Camera2Util.PreviewHeight + "|");
        // The JPEG bytes follow their header on the same link.
        SendCommand(data);
    }

    // The IoT remote's frame: the line preview:<length>:<width>:<height>, then the frame bytes in
    // the display's format, in chunks of RemotePreviewDataSendSize with the last one flushed
    private void SendIotFrame(Bitmap bitmap) {
        // The larger ratio makes the frame cover the remote's screen in both directions; a 640 by
        // 480 bitmap for a 240 by 240 screen gives max(0.375, 0.5) = 0.5 and so 320 by 240.
        float scale = Math.max((float) AppShared.RemotePreviewSize.x / bitmap.getWidth(), (float) AppShared.RemotePreviewSize.y / bitmap.getHeight());
        // Math.max keeps rounding from leaving a side smaller than the screen.
        Bitmap frame = Camera2Util.GetScaledBitmap2(bitmap, Math.max(AppShared.RemotePreviewSize.x, Math.round(bitmap.getWidth() * scale)),
                Math.max(AppShared.RemotePreviewSize.y, Math.round(bitmap.getHeight() * scale)));
        // Color mode 0 is grayscale; ProcessChangeDisplayMode switches between 0 and 1.
        if (AppShared.IotRemoteColorMode == 0) {
            frame = Camera2Util.GetGrayScaledBitmap(frame);
        }
        byte[] data;
        int width;
        int height;
        // JPEG at quality 75 when the remote takes JPEG; otherwise the display type picks the raw
        // layout.
        if (AppShared.IotJpegData) {
            data = Camera2Util.GetJpegByteArray(frame, 75);
            width = frame.getWidth();
            height = frame.getHeight();
        } else if (AppShared.IotRemoteDisplayType.equalsIgnoreCase("ST7789")) {
            Bitmap rgb565 = Camera2Util.GetRgb565Bitmap(frame);
            width = rgb565.getWidth();
            height = rgb565.getHeight();
            int[] pixels = new int[width * height];
            rgb565.getPixels(pixels, 0, width, 0, 0, width, height);
            data = new byte[pixels.length * 2];
            for (int i = 0; i < pixels.length; i++) {
                // Each pixel's two bytes go to offset i * 2 in the order IntToByteArrayForST7789
                // returns them.
                System.arraycopy(Camera2Util.IntToByteArrayForST7789(pixels[i]), 0, data, i * 2, 2);
            }
        } else {
            Bitmap blackAndWhite = Camera2Util.GetBitmapForBlackAndWhite(frame, true, Camera2Session.IsVideoRecording);
            width = blackAndWhite.getWidth();
            height = blackAndWhite.getHeight();
            data = Camera2Util.GetBitmapToBlackAndWhiteData(blackAndWhite, 128);
        }
        // The length is the payload's byte count, not its pixel count, and the terminator ends the
        // line.
        byte[] line = ("preview:" + data.length + ":" + width + ":" + height + AppConstants.MSG_TERMINATOR_IOT).getBytes();
        // The header is not flushed on its own; only the last data chunk sets flush.
        WriteIot(line, 0, line.length, false);
        // 115200 bytes with a send size of 1024 make 112 full chunks and one of 512, and only that
        // last one flushes; an empty payload writes no chunks.
        for (int off = 0; off < data.length; off += AppShared.RemotePreviewDataSendSize) {
            int len = Math.min(AppShared.RemotePreviewDataSendSize, data.length - off);
            WriteIot(data, off, len, off + len >= data.length);
        }
    }

    //endregion

    //region Camera2Session.Events

    @Override
    public void MessageEvent(CommonCommandValue status, String message) {
        // Every message is shown and also forwarded to the remote as a CONNECTION_INFO message
        // with its status.
        ShowStatus(message);
        SendCommand(Camera2Util.BuildRemoteCommand(CommandType.CONNECTION_INFO, CommandName.CONNECTION_INFO_MESSAGE,
                CommandMode.MESSAGE, message, status, ResponseCode.NONE));
        // A few exact messages also answer the capture command: saved files by their names, video
        // states by the message itself.
        if (message.equals("Jpeg file saved.")) {
            SendResponse(CommandType.CAMERA_ACTION, CommandName.CAMERA_ACTION_CAPTURE, CommandMode.RESPONSE_ACTION, Camera2Session.mFile.getName());
        } else if (message.equals("Raw file saved.")) {
            SendResponse(CommandType.CAMERA_ACTION, CommandName.CAMERA_ACTION_CAPTURE, CommandMode.RESPONSE_ACTION, Camera2Session.mFileRaw.getName());
        } else if (message.startsWith("VIDEOSTATUS")) {
            SendResponse(CommandType.CAMERA_ACTION, CommandName.CAMERA_ACTION_CAPTURE, CommandMode.RESPONSE_ACTION, message);
        }
    }

    @Override
    public void MessageEvent(String message) {
        MessageEvent(CommonCommandValue.NONE, message);
    }

    @Override
    public void CaptureSessionConfigureFailed(CameraCaptureSession session) {
        ShowStatus("Unable to start the camera session.");
    }

    @Override
    public void CaptureFailed(CaptureFailure failure) {
        ShowStatus("Capture failed.");
    }

    @Override
    public void NewSensorInfo(int iso, long exposureTime, float focusDistance) {
        String sensorInfo = "ISO@" + iso + "|ExposureTime@" + exposureTime + "|FocusDistance@" + focusDistance + "|";
        // Repeated identical readings are not sent again.
        if (!sensorInfo.equals(mLastSensorInfo)) {
            mLastSensorInfo = sensorInfo;
            SendResponse(CommandType.CAMERA_PARAM, CommandName.SENSOR_INFO, CommandMode.RESPONSE_VALUES_LIST, sensorInfo);
        }
    }

    /**
     * A still capture ended: the preview goes on.
     */
    @Override
    public void NewCaptureResult(CaptureResult result, int state) {
        // The shared state goes back to preview whatever state was reported, then the repeating
        // request is rebuilt.
        Camera2Session.mState = Camera2Util.STATE_PREVIEW;
        if (mCamera2Session != null) {
            mCamera2Session.UpdateCaptureRequest();
        }
    }

    @Override
    public void NewFrameImage(Bitmap bitmap) {
        // AppShared.AppMode, not the screen's class, picks the format; CameraActivityIot sets
        // APPMODE_IOT.
        if (AppShared.AppMode == AppConstants.APPMODE_IOT) {
            SendIotFrame(bitmap);
        } else {
            SendPhoneFrame(bitmap);
        }
    }

    //endregion

    //region CommandHandler.CommandEvents

    @Override
    public void ProcessWifiInfoRequest(CommandData RemoteCommandData) {
        // The mode switches before the server starts; SendCommand still falls back to Bluetooth
        // until the Wi-Fi service reports connected, so the reply below goes over Bluetooth unless
        // Wi-Fi is already connected.
        AppShared.gConnectionMode = AppConstants.CONNECTION_MODE_WIFI;
        if (mWifiService == null) {
            // Made once and reused until StopConnection drops it.
            mWifiService = new WifiServiceIot(this, null, null, null, AppConstants.APPMODE_CAMERA);
        }
        // A free port and the Wi-Fi address are found now, and the command's value goes along to
        // the server.
        mWifiService.ServerStart(UtilNetwork.GetSocketFreePort(), UtilNetwork.GetWifiIpAddress2(this), RemoteCommandData.Value);
        // Answers with the server's TcpAddress and TcpPort joined by a colon.
        SendResponse(RemoteCommandData.Type, RemoteCommandData.Name, RemoteCommandData.Mode,
                mWifiService.TcpAddress + ":" + mWifiService.TcpPort);
    }

    @Override
    public void ProcessWifiCloseRequest(CommandData RemoteCommandData) {
        // SendCommand goes back to Bluetooth; the Wi-Fi service is stopped but kept, so a later
        // request reuses it.
        AppShared.gConnectionMode = AppConstants.CONNECTION_MODE_BLUETOOTH;
        if (mWifiService != null) {
            mWifiService.stop();
        }
    }

    @Override
    public void ProcessStateChange(CommandData RemoteCommandData) {
        ShowStatus(RemoteCommandData.Value);
        // Only a connect sends the info and starts the timer; any other state just shows its text.
        if (RemoteCommandData.CommonValue == CommonCommandValue.STATE_CONNECTED) {
            SendCameraInfo();
            // From here on mFrameRunnable sends frames whenever the link is connected; this class
            // never clears the flag.
            mCameraInfoSent = true;
            AppTimer.TimerEvents events = NetworkCheckEvents();
            if (events != null) {
                // A fresh ReadyData on each connect; the IoT timer reads its Ready flag and
                // LastGoodTime.
                AppShared.NetworkCheckData = AppShared.gAppData.new ReadyData();
                AppShared.NetworkCheckTimerEvents = events;
                // A timer from an earlier connect is stopped first, so only one ticks.
                if (AppShared.NetworkCheckTimer != null) {
                    AppShared.NetworkCheckTimer.Stop();
                }
                AppShared.NetworkCheckTimer = new AppTimer(1000, events);
                AppShared.NetworkCheckTimer.Start();
            }
        }
    }

    @Override
    public void ProcessConnectedDeviceName(CommandData RemoteCommandData) {
        ShowStatus(RemoteCommandData.Value);
    }

    @Override
    public void ProcessMessage(CommandData RemoteCommandData) {
        ShowStatus(RemoteCommandData.Value);
    }

    @Override
    public void ProcessCameraModeChange(CommandData RemoteCommandData) {
        ApplyChange(RemoteCommandData);
    }

    @Override
    public void ProcessManualModeChange(CommandData RemoteCommandData) {
        ApplyChange(RemoteCommandData);
    }

    @Override
    public void ProcessImageFormatChange(CommandData RemoteCommandData) {
        ApplyChange(RemoteCommandData);
    }

    @Override
    public void ProcessVideoSizeChange(CommandData RemoteCommandData) {
        ApplyChange(RemoteCommandData);
    }

    @Override
    public void ProcessIsoChange(CommandData RemoteCommandData) {
        ApplyChange(RemoteCommandData);
    }

    @Override
    public void ProcessExposureChange(CommandData RemoteCommandData) {
        ApplyChange(RemoteCommandData);
    }

    @Override
    public void ProcessFocusDistanceChange(CommandData RemoteCommandData) {
        ApplyChange(RemoteCommandData);
    }

    @Override
    public void ProcessColorEffectChange(CommandData RemoteCommandData) {
        ApplyChange(RemoteCommandData);
    }

    @Override
    public void ProcessFlashModeChange(CommandData RemoteCommandData) {
        ApplyChange(RemoteCommandData);
    }

    @Override
    public void ProcessPreviewQualityChanged(CommandData RemoteCommandData) {
        ApplyChange(RemoteCommandData);
    }

    @Override
    public void ProcessCaptureAction(CommandData RemoteCommandData) {
        // Without a session the capture command gets no answer.
        if (mCamera2Session == null) {
            return;
        }
        if (AppShared.CameraMode == AppConstants.CAMERA_MODE_VIDEO) {
            // The result comes back later through MessageEvent, which answers the capture command.
            mCamera2Session.VideoRecord();
        } else {
            mCamera2Session.CapturePhoto();
        }
    }

    @Override
    public void ProcessChangeCamera() {
        try {
            String[] ids = mCameraManager.getCameraIdList();
            // Steps to the next listed camera and wraps; with three ids and the current one at
            // index 2 this gives (2 + 1) % 3 = 0, and an id missing from the list gives indexOf -1
            // and so the first camera.
            AppShared.CameraId = ids[(Arrays.asList(ids).indexOf(AppShared.CameraId) + 1) % ids.length];
            // The whole device is closed and reopened at the last surface size, so the new
            // camera's properties load in OpenCamera.
            CloseCamera();
            OpenCamera(mCameraProperty.SurfaceWidth, mCameraProperty.SurfaceHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void ProcessChangeDisplayMode() {
        // Switches between 1 and 0; any other value becomes 1.
        AppShared.IotRemoteColorMode = AppShared.IotRemoteColorMode == 1 ? 0 : 1;
    }

    /**
     * Puts a setting into the camera's Preferences, saves it, makes the session use it and
     * answers it with its new value.
     */
    private void ApplyChange(CommandData data) {
        try {
            Camera2Util.CameraPreference preferences = mCameraProperty.Preferences;
            // Settings are kept per lens facing: each case picks the back or front key by the open
            // camera.
            boolean back = mCameraProperty.LensFacing == CameraCharacteristics.LENS_FACING_BACK;
            String pref;
            Object value;
            switch (data.Name) {
                case PARAM_CAPTURE_MODE:
                    // The session is closed while CameraMode still holds the old mode, since
                    // CloseCameraSession closes by it.
                    CloseCameraSession();
                    // Anything but video, in any letter case, means photo.
                    AppShared.CameraMode = data.Value.equalsIgnoreCase("video") ? AppConstants.CAMERA_MODE_VIDEO : AppConstants.CAMERA_MODE_PHOTO;
                    // The chained assignment stores the same value in the preferences and in
                    // value, which is then saved and echoed.
                    value = preferences.CameraMode = AppShared.CameraMode == AppConstants.CAMERA_MODE_VIDEO ? "video" : "photo";
                    pref = back ? Camera2Util.PREF_CAMERA_MODE_BACK : Camera2Util.PREF_CAMERA_MODE_FRONT;
                    break;
                case PARAM_MANUAL_MODE:
                    // parseBoolean gives false for anything but true in any case, so unexpected
                    // text turns manual mode off rather than failing.
                    value = preferences.ManualMode = Boolean.parseBoolean(data.Value);
                    pref = back ? Camera2Util.PREF_MANUAL_MODE_BACK : Camera2Util.PREF_MANUAL_MODE_FRONT;
                    break;
                case PARAM_IMAGE_FORMAT:
                    // Anything but raw means jpeg.
                    value = preferences.ImageFormat = data.Value.equalsIgnoreCase("raw") ? "raw" : "jpeg";
                    pref = back ? Camera2Util.PREF_IMAGE_FORMAT_BACK : Camera2Util.PREF_IMAGE_FORMAT_FRONT;
                    break;
                case PARAM_VIDEO_SIZE:
                    value = preferences.VideoSize = data.Value;
                    pref = back ? Camera2Util.PREF_VIDEO_SIZE_BACK : Camera2Util.PREF_VIDEO_SIZE_FRONT;
                    break;
                case PARAM_ISO:
                    // Bad number text throws here; the catch below then skips the save and the
                    // reply.
                    value = preferences.ISO = Integer.parseInt(data.Value);
                    pref = back ? Camera2Util.PREF_ISO_BACK : Camera2Util.PREF_ISO_FRONT;
                    break;
                case PARAM_EXPOSURE:
                    value = preferences.ExposureTime = Long.parseLong(data.Value);
                    pref = back ? Camera2Util.PREF_EXPOSURE_TIME_BACK : Camera2Util.PREF_EXPOSURE_TIME_FRONT;
                    break;
                case PARAM_FOCUS_DISTANCE:
                    value = preferences.FocusDistance = Float.parseFloat(data.Value);
                    pref = back ? Camera2Util.PREF_FOCUS_DISTANCE_BACK : Camera2Util.PREF_FOCUS_DISTANCE_FRONT;
                    break;
                case PARAM_COLOR_EFFECT:
                    value = preferences.ColorEffect = Integer.parseInt(data.Value);
                    pref = back ? Camera2Util.PREF_COLOR_EFFECT_BACK : Camera2Util.PREF_COLOR_EFFECT_FRONT;
                    break;
                case PARAM_FLASH:
                    // Flash goes into both the preferences and AppShared.FlashMode.
                    value = preferences.FlashMode = AppShared.FlashMode = Integer.parseInt(data.Value);
                    pref = back ? Camera2Util.PREF_FLASH_MODE_BACK : Camera2Util.PREF_FLASH_MODE_FRONT;
                    break;
                case PREVIEW_INFO:
                    value = preferences.PreviewQuality = data.Value;
                    pref = back ? Camera2Util.PREF_PREVIEW_QUALITY_BACK : Camera2Util.PREF_PREVIEW_QUALITY_FRONT;
                    break;
                default:
                    // Any other name is ignored: nothing is saved or answered.
                    return;
            }
            mCameraProperty.SavePreference(pref, value);
            // A mode change needs a new session built for that mode; other settings only refresh
            // the repeating request.
            if (data.Name == CommandName.PARAM_CAPTURE_MODE) {
                StartCameraSession();
            } else if (mCamera2Session != null) {
                mCamera2Session.UpdateCaptureRequest();
            }
            // The reply echoes the stored value, so PARAM_IMAGE_FORMAT with RAW answers raw.
            SendResponse(data.Type, data.Name, CommandMode.RESPONSE_CHANGE, String.valueOf(value));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //endregion

    protected void ShowStatus(final String text) {
        // runOnUiThread lets this be called from any thread, since the view may be touched only on
        // the main one.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTextStatus.setText(text);
            }
        });
    }
}
