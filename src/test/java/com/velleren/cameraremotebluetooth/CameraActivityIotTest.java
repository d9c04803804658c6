/*
 * Robolectric tests for the IoT camera screens. A local ServerSocket plays an ESP32 board over
 * Wi-Fi, and a shadow Bluetooth socket plays one over RFCOMM. Board lines such as displaytype,
 * imagetype, iot:newframerequest and four-field iot lines are sent, and Frame parses what the
 * board gets back: it finds a preview:length:width:height header and cuts out the length bytes
 * that follow it. Other tests check that a closed board makes the screen restart and reconnect,
 * and call the bitmap and pixel helpers of Camera2Util directly.
 */
package com.velleren.cameraremotebluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Looper;
import android.os.Message;

import com.velleren.cameraremotebluetooth.camera2.Camera2Session;
import com.velleren.cameraremotebluetooth.camera2.Camera2Util;
import com.velleren.cameraremotebluetooth.classes.AppConstants;
import com.velleren.cameraremotebluetooth.classes.AppPreferences;
import com.velleren.cameraremotebluetooth.classes.AppShared;
import com.velleren.cameraremotebluetooth.util.UtilGraphic;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityIotTest {

    private ServerSocket mBoard;
    private Socket mLink;
    private ActivityController<? extends CameraActivity> mController;

    @Before
    public void setUp() throws Exception {
        TestHost.Reset();
        TestHost.AddCamera("0", CameraCharacteristics.LENS_FACING_BACK);
        // The ESP32 listens on this machine
        mBoard = new ServerSocket(0);
        // ServerSocket(0) takes a free port, which is saved with the loopback address as host:port
        // under WIFI_NAME; the Wi-Fi screen then connects there, as the accept in OpenWifi shows.
        AppPreferences.SavePreferenceString(AppPreferences.GetAppSharedPreferences(AppShared.gContext),
                AppShared.WIFI_NAME, "127.0.0.1:" + mBoard.getLocalPort());
    }

    @After
    public void tearDown() throws Exception {
        // mController stays null in the tests that open no screen.
        if (mController != null) mController.destroy();
        mBoard.close();
    }

    private <T extends CameraActivity> T Open(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        mController = controller;
        // The surface is made available by hand, and the wait for a capture session means the
        // camera preview is running before any board line is sent.
        TestHost.SurfaceAvailable(controller.get().mTextureView);
        TestHost.IdleUntil(5000, () -> Camera2Session.mCaptureSession != null);
        return controller.get();
    }

    private TestHost.Sink OpenWifi() throws Exception {
        Open(CameraActivityIotWifi.class);
        // The five-second accept timeout makes a screen that never connects fail the test instead
        // of hanging it.
        mBoard.setSoTimeout(5000);
        mLink = mBoard.accept();
        return new TestHost.Sink(mLink.getInputStream());
    }

    private void Send(String line) throws Exception {
        TestHost.Write(mLink.getOutputStream(), line + "\r\n");
    }

    // The bytes of the first frame whose line starts with header
    private static byte[] Frame(TestHost.Sink board, String header) {
        TestHost.IdleUntil(5000, () -> board.Text().contains(header));
        String text = board.Text();
        // Example: for header preview:12288:96:64\n the line is the header itself, split(":")[1]
        // gives 12288, and the frame is the 12288 bytes that start right after the newline.
        String line = text.substring(text.indexOf(header), text.indexOf('\n', text.indexOf(header)) + 1);
        int length = Integer.parseInt(line.split(":")[1]);
        int start = text.indexOf(line) + line.length();
        // The byte count is awaited separately because the frame body may still be arriving after
        // its header is seen.
        TestHost.IdleUntil(5000, () -> board.Bytes().length >= start + length);
        return Arrays.copyOfRange(board.Bytes(), start, start + length);
    }

    @Test
    public void wifiBoardGetsItsFrameAndMakesACapture() throws Exception {
        TestHost.Sink board = OpenWifi();
        assertEquals(AppConstants.APPMODE_IOT, AppShared.AppMode);
        Send("displaytype:ST7789");
        Send("iot:newframerequest");
        // 96*64*2 = 12288, the length the ST7789 header announces.
        assertEquals(96 * 64 * 2, Frame(board, "preview:12288:96:64\n").length);

        Send("iot:0:0:0:1");
        // A last field of 1 puts the session into STATE_WAITING_LOCK, and the board gets the
        // acknowledgement.
        TestHost.IdleUntil(5000, () -> Camera2Session.mState == Camera2Util.STATE_WAITING_LOCK && board.Text().contains("received:0:0:0:1:ok\n"));
    }

    @Test
    public void frameBytesFollowTheDisplayTypeAndImageType() throws Exception {
        TestHost.Sink board = OpenWifi();
        Send("displaytype:SSD1306");
        Send("iot:newframerequest");
        // 1024 is 128*64/8, one bit per pixel for the SSD1306 frame.
        assertEquals(1024, Frame(board, "preview:1024:128:64\n").length);

        Send("imagetype:jpeg");
        Send("iot:newframerequest");
        // A JPEG's length can't be known ahead, so the test waits for the :96:72 size suffix and
        // rebuilds the header from the last preview: before it; at + 7 spans the seven characters
        // of :96:72\n.
        TestHost.IdleUntil(5000, () -> board.Text().contains(":96:72\n"));
        String text = board.Text();
        int at = text.indexOf(":96:72\n");
        byte[] jpeg = Frame(board, text.substring(text.lastIndexOf("preview:", at), at + 7));
        // checkJpegData requires FF D8 at the start and FF D9 at the end.
        assertTrue(UtilGraphic.checkJpegData(jpeg, jpeg.length));
    }

    @Test
    public void flashAndModeLinesChangeTheCamera() throws Exception {
        OpenWifi();
        // By position: a third field of 1 sets the torch, a second of 1 switches to video, a first
        // of 1 switches back to photo, and all zeros return the flash to auto.
        Send("iot:0:0:1:0");
        TestHost.IdleUntil(5000, () -> Camera2Session.mCameraProperty.Preferences.FlashMode == AppConstants.FLASH_MODE_TORCH);
        assertEquals(AppConstants.FLASH_MODE_TORCH, AppShared.FlashMode);
        Send("iot:0:1:0:0");
        TestHost.IdleUntil(5000, () -> AppShared.CameraMode == AppConstants.CAMERA_MODE_VIDEO);
        Send("iot:1:0:0:0");
        TestHost.IdleUntil(5000, () -> AppShared.CameraMode == AppConstants.CAMERA_MODE_PHOTO);
        Send("iot:0:0:0:0");
        TestHost.IdleUntil(5000, () -> AppShared.FlashMode == AppConstants.FLASH_MODE_AUTO);
    }

    @Test
    public void closedBoardEndsInARestartThatConnectsAgain() throws Exception {
        OpenWifi();
        CameraActivity first = mController.get();
        // Closing the board side ends the link; a new activity instance shows the screen was
        // recreated, and that instance connects to the same server socket.
        mLink.close();
        TestHost.IdleUntil(5000, () -> mController.get() != first);
        assertNotSame(first, mController.get());
        mLink = mBoard.accept();
        assertTrue(mLink.isConnected());

        // A reset link is lost once, not again on every failed read
        CameraActivity second = mController.get();
        // With a linger of zero, close sends a TCP reset rather than a normal close, so the
        // camera's reads fail with an error instead of reaching the end of the stream.
        mLink.setSoLinger(true, 0);
        mLink.close();
        // The pause leaves the reader thread time to fail repeatedly before the queue is counted.
        Thread.sleep(500);
        int waiting = 0;
        // Counts the main looper's waiting messages by walking the queue's private mMessages list
        // through each message's next field.
        for (Message message = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); message != null; message = ReflectionHelpers.getField(message, "next")) {
            waiting++;
        }
        assertTrue("waiting " + waiting, waiting < 20);
        TestHost.IdleUntil(5000, () -> mController.get() != second);
    }

    @Test
    public void bluetoothBoardGetsItsFrameAndMakesACapture() throws Exception {
        // The saved address of the paired device is the one the Bluetooth screen connects to when
        // it opens.
        AppPreferences.SavePreferenceString(AppShared.gPreferences, AppPreferences.KEY_LAST_CONNECTION_BLUETOOTH,
                TestHost.PairedDevice().getAddress());
        Open(CameraActivityIot_new.class);
        TestHost.IdleUntil(5000, () -> CameraActivityIot.mBluetoothService.getState() == AppConstants.STATE_CONNECTED);
        // mSocket is read only after the connected state, once the connect thread has stored it.
        BluetoothSocket socket = ReflectionHelpers.getField(CameraActivityIot.mBluetoothService, "mSocket");
        TestHost.Sink board = new TestHost.Sink(shadowOf(socket).getOutputStreamSink());
        OutputStream toCamera = shadowOf(socket).getInputStreamFeeder();

        TestHost.Write(toCamera, "iot:newframerequest\r\n");
        assertEquals(96 * 64 * 2, Frame(board, "preview:12288:96:64\n").length);
        TestHost.Write(toCamera, "iot:0:0:0:1\r\n");
        TestHost.IdleUntil(5000, () -> Camera2Session.mState == Camera2Util.STATE_WAITING_LOCK);
        assertTrue(AppShared.NetworkCheckTimerEvents instanceof CameraActivityIot_new.NetworkCheckTimerEvents);
    }

    // A source wider than the 96x64 display: its centre is copied one to one, black up to column 47, then white
    @Test
    public void displayFormatsCopyTheCentreOneToOne() {
        int[] pixels = new int[192 * 64];
        // Columns 0 to 95 are black and 96 to 191 white; a centred 96-wide window spans source
        // columns 48 to 143, so its column 47 is source 95 and its column 48 is source 96.
        for (int i = 0; i < pixels.length; i++) pixels[i] = i % 192 < 96 ? Color.BLACK : Color.WHITE;
        Bitmap wide = Bitmap.createBitmap(pixels, 192, 64, Bitmap.Config.ARGB_8888);
        for (Bitmap frame : new Bitmap[]{Camera2Util.GetRgb565Bitmap(wide), Camera2Util.Get8bppBitmap(wide),
                Camera2Util.GetGrayBitmap(wide), Camera2Util.GetScaledRotatedBitmapKeepAspectJpeg(wide, 0, 192, 64)}) {
            assertEquals(frame.getPixel(0, 0), frame.getPixel(47, 63));
            assertNotEquals(frame.getPixel(47, 0), frame.getPixel(48, 0));
        }
    }

    // At no turn or a half turn, as at a quarter turn, the image is scaled to the size asked for
    @Test
    public void keepAspectScalesAtAHalfTurn() {
        Bitmap redBlue = Bitmap.createBitmap(new int[]{Color.RED, Color.BLUE}, 2, 1, Bitmap.Config.ARGB_8888);
        // Red is on the left and blue on the right, so after 180 degrees the 96 by 64 result has
        // blue at top left and red at bottom right.
        Bitmap turned = Camera2Util.GetScaledRotatedBitmapKeepAspect(redBlue, 180, 96, 64);
        assertEquals(Color.BLUE, turned.getPixel(0, 0));
        assertEquals(Color.RED, turned.getPixel(95, 63));
        // Each KeepAspect format variant must match converting the plain turned bitmap, compared
        // at the origin.
        assertEquals(Camera2Util.GetRgb565Bitmap(turned).getPixel(0, 0), Camera2Util.GetScaledRotatedBitmapKeepAspectRgb565(redBlue, 180, 96, 64).getPixel(0, 0));
        assertEquals(Camera2Util.Get8bppBitmap(turned).getPixel(0, 0), Camera2Util.GetScaledRotatedBitmapKeepAspect8bpp(redBlue, 180, 96, 64).getPixel(0, 0));
        assertEquals(Camera2Util.GetGrayBitmap(turned).getPixel(0, 0), Camera2Util.GetScaledRotatedBitmapKeepAspectGray(redBlue, 180, 96, 64).getPixel(0, 0));
        assertEquals(Color.BLUE, Camera2Util.GetScaledRotatedBitmapKeepAspectJpeg(redBlue, 180, 96, 64).getPixel(0, 0));
    }

    @Test
    public void pixelFormatsKeepEachChannelInItsPlace() {
        // The expected bytes fit 3 bits of red, 3 of green and 2 of blue from high to low: 0x20,
        // 0x40 and 0x80 give 1, 2 and 2, packing to 001 010 10 = 0x2A, and pure green gives 000
        // 111 00 = 0x1C.
        assertEquals((byte) 0x2A, Camera2Util.IntToByteFor8BitImage(Color.rgb(0x20, 0x40, 0x80)));
        assertEquals((byte) 0x1C, Camera2Util.IntToByteFor8BitImage(Color.GREEN));
        Camera2Util.GenerateColorMapTable();
        // Index 3*36+4*6+5 = 137 holds levels 5, 4 and 3 of 51 for red, green and blue, so the
        // units digit picks red and the 36s digit picks blue.
        assertEquals(Color.rgb(255, 204, 153), Camera2Util.COLOR_MAP_TABLE[3 * 36 + 4 * 6 + 5]);
        assertEquals(1.0, Camera2Util.GetGreyLevel((byte) 255, (byte) 255, (byte) 255), 0.01);

        int w = Color.WHITE, b = Color.BLACK, grey = Color.rgb(128, 128, 128);
        Bitmap bits = Bitmap.createBitmap(new int[]{w, b, w, b, w, b, w, b, b, b, b, b, b, b, grey, w}, 16, 1, Bitmap.Config.ARGB_8888);
        // White is a 1 bit with the first pixel in the top bit, so alternating white and black
        // gives 0xAA. Grey 128 counts as white at threshold 128, giving 0x03 for the second byte,
        // but as black at 200, giving 0x01.
        assertArrayEquals(new int[]{0xAA, 0x03}, Camera2Util.GetBlackAndWhiteData(bits, 128));
        assertArrayEquals(new int[]{0xAA, 0x01}, Camera2Util.GetBlackAndWhiteData(bits, 200));
        // Bayer 2x2 thresholds 51, 153 (x odd), 206 (y odd) and 102
        Bitmap dithered = Camera2Util.GetDitherBayer2(Bitmap.createBitmap(new int[]{grey, grey, grey, grey}, 2, 2, Bitmap.Config.ARGB_8888));
        // Grey 128 clears the threshold of 51 at (0,0) but not the threshold of 153 at (1,0).
        assertEquals(w, dithered.getPixel(0, 0));
        assertEquals(b, dithered.getPixel(1, 0));
    }
}
