/*
 * Drives CameraActivity under Robolectric with one back camera, playing a remote that talks to it.
 * Each test starts the activity, makes its preview surface available and waits for a capture
 * session. Commands built by Camera2Util.BuildRemoteCommand are written into a shadowed Bluetooth
 * socket, and the text the activity writes back is polled for expected substrings. Capture tests
 * feed preview results straight into Camera2Session's preview callback and hand a JPEG to
 * TestHost.Still, walking the session from waiting-lock to picture-taken and back to preview.
 * Camera2Session's fields are static and read directly; setUp begins with TestHost.Reset, and the
 * Wi-Fi tests learn a port from the Bluetooth answer and then use real loopback sockets.
 */
package com.velleren.cameraremotebluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Environment;
import android.view.MotionEvent;

import com.velleren.cameraremotebluetooth.camera2.Camera2Session;
import com.velleren.cameraremotebluetooth.camera2.Camera2Util;
import com.velleren.cameraremotebluetooth.camera2.Camera2Util.CommandMode;
import com.velleren.cameraremotebluetooth.camera2.Camera2Util.CommandName;
import com.velleren.cameraremotebluetooth.camera2.Camera2Util.CommandType;
import com.velleren.cameraremotebluetooth.camera2.Camera2Util.CommonCommandValue;
import com.velleren.cameraremotebluetooth.camera2.Camera2Util.ResponseCode;
import com.velleren.cameraremotebluetooth.classes.AppConstants;
import com.velleren.cameraremotebluetooth.classes.AppShared;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    /**
     * Kept so tearDown can destroy the same activity the test started.
     */
    private ActivityController<CameraActivity> mController;
    private CameraActivity mActivity;
    /**
     * Bytes written here reach the activity as if the remote sent them; set by ConnectRemote, so
     * it is null in tests that never connect.
     */
    private OutputStream mRemoteOut;
    /**
     * Collects everything the activity sends to the remote; answers pile up in it, so checks use
     * contains rather than equality.
     */
    private TestHost.Sink mRemoteIn;

    @Before
    public void setUp() {
        // The host is reset and camera "0" registered before the activity is built, so the
        // activity sees that camera when it opens one.
        TestHost.Reset();
        TestHost.AddCamera("0", CameraCharacteristics.LENS_FACING_BACK);
        mController = Robolectric.buildActivity(CameraActivity.class).setup();
        mActivity = mController.get();
        // A capture session is only made once the texture view has a surface; waiting for it lets
        // every test assume mCaptureSession is set.
        TestHost.SurfaceAvailable(mActivity.mTextureView);
        TestHost.IdleUntil(5000, () -> Camera2Session.mCaptureSession != null);
    }

    @After
    public void tearDown() {
        mController.destroy();
    }

    // A remote connects over Bluetooth, as a paired phone would
    private void ConnectRemote() {
        // The service's server socket is private, so it is read by reflection; deviceConnected
        // makes the accepting side receive a socket for the paired device.
        BluetoothServerSocket serverSocket = ReflectionHelpers.getField(mActivity.mBluetoothServiceSync, "mServerSocket");
        BluetoothSocket socket = shadowOf(serverSocket).deviceConnected(TestHost.PairedDevice());
        // The socket's input feeder is what the activity reads, so writing to it plays the remote;
        // its output sink carries what the activity sends.
        mRemoteOut = shadowOf(socket).getInputStreamFeeder();
        mRemoteIn = new TestHost.Sink(shadowOf(socket).getOutputStreamSink());
        // "HardwareLevel@" is the first key of the camera info sent on connect, so later checks
        // start after that info has arrived.
        TestHost.IdleUntil(5000, () -> mRemoteIn.Text().contains("HardwareLevel@"));
    }

    private void Send(CommandType type, CommandName name, CommandMode mode, String value) throws Exception {
        // Most requests carry no common value, so this overload passes NONE.
        Send(type, name, mode, value, CommonCommandValue.NONE);
    }

    private void Send(CommandType type, CommandName name, CommandMode mode, String value, CommonCommandValue commonValue) throws Exception {
        // Requests go out with ResponseCode.NONE; the flush puts the bytes in the feeder before
        // the test starts idling.
        mRemoteOut.write(Camera2Util.BuildRemoteCommand(type, name, mode, value, commonValue, ResponseCode.NONE));
        mRemoteOut.flush();
    }

    // The remote asks for a photo; the session starts focusing for it
    private void Capture() throws Exception {
        Send(CommandType.CAMERA_ACTION, CommandName.CAMERA_ACTION_CAPTURE, CommandMode.REQUEST_ACTION, "none");
        // Reaching STATE_WAITING_LOCK means the session has begun focusing for the still and now
        // waits for a preview result, which the caller supplies with Result.
        TestHost.IdleUntil(5000, () -> Camera2Session.mState == Camera2Util.STATE_WAITING_LOCK);
    }

    // A preview result, as the camera hardware gives one
    private static void Result(TotalCaptureResult result) {
        // The shadowed session produces no results of its own, so the preview callback is called
        // directly with the session's current request.
        Camera2Session.mCaptureCallbackPreview.onCaptureCompleted(Camera2Session.mCaptureSession, Camera2Session.mRequest, result);
    }

    private String Answer(CommandName name, CommandMode mode, String value) {
        // Builds the name:::mode:::value::: tail of an answer, leaving out the type; for an ISO
        // change to 640 it gives the name, the change-response mode and "640", each followed by
        // ":::".
        return Camera2Util.GetCommandName(name) + ":::" + Camera2Util.GetCommandMode(mode) + ":::" + value + ":::";
    }

    @Test
    public void captureRequestIsAnsweredWithTheSavedFile() throws Exception {
        ConnectRemote();
        Capture();

        // The preview's result that the camera hardware would give: focus and exposure settle
        Result(TotalCaptureResultBuilder.newBuilder().build());
        // An empty result carries no AF or AE state, and on it the session moves straight from
        // waiting-lock to picture-taken.
        assertEquals(Camera2Util.STATE_PICTURE_TAKEN, Camera2Session.mState);
        // The camera hands the still to the session's JPEG reader; the app saves it
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        // The bytes open with the JPEG start marker FF D8 and close with the end marker FF D9.
        TestHost.Still(jpeg);

        // The answer's value is the saved file's name, so it can only be built after the still has
        // set Camera2Session.mFile.
        String answer = Answer(CommandName.CAMERA_ACTION_CAPTURE, CommandMode.RESPONSE_ACTION, Camera2Session.mFile.getName());
        TestHost.IdleUntil(5000, () -> mRemoteIn.Text().contains(answer));
        assertTrue(Camera2Session.mFile.getName().matches("img-\\d+\\.jpg"));
        assertArrayEquals(jpeg, Files.readAllBytes(Camera2Session.mFile.toPath()));
        // The raw file shares the still's base name with a .dng extension, e.g. img-123.jpg pairs
        // with img-123.dng.
        assertEquals(Camera2Session.mFile.getName().replace(".jpg", ".dng"), Camera2Session.mFileRaw.getName());

        // In video mode the same request starts and then stops a recording
        Send(CommandType.CAMERA_PARAM, CommandName.PARAM_CAPTURE_MODE, CommandMode.REQUEST_CHANGE, "video");
        TestHost.IdleUntil(5000, () -> mRemoteIn.Text().contains(Answer(CommandName.PARAM_CAPTURE_MODE, CommandMode.RESPONSE_CHANGE, "video")));
        // A mode change can leave the session without a capture session for a while; capturing
        // waits until one exists again.
        TestHost.IdleUntil(5000, () -> Camera2Session.mCaptureSession != null);
        Send(CommandType.CAMERA_ACTION, CommandName.CAMERA_ACTION_CAPTURE, CommandMode.REQUEST_ACTION, "none");
        // In video mode one capture request toggles recording: the first reports START, the second
        // STOP.
        TestHost.IdleUntil(5000, () -> mRemoteIn.Text().contains("VIDEOSTATUS@START@"));
        assertTrue(Camera2Session.IsVideoRecording);
        Send(CommandType.CAMERA_ACTION, CommandName.CAMERA_ACTION_CAPTURE, CommandMode.REQUEST_ACTION, "none");
        TestHost.IdleUntil(5000, () -> mRemoteIn.Text().contains("VIDEOSTATUS@STOP@"));
        assertFalse(Camera2Session.IsVideoRecording);
    }

    @Test
    public void touchOnThePreviewFocusesAndMetersThere() {
        // The touch falls at the horizontal centre and a quarter of the way down the view.
        float x = mActivity.mTextureView.getWidth() / 2f;
        float y = mActivity.mTextureView.getHeight() / 4f;
        mActivity.mTextureView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // A DOWN followed by an UP at the same point makes a tap.
        mActivity.mTextureView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));

        // As SetFocusArea's comment gives: a 200x200 region centred where the touch falls on the 4000x3000 array
        MeteringRectangle region = new MeteringRectangle(1900, 650, 200, 200, MeteringRectangle.METERING_WEIGHT_MAX - 1);
        // With the touch at half width and a quarter height, the centre on a 4000x3000 array is
        // (2000, 750); half the 200 side off each gives the corner (1900, 650).
        assertEquals(region, Camera2Session.GetFocusArea());
        assertArrayEquals(new MeteringRectangle[]{region}, Camera2Session.mRequest.get(CaptureRequest.CONTROL_AF_REGIONS));
        // A touch switches autofocus to AUTO so the region can be focused once instead of
        // continuously.
        assertEquals(Integer.valueOf(CaptureRequest.CONTROL_AF_MODE_AUTO), Camera2Session.mRequest.get(CaptureRequest.CONTROL_AF_MODE));
    }

    @Test
    public void focusAndExposureTriggersGoOutOnceAndThePreviewKeepsReporting() throws Exception {
        // The session's shadow is HostCaptureSession, which records the last repeating request and
        // its callback.
        HostCaptureSession host = Shadow.extract(Camera2Session.mCaptureSession);
        // After a touch's first frame the preview repeats without the AF trigger, still reporting to the session
        mActivity.mTextureView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        Result(TotalCaptureResultBuilder.newBuilder().build());
        // If the repeating request were set with another callback, later preview results would
        // stop reaching the session's state machine.
        assertSame(Camera2Session.mCaptureCallbackPreview, host.RepeatingCallback);
        assertNull(host.Repeating.get(CaptureRequest.CONTROL_AF_TRIGGER));

        // A photo while exposure settles: each trigger goes out once, never on the repeating preview
        ConnectRemote();
        Capture();
        assertNull(host.Repeating.get(CaptureRequest.CONTROL_AF_TRIGGER));
        // AE passes searching, then precapture, then converged; only after converged is the
        // session in picture-taken.
        for (int aeState : new int[]{CaptureResult.CONTROL_AE_STATE_SEARCHING, CaptureResult.CONTROL_AE_STATE_PRECAPTURE,
                CaptureResult.CONTROL_AE_STATE_CONVERGED}) {
            Result(TotalCaptureResultBuilder.newBuilder().set(CaptureResult.CONTROL_AE_STATE, aeState).build());
        }
        assertEquals(Camera2Util.STATE_PICTURE_TAKEN, Camera2Session.mState);
        TestHost.Still(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        // Handing over the still ends the capture and returns the session to preview.
        assertEquals(Camera2Util.STATE_PREVIEW, Camera2Session.mState);
        assertNull(host.Repeating.get(CaptureRequest.CONTROL_AF_TRIGGER));
        assertNull(host.Repeating.get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER));
    }

    @Test
    public void captureThatCannotGoAheadSaysSoAndThePreviewGoesOn() throws Exception {
        ConnectRemote();
        // Failures come back as a MESSAGE whose text begins "Failed to ", followed by what could
        // not be done.
        String fail = Camera2Util.GetCommandMode(CommandMode.MESSAGE) + ":::Failed to ";
        // No storage: no file to write, so no still is taken
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Capture();
        Result(TotalCaptureResultBuilder.newBuilder().build());
        TestHost.IdleUntil(5000, () -> mRemoteIn.Text().contains(fail + "preparing the image file"));
        // After the failure the session is back in preview rather than stuck waiting for a still.
        assertEquals(Camera2Util.STATE_PREVIEW, Camera2Session.mState);

        // Raw chosen on a camera without raw: the still request cannot be made
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Send(CommandType.CAMERA_PARAM, CommandName.PARAM_IMAGE_FORMAT, CommandMode.REQUEST_CHANGE, "raw");
        TestHost.IdleUntil(5000, () -> mRemoteIn.Text().contains(Answer(CommandName.PARAM_IMAGE_FORMAT, CommandMode.RESPONSE_CHANGE, "raw")));
        Capture();
        Result(TotalCaptureResultBuilder.newBuilder().build());
        TestHost.IdleUntil(5000, () -> mRemoteIn.Text().contains(fail + "capture the image"));
        assertEquals(Camera2Util.STATE_PREVIEW, Camera2Session.mState);
    }

    @Test
    public void cameraInfoGoesOutOnConnect() {
        ConnectRemote();
        // The camera info message opens the stream: its type, name and values-list mode come
        // before any other answer.
        assertTrue(mRemoteIn.Text().startsWith(Camera2Util.GetCommandType(CommandType.CAMERA_INFO) + ":::" +
                Camera2Util.GetCommandName(CommandName.CAMERA_INFO) + ":::" + Camera2Util.GetCommandMode(CommandMode.RESPONSE_VALUES_LIST)));
        // The ISO range reported is the one TestHost gives the camera it added, with pairs
        // separated by "|".
        assertTrue(mRemoteIn.Text().contains("ISORange@100,800|"));
    }

    @Test
    public void settingChangeIsSavedAppliedAndAnswered() throws Exception {
        ConnectRemote();
        Send(CommandType.CAMERA_PARAM, CommandName.PARAM_ISO, CommandMode.REQUEST_CHANGE, "640");
        TestHost.IdleUntil(5000, () -> mRemoteIn.Text().contains(Answer(CommandName.PARAM_ISO, CommandMode.RESPONSE_CHANGE, "640")));
        // The new ISO lands both in the in-memory preferences and in storage under the back
        // camera's key.
        assertEquals(Integer.valueOf(640), Camera2Session.mCameraProperty.Preferences.ISO);
        assertEquals(640, AppShared.gPreferences.getInt(Camera2Util.PREF_ISO_BACK, 0));

        // Preview quality travels as a PREVIEW command, not CAMERA_PARAM, yet is saved the same
        // way.
        Send(CommandType.PREVIEW, CommandName.PREVIEW_INFO, CommandMode.REQUEST_CHANGE, "high");
        TestHost.IdleUntil(5000, () -> mRemoteIn.Text().contains(Answer(CommandName.PREVIEW_INFO, CommandMode.RESPONSE_CHANGE, "high")));
        assertEquals("high", AppShared.gPreferences.getString(Camera2Util.PREF_PREVIEW_QUALITY_BACK, ""));
    }

    @Test
    public void savedVideoAndPreviewSizesSurviveAReload() throws Exception {
        ConnectRemote();
        Send(CommandType.CAMERA_PARAM, CommandName.PARAM_VIDEO_SIZE, CommandMode.REQUEST_CHANGE, "640x480");
        TestHost.IdleUntil(5000, () -> mRemoteIn.Text().contains(Answer(CommandName.PARAM_VIDEO_SIZE, CommandMode.RESPONSE_CHANGE, "640x480")));
        Camera2Util.CameraProperty property = Camera2Session.mCameraProperty;
        // The preview size is saved directly, with no remote command.
        property.SavePreference(Camera2Util.PREF_PREVIEW_SIZE_BACK, "1280x960");
        // Reloading must return both values, each read from its own key.
        property.LoadPreferences();
        assertEquals("640x480", property.Preferences.VideoSize);
        assertEquals("1280x960", property.Preferences.PreviewSize);
    }

    // The remote asks for Wi-Fi; the answer names the port that the camera listens on
    private int WifiPort() throws Exception {
        ConnectRemote();
        // Asking for the connection name over Bluetooth makes the camera answer with where it
        // listens on Wi-Fi.
        Send(CommandType.CONNECTION_INFO, CommandName.CONNECTION_INFO_NAME, CommandMode.REQUEST_VALUE, "remote");
        String prefix = Answer(CommandName.CONNECTION_INFO_NAME, CommandMode.REQUEST_VALUE, "");
        // The prefix ends in ":::" after an empty value; dropping those three characters leaves
        // name:::mode:::, which matches the answer whatever its value.
        TestHost.IdleUntil(5000, () -> mRemoteIn.Text().contains(prefix.substring(0, prefix.length() - 3)));
        String text = mRemoteIn.Text();
        // The value runs from just after name:::mode::: up to the next ":::".
        String value = text.substring(text.indexOf(prefix.substring(0, prefix.length() - 3)) + prefix.length() - 3).split(":::")[0];
        // The value holds host and port separated by a colon, so a value of host:5000 gives 5000.
        return Integer.parseInt(value.split(":")[1]);
    }

    private static boolean Running(String threadName) {
        // Looks across every live thread in the JVM, so it also sees threads the app started.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().equals(threadName));
    }

    @Test
    public void wifiInfoRequestAnswersAReachableServerUntilTheCloseRequest() throws Exception {
        int port = WifiPort();
        try (Socket client = new Socket("127.0.0.1", port)) {
            // The connection is accepted on a server thread, so the test waits for the Wi-Fi
            // service to report itself connected.
            TestHost.IdleUntil(5000, () -> CameraActivity.mWifiService.getState() == AppConstants.STATE_CONNECTED);
            // Once the remote is on Wi-Fi, answers go there
            client.getOutputStream().write(Camera2Util.BuildRemoteCommand(CommandType.CAMERA_PARAM, CommandName.PARAM_FLASH,
                    CommandMode.REQUEST_CHANGE, "2", CommonCommandValue.NONE, ResponseCode.NONE));
            TestHost.Sink wifiIn = new TestHost.Sink(client.getInputStream());
            TestHost.IdleUntil(5000, () -> wifiIn.Text().contains(Answer(CommandName.PARAM_FLASH, CommandMode.RESPONSE_CHANGE, "2")));
            // The flash change sent over Wi-Fi was applied and answered on the same socket.
            assertEquals(2, AppShared.FlashMode);

            // The close request goes over Bluetooth with the WIFI common value, naming which link
            // to close.
            Send(CommandType.CONNECTION_ACTION, CommandName.CONNECTION_ACTION_CLOSE, CommandMode.REQUEST_ACTION, "none", CommonCommandValue.WIFI);
            // The sink stops once the server closes the Wi-Fi socket.
            TestHost.IdleUntil(5000, () -> !wifiIn.isAlive());
            // Closing Wi-Fi puts the connection mode back to 0.
            assertEquals(0, AppShared.gConnectionMode);
        }
    }

    @Test
    public void wifiServerSaysWhenItCannotListenAndEndsWhenTheRemoteResets() throws Exception {
        int port = WifiPort();
        // Holding the port here makes the server's own bind fail, so it has to report that it
        // cannot listen.
        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            CameraActivity.mWifiService.ServerStart(taken.getLocalPort(), "127.0.0.1", null);
            TestHost.IdleUntil(5000, () -> mActivity.mTextStatus.getText().toString().equals("Unable to connect device."));
        }
        // After a failed start no accept thread may be left running.
        TestHost.IdleUntil(5000, () -> !Running("AcceptThread"));

        CameraActivity.mWifiService.ServerStart(port, "127.0.0.1", null);
        Socket client = new Socket("127.0.0.1", port);
        // A connecting client gets its own worker thread.
        TestHost.IdleUntil(5000, () -> Running("ClientWorkThread"));
        // Once a client is in, the server stops listening
        TestHost.IdleUntil(5000, () -> !Running("AcceptThread"));
        // A zero linger makes close send a TCP reset instead of a normal close.
        client.setSoLinger(true, 0);
        client.close();
        // After the reset the worker ends and the controller now holds a different activity from
        // the one setUp started.
        TestHost.IdleUntil(5000, () -> !Running("ClientWorkThread") && mController.get() != mActivity);
    }

    @Test
    public void framesGoOutOnlyWhileARemoteIsConnected() {
        TestHost.IdleFor(500);
        // With no remote connected, half a second passes without any preview frame being made.
        assertNull(Camera2Util.PreviewImage);

        ConnectRemote();
        String header = Camera2Util.GetCommandName(CommandName.PREVIEW_INFO) + ":::" + Camera2Util.GetCommandMode(CommandMode.RESPONSE_VALUES_LIST) + ":::DataLength@";
        TestHost.IdleUntil(5000, () -> mRemoteIn.Text().contains(header));
        String text = mRemoteIn.Text();
        String info = text.substring(text.indexOf(header) + header.length() - "DataLength@".length());
        // Frames go out at 480x360, whatever the camera's array size.
        assertTrue(info, info.matches("(?s)DataLength@\\d+\\|PreviewWidth@480\\|PreviewHeight@360\\|.*"));
        // The JPEG bytes begin right after the CRLF that ends the header line.
        int start = text.indexOf("\r\n", text.indexOf(header)) + 2;
        // The masks keep each char's low byte, which should be the JPEG start marker FF D8.
        assertEquals(0xFF, text.charAt(start) & 0xFF);
        assertEquals(0xD8, text.charAt(start + 1) & 0xFF);
    }
}
