/*
 * Reads a camera's capabilities and stored settings, encodes the numeric text command protocol,
 * and converts preview bitmaps into the JPEG, RGB565, reduced-color and 1-bit forms sent to remote
 * devices over Bluetooth or Wi-Fi. For one camera, CameraProperty.LoadParams reads the
 * characteristics, then LoadCameraParameters fills a CameraParams, and LoadPreferences builds a
 * CameraPreference from stored values and from those parameters, so the two loads must run in that
 * order. Commands travel as enum ordinals that SparseIntArray tables turn into numeric wire codes
 * joined by ":::". Much state is static and shared: the preview bitmaps and byte arrays, the
 * scratch bitmaps RotatedBitmap, ScaledBitmap and ScaledRotatedBitmap, the NewFrameBos stream and
 * the DataProcessing flag are overwritten by each call that uses them.
 */
package com.velleren.cameraremotebluetooth.camera2;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceView;

import com.velleren.cameraremotebluetooth.R;
import com.velleren.cameraremotebluetooth.bluetooth.BluetoothServiceIot;
import com.velleren.cameraremotebluetooth.bluetooth.BluetoothServiceSync;
import com.velleren.cameraremotebluetooth.classes.AppConstants;
import com.velleren.cameraremotebluetooth.classes.AppPreferences;
import com.velleren.cameraremotebluetooth.classes.AppShared;
import com.velleren.cameraremotebluetooth.wifi.WifiServiceIot;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

public class Camera2Util {
	private static final String TAG = "Camera2Util";

	/**
	 * Nanoseconds per millisecond, the unit Camera2 uses for exposure and frame times;
	 * MICRO_SECOND below is likewise nanoseconds per microsecond.
	 */
	public static final long MILLI_SECOND = 1000000L;
	public static final long MICRO_SECOND = 1000L;
	/**
	 * NANO_SECOND holds the same value as ONE_SECOND, one second expressed in nanoseconds.
	 */
	public static final long NANO_SECOND = 1000000000L;
	public static final long ONE_SECOND = 1000000000L;
	/**
	 * Float fractions of a second in nanoseconds; each is ONE_SECOND_F divided by the fraction's
	 * denominator, so TWO_HUNDRED_FIFTIETH_SECOND_F is about 1e9 / 250 = 4e6 and
	 * THIRTIETH_SECOND_F about 1e9 / 30 = 3.3333e7.
	 */
	public static final float ONE_SECOND_F = 1000000000.0f;
	public static final float TWO_SECOND_F = 2000000000.0f;
	public static final float THREE_SECOND_F = 3000000000.0f;
	public static final float FIVE_SECOND_F = 5000000000.0f;
	public static final float HALF_SECOND_F = 500000000.0f;
	public static final float FOURTH_SECOND_F = 250000000.0f;
	public static final float TENTH_SECOND_F = 100000000.0f;
	public static final float FIFTIETH_SECOND_F = 20000000f;
	public static final float FIFTEENTH_SECOND_F = 6.6666E07f;
	public static final float HUNDREDTH_SECOND_F = 10000000f;
	public static final float THIRTIETH_SECOND_F = 3.3333E07f;
	public static final float THOUSANDTH_SECOND_F = 1000000.06f;
	public static final float FIVE_HUNDREDTH_SECOND_F = 2.0000001E06f;
	public static final float TWO_THOUSANDTH_SECOND_F = 500000.03f;
	public static final float TEN_THOUSANDTH_SECOND_F = 100000.0f;
	public static final float FIVE_THOUSANDTH_SECOND_F = 200000.0f;
	public static final float TWO_HUNDRED_FIFTIETH_SECOND_F = 4.0000002E06f;


	/**
	 * Latest preview frame in several forms; PreparePreviewDataToSend compresses PreviewImage,
	 * PreviewImageScaled or PreviewImageScaledRotated according to RequireScale and
	 * RequireScaleRotation, so whichever one those flags select must be assigned before it runs.
	 */
	public static Bitmap PreviewImage;
	public static Bitmap PreviewImageRotated;
	public static Bitmap PreviewImageScaled;
	public static Bitmap PreviewImageScaledRotated;
	public static Bitmap PreviewImageLow;
	public static int PreviewWidth;
	public static int PreviewDataLength;
	public static int PreviewHeight;
	/**
	 * Last JPEG produced by PreparePreviewDataToSend; it is only replaced after a successful
	 * compression, so a failed call hands back this earlier frame.
	 */
	public static byte[] PreviewData;
	public static byte[] PreviewDataToProcess;
	public static int[] PreviewDataInt;
	public static byte[] PreviewImageJpegData;

	/**
	 * Scratch stream replaced by every call of PreparePreviewDataToSend, GetJpegCompressed and
	 * GetJpegByteArray, so it only ever holds the most recent encoding.
	 */
	public static ByteArrayOutputStream NewFrameBos;

	/**
	 * Cleared on each call of PreparePreviewDataToSend; nothing in this class sets it back to true
	 * after its initial value.
	 */
	public static boolean PreviewQualityHigh = true;
	/**
	 * When true the scaled preview bitmap is compressed instead of PreviewImage, and
	 * LoadPreferences defaults the preview quality to "medium" instead of "low".
	 */
	public static boolean RequireScale = false;

	/**
	 * Only consulted when RequireScale is true, where it picks the scaled and rotated bitmap over
	 * the scaled one.
	 */
	public static boolean RequireScaleRotation = true;

	public static boolean PreviewDataProcessing = false;
	public static long DataProcessingStartTime = System.currentTimeMillis();
	public static long DataProcessingEndTime = System.currentTimeMillis();

	/**
	 * Busy flag for remote sends: every SendRemoteData and SendRemoteCommand overload that takes a
	 * service sets it on entry and clears it when the service is null or not connected; the
	 * delayed SendRemoteCommand overloads also clear it after the write, at once or after the
	 * delay.
	 */
	public static boolean DataProcessing = false;

	/**
	 * Holder for instance(); CameraProperty, CameraParams, CameraPreference, MessageData and
	 * CommandData are non-static inner classes, so their Get... factory methods need this
	 * enclosing object.
	 */
	private static Camera2Util mCamera2Util = null;

	/**
	 * Capture-state codes kept as plain ints numbered 0 to 6.
	 */
	public static final int STATE_PREVIEW = 0;
	public static final int STATE_WAITING_LOCK = 1;
	public static final int STATE_WAITING_PRECAPTURE = 2;
	public static final int STATE_WAITING_NON_PRECAPTURE = 3;
	public static final int STATE_PICTURE_TAKEN = 4;
	public static final int STATE_VIDEO_RECORDING = 5;
	public static final int STATE_VIDEO_RECORDING_FINISHED = 6;

	public static boolean WaitForCameraInfoProcess = false;

	/**
	 * Tables from enum ordinal to numeric wire code, filled in the static block below: modes use
	 * the 1000s, types the 2000s, names the 3000s, response codes the 4000s, and common values are
	 * negative numbers.
	 */
	public static final SparseIntArray CommandModes = new SparseIntArray();
	public static final SparseIntArray CommandTypes;
	public static final SparseIntArray ResponseCodes;
	public static SparseIntArray CommandNames = new SparseIntArray();
	public static SparseIntArray CommonCommandValues = new SparseIntArray();

	/**
	 * Maps a Surface rotation constant to degrees: ROTATION_0 gives 90, ROTATION_90 gives 0,
	 * ROTATION_180 gives 270 and ROTATION_270 gives 180.
	 */
	public static final SparseIntArray ORIENTATIONS ;
	static {
		ORIENTATIONS = new SparseIntArray();
		ORIENTATIONS.append(Surface.ROTATION_0, 90);
		ORIENTATIONS.append(Surface.ROTATION_90, 0);
		ORIENTATIONS.append(Surface.ROTATION_180, 270);
		ORIENTATIONS.append(Surface.ROTATION_270, 180);
	}


	/**
	 * Scratch results of the scale and rotate helpers further down; each helper reassigns them and
	 * returns the field's current object, so the next helper call points the field at a new
	 * bitmap.
	 */
	public static Bitmap RotatedBitmap = null;
	public static Bitmap ScaledRotatedBitmap = null;
	public static Bitmap ScaledBitmap = null;

	/**
	 * Caches built on first use by IsoList, ExposureValues and ExposureList and then returned as
	 * the same list objects to every caller.
	 */
	private static ArrayList<Integer> _ListIso;
	private static ArrayList<Long> _ListExposureValues;
	private static ArrayList<String> _ListExposure;

	/**
	 * Preference keys come in pairs, one per lens direction; LoadPreferences uses the BACK key for
	 * a back-facing lens and the FRONT key for any other lens, and SavePreference chooses the
	 * stored type from the key it receives.
	 */
	public static final String PREF_AUTO_FOCUS_BACK = "Camera2AutoFocusBack";
	public static final String PREF_AUTO_FOCUS_FRONT = "Camera2AutoFocusFront";
	public static final String PREF_AUTO_EXPOSURE_BACK = "Camera2AutoExposureBack";
	public static final String PREF_AUTO_EXPOSURE_FRONT = "Camera2AutoExposureFront";
	public static final String PREF_MANUAL_MODE_BACK = "Camera2ManualModeBack";
	public static final String PREF_MANUAL_MODE_FRONT = "Camera2ManualModeFront";
	public static final String PREF_CONTROL_MODE_BACK = "Camera2ControlModeBack";
	public static final String PREF_CONTROL_MODE_FRONT = "Camera2ControlModeFront";
	public static final String PREF_ISO_BACK = "Camera2ISOBack";
	public static final String PREF_ISO_FRONT = "Camera2ISOFront";
	public static final String PREF_CAMERA_MODE_BACK = "Camera2CameraModeBack";
	public static final String PREF_CAMERA_MODE_FRONT = "Camera2CameraModeFront";
	public static final String PREF_IMAGE_FORMAT_BACK = "Camera2ImageFormatBack";
	public static final String PREF_IMAGE_FORMAT_FRONT = "Camera2ImageFormatFront";
	public static final String PREF_REMOTE_CONNECTION_BACK = "Camera2RemoteConnectionBack";
	public static final String PREF_REMOTE_CONNECTION_FRONT = "Camera2RemoteConnectionFront";
	public static final String PREF_PREVIEW_SIZE_BACK = "Camera2PreviewSizeBack";
	public static final String PREF_PREVIEW_SIZE_FRONT = "Camera2PreviewSizeFront";
	public static final String PREF_PICTURE_SIZE_BACK = "Camera2PictureSizeBack";
	public static final String PREF_PICTURE_SIZE_FRONT = "Camera2PictureSizeFront";
	public static final String PREF_AF_MODE_BACK = "Camera2AFModeBack";
	public static final String PREF_AF_MODE_FRONT = "Camera2AFModeFront";
	public static final String PREF_FRAME_DURATION_BACK = "Camera2FrameDurationBack";
	public static final String PREF_FRAME_DURATION_FRONT = "Camera2FrameDurationFront";
	public static final String PREF_AWB_MODE_BACK = "Camera2AWBModeBack";
	public static final String PREF_AWB_MODE_FRONT = "Camera2AWBModeFront";
	public static final String PREF_AE_MODE_BACK = "Camera2AEModeBack";
	public static final String PREF_AE_MODE_FRONT = "Camera2AEMOdeFront";
	public static final String PREF_AE_COMPENSATION_BACK = "Camera2AECompensationBack";
	public static final String PREF_AE_COMPENSATION_FRONT = "Camera2AECompensationFront";
	public static final String PREF_AE_RANGE_BACK = "Camera2AERangeBack";
	public static final String PREF_AE_RANGE_FRONT = "Camera2AERangeFront";
	public static final String PREF_FLASH_MODE_BACK = "Camera2FlashModeBack";
	public static final String PREF_FLASH_MODE_FRONT = "Camera2FlashModeFront";
	public static final String PREF_LENS_APERTURE_BACK = "Camera2LensApertureBack";
	public static final String PREF_LENS_APERTURE_FRONT = "Camera2LensApertureFront";
	public static final String PREF_FOCAL_LENGTH_BACK = "Camera2FocalLengthBack";
	public static final String PREF_FOCAL_LENGTH_FRONT = "Camera2FocalLengthFront";
	public static final String PREF_EXPOSURE_TIME_BACK = "Camera2ExposureTimeBack";
	public static final String PREF_EXPOSURE_TIME_FRONT = "Camera2ExposureTimeFront";
	public static final String PREF_FOCUS_DISTANCE_BACK = "Camera2FocusDistanceBack";
	public static final String PREF_FOCUS_DISTANCE_FRONT = "Camera2FocusDistanceFront";
	public static final String PREF_COLOR_EFFECT_BACK = "Camera2ColorEffectBack";
	public static final String PREF_COLOR_EFFECT_FRONT = "Camera2ColorEffectFront";
	public static final String PREF_SCENE_MODE_BACK = "Camera2SceneModeBack";
	public static final String PREF_SCENE_MODE_FRONT = "Camera2SceneModeFront";
	public static final String PREF_VIDEO_SIZE_BACK = "Camera2VideoSizeBack";
	public static final String PREF_VIDEO_SIZE_FRONT = "Camera2VideoSizeFront";

	public static final String PREF_PREVIEW_QUALITY_BACK = "Camera2PreviewQualityBack";
	public static final String PREF_PREVIEW_QUALITY_FRONT = "Camera2PreviewQualityFront";

	public static final String AUTO = "AUTO";
	/**
	 * Uppercase hex digit table for bytesToHex, indexed by a nibble from 0 to 15.
	 */
	private static final byte[] HEX_ARRAY = "0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);

	public static final int COLOR_SIZE = 6; // 8bpp colors per value
	/**
	 * With COLOR_SIZE levels per channel the palette has 6 * 6 * 6 = 216 colors; PALETTE_DIFF is
	 * 255 / 5 = 51, the step between neighbouring INDEXED_PALETTE entries, so level k equals 51 *
	 * k.
	 */
	public static final int PALETTE_DIFF = 255 / (COLOR_SIZE - 1);
	public static final int[] INDEXED_PALETTE = { 0,  51,  102,  153,  204,  255 };
	/**
	 * Filled by GenerateColorMapTable; entry 36 * b + 6 * g + r holds the opaque color whose
	 * channels are INDEXED_PALETTE[r], INDEXED_PALETTE[g] and INDEXED_PALETTE[b].
	 */
	public static int [] COLOR_MAP_TABLE = null;

	/**
	 * Thresholds for GetDitherBayer2, read as BAYER_PATTERN_2X2[x & 1][y & 1], so pixel (0, 0) is
	 * compared with 51, (1, 0) with 153, (0, 1) with 206 and (1, 1) with 102.
	 */
	public static int[][] BAYER_PATTERN_2X2 = {
			{ 51, 206 },
			{ 153, 102 }
	};


	/**
	 * Returns the one shared instance, creating it on the first call and reusing it afterwards.
	 */
	public static Camera2Util instance() {
		if (mCamera2Util == null) {
			mCamera2Util = new Camera2Util();
		}
		return mCamera2Util;
	}


	static {
		// Keys are enum ordinals and values are wire codes. The Get...Key decoders take
		// indexOfValue's position as the ordinal; that holds because each table has a key for
		// every ordinal from 0 up and SparseIntArray keeps keys in ascending order, so position
		// and ordinal coincide.
		CommandModes.append(CommandMode.REQUEST_VALUE.ordinal(), 1000);
		CommandModes.append(CommandMode.REQUEST_CHANGE.ordinal(), 1001);
		CommandModes.append(CommandMode.REQUEST_ACTION.ordinal(), 1002);
		CommandModes.append(CommandMode.REQUEST_VALUES_LIST.ordinal(), 1003);
		CommandModes.append(CommandMode.REQUEST_CONTENTS.ordinal(), 1004);
		CommandModes.append(CommandMode.RESPONSE_VALUE.ordinal(), 1005);
		CommandModes.append(CommandMode.RESPONSE_CHANGE.ordinal(), 1006);
		CommandModes.append(CommandMode.RESPONSE_ACTION.ordinal(), 1007);
		CommandModes.append(CommandMode.RESPONSE_VALUES_LIST.ordinal(), 1008);
		CommandModes.append(CommandMode.RESPONSE_CONTENTS.ordinal(), 1009);
		CommandModes.append(CommandMode.STATE_CHANGE.ordinal(), 1010);
		CommandModes.append(CommandMode.CONNECTION_NAME.ordinal(), 1011);
		CommandModes.append(CommandMode.MESSAGE.ordinal(), 1012);

		CommandTypes = new  SparseIntArray();
		CommandTypes.append(CommandType.CAMERA_INFO.ordinal(), 2000);
		CommandTypes.append(CommandType.CAMERA_PARAM.ordinal(), 2001);
		CommandTypes.append(CommandType.CAMERA_ACTION.ordinal(), 2002);
		CommandTypes.append(CommandType.FILE_LIST.ordinal(), 2003);
		CommandTypes.append(CommandType.FILE_ACTION.ordinal(), 2004);
		CommandTypes.append(CommandType.FILE_CONTENTS.ordinal(), 2005);
		CommandTypes.append(CommandType.CONNECTION_INFO.ordinal(), 2006);
		CommandTypes.append(CommandType.CONNECTION_ACTION.ordinal(), 2007);
		CommandTypes.append(CommandType.PREVIEW.ordinal(), 2008);

		ResponseCodes = new  SparseIntArray();
		ResponseCodes.append(ResponseCode.NONE.ordinal(), 4000);
		ResponseCodes.append(ResponseCode.OK.ordinal(), 4001);
		ResponseCodes.append(ResponseCode.SUCCESS.ordinal(), 4002);
		ResponseCodes.append(ResponseCode.FAILED.ordinal(), 4003);
		ResponseCodes.append(ResponseCode.ERROR.ordinal(), 4004);
		ResponseCodes.append(ResponseCode.RUNNING.ordinal(), 4005);
		ResponseCodes.append(ResponseCode.STOPPED.ordinal(), 4006);
		ResponseCodes.append(ResponseCode.UNKNOWN.ordinal(), 4007);

		CommandNames.append(CommandName.CONNECTION_INFO.ordinal(), 3000);
		// CONNECTION_ACTION_OPEN has ordinal 2 and is appended before ordinal 1;
		// SparseIntArray.append falls back to an ordered insert when a key is below the last one,
		// so the table still ends up sorted by key.
		CommandNames.append(CommandName.CONNECTION_ACTION_OPEN.ordinal(), 3001);
		CommandNames.append(CommandName.CONNECTION_ACTION_CLOSE.ordinal(), 3002);
		CommandNames.append(CommandName.CAMERA_INFO.ordinal(), 3003);
		CommandNames.append(CommandName.CAMERA_ACTION_CONTROL_MODE.ordinal(), 3004);
		CommandNames.append(CommandName.CAMERA_ACTION_CAPTURE.ordinal(), 3005);
		CommandNames.append(CommandName.CAMERA_ACTION_STOP_PREVIEW.ordinal(), 3006);
		CommandNames.append(CommandName.CAMERA_ACTION_START_PREVIEW.ordinal(), 3007);
		CommandNames.append(CommandName.CAMERA_ACTION_STOP_HISTOGRAM.ordinal(), 3008);
		CommandNames.append(CommandName.CAMERA_ACTION_START_HISTOGRAM.ordinal(), 3009);
		CommandNames.append(CommandName.CAMERA_ACTION_REMOTE_CONNECTION.ordinal(), 3010);
		CommandNames.append(CommandName.PARAM_CAPTURE_MODE.ordinal(), 3011);
		CommandNames.append(CommandName.PARAM_IMAGE_FORMAT.ordinal(), 3012);
		CommandNames.append(CommandName.PARAM_IMAGE_SIZE.ordinal(), 3013);
		CommandNames.append(CommandName.PARAM_PREVIEW_FORMAT.ordinal(), 3014);
		CommandNames.append(CommandName.PARAM_PREVIEW_SIZE.ordinal(), 3015);
		CommandNames.append(CommandName.PARAM_VIDEO_FORMAT.ordinal(), 3016);
		CommandNames.append(CommandName.PARAM_VIDEO_SIZE.ordinal(), 3017);
		CommandNames.append(CommandName.PARAM_ISO.ordinal(), 3018);
		CommandNames.append(CommandName.PARAM_EXPOSURE.ordinal(), 3019);
		CommandNames.append(CommandName.PARAM_FOCUS_DISTANCE.ordinal(), 3020);
		CommandNames.append(CommandName.PARAM_APERTURE.ordinal(), 3021);
		CommandNames.append(CommandName.PARAM_OPTICAL_ZOOM.ordinal(), 3022);
		CommandNames.append(CommandName.PARAM_DIGITAL_ZOOM.ordinal(), 3023);
		CommandNames.append(CommandName.PARAM_FOCUS_AREA.ordinal(), 3024);
		CommandNames.append(CommandName.PARAM_METERING_AREA.ordinal(), 3025);
		CommandNames.append(CommandName.PARAM_FLASH.ordinal(), 3026);
		CommandNames.append(CommandName.PARAM_COLOR_EFFECT.ordinal(), 3027);
		CommandNames.append(CommandName.PARAM_SCENE_MODE.ordinal(), 3028);
		CommandNames.append(CommandName.PARAM_AE_COMPENSATION.ordinal(), 3029);
		CommandNames.append(CommandName.PREVIEW_DATA.ordinal(), 3030);
		CommandNames.append(CommandName.CONNECTION_INFO_STATE.ordinal(), 3031);
		CommandNames.append(CommandName.CONNECTION_INFO_NAME.ordinal(), 3032);
		CommandNames.append(CommandName.CONNECTION_INFO_MESSAGE.ordinal(), 3033);
		CommandNames.append(CommandName.GENERAL_MESSAGE.ordinal(), 3034);
		CommandNames.append(CommandName.ACTION_MESSAGE.ordinal(), 3045);
		CommandNames.append(CommandName.SENSOR_INFO.ordinal(), 3046);
		CommandNames.append(CommandName.PREVIEW_INFO.ordinal(), 3047);
		CommandNames.append(CommandName.PARAM_MANUAL_MODE.ordinal(), 3048);
		CommandNames.append(CommandName.CAMERA_ACTION_CHANGE_CAMERA.ordinal(), 3050);

		// Common values are sent in the value-like fifth field of a command, so they are negative
		// numbers, starting with ZERO at -1000000 and then running from -100001 downward.
		CommonCommandValues.append(CommonCommandValue.ZERO.ordinal(), -1000000);
		CommonCommandValues.append(CommonCommandValue.ONE.ordinal(), -100001);
		CommonCommandValues.append(CommonCommandValue.NEGATIVE_ONE.ordinal(), -100002);
		CommonCommandValues.append(CommonCommandValue.NONE.ordinal(), -100003);
		CommonCommandValues.append(CommonCommandValue.NOT_AVAILABLE.ordinal(), -100004);
		CommonCommandValues.append(CommonCommandValue.ON.ordinal(), -100005);
		CommonCommandValues.append(CommonCommandValue.OFF.ordinal(), -100006);
		CommonCommandValues.append(CommonCommandValue.START.ordinal(), -100007);
		CommonCommandValues.append(CommonCommandValue.STOP.ordinal(), -100008);
		CommonCommandValues.append(CommonCommandValue.RESTART.ordinal(), -100009);
		CommonCommandValues.append(CommonCommandValue.OPEN.ordinal(), -100010);
		CommonCommandValues.append(CommonCommandValue.CLOSE.ordinal(), -100011);
		CommonCommandValues.append(CommonCommandValue.CONNECT.ordinal(), -100012);
		CommonCommandValues.append(CommonCommandValue.DISCONNECT.ordinal(), -100013);
		CommonCommandValues.append(CommonCommandValue.AUTO.ordinal(), -100014);
		CommonCommandValues.append(CommonCommandValue.MANUAL.ordinal(), -100015);
		CommonCommandValues.append(CommonCommandValue.REPEAT.ordinal(), -100016);
		CommonCommandValues.append(CommonCommandValue.TOGGLE.ordinal(), -100017);
		CommonCommandValues.append(CommonCommandValue.CHANGE.ordinal(), -100018);
		CommonCommandValues.append(CommonCommandValue.CLEAR.ordinal(), -100019);
		CommonCommandValues.append(CommonCommandValue.LOAD.ordinal(), -100020);
		CommonCommandValues.append(CommonCommandValue.RELOAD.ordinal(), -100021);
		CommonCommandValues.append(CommonCommandValue.STATE_CONNECTED.ordinal(), -100022);
		CommonCommandValues.append(CommonCommandValue.STATE_CONNECTING.ordinal(), -100023);
		CommonCommandValues.append(CommonCommandValue.STATE_LISTEN.ordinal(), -100024);
		CommonCommandValues.append(CommonCommandValue.STATE_NONE.ordinal(), -100025);
		CommonCommandValues.append(CommonCommandValue.READY.ordinal(), -100026);
		CommonCommandValues.append(CommonCommandValue.SUCCESS.ordinal(), -100027);
		CommonCommandValues.append(CommonCommandValue.FAIL.ordinal(), -100028);
		CommonCommandValues.append(CommonCommandValue.STATE_CONNECTION_LOST.ordinal(), -100029);
		CommonCommandValues.append(CommonCommandValue.BLUETOOTH.ordinal(), -100030);
		CommonCommandValues.append(CommonCommandValue.WIFI.ordinal(), -100031);

	}

	/**
	 * Encodes the selected preview bitmap as JPEG and records its size in PreviewWidth and
	 * PreviewHeight. A quality of "low" gives JPEG quality 35, "medium" gives 40, both compared
	 * without case, and any other text gives 95; a null quality throws inside the try, so the
	 * previous PreviewData is returned.
	 */
	public static byte[] PreparePreviewDataToSend(String quality) {
		byte[] data = null;
		try {
			// Cleared first, so it is false even when the encoding below then fails.
			PreviewQualityHigh = false;

			int jpegQuality = 95;
			if (quality.equalsIgnoreCase("low")) {
				jpegQuality = 35;
			} else if (quality.equalsIgnoreCase("medium")) {
				jpegQuality = 40;
			}

			NewFrameBos = new ByteArrayOutputStream();
			// The selected bitmap must be non-null; a missing one throws inside the try and the
			// method returns the last frame in PreviewData, or null if no frame was ever stored.
			if (RequireScale) {
				if (RequireScaleRotation) {
					PreviewImageScaledRotated.compress(Bitmap.CompressFormat.JPEG, jpegQuality, NewFrameBos);
					PreviewWidth = Camera2Util.PreviewImageScaledRotated.getWidth();
					PreviewHeight = Camera2Util.PreviewImageScaledRotated.getHeight();
				} else {
					PreviewImageScaled.compress(Bitmap.CompressFormat.JPEG, jpegQuality, NewFrameBos);
					PreviewWidth = Camera2Util.PreviewImageScaled.getWidth();
					PreviewHeight = Camera2Util.PreviewImageScaled.getHeight();
				}
			} else {
				PreviewImage.compress(Bitmap.CompressFormat.JPEG, jpegQuality, NewFrameBos);
				PreviewWidth = Camera2Util.PreviewImage.getWidth();
				PreviewHeight = Camera2Util.PreviewImage.getHeight();
			}
			// PreviewData changes only here, after compression succeeded, which is what lets the
			// failure path return the previous frame.
			data = NewFrameBos.toByteArray();
			PreviewData = data;
			NewFrameBos.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return PreviewData;
	}


	/**
	 * Treats null, an empty string and the text "null" in any letter case as missing and returns
	 * "" for them; any other text is returned unchanged.
	 */
	public static String NullStringToEmptyString(String text) {
		String message = "";
		try {
			message =text==null || text.length() <1 || text.equalsIgnoreCase("null") || text.isEmpty() ? "" : text;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return message;
	}

	/**
	 * Returns the first entry, in array order, that starts with cmdText, or "" when none does. The
	 * match is by prefix only, so "ISO" also matches "ISORange@100,3200", and whichever comes
	 * first wins; including the "@" separator in the prefix avoids that. A null array, or a null
	 * entry before the match, gives "".
	 */
	public static String FindCameraInfoItemFromList(String[] strings, String cmdText) {
		String text = "";
		try {
			for (String command : strings) {
				if (command.startsWith(cmdText)) {
					text = command;
					break;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return text;
	}

	/**
	 * Same first prefix match as FindCameraInfoItemFromList, with the same "" result when nothing
	 * matches.
	 */
	public static String FindItemFromList(String[] strings, String text) {
		String message = "";
		try {
			for (String command : strings) {
				if (command.startsWith(text)) {
					message = command;
					break;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return message;
	}

	/**
	 * Wire code for an enum mode, or -1 when its ordinal has no entry in the table.
	 */
	public static int GetCommandMode(CommandMode commandMode) {
		return CommandModes.get(commandMode.ordinal(), -1);
	}

	/**
	 * This overload also looks up by ordinal, not by wire code: GetCommandMode(1) returns 1001.
	 */
	public static int GetCommandMode(int commandMode) {
		return CommandModes.get(commandMode, -1);
	}

	/**
	 * Parses a wire code such as "1001" and returns REQUEST_CHANGE; text that is not a number
	 * throws NumberFormatException to the caller.
	 */
	public static CommandMode GetCommandModeKey(String text) {
		return GetCommandModeKey(Integer.parseInt(text));
	}

	/**
	 * An unknown code makes indexOfValue return -1, and indexing values() with -1 throws
	 * ArrayIndexOutOfBoundsException to the caller.
	 */
	public static CommandMode GetCommandModeKey(int mode) {
		int index = CommandModes.indexOfValue(mode);
		return CommandMode.values()[index];
	}

	public static int GetCommandType(CommandType commandType) {
		return CommandTypes.get(commandType.ordinal(), -1);
	}

	public static int GetCommandType(int commandType) {
		return CommandTypes.get(commandType, -1);
	}

	/**
	 * Null or empty text is parsed as "0" instead of raising NumberFormatException.
	 */
	public static CommandType GetCommandTypeKey(String text) {
		if (text == null || text.length() < 1) {
			text = "0";
		}
		return GetCommandTypeKey(Integer.parseInt(text));
	}

	/**
	 * Codes missing from CommandTypes, 0 included, make indexOfValue return -1 and the array
	 * access throw ArrayIndexOutOfBoundsException; 2008 returns PREVIEW.
	 */
	public static CommandType GetCommandTypeKey(int type) {
		int index = CommandTypes.indexOfValue(type);
		return CommandType.values()[index];
	}

	public static int GetResponseCode(ResponseCode responseCode) {
		return ResponseCodes.get(responseCode.ordinal(), -1);
	}

	public static int GetResponseCode(int responseCode) {
		return ResponseCodes.get(responseCode, -1);
	}

	/**
	 * Same decoding as GetCommandModeKey: "4001" returns OK, and an unknown code throws.
	 */
	public static ResponseCode GetResponseCodeKey(String text) {
		return GetResponseCodeKey(Integer.parseInt(text));
	}

	public static ResponseCode GetResponseCodeKey(int code) {
		int index = ResponseCodes.indexOfValue(code);
		return ResponseCode.values()[index];
	}


	public static int GetCommandName(CommandName commandName) {
		return CommandNames.get(commandName.ordinal(), -1);
	}
	
	public static int GetCommandName(int commandName) {
		return CommandNames.get(commandName, -1);
	}
	
	/**
	 * Parses the text and decodes it as below; "3018" returns PARAM_ISO.
	 */
	public static CommandName GetCommandNameKey(String text) {
		return GetCommandNameKey(Integer.parseInt(text));
	}

	/**
	 * Name codes skip 3035 to 3044 and 3049, so those numbers have no entry and throw like any
	 * other unknown code.
	 */
	public static CommandName GetCommandNameKey(int name) {
		int index = CommandNames.indexOfValue(name);
		return CommandName.values()[index];
	}

	public static int GetCommonCommandValue(CommonCommandValue commonCommandValue) {
		return CommonCommandValues.get(commonCommandValue.ordinal(), -1);
	}

	public static int GetCommonCommandValue(int commonCommandValue) {
		return CommonCommandValues.get(commonCommandValue, -1);
	}

	public static CommonCommandValue GetCommonCommandValueKey(String text) {
		return GetCommonCommandValueKey(Integer.parseInt(text));
	}

	/**
	 * Unlike the other decoders, a code with no entry returns null here instead of throwing, so
	 * callers must check for null.
	 */
	public static CommonCommandValue GetCommonCommandValueKey(int value) {
		int index = CommonCommandValues.indexOfValue(value);
		if (index < 0) {
			return null;
		}
		return CommonCommandValue.values()[index];
	}

	/**
	 * Standard ISO stops from 6 to 102400 in roughly third-stop steps, in ascending order;
	 * LoadCameraParameters and BuildIsoList keep only the stops inside the sensor's range. Callers
	 * get the cached list itself, so changing it changes it for every later caller.
	 */
	public static ArrayList IsoList() {
		if (_ListIso == null) {
			_ListIso = new ArrayList<Integer>();
			_ListIso.add(6);
			_ListIso.add(8);
			_ListIso.add(10);
			_ListIso.add(12);
			_ListIso.add(16);
			_ListIso.add(20);
			_ListIso.add(25);
			_ListIso.add(32);
			_ListIso.add(40);
			_ListIso.add(50);
			_ListIso.add(64);
			_ListIso.add(80);
			_ListIso.add(100);
			_ListIso.add(125);
			_ListIso.add(160);
			_ListIso.add(200);
			_ListIso.add(250);
			_ListIso.add(320);
			_ListIso.add(400);
			_ListIso.add(500);
			_ListIso.add(640);
			_ListIso.add(800);
			_ListIso.add(1000);
			_ListIso.add(1250);
			_ListIso.add(1600);
			_ListIso.add(2000);
			_ListIso.add(2500);
			_ListIso.add(3200);
			_ListIso.add(4000);
			_ListIso.add(5000);
			_ListIso.add(6400);
			_ListIso.add(8000);
			_ListIso.add(10000);
			_ListIso.add(12800);
			_ListIso.add(16000);
			_ListIso.add(20000);
			_ListIso.add(25600);
			_ListIso.add(32000);
			_ListIso.add(40000);
			_ListIso.add(51200);
			_ListIso.add(64000);
			_ListIso.add(80000);
			_ListIso.add(102400);
		}
		return _ListIso;
	}

	/**
	 * Shutter labels from "30 sec" down to "1/100000 sec", longest first; entry i names the time
	 * at entry i of ExposureValues, which getExposureString and findExposureTimeString both depend
	 * on.
	 */
	public static ArrayList ExposureList() {
		if (_ListExposure == null) {
			_ListExposure = new ArrayList<String>();
			_ListExposure.add("30 sec");
			_ListExposure.add("25 sec");
			_ListExposure.add("20 sec");
			_ListExposure.add("15 sec");
			_ListExposure.add("13 sec");
			_ListExposure.add("10 sec");
			_ListExposure.add("8 sec");
			_ListExposure.add("6 sec");
			_ListExposure.add("5 sec");
			_ListExposure.add("4 sec");
			_ListExposure.add("3 sec");
			_ListExposure.add("2.5 sec");
			_ListExposure.add("2 sec");
			_ListExposure.add("1.6 sec");
			_ListExposure.add("1.3 sec");
			_ListExposure.add("1 sec");
			_ListExposure.add("1/1.3 sec");
			_ListExposure.add("1/1.6 sec");
			_ListExposure.add("1/2 sec");
			_ListExposure.add("1/2.5 sec");
			_ListExposure.add("1/3 sec");
			_ListExposure.add("1/4 sec");
			_ListExposure.add("1/5 sec");
			_ListExposure.add("1/6 sec");
			_ListExposure.add("1/8 sec");
			_ListExposure.add("1/10 sec");
			_ListExposure.add("1/13 sec");
			_ListExposure.add("1/15 sec");
			_ListExposure.add("1/20 sec");
			_ListExposure.add("1/25 sec");
			_ListExposure.add("1/30 sec");
			_ListExposure.add("1/40 sec");
			_ListExposure.add("1/50 sec");
			_ListExposure.add("1/60 sec");
			_ListExposure.add("1/80 sec");
			_ListExposure.add("1/100 sec");
			_ListExposure.add("1/125 sec");
			_ListExposure.add("1/160 sec");
			_ListExposure.add("1/200 sec");
			_ListExposure.add("1/250 sec");
			_ListExposure.add("1/320 sec");
			_ListExposure.add("1/400 sec");
			_ListExposure.add("1/500 sec");
			_ListExposure.add("1/640 sec");
			_ListExposure.add("1/800 sec");
			_ListExposure.add("1/1000 sec");
			_ListExposure.add("1/1250 sec");
			_ListExposure.add("1/1600 sec");
			_ListExposure.add("1/2000 sec");
			_ListExposure.add("1/2500 sec");
			_ListExposure.add("1/3200 sec");
			_ListExposure.add("1/4000 sec");
			_ListExposure.add("1/5000 sec");
			_ListExposure.add("1/6400 sec");
			_ListExposure.add("1/8000 sec");
			_ListExposure.add("1/10000 sec");
			_ListExposure.add("1/12500 sec");
			_ListExposure.add("1/16000 sec");
			_ListExposure.add("1/20000 sec");
			_ListExposure.add("1/25000 sec");
			_ListExposure.add("1/32000 sec");
			_ListExposure.add("1/40000 sec");
			_ListExposure.add("1/50000 sec");
			_ListExposure.add("1/64000 sec");
			_ListExposure.add("1/80000 sec");
			_ListExposure.add("1/100000 sec");
		}
		return _ListExposure;
	}

	// Exposure times in nanoseconds, matching ExposureList() entry by entry
	public static ArrayList ExposureValues() {
		// Values run in descending order like the labels; fractional times are truncated, so
		// "1/1.3 sec" is 1e9 / 1.3 = 769230769 ns and "1/3 sec" is 333333333 ns.
		if (_ListExposureValues == null) {
			_ListExposureValues = new ArrayList<Long>();
			_ListExposureValues.add(30000000000L);
			_ListExposureValues.add(25000000000L);
			_ListExposureValues.add(20000000000L);
			_ListExposureValues.add(15000000000L);
			_ListExposureValues.add(13000000000L);
			_ListExposureValues.add(10000000000L);
			_ListExposureValues.add(8000000000L);
			_ListExposureValues.add(6000000000L);
			_ListExposureValues.add(5000000000L);
			_ListExposureValues.add(4000000000L);
			_ListExposureValues.add(3000000000L);
			_ListExposureValues.add(2500000000L);
			_ListExposureValues.add(2000000000L);
			_ListExposureValues.add(1600000000L);
			_ListExposureValues.add(1300000000L);
			_ListExposureValues.add(1000000000L);
			_ListExposureValues.add(769230769L);
			_ListExposureValues.add(625000000L);
			_ListExposureValues.add(500000000L);
			_ListExposureValues.add(400000000L);
			_ListExposureValues.add(333333333L);
			_ListExposureValues.add(250000000L);
			_ListExposureValues.add(200000000L);
			_ListExposureValues.add(166666666L);
			_ListExposureValues.add(125000000L);
			_ListExposureValues.add(100000000L);
			_ListExposureValues.add(76923076L);
			_ListExposureValues.add(66666666L);
			_ListExposureValues.add(50000000L);
			_ListExposureValues.add(40000000L);
			_ListExposureValues.add(33333333L);
			_ListExposureValues.add(25000000L);
			_ListExposureValues.add(20000000L);
			_ListExposureValues.add(16666666L);
			_ListExposureValues.add(12500000L);
			_ListExposureValues.add(10000000L);
			_ListExposureValues.add(8000000L);
			_ListExposureValues.add(6250000L);
			_ListExposureValues.add(5000000L);
			_ListExposureValues.add(4000000L);
			_ListExposureValues.add(3125000L);
			_ListExposureValues.add(2500000L);
			_ListExposureValues.add(2000000L);
			_ListExposureValues.add(1562500L);
			_ListExposureValues.add(1250000L);
			_ListExposureValues.add(1000000L);
			_ListExposureValues.add(800000L);
			_ListExposureValues.add(625000L);
			_ListExposureValues.add(500000L);
			_ListExposureValues.add(400000L);
			_ListExposureValues.add(312500L);
			_ListExposureValues.add(250000L);
			_ListExposureValues.add(200000L);
			_ListExposureValues.add(156250L);
			_ListExposureValues.add(125000L);
			_ListExposureValues.add(100000L);
			_ListExposureValues.add(80000L);
			_ListExposureValues.add(62500L);
			_ListExposureValues.add(50000L);
			_ListExposureValues.add(40000L);
			_ListExposureValues.add(31250L);
			_ListExposureValues.add(25000L);
			_ListExposureValues.add(20000L);
			_ListExposureValues.add(15625L);
			_ListExposureValues.add(12500L);
			_ListExposureValues.add(10000L);
		}
		return _ListExposureValues;
	}

	/**
	 * Factory for the non-static inner class, which needs an enclosing Camera2Util such as the one
	 * from instance().
	 */
	public CameraProperty GetNewCameraProperty() {
		return new CameraProperty();
	}

	/**
	 * Everything known about one camera: its id, its characteristics, lens direction and active
	 * sensor array, the surface size it was opened for, the capability snapshot in Parameters and
	 * the per-lens settings in Preferences.
	 */
	public class CameraProperty {
		public CameraCharacteristics CamCharacteristics;
		/**
		 * Both start as empty objects made through the shared instance; LoadCameraParameters and
		 * LoadPreferences fill them and recreate them if they were set to null.
		 */
		public CameraParams Parameters = Camera2Util.instance().GetNewCameraParams();
		public CameraPreference Preferences = Camera2Util.instance().GetNewCameraPreference();

		public String CameraId;
		public int LensFacing;
		public Rect SensorArraySize;
		public int SurfaceWidth;
		public int SurfaceHeight;

		public CameraProperty() {}

		/**
		 * Records the id and surface size, reads the characteristics and lens direction, then
		 * loads parameters and preferences only when the app runs in camera or IoT mode.
		 * Parameters load first because LoadPreferences takes defaults from them, such as the
		 * largest picture size and the first aperture. A failure, such as CameraManager rejecting
		 * the id, is caught and leaves the fields set by the steps already done.
		 */
		public void LoadParams(CameraManager cameraManager, String cameraId, int width, int height) {
			try {
				CameraId = cameraId;
				// The surface size is kept for LoadPreferences, which passes it on to
				// GetOptimalSize when no preview size is stored yet.
				SurfaceWidth = width;
				SurfaceHeight = height;
				
				CamCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
				LensFacing = CamCharacteristics.get(CameraCharacteristics.LENS_FACING);
				SensorArraySize = CamCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

				if (AppShared.AppMode == AppConstants.APPMODE_CAMERA || AppShared.AppMode == AppConstants.APPMODE_IOT) {
					LoadCameraParameters();
					LoadPreferences();
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * Copies the camera's static characteristics into Parameters and derives ISOList and the
		 * parallel ExposureList and ExposureListValues from the ranges the sensor reports.
		 * CamCharacteristics must already be set, which LoadParams does before calling this.
		 */
		public void LoadCameraParameters() {
			try {
				if (Parameters == null) {
					Parameters = Camera2Util.instance().GetNewCameraParams();
				}

				Parameters.HardwareLevel = CamCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);

				// Capabilities
				Parameters.Capabilities = CamCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
				// The four flags are reset before the scan, so reloading this object after another
				// camera's data cannot keep a flag from the earlier camera.
				Parameters.BackwardCompatible = false;
				Parameters.ManualSensor = false;
				Parameters.ManualPostProcessing = false;
				Parameters.RawCapability = false;
				for (int capability : Parameters.Capabilities) {
					if (capability == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE) {
						Parameters.BackwardCompatible = true;
					}
					else if (capability == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR) {
						Parameters.ManualSensor = true;
					}
					else if (capability == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING) {
						Parameters.ManualPostProcessing = true;
					}
					else if (capability == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_RAW) {
						Parameters.RawCapability = true;
					}
				}

				// -----------------------------
				// Others (Sizes and Preview)
				// -----------------------------
				StreamConfigurationMap map = CamCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
				// Output sizes are read per target: JPEG captures, MediaRecorder video,
				// SurfaceTexture preview, YUV_420_888 frames and SurfaceView output.
				Parameters.PictureSizes = map.getOutputSizes(ImageFormat.JPEG);
				Parameters.VideoSizes = map.getOutputSizes(MediaRecorder.class);
				Parameters.PreviewSizes = map.getOutputSizes(SurfaceTexture.class);
				Parameters.YuvSizes = map.getOutputSizes(ImageFormat.YUV_420_888);
				Parameters.SurfaceViewSizes = map.getOutputSizes(SurfaceView.class);
				// Only the first RAW_SENSOR size is kept; it is null when the map reports no RAW
				// sizes.
				Parameters.RawSize = map.getOutputSizes(ImageFormat.RAW_SENSOR) != null ? map.getOutputSizes(ImageFormat.RAW_SENSOR)[0] : null;

				// -----------------------------
				// Auto-Exposure (AE)
				// -----------------------------
				Parameters.AEModes = CamCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
				Parameters.AERanges = CamCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
				Parameters.AEStep = CamCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);

				// -----------------------------
				// Auto-Focus (AF)
				// -----------------------------
				Parameters.AFModes = CamCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);

				// -----------------------------
				// Color Effects and Scene Modes
				// -----------------------------
				Parameters.ColorEffects = CamCharacteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS);
				Parameters.SceneModes = CamCharacteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES);
				Parameters.VideoStabilizationModes = CamCharacteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);

				// -----------------------------
				//  Auto White Balance (AWB)
				// -----------------------------
				Parameters.AWBModes = CamCharacteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);

				// -----------------------------
				//  Flash
				// -----------------------------
				Parameters.FlashAvailable = CamCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);

				// -----------------------------
				//  Lens
				// -----------------------------
				Parameters.LensApertures = CamCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES);
				Parameters.FocalLengths = CamCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
				Parameters.OpticalStabilizationModes = CamCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
				Parameters.HyperFocalDistance = CamCharacteristics.get(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE);
				Parameters.MinimumFocusDistance = CamCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);

				// -----------------------------
				// Miscellaneous Sensor
				// -----------------------------
				Parameters.MaxDigitalZoom = CamCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
				Parameters.ISORange = CamCharacteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
				Parameters.ExposureTimes = CamCharacteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);

				// -----------------------------
				//  Face detection
				// -----------------------------
				Parameters.FaceDetectionModes = CamCharacteristics.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES);

				// Keeps each entry of IsoList() that lies inside the sensor range, both bounds
				// included, in ascending order; a range of 100 to 3200 keeps 100, 125, 160 and so
				// on up to 3200. Without a range ISOList keeps whatever it held before.
				if (Parameters.ISORange != null) {
					Parameters.ISOList = new ArrayList<Integer>();
					int lowerIso = Parameters.ISORange.getLower().intValue();
					int upperIso = Parameters.ISORange.getUpper().intValue();
					ArrayList<Integer> isoValues = Camera2Util.IsoList();
					for (int i=0; i<isoValues.size(); i++) {
						int iso = isoValues.get(i).intValue();
						if (iso < lowerIso) {
							continue;
						} else if (iso > upperIso) {
							continue;
						}
						else {
							Parameters.ISOList.add(Integer.valueOf(iso));
						}
					}
				}

				// Same filter over exposure times, adding each label together with its value so
				// index i stays matched in both lists; a range of 100000 ns to 1 s keeps "1 sec"
				// through "1/10000 sec", longest first.
				if (Parameters.ExposureTimes != null) {
					Parameters.ExposureList = new ArrayList<String>();
					Parameters.ExposureListValues = new ArrayList<Long>();

					Long lowerTime = Parameters.ExposureTimes.getLower();
					Long upperTime = Parameters.ExposureTimes.getUpper();

					ArrayList<Long> timeValues = Camera2Util.ExposureValues();
					ArrayList<String> timeStrings = Camera2Util.ExposureList();
					for (int i=0; i<timeValues.size(); i++) {
						Long time = timeValues.get(i);
						String timeString = timeStrings.get(i);
						// The Long operands are unboxed for these comparisons, so times are
						// compared by value, not by object identity.
						if (time < lowerTime) {
							continue;
						} else if (time > upperTime) {
							continue;
						}
						else {
							Parameters.ExposureListValues.add(time);
							Parameters.ExposureList.add(timeString);
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * True when the camera accepts at least one AF region; an absent CONTROL_MAX_REGIONS_AF
		 * counts as unsupported. CamCharacteristics must be loaded first, otherwise the get throws
		 * NullPointerException.
		 */
		public boolean IsMeteringAreaAFSupported() {
			Integer maxRegionsAF = CamCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
			return maxRegionsAF != null && maxRegionsAF >= 1;
		}

		/**
		 * Same test for AE metering regions, using CONTROL_MAX_REGIONS_AE.
		 */
		public boolean IsMeteringAreaAESupported() {
			Integer maxRegionsAE = CamCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
			return maxRegionsAE != null && maxRegionsAE >= 1;
		}

		/**
		 * Reads this lens's settings into Preferences, falling back to defaults and, for the three
		 * sizes, computing and saving a default when none is stored. The picture size is settled
		 * first because the default preview size uses it as its aspect ratio. Each value comes
		 * from the BACK key when LensFacing is LENS_FACING_BACK and from the FRONT key otherwise.
		 */
		public void LoadPreferences() {
			try {
				if (Preferences == null) {
					Preferences = Camera2Util.instance().GetNewCameraPreference();
				}
				
				SharedPreferences sp = AppPreferences.GetAppSharedPreferences(AppShared.gContext);
				boolean backCamera = LensFacing == CameraCharacteristics.LENS_FACING_BACK;
				
				Preferences.RemoteConnection = sp.getBoolean(backCamera ? PREF_REMOTE_CONNECTION_BACK : PREF_REMOTE_CONNECTION_FRONT, false);
				Preferences.ManualMode = sp.getBoolean(backCamera ? PREF_MANUAL_MODE_BACK : PREF_MANUAL_MODE_FRONT, false);
				Preferences.ControlMode = sp.getInt(backCamera ? PREF_CONTROL_MODE_BACK : PREF_CONTROL_MODE_FRONT, CaptureRequest.CONTROL_MODE_AUTO);
				Preferences.PictureSize = sp.getString(backCamera ? PREF_PICTURE_SIZE_BACK : PREF_PICTURE_SIZE_FRONT, "");
				if (Preferences.PictureSize.equals("")) {
					// With picture sizes 4032x3024 and 1920x1080 the default is 4032x3024; saving
					// it means later loads read it instead of recomputing.
					Size pictureSize = Collections.max(Arrays.asList(Parameters.PictureSizes), new CompareSizesByArea()); // Save the largest available picture size.
					Preferences.PictureSize = Camera2Util.SizeToString(pictureSize);
					AppPreferences.SavePreferenceString(sp, backCamera ? PREF_PICTURE_SIZE_BACK : PREF_PICTURE_SIZE_FRONT, Preferences.PictureSize);
				}
				// Front lens only: any picture wider than 1920, stored or default, is replaced and
				// saved as the smallest 4:3 size of at least 1280x960, so 2592x1944 becomes
				// 1280x960 when the camera offers it; with no such size the first entry of
				// PictureSizes is used.
				if (LensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
					Size pictureSize = Camera2Util.StringToSize(Preferences.PictureSize);
					if (pictureSize.getWidth() > 1920) {
						Size newPictureSize = Camera2Util.GetOptimalSize2(Parameters.PictureSizes, 1280, 960, new Size(1280, 960));
						Preferences.PictureSize = Camera2Util.SizeToString(newPictureSize);
						AppPreferences.SavePreferenceString(sp, backCamera ? PREF_PICTURE_SIZE_BACK : PREF_PICTURE_SIZE_FRONT, Preferences.PictureSize);
					}
				}


				// An empty stored video size means none was saved yet, so the default for this lens
				// is chosen and saved.
				Preferences.VideoSize = sp.getString(backCamera ? PREF_VIDEO_SIZE_BACK : PREF_VIDEO_SIZE_FRONT, "");
				if (Preferences.VideoSize.equals("")) {
					// Picks the first 4:3, 16:9 or 3:2 size in array order no wider than 1920, or
					// 720 for a front lens, as worked through at GetDefaultVideoSize.
					Size videoSize = Camera2Util.GetDefaultVideoSize(Parameters.VideoSizes, LensFacing);
					Preferences.VideoSize = Camera2Util.SizeToString(videoSize);
					AppPreferences.SavePreferenceString(sp, backCamera ? PREF_VIDEO_SIZE_BACK : PREF_VIDEO_SIZE_FRONT, Preferences.VideoSize);
				}

				Preferences.PreviewSize = sp.getString(backCamera ? PREF_PREVIEW_SIZE_BACK : PREF_PREVIEW_SIZE_FRONT, "");
				// The preview default is the smallest size of at least 640x480 with exactly the
				// picture size's aspect ratio; with a 4032x3024 picture, 640x480 qualifies and
				// 1280x720 does not.
				if (Preferences.PreviewSize.equals("")) {
					Size previewSize = Camera2Util.GetOptimalSize(Parameters.PreviewSizes, SurfaceWidth, SurfaceHeight, Camera2Util.StringToSize(Preferences.PictureSize));
					Preferences.PreviewSize = Camera2Util.SizeToString(previewSize);
					AppPreferences.SavePreferenceString(sp, backCamera ? PREF_PREVIEW_SIZE_BACK : PREF_PREVIEW_SIZE_FRONT, Preferences.PreviewSize);
				}
				// The remaining values come from storage or the getter's default.
				// SharedPreferences typed getters throw ClassCastException when a key holds
				// another type, which the catch turns into a partly filled Preferences, so
				// SavePreference must store each key with the type read here.
				Preferences.AEMode = sp.getInt(backCamera ? PREF_AE_MODE_BACK : PREF_AE_MODE_FRONT, CaptureRequest.CONTROL_AE_MODE_ON);
				Preferences.AFMode = sp.getInt(backCamera ? PREF_AF_MODE_BACK : PREF_AF_MODE_FRONT, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
				Preferences.AWBMode = sp.getInt(backCamera ? PREF_AWB_MODE_BACK : PREF_AWB_MODE_FRONT, CaptureRequest.CONTROL_AWB_MODE_AUTO);
				Preferences.FrameDuration = sp.getInt(backCamera ? PREF_FRAME_DURATION_BACK : PREF_FRAME_DURATION_FRONT, 3000);
				Preferences.AECompensation = sp.getInt(backCamera ? PREF_AE_COMPENSATION_BACK : PREF_AE_COMPENSATION_FRONT, 0);
				Preferences.FlashMode = sp.getInt(backCamera ? PREF_FLASH_MODE_BACK : PREF_FLASH_MODE_FRONT, CaptureRequest.FLASH_MODE_OFF);
				// Without an aperture or focal-length list the default is 0; otherwise it is the
				// first value the camera lists.
				Preferences.LensAperture = sp.getFloat(backCamera ? PREF_LENS_APERTURE_BACK : PREF_LENS_APERTURE_FRONT, Parameters.LensApertures != null ? Parameters.LensApertures[0] : 0);
				Preferences.FocalLength = sp.getFloat(backCamera ? PREF_FOCAL_LENGTH_BACK : PREF_FOCAL_LENGTH_FRONT, Parameters.FocalLengths != null ? Parameters.FocalLengths[0] : 0);
				Preferences.ISO = sp.getInt(backCamera ? PREF_ISO_BACK : PREF_ISO_FRONT, 400);
				// ONE_SECOND / 250 is 4,000,000 ns, which is the "1/250 sec" entry of the exposure
				// tables.
				Preferences.ExposureTime = sp.getLong(backCamera ? PREF_EXPOSURE_TIME_BACK : PREF_EXPOSURE_TIME_FRONT, Camera2Util.ONE_SECOND / 250);
				Preferences.ColorEffect = sp.getInt(backCamera ? PREF_COLOR_EFFECT_BACK : PREF_COLOR_EFFECT_FRONT, CaptureRequest.CONTROL_EFFECT_MODE_OFF);
				Preferences.SceneMode = sp.getInt(backCamera ? PREF_SCENE_MODE_BACK : PREF_SCENE_MODE_FRONT, CaptureRequest.CONTROL_SCENE_MODE_DISABLED);
				Preferences.FocusDistance = sp.getFloat(backCamera ? PREF_FOCUS_DISTANCE_BACK : PREF_FOCUS_DISTANCE_FRONT, 0);
				// Without the MANUAL_SENSOR capability the stored auto flags are ignored and both
				// are forced on.
				if (Parameters.ManualSensor) {
					Preferences.AutoFocus = sp.getBoolean(backCamera ? PREF_AUTO_FOCUS_BACK : PREF_AUTO_FOCUS_FRONT, true);
					Preferences.AutoExposure = sp.getBoolean(backCamera ? PREF_AUTO_EXPOSURE_BACK : PREF_AUTO_EXPOSURE_FRONT, true);
				} else {
					Preferences.AutoFocus = true;
					Preferences.AutoExposure = true;
				}
				Preferences.CameraMode = sp.getString(backCamera ? PREF_CAMERA_MODE_BACK : PREF_CAMERA_MODE_FRONT, "photo");
				Preferences.ImageFormat = sp.getString(backCamera ? PREF_IMAGE_FORMAT_BACK : PREF_IMAGE_FORMAT_FRONT, "jpeg");

				// The default depends on RequireScale at the moment of loading, "medium" when
				// scaling and "low" otherwise; these are the strings PreparePreviewDataToSend maps
				// to JPEG quality.
				if (Camera2Util.RequireScale) {
					Preferences.PreviewQuality = sp.getString(backCamera ? PREF_PREVIEW_QUALITY_BACK : PREF_PREVIEW_QUALITY_FRONT, "medium");
				} else {
					Preferences.PreviewQuality = sp.getString(backCamera ? PREF_PREVIEW_QUALITY_BACK : PREF_PREVIEW_QUALITY_FRONT, "low");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * Writes one setting, choosing the writer from the key: picture, video and preview size,
		 * image format, camera mode and preview quality as String; auto exposure, auto focus,
		 * remote connection and manual mode as Boolean; exposure time as Long; aperture, focal
		 * length and focus distance as Float; every other key as Integer, so PREF_ISO_BACK expects
		 * an Integer such as 800. A value of another type throws ClassCastException, which is
		 * caught, and nothing is stored. The in-memory Preferences fields are not updated here.
		 */
		public void SavePreference (String pref, Object value) {
			try {
				if (Preferences == null) {
					Preferences = Camera2Util.instance().GetNewCameraPreference();
				}

				SharedPreferences sp = AppPreferences.GetAppSharedPreferences(AppShared.gContext);
				if (pref.equals(PREF_PICTURE_SIZE_BACK) || pref.equals(PREF_PICTURE_SIZE_FRONT) ||
						pref.equals(PREF_VIDEO_SIZE_BACK) || pref.equals(PREF_VIDEO_SIZE_FRONT) ||
						pref.equals(PREF_PREVIEW_SIZE_BACK) || pref.equals(PREF_PREVIEW_SIZE_FRONT) ||
						pref.equals(PREF_IMAGE_FORMAT_BACK) || pref.equals(PREF_IMAGE_FORMAT_FRONT) ||
						pref.equals(PREF_CAMERA_MODE_BACK) || pref.equals(PREF_CAMERA_MODE_FRONT) ||
						pref.equals(PREF_PREVIEW_QUALITY_BACK) || pref.equals(PREF_PREVIEW_QUALITY_FRONT)) {
					AppPreferences.SavePreferenceString(sp, pref, (String) value);

				} else if (pref.equals(PREF_AUTO_EXPOSURE_BACK) || pref.equals(PREF_AUTO_EXPOSURE_FRONT) ||
						pref.equals(PREF_AUTO_FOCUS_BACK) || pref.equals(PREF_AUTO_FOCUS_FRONT) ||
						pref.equals(PREF_REMOTE_CONNECTION_BACK) || pref.equals(PREF_REMOTE_CONNECTION_FRONT) ||
						pref.equals(PREF_MANUAL_MODE_BACK) || pref.equals(PREF_MANUAL_MODE_FRONT)){
					AppPreferences.SavePreferenceBoolean(sp, pref, (Boolean) value);

				} else if (pref.equals(PREF_EXPOSURE_TIME_BACK) || pref.equals(PREF_EXPOSURE_TIME_FRONT)){
					AppPreferences.SavePreferenceLong(sp, pref, (Long) value);

				} else if (pref.equals(PREF_LENS_APERTURE_BACK) || pref.equals(PREF_LENS_APERTURE_FRONT) ||
						pref.equals(PREF_FOCAL_LENGTH_BACK) || pref.equals(PREF_FOCAL_LENGTH_FRONT) ||
						pref.equals(PREF_FOCUS_DISTANCE_BACK) || pref.equals(PREF_FOCUS_DISTANCE_FRONT)) {
					AppPreferences.SavePreferenceFloat(sp, pref, (Float) value);

				} else {
					AppPreferences.SavePreferenceInteger(sp, pref, (Integer) value);

				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * Serialises capability flags, current settings and ranges as key@value entries each
		 * closed by "|", e.g.
		 * "HardwareLevel@1|ManualSensor@true|...|VideoSizes@1920x1080,1280x720|". Boxed values
		 * that are null print as "null". If any step throws, the text built up to that point is
		 * returned.
		 */
		public String CameraInformationStringForRemote(){
			StringBuilder message = new StringBuilder();
			try {
				message.append("HardwareLevel@" + String.valueOf(Parameters.HardwareLevel) + "|");
				message.append("ManualSensor@" + String.valueOf(Parameters.ManualSensor) + "|");
				message.append("ManualPostProcessing@" + String.valueOf(Parameters.ManualPostProcessing) + "|");
				message.append("RawCapability@" + String.valueOf(Parameters.RawCapability) + "|");

				message.append("FlashAvailable@" + Parameters.FlashAvailable + "|");

				message.append("MinimumFocusDistance@" + Parameters.MinimumFocusDistance + "|");
				message.append("MaxDigitalZoom@" + Parameters.MaxDigitalZoom + "|");
				message.append("RawSize@" + Parameters.RawSize + "|");


				message.append("CameraId@" + CameraId + "|");
				message.append("LensFacing@" + String.valueOf(LensFacing) + "|");
				message.append("ManualMode@" + String.valueOf(Preferences.ManualMode) + "|");
				message.append("PictureSize@" + Preferences.PictureSize + "|");
				message.append("VideoSize@" + Preferences.VideoSize + "|");
				message.append("PreviewSize@" + Preferences.PreviewSize + "|");
				message.append("FlashMode@" + String.valueOf(Preferences.FlashMode) + "|");
				message.append("LensAperture@" + Preferences.LensAperture + "|");
				message.append("FocalLength@" + Preferences.FocalLength + "|");
				message.append("ISO@" + Preferences.ISO + "|");
				message.append("ExposureTime@" + Preferences.ExposureTime + "|");
				message.append("FocusDistance@" + Preferences.FocusDistance + "|");
				message.append("ColorEffect@" + String.valueOf(Preferences.ColorEffect) + "|");
				message.append("CameraMode@" + Preferences.CameraMode + "|");
				message.append("ImageFormat@" + Preferences.ImageFormat + "|");
				// Ranges are written as "lower,upper", so an ISO range of 100 to 3200 becomes
				// "ISORange@100,3200|"; a missing range is written as the text "null" because its
				// bounds cannot be read.
				if (Parameters.ISORange == null) {
					message.append("ISORange@null|");
				} else {
					message.append("ISORange@" + Parameters.ISORange.getLower().toString() + "," + Parameters.ISORange.getUpper().toString() + "|");
				}
				if (Parameters.ExposureTimes == null) {
					message.append("ExposureTimes@null|");
				} else {
					message.append("ExposureTimes@" + Parameters.ExposureTimes.getLower().toString() + "," + Parameters.ExposureTimes.getUpper().toString() + "|");
				}
				message.append("PreviewQuality@" + Preferences.PreviewQuality + "|");
				message.append("VideoSizes@" + BuildVideoSizeList() + "|");

			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return message.toString();
		}

		/**
		 * Joins the video sizes as WxH with commas in array order, e.g. "1920x1080,1280x720", and
		 * returns "" when there are none; the commas stay inside one entry because entries are
		 * delimited by "@" and "|".
		 */
		public String BuildVideoSizeList() {
			String sizes = "";
			try {
				if (Parameters.VideoSizes != null && Parameters.VideoSizes.length > 0) {
					for (Size size : Parameters.VideoSizes) {
						if (sizes.length() > 0) {
							sizes += ",";
						}
						sizes += String.valueOf(size.getWidth()) + "x" + String.valueOf(size.getHeight());
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return sizes;
		}
		
		/**
		 * Same range filter as in LoadCameraParameters, except the list is replaced first, so a
		 * missing ISORange leaves ISOList empty instead of unchanged.
		 */
		public void BuildIsoList() {
			try {
				Parameters.ISOList = new ArrayList<Integer>();
				if (Parameters.ISORange != null) {
					int lowerIso = Parameters.ISORange.getLower().intValue();
					int upperIso = Parameters.ISORange.getUpper().intValue();
					ArrayList<Integer> isoValues = Camera2Util.IsoList();
					for (int i=0; i<isoValues.size(); i++) {
						int iso = isoValues.get(i).intValue();
						if (iso < lowerIso) {
							continue;
						} else if (iso > upperIso) {
							continue;
						}
						else {
							Parameters.ISOList.add(Integer.valueOf(iso));
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		/**
		 * Exposure counterpart of BuildIsoList: both lists are replaced first, so a missing range
		 * leaves them empty, and each kept label is added next to its value to keep the indexes
		 * matched.
		 */
		public void BuildExposureList() {
			try {
				Parameters.ExposureList = new ArrayList<String>();
				Parameters.ExposureListValues = new ArrayList<Long>();
				if (Parameters.ExposureTimes != null) {
					Long lowerTime = Parameters.ExposureTimes.getLower();
					Long upperTime = Parameters.ExposureTimes.getUpper();
					ArrayList<Long> timeValues = Camera2Util.ExposureValues();
					ArrayList<String> timeStrings = Camera2Util.ExposureList();
					for (int i=0; i<timeValues.size(); i++) {
						Long time = timeValues.get(i);
						String timeString = timeStrings.get(i);
						if (time < lowerTime) {
							continue;
						} else if (time > upperTime) {
							continue;
						}
						else {
							Parameters.ExposureListValues.add(time);
							Parameters.ExposureList.add(timeString);
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	/**
	 * Orders sizes by pixel count for Collections.max and min; sizes with equal areas, such as
	 * 1600x1200 and 1200x1600, compare as 0.
	 */
	public static class CompareSizesByArea implements Comparator<Size> {

		@Override
		public int compare(Size lhs, Size rhs) {
			// We cast here to ensure the multiplications won't overflow
			return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
		}

	}

	/**
	 * Snapshot of what one camera supports, filled by CameraProperty.LoadCameraParameters;
	 * CameraCharacteristics.get returns null for keys the camera does not report, so arrays and
	 * boxed values here can be null.
	 */
	public class CameraParams {
		public int HardwareLevel;

		public int[] Capabilities;  // CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES
		public boolean BackwardCompatible;
		public boolean ManualSensor;
		public boolean ManualPostProcessing;
		public boolean RawCapability;

		public Size[] PictureSizes;
		public Size[] VideoSizes;
		public Size[] PreviewSizes;
		public Size[] YuvSizes;
		public Size[] SurfaceViewSizes;
		public Size RawSize;

		public int[] AEModes;
		public Range<Integer> AERanges;
		public Rational AEStep;
		public int[] AFModes;
		public int[] AWBModes;
		public MeteringRectangle[] AFRegions;
		public int[] ColorEffects;
		public int[] SceneModes;
		public int[] VideoStabilizationModes;
		public int[] FlashModes;
		public Boolean FlashAvailable;
		public float[] LensApertures;
		public float[] FocalLengths;
		public int[] OpticalStabilizationModes;
		public Float HyperFocalDistance;
		public Float MinimumFocusDistance;
		public Float MaxDigitalZoom;
		public Range<Integer> ISORange;
		public Range<Long> ExposureTimes;
		public int[] FaceDetectionModes;

		/**
		 * ISOList holds the standard ISO stops inside ISORange, and ExposureList and
		 * ExposureListValues hold matching labels and nanosecond values inside ExposureTimes,
		 * longest first.
		 */
		public ArrayList<Integer> ISOList;
		public ArrayList<Long> ExposureListValues;
		public ArrayList<String> ExposureList;

		public long MinFrameDuration;

		public CameraParams() {}
	}

	public CameraParams GetNewCameraParams() {
		return new CameraParams();
	}

	/**
	 * Per-lens user settings as LoadPreferences reads them; sizes are "WxH" strings that
	 * StringToSize turns back into Size objects, and ExposureTime is in nanoseconds.
	 */
	public class CameraPreference {

		public boolean RemoteConnection;

		public boolean ManualMode;
		public int ControlMode;
		public String PictureSize;
		public String VideoSize;
		public String PreviewSize;
		public int AEMode;
		public int AFMode;
		public int AWBMode;
		public int FrameDuration;
		public int AECompensation;
		public int FlashMode;
		public Float LensAperture;
		public Float FocalLength;
		public Integer ISO;
		public Long ExposureTime;
		public Float FocusDistance;
		public boolean AutoFocus;
		public boolean AutoExposure;
		public int ColorEffect;
		public int SceneMode;

		public String CameraMode;
		public String ImageFormat;
		public String PreviewQuality;

		public CameraPreference (){}
	}

	public CameraPreference GetNewCameraPreference() {
		return new CameraPreference();
	}

	/**
	 * Converts the int value to text and delegates to the String overload.
	 */
	public static void SendRemoteCommand(int type, int name, int mode, int value, int code) {
		SendRemoteCommand(type, name, mode, String.valueOf(value), code);
	}

	public static void SendRemoteCommand(int type, int name, int mode, String value, int code) {
	}

	/**
	 * The enum overloads pass ordinals, not the wire codes from the tables, on to the int and
	 * String overload.
	 */
	public static void SendRemoteCommand(CommandType type, CommandName name, CommandMode mode, int value, ResponseCode code) {
		SendRemoteCommand(type.ordinal(), name.ordinal(), mode.ordinal(), String.valueOf(value), code.ordinal());
	}

	public static void SendRemoteCommand(CommandType type, CommandName name, CommandMode mode, long value, ResponseCode code) {
		SendRemoteCommand(type.ordinal(), name.ordinal(), mode.ordinal(), String.valueOf(value), code.ordinal());
	}

	public static void SendRemoteCommand(CommandType type, CommandName name, CommandMode mode, float value, ResponseCode code) {
		SendRemoteCommand(type.ordinal(), name.ordinal(), mode.ordinal(), String.valueOf(value), code.ordinal());
	}

	public static void SendRemoteCommand(CommandType type, CommandName name, CommandMode mode, String value, ResponseCode code) {
		SendRemoteCommand(type.ordinal(), name.ordinal(), mode.ordinal(), value, code.ordinal());
	}

	public static void SendRemoteData(byte[] data, BluetoothServiceSync bluetoothServiceSync) {
		try {
			// DataProcessing is set before the state check and cleared again when the service is
			// missing or not connected. After a write it stays true, and nothing in this method
			// resets it.
			DataProcessing = true;
			// Data is written only when getState() is STATE_CONNECTED.
			if (bluetoothServiceSync == null || bluetoothServiceSync.getState() != AppConstants.STATE_CONNECTED) {
				DataProcessing = false;
				return;
			}
			bluetoothServiceSync.write(data, 0, data.length);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Same flag handling as the BluetoothServiceSync overload above, over the IoT Bluetooth
	 * service.
	 */
	public static void SendRemoteData(byte[] data, BluetoothServiceIot bluetoothServiceIot) {
		try {
			DataProcessing = true;
			if (bluetoothServiceIot == null || bluetoothServiceIot.getState() != AppConstants.STATE_CONNECTED) {
				DataProcessing = false;
				return;
			}
			bluetoothServiceIot.write(data, 0, data.length);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Same again over the Wi-Fi IoT service; the three SendRemoteData overloads differ only in the
	 * service type.
	 */
	public static void SendRemoteData(byte[] data, WifiServiceIot wifiServiceIot) {
		try {
			DataProcessing = true;
			if (wifiServiceIot == null || wifiServiceIot.getState() != AppConstants.STATE_CONNECTED) {
				DataProcessing = false;
				return;
			}
			wifiServiceIot.write(data, 0, data.length);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Writes data and keeps DataProcessing set for delay milliseconds afterwards; with 500 the
	 * flag drops about half a second after the write, and with 0 or less it drops at once. new
	 * Handler() binds to the calling thread's Looper, so a positive delay needs a thread that has
	 * one; otherwise the constructor throws, the catch runs and the flag stays set.
	 */
	public static void SendRemoteCommand(byte[] data, long delay, BluetoothServiceSync bluetoothServiceSync) {
		try {
			DataProcessing = true;
			if (bluetoothServiceSync == null || bluetoothServiceSync.getState() != AppConstants.STATE_CONNECTED) {
				DataProcessing = false;
				return;
			}
			bluetoothServiceSync.write(data, 0, data.length);
			if (delay > 0) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						DataProcessing = false;
					}
				}, delay);
			} else {
				DataProcessing = false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Same write and delayed flag release as the overload above, over the IoT Bluetooth service.
	 */
	public static void SendRemoteCommand(byte[] data, long delay, BluetoothServiceIot bluetoothServiceIot) {
		try {
			DataProcessing = true;
			if (bluetoothServiceIot == null || bluetoothServiceIot.getState() != AppConstants.STATE_CONNECTED) {
				DataProcessing = false;
				return;
			}
			bluetoothServiceIot.write(data, 0, data.length);
			if (delay > 0) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						DataProcessing = false;
					}
				}, delay);
			} else {
				DataProcessing = false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Same write and delayed flag release over the Wi-Fi IoT service.
	 */
	public static void SendRemoteCommand(byte[] data, long delay, WifiServiceIot wifiServiceIot) {
		try {
			DataProcessing = true;
			if (wifiServiceIot == null || wifiServiceIot.getState() != AppConstants.STATE_CONNECTED) {
				DataProcessing = false;
				return;
			}
			wifiServiceIot.write(data, 0, data.length);
			if (delay > 0) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						DataProcessing = false;
					}
				}, delay);
			} else {
				DataProcessing = false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Pairs a CommonCommandValue status with its text.
	 */
	public class MessageData {
		public Camera2Util.CommonCommandValue Status;
		public String Message;

		public MessageData () {}

		public MessageData(Camera2Util.CommonCommandValue status, String message) {
			Status = status;
			Message = message;
		}
	}

	public MessageData GetNewMessageData() {
		return new MessageData();
	}

	/**
	 * Ordinals key ResponseCodes, so the order here fixes which 4000-range code each constant
	 * gets.
	 */
	public enum ResponseCode {
		NONE,		// 0
		OK,			// 1
		SUCCESS,	// 2
		FAILED,		// 3
		ERROR,		// 4
		RUNNING,	// 5
		STOPPED,	// 6
		UNKNOWN,	// 7
	}

	/**
	 * Ordinals key CommandNames, so inserting a constant shifts every later ordinal; the table
	 * then needs an entry for the new ordinal, or the decoders' position-equals-ordinal rule stops
	 * holding.
	 */
	public enum CommandName {
		CONNECTION_INFO,
		CONNECTION_ACTION_CLOSE,
		CONNECTION_ACTION_OPEN,

		CAMERA_INFO,
		CAMERA_ACTION_CONTROL_MODE,
		CAMERA_ACTION_CAPTURE,
		CAMERA_ACTION_STOP_PREVIEW,
		CAMERA_ACTION_START_PREVIEW,
		CAMERA_ACTION_STOP_HISTOGRAM,
		CAMERA_ACTION_START_HISTOGRAM,
		CAMERA_ACTION_REMOTE_CONNECTION,

		PARAM_CAPTURE_MODE,
		PARAM_IMAGE_FORMAT,
		PARAM_IMAGE_SIZE,
		PARAM_PREVIEW_FORMAT,
		PARAM_PREVIEW_SIZE,
		PARAM_VIDEO_FORMAT,
		PARAM_VIDEO_SIZE,
		PARAM_ISO,
		PARAM_EXPOSURE,
		PARAM_FOCUS_DISTANCE,
		PARAM_APERTURE,
		PARAM_OPTICAL_ZOOM,
		PARAM_DIGITAL_ZOOM,
		PARAM_FOCUS_AREA,
		PARAM_METERING_AREA,
		PARAM_FLASH,
		PARAM_COLOR_EFFECT,
		PARAM_SCENE_MODE,
		PARAM_AE_COMPENSATION,

		PREVIEW_DATA,
		CONNECTION_INFO_STATE,
		CONNECTION_INFO_NAME,
		CONNECTION_INFO_MESSAGE,
		GENERAL_MESSAGE,
		ACTION_MESSAGE,
		SENSOR_INFO,
		PREVIEW_INFO,

		PARAM_MANUAL_MODE,

		CAMERA_ACTION_CHANGE_CAMERA
	}

	/**
	 * Same ordering rule as CommandName: ordinals key CommonCommandValues, and the table covers
	 * every ordinal from 0 to 31.
	 */
	public enum CommonCommandValue {
		ZERO,
		ONE,
		NEGATIVE_ONE,
		NONE,
		NOT_AVAILABLE,
		ON,
		OFF,
		START,
		STOP,
		RESTART,
		OPEN,
		CLOSE,
		CONNECT,
		DISCONNECT,
		AUTO,
		MANUAL,
		REPEAT,
		TOGGLE,
		CHANGE,
		CLEAR,
		LOAD,
		RELOAD,
		STATE_CONNECTED,
		STATE_CONNECTING,
		STATE_LISTEN,
		STATE_NONE,
		READY,
		SUCCESS,
		FAIL,
		STATE_CONNECTION_LOST,

		BLUETOOTH,
		WIFI
	}

	/**
	 * Ordinals key CommandTypes; PREVIEW at ordinal 8 maps to 2008.
	 */
	public enum CommandType {
		CAMERA_INFO,
		CAMERA_PARAM,
		CAMERA_ACTION,
		FILE_LIST,
		FILE_ACTION,
		FILE_CONTENTS,
		CONNECTION_INFO,
		CONNECTION_ACTION,
		PREVIEW
	}

	/**
	 * Ordinals key CommandModes; requests map to 1000 to 1004 and responses to 1005 to 1009.
	 */
	public enum CommandMode {
		REQUEST_VALUE,
		REQUEST_CHANGE,
		REQUEST_ACTION,
		REQUEST_VALUES_LIST,
		REQUEST_CONTENTS,
		RESPONSE_VALUE,
		RESPONSE_CHANGE,
		RESPONSE_ACTION,
		RESPONSE_VALUES_LIST,
		RESPONSE_CONTENTS,
		STATE_CHANGE,
		CONNECTION_NAME,
		MESSAGE
	}

	/**
	 * One command in decoded form; its six fields match the six ":::"-separated parts that
	 * BuildRemoteCommand writes.
	 */
	public class CommandData {
		public CommandType Type;
		public CommandName Name;
		public CommandMode Mode;
		public String Value;
		public CommonCommandValue CommonValue;
		public ResponseCode Code;

		public CommandData() {}

		public CommandData(CommandType type, CommandName name, CommandMode mode, String value, CommonCommandValue commonValue, ResponseCode code) {
			Type = type;
			Name = name;
			Mode = mode;
			Value = value;
			CommonValue = commonValue;
			Code = code;
		}

		/**
		 * Resets every field to null except Value, which becomes ""; a cleared object cannot go to
		 * BuildRemoteCommand, whose enum lookups call ordinal() on each field.
		 */
		public void Clear() {
			Type = null;
			Name = null;
			Mode = null;
			Value = "";
			CommonValue = null;
			Code = null;
		}
	}

	public CommandData GetNewCommandData() {
		return new CommandData();
	}

	/**
	 * Field-by-field copy; enums and String are immutable, so later changes to the copy's fields
	 * never affect the original.
	 */
	public static CommandData CloneCommandData(CommandData commandData) {
		CommandData copy = Camera2Util.instance().GetNewCommandData();
		copy.Type = commandData.Type;
		copy.Name = commandData.Name;
		copy.Mode = commandData.Mode;
		copy.Value = commandData.Value;
		copy.CommonValue = commandData.CommonValue;
		copy.Code = commandData.Code;
		return copy;
	}

	public static byte[] BuildRemoteCommand(CommandData commandData) {
		return BuildRemoteCommand(commandData.Type, commandData.Name, commandData.Mode, commandData.Value, commandData.CommonValue, commandData.Code);
	}

	/**
	 * Translates each enum through its table into a wire code. Every argument except value,
	 * commonValue included, must be non-null, since ordinal() on null throws NullPointerException
	 * here, outside any try.
	 */
	public static byte[] BuildRemoteCommand(CommandType commandType, CommandName command, CommandMode mode, String value,
	                                        CommonCommandValue commonValue, ResponseCode responseCode) {

		return BuildRemoteCommand(
				CommandTypes.get(commandType.ordinal()),
				CommandNames.get(command.ordinal()),
				CommandModes.get(mode.ordinal()),
				value,
				CommonCommandValues.get(commonValue.ordinal()),
				ResponseCodes.get(responseCode.ordinal()));
	}

	/**
	 * Builds the line "type:::command:::mode:::value:::common:::code:::" plus CRLF; CAMERA_PARAM,
	 * PARAM_ISO, REQUEST_CHANGE, "400", NONE and OK give
	 * "2001:::3018:::1001:::400:::-100003:::4001:::\r\n". The value is inserted as given, so a
	 * null value appears as "null" and a value containing ":::" adds a field. getBytes uses the
	 * platform default charset.
	 */
	public static byte[] BuildRemoteCommand(int type, int command, int mode, String value, int commonValue, int responseCode) {
		byte[] data = null;

		try {
			String message = String.valueOf(type) + ":::" +
					String.valueOf(command) + ":::" +
					String.valueOf(mode) + ":::" +
					value + ":::" +
					String.valueOf(commonValue) + ":::" +
					String.valueOf(responseCode) +
					":::" + "\r\n";

			data = message.getBytes();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return data;
	}

	/**
	 * Writes "WxH", the format StringToSize parses, e.g. 1920x1080.
	 */
	public static String SizeToString(Size size) {
		return String.valueOf(size.getWidth()) + "x" + String.valueOf(size.getHeight());
	}

	/**
	 * Inverse of SizeToString: null, empty or "null" give null; text without a number on each side
	 * of "x" throws NumberFormatException or ArrayIndexOutOfBoundsException to the caller.
	 */
	public static Size StringToSize(String string) {
		if (string == null || string.equalsIgnoreCase("null") || string.length() < 1) {
			return null;
		} else {
			String[] split = string.split("x");
			return new Size(Integer.parseInt(split[0]), Integer.parseInt(split[1]));
		}
	}

	/**
	 * Compares with Size.equals, i.e. by width and height; a null array or a null size gives
	 * false.
	 */
	public static boolean SizeExists(Size[] sizes, Size oneSize) {
		boolean exists = false;
		if (sizes != null && oneSize != null) {
			for (Size size : sizes) {
				if (size.equals(oneSize)) {
					exists = true;
					break;
				}
			}
		}
		return exists;
	}

	/**
	 * Nanoseconds to seconds as a float, so 4,000,000 gives 0.004; a null time throws inside the
	 * try and 0 is returned.
	 */
	public static float GetExposureTimeInSeconds(Long time) {
		float value = 0;
		try {
			value = time.floatValue() / ONE_SECOND_F;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return value;
	}

	/**
	 * Seconds to nanoseconds, truncated toward zero: 0.5 gives 500,000,000.
	 */
	public static Long GetExposureTimeInNanoseconds(float timeInSeconds) {
		Long value = 0L;
		try {
			value = (long)(timeInSeconds * ONE_SECOND_F);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return value;
	}

	/**
	 * Bytes in one frame, width * height * bits per pixel / 8, so NV21 at 640x480 with 12 bits per
	 * pixel is 460,800. ImageFormat.getBitsPerPixel returns -1 for formats it does not know, which
	 * makes the result negative.
	 */
	public static int GetPreviewFrameSize(int imageFormat, int width, int height) {
		int size = 0;
		try {
			int bpp = ImageFormat.getBitsPerPixel(imageFormat);
			size  = ((width * height * bpp) / 8);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return size;
	}

	// -------------------------------------------------------------------------
	// Choose the best exposure width and height
	// -------------------------------------------------------------------------
	private static Size chooseOptimalSize(Size[] choices, int textureViewWidth, int textureViewHeight, Size aspectRatio) {
		// Collect the supported resolutions that are at least as big as the preview Surface
		List<Size> bigEnough = new ArrayList<>();
		// The ratio test uses integer division, so an option qualifies only when its height equals
		// width * h / w after truncation; for 4:3, 1280x960 passes and 1280x720 fails. Among
		// options that also cover the view size, the smallest area wins, and with none choices[0]
		// is returned.
		int w = aspectRatio.getWidth();
		int h = aspectRatio.getHeight();
		for (Size option : choices) {
			if (option.getHeight() == option.getWidth() * h / w &&
					option.getWidth() >= textureViewWidth && option.getHeight() >= textureViewHeight) {
				bigEnough.add(option);
			}
		}
		// Pick the smallest of those, assuming we found any
		if (bigEnough.size() > 0) {
			return Collections.min(bigEnough, new CompareSizesByArea());
		} else {
			Log.e(TAG, "Couldn't find any suitable preview size");
			return choices[0];
		}
	}

	// -------------------------------------------------------------------------
	public static Size GetOptimalSize(Size[] choices, int textureViewWidth, int textureViewHeight, Size aspectRatio) {
		// Collect the supported resolutions of the given aspect ratio that are at least 640x480
		List<Size> bigEnough = new ArrayList<>();
		// Same ratio test as chooseOptimalSize but with a fixed floor of 640x480; with aspect
		// 4032x3024, 640x480 passes because 640 * 3024 / 4032 = 480.
		int w = aspectRatio.getWidth();
		int h = aspectRatio.getHeight();
		for (Size option : choices) {
			if (option.getHeight() == option.getWidth() * h / w &&
					option.getWidth() >= 640 && option.getHeight() >= 480) {
				bigEnough.add(option);
			}
		}
		// Pick the smallest of those, assuming we found any
		if (bigEnough.size() > 0) {
			return Collections.min(bigEnough, new CompareSizesByArea());
		} else {
			Log.e(TAG, "Couldn't find any suitable preview size");
			return choices[0];
		}
	}

	/**
	 * Same selection as chooseOptimalSize with the given width and height as the floor;
	 * LoadPreferences uses it to bring front-lens pictures down to the smallest 4:3 size of at
	 * least 1280x960.
	 */
	public static Size GetOptimalSize2(Size[] choices, int textureViewWidth, int textureViewHeight, Size aspectRatio) {
		// Collect the supported resolutions that are at least as big as the preview Surface
		List<Size> bigEnough = new ArrayList<>();
		int w = aspectRatio.getWidth();
		int h = aspectRatio.getHeight();
		for (Size option : choices) {
			if (option.getHeight() == option.getWidth() * h / w &&
					option.getWidth() >= textureViewWidth && option.getHeight() >= textureViewHeight) {
				bigEnough.add(option);
			}
		}
		// Pick the smallest of those, assuming we found any
		if (bigEnough.size() > 0) {
			return Collections.min(bigEnough, new CompareSizesByArea());
		} else {
			Log.e(TAG, "Couldn't find any suitable preview size");
			return choices[0];
		}
	}

	/**
	 * Scans choices in array order and returns the first size that is 4:3, 16:9 or 3:2 by integer
	 * arithmetic and no wider than maxWidth, so array order, not ratio, decides. [3840x2160,
	 * 1920x1080, 1280x720] gives 1920x1080 for a back lens; for a front lens, limited to 720, none
	 * qualifies and the last entry, 1280x720, is returned.
	 */
	private static Size GetDefaultVideoSize(Size[] choices, int lensFacing) {
		Size size = null;

		int maxWidth = 1920;
		if (lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
			maxWidth = 720;
		}
		Size defaultSize = new Size(1280, 720);
		for (Size option : choices) {
			if (option.getWidth()== option.getHeight()*4/3 && option.getWidth() <= maxWidth ) {
				size = option;
				break;
			} else if (option.getWidth()== option.getHeight()*16/9 && option.getWidth() <= maxWidth ) {
				size = option;
				break;
			} else if (option.getWidth()== option.getHeight()*3/2 && option.getWidth() <= maxWidth ) {
				size = option;
				break;
			}
		}

		if (size == null) {
			Log.e(TAG, "Couldn't find any suitable video size");
			size = choices[choices.length-1];
		}

		return size;
	}

	// -------------------------------------------------------------------------
	// -------------------------------------------------------------------------
	public static int GetJpegOrientation(CameraCharacteristics c, int deviceOrientation) {
		// Returns the clockwise degrees for the JPEG orientation. A back sensor at 90 with the
		// device at 350 degrees rounds to 360 and gives (90 + 360 + 360) % 360 = 90; a front
		// sensor at 270 with the device at 90 negates it to -90 and gives (270 - 90 + 360) % 360 =
		// 180.
		if (deviceOrientation == OrientationEventListener.ORIENTATION_UNKNOWN)
			return 0;
		int sensorOrientation = c.get(CameraCharacteristics.SENSOR_ORIENTATION);

		// Round device orientation to a multiple of 90
		deviceOrientation = (deviceOrientation + 45) / 90 * 90;

		// Reverse device orientation for front camera
		boolean facingFront = c.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT;
		if (facingFront) {
			deviceOrientation = -deviceOrientation;
		}

		// Calculate desired JPEG orientation relative to camera orientation to make
		// the image upright relative to the device orientation
		return (sensorOrientation + deviceOrientation + 360) % 360;
	}

	/**
	 * Logs the rectangle at verbose level as msg=(left,top,right,bottom).
	 */
	public static void dumpRect(RectF rect_f, String msg) {
		Log.v(TAG, msg + "=(" + rect_f.left + "," + rect_f.top
				+ "," + rect_f.right + "," + rect_f.bottom + ")");
	}

	/**
	 * Rounds each edge with Math.round, which rounds halves up, so 10.5 becomes 11 and -0.5
	 * becomes 0.
	 */
	public static void rectFToRect(RectF rectF, Rect rect) {
		rect.left = Math.round(rectF.left);
		rect.top = Math.round(rectF.top);
		rect.right = Math.round(rectF.right);
		rect.bottom = Math.round(rectF.bottom);
	}

	/**
	 * Allocating form of the method above.
	 */
	public static Rect rectFToRect(RectF rectF) {
		Rect rect = new Rect();
		rectFToRect(rectF, rect);
		return rect;
	}

	public static RectF rectToRectF(Rect r) {
		return new RectF(r.left, r.top, r.right, r.bottom);
	}

	/**
	 * Maps camera driver coordinates to view pixels: mirror, rotate, scale the 2000-unit span to
	 * the view and move the origin to its centre. Each post call applies after the earlier steps,
	 * so the order is fixed. For a 1000-wide view without mirror or rotation, x = 1000 maps to
	 * 1000 * 0.5 + 500 = 1000 and x = -1000 maps to 0.
	 */
	public static void prepareMatrix(Matrix matrix, boolean mirror, int displayOrientation,
	                                 int viewWidth, int viewHeight) {
		// Need mirror for front camera.
		matrix.setScale(mirror ? -1 : 1, 1);
		// This is the value for android.hardware.Camera.setDisplayOrientation.
		matrix.postRotate(displayOrientation);
		// Camera driver coordinates range from (-1000, 1000). UI coordinates range from
		// (0, 0) to (width, height).
		matrix.postScale(viewWidth / 2000f, viewHeight / 2000f);
		matrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
	}

	/**
	 * Maps driver coordinates to active-array pixels: setConcat(matrix2, matrix) applies the
	 * mirror and rotation first and then stretches the square from -1000 to 1000 onto activeArray.
	 * With an active array of (0, 0, 4000, 3000) the driver origin (0, 0) lands at (2000, 1500).
	 */
	public static void prepareMatrix(Matrix matrix, boolean mirror, int displayOrientation,
	                                 Rect activeArray) {
		// Need mirror for front camera.
		matrix.setScale(mirror ? -1 : 1, 1);
		// This is the value for android.hardware.Camera.setDisplayOrientation.
		matrix.postRotate(displayOrientation);

		Matrix matrix2 = new Matrix();
		matrix2.setRectToRect(new RectF(-1000f, -1000f, 1000f, 1000f),
				rectToRectF(activeArray), Matrix.ScaleToFit.FILL);
		matrix.setConcat(matrix2, matrix);
	}

	/**
	 * Euclidean distance between (x, y) and (sx, sy); from (0, 0) to (3, 4) it is 5.
	 */
	public static float distance(float x, float y, float sx, float sy) {
		float dx = x - sx;
		float dy = y - sy;
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Looks exposureTime up exactly in ExposureValues and returns its label without " sec", so
	 * 4,000,000 gives "1/250". A time not in the table makes indexOf return -1, and get(-1) throws
	 * IndexOutOfBoundsException.
	 */
	public static String getExposureString(Long exposureTime) {
		ArrayList<Long> Values = ExposureValues();
		ArrayList<String> Times = ExposureList();
		int index = Values.indexOf(exposureTime);
		return Times.get(index).replace(" sec","");
	}

	/**
	 * Formats a time without the tables: one second or more prints the whole seconds, so 2.5 s
	 * prints "2 s"; shorter times print "1/" and the truncated reciprocal, so 500,000,000 ns
	 * prints "1/2". "1/250" is returned only if an exception is caught.
	 */
	public String getExposureTimeString(long exposureTime) {
		float value = 0.004f;
		int denominator = -1;
		try {
			value = exposureTime/Camera2Util.ONE_SECOND_F;
			if (value >= 1) {
				return String.valueOf((int)value) + " s";
			}
			denominator = (int) (1/value);
			return "1/" + String.valueOf(denominator);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "1/250";
	}

	/**
	 * Gives any time the label of the table entry at or above it: entry i is chosen when the time
	 * is no longer than entry i and no shorter than entry i + 1, so 300,000 ns, between 312,500
	 * and 250,000, gives "1/3200 sec". The last entry's neighbour is Long.MIN_VALUE, so times
	 * below 10,000 ns get "1/100000 sec"; times above 30 s match nothing and give "na".
	 */
	public static String findExposureTimeString(long exposureTime) {
		ArrayList<Long> Values = ExposureValues();
		ArrayList<String> Times = ExposureList();
		String exposureString = "";

		for (int i = 0; i < Values.size(); i++) {
			Long time = Values.get(i);
			Long valueNext = i < Values.size()-1 ? Values.get(i+1) : Long.MIN_VALUE;

			if (exposureTime > time || exposureTime < valueNext) {
				continue;
			}
			exposureString = Times.get(i);
			break;
		}

		if (exposureString.equals("")) {
			exposureString = "na";
		}

		return exposureString;
	}

	/**
	 * Minutes and seconds with two digits each: 125 gives "02:05"; minutes are not wrapped into
	 * hours, so 3725 gives "62:05".
	 */
	public static String GetVideoRecordingTimeString(int seconds) {
		String timeString = "00:00";
		try {
			int min = seconds / 60;
			int sec = seconds % 60;
			timeString = String.format("%02d:%02d", min, sec);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return timeString;
	}

	/**
	 * Maps a CONTROL_EFFECT_MODE constant to its display name; any value outside the listed modes
	 * gives "UNKNOWN".
	 */
	public static String getColorEffectString(int colorEffect) {

		if (colorEffect ==  CameraCharacteristics.CONTROL_EFFECT_MODE_OFF) {
			return "OFF";
		} else if (colorEffect == CameraCharacteristics.CONTROL_EFFECT_MODE_MONO) {
			return "MONO";
		} else if (colorEffect == CameraCharacteristics.CONTROL_EFFECT_MODE_NEGATIVE) {
			return "NEGATIVE";
		} else if (colorEffect == CameraCharacteristics.CONTROL_EFFECT_MODE_SOLARIZE) {
			return "SOLARIZE";
		} else if (colorEffect == CameraCharacteristics.CONTROL_EFFECT_MODE_SEPIA) {
			return "SEPIA";
		} else if (colorEffect == CameraCharacteristics.CONTROL_EFFECT_MODE_POSTERIZE) {
			return "POSTERIZE";
		} else if (colorEffect == CameraCharacteristics.CONTROL_EFFECT_MODE_WHITEBOARD) {
			return "WHITEBOARD";
		} else if (colorEffect == CameraCharacteristics.CONTROL_EFFECT_MODE_BLACKBOARD) {
			return "BLACKBOARD";
		} else if (colorEffect == CameraCharacteristics.CONTROL_EFFECT_MODE_AQUA) {
			return "AQUA";
		} else {
			return "UNKNOWN";
		}
	}

	/**
	 * FLASH_MODE_SINGLE is shown as "ON", and every value other than OFF, SINGLE and TORCH is
	 * shown as "AUTO".
	 */
	public static String getFlashModeString(int flashMode) {

		if (flashMode ==  CameraCharacteristics.FLASH_MODE_OFF) {
			return "OFF";
		} else if (flashMode == CameraCharacteristics.FLASH_MODE_SINGLE) {
			return "ON";
		} else if (flashMode == CameraCharacteristics.FLASH_MODE_TORCH) {
			return "TORCH";
		} else {
			return "AUTO";
		}
	}

	/**
	 * Nearest-neighbour scaling (filter false) into the shared ScaledBitmap; on failure the
	 * previous ScaledBitmap is returned.
	 */
	public static Bitmap GetScaledBitmap(Bitmap bitmap, int width, int height) {
		try {

			ScaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ScaledBitmap;
	}

	/**
	 * Same scaling without touching shared state; returns null on failure.
	 */
	public static Bitmap GetScaledBitmap2(Bitmap bitmap, int width, int height) {
		Bitmap scaled = null;
		try {
			scaled = Bitmap.createScaledBitmap(bitmap, width, height, false);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return scaled;
	}

	/**
	 * Width comes from AppShared.PreviewFrameSize and height keeps the bitmap's aspect, truncated
	 * by the cast: 320 with a 1280x720 bitmap gives {320, 180}.
	 */
	public static int[] GetOptimalScaledSizeToSendRemote(int bitmapWidth, int bitmapHeight) {
		int[] size = new int[2];
		try {
			size[0] = AppShared.PreviewFrameSize;
			size[1] = (int) ((float) bitmapHeight * (size[0] / (float) bitmapWidth));


		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return size;
	}

	/**
	 * Rotates at full size and then scales to exactly width x height, so for 90 or 270 degrees the
	 * caller passes the rotated image's dimensions. Both steps go through the shared RotatedBitmap
	 * and ScaledRotatedBitmap; on failure the previous ScaledRotatedBitmap is returned.
	 */
	public static Bitmap GetScaledRotatedBitmap(Bitmap bitmap, int degree, int width, int height) {
		try {
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();

			Matrix mtx = new Matrix();
			mtx.setRotate(degree);

			RotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
			ScaledRotatedBitmap = Bitmap.createScaledBitmap(RotatedBitmap, width, height, false);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ScaledRotatedBitmap;
	}

	/**
	 * For 90 and 270 the bitmap is first stretched to height x width and then rotated, so the
	 * output keeps the input's dimensions: 1280x720 becomes 720x1280 and rotates back to 1280x720,
	 * with the content squeezed. Other angles rotate directly, and angles that are not multiples
	 * of 90 enlarge the bounds.
	 */
	public static Bitmap GetRotatedBitmapKeepAspect(Bitmap bitmap, int degree) {
		try {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();

			Matrix mtx = new Matrix();
			mtx.setRotate(degree);

			if (degree == 90 || degree == 270) {
				ScaledBitmap = Bitmap.createScaledBitmap(bitmap, height, width, true);
				RotatedBitmap = Bitmap.createBitmap(ScaledBitmap, 0, 0, height, width, mtx, true);
			} else {
				RotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, mtx, true);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return RotatedBitmap;
	}

	/**
	 * Gives a width x height result for every right angle: for 90 or 270 it scales to height x
	 * width first, so a 320x240 target is scaled to 240x320 and rotated into 320x240. The
	 * intermediate images go into the shared ScaledBitmap and RotatedBitmap.
	 */
	public static Bitmap GetScaledRotatedBitmapKeepAspect(Bitmap bitmap, int degree, int width, int height) {
		try {
			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();

			Matrix mtx = new Matrix();
			mtx.setRotate(degree);

			// Reverse width and height (since we rotate the image, this is required)
			if (degree == 90 || degree == 270) {
				ScaledBitmap = Bitmap.createScaledBitmap(bitmap, height, width, true);
				RotatedBitmap = Bitmap.createBitmap(ScaledBitmap, 0, 0, height, width, mtx, true);
			} else {
				ScaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
				RotatedBitmap = Bitmap.createBitmap(ScaledBitmap, 0, 0, width, height, mtx, true);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return RotatedBitmap;
	}

	/**
	 * Same scale and rotation as GetScaledRotatedBitmapKeepAspect, then cuts the centre
	 * AppShared.RemotePreviewSize area into a new RGB_565 bitmap, which has no alpha. The offsets
	 * come from width and height, the rotated image's size: a 320x240 target with a 240x240 crop
	 * starts at (40, 0). Returns null on failure.
	 */
	public static Bitmap GetScaledRotatedBitmapKeepAspectJpeg(Bitmap bitmap, int degree, int width, int height) {
		Bitmap rotated = null;
		try {
			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();

			Matrix mtx = new Matrix();
			mtx.setRotate(degree);

			// Reverse width and height (since we rotate the image, this is required)
			if (degree == 90 || degree == 270) {
				ScaledBitmap = Bitmap.createScaledBitmap(bitmap, height, width, true);
				RotatedBitmap = Bitmap.createBitmap(ScaledBitmap, 0, 0, height, width, mtx, true);
			} else {
				ScaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
				RotatedBitmap = Bitmap.createBitmap(ScaledBitmap, 0, 0, width, height, mtx, true);
			}
			int cropWidth = AppShared.RemotePreviewSize.x;
			int cropHeight = AppShared.RemotePreviewSize.y;

			rotated = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(rotated);

			int startX = width /2 - cropWidth/2;
			int startY = height/2 - cropHeight/2;

			Rect rectSrc = new Rect(startX, startY, startX + cropWidth, startY + cropHeight);
			Rect rectDst = new Rect(0, 0, cropWidth, cropHeight);

			// Where the crop window runs past the rotated image, those parts keep the new bitmap's
			// initial all-zero pixels, which is black in RGB_565.
			canvas.drawBitmap(RotatedBitmap, rectSrc, rectDst, null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return rotated;
	}

	/**
	 * Round-trips the bitmap through JPEG at the given quality, so the result carries the
	 * compression artefacts; returns null when compression fails or when BitmapFactory cannot
	 * decode the bytes.
	 */
	public static Bitmap GetJpegCompressed(Bitmap bitmap, int quality) {
		Bitmap compressedBitmap = null;
		try {
			NewFrameBos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, NewFrameBos);
			byte[] imageBytes = NewFrameBos.toByteArray();
			compressedBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return compressedBitmap;
	}

	/**
	 * JPEG bytes at the given quality from 0 to 100; the stream stays in NewFrameBos until the
	 * next encoding replaces it.
	 */
	public static byte[] GetJpegByteArray(Bitmap bitmap, int quality) {
		byte[] jpegBytes = null;
		try {
			NewFrameBos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, NewFrameBos);
			jpegBytes = NewFrameBos.toByteArray();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return jpegBytes;
	}

	/**
	 * Packs each int as four little-endian bytes, so 0xFF112233 becomes 33 22 11 FF. The order is
	 * set before asIntBuffer because the int view takes the buffer's byte order when it is
	 * created.
	 */
	public static byte[] GetBytesArrayFromIntArray(int[] pixels) {
		byte[] bytes = null;
		try {
			ByteBuffer bytebuffer = ByteBuffer.allocate(pixels.length * 4);
			bytebuffer.order(ByteOrder.LITTLE_ENDIAN ).asIntBuffer().put(pixels);
			bytes = bytebuffer.array();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return bytes;
	}

	/**
	 * Two bytes, low byte first: 0x1234 gives {0x34, 0x12}.
	 */
	public static byte[] ShortToByteArrayForST7789(short data)
	{
		ByteBuffer bytebuffer = ByteBuffer.allocate(2);
		bytebuffer.order(ByteOrder.LITTLE_ENDIAN).putShort(data);
		return bytebuffer.array();
	}

	/**
	 * Packs a color into one byte; the float casts are exact for these values, so each channel is
	 * just its masked byte. 0xFFFF8040 gives red 7 << 5 = 0xE0, green 4 << 2 = 0x10 and blue 1,
	 * together 0xF1.
	 */
	public static byte IntToByteFor8BitImage(int color) {
		byte data = 0;
		try {
			// Use top 3 bits for red
			// Use middle 3 bits for green
			// Use bottom 2 bits for blue
			int red = Math.round((float) (color >> 16)) & 0xFF;
			int green = Math.round((float) (color >> 8)) & 0xFF;
			int blue = Math.round((float) (color >> 0)) & 0xFF;

			data = 0;
			data |= ((red >> 5) << 5);
			data |= ((green >> 5) << 2);
			data |= ((blue >> 6) << 0);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return data;
	}

	/**
	 * Scales and rotates as GetScaledRotatedBitmapKeepAspect does, then crops and packs the result
	 * through GetRgb565Bitmap.
	 */
	public static Bitmap GetScaledRotatedBitmapKeepAspectRgb565(Bitmap bitmap, int degree, int width, int height) {
		try {
			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();

			Matrix mtx = new Matrix();
			mtx.setRotate(degree);

			// Reverse width and height (since we rotate the image, this is required)
			if (degree == 90 || degree == 270) {
				ScaledBitmap = Bitmap.createScaledBitmap(bitmap, height, width, true);
				RotatedBitmap = Bitmap.createBitmap(ScaledBitmap, 0, 0, height, width, mtx, true);
			} else {
				ScaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
				RotatedBitmap = Bitmap.createBitmap(ScaledBitmap, 0, 0, width, height, mtx, true);
			}

			RotatedBitmap = GetRgb565Bitmap(RotatedBitmap);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return RotatedBitmap;
	}

	/**
	 * Cuts the centre AppShared.RemotePreviewSize area out of bitmap and rewrites each pixel so
	 * its green byte holds the high byte and its blue byte the low byte of an RGB565 word;
	 * GetByteArrayToHexStringArrayRgb565 reads exactly those two bytes back. White becomes 0xFFFF
	 * and pure red 0xF800.
	 */
	public static Bitmap GetRgb565Bitmap(Bitmap bitmap) {
		Bitmap bitmapRgb565 = null;
		final int cropWidth = AppShared.RemotePreviewSize.x;
		final int cropHeight = AppShared.RemotePreviewSize.y;
		try {
			int height = bitmap.getHeight();
			int width = bitmap.getWidth();

			// The canvas is ARGB_8888, so each 16-bit word is carried inside a 32-bit pixel rather
			// than stored as a real RGB_565 bitmap.
			bitmapRgb565 = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmapRgb565);
			int startX = width /2 - cropWidth/2;
			int startY = height/2 - cropHeight/2;
			Rect rectSrc = new Rect(startX, startY, startX + cropWidth, startY + cropHeight);
			Rect rectDst = new Rect(0, 0, cropWidth, cropHeight);

			canvas.drawBitmap(bitmap, rectSrc, rectDst, null);
			
			short r, g, b;
			int n = cropWidth * cropHeight;
			int[] srcPixels = new int[n];
			int[] dstPixels = new int[n];
			bitmapRgb565.getPixels(srcPixels, 0, cropWidth, 0, 0, cropWidth, cropHeight);
			for (int i = 0; i < n; i++) {
				// Red and blue keep their top 5 bits and green its top 6. When red's top bit is
				// set the short cast sign-extends, which makes no difference because the upper 16
				// bits are then set anyway.
				r = (short)(((srcPixels[i] >> 16) & 0xFF) >> 3);
				g = (short)(((srcPixels[i] >> 8) & 0xFF) >> 2);
				b = (short)((srcPixels[i] & 0xFF) >> 3);

				// RGB565 value in the low 16 bits, upper 16 bits all set
				dstPixels[i] = (short) (b | (r << 11 | g << 5)) | 0xFFFF0000;
			}
			bitmapRgb565.setPixels(dstPixels, 0, cropWidth, 0, 0, cropWidth, cropHeight);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return bitmapRgb565;
	}

	/**
	 * Scales and rotates as GetScaledRotatedBitmapKeepAspect does, then crops and reduces the
	 * result through Get8bppBitmap.
	 */
	public static Bitmap GetScaledRotatedBitmapKeepAspect8bpp(Bitmap bitmap, int degree, int width, int height) {
		try {
			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();

			Matrix mtx = new Matrix();
			mtx.setRotate(degree);

			// Reverse width and height (since we rotate the image, this is required)
			if (degree == 90 || degree == 270) {
				ScaledBitmap = Bitmap.createScaledBitmap(bitmap, height, width, true);
				RotatedBitmap = Bitmap.createBitmap(ScaledBitmap, 0, 0, height, width, mtx, true);
			} else {
				ScaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
				RotatedBitmap = Bitmap.createBitmap(ScaledBitmap, 0, 0, width, height, mtx, true);
			}

			RotatedBitmap = Get8bppBitmap(RotatedBitmap);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return RotatedBitmap;
	}

	/**
	 * Cuts the centre AppShared.RemotePreviewSize area and stores each channel as a small level
	 * rather than an 8-bit intensity: red and green become 0 to 7, blue 0 to 3, each in its own
	 * byte of an opaque ARGB pixel, so the image looks almost black. GetRgbBitmapFrom8bpp expands
	 * the levels back.
	 */
	public static Bitmap Get8bppBitmap(Bitmap bitmap) {
		Bitmap bitmapRgb8bpp = null;
		final int cropWidth = AppShared.RemotePreviewSize.x;
		final int cropHeight = AppShared.RemotePreviewSize.y;
		try {
			int height = bitmap.getHeight();
			int width = bitmap.getWidth();

			bitmapRgb8bpp = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmapRgb8bpp);
			int startX = width /2 - cropWidth/2;
			int startY = height/2 - cropHeight/2;
			Rect rectSrc = new Rect(startX, startY, startX + cropWidth, startY + cropHeight);
			Rect rectDst = new Rect(0, 0, cropWidth, cropHeight);

			canvas.drawBitmap(bitmap, rectSrc, rectDst, null);

			short r, g, b;
			double rd, gd, bd;
			int n = cropWidth * cropHeight;
			int[] srcPixels = new int[n];
			int[] dstPixels = new int[n];
			bitmapRgb8bpp.getPixels(srcPixels, 0, cropWidth, 0, 0, cropWidth, cropHeight);
			for (int i = 0; i < n; i++) {
				r = (short) ((srcPixels[i] >> 16) & 0xFF);
				g = (short) ((srcPixels[i] >> 8) & 0xFF);
				b = (short) (srcPixels[i] & 0xFF);

				// Reduce red and green to 0..7 and blue to 0..3
				rd = r;
				// Red 200 gives 200 * 7 / 255 = 5.49, rounded to 5; blue 200 gives 200 * 3 / 255 =
				// 2.35, rounded to 2.
				rd *= 7;
				rd /= 255;
				r = (short) Math.round(rd);

				gd = g;
				gd *= 7;
				gd /= 255;
				g = (short) Math.round(gd);

				bd = b;
				bd *= 3;
				bd /= 255;
				b = (byte) Math.round(bd);

				int alpha = 0xFF << 24;
				int red = r << 16;
				int green = g << 8;
				int blue = b; // no shift required
				int pix = alpha | red | green | blue;
				if (pix == 0) {
					String pixel = "0 at " + String.valueOf(i);
					Log.i("8bpp Pixel", pixel);
				}
				dstPixels[i] = pix;
			}
			bitmapRgb8bpp.setPixels(dstPixels, 0, cropWidth, 0, 0, cropWidth, cropHeight);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return bitmapRgb8bpp;
	}

	// Get RGB 8bit bitmap, scaled to 24bit bitmap
	public static Bitmap GetRgbBitmapFrom8bpp(Bitmap bitmap) {
		// Inverse of Get8bppBitmap: level * 255 / 7 for red and green and level * 255 / 3 for
		// blue, so red 5 becomes 182 and blue 2 becomes 170. Pixels come from the top-left
		// cropWidth x cropHeight of bitmap, which must be at least that big; if getPixels throws,
		// the new bitmap is returned still empty.
		Bitmap bitmapRgb24bpp = null;
		final int cropWidth = AppShared.RemotePreviewSize.x;
		final int cropHeight = AppShared.RemotePreviewSize.y;
		try {
			int height = bitmap.getHeight();
			int width = bitmap.getWidth();

			bitmapRgb24bpp = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888);

			short r, g, b;
			double rd, gd, bd;
			int n = cropWidth * cropHeight;
			int[] srcPixels = new int[n];
			int[] dstPixels = new int[n];
			bitmap.getPixels(srcPixels, 0, cropWidth, 0, 0, cropWidth, cropHeight);
			for (int i = 0; i < n; i++) {
				r = (short) ((srcPixels[i] >> 16) & 0xFF);
				g = (short) ((srcPixels[i] >> 8) & 0xFF);
				b = (short) (srcPixels[i] & 0xFF);

				rd = r;
				rd *= 255;
				rd /= 7;
				r = (short) Math.round(rd);
				r = (short) (r<<0);

				gd = g;
				gd *= 255;
				gd /= 7;
				g = (short) Math.round(gd);
				g = (short) (g<<0);

				bd = b;
				bd *= 255;
				bd /= 3;
				b = (short) Math.round(bd);

				int alpha = 0xFF << 24;
				int red = r << 16;
				int green = g << 8;
				int blue = b << 0; // no shift required
				int pix = alpha | red | green | blue;
				dstPixels[i] = pix;
			}
			bitmapRgb24bpp.setPixels(dstPixels, 0, cropWidth, 0, 0, cropWidth, cropHeight);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return bitmapRgb24bpp;
	}

	/**
	 * Scales and rotates as GetScaledRotatedBitmapKeepAspect does, then crops and grey-reduces the
	 * result through GetGrayBitmap.
	 */
	public static Bitmap GetScaledRotatedBitmapKeepAspectGray(Bitmap bitmap, int degree, int width, int height) {
		try {
			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();

			Matrix mtx = new Matrix();
			mtx.setRotate(degree);

			// Reverse width and height (since we rotate the image, this is required)
			if (degree == 90 || degree == 270) {
				ScaledBitmap = Bitmap.createScaledBitmap(bitmap, height, width, true);
				RotatedBitmap = Bitmap.createBitmap(ScaledBitmap, 0, 0, height, width, mtx, true);
			} else {
				ScaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
				RotatedBitmap = Bitmap.createBitmap(ScaledBitmap, 0, 0, width, height, mtx, true);
			}

			RotatedBitmap = GetGrayBitmap(RotatedBitmap);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return RotatedBitmap;
	}

	/**
	 * Draws the centre AppShared.RemotePreviewSize area through a zero-saturation filter, then
	 * turns the equal grey channels into levels as Get8bppBitmap does: grey 128 becomes 4 in red
	 * and green (3.51 rounded) and 2 in blue (1.51 rounded).
	 */
	public static Bitmap GetGrayBitmap(Bitmap bitmap) {
		Bitmap grayBitmap = null;
		final int cropWidth = AppShared.RemotePreviewSize.x;
		final int cropHeight = AppShared.RemotePreviewSize.y;
		try {
			int height = bitmap.getHeight();
			int width = bitmap.getWidth();

			grayBitmap = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(grayBitmap);
			Paint paint = new Paint();
			ColorMatrix colorMatrix = new ColorMatrix();
			colorMatrix.setSaturation(0);
			ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
			paint.setColorFilter(filter);
			int startX = width /2 - cropWidth/2;
			int startY = height/2 - cropHeight/2;
			Rect rectSrc = new Rect(startX, startY, startX + cropWidth, startY + cropHeight);
			Rect rectDst = new Rect(0, 0, cropWidth, cropHeight);
			canvas.drawBitmap(bitmap, rectSrc, rectDst, paint);

			short r, g, b;
			double rd, gd, bd;
			int n = cropWidth * cropHeight;
			int[] srcPixels = new int[n];
			int[] dstPixels = new int[n];
			grayBitmap.getPixels(srcPixels, 0, cropWidth, 0, 0, cropWidth, cropHeight);
			for (int i = 0; i < n; i++) {
				r = (short) ((srcPixels[i] >> 16) & 0xFF);
				g = (short) ((srcPixels[i] >> 8) & 0xFF);
				b = (short) (srcPixels[i] & 0xFF);

				rd = r;
				rd *= 7;
				rd /= 255;

				gd = g;
				gd *= 7;
				gd /= 255;

				bd = b;
				bd *= 3;
				bd /= 255;

				int alpha = 0xFF << 24;
				int red = (int) Math.round(rd) << 16;
				int green = (int) Math.round(gd) << 8;
				int blue = (int) Math.round(bd);
				dstPixels[i] = alpha | red | green | blue;
			}
			grayBitmap.setPixels(dstPixels, 0, cropWidth, 0, 0, cropWidth, cropHeight);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return grayBitmap;
	}


	/**
	 * The array is created once, but every call rewrites all 216 entries. Red runs fastest, then
	 * green, then blue, so entry c equals 36 * b + 6 * g + r: r 2, g 0, b 1 is entry 38, the color
	 * 0xFF660033.
	 */
	public static void GenerateColorMapTable() {
		if (COLOR_MAP_TABLE == null) COLOR_MAP_TABLE = new int[COLOR_SIZE * COLOR_SIZE * COLOR_SIZE];

		int c = 0;
		for (int b=0; b<COLOR_SIZE; b++) {
			for (int g=0; g<COLOR_SIZE; g++) {
				for (int r=0; r<COLOR_SIZE; r++) {
					int alpha = 0xFF << 24;

					int red = INDEXED_PALETTE[r];
					int red2 = red << 16;

					int green = INDEXED_PALETTE[g];
					int green2 = green << 8;

					int blue = INDEXED_PALETTE[b];
					int blue2 = blue << 0; // no shift required

					int pix = alpha | red2 | green2 | blue2;

					COLOR_MAP_TABLE[c] = pix;
					c++;
				}
			}
		}
	}

	/**
	 * Returns the index, 0 to 5, of the INDEXED_PALETTE level nearest a channel value from 0 to
	 * 255. A multiple of 51 maps straight to value / 51; otherwise value / 51 and the next level
	 * up are compared, so 80, which lies 29 above 51 and 22 below 102, gives 2. Levels are 51
	 * apart, an odd step, so no value is equally far from both.
	 */
	public static int GetIndexedPixelValue(int colorPixel) {
		
		int p=0;
		
		try {
			int difference = 0;
			int remainder = colorPixel % PALETTE_DIFF;
			if (remainder == 0) {
				p = colorPixel / PALETTE_DIFF;
			} 
			else {
				// Pick the nearer of the two neighbouring palette levels
				p = colorPixel / PALETTE_DIFF;
				difference = Math.abs(colorPixel - INDEXED_PALETTE[p]);
				if (difference > Math.abs(colorPixel - INDEXED_PALETTE[p + 1])) {
					p += 1;
				} 
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			p = 0;
		}
		
		return p;
	}
	
	/**
	 * Copies the bitmap into a new ARGB_8888 bitmap and snaps each channel to the nearest of the
	 * six palette levels, giving at most 216 colors still stored as 32-bit pixels. newWidth and
	 * newHeight equal the source size, so the start offsets come out as 0 and the whole image is
	 * copied.
	 */
	public static Bitmap GetIndexed8bppBitmap(Bitmap bitmap) {
		
		int newWidth = bitmap.getWidth();
		int newHeight = bitmap.getHeight();
		Bitmap bitmap8bpp = null;
		
		try {
			
			GenerateColorMapTable();
			
			int height = bitmap.getHeight();
			int width = bitmap.getWidth();

			bitmap8bpp = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap8bpp);
			int startX = width /2 - newWidth/2;
			int startY = height/2 - newHeight/2;
			Rect rectSrc = new Rect(startX, startY, startX + newWidth, startY + newHeight);
			Rect rectDst = new Rect(0, 0, width, newHeight);

			canvas.drawBitmap(bitmap, rectSrc, rectDst, null);
			
			int n = newWidth * newHeight;
			int[] srcPixels = new int[n];
			int[] dstPixels = new int[n];
			int[] colorIndexRed = new int[n];
			int[] colorIndexGreen = new int[n];
			int[] colorIndexBlue = new int[n];
			
			bitmap8bpp.getPixels(srcPixels, 0, newWidth, 0, 0, newWidth, newHeight);
			
			int r = 0, g=0, b=0;

			// Map each channel to its palette index and look up the combined color
			for (int i=0; i<n; i++) {
				r = (srcPixels[i] >> 16) & 0xFF;
				g = (srcPixels[i] >> 8) & 0xFF;
				b = (srcPixels[i]) & 0xFF;
					
				int pixelIndex = GetIndexedPixelValue(r);
				colorIndexRed[i] = pixelIndex;

				pixelIndex = GetIndexedPixelValue(g);
				colorIndexGreen[i] = pixelIndex;
				
				pixelIndex = GetIndexedPixelValue(b);
				colorIndexBlue[i] = pixelIndex;

				// Uses the same index layout as GenerateColorMapTable, so the looked-up entry is
				// exactly the snapped color.
				int pix  = (COLOR_SIZE * COLOR_SIZE * colorIndexBlue[i] + COLOR_SIZE * colorIndexGreen[i] + colorIndexRed[i]);			
				dstPixels[i] = COLOR_MAP_TABLE[pix];
			}
			bitmap8bpp.setPixels(dstPixels, 0, newWidth, 0, 0, newWidth, newHeight);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return bitmap8bpp;
	}

	/**
	 * Full-size grey copy drawn through a zero-saturation ColorMatrix; returns null on failure.
	 */
	public static Bitmap GetGrayScaledBitmap(Bitmap bitmap) {
		Bitmap grayBitmap = null;
		try {
			int height = bitmap.getHeight();
			int width = bitmap.getWidth();

			grayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(grayBitmap);
			Paint paint = new Paint();
			ColorMatrix colorMatrix = new ColorMatrix();
			colorMatrix.setSaturation(0);
			ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
			paint.setColorFilter(filter);
			canvas.drawBitmap(bitmap, 0, 0, paint);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return grayBitmap;
	}

	/**
	 * Draws the bitmap into a new ARGB_8888 bitmap of the same size, giving an editable copy even
	 * of an immutable source; GetDitheredImage sets pixels on such a copy.
	 */
	public static Bitmap GetBitmapMutable(Bitmap bitmap) {
		Bitmap mutable = null;
		try {
			mutable = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(mutable);
			Rect rectSrc = new Rect();
			rectSrc.left = 0;
			rectSrc.top = 0;
			rectSrc.right = mutable.getWidth();
			rectSrc.bottom = mutable.getHeight();
			canvas.drawBitmap(bitmap, null, rectSrc, null);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return mutable;
	}

	/**
	 * Frame icons for the small monochrome display, decoded by LoadLcdFrames and kept in these
	 * fields.
	 */
	public static Bitmap LcdFrameNone = null;
	public static Bitmap LcdFramePhoto = null;
	public static Bitmap LcdFrameVideo = null;
	public static Bitmap LcdFrameVideoRec = null;


	/**
	 * Decodes each icon only while its field is null, so repeated calls cost nothing after the
	 * first; AppShared.gResources must be set before the first call.
	 */
	public static void LoadLcdFrames() {
		try {
			if (LcdFrameNone == null) {
				LcdFrameNone = BitmapFactory.decodeResource(AppShared.gResources, R.drawable.lcd_frame_small_none);
			}
			if (LcdFramePhoto == null) {
				LcdFramePhoto = BitmapFactory.decodeResource(AppShared.gResources, R.drawable.lcd_frame_small_photo);
			}
			if (LcdFrameVideo == null) {
				LcdFrameVideo = BitmapFactory.decodeResource(AppShared.gResources, R.drawable.lcd_frame_small_video);
			}
			if (LcdFrameVideoRec == null) {
				LcdFrameVideoRec = BitmapFactory.decodeResource(AppShared.gResources, R.drawable.lcd_frame_small_video_rec);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * With crop, a 96x48 window near the centre of bitmap is drawn from x = 33 of a 128x64 canvas,
	 * and the left 32x64 strip gets the photo, video or recording icon for AppShared.CameraMode;
	 * any other mode leaves it empty. Without crop, bitmap is drawn grey onto 96x64, centred when
	 * smaller, so an 80x48 source sits at (8, 8), and cut off at the right and bottom when larger.
	 */
	public static Bitmap GetBitmapForBlackAndWhite(Bitmap bitmap, boolean crop, boolean recording) {
		Bitmap bitmapNew = null;
		try {

			LoadLcdFrames();  // Load camera frame icon bitmaps

			if (crop) {
				bitmapNew = Bitmap.createBitmap(128, 64, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmapNew);
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				int startX = width /2 - 48;
				int startY = height/2 - 32;
				Rect rectSrc = new Rect(startX, startY, startX + 96, startY + 48);
				Rect rectDst = new Rect(33, 0, width, 64);
				canvas.drawBitmap(bitmap, rectSrc, rectDst, null);

				// The source rectangle is taken from the none icon and used for every icon, so all
				// icons must share its dimensions.
				rectSrc = new Rect(0, 0, LcdFrameNone.getWidth(), LcdFrameNone.getHeight());
				rectDst = new Rect(0, 0, 32, 64);
				if (AppShared.CameraMode == AppConstants.CAMERA_MODE_PHOTO) {
					canvas.drawBitmap(LcdFramePhoto, rectSrc, rectDst, null);
				} else if (AppShared.CameraMode == AppConstants.CAMERA_MODE_VIDEO) {
					if (recording) {
						canvas.drawBitmap(LcdFrameVideoRec, rectSrc, rectDst, null);
					} else {
						canvas.drawBitmap(LcdFrameVideo, rectSrc, rectDst, null);
					}
				}
			} else {
				bitmapNew = Bitmap.createBitmap(96, 64, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmapNew);
				Paint paint = new Paint();
				ColorMatrix colorMatrix = new ColorMatrix();
				colorMatrix.setSaturation(0);
				ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
				paint.setColorFilter(filter);

				int left = 0;
				int top = 0;
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();

				if (width < 96) {
					left = (96 - width) /2;
				}
				if (height < 64) {
					top = (64 - height) /2;
				}

				canvas.drawBitmap(bitmap, left, top, paint);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return bitmapNew;
	}

	/**
	 * Grey copy of bitmap on a canvas of AppShared.RemotePreviewSize, centred when smaller and cut
	 * off at the right and bottom when larger.
	 */
	public static Bitmap GetBitmapForBlackAndWhite2(Bitmap bitmap, boolean crop, boolean recording) {
		Bitmap bitmapNew = null;
		try {
			int cropWidth = AppShared.RemotePreviewSize.x;
			int cropHeight = AppShared.RemotePreviewSize.y;

			bitmapNew = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmapNew);
			Paint paint = new Paint();
			ColorMatrix colorMatrix = new ColorMatrix();
			colorMatrix.setSaturation(0);
			ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
			paint.setColorFilter(filter);

			int left = 0;
			int top = 0;
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();

			if (width < cropWidth) {
				left = (cropWidth - width) /2;
			}
			if (height < cropHeight) {
				top = (cropHeight - height) /2;
			}

			canvas.drawBitmap(bitmap, left, top, paint);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return bitmapNew;
	}

	/**
	 * Weighted grey level of three signed bytes; & 0xFF turns a byte stored as -56 back into 200.
	 * Pure red gives 255 * 0.2999 / 255 = 0.2999.
	 */
	public static double GetGreyLevel(byte red, byte green, byte blue)
	{
		double red2, green2, blue2;
		red2 = (double) (red & 0xFF);
		green2 = (double) (green & 0xFF);
		blue2 = (double) (blue & 0xFF);
		// The bytes are read as 0..255, so the result lies in about 0..1.
		return ((red2 * 0.2999) + (green2 * 0.587) + (blue2 * 0.114)) / 255;
	}

	/**
	 * Thresholds each pixel to 0 or 1 and packs eight per byte, first pixel in the top bit. Pixels
	 * are visited column by column, x outer and y inner, so the first byte holds rows 0 to 7 of
	 * column 0, unlike GetBlackAndWhiteData, which packs along rows.
	 */
	public static byte[] GetBitmapToBlackAndWhiteData(Bitmap bitmap, int threshold) {
		byte[] blackWhitePixels = null;
		if(bitmap == null) {
			return null;
		}
		try {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			int size = width * height;
			int[] pixels = new int[size];
			// size / 8 rounds down, and the pack loop below reads pixels[i + j] up to the next
			// multiple of 8. A pixel count not divisible by 8 throws and returns a partly filled
			// array.
			blackWhitePixels = new byte[size /8];
			int bit = 0;

			// Greyscaling every pixel
			for (int x = 0; x < width; ++x) {
				for (int y = 0; y < height; ++y) {
					int color = bitmap.getPixel(x, y);
					int r = (color >> 16) & 0xFF;
					int g = (color >> 8) & 0xFF;
					int b = (color) & 0xFF;
					// Integer luma with weights 77, 151 and 28, which sum to 256, so white gives
					// 255 * 256 >> 8 = 255 and black gives 0.
					int gray = (r * 77 + g * 151 + b * 28) >> 8;

					if (gray < threshold) {
						pixels[bit] = 0;
					} else {
						pixels[bit] = 1;
					}
					++bit;
				}
			}
			// Each byte collects eight 0 or 1 values by shifting left, so the values 1, 0, 0, 0,
			// 0, 0, 0, 1 give 0x81.
			int k = 0;
			for (int i=0; i< size; i = i+8) {
				byte data = 0;
				for (int j=0; j< 8; j++) {
					int pixelBit = pixels[i + j];
					if (j == 0) {
						data =  (byte)pixelBit;
					} else {
						data = (byte) (( (data << 1) | (byte)pixelBit) & 0xFF);
					}
				}
				blackWhitePixels[k] = data;
				k++;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return blackWhitePixels;
	}

	/**
	 * Turns pairs of hex digits of either case into bytes: "0A1f" gives {0x0A, 0x1F}. An odd
	 * length makes charAt read past the end and throw StringIndexOutOfBoundsException.
	 */
	public static byte[] HexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
					+ Character.digit(s.charAt(i+1), 16));
		}
		return data;
	}

	/**
	 * Eight binary digits with leading zeros; & 0xFF keeps a negative byte from printing 32 bits,
	 * so (byte) -1 gives "11111111" and 5 gives "00000101".
	 */
	public static String BytetoBitString(byte b) {
		return String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0');
	}

	/**
	 * Row-order counterpart of GetBitmapToBlackAndWhiteData that returns one packed value from 0
	 * to 255 per int. If the pixel count is not a multiple of 8, reading pixels[i + j] past the
	 * end throws and the method returns null.
	 */
	public static int[] GetBlackAndWhiteData(Bitmap bitmap, int threshold) {
		int[] byteData = null;
		if(bitmap == null) {
			return null;
		}
		try {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			int size = width * height;
			int[] pixels = new int[size];
			byteData = new int[size /8];

			bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

			int k = 0;
			for (int i=0; i< size; i = i+8) {
				// Each pixel's grey level (as in GetBitmapToBlackAndWhiteData) below threshold is 0,
				// otherwise 1, and the first pixel ends up in the top bit.
				int data = 0;
				for (int j=0; j< 8; j++) {
					int color = pixels[i + j];
					int gray = (((color >> 16) & 0xFF) * 77 + ((color >> 8) & 0xFF) * 151 + (color & 0xFF) * 28) >> 8;
					data = (data << 1) | (gray < threshold ? 0 : 1);
				}
				byteData[k] = data & 0xFF;
				k++;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			byteData = null;
		}
		return byteData;
	}

	/**
	 * Two uppercase hex digits per byte with no separator: {0x0A, (byte) 0xFF} gives "0AFF", and
	 * an empty array gives "". The masked value is shifted without sign for the high nibble.
	 */
	public static String bytesToHex(byte[] bytes) {
		byte[] hexChars = new byte[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = HEX_ARRAY[v >>> 4];
			hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
		}
		return new String(hexChars, StandardCharsets.UTF_8);
	}

	/**
	 * Lowercase "0x" entries joined by commas: {0x0A, (byte) 0xFF} gives "0x0a,0xff", because %x
	 * prints a negative Byte as its unsigned value. An empty array throws
	 * StringIndexOutOfBoundsException when the trailing comma is removed.
	 */
	public static String GetByteArrayToHex(byte[] bytes) {
		StringBuilder string = new StringBuilder();
		for (byte b : bytes)
		{
			string.append("0x");
			string.append(String.format("%02x", b));
			string.append(",");
		}
		string.deleteCharAt( string.length() -1);
		return string.toString();
	}

	/**
	 * Two lowercase hex digits per element after masking to the low byte, so 0x1FF gives "ff"; a
	 * null array makes the method return null.
	 */
	public static String[] GetByteArrayToHexStringArray(int[] bytes) {
		String[] hexString = null;
		try {
			hexString = new String[bytes.length];
			for (int j=0; j< bytes.length; j++) {
				hexString[j] = String.format("%02x", bytes[j] & 0xFF);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			hexString = null;
		}
		return hexString;
	}

	/**
	 * Packs each row into bits, most significant first, setting a bit when the pixel's blue byte
	 * is above 128, and turns each byte into two lowercase hex digits. The end of a row flushes a
	 * partly filled byte, so a row 10 pixels wide yields one full byte and one whose low 6 bits
	 * are 0.
	 */
	public static String[] GetByteArrayToHexStringArray(Bitmap bitmap) {
		String[] hexString = null;
		try {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			int size = width * height;
			int[] pixels = new int[size];

			// Each row is flushed on its own, so a row takes width / 8 slots rounded up.
			hexString = new String[height * ((width + 7) / 8)];

			bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

			int bit = 8 - 1;
			int data = 0;
			int k = 0;
			for (int i=0; i< size; i++) {
				int value = pixels[i] & 0xFF;
				if (value > 128) {
					data += Math.pow(2, bit);
				}
				bit--;
				if ((i != 0 && (i+1) % width == 0) || (i==size)) {
					bit = -1;
				}
				if (bit < 0) {
					hexString[k] = String.format("%02x", data);
					k++;
					data = 0;
					bit = 8 -1;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return hexString;
	}

	/**
	 * Row-order packing of eight pixels per byte, first pixel in bit 7, a pixel counting as 1 when
	 * its blue byte is above 128: a white pixel followed by seven black ones gives 0x80. A pixel
	 * count not divisible by 8 throws at the last group and returns the bytes filled so far.
	 */
	public static byte[] GetByteArrayFrom1BitBitmap(Bitmap bitmap) {
		byte[] byteData = null;
		try {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			int size = width * height;
			int[] pixels = new int[size];
			byteData = new byte[size /8];

			bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

			int k = 0;
			for (int i=0; i< size; i = i+8) {
				int[] data = new int[8];
				for (int j=0; j< 8; j++) {
					int value = pixels[i+j] & 0xFF;
					data[j] = value > 128 ? 1 : 0;
				}
				int a = data[0] == 0 ? 0 : 128;
				int b = data[1] == 0 ? 0 : 64;
				int c = data[2] == 0 ? 0 : 32;
				int d = data[3] == 0 ? 0 : 16;
				int e = data[4] == 0 ? 0 : 8;
				int f = data[5] == 0 ? 0 : 4;
				int g = data[6] == 0 ? 0 : 2;
				int h = data[7] == 0 ? 0 : 1;
				byteData[k] = (byte)(a | b | c | d | e | f | g | h);
				k++;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return byteData;
	}

	/**
	 * Reads back the RGB565 word that GetRgb565Bitmap stored in each pixel's green and blue bytes,
	 * giving four lowercase hex digits per pixel, e.g. "f800" for pure red and "ffff" for white.
	 */
	public static String[] GetByteArrayToHexStringArrayRgb565(Bitmap bitmap) {
		String[] hexString = null;
		try {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			int size = width * height;
			int[] pixels = new int[size];

			hexString = new String[size];

			bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

			for (int i=0; i< size; i++) {
				String str = "";
				int value = pixels[i];
				if (value == 0) {
					str = "0, at " + String.valueOf(i);
					Log.i("HEX Pixel Value", str);
				}
				short green = (short) ((value >> 8) & 0xFF);
				short blue = (short) (value & 0xFF);
				hexString[i] = String.format("%02x", green) + String.format("%02x", blue);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return hexString;
	}

	/**
	 * Greys the bitmap through a zero-saturation filter, then sets each pixel of a mutable copy to
	 * black when its grey level is below 128 and to white otherwise; a null bitmap returns null.
	 */
	public static Bitmap GetDitheredImage(Bitmap bitmap) {
		if(bitmap == null) {
			return null;
		}

		Bitmap newBitmap = null;
		try {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bmpGrayscale);
			Paint paint = new Paint();
			ColorMatrix cm = new ColorMatrix();
			cm.setSaturation(0);
			ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
			paint.setColorFilter(f);
			c.drawBitmap(bitmap, 0, 0, paint);

			int size = width * height;
			int[] newPixels = new int[size];
			newBitmap = GetBitmapMutable(bmpGrayscale);

			bmpGrayscale.getPixels(newPixels, 0, width, 0, 0, width, height);

			int p;        // grey value stored as 0 to 255
			int diff;    // difference between original and quantized value
			for (int row=0; row<height; row++) {
				for (int col=0; col<width; col++) {
					// The grey level is read from the blue byte of the grey copy; after
					// desaturation all three channels carry the same value.
					p = bmpGrayscale.getPixel(col, row)&0xFF;
					if (p < 128) {
						newBitmap.setPixel(col,row,Color.BLACK);
						newPixels[(row*width)+col] = 0;
					}
					else {
						newBitmap.setPixel(col,row,Color.WHITE);
						newPixels[(row*width)+col] = 255;
					}
					diff = p - newPixels[(row*width)+col];

					// now distribute error to neighbors
					if (col <width-1) {
						newPixels[(row*width)+col+1] = newBitmap.getPixel(col+1,row) + (diff*7)/16;
					}
					if ((col>0)&&(row<height-1)) {
						newPixels[((row+1)*width)+col-1] = newBitmap.getPixel(col-1,row+1) + (diff*3)/16;
					}
					if (row <height-1) {
						newPixels[((row+1)*width)+col] = newBitmap.getPixel(col,row+1) + (diff*5)/16;
					}
					if ((col<width-1)&&(row<height-1)) {
						newPixels[((row+1)*width)+col+1] = newBitmap.getPixel(col+1,row+1) + (diff*1)/16;
					}
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return newBitmap;
	}

	/**
	 * Random-threshold dither: luminance with weights 0.21, 0.71 and 0.07, scaled to 0..1 and
	 * raised by 0.1, is compared with one of the 45 thresholds from 0.25 to 0.69 picked at random,
	 * and the pixel is black when not above it. Black (0.1) is always black and white (about 1.09)
	 * always white; grey 128 gives about 0.597 and is black only for the 10 thresholds from 0.60
	 * up, about 22% of the time.
	 */
	public static Bitmap DitherImage(Bitmap image) {
		if(image == null) {
			return null;
		}

		Bitmap newBitmap = null;
		try {
			int width = image.getWidth();
			int height = image.getHeight();

			int size = width * height;

			int[] newimg = new int[size];
			int[] srcimg = new int[size];
			int i;
			int index;
			double randomPixelDeviationValues[] =
			{ 0.25, 0.26, 0.27, 0.28, 0.29,
					0.30, 0.31, 0.32, 0.33, 0.34,
					0.35, 0.36, 0.37, 0.38, 0.39,
					0.40, 0.41, 0.42, 0.43, 0.44,
					0.45, 0.46, 0.47, 0.48, 0.49,
					0.50, 0.51, 0.52, 0.53, 0.54,
					0.55, 0.56, 0.57, 0.58, 0.59,
					0.60, 0.61, 0.62, 0.63, 0.64,
					0.65, 0.66, 0.67, 0.68, 0.69 };
			Random randomGenerator = new Random();
			double pixelDeviationValue;
			final float redCoefficient = 0.21f;
			final float greenCoefficient = 0.71f;
			final float blueCoefficient = 0.07f;
			image.getPixels(srcimg, 0, width, 0, 0, width, height);
			index = 0;
			for(i = 0;i < size;i++) {
				int pixel = srcimg[index];
				pixelDeviationValue = (redCoefficient * ((pixel >> 16) & 0xff)
						+ greenCoefficient * ((pixel >> 8) & 0xff)
						+ blueCoefficient * ((pixel >> 0) & 0xff)) / 255f;
				pixelDeviationValue += 0.1;
				if(pixelDeviationValue <= randomPixelDeviationValues[randomGenerator.nextInt(45)]) {
					newimg[index] = Color.BLACK;
				}
				else {
					newimg[index] = Color.WHITE;
				}
				index++;
			}
			newBitmap = Bitmap.createBitmap(newimg, width, height, Bitmap.Config.ARGB_8888);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return newBitmap;
	}

	/**
	 * Ordered dither: grey is the mean of the three channels, and a pixel is black when grey is
	 * below its cell's threshold. A flat grey of 128 is black at the cells holding 153 and 206 and
	 * white at 51 and 102, so half the pixels turn black.
	 */
	public static Bitmap GetDitherBayer2(Bitmap bitmapSource)
	{
		Bitmap bitmapNew = null;
		try {

			int width = bitmapSource.getWidth();
			int height = bitmapSource.getHeight();
			int n = width * height;

			int[] dstPixels = new int[n];
			int[] srcPixels = new int[n];
			bitmapSource.getPixels(srcPixels, 0, width, 0, 0, width, height);

			for (int y = 0; y < height; y++) {
				int cy = y & 1;
				for (int x = 0; x < width; x++) {
					int i = y * width + x;
					int cx = x & 1;
					int c = srcPixels[i];
					int r = (c >> 16) & 0xFF;
					int g = (c >> 8) & 0xFF;
					int b = c & 0xFF;
					int gray = (r + g + b) / 3;
					dstPixels[i] = gray < BAYER_PATTERN_2X2[cx][cy] ? Color.BLACK : Color.WHITE;
				}
			}
			bitmapNew = Bitmap.createBitmap(dstPixels, width, height, Bitmap.Config.ARGB_8888);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return bitmapNew;
	}

	// ----------------------------------------------------
	// ST7789 - Make word bytes for color Hi-Lo
	// ----------------------------------------------------
	public static byte[] IntToByteArrayForST7789(int data) {
		// High byte first, the opposite order to the short-to-bytes method above: 0x1234 gives
		// {0x12, 0x34}; bits above the low 16 are dropped.
		return new byte[] {
				(byte) (data >>> 8),
				(byte) data};
	}


	/**
	 * Limits val to the range: clamp(5.0, 0, 3) returns 3 and clamp(-1.0, 0, 3) returns 0.
	 */
	public static float clamp(float val, float min, float max) {
		if (val > max) {
			return max;
		} else if (val < min) {
			return min;
		} else {
			return val;
		}
	}

	/**
	 * Integer form of the same bounds check: clamp(7, 0, 5) returns 5.
	 */
	public static int clamp(int val, int min, int max) {
		if (val > max) {
			return max;
		} else if (val < min) {
			return min;
		} else {
			return val;
		}
	}

	/**
	 * Linear step from source toward target: lerp(10, 20, 0.25) is 12.5; an advance outside 0 to 1
	 * extrapolates past either end.
	 */
	public static float lerp(float source, float target, float advance) {
		return source + advance * (target - source);
	}


}
