package com.velleren.cameraremotebluetooth.camera2;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.DngCreator;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.CamcorderProfile;
import android.media.ExifInterface;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import androidx.documentfile.provider.DocumentFile;

import com.velleren.cameraremotebluetooth.CameraActivity;
import com.velleren.cameraremotebluetooth.CameraActivityIot;
import com.velleren.cameraremotebluetooth.CameraActivityIotWifi;
import com.velleren.cameraremotebluetooth.classes.AppConstants;
import com.velleren.cameraremotebluetooth.classes.AppShared;
import com.velleren.cameraremotebluetooth.ui.AutoFitTextureView;
import com.velleren.cameraremotebluetooth.util.AppUtil;
import com.velleren.cameraremotebluetooth.util.UriUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;

public class Camera2Session {
  /**
   * Allocated by the full photo constructor with one int per preview pixel; for example, a
   * 1280x720 preview gives 921600 entries.
   */
  public static int[] dataInt;
  public static DocumentFile mDocumentFile;
  public static DocumentFile mDocumentFileRaw;
  public static File mFile;
  public static File mFileRaw;
  public static AutoFitTextureView mTextureView;
  public static ImageReader mImageReaderYuv;
  public static ImageReader mImageReaderJpeg;
  public static ImageReader mImageReaderRaw;
  /**
   * Current step of the capture sequence. processResult branches on it. lockFocus,
   * preCaptureSequence, capturePhoto, capturePreviewImage and StartVideoRecording move it forward,
   * and each session's onConfigured puts it back to STATE_PREVIEW.
   */
  public static int mState = Camera2Util.STATE_PREVIEW;
  public static Surface mSurfacePreview;
  public static Surface mSurfaceJpeg;
  public static Surface mSurfaceYuv;
  public static Surface mSurfaceYuvInput;
  public static Surface mSurfaceYuvOutput;
  public static Bitmap mBitmap;
  public static Surface mSurfaceRaw;
  public static Surface mSurfaceSurfaceView;
  public static ByteBuffer dataBuffer;
  public static CameraCaptureSession mCaptureSession;
  /**
   * Last request built from any builder, whether preview, still or record. UpdateFocusMetering
   * sends its AF cancel capture only when this is non-null.
   */
  public static CaptureRequest mRequest;
  /**
   * Builder shared by the preview, focus and trigger code. One-shot triggers are set on it, built
   * into a request and then cleared, so repeating requests built from it later do not carry them.
   */
  public static CaptureRequest.Builder mRequestBuilder;
  public static CameraDevice mCameraDevice;
  public static Activity mActivity;
  public static Camera2Util.CameraProperty mCameraProperty;
  public static Setup mSetup;
  public static RenderScript mRenderScript;
  public static Events mEvents;
  public static int mPreviewWidth;
  public static int mPreviewHeight;
  /**
   * Replaced by every constructor; UpdateMessageToSend writes into whichever instance is current.
   */
  public static MessageToSend MessageToSendRemote;
  /**
   * The handler is created during class initialization, so it posts to the looper of the thread
   * that first loads this class; YuvToJpeg recreates it only when it is null.
   */
  public static HandlerThread YuvToJpegThread;
  /**
   * Busy flag for the conversion runnable. While it is set, YuvToJpeg returns at once and the
   * runnable exits, so frames that arrive during a conversion are dropped, not queued.
   */
  public static boolean yuvToJpegProcessing = false;
  public static Handler YuvToJpegHandler = new Handler();
  /**
   * Converts the planes last packed by ParseYuvData into FrameJpeg and passes that same bitmap
   * object to NewFrameImage. The bitmap is reused for later frames, so a listener that keeps the
   * reference sees it overwritten.
   */
  public static Runnable YuvToJpegRunnable = new Runnable() {
    public void run() {
      if (yuvToJpegProcessing) {
        return;
      }
      yuvToJpegProcessing = true;
      YuvToRgb();
      if ( FrameJpeg != null ) {
          mEvents.NewFrameImage( FrameJpeg );
      }
      yuvToJpegProcessing = false;
    }
  };
  /**
   * Holds the inverse of the prepareMatrix transform, which maps view pixels into the -1000..1000
   * area space. It stays the identity until setMatrix sees a view with a nonzero size.
   */
  private static Matrix mMatrix = new Matrix();
  private static boolean mMirror = false;
  /**
   * Created on first use as one-element lists. Each tap rewrites the single Rect in place through
   * calculateTapArea.
   */
  private static ArrayList<Camera.Area> mFocusAreaList;
  private static ArrayList<Camera.Area> mMeteringAreaList;
  /**
   * Set by GetMeteringRect to a single rectangle measured in view pixels.
   */
  private static MeteringRectangle[] mMeteringRectangles = null;
  /**
   * Last image taken from the JPEG reader. That reader holds only one image, so capturePhoto and
   * capturePreviewImage close this one before asking for another. ImageSaver also falls back to it
   * when it is given null.
   */
  private static Image mJpegImage;
  /**
   * Receives results from the repeating preview and from the one-shot AF and precapture trigger
   * captures. In STATE_PREVIEW it only reports sensor values; in any other state it feeds
   * processResult. The three fields keep the last values that were read.
   */
  public static CameraCaptureSession.CaptureCallback mCaptureCallbackPreview = new CameraCaptureSession.CaptureCallback(){
    private int iso = 0;
    private long exposureTime = 0;
    private float focusDistance = 0;

    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        if( mState == Camera2Util.STATE_PREVIEW ) {
            processSensorInfo(result);
        }else {
            processResult(result);
        }
        try {
            // After a touch-focus request has completed, the AF trigger is removed and the
            // repeating request is rebuilt from the shared builder, so START is not sent again
            // with every frame. The regions and AF mode stay on the builder.
            if (mTouchFocusSet || (request.getTag() == "TouchFocusSet")) {
                mRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);
                mCaptureSession.setRepeatingRequest(mRequestBuilder.build(), mCaptureCallbackPreview, null);
                mTouchFocusSet = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

      // Clears the AF trigger on the shared builder on every partial result, so a request built
      // from it later carries no trigger. Partial results outside preview go to the state machine
      // as well.
      public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult result) {
        mRequestBuilder.set( CaptureRequest.CONTROL_AF_TRIGGER, null);
          if( mState != Camera2Util.STATE_PREVIEW ) {
              processResult(result);
          }
      }

      // Only reports the failure; mState and the repeating request stay as they are.
      public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure){
        if( mEvents != null ) {
            mEvents.CaptureFailed( failure );
        }
      }

      public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber){

      }

      // Sets any missing key to 0 and sends NewSensorInfo only when ISO, exposure and focus
      // distance are all nonzero. A result with no LENS_FOCUS_DISTANCE key, or one that reports
      // distance 0, therefore produces no event.
      private void processSensorInfo(CaptureResult result){
        boolean isEmpty = false;
          if (result.get(CaptureResult.LENS_FOCUS_DISTANCE) == null) {
              isEmpty = true;
              focusDistance = 0;
          } else {
              focusDistance = result.get(CaptureResult.LENS_FOCUS_DISTANCE);
          }
          if (result.get(CaptureResult.SENSOR_SENSITIVITY) == null) {
              isEmpty = true;
              iso = 0;
          } else {
              iso = result.get(CaptureResult.SENSOR_SENSITIVITY);
          }
          // Exposure is read only when the two earlier keys were present. If one of them was
          // missing, the field keeps its old value, but the check that follows still suppresses
          // the event because the missing value was set to 0.
          if (result.get(CaptureResult.SENSOR_EXPOSURE_TIME) == null) {
              exposureTime = 0;
              isEmpty = true;
          } else if( !isEmpty ){
              exposureTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
          }
          // The empty test is recomputed from the values alone. For example, ISO 100 with exposure
          // 10000000 ns and distance 0.0 counts as empty and sends nothing.
          isEmpty = ( iso == 0 || focusDistance == 0 || exposureTime == 0 );
          if( !isEmpty ) {
              mEvents.NewSensorInfo(iso, exposureTime, focusDistance);
          }
      }

      // Advances the still-capture sequence one result at a time. Each waiting state either keeps
      // waiting or moves on, and the branches that leave STATE_WAITING_LOCK or
      // STATE_WAITING_NON_PRECAPTURE end in capturePhoto.
      private void processResult(CaptureResult result){
          int afState;
          int aeState;
          switch (mState){
              case Camera2Util.STATE_WAITING_LOCK:
                  // A missing AF state is treated as NOT_FOCUSED_LOCKED, which counts as locked,
                  // so a device that reports no AF state goes straight to the exposure check.
                  afState  = (result.get(CaptureResult.CONTROL_AF_STATE) == null)? CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED : result.get(CaptureResult.CONTROL_AF_STATE);

                  if(CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState || CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState){
                      // A missing AE state is treated as CONVERGED, so capture goes ahead without
                      // a precapture step.
                      aeState = (result.get(CaptureResult.CONTROL_AE_STATE) == null)? CaptureResult.CONTROL_AE_STATE_CONVERGED : result.get(CaptureResult.CONTROL_AE_STATE);

                          // In auto mode, a converged AE captures at once; otherwise the AE
                          // precapture trigger is sent and later results are handled under
                          // STATE_WAITING_PRECAPTURE. Manual mode ignores the AE state.
                          if (!mCameraProperty.Preferences.ManualMode) {
                              if (aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                                  // mState changes before capturePhoto runs, so results that
                                  // arrive while the still request is being built are handled
                                  // under the new state.
                                  mState = Camera2Util.STATE_PICTURE_TAKEN;
                                  capturePhoto();
                              } else {
                                  preCaptureSequence();
                              }
                          }else{
                              mState = Camera2Util.STATE_PICTURE_TAKEN;
                              capturePhoto();
                          }

                  } else {
                      // When AF is neither locked nor finished, capture only proceeds in manual
                      // mode or when afState is 0 (inactive). Otherwise the state stays
                      // STATE_WAITING_LOCK and the next result is checked.
                      if( mCameraProperty.Preferences.ManualMode || afState == CaptureResult.CONTROL_AF_STATE_INACTIVE ) {
                          mState = Camera2Util.STATE_PICTURE_TAKEN;
                          capturePhoto();
                      }
                  }

                  break;

              case Camera2Util.STATE_WAITING_PRECAPTURE:
                  // Every branch here moves to STATE_WAITING_NON_PRECAPTURE, so after one result the
                  // sequence always waits for precapture to end.
                  aeState = (result.get(CaptureResult.CONTROL_AE_STATE) == null)? CaptureResult.CONTROL_AE_STATE_PRECAPTURE : result.get(CaptureResult.CONTROL_AE_STATE);

                  if(CaptureResult.CONTROL_AE_STATE_PRECAPTURE == aeState) {
                      mState = Camera2Util.STATE_WAITING_NON_PRECAPTURE;
                  } else {
                      if (CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED == aeState) {
                          mState = Camera2Util.STATE_WAITING_NON_PRECAPTURE;
                      }
                      mState = Camera2Util.STATE_WAITING_NON_PRECAPTURE;
                  }
                  break;
              case Camera2Util.STATE_WAITING_NON_PRECAPTURE:
                  // Here a missing AE state counts as still in precapture, so the sequence waits
                  // until a result reports some other AE state.
                  aeState = (result.get(CaptureResult.CONTROL_AE_STATE) == null)? CaptureResult.CONTROL_AE_STATE_PRECAPTURE : result.get(CaptureResult.CONTROL_AE_STATE);

                  // Still in precapture: nothing changes and the next result is checked.
                  if(CaptureResult.CONTROL_AE_STATE_PRECAPTURE == aeState){

                  } else{
                      // Precapture has ended (for example, AE reports CONVERGED or
                      // FLASH_REQUIRED), so the still is taken.
                      mState = Camera2Util.STATE_PICTURE_TAKEN;
                      capturePhoto();
                  }
                  break;
          }
      }

  };

  /**
   * Installed on the YUV reader by capturePreviewImage. The conversion runs later on
   * YuvToJpegHandler, so the value assigned here is the bitmap from an earlier conversion, or null
   * when YuvToJpeg returns early because it is busy or has no image.
   */
  private static final ImageReader.OnImageAvailableListener mJpegAvailableListener = new ImageReader.OnImageAvailableListener(){
    public void onImageAvailable(ImageReader reader){
        try {
            FrameJpeg = YuvToJpeg(reader);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
  };
  /**
   * RenderScript objects cached across frames. PrepareYuvToRgb creates each one with the size of
   * the frame current at that moment, and resetPropertiesForRenderscript drops them so the next
   * frame can rebuild them for a new size.
   */
  private static Allocation mAllocationInput;
  private static Allocation mAllocationOutput;
  private static byte yuvData[];
  private static ScriptIntrinsicYuvToRGB mYuvToRgbIntrinsic;
  private static Type.Builder mYuvType;
  private static Type.Builder mRgbaType;
  private static ByteArrayOutputStream byteStream;
  /**
   * A DNG needs both the raw image and its TotalCaptureResult. capturePhoto clears both before
   * each capture and saves once the second of them arrives.
   */
  private static Image mRawImage;
  private static TotalCaptureResult mRawResult;
  /**
   * Stored only by the preview-and-YUV constructor; VideoRecord reads them to rebuild the preview
   * and YUV reader.
   */
  private static Size mPreviewSize;
  private static Size mVideoSize;
  private static Size mYuvSize;
  private static File mVideoFile;
  private static MediaRecorder mMediaRecorder;
  /**
   * Set true by StartVideoRecording after start() succeeds, and false by StopVideoRecording and
   * SetupMediaRecorder; VideoRecord reads it to decide between starting and stopping.
   */
  public static boolean IsVideoRecording = false;
  private static CamcorderProfile mCamcorderProfile;

  /**
   * Stores the array reference itself, stamps MessageTime, and marks the message unsent with
   * SentTime -1 and Sent false. If MessageToSendRemote is still null because no constructor has
   * run, the exception is printed and nothing is stored.
   */
  public static void UpdateMessageToSend( byte[] data ){
    try {
      MessageToSendRemote.DataBytes = data;
      MessageToSendRemote.MessageTime = System.currentTimeMillis();
      MessageToSendRemote.SentTime = -1;
      MessageToSendRemote.Sent = false;
    }catch(Exception e){
      e.printStackTrace();
    }
  }

  /**
   * Only replaces the message holder; all other static state keeps its previous values.
   */
  public Camera2Session(){

      MessageToSendRemote = new MessageToSend();

  }

  /**
   * Photo-session constructor. It creates a JPEG reader, a raw reader when RawCapability is set,
   * and a YUV reader, sizes the preview texture, and configures the session with the JPEG, preview
   * and optional raw surfaces. Only the preview surface is a target of the repeating builder. Any
   * exception is printed and the constructor returns with partly assigned fields.
   */
  public Camera2Session(Activity activity, Camera2Util.CameraProperty cameraProperty, CameraDevice cameraDevice, AutoFitTextureView textureView, PreviewSurface previewSurface, Size jpegSize, Size previewSize, Size rawSize, Size yuvSize, Setup setup, Events events ){

    try {
        mState = Camera2Util.STATE_PREVIEW;
        IsVideoRecording = false;

        mPreviewWidth = previewSize.getWidth();
        mPreviewHeight = previewSize.getHeight();

        mTextureView = textureView;
        mActivity = activity;
        mCameraProperty = cameraProperty;
        mCameraDevice = cameraDevice;
        mSetup = setup;
        mEvents = events;

        MessageToSendRemote = new MessageToSend();
        mRequest = null;
        dataInt = new int[previewSize.getWidth() * previewSize.getHeight()];

        // maxImages 1 means each JPEG image must be closed before the reader can deliver another.
        mImageReaderJpeg = ImageReader.newInstance(jpegSize.getWidth(), jpegSize.getHeight(), ImageFormat.JPEG, 1);

        if (mCameraProperty.Parameters.RawCapability) {
            mImageReaderRaw = ImageReader.newInstance(rawSize.getWidth(), rawSize.getHeight(), ImageFormat.RAW_SENSOR, 1);
        }

        // Holds up to four YUV images, so a frame can be open for packing while newer ones queue.
        mImageReaderYuv = ImageReader.newInstance(yuvSize.getWidth(), yuvSize.getHeight(), ImageFormat.YUV_420_888, 4);

        // Portrait swaps the ratio; for example, a 1920x1080 preview gives the view a 1080:1920
        // aspect ratio.
        if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mTextureView.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
        } else {
            mTextureView.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());
        }

        SurfaceTexture surfaceTexture = mTextureView.getSurfaceTexture();
        // The buffer size decides the resolution the camera renders into the texture, so it is set
        // before the preview Surface wraps the texture.
        surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        mRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

        // Only surfaces in this list can be request targets for the session created from it.
        ArrayList surfaces = new ArrayList<Surface>();
        mSurfaceJpeg = mImageReaderJpeg.getSurface();
        surfaces.add(mSurfaceJpeg);
        mSurfacePreview = new Surface(surfaceTexture);
        surfaces.add(mSurfacePreview);
        mRequestBuilder.addTarget(mSurfacePreview);

        if (mImageReaderRaw != null) {
            mSurfaceRaw = mImageReaderRaw.getSurface();
            surfaces.add(mSurfaceRaw);
        }

        mSurfaceYuv = mImageReaderYuv.getSurface();

        // Drops the cached RenderScript objects, so the first YUV frame of this session rebuilds
        // them at its own size.
        resetPropertiesForRenderscript();

        // Session creation is asynchronous. mCaptureSession is replaced and the repeating request
        // started only in onConfigured, so the constructor returns before either has happened.
        CreatePreviewSession(surfaces, mRequestBuilder);

    }catch(Exception e){
        e.printStackTrace();
    }

  }

  /**
   * Constructor for a preview-only session that can later switch to video. It creates only the
   * preview surface and a YUV reader and stores mPreviewSize and mYuvSize for VideoRecord.
   * mPreviewWidth, mPreviewHeight and the JPEG and raw readers keep whatever an earlier
   * constructor left.
   */
  public Camera2Session(Activity activity, Camera2Util.CameraProperty cameraProperty, CameraDevice cameraDevice, AutoFitTextureView textureView, PreviewSurface previewSurface, Size previewSize, Size yuvSize, Setup setup, Events events ){

    try {
        mState = Camera2Util.STATE_PREVIEW;
        IsVideoRecording = false;

        mTextureView = textureView;
        mActivity = activity;
        mCameraProperty = cameraProperty;
        mCameraDevice = cameraDevice;
        mSetup = setup;
        mEvents = events;
        mPreviewSize = previewSize;
        mYuvSize = yuvSize;

        MessageToSendRemote = new MessageToSend();

        mImageReaderYuv = ImageReader.newInstance(yuvSize.getWidth(), yuvSize.getHeight(), ImageFormat.YUV_420_888, 4);

        if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mTextureView.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
        } else {
            mTextureView.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());
        }

        SurfaceTexture surfaceTexture = mTextureView.getSurfaceTexture();
        surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        mRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

        ArrayList surfaces = new ArrayList<Surface>();
        mSurfacePreview = new Surface(surfaceTexture);
        surfaces.add(mSurfacePreview);
        mRequestBuilder.addTarget(mSurfacePreview);

        mSurfaceYuv = mImageReaderYuv.getSurface();

        resetPropertiesForRenderscript();

        CreatePreviewSession(surfaces, mRequestBuilder);

    }catch(Exception e){
        e.printStackTrace();
    }

  }

  /**
   * Asks the device for a session over the given surfaces. When it is configured, the new session
   * replaces the old one and starts a repeating request built from the given builder.
   */
  public void CreatePreviewSession(ArrayList surfaces, CaptureRequest.Builder builder){

    try {
        mCameraDevice.createCaptureSession( surfaces,
                new CameraCaptureSession.StateCallback(){
                    public void onConfigured(CameraCaptureSession cameraCaptureSession){
                        // If the device reference was cleared before configuration finished, the
                        // new session is left unused.
                        if( null == mCameraDevice ) {
                            return;
                        }
                        try{
                            // The old session's repeating request is stopped before it is
                            // replaced. Errors are ignored because that session may already be
                            // closed.
                            if( mCaptureSession != null ) {
                                try {
                                    mCaptureSession.stopRepeating();
                                }catch(Exception re){
                                }
                            }
                            mCaptureSession = cameraCaptureSession;
                            mState = Camera2Util.STATE_PREVIEW;
                            // Applies the current preferences to the builder and rebuilds
                            // mRequest, which the repeating request then uses; this also clears
                            // mTouchFocusSet.
                            SetupCaptureRequest( builder );
                            mCaptureSession.setRepeatingRequest( mRequest, mCaptureCallbackPreview, null );

                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }

                    // On failure, Events is told first; unlockFocus then reports a capture result
                    // only if mState is not STATE_PREVIEW.
                    public void onConfigureFailed(CameraCaptureSession session)
                    {
                        if( mEvents != null ) {
                            mEvents.CaptureSessionConfigureFailed( session );
                        }
                        unlockFocus();
                    }
                }, null);
    }catch( Exception e ){
        e.printStackTrace();
    }

  }

  /**
   * Calls the static UpdateCaptureRequest and prints any exception instead of passing it on.
   */
  public void SetupCaptureRequest( CaptureRequest.Builder builder ){
    try{
        UpdateCaptureRequest( builder );
    }catch(Exception e){
        e.printStackTrace();
    }
  }

  /**
   * Refreshes the view-to-area matrix first, because the view size or mirror flag may have
   * changed, then writes a tap square of the base size into the list's single Rect.
   */
  private static void initializeFocusAreas(int touchX, int touchY) {
      setMatrix();
      if (mFocusAreaList == null) {
          mFocusAreaList = new ArrayList();
          mFocusAreaList.add(new Camera.Area(new Rect(), 1));
      }
      calculateTapArea(touchX, touchY, 1.0f, mFocusAreaList.get(0).rect);
  }

  /**
   * Same as the focus version but with a 1.5 size factor, so the metering square is half again as
   * wide as the focus square.
   */
  private static void initializeMeteringAreas(int touchX, int touchY) {
      setMatrix();
      if (mMeteringAreaList == null) {
          mMeteringAreaList = new ArrayList();
          mMeteringAreaList.add(new Camera.Area(new Rect(), 1));
      }
      calculateTapArea(touchX, touchY, 1.5f, mMeteringAreaList.get(0).rect);
  }

  /**
   * The square is clamped inside the preview size before it is mapped through the inverse matrix.
   * Example: a 1920x1080 preview gives a base size of 240, so factor 1.5 gives 360 and a half of
   * 180. A tap at (100,500) gives left clamp(-80,0,1560)=0 and top clamp(320,0,720)=320, so the
   * square runs from 0,320 to 360,680.
   */
  private static void calculateTapArea(int x, int y, float coefficient, Rect result) {
      int areaSize = (int) (getAreaSize() * coefficient);
      int halfAreaSize = (int) (areaSize / 2.0f);
      int left = clamp(x - halfAreaSize, 0, mPreviewWidth - areaSize);
      int top = clamp(y - halfAreaSize, 0, mPreviewHeight - areaSize);
      RectF rectF = new RectF(left, top, left + areaSize, top + areaSize);
      mMatrix.mapRect(rectF);
      rectFToRect(rectF, result);
  }

  /**
   * The max bound is tested first, so when max is below min the result is max. For example,
   * clamp(-5,0,-10) returns -10.
   */
  private static int clamp(int x, int min, int max) {
      if (x > max) {
          return max;
      }
      return x < min ? min : x;
  }

    /**
     * One eighth of the longer preview side; for example, 1920x1080 gives 240.
     */
    private static int getAreaSize() {
        return Math.max(mPreviewWidth, mPreviewHeight) / 8;
    }

    /**
     * Runs only once the view has been laid out; before that, mMatrix keeps its previous value.
     * Inverting the area-to-view matrix turns view pixels into area coordinates.
     */
    private static void setMatrix() {
        if (mTextureView.getWidth() != 0 && mTextureView.getHeight() != 0) {
            Matrix matrix = new Matrix();
            prepareMatrix(matrix, mMirror, AppShared.DisplayOrientation, mTextureView.getWidth(), mTextureView.getHeight());
            matrix.invert(mMatrix);
        }
    }

    /**
     * Stores the flag and rebuilds the matrix at once, so later taps use the mirrored mapping.
     */
    public void setMirror(boolean mirror) {
        mMirror = mirror;
        setMatrix();
    }

  /**
   * Maps area coordinates to view pixels: an optional x flip, the display rotation, a scale from
   * 2000 units to the view size, then a shift to the view center. Example: for a 1000x2000 view
   * with no mirror and rotation 0, (-1000,-1000) maps to (0,0) and (1000,1000) maps to
   * (1000,2000).
   */
  public static void prepareMatrix(Matrix matrix, boolean mirror, int displayOrientation, int viewWidth, int viewHeight) {
      matrix.setScale(mirror ? -1.0f : 1.0f, 1.0f);
      matrix.postRotate(displayOrientation);
      matrix.postScale(viewWidth / 2000.0f, viewHeight / 2000.0f);
      matrix.postTranslate(viewWidth / 2.0f, viewHeight / 2.0f);
  }

    /**
     * Each edge is rounded to the nearest integer separately.
     */
    public static void rectFToRect(RectF rectF, Rect rect) {
        rect.left = Math.round(rectF.left);
        rect.top = Math.round(rectF.top);
        rect.right = Math.round(rectF.right);
        rect.bottom = Math.round(rectF.bottom);
    }

    /**
     * Builds a fixed 50-pixel square in view coordinates, clamped inside the view, with no matrix
     * mapping. Example: a tap at (10,10) on a 1080x1920 view gives left clamp(-15,0,1030)=0 and
     * top 0, so the rectangle is 0,0,50,50 with weight 1.
     */
    private static void GetMeteringRect(float x,float y){
      int meteringSize = 50;
      int left = clamp((int) x - meteringSize/2, 0, mTextureView.getWidth() - meteringSize);
      int top = clamp((int) y - meteringSize/2, 0, mTextureView.getHeight() - meteringSize);
      RectF focusRect = new RectF(left, top, left + meteringSize, top + meteringSize);
      Rect meteringRect = new Rect(Math.round(focusRect.left), Math.round(focusRect.top), Math.round(focusRect.right),Math. round(focusRect.bottom));
      mMeteringRectangles = new MeteringRectangle[]{new MeteringRectangle(meteringRect, 1)};
    }

  /**
   * Touch-focus rectangle in sensor-array coordinates. When it is null, UpdateFocusMetering uses
   * continuous-picture AF instead of a touch AF; SetTouchFocusing(false) clears it.
   */
  public static MeteringRectangle mFocusArea = null;
  public static MeteringRectangle GetFocusArea(){
        return mFocusArea;
  }

  public static void SetFocusArea(MeteringRectangle rect){
    mFocusArea = rect;
  }

  /**
   * Ignored in manual mode. Otherwise the tap is scaled from view size to the active sensor array
   * and becomes a square 200 units wide. Example: with a 4000x3000 array, a 1000x750 view and a
   * tap at (500,375), the center is (2000,1500) and the square starts at 1900,1400.
   */
  public void SetFocusArea( float clickX, float clickY, int width, int height ) throws CameraAccessException {
    try {
        if( mCameraProperty.Preferences.ManualMode ) {
            return;
        }

        int focusAreaSize;
        int centerX;
        int centerY;

        // Map the touch point from view coordinates to the sensor array
        centerX = (int)(  ( clickX ) / width * mCameraProperty.SensorArraySize.width() );
        centerY = (int)( clickY / height * mCameraProperty.SensorArraySize.height() );

        // The size is in sensor-array units, so the same tap covers less of the image on a larger
        // sensor.
        focusAreaSize = 200;

        Log.i("DBG", String.valueOf( centerX ) + ":" + String.valueOf( centerY ) );
        // Only left and top are clamped at 0, so near the top-left corner the square moves instead
        // of shrinking. A center of (80,80) gives a square from 0,0 to 200,200. The weight is one
        // below the maximum.
        mFocusArea = new MeteringRectangle( Math.max(centerX - focusAreaSize/2, 0), Math.max(centerY - focusAreaSize/2,0), focusAreaSize, focusAreaSize, MeteringRectangle.METERING_WEIGHT_MAX - 1 );
    }catch(Exception e){
        e.printStackTrace();
    }
 }

  /**
   * Set when UpdateFocusMetering arms a touch AF. The next completed preview result then clears
   * the trigger, restarts the repeating request and resets this flag; UpdateCaptureRequest also
   * resets it.
   */
  private static boolean mTouchFocusSet = false;
  /**
   * Passing false also drops mFocusArea, so the next focus update returns to continuous AF.
   */
  public static void SetTouchFocusing(boolean focusing ){
        mTouchFocusSet = focusing;
        if( focusing == false ) {
          mFocusArea = null;
        }
  }

    /**
     * Changes the shared builder for touch focus and rebuilds mRequest but does not submit it as
     * the repeating request; the caller must do that. If mRequest already exists, one capture
     * first cancels any AF with AF off, which releases an earlier lock before the new trigger.
     */
    public void UpdateFocusMetering() {

      try {

          // Skipped while mRequest is null, for example right after the full photo constructor
          // nulls it.
          if (mRequest != null) {
              mRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
              mRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
              mCaptureSession.capture(mRequestBuilder.build(), mCaptureCallbackPreview, null);
          }

          mRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);

          // A FlashMode of -1 lets AE choose the flash (ON_AUTO_FLASH); any other value keeps AE
          // plainly ON and leaves flash to the FLASH_MODE key.
          if (mCameraProperty.Preferences.FlashMode != -1) {
              mRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
          } else {
              mRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
          }

          // A touch AF with a region and a START trigger is used only when AF regions are
          // supported and a focus area is set; otherwise AF is continuous-picture.
          if( mCameraProperty.IsMeteringAreaAFSupported() ) {
              if( mFocusArea != null ) {

                  mRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{mFocusArea});
                  mRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                  mRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);

                  if (mCameraProperty.IsMeteringAreaAESupported()) {
                      mRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                      mRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);
                      mRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{mFocusArea});
                  }

                  // Lets the next completed preview result remove the START trigger from the
                  // builder and restart the repeating request without it.
                  mTouchFocusSet = true;
              }else{
                   mRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
              }
          }else{
              mRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
          }

      }catch(Exception e){
          e.printStackTrace();
      }finally{
          // The request is rebuilt in finally, so even after an exception mRequest reflects
          // whatever was set on the builder before the failure.
          mRequest = mRequestBuilder.build();
      }

    }

    /**
     * Stops the repeating request, reapplies the preferences to the shared builder and starts
     * repeating again, so preview frames pause briefly while the settings change.
     */
    public void UpdateCaptureRequest() {

        try {
            mCaptureSession.stopRepeating();
            UpdateCaptureRequest(mRequestBuilder);
            mCaptureSession.setRepeatingRequest( mRequest, mCaptureCallbackPreview, null);
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Applies the preferences to any builder, either the shared preview builder or a still builder
     * from capturePhoto or capturePreviewImage. The FlashMode preference is kept only when it
     * equals OFF, SINGLE or TORCH; any other value maps to -1.
     */
    public static void UpdateCaptureRequest(CaptureRequest.Builder builder) {

    try {

        // Clearing this stops the next completed preview result from restarting the repeating
        // request from the shared builder.
        mTouchFocusSet = false;

        int flash = -1;
        if (mCameraProperty.Preferences.FlashMode == CaptureRequest.FLASH_MODE_OFF) {
            flash = CaptureRequest.FLASH_MODE_OFF;
        } else {
            if (mCameraProperty.Preferences.FlashMode == CaptureRequest.FLASH_MODE_SINGLE) {
                flash = CaptureRequest.FLASH_MODE_SINGLE;
            } else {
                if (mCameraProperty.Preferences.FlashMode == CaptureRequest.FLASH_MODE_TORCH) {
                    flash = CaptureRequest.FLASH_MODE_TORCH;
                } else {
                    flash = -1;
                }
            }
        }

        // Manual mode turns AE and AF off and sets ISO, exposure time and focus distance from the
        // preferences. CONTROL_MODE is forced to AUTO only when ManualSensor is false; otherwise
        // it keeps the template's value.
        if (mCameraProperty.Preferences.ManualMode) {
            if( mCameraProperty.Parameters.ManualSensor ) {
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
                builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
            }else{
                builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
                builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
            }
            builder.set(CaptureRequest.SENSOR_SENSITIVITY, mCameraProperty.Preferences.ISO);
            builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, mCameraProperty.Preferences.ExposureTime);
            builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, mCameraProperty.Preferences.FocusDistance);

        } else {
            // Auto mode always uses continuous-picture AF; AE is ON, or ON_AUTO_FLASH when
            // FlashMode is -1.
            builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            if( mCameraProperty.Preferences.FlashMode != -1 ) {
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON );
            }else{
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH );
            }
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

        }

        // FLASH_MODE is written whenever the preference is not -1, using the mapped value.
        if (mCameraProperty.Preferences.FlashMode != -1) {
            builder.set(CaptureRequest.FLASH_MODE , flash);
        }

        // The effect key has its own try, so a failure there is printed and the request is still
        // built.
        try {
            builder.set(CaptureRequest.CONTROL_EFFECT_MODE, mCameraProperty.Preferences.ColorEffect);
        } catch (Exception e) {
          e.printStackTrace();
        }

    }catch(Exception e){
        e.printStackTrace();
    }finally{

        // mRequest is always reassigned, so after a still capture it refers to the still request,
        // not to the preview request.
        mRequest = builder.build();

    }

  }

  /**
   * Applies the same preference settings as UpdateCaptureRequest, but it leaves mTouchFocusSet
   * unchanged and sets the effect mode without its own try. Continuous-picture AF is chosen
   * whether or not AF regions are supported.
   */
  public static void UpdateCaptureRequest_A( CaptureRequest.Builder builder ){
        try {

            int flash = -1;
            if (mCameraProperty.Preferences.FlashMode == CaptureRequest.FLASH_MODE_OFF) {
                flash = CaptureRequest.FLASH_MODE_OFF;
            } else {
                if (mCameraProperty.Preferences.FlashMode == CaptureRequest.FLASH_MODE_SINGLE) {
                    flash = CaptureRequest.FLASH_MODE_SINGLE;
                } else {
                    if (mCameraProperty.Preferences.FlashMode == CaptureRequest.FLASH_MODE_TORCH) {
                        flash = CaptureRequest.FLASH_MODE_TORCH;
                    } else {
                        flash = -1;
                    }
                }
            }

            if (mCameraProperty.Preferences.ManualMode) {
                if (mCameraProperty.Parameters.ManualSensor) {
                    builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
                    builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                } else {
                    builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                    builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
                    builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                }
                builder.set(CaptureRequest.SENSOR_SENSITIVITY, mCameraProperty.Preferences.ISO);
                builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, mCameraProperty.Preferences.ExposureTime);
                builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, mCameraProperty.Preferences.FocusDistance);
            } else {
                builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);

                mCameraProperty.IsMeteringAreaAESupported();
                if (mCameraProperty.Preferences.FlashMode != -1) {
                    builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                } else {
                    builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                }

                if( mCameraProperty.IsMeteringAreaAFSupported() ) {
                    builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                }else{
                    builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                }
            }

            if (mCameraProperty.Preferences.FlashMode != -1) {
                builder.set(CaptureRequest.FLASH_MODE, flash);
            }

            builder.set(CaptureRequest.CONTROL_EFFECT_MODE, mCameraProperty.Preferences.ColorEffect);

        }catch(Exception e){
            e.printStackTrace();
        }finally{

            mRequest = builder.build();

    }

  }

  /**
   * Public entry for a still photo; the work continues asynchronously in the preview callback.
   */
  public void CapturePhoto(){
      try {
          lockFocus();
      }catch(Exception e){
          e.printStackTrace();
      }
  }

  /**
   * Starts the capture sequence: state 1 plus one capture with an AF trigger, which the builder then
   * drops so the repeating preview carries none. Results then drive processResult.
   */
  private void lockFocus(){

    try {

        // Moving out of STATE_PREVIEW makes the preview callback pass every later result to
        // processResult.
        mState = Camera2Util.STATE_WAITING_LOCK;

        mRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        mRequest = mRequestBuilder.build();
        mCaptureSession.capture( mRequest, mCaptureCallbackPreview, null );
        // A built request keeps its own settings, so clearing the trigger on the builder affects
        // only later builds.
        mRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);

    }catch(Exception e){
        e.printStackTrace();
    }

  }

    /**
     * Sends one AE precapture trigger and switches to waiting for precapture to start. Any
     * exception is ignored, which leaves mState at STATE_WAITING_PRECAPTURE.
     */
    private static void preCaptureSequence(){
      try {
          mState = Camera2Util.STATE_WAITING_PRECAPTURE;
          mRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
          mRequest = mRequestBuilder.build();
          mCaptureSession.capture(mRequest, mCaptureCallbackPreview, null);
          mRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, null);
      }catch(Exception e){

      }
    }

  /**
   * Sends NewCaptureResult with a null result and the current mState. It changes neither mState
   * nor the repeating request, and sends nothing in STATE_PREVIEW.
   */
  private static void unlockFocus(){
    try {

        if (mState == Camera2Util.STATE_PREVIEW) {
            return;
        }

        if( mEvents != null ) {
            mEvents.NewCaptureResult( null, mState );
        }

      }catch(Exception e){
        e.printStackTrace();
    }
  }


  /**
   * Takes the still image. It stops the preview, chooses new file names, closes images left from
   * the last capture, aims a still-capture request at the JPEG reader and, when the format is not
   * jpeg, also at the raw reader, then submits it once. Listeners save the images, and unlockFocus
   * reports the end once every image the format needs has arrived.
   */
  private static void capturePhoto() {

    try {
        // Stopping the repeating request leaves the still capture as the only request the session
        // runs; nothing in this method starts preview again.
        mCaptureSession.stopRepeating();

        mState = Camera2Util.STATE_PICTURE_TAKEN;

        // A failed file path raises a message and ends the capture, so no earlier file is overwritten.
        if( !CreateImageFilePath() ){
            mEvents.MessageEvent( Camera2Util.CommonCommandValue.FAIL, "Failed to preparing the image file, please try again." );
            unlockFocus();
            return;
        }

        // The raw result and images are cleared, so the saving checks below only see data from
        // this capture.
        if( mRawResult != null ){
            mRawResult = null;
        }

        if( mRawImage != null ){
            mRawImage.close();
            mRawImage = null;
        }

        if( mJpegImage != null ){
            mJpegImage.close();
            mJpegImage = null;
        }

        // The still template is separate from the preview builder, so still settings do not leak
        // into preview.
        CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);

        // Any format other than jpeg uses the raw reader as well; if no raw reader was created,
        // the exception lands in the outer catch, which reports a capture failure.
        if (mCameraProperty.Preferences.ImageFormat.equals("jpeg")) {

            // A null handler delivers the callback on the looper of the calling thread, and the
            // new Handler posts the save to that same thread, so the file is written after the
            // callback returns.
            mImageReaderJpeg.setOnImageAvailableListener( new ImageReader.OnImageAvailableListener(){
                public void onImageAvailable(ImageReader reader){
                    try {
                        mJpegImage = reader.acquireNextImage();
                        new Handler().post(new ImageSaver(mJpegImage, mFile, mEvents));
                        unlockFocus();
                    }catch(Exception e){
                        e.printStackTrace();
                    }

                }
            } , null);
            mSurfaceJpeg = mImageReaderJpeg.getSurface();
            builder.addTarget(mSurfaceJpeg);

        } else {
                // In the raw path the JPEG is still saved, but the end is reported only if the raw
                // image has already arrived.
                mImageReaderJpeg.setOnImageAvailableListener( new ImageReader.OnImageAvailableListener(){
                public void onImageAvailable(ImageReader reader){
                    mJpegImage  = reader.acquireNextImage();
                    new Handler().post(new ImageSaver(mJpegImage, mFile, mEvents));
                    if( mRawImage != null ) {
                        unlockFocus();
                    }
                }
            } , null);

            mSurfaceJpeg = mImageReaderJpeg.getSurface();
            builder.addTarget(mSurfaceJpeg);

            // The DNG needs the matching TotalCaptureResult, which may arrive before or after the
            // raw image. Whichever of the two arrives second posts the DngSaver, so it is posted
            // once: if the result arrives first, this listener saves; if the image arrives first,
            // onCaptureCompleted saves.
            mImageReaderRaw.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener(){
                public void onImageAvailable(ImageReader reader){
                    try {
                        mRawImage = reader.acquireNextImage();
                        // The result field is cleared before each capture, so a non-null value
                        // here belongs to this capture.
                        if (mRawResult != null) {
                            new Handler().post(new DngSaver(mRawImage, mFileRaw, mCameraProperty.CamCharacteristics, mRawResult, ExifInterface.ORIENTATION_NORMAL, mEvents));

                            if( mJpegImage != null ) {
                                unlockFocus();
                            }

                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }, null);
            mSurfaceRaw = mImageReaderRaw.getSurface();
            builder.addTarget(mSurfaceRaw);
        }

        // Applies the preferences to the still builder; this also overwrites mRequest and clears
        // mTouchFocusSet before the still-only keys below are added.
        UpdateCaptureRequest(builder);

        // The JPEG rotation comes from the sensor characteristics and the stored device
        // orientation.
        int jpegOrientation = Camera2Util.GetJpegOrientation( mCameraProperty.CamCharacteristics, AppShared.gOrientation );
        builder.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation );
        builder.set(CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE, CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE_ON);

        // Optical stabilization is switched on whenever the characteristics list at least one
        // stabilization mode.
        boolean oisSupported = (mCameraProperty.Parameters.OpticalStabilizationModes!= null && mCameraProperty.Parameters.OpticalStabilizationModes.length > 0);
        if (oisSupported) {
            builder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON);
        }

        mRequest = builder.build();

        // The callback checks the format string for raw, so the result is kept and the DNG saved
        // only for that format.
        mCaptureSession.capture(mRequest, new CameraCaptureSession.CaptureCallback() {
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                if (mCameraProperty.Preferences.ImageFormat.equals("raw")) {
                    mRawResult = result;
                    if( mRawImage != null ) {
                        new Handler().post(new DngSaver(mRawImage, mFileRaw, mCameraProperty.CamCharacteristics, result, ExifInterface.ORIENTATION_NORMAL, mEvents));
                        if( mJpegImage != null  ) {
                            unlockFocus();
                        }
                    }
                }
            }

            // A failed capture ends the sequence through unlockFocus without saving anything.
            public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure){
                unlockFocus();
            }
        }, null);

    }catch(Exception e){
        // Any exception while building or submitting the still capture is reported as a failure.
        // Preview is not restarted here.
        mEvents.MessageEvent( Camera2Util.CommonCommandValue.FAIL, "Failed to capture the image, please try again." );
        unlockFocus();
    }

  }

  /**
   * Builds a folder named yyyy-MM-dd under the app root, names the JPEG img-<millis>.jpg, and
   * gives the DNG the same name ending in .dng. It returns false when the card check fails or any
   * step throws. Two captures in the same millisecond get the same names.
   */
  public static boolean CreateImageFilePath(){
    try {
        if( !AppUtil.CheckSDCardIsAvailable() ) {
                return false;
        }

        String dateFolder = DateFormat.format("yyyy-MM-dd", new Date()).toString();
        File f = AppUtil.CreateAppSubFolder(AppShared.gRootDirectory, dateFolder);

        mFile = new File( f, "img-" + String.valueOf(System.currentTimeMillis()) + ".jpg");
        mFileRaw = new File( f, mFile.getName().replace(".jpg", ".dng"));

        return true;
    }catch(Exception e){
        e.printStackTrace();
        return false;
    }
  }

/**
 * Always returns true without creating anything.
 */
public static boolean CreateImageFilePathUserFolder(){
    return true;
}

  /**
   * Releases the photo session's resources: the RenderScript context, the builder targets, the
   * readers, any held images and the surfaces. Targets are removed from the builder before the
   * surfaces are released. Each constructor later calls resetPropertiesForRenderscript, which
   * drops the released RenderScript references before they are reused.
   */
  public void ClosePhotoSession(){
    try {
      if (mRenderScript != null) {
        mRenderScript.destroy();
        mRenderScript.finish();
      }

      if (mRequest != null) {
        mRequest = null;
      }

      if (mRequestBuilder != null) {
          mRequestBuilder.removeTarget(mSurfacePreview);
          mRequestBuilder.removeTarget(mSurfaceYuv);
      }

      if (mImageReaderJpeg != null) {
        mImageReaderJpeg.close();
        mImageReaderJpeg = null;
      }

      if (mImageReaderRaw != null) {
          mImageReaderRaw.close();
          mImageReaderRaw = null;
      }

      if (mImageReaderYuv != null) {
          mImageReaderYuv.close();
          mImageReaderYuv = null;
      }

        if (mJpegImage != null) {
          mJpegImage.close();
          mJpegImage = null;
        }

      if (mRawImage != null) {
          mRawImage.close();
          mRawImage = null;
      }

      if (mRawResult != null) {
        mRawResult = null;
      }

      if (mSurfacePreview != null) {
          mSurfacePreview.release();
      }

      if (mSurfaceJpeg != null) {
          mSurfaceJpeg.release();
      }

      if (mSurfaceYuv != null) {
          mSurfaceYuv.release();
      }

      if (mSurfaceRaw != null) {
          mSurfaceRaw.release();
      }

      if (mSurfaceYuvInput != null) {
          mSurfaceYuvInput.release();
      }

      if (mSurfaceYuvOutput != null) {
          mSurfaceYuvOutput.release();
      }

      // The session reference is dropped; the getDevice result is not used.
      if (mCaptureSession != null) {
        mCaptureSession.getDevice();
        mCaptureSession = null;
      }

    }catch(Exception e){
        e.printStackTrace();
    }finally{
      // Runs in finally, so garbage collection is requested even when the cleanup above throws.
      System.gc();
    }

  }

  /**
   * Shared output bitmap for preview frame conversions. It is created at the first frame's size
   * and reused for later frames.
   */
  private static Bitmap FrameJpeg = null;

  /**
   * Keeps the given bitmap and forwards it at once when a listener is set.
   */
  public void getBitmap(Bitmap bitmap) {
      mBitmap = bitmap;
      if( mEvents != null ) {
          mEvents.NewFrameImage(bitmap);
      }
  }

    /**
     * Created at class initialization. PreviewCaptureToJpeg uses it to retry capturePreviewImage
     * after 50 ms, removing any pending retry first so at most one is queued.
     */
    private static Handler previewCaptureHandler = new Handler();
    private static Runnable previewCaptureRunnable = new Runnable() {
        @Override
        public void run() {
            capturePreviewImage();
        }
    };

    /**
     * Submits one still-template request aimed only at the YUV reader, with mJpegAvailableListener
     * handling the frame. The repeating preview keeps running, mState stays at STATE_PICTURE_TAKEN
     * afterwards, its capture callbacks do nothing, and exceptions are ignored.
     */
    private static void capturePreviewImage() {

        try {
            mState = Camera2Util.STATE_PICTURE_TAKEN;

            if( mJpegImage != null ){
                mJpegImage.close();
                mJpegImage = null;
            }

            int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();

            CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);

            mImageReaderYuv.setOnImageAvailableListener( mJpegAvailableListener, null);
            mSurfaceYuv = mImageReaderYuv.getSurface();
            builder.addTarget(mSurfaceYuv);

            UpdateCaptureRequest(builder);

            // Unlike capturePhoto, the orientation here comes from the display rotation through
            // the ORIENTATIONS table.
            builder.set(CaptureRequest.JPEG_ORIENTATION, Camera2Util.ORIENTATIONS.get(rotation));
            builder.set(CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE, CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE_ON);

            boolean oisSupported = (mCameraProperty.Parameters.OpticalStabilizationModes!= null && mCameraProperty.Parameters.OpticalStabilizationModes.length > 0);
            if (oisSupported) {
                builder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON);
            }

            mRequest = builder.build();

            mCaptureSession.capture(mRequest, new CameraCaptureSession.CaptureCallback() {
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {

                }

                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure){
                }
            }, null);

        }catch(Exception e){

        }


    }

    /**
     * Packs the latest YUV image into one array: full-size plane 0 first, then each chroma plane
     * at half width and height. It then passes that array to BitmapFactory. If decoding fails or
     * anything throws, FrameJpeg keeps its previous value and that value is returned.
     */
    private Bitmap ImageReaderToBitmap( ImageReader imageReader ){
        try {
            Image image = imageReader.acquireLatestImage();
            Image.Plane[] planes = image.getPlanes();
            int format = image.getFormat();
            int width = image.getWidth();
            int height = image.getHeight();
            // getBitsPerPixel gives 12 for YUV_420_888, so a 640x480 frame takes 460800 bytes.
            int bufferSize = width * height * ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888) / 8;
            byte[] data = new byte[bufferSize];
            int row;
            byte[] rowData = new byte[planes[0].getRowStride()];
            int offset = 0;

            for (int i = 0; i < planes.length; i++) {
                ByteBuffer buffer = planes[i].getBuffer();
                int rowStride = planes[i].getRowStride();
                int pixelStride = planes[i].getPixelStride();
                // Chroma planes are copied at half size in both directions; for 640x480 that is
                // 320x240.
                int w = (i == 0) ? width : width / 2;
                int h = (i == 0) ? height : height / 2;

                for (row = 0; row < h; row++) {

                    // For YUV_420_888 this is 12/8 = 1, so the fast path is taken only for planes
                    // with pixel stride 1.
                    int bytesPerPixel = ImageFormat.getBitsPerPixel(format) / 8;
                    if (pixelStride == bytesPerPixel) {
                        // Fast path: read the whole row at once
                        int length = w * bytesPerPixel;
                        // One read copies the row's pixels; the following position move skips the
                        // row's padding up to rowStride.
                        buffer.get( data, offset, length );

                        // Advance buffer the remainder of the row stride
                        buffer.position(buffer.position() + rowStride - length);
                        offset += length;
                    } else {
                        // Slow path: read each pixel individually
                        buffer.get( rowData, 0, rowStride );
                        // Takes every pixelStride-th byte of the row; with interleaved chroma and
                        // pixel stride 2, that is bytes 0, 2, 4 and so on.
                        for (int col = 0; col < w; col++) {
                            data[offset++] = rowData[col * pixelStride];
                        }
                    }
                }
            }
            image.close();

            // The packed planes are passed to BitmapFactory, and its return value replaces
            // FrameJpeg.
            FrameJpeg = BitmapFactory.decodeByteArray(data, 0, data.length );

        }catch(Exception e){
            e.printStackTrace();
        }
        return FrameJpeg;
    }

    /**
     * Reads the latest image's plane metadata and closes the image. A missing first-plane buffer
     * schedules capturePreviewImage again after 50 ms; otherwise the conversion runnable is
     * posted. The packed data is not refreshed here, so the conversion uses whatever ParseYuvData
     * last produced.
     */
    private void PreviewCaptureToJpeg( ImageReader imageReader ){
        boolean result = false;

        try {

            if (YuvToJpegHandler == null) {
                YuvToJpegHandler = new Handler();
            }

            if (yuvToJpegProcessing) {
                return;
            }

            // The planes are stored in the shared field before the image is closed.
            Image image = imageReader.acquireLatestImage();
            planes = image.getPlanes();
            frameWidth = image.getWidth();
            frameHeight = image.getHeight();
            frameFormat = image.getFormat();

            dataBuffer = planes[0].getBuffer();
            result = (dataBuffer == null);

            image.close();

            if (result) {
                previewCaptureHandler.removeCallbacks(previewCaptureRunnable);
                previewCaptureHandler.postDelayed(previewCaptureRunnable, 50);
                return;
            }

            YuvToJpegHandler.removeCallbacks(YuvToJpegRunnable);
            YuvToJpegHandler.post(YuvToJpegRunnable);

        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Reports whether the first stored plane has a buffer; it also returns true when an exception
     * was thrown.
     */
    private static boolean ParseImageData( Image image ){
        try {
            dataBuffer = planes[0].getBuffer();
            if( dataBuffer == null ){
                return false;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Packs the newest YUV image and queues one conversion. It returns null when a conversion is
     * running or no image is ready. Otherwise it returns the current FrameJpeg, which still holds
     * an earlier frame because the conversion runs later.
     */
    static private Bitmap YuvToJpeg( ImageReader imageReader ){

        try {

            if (YuvToJpegHandler == null) {
                YuvToJpegHandler = new Handler();
            }

            if (yuvToJpegProcessing) {
                return null;
            }

            Image image = imageReader.acquireLatestImage();

            // acquireLatestImage returns null when no new frame is queued; nothing is changed
            // then.
            if( image == null ){
                return null;
            }

            planes = image.getPlanes();
            frameWidth = image.getWidth();
            frameHeight = image.getHeight();
            frameFormat = image.getFormat();

            // Must run before close(), because the plane buffers belong to the image and cannot be
            // used after it is closed.
            ParseYuvData();

            image.close();

            // Removing first keeps at most one conversion queued. A later frame replaces the
            // packed data before a still-queued runnable reads it.
            YuvToJpegHandler.removeCallbacks(YuvToJpegRunnable);
            YuvToJpegHandler.post(YuvToJpegRunnable);

        }catch(Exception e){
            e.printStackTrace();
        }

        return FrameJpeg;
    }

    /**
     * Packed frame bytes, reallocated for every frame by ParseYuvData and read by YuvToRgb.
     */
    private static byte[] data = null;
    private static byte[] rgbData = null;
    private static int frameWidth = 0;
    private static int frameHeight = 0;
    private static int frameFormat = 0;
    /**
     * Planes of the most recent image, usable only while that image is open.
     */
    private static Image.Plane[] planes;

    /**
     * Packs the stored planes into data: all luma rows first, then plane 1, then plane 2, each
     * chroma plane at half width and height. Example: a 640x480 frame gives 460800 bytes, 307200
     * of luma and 76800 for each chroma plane. It returns true even when copying failed.
     */
    private static boolean ParseYuvData(){

        try {
            // The size comes from the format's bits per pixel, 12 for YUV_420_888, so
            // width*height*12/8 bytes.
            data = new byte[frameWidth*frameHeight*ImageFormat.getBitsPerPixel(frameFormat)/8];
            byte[] rowData = new byte[planes[0].getRowStride()];
            int channelOffset = 0;

            for (int i = 0; i < planes.length; i++) {

                ByteBuffer buffer = planes[i].getBuffer();
                int rowStride = planes[i].getRowStride();
                int pixelStride = planes[i].getPixelStride();
                // Each plane gets a scratch row sized to its own row stride, because strides can
                // differ between luma and chroma.
                rowData = new byte[planes[i].getRowStride()];

                // Chroma planes hold half as many columns and rows; for 640x480 that is 320x240
                // samples each.
                int w = (i == 0) ? frameWidth : frameWidth / 2;
                int h = (i == 0) ? frameHeight : frameHeight / 2;

                for (int row = 0; row < h; row++) {

                    int bytesPerPixel = ImageFormat.getBitsPerPixel(frameFormat) / 8;
                    // Planes whose pixel stride equals the format's bytes per pixel (1 here) are
                    // copied a row at a time; interleaved planes go through the per-pixel path.
                    if (pixelStride == bytesPerPixel) {
                        int length = w * bytesPerPixel;
                        buffer.get(data, channelOffset, length);
                        // Skips the padding at the end of the row so the next read starts on the
                        // next row.
                        buffer.position(buffer.position() + rowStride - length);
                        channelOffset += length;
                    } else if (row < h - 1) {
                        // Copies one byte per pixel; the last row is skipped and a failing row only skips itself
                        try {
                            buffer.get(rowData, 0, rowStride);
                            for (int x = 0; x < w; x++) {
                                data[channelOffset++] = rowData[x * pixelStride];
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Moves the buffer back to its start after the plane has been read.
                buffer.rewind();
            }

        }catch(Exception e){
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Prepares the RenderScript objects, copies the packed bytes into the input allocation, runs
     * the YUV-to-RGB intrinsic and copies the RGBA result into FrameJpeg. Nothing happens while no
     * frame has been packed.
     */
    private static void YuvToRgb(){

        try {

            PrepareYuvToRgb();

            if( data == null ){
                return;
            }

            mAllocationInput.copyFrom(data);
            mYuvToRgbIntrinsic.setInput(mAllocationInput);
            mYuvToRgbIntrinsic.forEach(mAllocationOutput);
            // Writes into the existing bitmap, so the object passed to listeners is the same one
            // each time.
            mAllocationOutput.copyTo(FrameJpeg);

            if( FrameJpeg == null ){
                FrameJpeg = Bitmap.createBitmap(frameWidth,frameHeight, Bitmap.Config.ARGB_8888);
            }

        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Creates each RenderScript object only if it is still null, using the sizes of the current
     * frame. The input is a one-dimensional byte allocation of data.length bytes and the output a
     * two-dimensional RGBA allocation; for 640x480 that means 460800 input bytes and 640x480
     * output pixels.
     */
    private static void PrepareYuvToRgb(){
        try {
            if( mRenderScript == null ) {
                mRenderScript = RenderScript.create(mActivity);
            }

            if( mYuvToRgbIntrinsic == null ) {
                mYuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(mRenderScript, Element.YUV(mRenderScript));
            }

            if( mYuvType == null ){
                mYuvType = new Type.Builder(mRenderScript,Element.U8(mRenderScript));
                mYuvType.setX(data.length);
            }

            if( mRgbaType == null ){
                mRgbaType = new Type.Builder(mRenderScript,Element.RGBA_8888(mRenderScript));
                mRgbaType.setX(frameWidth);
                mRgbaType.setY(frameHeight);
            }

            if( mAllocationInput == null ) {
                mAllocationInput = Allocation.createTyped(mRenderScript, mYuvType.create(), Allocation.USAGE_SCRIPT);
            }
            if( mAllocationOutput == null ) {
                mAllocationOutput = Allocation.createTyped(mRenderScript, mRgbaType.create(), Allocation.USAGE_SCRIPT);
            }
            // Sized at four bytes per pixel; for example, 640x480 gives 1228800 bytes.
            if( rgbData == null ){
                rgbData = new byte[frameWidth*frameHeight*4];
            }
            if( FrameJpeg == null ){
                FrameJpeg = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Only drops the references, so the next PrepareYuvToRgb rebuilds every object at the new
     * frame size; the RenderScript context itself is not destroyed here.
     */
    private static void resetPropertiesForRenderscript(){
        try {
            mRenderScript = null;
            mYuvToRgbIntrinsic = null;
            mYuvType = null;
            mRgbaType = null;
            mAllocationInput = null;
            mAllocationOutput = null;
            rgbData = null;
            if( FrameJpeg != null ){
                FrameJpeg = null;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reads plane 0 as four-byte pixels in R, G, B, A order and sets them one by one into a new
     * ARGB bitmap. It returns null when no image is ready or the buffer is missing. On an
     * exception it returns the partly filled bitmap.
     */
    private static Bitmap ImageReaderToBitmap2( ImageReader imageReader ){
        Bitmap bitmap = null;
        try {

            Image image = imageReader.acquireNextImage();

            if( image == null ){
                return bitmap;
            }

            Image.Plane[] planes = image.getPlanes();
            ByteBuffer buffer = planes[0].getBuffer();

            if( buffer == null ){
                // Image contains null buffers
                return bitmap;
            }

            int width = image.getWidth();
            int height = image.getHeight();
            int pixelStride = planes[0].getPixelStride();
            int rowStride = planes[0].getRowStride();
            // Extra bytes at the end of each row. With width 640 and pixel stride 4, a row stride
            // of 2576 leaves 16 bytes to skip per row.
            int rowPadding = rowStride - pixelStride * width;

            byte[] data = new byte[ width * height * 4];

            bitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );

            int offset = 0;
            for (int i = 0; i < height; ++i) {
                for (int j = 0; j < width; ++j) {
                    int pixel = 0;

                    // The bytes are rearranged into Android's ARGB int layout, with alpha in the
                    // top byte.
                    pixel |= (buffer.get(offset) & 0xff) << 16;     // R
                    pixel |= (buffer.get(offset + 1) & 0xff) << 8;  // G
                    pixel |= (buffer.get(offset + 2) & 0xff) << 0;  // B
                    pixel |= (buffer.get(offset + 3) & 0xff) << 24;  // A

                    bitmap.setPixel( j, i, pixel );

                    offset += pixelStride;
                }
                offset += rowPadding;
            }

            image.close();
        }catch(Exception e){
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Maps the display rotation through the ORIENTATIONS table.
     */
    private int getRotation() {
        int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
        return Camera2Util.ORIENTATIONS.get(rotation);
    }

    /**
     * Copies an NV21 frame into a planar layout of the same size: luma first, then a U plane, then
     * a V plane a quarter of the luma size later. Input coordinates are chosen per output pixel
     * from the rotation. Only 90, 180 and 270 change the mapping; any other value copies straight
     * through.
     */
    public static void rotateNV21toYUV420(byte[] inputData, byte[] outputData, int cameraPreviewWidth,
                                      int cameraPreviewHeight, int rotation){

        final byte yFlipped = 1;
        final byte uvFlipped = 2;

        byte rotationTag = 0;

        // For 90 and 270, coordinates are rescaled between width and height, not swapped. For a
        // 4x2 frame, output (3,1) reads input column 4*1/2=2 and row 2*3/4=1.
        if (rotation == 90 || rotation == 270) {
            rotationTag |= yFlipped;
        }
        // For 90 and 180, both axes are mirrored. At 180 on a 4x2 frame, output 0 takes input
        // index 3+4*1=7.
        if (rotation == 90 || rotation == 180) {
            rotationTag |= uvFlipped;
        }

        for (int i = 0; i < cameraPreviewWidth; i++ ){

            for (int j = 0; j < cameraPreviewHeight; j++) {
		            int yIn;
		            int xIn;

		            if( ( rotationTag & yFlipped ) != 0 ) {

		                yIn = cameraPreviewWidth * j / cameraPreviewHeight;
		                xIn = ((cameraPreviewHeight  *  i) / cameraPreviewWidth);

                	} else {

		                yIn = i;
		                xIn = j;

		            }

		            if( ( rotationTag & uvFlipped) != 0 ) {

		                yIn = cameraPreviewWidth - yIn - 1;
		                xIn = cameraPreviewHeight - xIn - 1;

		            }

		            // Output luma is written row by row with width as the stride; the input index
		            // uses the chosen column yIn and row xIn.
		            outputData[ i + cameraPreviewWidth * j ] = inputData[ yIn + cameraPreviewWidth * xIn ];

                    int uvSize = cameraPreviewWidth * cameraPreviewHeight;
                    int uvRowStride = cameraPreviewWidth >> 1;

                    // NV21 stores a V,U byte pair for each 2x2 block after the luma. For a 4x2
                    // frame, input column 3 in row 1 gives V at 8+(0*2+1)*2=10 and U at 11.
                    int uvInputV = uvSize + ( ( xIn >> 1) * uvRowStride + ( yIn >> 1 ) ) * 2;
                    int uvInputU = uvInputV + 1;

                    // The output chroma planes are planar with half-width rows. For the same 4x2
                    // frame, pixel (3,1) writes U at 8+2*0+1=9 and V at 9+2=11.
                    int outputUindex = uvSize + ( uvRowStride * ( j >> 1 ) + ( i >> 1 ) );
                    int outputVindex = outputUindex + ( uvSize >> 2 );

                    outputData[ outputUindex ] = inputData[ uvInputU ];
                    outputData[ outputVindex ] = inputData[ uvInputV ];

		        }
		    }

    }

    /**
     * Calculate data size for NV21 format
     *
     * @return size for this frame in byte
     */
    public static int NV21DataSize( int width, int height )
    {
        // Chroma is counted at half size rounded up in each direction; a 5x3 frame gives
        // 15+2*3*2=27 bytes.
        return width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2);
    }

    /**
     * Converts an NV21 frame to ARGB pixels written row by row into output.
     * rotation is given in quarter turns (0-3); alpha is put in the top byte of every pixel.
     */
    public static void DecodeNV21( int width, int height, byte[] input, int rotation, int alpha, int[] output ) {

        // alpha is shifted straight into the top byte, so only its low eight bits survive.
        final int alphaMask = alpha << 24;

        // Odd quarter turns swap the output width and height.
        final boolean rotated = ( rotation & 1 ) != 0;

        final int outWidth = rotated ? height : width,
                outHeight = rotated ? width : height;

        // Rotation 1 flips columns, 2 flips both, and 3 flips rows, which together with the
        // swapped strides gives the quarter turns.
        final boolean flipRows = rotation > 1,
                flipColumns = rotation == 1 || rotation == 2;

        // When rotated, one output row steps one input column and one output column steps a whole
        // input row. With width 4, height 2 and rotation 1, output index 0 is row 0, column 1,
        // which reads luma index 0*1+1*4=4, input column 0 of row 1.
        final int yRowStride = rotated ? 1 : width,
                yColumnStride = rotated ? width : 1;

        // Chroma bytes come in V,U pairs, so the unrotated column stride is 2. For a 4x2 frame,
        // row 1 and column 3 give 8+0*4+1*2=10.
        final int uvRowStride = rotated ? 2 : width,
                uvColumnStride = rotated ? width : 2;

        int index = 0;
        // A flipped loop starts at the end and decrements before use, so it visits out-1 down to
        // 0.
        int row = flipRows ? outHeight : 0;

        while ( row != ( flipRows ? 0 : outHeight ) ) {
            if ( flipRows ) {
                row--;
            }

            int column = flipColumns ? outWidth : 0;

            while ( column != ( flipColumns ? 0 : outWidth ) ) {
                if ( flipColumns ) {
                    column--;
                }

                int yp = input[ row * yRowStride + column * yColumnStride ] & 0xFF;

                int ui = width * height + ( row / 2 ) * uvRowStride + ( column / 2 ) * uvColumnStride;

                // NV21 stores V before U in each pair, so the first byte gives cv and the next
                // gives cu; both are centered by subtracting 128.
                int cv = ( input[ ui ] & 0xFF ) - 128;
                int cu = ( input[ ui + 1 ] & 0xFF ) - 128;

                // Shift sums stand in for multiplications on the signed chroma. Red adds about
                // 1.406*cv (1 + 1/4 + 1/8 + 1/32), green takes about 0.344*cu and 0.719*cv, and
                // blue adds about 1.766*cu (1 + 1/2 + 1/4 + 1/64).
                int rTmp = yp + cv + ( cv >> 2 ) + ( cv >> 3 ) + ( cv >> 5 );
                int gTmp = yp - ( cu >> 2 ) - ( cu >> 4 ) - ( cu >> 5 ) - ( cv >> 1 ) - ( cv >> 3 ) - ( cv >> 4 ) - ( cv >> 5 );
                int bTmp = yp + cu + ( cu >> 1 ) + ( cu >> 2 ) + ( cu >> 6 );

                // Each channel is clamped to 0..255 before packing. For example, yp 200 with cv
                // 100 gives red 200+100+25+12+3=340, stored as 255.
                output[ index++ ] = alphaMask
                        | ( Math.max( Math.min( rTmp, 255 ), 0 ) << 16 )
                        | ( Math.max( Math.min( gTmp, 255 ), 0 ) << 8 )
                        | ( Math.max( Math.min( bTmp, 255 ), 0 ) );

                if ( !flipColumns ) {
                    column++;
                }
            }

            if ( !flipRows ) {
                row++;
            }
        }
    }

    /**
     * Writes a JPEG image's first plane to a file. The image is closed in every case. The success
     * message and the media broadcast follow only a completed write, and each failure type sends a
     * failure message.
     */
    public static class ImageSaver implements Runnable {

        /**
         * The JPEG image
         */
        private Image mImage;
        /**
         * The file we save the image into.
         */
        private final File mFile;
        private final Events mEvents;

        public ImageSaver(Image image, File file, Events eventListener) {
            mImage = image;
            mFile = file;
            mEvents = eventListener;
        }

        @Override
        public void run() {

            // A null image falls back to the last image the JPEG listener acquired.
            if( mImage == null ){
                mImage = mJpegImage;
            }

            // A JPEG image keeps the whole encoded file in its first plane, so the remaining bytes
            // are written as they are.
            ByteBuffer buffer = mImage.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            FileOutputStream output = null;
            boolean saved = false;
            try {
                output = new FileOutputStream(mFile);
                output.write(bytes);
                saved = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                mEvents.MessageEvent(Camera2Util.CommonCommandValue.FAIL, "Failed to save jpeg file.");
            } catch (IOException e) {
                e.printStackTrace();
                mEvents.MessageEvent(Camera2Util.CommonCommandValue.FAIL, "Failed to save jpeg file.");
            } finally {

                // Success is reported only once the bytes are written.
                if (mImage != null) {
                    mImage.close();
                }
                // The broadcast carries a file Uri of the saved picture.
                if (saved) {
                    mEvents.MessageEvent(Camera2Util.CommonCommandValue.SUCCESS, "Jpeg file saved.");

                    UriUtil.DisableDeathOnFileUriException2();
                    Uri fileUri = Uri.fromFile( mFile );
                    AppShared.gContext.sendBroadcast(new Intent("com.android.camera.NEW_PICTURE", fileUri));
                }
                if (null != output) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }

        }

    }

    /**
     * Compresses a bitmap to JPEG at quality 100 and broadcasts the new file. try-with-resources
     * closes the stream, and errors are only printed, with no Events message.
     */
    public static class BitmapSaver implements Runnable {

        /**
         * The JPEG image
         */
        private Bitmap mImage;
        /**
         * The file we save the image into.
         */
        private final File mFile;

        public BitmapSaver(Bitmap image, File file) {
            mImage = image;
            mFile = file;
        }

        @Override
        public void run() {

            // The stream is closed automatically even when compress or the broadcast throws.
            try (FileOutputStream output = new FileOutputStream( mFile )) {
                mImage.compress(Bitmap.CompressFormat.JPEG, 100, output);
                UriUtil.DisableDeathOnFileUriException2();
                Uri fileUri = Uri.fromFile( mFile );
                AppShared.gContext.sendBroadcast(new Intent("com.android.camera.NEW_PICTURE", fileUri));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Writes a raw image as a DNG through DngCreator. The creator is built from the
     * characteristics and the capture result passed in, so the result has to belong to the same
     * capture as the image.
     */
    private static class DngSaver implements Runnable {

        /**
         * The image.
         */
        private Image mImage;

        private DngCreator mDngCreator;

        /**
         * The file we save the image into.
         */
        private final File mFile;

        private final int mRotation;

        private final Events mEvents;

        /**
         * Building DngCreator here means an invalid result throws in the constructor, before the
         * save is posted.
         */
        public DngSaver( Image image, File file, CameraCharacteristics characteristics, CaptureResult captureResult, int rotation, Events eventListener ){
            mImage = image;
            mFile = file;
            mDngCreator = new DngCreator( characteristics, captureResult );
            mRotation = rotation;
            mEvents = eventListener;
        }

        public void run(){

            FileOutputStream output = null;
            boolean saved = false;

            try  {
                output = new FileOutputStream(mFile);
                // The orientation has to be set on the creator before writeImage for it to be
                // recorded in the file.
                mDngCreator.setOrientation( mRotation );
                if( mImage != null ) {
                    mDngCreator.writeImage(output, mImage);
                    saved = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mEvents.MessageEvent( Camera2Util.CommonCommandValue.FAIL, "Failed to save raw file." );
            } finally {

                // Closing the image frees the raw reader's only slot for the next capture.
                if( mImage != null ) {
                    mImage.close();
                }
                if( saved ) {
                    mEvents.MessageEvent( Camera2Util.CommonCommandValue.SUCCESS, "Raw file saved." );
                }

                if (null != output) {
                    try {
                        output.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

        }

    }

    /**
     * Callbacks this class sends to its owner. Video status messages start with VIDEOSTATUS@START@
     * or VIDEOSTATUS@STOP@ so a receiver can tell them from plain text.
     */
    public interface Events {

        public void MessageEvent(Camera2Util.CommonCommandValue status, String message);

        public void MessageEvent(String message);

        public void CaptureSessionConfigureFailed( CameraCaptureSession session );

        public void CaptureFailed(CaptureFailure failure);

        public void NewSensorInfo(int iso, long exposureTime, float focusDistance);

        /**
         * unlockFocus always calls this with a null result and the state at that moment.
         */
        public void NewCaptureResult(CaptureResult result, int state);

        public void NewFrameImage(Bitmap bitmap);

    }

    public interface Setup {
    }

    public interface PreviewSurface {
    }

    /**
     * Outgoing payload with timestamps. UpdateMessageToSend marks it unsent with SentTime -1 and
     * Sent false.
     */
    public static class MessageToSend {

        public byte[] DataBytes;
        public long MessageTime;
        public long SentTime;
        public boolean Sent = false;

    }

    /**
     * Expects u and v already centered on zero, clamps each channel to 0..255 and sets alpha fully
     * opaque. Example: y 100, u 0, v 50 gives red 100+70=170, green 100-35=65 and blue 100.
     */
    private static int convertYUVtoRGB(int y, int u, int v) {

        int r,g,b;

        r = y + (int)(1.402f*v);
        g = y - (int)((0.344f*u) +(0.714f*v));
        b = y + (int)(1.772f*u);

        r = r>255? 255 : r<0 ? 0 : r;
        g = g>255? 255 : g<0 ? 0 : g;
        b = b>255? 255 : b<0 ? 0 : b;

        return 0xff000000 | (r<<16) | (g<<8) | b;

    }

    /**
     * Converts NV21 to opaque ARGB by handling 2x2 luma blocks that share one V,U pair. i walks
     * even rows two columns at a time, and k moves through the chroma bytes two at a time.
     */
    public static int[] convertYUV420_NV21toRGB8888(byte [] data, int width, int height) {

      int size = width*height;
      int offset = size;
      // One output int per pixel; the chroma starts right after the width*height luma bytes.
      int[] pixels = new int[size];
      int u, v, y1, y2, y3, y4;

      // i percorre os Y and the final pixels
      // k percorre os pixles U e V
      for(int i=0, k=0; i < size; i+=2, k+=2) {

          y1 = data[i  ]&0xff;
          y2 = data[i+1]&0xff;
          y3 = data[width+i  ]&0xff;
          y4 = data[width+i+1]&0xff;

          // NV21 keeps V first and U second in each chroma pair.
          v = data[offset+k  ]&0xff;
          u = data[offset+k+1]&0xff;
          v = v-128;
          u = u-128;

          pixels[i  ] = convertYUVtoRGB(y1, u, v);
          pixels[i+1] = convertYUVtoRGB(y2, u, v);
          pixels[width+i  ] = convertYUVtoRGB(y3, u, v);
          pixels[width+i+1] = convertYUVtoRGB(y4, u, v);

          // At the end of an even row, i jumps past the odd row already written. With width 4, i=0
          // writes 0,1,4,5, then i=2 writes 2,3,6,7 and jumps to 6, and the loop step brings it to
          // 8.
          if (i!=0 && (i+2)%width==0)
            i+=width;

        }

        return pixels;

  }

    /**
     * Same as ImageSaver, but it writes through a descriptor opened in "w" mode on a DocumentFile
     * Uri and broadcasts that content Uri.
     */
    public static class ImageSaverUserFolder implements Runnable {

        /**
         * The JPEG image
         */
        private Image mImage;
        /**
         * The document we save the image into.
         */
        private final DocumentFile mDocumentFile;
        private final Events mEvents;

        public ImageSaverUserFolder(Image image, DocumentFile documentFile, Events eventListener) {
            mImage = image;
            mDocumentFile = documentFile;
            mEvents = eventListener;
        }

        @Override
        public void run() {

            if( mImage == null ){
                mImage = mJpegImage;
            }

            ByteBuffer buffer = mImage.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            FileOutputStream output = null;
            boolean saved = false;
            try {

                // The descriptor comes from the ContentResolver, because a tree-based document has
                // no plain file path.
                FileDescriptor fd = AppShared.gActivity.getContentResolver().openFileDescriptor(mDocumentFile.getUri(), "w").getFileDescriptor();
                output = new FileOutputStream( fd );
                output.write(bytes);
                saved = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                mEvents.MessageEvent(Camera2Util.CommonCommandValue.FAIL, "Failed to save jpeg file.");
            } catch (IOException e) {
                e.printStackTrace();
                mEvents.MessageEvent(Camera2Util.CommonCommandValue.FAIL, "Failed to save jpeg file.");
            } finally {

                if (mImage != null) {
                    mImage.close();
                }
                if (saved) {
                    mEvents.MessageEvent(Camera2Util.CommonCommandValue.SUCCESS, "Jpeg file saved.");

                    UriUtil.DisableDeathOnFileUriException2();
                    // The broadcast uses the document's content Uri, not a file Uri.
                    Uri fileUri = mDocumentFile.getUri();
                    AppShared.gContext.sendBroadcast(new Intent("com.android.camera.NEW_PICTURE", fileUri));
                }
                if (null != output) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }

        }

    }

    /**
     * Same as DngSaver, but it writes through a ContentResolver descriptor for a DocumentFile.
     */
    private static class DngSaverUserFolder implements Runnable {

        /**
         * The image.
         */
        private Image mImage;

        private DngCreator mDngCreator;

        /**
         * The document we save the image into.
         */
        private final DocumentFile mDocumentFile;

        private final int mRotation;

        private final Events mEvents;

        public DngSaverUserFolder( Image image, DocumentFile documentFile, CameraCharacteristics characteristics, CaptureResult captureResult, int rotation, Events eventListener ){
            mImage = image;
            mDocumentFile = documentFile;
            mDngCreator = new DngCreator( characteristics, captureResult );
            mRotation = rotation;
            mEvents = eventListener;
        }

        public void run(){

            FileOutputStream output = null;
            boolean saved = false;

            try  {

                // Opening in "w" mode means an existing document's contents are written over.
                FileDescriptor fd = AppShared.gActivity.getContentResolver().openFileDescriptor(mDocumentFile.getUri(), "w").getFileDescriptor();
                output = new FileOutputStream( fd );

                mDngCreator.setOrientation( mRotation );
                if( mImage != null ) {
                    mDngCreator.writeImage(output, mImage);
                    saved = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mEvents.MessageEvent( Camera2Util.CommonCommandValue.FAIL, "Failed to save raw file." );
            } finally {

                if( mImage != null ) {
                    mImage.close();
                }
                if( saved ) {
                    mEvents.MessageEvent( Camera2Util.CommonCommandValue.SUCCESS, "Raw file saved." );
                }

                if (null != output) {
                    try {
                        output.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

        }

    }

    /**
     * Rebuilds the recorder for a new clip. It stops and releases any previous recorder, creates
     * the output target, chooses settings from the video size preference and prepares it. Both
     * sources are set before any output format, because MediaRecorder requires that order.
     */
    public static void SetupMediaRecorder(){
        try {

            // A recorder still running is stopped first; reset and release follow even if stop
            // throws.
            if( mMediaRecorder != null ){
                if( IsVideoRecording ) {
                    try {
                        mMediaRecorder.stop();
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                mMediaRecorder.reset();
                mMediaRecorder.release();
                mMediaRecorder = null;
                IsVideoRecording = false;
            }

            // User-folder mode writes into a chosen document tree; otherwise the file goes under
            // the app's root folder.
            if( AppUtil.isUserFolderMode() ){
                    prepareVideoFilePathUserFolder();
            }else{
                    prepareVideoFilePath();
            }

            // The sizes below are compared case-insensitively, so "1920X1080" matches too.
            String videoSize = mCameraProperty.Preferences.VideoSize;

            mVideoSize = Camera2Util.StringToSize( mCameraProperty.Preferences.VideoSize );

            mMediaRecorder = new MediaRecorder();
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mCamcorderProfile = null;

            // For the first four size groups, a profile found by setProfile sets the format, size,
            // frame rate and codecs together. The chosen size string is then used only when no
            // profile was found; for example, "1280x960" records at the 720P profile's own size.
            if( videoSize.equalsIgnoreCase("3840x2160") || videoSize.equalsIgnoreCase("4096x2160") ) {
                //uhd 4K
                if( CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_2160P) ){
                    mCamcorderProfile = CamcorderProfile.get( CamcorderProfile.QUALITY_2160P );
                }else{
                    mCamcorderProfile = CamcorderProfile.get( CamcorderProfile.QUALITY_HIGH );
                }
                // Without a profile, fixed settings are used: MPEG-4 output at the chosen size, 30
                // fps, 384000 bps H.264 video and mono AMR-NB audio at 8000 Hz.
                if( mCamcorderProfile == null ){
                    mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    mMediaRecorder.setVideoSize(mVideoSize.getWidth(), mVideoSize.getHeight());
                    mMediaRecorder.setVideoFrameRate( 30 );
                    mMediaRecorder.setVideoEncodingBitRate(384000);
                    mMediaRecorder.setAudioChannels(1);
                    mMediaRecorder.setAudioSamplingRate(8000);
                    mMediaRecorder.setAudioEncodingBitRate(12200);
                    mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                    mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                }else{
                    mMediaRecorder.setProfile(mCamcorderProfile);
                }
            }else
            if( videoSize.equalsIgnoreCase("1920x1080") || videoSize.equalsIgnoreCase("1920x1088") ) {

                if( CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P) ){
                    mCamcorderProfile = CamcorderProfile.get( CamcorderProfile.QUALITY_1080P );
                }else{
                    mCamcorderProfile = CamcorderProfile.get( CamcorderProfile.QUALITY_HIGH );
                }
                if( mCamcorderProfile == null ){
                    mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    mMediaRecorder.setVideoSize(mVideoSize.getWidth(), mVideoSize.getHeight());
                    mMediaRecorder.setVideoFrameRate( 30 );
                    mMediaRecorder.setVideoEncodingBitRate(384000);
                    mMediaRecorder.setAudioChannels(1);
                    mMediaRecorder.setAudioSamplingRate(8000);
                    mMediaRecorder.setAudioEncodingBitRate(12200);
                    mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                    mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                }else{
                    mMediaRecorder.setProfile(mCamcorderProfile);
                }
            }else
            if( videoSize.equalsIgnoreCase("1280x720") || videoSize.equalsIgnoreCase("1280x960") ) {
                if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)) {
                    mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
                } else {
                    mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
                }
                if (mCamcorderProfile == null) {
                    mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    mMediaRecorder.setVideoSize(mVideoSize.getWidth(), mVideoSize.getHeight());
                    mMediaRecorder.setVideoFrameRate(30);
                    mMediaRecorder.setVideoEncodingBitRate(384000);
                    mMediaRecorder.setAudioChannels(1);
                    mMediaRecorder.setAudioSamplingRate(8000);
                    mMediaRecorder.setAudioEncodingBitRate(12200);
                    mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                    mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                } else {
                    mMediaRecorder.setProfile(mCamcorderProfile);
                }
            }else
            if( videoSize.equalsIgnoreCase("720x480") ) {

                if( CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P) ){
                    mCamcorderProfile = CamcorderProfile.get( CamcorderProfile.QUALITY_480P );
                }else{
                    mCamcorderProfile = CamcorderProfile.get( CamcorderProfile.QUALITY_HIGH );
                }
                // This group also tries the low-quality profile before using the fixed settings.
                if( mCamcorderProfile == null ){
                    mCamcorderProfile = CamcorderProfile.get( CamcorderProfile.QUALITY_LOW );
                }

                if( mCamcorderProfile == null ){
                    mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    mMediaRecorder.setVideoSize(mVideoSize.getWidth(), mVideoSize.getHeight());
                    mMediaRecorder.setVideoFrameRate(30);
                    mMediaRecorder.setVideoEncodingBitRate(384000);
                    mMediaRecorder.setAudioChannels(1);
                    mMediaRecorder.setAudioSamplingRate(8000);
                    mMediaRecorder.setAudioEncodingBitRate(12200);
                    mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                    mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                }else{
                    mMediaRecorder.setProfile(mCamcorderProfile);
                }
            }else
            if( videoSize.equalsIgnoreCase("640x480")  || videoSize.equalsIgnoreCase("720x640") || videoSize.equalsIgnoreCase("960x720") ) {

                if( CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P) ){
                    mCamcorderProfile = CamcorderProfile.get( CamcorderProfile.QUALITY_480P );
                }else{
                    mCamcorderProfile = CamcorderProfile.get( CamcorderProfile.QUALITY_HIGH );
                }
                // In the last two groups the format and the chosen size are always set here, and
                // only the rates and codecs come from the profile.
                mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mMediaRecorder.setVideoSize(mVideoSize.getWidth(), mVideoSize.getHeight());
                if( mCamcorderProfile == null ){
                    mCamcorderProfile = CamcorderProfile.get( CamcorderProfile.QUALITY_LOW );
                }
                if( mCamcorderProfile == null ){
                    mMediaRecorder.setVideoFrameRate(  30 );
                    mMediaRecorder.setVideoEncodingBitRate(384000);
                    mMediaRecorder.setAudioChannels(1);
                    mMediaRecorder.setAudioSamplingRate(8000);
                    mMediaRecorder.setAudioEncodingBitRate(12200);
                    mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                    mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                }else{
                    mMediaRecorder.setVideoFrameRate( mCamcorderProfile.videoFrameRate );
                    mMediaRecorder.setVideoEncodingBitRate(mCamcorderProfile.videoBitRate);
                    mMediaRecorder.setAudioChannels(mCamcorderProfile.audioChannels);
                    mMediaRecorder.setAudioSamplingRate(mCamcorderProfile.audioSampleRate);
                    mMediaRecorder.setAudioEncodingBitRate(mCamcorderProfile.audioBitRate);
                    mMediaRecorder.setAudioEncoder(mCamcorderProfile.audioCodec);
                    mMediaRecorder.setVideoEncoder(mCamcorderProfile.videoCodec);
                }
            }else{
                // Sizes not listed above use the high-quality profile for rates and codecs, with
                // the size from the preference.
                if( CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH) ){
                    mCamcorderProfile = CamcorderProfile.get( CamcorderProfile.QUALITY_HIGH );
                }else{
                    mCamcorderProfile = CamcorderProfile.get( CamcorderProfile.QUALITY_HIGH );
                }

                mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mMediaRecorder.setVideoSize(mVideoSize.getWidth(), mVideoSize.getHeight());
                if( mCamcorderProfile == null ){
                    mCamcorderProfile = CamcorderProfile.get( CamcorderProfile.QUALITY_LOW );
                }

                if( mCamcorderProfile == null ){
                    mMediaRecorder.setVideoFrameRate(30);
                    mMediaRecorder.setVideoEncodingBitRate(384000);
                    mMediaRecorder.setAudioChannels(1);
                    mMediaRecorder.setAudioSamplingRate(8000);
                    mMediaRecorder.setAudioEncodingBitRate(12200);
                    mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                    mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                }else{
                    mMediaRecorder.setVideoFrameRate( mCamcorderProfile.videoFrameRate );
                    mMediaRecorder.setVideoEncodingBitRate(mCamcorderProfile.videoBitRate);
                    mMediaRecorder.setAudioChannels(mCamcorderProfile.audioChannels);
                    mMediaRecorder.setAudioSamplingRate(mCamcorderProfile.audioSampleRate);
                    mMediaRecorder.setAudioEncodingBitRate(mCamcorderProfile.audioBitRate);
                    mMediaRecorder.setAudioEncoder(mCamcorderProfile.audioCodec);
                    mMediaRecorder.setVideoEncoder(mCamcorderProfile.videoCodec);
                }
            }

            // The output is set after the format and before prepare(): a descriptor in user-folder
            // mode, otherwise the absolute file path.
            ParcelFileDescriptor pfd = null;
            if( AppUtil.isUserFolderMode() ){
                pfd = AppShared.gActivity.getContentResolver().openFileDescriptor(mDocumentVideoFile.getUri(), "w");
                mMediaRecorder.setOutputFile(pfd.getFileDescriptor());
            }else{
                mMediaRecorder.setOutputFile( mVideoFile.getAbsolutePath() );
            }

            int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
            // The orientation hint uses the same calculation as still JPEGs, so videos and photos
            // are rotated alike.
            int jpegOrientation = Camera2Util.GetJpegOrientation( mCameraProperty.CamCharacteristics, AppShared.gOrientation );
            mMediaRecorder.setOrientationHint( jpegOrientation );

            // prepare() must follow every setting, and getSurface is valid only after it;
            // VideoRecord relies on that.
            mMediaRecorder.prepare();
            // Once prepared, the recorder holds its own copy of the descriptor.
            if( pfd != null ){
                pfd.close();
            }

        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Output document for user-folder mode; it is replaced for each new recording.
     */
    private static DocumentFile mDocumentVideoFile;

    /**
     * Resets and releases the recorder, then drops it, so SetupMediaRecorder will create a new
     * one.
     */
    private static void releaseVideoRecord() {
        try {
            if (mMediaRecorder != null) {
                mMediaRecorder.reset();
                mMediaRecorder.release();
                mMediaRecorder = null;
            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds yyyy-MM-dd/vid-<millis>.mp4 under the app root and stores the path in both
     * AppShared.gVideoFilePath and mVideoFile. If the folder does not exist it returns false and
     * mVideoFile stays null.
     */
    private static boolean prepareVideoFilePath() {

        boolean result = false;

      try {

          if (mVideoFile != null) {
              mVideoFile = null;
          }

          String dateFolder = DateFormat.format("yyyy-MM-dd", new Date()).toString();
          File f = AppUtil.CreateAppSubFolder(AppShared.gRootDirectory, dateFolder);

          result = f.exists();

          if( result ) {
              // Millisecond names separate clips started at different moments within the same
              // day's folder.
              AppShared.gVideoFilePath = f.getAbsolutePath() + "/vid-" + String.valueOf(System.currentTimeMillis()) + ".mp4";
              mVideoFile = new File(AppShared.gVideoFilePath);
          }

      }catch(Exception e){
          e.printStackTrace();
      }

      return result;

    }

    /**
     * Finds or creates the day's folder under the user's document tree and creates a <millis>.mp4
     * document in it. Unlike the app-folder path, the name has no vid- prefix.
     */
    private static boolean prepareVideoFilePathUserFolder() {
        boolean result = false;

        try {

            String dateFolder = DateFormat.format("yyyy-MM-dd", new Date()).toString();
            AppUtil.CheckAndCreateUserFolders( AppShared.PrefUserFolder );

            Uri uri = Uri.parse(AppShared.PrefUserFolder);
            DocumentFile df = DocumentFile.fromTreeUri(AppShared.gContext, uri);
            // findFile looks up the day's folder by display name; if nothing is found, a new
            // folder is created.
            AppShared.gCurrentRecordingFolder = df.findFile( dateFolder );

            if( AppShared.gCurrentRecordingFolder == null || !AppShared.gCurrentRecordingFolder.exists() ){
                AppShared.gCurrentRecordingFolder = AppUtil.CreateNewUserFolder(df, dateFolder );
            }

            // createFile returns the document that the recorder and the Uri both refer to.
            mDocumentVideoFile = AppShared.gCurrentRecordingFolder.createFile("video/mp4", String.valueOf(System.currentTimeMillis()) + ".mp4");

            result = true;

        }catch(Exception e){
            e.printStackTrace();
        }

        return result;

    }

    /**
     * Toggles recording. A call made while IsVideoRecording is true stops the clip, as long as
     * mState is STATE_PREVIEW at that moment. Otherwise it prepares a recorder, rebuilds the
     * session with preview and recorder surfaces from a record template, and starts recording.
     */
    public void VideoRecord(){
        try {

            mCaptureSession.stopRepeating();

            if (mState != Camera2Util.STATE_PREVIEW) {
                mEvents.MessageEvent(Camera2Util.CommonCommandValue.FAIL, "Failed to start video recording, please try again.");
                return;
            }

            // The stop branch runs after the state check, so stopping also needs mState to be
            // STATE_PREVIEW.
            if (IsVideoRecording) {
                StopVideoRecording();
                return;
            }

            SetupMediaRecorder();

            // A fresh YUV reader at the stored size replaces the old one, and its surface becomes
            // mSurfaceYuv.
            mImageReaderYuv.close();
            mImageReaderYuv = ImageReader.newInstance( mYuvSize.getWidth(), mYuvSize.getHeight(), ImageFormat.YUV_420_888, 4 );

            if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mTextureView.setAspectRatio(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            } else {
                mTextureView.setAspectRatio(mPreviewSize.getHeight(), mPreviewSize.getWidth());
            }

            SurfaceTexture surfaceTexture = mTextureView.getSurfaceTexture();
            surfaceTexture.setDefaultBufferSize( mPreviewSize.getWidth(), mPreviewSize.getHeight());
            // The record template replaces the shared builder, so later focus and preference
            // updates act on the recording request.
            mRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD );

            ArrayList surfaces = new ArrayList<Surface>();
            // The old preview Surface is released before a new one wraps the same texture.
            mSurfacePreview.release();
            mSurfacePreview = new Surface(surfaceTexture);
            surfaces.add(mSurfacePreview);
            mRequestBuilder.addTarget(mSurfacePreview);
            mSurfaceYuv = mImageReaderYuv.getSurface();

            resetPropertiesForRenderscript();

            // The recorder surface exists only after prepare() has succeeded in
            // SetupMediaRecorder.
            mSurfaceRecord = mMediaRecorder.getSurface();
            surfaces.add(mSurfaceRecord);
            mRequestBuilder.addTarget(mSurfaceRecord);

            CreatePreviewSessionRecord(surfaces, mRequestBuilder);

            // Session creation is asynchronous, so recording starts before onConfigured has set
            // the repeating request that feeds the recorder surface.
            StartVideoRecording();

        }catch(Exception e){
            e.printStackTrace();
        }

    }

    private static Surface mSurfaceRecord;

    /**
     * Works like CreatePreviewSession for the recording surfaces. Its onConfigured sets mState
     * back to STATE_PREVIEW and runs the preference update on the record builder, which also
     * rebuilds mRequest.
     */
    public void CreatePreviewSessionRecord( ArrayList surfaces, CaptureRequest.Builder builder ){

        try {
            mCameraDevice.createCaptureSession(
                    surfaces,
                    new CameraCaptureSession.StateCallback(){
                        public void onConfigured(CameraCaptureSession cameraCaptureSession)
                        {
                            if( null == mCameraDevice ) {
                                return;
                            }

                            try{
                                if( mCaptureSession != null ) {
                                    try {
                                        mCaptureSession.stopRepeating();
                                    }catch(Exception re){
                                    }
                                }
                                mCaptureSession = cameraCaptureSession;
                                // Resetting to STATE_PREVIEW here makes VideoRecord accept the
                                // next call that stops the recording.
                                mState = Camera2Util.STATE_PREVIEW;
                                SetupCaptureRequest( builder );
                                mCaptureSession.setRepeatingRequest( mRequest, mCaptureCallbackPreview, null );

                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }

                        public void onConfigureFailed(CameraCaptureSession session)
                        {
                            if( mEvents != null ) {
                                mEvents.CaptureSessionConfigureFailed( session );
                            }
                            unlockFocus();
                        }
                    }, null);
        }catch( Exception e ){
            e.printStackTrace();
        }

    }

    /**
     * Starts the prepared recorder once. mState is set before start(), so if start() throws,
     * mState stays STATE_VIDEO_RECORDING while IsVideoRecording stays false.
     */
    public void StartVideoRecording(){
        try {
            if (mMediaRecorder != null) {
                if (!IsVideoRecording) {
                    // Setting this state stops the preview callback from reporting sensor values
                    // during recording until onConfigured resets it.
                    mState = Camera2Util.STATE_VIDEO_RECORDING;
                    mMediaRecorder.start();
                    IsVideoRecording = true;
                    mEvents.MessageEvent(Camera2Util.CommonCommandValue.SUCCESS, "VIDEOSTATUS@START@Video recording started.");
                }
            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Stops the repeating request and aborts pending captures so no more frames reach the recorder
     * surface, then stops and resets the recorder and sends the stop message. Finally it asks the
     * activity for the current app and connection mode to restart its camera session. The recorder
     * is reset but not released until SetupMediaRecorder or CloseVideoSession runs.
     */
    public void StopVideoRecording(){
        try {

            try {
                // Access errors from the session are printed and the recorder is still stopped.
                mCaptureSession.stopRepeating();
                mCaptureSession.abortCaptures();
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }

            if (mMediaRecorder != null) {
                // stop() completes the file; reset() returns the recorder to its idle state so it
                // could be set up again.
                mMediaRecorder.stop();
                mMediaRecorder.reset();
                IsVideoRecording = false;
                mEvents.MessageEvent(Camera2Util.CommonCommandValue.SUCCESS, "VIDEOSTATUS@STOP@Video recording stopped.");
            }

            // The restart target is chosen by app mode, and in IoT mode by connection type
            // (Bluetooth or otherwise).
            if( AppShared.AppMode == AppConstants.APPMODE_IOT ){
                if( AppShared.gConnectionMode == AppConstants.CONNECTION_MODE_BLUETOOTH ) {
                    CameraActivityIot.RestartCameraSession();
                }else{
                    CameraActivityIotWifi.RestartCameraSession();
                }
            }else if( AppShared.AppMode == AppConstants.APPMODE_CAMERA ){
                CameraActivity.RestartCameraSession();
            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Releases what a video session holds: the RenderScript context, the builder targets, the YUV
     * reader, the surfaces, the session reference and the recorder. Unlike ClosePhotoSession, it
     * leaves the JPEG and raw readers unchanged.
     */
    public void CloseVideoSession(){
        try {
            if (mRenderScript != null) {
                mRenderScript.destroy();
                mRenderScript.finish();
            }

            if (mRequestBuilder != null) {
                mRequestBuilder.removeTarget(mSurfacePreview);
                mRequestBuilder.removeTarget(mSurfaceYuv);
            }

            if (mImageReaderYuv != null) {
                mImageReaderYuv.close();
                mImageReaderYuv = null;
            }

            if (mRawResult != null) {
                mRawResult = null;
            }

            if (mSurfacePreview != null) {
                mSurfacePreview.release();
            }

            if (mSurfaceYuv != null) {
                mSurfaceYuv.release();
            }

            if (mSurfaceYuvInput != null) {
                mSurfaceYuvInput.release();
            }

            if (mSurfaceYuvOutput != null) {
                mSurfaceYuvOutput.release();
            }

            if (mCaptureSession != null) {
                mCaptureSession.getDevice();
                mCaptureSession = null;
            }

            // releaseVideoRecord resets, releases and drops the recorder, so the next recording
            // creates a new one.
            if( mMediaRecorder != null ){
                releaseVideoRecord();
            }

        }catch(Exception e){
            e.printStackTrace();
        }finally{
            System.gc();
        }

    }


}
