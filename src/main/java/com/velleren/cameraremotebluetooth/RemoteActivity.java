/*
 * Runs the remote side. It sets AppMode to remote and starts on Bluetooth, connecting to the
 * remembered paired camera, or to one picked in a dialog, once permissions are granted. Buttons
 * and the settings list become commands through SendCommand, which uses the Wi-Fi link when it is
 * connected and Bluetooth otherwise. Answers arrive through the CommandHandler.CommandEventsRemote
 * callbacks: the camera info string fills mCameraInfo, which ShowInfo prints and BuildSettings
 * turns into settings rows, and each change answer updates one key. A Wi-Fi info answer switches
 * gConnectionMode to Wi-Fi and opens a WifiServiceIot to the address and port it gives.
 */
package com.velleren.cameraremotebluetooth;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Range;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velleren.cameraremotebluetooth.bluetooth.BluetoothServiceSync;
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
import com.velleren.cameraremotebluetooth.util.AppUtil;
import com.velleren.cameraremotebluetooth.wifi.WifiServiceIot;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The phone remote (AppMode 2): connects to a camera phone over Bluetooth, or over Wi-Fi once the
 * camera has answered the Wi-Fi info request, shows its preview and sends it commands.
 */
public class RemoteActivity extends Activity implements CommandHandler.CommandEventsRemote {

    /**
     * The last created remote screen, kept statically so RestartActivity can reach it; onDestroy
     * clears it only while it still points at that instance, so a newer screen that was already
     * created is kept.
     */
    private static RemoteActivity mRemoteActivity = null;

    // What the remote cannot work without
    private static final String[] PERMISSIONS_NEEDED = {Manifest.permission.BLUETOOTH_CONNECT};

    /**
     * Created in each onCreate and stopped in onDestroy, so a recreate builds a new one.
     */
    private BluetoothServiceSync mBluetoothService;
    /**
     * Stays null until ProcessWifiInfoResponse handles the camera's Wi-Fi answer.
     */
    private WifiServiceIot mWifiService;
    private TextView mTextState;
    private TextView mTextInfo;
    private TextView mTextMessage;
    private ImageView mImagePreview;
    /**
     * Sensor info as sent, Key@value items joined by '|'; ShowInfo turns it into 'Key: value'
     * pairs separated by two spaces.
     */
    private String mSensorInfo = "";
    /**
     * Set in onCreate when a needed permission is missing, so the permission result can restart
     * the screen once it is granted.
     */
    private boolean mPermissionsMissing = false;

    // The camera's info, Key@value pairs as CameraInformationStringForRemote gives them
    private final HashMap<String, String> mCameraInfo = new HashMap<>();

    // The settings list: a label, and the name and value of the change it sends
    private final ArrayList<String> mSettingLabels = new ArrayList<>();
    /**
     * The three lists run in parallel: index i of each describes the same row. BuildSettings
     * clears all three together and AddSetting appends to all three, so they stay the same length.
     */
    private final ArrayList<CommandName> mSettingNames = new ArrayList<>();
    private final ArrayList<String> mSettingValues = new ArrayList<>();
    private ArrayAdapter<String> mSettingsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRemoteActivity = this;
        CameraActivity.InitScreen(this);
        // The links are written from the main thread
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        // The remote always starts on Bluetooth, whatever mode an earlier screen left in these
        // shared values.
        AppShared.AppMode = AppConstants.APPMODE_REMOTE;
        AppShared.gConnectionMode = AppConstants.CONNECTION_MODE_BLUETOOTH;

        setContentView(R.layout.activity_remote);
        mTextState = findViewById(R.id.textState);
        mTextInfo = findViewById(R.id.textInfo);
        mTextMessage = findViewById(R.id.textMessage);
        mImagePreview = findViewById(R.id.imagePreview);
        // The adapter wraps mSettingLabels itself, so BuildSettings refreshes the list by changing
        // that list and calling notifyDataSetChanged.
        mSettingsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mSettingLabels);
        ListView listSettings = findViewById(R.id.listSettings);
        listSettings.setAdapter(mSettingsAdapter);
        listSettings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CommandName name = mSettingNames.get(position);
                // Preview quality rows are sent as PREVIEW commands and every other row as a
                // CAMERA_PARAM change, with the row's stored text as the value.
                SendCommand(name == CommandName.PREVIEW_INFO ? CommandType.PREVIEW : CommandType.CAMERA_PARAM, name,
                        CommandMode.REQUEST_CHANGE, mSettingValues.get(position), CommonCommandValue.CHANGE);
            }
        });

        findViewById(R.id.buttonConnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Always shows the picker because remembered is false. The picked device is saved
                // as the last connection and the screen is recreated, and the new onCreate
                // connects to it as the remembered device.
                PickPairedDevice(RemoteActivity.this, false, new DevicePicked() {
                    @Override
                    public void Picked(BluetoothDevice device) {
                        recreate();
                    }
                });
            }
        });
        findViewById(R.id.buttonCapture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendCommand(CommandType.CAMERA_ACTION, CommandName.CAMERA_ACTION_CAPTURE, CommandMode.REQUEST_ACTION, "none", CommonCommandValue.START);
            }
        });
        findViewById(R.id.buttonMode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles from the last reported mode: 'video' asks for photo, and anything else,
                // including no info yet, asks for video.
                SendCommand(CommandType.CAMERA_PARAM, CommandName.PARAM_CAPTURE_MODE, CommandMode.REQUEST_CHANGE,
                        "video".equals(mCameraInfo.get("CameraMode")) ? "photo" : "video", CommonCommandValue.CHANGE);
            }
        });
        findViewById(R.id.buttonFlash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Off, on, torch, auto, then off again
                int flash = AppUtil.IsNumeric(mCameraInfo.get("FlashMode")) ? Integer.parseInt(mCameraInfo.get("FlashMode")) : AppConstants.FLASH_MODE_NONE;
                // AUTO wraps to NONE and TORCH goes to AUTO. Every other value steps up by one,
                // including a missing or non-numeric one, which is first read as NONE.
                flash = flash == AppConstants.FLASH_MODE_AUTO ? AppConstants.FLASH_MODE_NONE : flash == AppConstants.FLASH_MODE_TORCH ? AppConstants.FLASH_MODE_AUTO : flash + 1;
                SendCommand(CommandType.CAMERA_PARAM, CommandName.PARAM_FLASH, CommandMode.REQUEST_CHANGE, String.valueOf(flash), CommonCommandValue.CHANGE);
            }
        });
        findViewById(R.id.buttonSwitch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendCommand(CommandType.CAMERA_ACTION, CommandName.CAMERA_ACTION_CHANGE_CAMERA, CommandMode.REQUEST_CHANGE, "none", CommonCommandValue.CHANGE);
            }
        });
        findViewById(R.id.buttonWifi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On Bluetooth this asks the camera for its Wi-Fi info, sending this side's device
                // name, and the answer arrives in ProcessWifiInfoResponse. On Wi-Fi it asks the
                // camera to close Wi-Fi, then falls back to Bluetooth.
                if (AppShared.gConnectionMode == AppConstants.CONNECTION_MODE_BLUETOOTH) {
                    SendCommand(CommandType.CONNECTION_INFO, CommandName.CONNECTION_INFO_NAME, CommandMode.REQUEST_VALUE,
                            mBluetoothService.DeviceName, CommonCommandValue.WIFI);
                } else {
                    SendCommand(CommandType.CONNECTION_ACTION, CommandName.CONNECTION_ACTION_CLOSE, CommandMode.REQUEST_ACTION,
                            "none", CommonCommandValue.WIFI);
                    // The close command goes out before the mode changes back, so SendCommand
                    // still picks the Wi-Fi link for it.
                    AppShared.gConnectionMode = AppConstants.CONNECTION_MODE_BLUETOOTH;
                    mWifiService.stop();
                }
            }
        });

        // The handler gets this activity as its remote receiver before any link is opened.
        CommandHandler.InitCommandHandler(null, this);
        mBluetoothService = new BluetoothServiceSync(this, AppShared.AppMode);
        // If AskPermissions reports permissions missing, connecting waits for
        // onRequestPermissionsResult to recreate the screen.
        mPermissionsMissing = !CameraActivity.AskPermissions(this, PERMISSIONS_NEEDED,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (!mPermissionsMissing) {
            // With remembered true, a saved valid address connects without a dialog.
            PickPairedDevice(this, true, new DevicePicked() {
                @Override
                public void Picked(BluetoothDevice device) {
                    mBluetoothService.connect(device);
                }
            });
        }
    }

    // The screen starts again with the permission it was missing
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Restarts only when this screen found permissions missing and every entry of
        // PERMISSIONS_NEEDED is now granted.
        if (mPermissionsMissing && CameraActivity.HasPermissions(this, PERMISSIONS_NEEDED)) {
            recreate();
        }
    }

    @Override
    protected void onDestroy() {
        if (mRemoteActivity == this) {
            mRemoteActivity = null;
        }
        // Both links are stopped here; the Wi-Fi one exists only after a Wi-Fi info answer.
        mBluetoothService.stop();
        if (mWifiService != null) {
            mWifiService.stop();
        }
        super.onDestroy();
    }

    /**
     * Recreates the open remote screen on the main thread; it connects again to the remembered
     * camera.
     */
    public static void RestartActivity() {
        CameraActivity.Recreate(mRemoteActivity);
    }

    /**
     * The device remembered under KEY_LAST_CONNECTION_BLUETOOTH when remembered is true and there
     * is one, else the one picked from the paired devices, which is remembered.
     */
    static void PickPairedDevice(Activity activity, boolean remembered, final DevicePicked picked) {
        // Without a Bluetooth adapter nothing happens and picked is never called.
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }
        String address = AppShared.gPreferences.getString(AppPreferences.KEY_LAST_CONNECTION_BLUETOOTH, "");
        // A saved address that is missing or not in valid Bluetooth form falls through to the
        // dialog, even when remembered is true.
        if (remembered && BluetoothAdapter.checkBluetoothAddress(address)) {
            picked.Picked(adapter.getRemoteDevice(address));
            return;
        }
        // The bonded set is copied into a list, so the dialog position 'which' indexes the same
        // order as the names shown.
        final ArrayList<BluetoothDevice> devices = new ArrayList<>(adapter.getBondedDevices());
        String[] names = new String[devices.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = devices.get(i).getName() + "\n" + devices.get(i).getAddress();
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.title_pick_device)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BluetoothDevice device = devices.get(which);
                        // Saving before the callback means the next remembered lookup, such as the
                        // one after recreate, finds this device.
                        AppPreferences.SavePreferenceString(AppShared.gPreferences, AppPreferences.KEY_LAST_CONNECTION_BLUETOOTH, device.getAddress());
                        picked.Picked(device);
                    }
                })
                .show();
    }

    interface DevicePicked {
        void Picked(BluetoothDevice device);
    }

    /**
     * Sends to the camera: over Wi-Fi once it is connected there, else over Bluetooth.
     */
    private void SendCommand(CommandType type, CommandName name, CommandMode mode, String value, CommonCommandValue commonValue) {
        byte[] data = Camera2Util.BuildRemoteCommand(type, name, mode, value, commonValue, ResponseCode.NONE);
        // Wi-Fi is used only when three things hold: the shared mode is Wi-Fi, the service exists,
        // and it reports STATE_CONNECTED. While Wi-Fi is still connecting, commands keep going
        // over Bluetooth.
        if (AppShared.gConnectionMode == AppConstants.CONNECTION_MODE_WIFI && mWifiService != null &&
                mWifiService.getState() == AppConstants.STATE_CONNECTED) {
            mWifiService.writeClient(data, 0, data.length);
        } else {
            Camera2Util.SendRemoteData(data, mBluetoothService);
        }
    }

    private void ShowInfo() {
        StringBuilder info = new StringBuilder();
        // Keys are printed in this fixed order; a key the camera has not sent prints as null.
        for (String key : new String[]{"CameraId", "CameraMode", "FlashMode", "ManualMode", "ISO", "ExposureTime",
                "FocusDistance", "ColorEffect", "ImageFormat", "VideoSize", "PreviewQuality"}) {
            info.append(key).append(": ").append(mCameraInfo.get(key)).append("  ");
        }
        // Sensor text such as 'Temp@12|Light@3' becomes 'Temp: 12  Light: 3' on a second line.
        mTextInfo.setText(info.append("\n").append(mSensorInfo.replace("@", ": ").replace("|", "  ")).toString());
    }

    // An answer from the camera: its new value replaces the one of its camera info key
    private void ShowAnswer(String key, CommandData data) {
        // The key is written even if it was absent, so a change answer can add a key the info
        // string lacked; the settings list is not rebuilt here.
        mCameraInfo.put(key, data.Value);
        mTextMessage.setText(key + ": " + data.Value);
        ShowInfo();
    }

    private void AddSetting(String label, CommandName name, Object value) {
        mSettingLabels.add(label);
        mSettingNames.add(name);
        // Values are stored as text, so true becomes "true" and the float 2f becomes "2.0".
        mSettingValues.add(String.valueOf(value));
    }

    // Only the values that the camera's info allows
    private void BuildSettings() {
        // All three lists are cleared first, so a new camera info message replaces the rows
        // instead of adding to them.
        mSettingLabels.clear();
        mSettingNames.clear();
        mSettingValues.clear();
        AddSetting("Manual mode on", CommandName.PARAM_MANUAL_MODE, true);
        AddSetting("Manual mode off", CommandName.PARAM_MANUAL_MODE, false);

        // A fresh CameraProperty is used only to build the ISO and exposure lists from the ranges
        // the camera sent.
        Camera2Util.CameraProperty property = Camera2Util.instance().GetNewCameraProperty();
        // String.valueOf turns a missing key into "null", which splits into one part and so adds
        // no ISO rows. '100,3200' gives the range 100 to 3200.
        String[] isoRange = String.valueOf(mCameraInfo.get("ISORange")).split(",");
        if (isoRange.length == 2) {
            property.Parameters.ISORange = new Range<>(Integer.valueOf(isoRange[0]), Integer.valueOf(isoRange[1]));
            property.BuildIsoList();
            for (Integer iso : property.Parameters.ISOList) {
                AddSetting("ISO " + iso, CommandName.PARAM_ISO, iso);
            }
        }
        String[] exposureTimes = String.valueOf(mCameraInfo.get("ExposureTimes")).split(",");
        if (exposureTimes.length == 2) {
            property.Parameters.ExposureTimes = new Range<>(Long.valueOf(exposureTimes[0]), Long.valueOf(exposureTimes[1]));
            property.BuildExposureList();
            for (int i = 0; i < property.Parameters.ExposureList.size(); i++) {
                // The label uses the ExposureList entry and the sent value uses ExposureListValues
                // at the same index, so the two lists are read in step.
                AddSetting("Exposure " + property.Parameters.ExposureList.get(i), CommandName.PARAM_EXPOSURE, property.Parameters.ExposureListValues.get(i));
            }
        }
        String minimumFocusDistance = mCameraInfo.get("MinimumFocusDistance");
        // A missing key or the text "null" counts as 0, which adds no focus rows.
        float nearest = minimumFocusDistance == null || minimumFocusDistance.equals("null") ? 0 : Float.parseFloat(minimumFocusDistance);
        // One row per whole diopter from 0 up to the nearest distance: 4.5 gives rows 0 to 4, each
        // sent as a float.
        for (int diopters = 0; nearest > 0 && diopters <= nearest; diopters++) {
            AddSetting("Focus distance " + diopters, CommandName.PARAM_FOCUS_DISTANCE, (float) diopters);
        }
        // Effects 0 to 8 are listed for every camera, labelled by
        // Camera2Util.getColorEffectString.
        for (int effect = 0; effect <= 8; effect++) {
            AddSetting("Colour effect " + Camera2Util.getColorEffectString(effect), CommandName.PARAM_COLOR_EFFECT, effect);
        }
        AddSetting("Image format jpeg", CommandName.PARAM_IMAGE_FORMAT, "jpeg");
        // The raw row appears only when RawCapability is exactly "true".
        if ("true".equals(mCameraInfo.get("RawCapability"))) {
            AddSetting("Image format raw", CommandName.PARAM_IMAGE_FORMAT, "raw");
        }
        for (String videoSize : String.valueOf(mCameraInfo.get("VideoSizes")).split(",")) {
            // Only entries containing 'x' become rows, such as '1920x1080', so the "null" from a
            // missing key is dropped.
            if (videoSize.contains("x")) {
                AddSetting("Video size " + videoSize, CommandName.PARAM_VIDEO_SIZE, videoSize);
            }
        }
        for (String quality : new String[]{"low", "medium", "high"}) {
            AddSetting("Preview quality " + quality, CommandName.PREVIEW_INFO, quality);
        }
        mSettingsAdapter.notifyDataSetChanged();
    }

    //region CommandHandler.CommandEventsRemote

    @Override
    public void ProcessCameraInfoReceived(CommandData RemoteCommandData) {
        // The whole map is replaced. Items are split on '|' and each on its first '@' only, so
        // 'A@b@c' stores 'b@c' under A, and items without '@' are skipped.
        mCameraInfo.clear();
        for (String item : RemoteCommandData.Value.split("\\|")) {
            String[] pair = item.split("@", 2);
            if (pair.length == 2) {
                mCameraInfo.put(pair[0], pair[1]);
            }
        }
        ShowInfo();
        // ShowInfo runs before BuildSettings, and both read the fresh map.
        BuildSettings();
    }

    @Override
    public void ProcessSensorInfoReceived(CommandData RemoteCommandData) {
        mSensorInfo = RemoteCommandData.Value;
        ShowInfo();
    }

    @Override
    public void ProcessPreviewReady() {
        // The bitmap is read from Camera2Util.PreviewImage, not from a command payload.
        mImagePreview.setImageBitmap(Camera2Util.PreviewImage);
    }

    @Override
    public void ProcessVideoRecordingStatus(CommandData RemoteCommandData) {
        mTextMessage.setText(RemoteCommandData.Value);
    }

    @Override
    public void ProcessWifiInfoResponse(CommandData RemoteCommandData) {
        // The value is read as ip:port. A value without ':' or with a non-numeric port throws
        // before gConnectionMode changes, so the remote stays on Bluetooth.
        try {
            String[] address = RemoteCommandData.Value.split(":");
            AppShared.gWifiInfoIp = address[0];
            AppShared.gWifiInfoPort = Integer.parseInt(address[1]);
            AppShared.gConnectionMode = AppConstants.CONNECTION_MODE_WIFI;
            // A new WifiServiceIot replaces any earlier one; SendCommand starts using it once it
            // reports STATE_CONNECTED.
            mWifiService = new WifiServiceIot(this, null, null, null, AppShared.AppMode);
            mWifiService.connect(AppShared.gWifiInfoIp, AppShared.gWifiInfoPort);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Left empty: the remote takes no action on this request or on the Wi-Fi info request below.
     */
    @Override
    public void ProcessWifiCloseRequest(CommandData RemoteCommandData) {
    }

    @Override
    public void ProcessWifiInfoRequest(CommandData RemoteCommandData) {
    }

    @Override
    public void ProcessStateChange(CommandData RemoteCommandData) {
        // The state and the connected device name both go to the same line, so whichever arrives
        // later is shown.
        mTextState.setText(RemoteCommandData.Value);
    }

    @Override
    public void ProcessConnectedDeviceName(CommandData RemoteCommandData) {
        mTextState.setText(RemoteCommandData.Value);
    }

    @Override
    public void ProcessMessage(CommandData RemoteCommandData) {
        mTextMessage.setText(RemoteCommandData.Value);
    }

    @Override
    public void ProcessCameraModeChange(CommandData RemoteCommandData) {
        ShowAnswer("CameraMode", RemoteCommandData);
    }

    @Override
    public void ProcessManualModeChange(CommandData RemoteCommandData) {
        ShowAnswer("ManualMode", RemoteCommandData);
    }

    @Override
    public void ProcessImageFormatChange(CommandData RemoteCommandData) {
        ShowAnswer("ImageFormat", RemoteCommandData);
    }

    @Override
    public void ProcessVideoSizeChange(CommandData RemoteCommandData) {
        ShowAnswer("VideoSize", RemoteCommandData);
    }

    @Override
    public void ProcessIsoChange(CommandData RemoteCommandData) {
        ShowAnswer("ISO", RemoteCommandData);
    }

    @Override
    public void ProcessExposureChange(CommandData RemoteCommandData) {
        ShowAnswer("ExposureTime", RemoteCommandData);
    }

    @Override
    public void ProcessFocusDistanceChange(CommandData RemoteCommandData) {
        ShowAnswer("FocusDistance", RemoteCommandData);
    }

    @Override
    public void ProcessColorEffectChange(CommandData RemoteCommandData) {
        ShowAnswer("ColorEffect", RemoteCommandData);
    }

    @Override
    public void ProcessFlashModeChange(CommandData RemoteCommandData) {
        ShowAnswer("FlashMode", RemoteCommandData);
    }

    @Override
    public void ProcessCaptureAction(CommandData RemoteCommandData) {
        mTextMessage.setText(getString(R.string.button_capture) + ": " + RemoteCommandData.Value);
    }

    @Override
    public void ProcessPreviewQualityChanged(CommandData RemoteCommandData) {
        // An empty value leaves the shown and stored preview quality unchanged.
        if (RemoteCommandData.Value.length() > 0) {
            ShowAnswer("PreviewQuality", RemoteCommandData);
        }
    }

    @Override
    public void ProcessChangeCamera() {
    }

    @Override
    public void ProcessChangeDisplayMode() {
    }

    //endregion
}
