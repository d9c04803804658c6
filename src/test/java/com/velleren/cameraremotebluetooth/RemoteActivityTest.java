/*
 * Tests RemoteActivity, the controlling side of the link. Camera info, preview frames and answers
 * arrive over a Bluetooth socket or a Wi-Fi link and must show in the activity's views or reach
 * the command handler, and the capture button must send a request. The test plays the camera by
 * writing command lines built by Camera2Util.BuildRemoteCommand. A preview frame is sent as a
 * PREVIEW_INFO header whose DataLength gives the JPEG's byte count, followed by those bytes. The
 * Wi-Fi test joins two WifiServiceIot instances over loopback without any activity.
 */
package com.velleren.cameraremotebluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velleren.cameraremotebluetooth.bluetooth.BluetoothServiceSync;
import com.velleren.cameraremotebluetooth.camera2.Camera2Util;
import com.velleren.cameraremotebluetooth.camera2.Camera2Util.CommandMode;
import com.velleren.cameraremotebluetooth.camera2.Camera2Util.CommandName;
import com.velleren.cameraremotebluetooth.camera2.Camera2Util.CommandType;
import com.velleren.cameraremotebluetooth.camera2.Camera2Util.CommonCommandValue;
import com.velleren.cameraremotebluetooth.camera2.Camera2Util.ResponseCode;
import com.velleren.cameraremotebluetooth.classes.AppConstants;
import com.velleren.cameraremotebluetooth.classes.AppPreferences;
import com.velleren.cameraremotebluetooth.classes.AppShared;
import com.velleren.cameraremotebluetooth.handlers.CommandHandler;
import com.velleren.cameraremotebluetooth.wifi.WifiServiceIot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteActivityTest {

    /**
     * Key@value pairs ended by "|", with lists separated by commas. The ranges here bound the
     * settings list: ISO 100 to 400, exposure 1000000 to 10000000 ns (1/1000 to 1/100 sec),
     * minimum focus distance 2.5, no raw.
     */
    private static final String CAMERA_INFO = "HardwareLevel@1|ManualSensor@true|RawCapability@false|FlashAvailable@true|" +
            "MinimumFocusDistance@2.5|CameraId@0|LensFacing@1|ManualMode@false|VideoSize@1280x720|FlashMode@0|ISO@400|" +
            "ExposureTime@4000000|FocusDistance@0.0|ColorEffect@0|CameraMode@photo|ImageFormat@jpeg|ISORange@100,400|" +
            "ExposureTimes@1000000,10000000|PreviewQuality@low|VideoSizes@1280x720,640x480|";

    private ActivityController<RemoteActivity> mController;

    @Before
    public void setUp() {
        TestHost.Reset();
    }

    @After
    public void tearDown() {
        // The Wi-Fi test never opens an activity, so there may be nothing to destroy.
        if (mController != null) {
            mController.destroy();
        }
    }

    private RemoteActivity Open() {
        // setup() takes the activity through create, start and resume, so it starts connecting at
        // once.
        mController = Robolectric.buildActivity(RemoteActivity.class).setup();
        return mController.get();
    }

    private static byte[] Line(CommandType type, CommandName name, CommandMode mode, String value) {
        return Camera2Util.BuildRemoteCommand(type, name, mode, value, CommonCommandValue.NONE, ResponseCode.NONE);
    }

    private static byte[] Jpeg(int width, int height) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        return jpeg.toByteArray();
    }

    private static byte[] FrameHeader(byte[] jpeg, int width, int height) {
        // For a 64x48 frame the value reads DataLength@n|PreviewWidth@64|PreviewHeight@48|, where
        // n is the JPEG's length.
        return Line(CommandType.PREVIEW, CommandName.PREVIEW_INFO, CommandMode.RESPONSE_VALUES_LIST,
                "DataLength@" + jpeg.length + "|PreviewWidth@" + width + "|PreviewHeight@" + height + "|");
    }

    @Test
    public void cameraInfoFrameAndAnswerShowAndTheCaptureButtonSends() throws Exception {
        // Saving the paired device's address as the last Bluetooth connection makes the activity
        // connect to it as soon as it opens.
        AppPreferences.SavePreferenceString(AppPreferences.GetAppSharedPreferences(AppShared.gContext),
                AppPreferences.KEY_LAST_CONNECTION_BLUETOOTH, TestHost.PairedDevice().getAddress());
        RemoteActivity activity = Open();
        // The service and its socket are private, so they are read by reflection.
        BluetoothServiceSync service = ReflectionHelpers.getField(activity, "mBluetoothService");
        TestHost.IdleUntil(5000, () -> service.getState() == AppConstants.STATE_CONNECTED);
        BluetoothSocket socket = ReflectionHelpers.getField(service, "mSocket");
        // The feeder is what the activity reads, so writing to it plays the camera; the sink holds
        // what the activity sends.
        OutputStream camera = shadowOf(socket).getInputStreamFeeder();
        TestHost.Sink fromRemote = new TestHost.Sink(shadowOf(socket).getOutputStreamSink());

        // Info, frame header, frame bytes and a capture answer are written back to back, as one
        // stream, so the activity must split them itself.
        camera.write(Line(CommandType.CAMERA_INFO, CommandName.CAMERA_INFO, CommandMode.RESPONSE_VALUES_LIST, CAMERA_INFO));
        byte[] jpeg = Jpeg(64, 48);
        camera.write(FrameHeader(jpeg, 64, 48));
        camera.write(jpeg);
        camera.write(Line(CommandType.CAMERA_ACTION, CommandName.CAMERA_ACTION_CAPTURE, CommandMode.RESPONSE_ACTION, "img-1.jpg"));
        TextView message = activity.findViewById(R.id.textMessage);
        ImageView preview = activity.findViewById(R.id.imagePreview);
        // Both the saved file's name in the message and a drawn preview must arrive before the
        // checks run.
        TestHost.IdleUntil(5000, () -> message.getText().toString().endsWith("img-1.jpg") && preview.getDrawable() != null);
        assertTrue(((TextView) activity.findViewById(R.id.textInfo)).getText().toString().contains("ISO: 400"));
        // The drawn preview is the 64-pixel-wide frame that was sent.
        assertEquals(64, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());

        activity.findViewById(R.id.buttonCapture).performClick();
        // The capture button's request carries the START common value.
        String capture = new String(Camera2Util.BuildRemoteCommand(CommandType.CAMERA_ACTION, CommandName.CAMERA_ACTION_CAPTURE,
                CommandMode.REQUEST_ACTION, "none", CommonCommandValue.START, ResponseCode.NONE));
        // Equality, not contains: the button's request is the only thing the activity sends.
        TestHost.IdleUntil(5000, () -> fromRemote.Text().equals(capture));
    }

    @Test
    public void wifiClientGetsAFrameAndAnAnswerFromTheListeningLink() throws Exception {
        // The modes are set directly because no activity runs in this test to set them.
        AppShared.AppMode = AppConstants.APPMODE_REMOTE;
        AppShared.gConnectionMode = AppConstants.CONNECTION_MODE_WIFI;
        // Calls records each call on the CommandEventsRemote interface as text, e.g.
        // "ProcessIsoChange 200".
        TestHost.Calls calls = new TestHost.Calls();
        CommandHandler.InitCommandHandler(null, calls.As(CommandHandler.CommandEventsRemote.class));
        int port;
        // A throwaway socket finds a free port; it is closed before the server binds that port.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        WifiServiceIot server = new WifiServiceIot(AppShared.gContext, null, null, null, AppConstants.APPMODE_CAMERA);
        server.ServerStart(port, "127.0.0.1", "camera");
        WifiServiceIot client = new WifiServiceIot(AppShared.gContext, null, null, null, AppConstants.APPMODE_REMOTE);
        client.connect("127.0.0.1", port);
        // Both ends must report connected before anything is written.
        TestHost.IdleUntil(5000, () -> server.getState() == AppConstants.STATE_CONNECTED && client.getState() == AppConstants.STATE_CONNECTED);

        byte[] jpeg = Jpeg(32, 24);
        byte[] header = FrameHeader(jpeg, 32, 24);
        // Header and JPEG are written separately, as the camera side sends them.
        server.write(header, 0, header.length);
        server.write(jpeg, 0, jpeg.length);
        byte[] answer = Line(CommandType.CAMERA_PARAM, CommandName.PARAM_ISO, CommandMode.RESPONSE_CHANGE, "200");
        server.write(answer, 0, answer.length);
        TestHost.IdleUntil(5000, () -> calls.Has("ProcessPreviewReady") && calls.Has("ProcessIsoChange 200"));
        // The frame decoded on the client side is the 32-pixel-wide one sent.
        assertEquals(32, Camera2Util.PreviewImage.getWidth());

        // The client's going away ends the listening link's connection
        client.stop();
        // After the client leaves, the server goes back to listening rather than stopping.
        TestHost.IdleUntil(5000, () -> server.getState() == AppConstants.STATE_LISTEN);
        // Stops the server so its listening thread does not outlive the test.
        server.stop();
    }

    @Test
    public void settingsListOffersOnlyWhatTheCameraInfoAllows() {
        RemoteActivity activity = Open();
        Camera2Util.CommandData info = Camera2Util.instance().GetNewCommandData();
        info.Value = CAMERA_INFO;
        // Camera info is handed to the activity directly, with no connection.
        activity.ProcessCameraInfoReceived(info);
        ListView list = activity.findViewById(R.id.listSettings);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        // Exposure 1/100 and 1/1000 sec match 10000000 and 1000000 ns; ISO 100 and 400 are the
        // range ends; focus distance 2 is under 2.5.
        assertTrue(items.containsAll(List.of("ISO 100", "ISO 400", "Exposure 1/100 sec", "Exposure 1/1000 sec",
                "Focus distance 2", "Image format jpeg", "Video size 640x480", "Preview quality high")));
        // ISO 800 is above the 400 upper bound.
        assertFalse(items.contains("ISO 800"));
        // 1/80 sec is 12500000 ns, longer than the 10000000 ns maximum.
        assertFalse(items.contains("Exposure 1/80 sec"));
        // 3 is beyond the 2.5 minimum focus distance.
        assertFalse(items.contains("Focus distance 3"));
        // RawCapability@false leaves jpeg as the only image format.
        assertFalse(items.contains("Image format raw"));
    }
}
