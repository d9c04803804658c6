/*
 * Plays the device side of the app for the tests and StartScreen. Reset restores the static
 * AppShared, Camera2Util and CameraActivity state and grants permissions. AddCamera and
 * PairedDevice register a camera and a bonded device with Robolectric's shadows, while
 * SurfaceAvailable and Still drive the app's preview-surface and still-image callbacks directly.
 * Idle, IdleFor and IdleUntil advance the main looper, the last polling a Condition under a
 * wall-clock timeout. Calls records listener calls through a dynamic proxy, and Sink drains a
 * link's output on its own thread so it can be inspected later.
 */
package com.velleren.cameraremotebluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.util.Range;
import android.view.TextureView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.velleren.cameraremotebluetooth.camera2.Camera2Session;
import com.velleren.cameraremotebluetooth.camera2.Camera2Util;
import com.velleren.cameraremotebluetooth.classes.AppConstants;
import com.velleren.cameraremotebluetooth.classes.AppShared;

import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.mockito.Mockito;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The host's part for the tests and the start: a camera, a paired device, the app's shared state
 * reset, and a reader that keeps what a link writes.
 */
public class TestHost {

    /**
     * The single bonded device's address; getRemoteDevice accepts only a well-formed uppercase
     * address like this one.
     */
    public static final String DEVICE_ADDRESS = "00:11:22:33:44:55";

    /** Puts back the process-wide state that one screen leaves for the next. */
    public static void Reset() {
        // Storage state and the four permissions are set again on every call, so each screen
        // starts with them in place whatever ran before.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // CommandHandler keeps the activity it first meets, so one is there before it loads
        AppShared.gActivity = Robolectric.setupActivity(Activity.class);
        // Context and activity both point at the same plain Activity built just above.
        AppShared.gContext = AppShared.gActivity;
        // Cached handles are cleared and the Bluetooth list emptied, so nothing from an earlier
        // screen carries over.
        AppShared.gPreferences = null;
        AppShared.gRootDirectory = null;
        AppShared.gBluetoothAdapter = null;
        AppShared.gBluetoothList.clear();
        // Modes and IoT display settings return to fixed starting values, so results do not depend
        // on the order screens or tests run in.
        AppShared.AppMode = AppConstants.APPMODE_NONE;
        AppShared.gConnectionMode = AppConstants.CONNECTION_MODE_BLUETOOTH;
        AppShared.CameraMode = AppConstants.CAMERA_MODE_PHOTO;
        AppShared.CameraId = "na";
        AppShared.FlashMode = AppConstants.FLASH_MODE_NONE;
        AppShared.IotRemoteDisplayType = "ST7789";
        AppShared.IotJpegData = false;
        AppShared.IotRemoteColorMode = 1;
        AppShared.NetworkCheckTimer = null;
        // The preview buffer and its size are cleared together, leaving no frame from an earlier
        // run.
        Camera2Util.PreviewImage = null;
        Camera2Util.PreviewWidth = 0;
        Camera2Util.PreviewHeight = 0;
        Camera2Util.PreviewDataProcessing = false;
        // The static Wi-Fi service is dropped so a new CameraActivity does not find one left by an
        // earlier screen.
        CameraActivity.mWifiService = null;
    }

    /** A back camera with a 4:3 sensor, ISO 100 to 800, manual sensor, one AF and AE region, no raw. */
    public static void AddCamera(String id, int lensFacing) {
        // The facing comes from lensFacing, so one call can make a back or a front camera; the
        // other characteristics are the same for every id.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, lensFacing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        // A 4000x3000 active array gives the 4:3 sensor shape.
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR});
        shadow.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 800));
        // Exposure times are in nanoseconds: 100000 ns is 0.1 ms and 1000000000 ns is 1 s.
        shadow.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(100000L, 1000000000L));
        // The minimum focus distance is in diopters, so 5 means the lens can focus as close as 1/5
        // m, or 20 cm.
        shadow.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 5f);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamMap());
        CameraManager cameraManager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameraManager).addCamera(id, characteristics);
    }

    /**
     * Offers each of three sizes in each of three formats, nine entries in all, each with a
     * minimum frame duration of 33333333 ns, about 30 frames per second.
     */
    private static StreamConfigurationMap StreamMap() {
        int[][] sizes = {{1280, 960}, {640, 480}, {1280, 720}};
        // BLOB for JPEG, IMPLEMENTATION_DEFINED for SurfaceTexture and MediaRecorder, YUV_420_888
        int[] formats = {0x21, 0x22, 0x23};
        StreamConfiguration[] configurations = new StreamConfiguration[sizes.length * formats.length];
        StreamConfigurationDuration[] durations = new StreamConfigurationDuration[configurations.length];
        for (int f = 0; f < formats.length; f++) {
            for (int s = 0; s < sizes.length; s++) {
                // Entries are laid out format by format at index f*3+s, e.g. the second format at
                // 640x480 (f=1, s=1) lands at 4; the false flag marks each one as an output
                // stream.
                configurations[f * sizes.length + s] = new StreamConfiguration(formats[f], sizes[s][0], sizes[s][1], false);
                durations[f * sizes.length + s] = new StreamConfigurationDuration(formats[f], sizes[s][0], sizes[s][1], 33333333L);
            }
        }
        // There are no stall durations; the remaining optional arrays are null and the two final
        // flags false.
        return new StreamConfigurationMap(configurations, durations, new StreamConfigurationDuration[0],
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, false, false);
    }

    /** A paired device, returned for the screens that connect to one. */
    public static BluetoothDevice PairedDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(DEVICE_ADDRESS);
        // The adapter then reports exactly this device as bonded.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return device;
    }

    /** What the host does when the screen's preview surface comes up. */
    public static void SurfaceAvailable(TextureView textureView) {
        // The screen must already have set a surface texture listener on the view. The listener is
        // then called directly as if a 1280x960 surface had appeared, the largest stream size, and
        // the looper is idled so the work it posts runs before this returns.
        SurfaceTexture surfaceTexture = new SurfaceTexture(0);
        textureView.setSurfaceTexture(surfaceTexture);
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(surfaceTexture, 1280, 960);
        Idle();
    }

    /** What the camera does with a still: hands its JPEG bytes to the session's JPEG reader. */
    public static void Still(byte[] jpeg) {
        // Builds a mocked chain of reader, then image, then one plane whose buffer wraps the given
        // bytes; any other Image method returns Mockito's defaults, such as 0 or null.
        Image.Plane plane = Mockito.mock(Image.Plane.class);
        Mockito.when(plane.getBuffer()).thenReturn(ByteBuffer.wrap(jpeg));
        Image image = Mockito.mock(Image.class);
        Mockito.when(image.getPlanes()).thenReturn(new Image.Plane[]{plane});
        ImageReader reader = Mockito.mock(ImageReader.class);
        Mockito.when(reader.acquireNextImage()).thenReturn(image);
        // The listener is read from the session's real JPEG reader through its private mListener
        // field, so the app's handler receives the mocked reader.
        ImageReader.OnImageAvailableListener listener = ReflectionHelpers.getField(Camera2Session.mImageReaderJpeg, "mListener");
        listener.onImageAvailable(reader);
    }

    public static void Idle() {
        // Runs the tasks already due on the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void IdleFor(long ms) {
        // Moves the looper clock forward by ms, running each task that falls due along the way.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper until the condition holds, failing after the timeout. */
    public static void IdleUntil(long timeoutMs, Condition condition) {
        // The timeout is in wall-clock time while each poll moves looper time by 10 ms; with 5000
        // ms there are at most about 1000 polls of 5 ms sleep each, so up to about 10 s of looper
        // time passes.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.Holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** A listener of CommandHandler that keeps each call as "Method value". */
    public static class Calls implements InvocationHandler {
        /**
         * Synchronized, so calls made on other threads can be recorded while the test reads the
         * list; Has needs an exact string match.
         */
        public final List<String> Made = Collections.synchronizedList(new ArrayList<>());

        @SuppressWarnings("unchecked")
        public <T> T As(Class<T> type) {
            // The proxy implements only the given interface and sends every call on it, including
            // toString, through invoke.
            return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            // Only a CommandData first argument adds its Value, e.g. a method Foo called with
            // Value 3 records "Foo 3"; any other call records just the method name, and args is
            // null for methods with no parameters.
            Made.add(method.getName() + (args != null && args[0] instanceof Camera2Util.CommandData ? " " + ((Camera2Util.CommandData) args[0]).Value : ""));
            return null;
        }

        public boolean Has(String call) {
            return Made.contains(call);
        }
    }

    public interface Condition {
        boolean Holds();
    }

    /** Keeps all that a link writes, read on its own thread so the writer never blocks. */
    public static class Sink extends Thread {
        private final InputStream mIn;
        private final ByteArrayOutputStream mBytes = new ByteArrayOutputStream();

        public Sink(InputStream in) {
            mIn = in;
            // Daemon and started in the constructor, so draining begins as soon as the Sink is
            // built and never holds the JVM open.
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            // Reads 4096-byte chunks until end of stream or an I/O error; each append is
            // synchronized on this, so Bytes and Text never see a half-written chunk.
            byte[] buffer = new byte[4096];
            try {
                int n;
                while ((n = mIn.read(buffer)) >= 0) {
                    synchronized (this) {
                        mBytes.write(buffer, 0, n);
                    }
                }
            } catch (IOException ignored) {
            }
        }

        public synchronized byte[] Bytes() {
            return mBytes.toByteArray();
        }

        public synchronized String Text() {
            // ISO-8859-1 maps each byte to exactly one char, so binary frame bytes keep their
            // positions in the text.
            return new String(mBytes.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
        }
    }

    public static void Write(OutputStream out, String line) throws IOException {
        // Encodes with the platform default charset and adds no terminator, so callers supply any
        // line ending themselves.
        out.write(line.getBytes());
        out.flush();
    }
}
