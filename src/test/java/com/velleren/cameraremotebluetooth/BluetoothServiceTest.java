/*
 * Robolectric tests that drive both Bluetooth links through shadow sockets: bytes written to a
 * socket's input feeder play the far device, and its output sink records what the link sends. The
 * sync test walks a camera-side link from listening through a command line, a preview frame and
 * the far side closing, and checks that the service enters and leaves gBluetoothList. The IoT test
 * connects to a paired board, checks the acknowledgement and the posted capture action for one
 * board line, and checks which outgoing lines reach the board. setUp resets shared state and
 * routes both CommandHandler event interfaces into mCalls.
 */
package com.velleren.cameraremotebluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;

import com.velleren.cameraremotebluetooth.bluetooth.BluetoothServiceIot;
import com.velleren.cameraremotebluetooth.bluetooth.BluetoothServiceSync;
import com.velleren.cameraremotebluetooth.camera2.Camera2Util;
import com.velleren.cameraremotebluetooth.camera2.Camera2Util.CommandMode;
import com.velleren.cameraremotebluetooth.camera2.Camera2Util.CommandName;
import com.velleren.cameraremotebluetooth.camera2.Camera2Util.CommandType;
import com.velleren.cameraremotebluetooth.camera2.Camera2Util.CommonCommandValue;
import com.velleren.cameraremotebluetooth.camera2.Camera2Util.ResponseCode;
import com.velleren.cameraremotebluetooth.classes.AppConstants;
import com.velleren.cameraremotebluetooth.classes.AppShared;
import com.velleren.cameraremotebluetooth.handlers.CommandHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {

    /**
     * Serves as both CommandHandler event interfaces; the tests poll it with Has for the callback
     * text they expect.
     */
    private final TestHost.Calls mCalls = new TestHost.Calls();
    private BluetoothDevice mDevice;

    @Before
    public void setUp() {
        TestHost.Reset();
        mDevice = TestHost.PairedDevice();
        CommandHandler.InitCommandHandler(mCalls.As(CommandHandler.CommandEvents.class), mCalls.As(CommandHandler.CommandEventsRemote.class));
    }

    @Test
    public void syncLinkPostsCommandLinesAndFramesUntilItsSocketCloses() throws Exception {
        AppShared.AppMode = AppConstants.APPMODE_CAMERA;
        BluetoothServiceSync service = new BluetoothServiceSync(AppShared.gContext, AppShared.AppMode);
        // start sets the listen state before it returns, so the state can be checked at once,
        // without waiting for the accept thread.
        service.start();
        assertEquals(AppConstants.STATE_LISTEN, service.getState());
        BluetoothServerSocket serverSocket = ReflectionHelpers.getField(service, "mServerSocket");
        // Handing the shadow server socket a client releases the accept thread, which closes the
        // server socket and calls connected.
        BluetoothSocket socket = shadowOf(serverSocket).deviceConnected(mDevice);
        TestHost.IdleUntil(5000, () -> mCalls.Has("ProcessStateChange Device is connected."));
        assertEquals(AppConstants.STATE_CONNECTED, service.getState());
        // connected adds the service through UtilNetwork.AddBluetoothConnection.
        assertTrue(AppShared.gBluetoothList.contains(service));

        OutputStream remote = shadowOf(socket).getInputStreamFeeder();
        remote.write(Camera2Util.BuildRemoteCommand(CommandType.CAMERA_PARAM, CommandName.PARAM_ISO, CommandMode.REQUEST_CHANGE,
                "400", CommonCommandValue.NONE, ResponseCode.NONE));
        TestHost.IdleUntil(5000, () -> mCalls.Has("ProcessIsoChange 400"));

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        // The info line carries the JPEG's byte count, width and height, and the raw bytes follow
        // right after it; PreviewImage being 48 wide shows the frame was read and decoded.
        remote.write(Camera2Util.BuildRemoteCommand(CommandType.PREVIEW, CommandName.PREVIEW_INFO, CommandMode.RESPONSE_VALUES_LIST,
                "DataLength@" + jpeg.size() + "|PreviewWidth@48|PreviewHeight@32|", CommonCommandValue.NONE, ResponseCode.NONE));
        remote.write(jpeg.toByteArray());
        TestHost.IdleUntil(5000, () -> Camera2Util.PreviewImage != null);
        assertEquals(48, Camera2Util.PreviewImage.getWidth());

        // Closing the feeder ends the socket's stream, so the FilterInputStream built in connected
        // reads -1 and removes the service from the list.
        remote.close();
        TestHost.IdleUntil(5000, () -> mCalls.Has("ProcessMessage Device connection was lost."));
        assertTrue(AppShared.gBluetoothList.isEmpty());
    }

    @Test
    public void iotLinkAnswersAndPostsTheBoardsLines() throws Exception {
        AppShared.AppMode = AppConstants.APPMODE_IOT;
        // The screen handler is null here, yet the board's lines still reach CommandHandler, as
        // the capture action check shows.
        BluetoothServiceIot service = new BluetoothServiceIot(AppShared.gContext, null);
        service.connect(mDevice);
        TestHost.IdleUntil(5000, () -> service.getState() == AppConstants.STATE_CONNECTED);
        // mSocket is read only after the connected state, because the connect thread stores it
        // just before calling mLink.connected.
        BluetoothSocket socket = ReflectionHelpers.getField(service, "mSocket");
        TestHost.Sink board = new TestHost.Sink(shadowOf(socket).getOutputStreamSink());

        // The board's line ends in \r\n, while the expected acknowledgement repeats its four
        // fields, adds :ok and ends in a plain \n.
        TestHost.Write(shadowOf(socket).getInputStreamFeeder(), "iot:0:0:0:1\r\n");
        TestHost.IdleUntil(5000, () -> board.Text().equals("received:0:0:0:1:ok\n"));
        TestHost.IdleUntil(5000, () -> mCalls.Has("ProcessCaptureAction none"));

        // Lines go through the Wi-Fi link's filter: an answer in the phone protocol does not
        service.write("GOOD\n".getBytes());
        service.write("preview:4:2:1\n".getBytes());
        // The two writes go out in order, so once the later preview line is in the sink, a GOOD
        // line that had been sent would already be there too.
        TestHost.IdleUntil(5000, () -> board.Text().endsWith("preview:4:2:1\n"));
        assertTrue(!board.Text().contains("GOOD"));
    }
}
