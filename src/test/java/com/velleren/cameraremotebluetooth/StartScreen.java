/*
 * Drives one app screen under Robolectric as a live session. run sets up two cameras, a bonded
 * device and saved preferences, builds the activity, then polls until the deadline. Each pass
 * rebinds the Bluetooth bridge when the controller's activity changes, prints the visible text
 * only when it differs from the last print, advances the capture steps through Capture, and idles
 * the main looper. Two daemon threads share the link: one copies stdin lines into mPeer, the
 * other, started by Bridge, prints what the screen writes through Print. mPeer stays null until
 * Bridge finds a socket, so lines typed before that are dropped.
 */
package com.velleren.cameraremotebluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraCharacteristics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velleren.cameraremotebluetooth.camera2.Camera2Session;
import com.velleren.cameraremotebluetooth.camera2.Camera2Util;
import com.velleren.cameraremotebluetooth.classes.AppConstants;
import com.velleren.cameraremotebluetooth.classes.AppPreferences;
import com.velleren.cameraremotebluetooth.classes.AppShared;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * The start: runs the screen named by -Dscreen under Robolectric for -Dseconds, doing the host's
 * part (two cameras, a paired and remembered device, the IoT Wi-Fi screen pointed at
 * 127.0.0.1:-Dport), bridges the screen's Bluetooth socket to this program's input and output and
 * prints what the screen shows. Left out of the test run; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    /**
     * Set by Bridge on the test thread and read by the stdin thread, hence volatile.
     */
    private volatile OutputStream mPeer;
    /**
     * Counts complete frames read by Print; only every twentieth is printed, so the printed ones
     * are frames 1, 21, 41 and so on.
     */
    private int mFrames = 0;

    @Test
    public void run() throws Exception {
        String screen = System.getProperty("screen", "CameraActivity");
        // Deadline in wall-clock milliseconds; with no -Dseconds the loop runs for 60 seconds.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 60);
        // Reset comes first because it installs the shared activity and context that the
        // preference calls below read.
        TestHost.Reset();
        TestHost.AddCamera("0", CameraCharacteristics.LENS_FACING_BACK);
        TestHost.AddCamera("1", CameraCharacteristics.LENS_FACING_FRONT);
        BluetoothDevice device = TestHost.PairedDevice();
        SharedPreferences preferences = AppPreferences.GetAppSharedPreferences(AppShared.gContext);
        AppPreferences.SavePreferenceString(preferences, AppPreferences.KEY_LAST_CONNECTION_BLUETOOTH, device.getAddress());
        AppPreferences.SavePreferenceString(preferences, AppShared.WIFI_NAME, "127.0.0.1:" + Integer.getInteger("port", 8266));

        // The screen class is found in this test's package by simple name, e.g. CameraActivity
        // becomes com.velleren.cameraremotebluetooth.CameraActivity; asSubclass throws
        // ClassCastException if it is not an Activity, and setup takes it through create, start
        // and resume.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class)).setup();
        // Each stdin line gets AppConstants.MSG_TERMINATOR appended before going to the current
        // peer; the thread ends quietly at end of input or on an I/O error.
        Thread input = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (mPeer != null) {
                        mPeer.write((line + AppConstants.MSG_TERMINATOR).getBytes());
                        mPeer.flush();
                    }
                }
            } catch (IOException ignored) {
            }
        });
        // Daemon, so a readLine blocked on stdin does not keep the JVM alive after run returns.
        input.setDaemon(true);
        input.start();

        Activity activity = null;
        String shown = "";
        while (System.currentTimeMillis() < end) {
            // Compared by identity, so Bridge runs once per activity instance, including the first
            // pass when activity is still null.
            if (activity != controller.get()) {
                activity = controller.get();
                Bridge(activity, device);
            }
            String text = Shown(activity.getWindow().getDecorView()).trim();
            if (!text.equals(shown)) {
                shown = text;
                // Continuation lines are indented by eight spaces to sit under the eight-character
                // "screen: " prefix.
                System.out.println("screen: " + text.replace("\n", "\n        "));
            }
            Capture();
            // Advances the looper clock by 100 ms per pass, while the real sleep leaves time for
            // the link threads.
            TestHost.IdleFor(100);
            Thread.sleep(50);
        }
        // The daemon threads are not stopped here; they end with the JVM.
        controller.destroy();
    }

    // The host's part of a photo: the preview's focus settles, then the camera hands over the still
    private static void Capture() {
        // Any state from STATE_WAITING_LOCK to STATE_WAITING_NON_PRECAPTURE inclusive counts as
        // waiting, and each pass feeds the preview callback an empty TotalCaptureResult; at
        // STATE_PICTURE_TAKEN a blank 640x480 JPEG at quality 90 is handed over instead.
        if (Camera2Session.mState >= Camera2Util.STATE_WAITING_LOCK && Camera2Session.mState <= Camera2Util.STATE_WAITING_NON_PRECAPTURE) {
            Camera2Session.mCaptureCallbackPreview.onCaptureCompleted(Camera2Session.mCaptureSession, Camera2Session.mRequest,
                    TotalCaptureResultBuilder.newBuilder().build());
        } else if (Camera2Session.mState == Camera2Util.STATE_PICTURE_TAKEN) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            TestHost.Still(jpeg.toByteArray());
        }
    }

    // The screen's Bluetooth socket, once it has one: the phone camera's remote connects to it
    private void Bridge(Activity activity, BluetoothDevice device) throws Exception {
        // instanceof, so subclasses of CameraActivity also get their preview surface made
        // available.
        if (activity instanceof CameraActivity) {
            TestHost.SurfaceAvailable(((CameraActivity) activity).mTextureView);
        }
        BluetoothSocket socket = null;
        // Exact class check, unlike the one above: for CameraActivity itself the server socket is
        // read from mBluetoothServiceSync, and its shadow reports the bonded device as connected,
        // returning the new socket.
        if (activity.getClass() == CameraActivity.class) {
            BluetoothServerSocket serverSocket = ReflectionHelpers.getField(((CameraActivity) activity).mBluetoothServiceSync, "mServerSocket");
            socket = shadowOf(serverSocket).deviceConnected(device);
        } else if (activity instanceof CameraActivityIot || activity instanceof RemoteActivity) {
            // RemoteActivity keeps its service in an instance field and CameraActivityIot in a
            // static one; either way the looper is idled for up to 5 s until mSocket is set, or
            // IdleUntil throws.
            Object service = activity instanceof RemoteActivity ? ReflectionHelpers.getField(activity, "mBluetoothService") : CameraActivityIot.mBluetoothService;
            TestHost.IdleUntil(5000, () -> ReflectionHelpers.getField(service, "mSocket") != null);
            socket = ReflectionHelpers.getField(service, "mSocket");
        }
        // Other screens yield no socket, so mPeer keeps whatever it held and no reader thread
        // starts.
        if (socket != null) {
            System.out.println("Bluetooth link open: lines typed here go to the screen's peer");
            // The feeder carries bytes the screen will read; the sink yields bytes the screen
            // writes, drained by a new daemon thread for each socket.
            mPeer = shadowOf(socket).getInputStreamFeeder();
            InputStream fromScreen = shadowOf(socket).getOutputStreamSink();
            Thread output = new Thread(() -> Print(fromScreen));
            output.setDaemon(true);
            output.start();
        }
    }

    // Lines end with \n; a frame's bytes follow its line (DataLength@n, or preview:n:w:h)
    private void Print(InputStream in) {
        // Reads byte by byte up to each \n; when a header names a payload length, exactly that
        // many bytes are then consumed, so frame data is never parsed as text.
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            int data;
            while ((data = in.read()) >= 0) {
                if (data != '\n') {
                    line.write(data);
                    continue;
                }
                String text = line.toString().trim();
                line.reset();
                // The length is field 1 of "preview:n:w:h" or the digits between DataLength@ and
                // the next |, e.g. "x DataLength@3072|y" gives 3072; any other line gives 0 and is
                // printed as text.
                int length = text.startsWith("preview:") ? Integer.parseInt(text.split(":")[1])
                        : text.contains("DataLength@") ? Integer.parseInt(text.replaceAll(".*DataLength@(\\d+)\\|.*", "$1")) : 0;
                if (length == 0) {
                    System.out.println("link: " + text);
                } else if (in.readNBytes(length).length == length && mFrames++ % 20 == 0) {
                    System.out.println("link: frame " + mFrames + " of " + length + " bytes (" + text + ")");
                }
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Flattens the visible tree depth-first. TextViews give their text, and ImageViews with a
     * drawable give a size tag such as [image 640x480]. Adapter views give one "- item" line per
     * adapter item without walking their children, and other groups give their children in order.
     * A view that is not VISIBLE drops its whole subtree.
     */
    private static String Shown(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            return "[image " + ((ImageView) view).getDrawable().getIntrinsicWidth() + "x" + ((ImageView) view).getDrawable().getIntrinsicHeight() + "]\n";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof AdapterView) {
            for (int i = 0; i < ((AdapterView<?>) view).getCount(); i++) {
                text.append("- ").append(((AdapterView<?>) view).getItemAtPosition(i)).append("\n");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(Shown(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
