/*
 * Routes commands that arrive as Android Handler messages to one of two registered listener
 * objects. The choice depends on the command's type, name and mode and on the global
 * AppShared.AppMode. The Handler takes a Camera2Util.CommandData from msg.obj and branches first
 * on its type, then on its name. It then calls a Handle* method or a listener directly, or posts
 * the work to the UI thread of a shared Activity. Most Handle* methods send requests to
 * mCommandEvents when the device runs in camera or IoT mode, and send responses to
 * mCommandEventsRemote in remote mode. InitCommandHandler must register the listener the current
 * mode needs before messages are sent, because most routes call it without a null check.
 */
package com.velleren.cameraremotebluetooth.handlers;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.velleren.cameraremotebluetooth.camera2.Camera2Util;
import com.velleren.cameraremotebluetooth.classes.AppConstants;
import com.velleren.cameraremotebluetooth.classes.AppShared;

/**
 * Every member is static, so the process has exactly one listener pair, one Activity reference and
 * one Handler. Callers use the class directly and never create an instance.
 */
public class CommandHandler
{
    /**
     * Camera-side listener. It receives requests when AppMode is camera or IoT, plus PREVIEW_INFO
     * REQUEST_CHANGE in any mode. It is null until InitCommandHandler is given a non-null value.
     */
    private static CommandEvents mCommandEvents;
    /**
     * Remote-side listener. It receives responses in remote mode, plus PREVIEW_INFO
     * RESPONSE_CHANGE in any mode. Its type extends CommandEvents, so one object implementing
     * CommandEventsRemote can also be passed as the camera-side argument.
     */
    private static CommandEventsRemote mCommandEventsRemote;

    private static byte[] FrameData;

    /**
     * Copied once, when the class is initialized, from whatever AppShared.gActivity holds at that
     * moment. A later reassignment of AppShared.gActivity is not seen here. The
     * CONNECTION_INFO_MESSAGE path checks this field for null, but the CAMERA_INFO and
     * CAMERA_PARAM paths call runOnUiThread on it directly, so those paths need it set.
     */
    private static Activity HandlerActivity = AppShared.gActivity;
    private static Context HandlerContext = AppShared.gContext;

    /**
     * Registers the listeners. A null argument leaves the listener already stored for that side
     * unchanged. For example, a camera-mode screen can call InitCommandHandler(events, null)
     * without clearing a remote listener registered earlier. A non-null argument replaces the
     * previous listener.
     */
    public static void InitCommandHandler(CommandEvents commandEvents,
                                          CommandEventsRemote commandEventsRemote)
    {
        try
        {
            if(commandEvents != null)
            {
                mCommandEvents = commandEvents;
            }

            if(commandEventsRemote != null)
            {
                mCommandEventsRemote = commandEventsRemote;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The no-argument Handler constructor binds the Handler to the Looper of the thread that
     * initializes this class. That thread must therefore have a Looper, which the Android main
     * thread has. handleMessage, and every Handle* method called from it outside a Runnable, runs
     * on that Looper's thread.
     */
    public static final Handler CommandHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Senders must put a non-null Camera2Util.CommandData in msg.obj. The cast and the
            // field reads on the next lines happen before any other check, and they sit outside
            // any try block.
            final Camera2Util.CommandData RemoteCommandData = (Camera2Util.CommandData)msg.obj;

            // Type, name, mode and common value are copied into final locals so the anonymous
            // Runnables below can capture them. Code inside those Runnables works on these copies,
            // taken when the message was handled.
            final Camera2Util.CommandType   commandType     = RemoteCommandData.Type;
            final Camera2Util.CommandName   commandName     = RemoteCommandData.Name;
            final Camera2Util.CommandMode   commandMode     = RemoteCommandData.Mode;
            final Camera2Util.CommonCommandValue commandValue = RemoteCommandData.CommonValue;

            // This if stands apart from the else-if chain that starts below. A CAMERA_INFO message
            // still passes through the later type checks, but each of them compares against a
            // different enum constant and is false. So at most one type branch acts per message.
            if(commandType == Camera2Util.CommandType.CAMERA_INFO)
            {
                if(commandName == Camera2Util.CommandName.CAMERA_INFO)
                {
                    // runOnUiThread runs the Runnable at once when called on the UI thread;
                    // otherwise it queues the Runnable there. So HandleCameraInfoCommand, and the
                    // listener call it makes, run on the UI thread either way.
                    HandlerActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            HandleCameraInfoCommand(commandMode, RemoteCommandData);
                        }
                    });
                }
            }

            // All CAMERA_PARAM names are resolved inside a single Runnable on the UI thread, so
            // every parameter callback reaches its listener on that thread. A name not tested
            // below falls off the end of the chain, and nothing happens.
            if(commandType == Camera2Util.CommandType.CAMERA_PARAM)
            {
                HandlerActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Example trace: name PARAM_ISO with mode REQUEST_CHANGE while AppMode is
                        // camera reaches HandleIsoCommand, which calls
                        // mCommandEvents.ProcessIsoChange. With mode RESPONSE_CHANGE while AppMode
                        // is remote, the same name ends in mCommandEventsRemote.ProcessIsoChange
                        // instead.
                        if(commandName == Camera2Util.CommandName.SENSOR_INFO)
                        {
                            HandleSensorInfoCommand(commandMode, RemoteCommandData);
                        }
                        else
                        if(commandName == Camera2Util.CommandName.PARAM_MANUAL_MODE)
                        {
                            // The manual-mode switch is one of the parameters forwarded to a
                            // listener on both sides, like ISO, exposure, focus distance, flash,
                            // color effect, video size and image format.
                            HandleManualModeCommand(commandMode, RemoteCommandData);
                        }
                        else
                        if(commandName == Camera2Util.CommandName.PARAM_CAPTURE_MODE)
                        {
                            // Capture mode goes through HandleCaptureModeCommand, which calls
                            // ProcessCameraModeChange. The listener method name differs from the
                            // command name, so search by the handler when tracing this path.
                            HandleCaptureModeCommand(commandMode, RemoteCommandData);
                        }
                        else
                        if(commandName == Camera2Util.CommandName.PARAM_IMAGE_FORMAT)
                        {
                            HandleImageFormatCommand(commandMode, RemoteCommandData);
                        }
                        else
                        if(commandName == Camera2Util.CommandName.PARAM_IMAGE_SIZE)
                        {
                            HandleImageSizeCommand(commandMode, RemoteCommandData);
                        }
                        else
                        if(commandName == Camera2Util.CommandName.PARAM_PREVIEW_FORMAT)
                        {
                            HandlePreviewFormatCommand(commandMode, RemoteCommandData);
                        }
                        else
                        if(commandName == Camera2Util.CommandName.PARAM_PREVIEW_SIZE)
                        {
                            HandlePreviewSizeCommand(commandMode, RemoteCommandData);
                        }
                        else
                        if(commandName == Camera2Util.CommandName.PARAM_VIDEO_FORMAT)
                        {
                            HandleVideoFormatCommand(commandMode, RemoteCommandData);
                        }
                        else
                        if(commandName == Camera2Util.CommandName.PARAM_VIDEO_SIZE)
                        {
                            HandleVideoSizeCommand(commandMode, RemoteCommandData);
                        }
                        else
                        if(commandName == Camera2Util.CommandName.PARAM_ISO)
                        {
                            HandleIsoCommand(commandMode, RemoteCommandData);
                        }
                        else
                        if(commandName == Camera2Util.CommandName.PARAM_EXPOSURE)
                        {
                            HandleExposureCommand(commandMode, RemoteCommandData);
                        }
                        else
                        if(commandName == Camera2Util.CommandName.PARAM_FOCUS_DISTANCE)
                        {
                            HandleFocusDistanceCommand(commandMode, RemoteCommandData);
                        }
                        else
                        if(commandName == Camera2Util.CommandName.PARAM_APERTURE)
                        {
                            HandleApertureCommand(commandMode, RemoteCommandData);
                        }
                        else
                        if(commandName == Camera2Util.CommandName.PARAM_OPTICAL_ZOOM)
                        {
                            HandleOpticalZoomCommand(commandMode, RemoteCommandData);
                        }
                        else
                        if(commandName == Camera2Util.CommandName.PARAM_DIGITAL_ZOOM)
                        {
                            HandleDigitalZoomCommand(commandMode, RemoteCommandData);
                        }
                        else
                        if(commandName == Camera2Util.CommandName.PARAM_FOCUS_AREA)
                        {
                            HandleFocusAreaCommand(commandMode, RemoteCommandData);
                        }
                        else
                        if(commandName == Camera2Util.CommandName.PARAM_METERING_AREA)
                        {
                            HandleMeteringAreaCommand(commandMode, RemoteCommandData);
                        }
                        else
                        if(commandName == Camera2Util.CommandName.PARAM_FLASH)
                        {
                            HandleFlashCommand(commandMode, RemoteCommandData);
                        }
                        else
                        if(commandName == Camera2Util.CommandName.PARAM_COLOR_EFFECT)
                        {
                            HandleColorEffectCommand(commandMode, RemoteCommandData);
                        }
                        else
                        if(commandName == Camera2Util.CommandName.PARAM_SCENE_MODE)
                        {
                            HandleSceneModeCommand(commandMode, RemoteCommandData);
                        }
                        else
                        if(commandName == Camera2Util.CommandName.PARAM_AE_COMPENSATION)
                        {
                            HandleAeCompensationCommand(commandMode, RemoteCommandData);
                        }
                    }
                });
            }
            else
            if(commandType == Camera2Util.CommandType.CAMERA_ACTION)
            {
                // Unlike CAMERA_PARAM, action commands are not posted to the UI thread. Each
                // Handle*Action method runs directly on the Handler's Looper thread, and so do the
                // listener calls it makes.
                if(commandName == Camera2Util.CommandName.CAMERA_ACTION_CONTROL_MODE)
                {
                    HandleControlModeAction(commandMode, RemoteCommandData);
                }
                else
                if(commandName == Camera2Util.CommandName.CAMERA_ACTION_CAPTURE)
                {
                    // A capture request on the camera side, or its response on the remote side,
                    // goes to ProcessCaptureAction. The decision is made in HandleCaptureAction
                    // from the ACTION variants of CommandMode.
                    HandleCaptureAction(commandMode, RemoteCommandData);
                }
                else
                if(commandName == Camera2Util.CommandName.CAMERA_ACTION_STOP_PREVIEW)
                {
                    HandleStopPreviewAction(commandMode, RemoteCommandData);
                }
                else
                if(commandName == Camera2Util.CommandName.CAMERA_ACTION_START_PREVIEW)
                {
                    HandleStartPreviewAction(commandMode, RemoteCommandData);
                }
                else
                if(commandName == Camera2Util.CommandName.CAMERA_ACTION_STOP_HISTOGRAM)
                {
                    HandleStopHistogramAction(commandMode, RemoteCommandData);
                }
                else
                if(commandName == Camera2Util.CommandName.CAMERA_ACTION_START_HISTOGRAM)
                {
                    HandleStartHistogramAction(commandMode, RemoteCommandData);
                }
                else
                if(commandName == Camera2Util.CommandName.CAMERA_ACTION_REMOTE_CONNECTION)
                {
                    // Under CAMERA_ACTION this name goes to HandleRemoteConnectionAction. The same
                    // name under CONNECTION_ACTION goes to HandleChangeDisplayMode, so the command
                    // type decides which handler runs.
                    HandleRemoteConnectionAction(commandMode, RemoteCommandData);
                }
                else
                if(commandName == Camera2Util.CommandName.CAMERA_ACTION_CHANGE_CAMERA)
                {
                    // Changing camera carries no data to the listener. HandleChangeCameraAction
                    // reacts only to REQUEST_CHANGE on the camera or IoT side.
                    HandleChangeCameraAction(commandMode, RemoteCommandData);
                }
            }
            else
            if(commandType == Camera2Util.CommandType.PREVIEW)
            {
                // PREVIEW_DATA goes through HandlePreviewDataCommand, while PREVIEW_INFO is
                // handled inline here. Neither path is moved to the UI thread.
                if(commandName == Camera2Util.CommandName.PREVIEW_DATA)
                {
                    HandlePreviewDataCommand(commandMode, RemoteCommandData);
                }
                else
                if(commandName == Camera2Util.CommandName.PREVIEW_INFO)
                {
                    // PREVIEW_INFO picks its listener by command mode alone, not by AppMode.
                    // RESPONSE_CHANGE goes to the remote listener and REQUEST_CHANGE to the camera
                    // listener, whatever mode the app runs in. Each listener is null-checked
                    // first, so the command is dropped when the matching side has not been
                    // registered. Any other mode is ignored.
                    if(commandMode == Camera2Util.CommandMode.RESPONSE_CHANGE)
                    {
                        if(mCommandEventsRemote != null)
                        {
                            if(RemoteCommandData != null)
                            {
                                mCommandEventsRemote.ProcessPreviewQualityChanged(RemoteCommandData);
                            }
                        }
                    }
                    else
                    if(commandMode == Camera2Util.CommandMode.REQUEST_CHANGE)
                    {
                        if(mCommandEvents != null)
                        {
                            if(RemoteCommandData != null)
                            {
                                mCommandEvents.ProcessPreviewQualityChanged(RemoteCommandData);
                            }
                        }
                    }
                }
            }
            else
            if(commandType == Camera2Util.CommandType.CONNECTION_INFO)
            {
                // The four connection states are routed the same way: to the remote listener, or
                // to the camera listener in camera or IoT mode. A CommonValue other than these
                // four is ignored. Example: AppMode remote with STATE_CONNECTED calls
                // mCommandEventsRemote.ProcessStateChange. AppMode IoT with STATE_NONE calls
                // mCommandEvents.ProcessStateChange.
                if(commandName == Camera2Util.CommandName.CONNECTION_INFO_STATE)
                {
                    if(RemoteCommandData.CommonValue == Camera2Util.CommonCommandValue.STATE_CONNECTED)
                    {
                        // The test is "neither camera nor IoT". Any AppMode value other than those
                        // two, not only APPMODE_REMOTE, therefore sends connection commands to the
                        // remote listener. The Handle* methods below differ: they test for
                        // APPMODE_REMOTE explicitly and do nothing for other values.
                        if(AppShared.AppMode != AppConstants.APPMODE_CAMERA &&
                                AppShared.AppMode != AppConstants.APPMODE_IOT)
                        {
                            mCommandEventsRemote.ProcessStateChange(RemoteCommandData);
                        }
                        else
                        {
                            mCommandEvents.ProcessStateChange(RemoteCommandData);
                        }
                    }
                    else
                    if(RemoteCommandData.CommonValue == Camera2Util.CommonCommandValue.STATE_CONNECTING)
                    {
                        if(AppShared.AppMode != AppConstants.APPMODE_CAMERA &&
                                AppShared.AppMode != AppConstants.APPMODE_IOT)
                        {
                            mCommandEventsRemote.ProcessStateChange(RemoteCommandData);
                        }
                        else
                        {
                            mCommandEvents.ProcessStateChange(RemoteCommandData);
                        }
                    }
                    else
                    if(RemoteCommandData.CommonValue == Camera2Util.CommonCommandValue.STATE_LISTEN)
                    {
                        if(AppShared.AppMode != AppConstants.APPMODE_CAMERA &&
                                AppShared.AppMode != AppConstants.APPMODE_IOT)
                        {
                            mCommandEventsRemote.ProcessStateChange(RemoteCommandData);
                        }
                        else
                        {
                            mCommandEvents.ProcessStateChange(RemoteCommandData);
                        }
                    }
                    else
                    if(RemoteCommandData.CommonValue == Camera2Util.CommonCommandValue.STATE_NONE)
                    {
                        if(AppShared.AppMode != AppConstants.APPMODE_CAMERA &&
                                AppShared.AppMode != AppConstants.APPMODE_IOT)
                        {
                            mCommandEventsRemote.ProcessStateChange(RemoteCommandData);
                        }
                        else
                        {
                            mCommandEvents.ProcessStateChange(RemoteCommandData);
                        }
                    }
                }
                else
                if(commandName == Camera2Util.CommandName.CONNECTION_INFO_NAME)
                {
                    // On the remote side, REQUEST_VALUE is delivered as a Wi-Fi info response. On
                    // the camera or IoT side, the same mode is delivered as a Wi-Fi info request.
                    // In both, every other mode is treated as a connected-device-name notice, so
                    // the two listener interfaces read the same command pair from opposite ends.
                    if(AppShared.AppMode != AppConstants.APPMODE_CAMERA && AppShared.AppMode != AppConstants.APPMODE_IOT)
                    {
                        if(commandMode == Camera2Util.CommandMode.REQUEST_VALUE)
                        {
                            mCommandEventsRemote.ProcessWifiInfoResponse(RemoteCommandData);
                        }
                        else
                        {
                            mCommandEventsRemote.ProcessConnectedDeviceName(RemoteCommandData);
                        }
                    }
                    else
                    {
                        if(commandMode == Camera2Util.CommandMode.REQUEST_VALUE)
                        {
                            mCommandEvents.ProcessWifiInfoRequest(RemoteCommandData);
                        }
                        else
                        {
                            mCommandEvents.ProcessConnectedDeviceName(RemoteCommandData);
                        }
                    }
                }
                else
                if(commandName == Camera2Util.CommandName.CONNECTION_INFO_MESSAGE)
                {
                    // Messages are handed to the listener only when an Activity reference exists.
                    // In that case they are always delivered on the UI thread, so ProcessMessage
                    // implementations may touch views.
                    if(HandlerActivity != null)
                    {
                        HandlerActivity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // AppMode is read when the Runnable runs, not when the message was
                                // handled. A mode change made on the UI thread in between
                                // therefore decides which listener gets the message.
                                if(AppShared.AppMode != AppConstants.APPMODE_CAMERA &&
                                        AppShared.AppMode != AppConstants.APPMODE_IOT)
                                {
                                    mCommandEventsRemote.ProcessMessage(RemoteCommandData);
                                }
                                else
                                {
                                    mCommandEvents.ProcessMessage(RemoteCommandData);
                                }
                            }
                        });
                    }
                }
            }
            else
            if(commandType == Camera2Util.CommandType.CONNECTION_ACTION)
            {
                if(commandName == Camera2Util.CommandName.CONNECTION_ACTION_OPEN)
                {
                }
                else
                if(commandName == Camera2Util.CommandName.CONNECTION_ACTION_CLOSE)
                {
                    // Only a close request with REQUEST_ACTION whose common value is WIFI,
                    // arriving in camera or IoT mode, reaches ProcessWifiCloseRequest. Every other
                    // mode, value or app-mode combination is dropped. The value compared is the
                    // copy taken from CommonValue when the message was handled.
                    if(commandMode == Camera2Util.CommandMode.REQUEST_ACTION)
                    {
                        if(commandValue == Camera2Util.CommonCommandValue.WIFI)
                        {
                            if(AppShared.AppMode == AppConstants.APPMODE_CAMERA || AppShared.AppMode == AppConstants.APPMODE_IOT)
                            {
                                mCommandEvents.ProcessWifiCloseRequest(RemoteCommandData);
                            }
                        }
                    }
                }
                else
                if(commandName == Camera2Util.CommandName.CAMERA_ACTION_REMOTE_CONNECTION)
                {
                    // Reached only for a CONNECTION_ACTION command carrying the
                    // CAMERA_ACTION_REMOTE_CONNECTION name. HandleChangeDisplayMode then filters
                    // by AppMode and mode.
                    HandleChangeDisplayMode(commandMode, RemoteCommandData);
                }
            }
        }
    };


    // App modes 1 and 3 act on requests, app mode 2 acts on responses.
    //----------------------------------------------------------------------------------------------
    public static void HandleCameraInfoCommand(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData)
    {
        // Runs on the UI thread through the CAMERA_INFO Runnable. The only active route is remote
        // mode with RESPONSE_VALUES_LIST, which hands the whole CommandData to
        // ProcessCameraInfoReceived. Exceptions thrown by the listener, or raised because it is
        // null, are caught and printed, so they do not escape the Runnable.
        try
        {
            if(AppShared.AppMode == AppConstants.APPMODE_CAMERA || AppShared.AppMode == AppConstants.APPMODE_IOT)
            {
                if(commandMode == Camera2Util.CommandMode.REQUEST_VALUES_LIST)
                {
                }
                else
                if(commandMode == Camera2Util.CommandMode.RESPONSE_VALUES_LIST)
                {
                }
            }
            else
            if(AppShared.AppMode == AppConstants.APPMODE_REMOTE)
            {
                if(commandMode == Camera2Util.CommandMode.REQUEST_VALUES_LIST)
                {
                }
                else
                if(commandMode == Camera2Util.CommandMode.RESPONSE_VALUES_LIST)
                {
                    // The remote side receives the full values list in RemoteCommandData and
                    // decides itself how to read it. This handler does no parsing.
                    mCommandEventsRemote.ProcessCameraInfoReceived(RemoteCommandData);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
    public static void HandleSensorInfoCommand(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData)
    {
        // Called from the CAMERA_PARAM Runnable for SENSOR_INFO, so it runs on the UI thread. Only
        // remote mode with RESPONSE_VALUES_LIST passes the data on, to ProcessSensorInfoReceived;
        // other combinations return without effect.
        try
        {
            if(AppShared.AppMode == AppConstants.APPMODE_CAMERA || AppShared.AppMode == AppConstants.APPMODE_IOT)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_VALUES_LIST)
                {
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_VALUES_LIST)
                {
                }
            }
            else
            if(AppShared.AppMode == AppConstants.APPMODE_REMOTE)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_VALUES_LIST)
                {
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_VALUES_LIST)
                {
                    mCommandEventsRemote.ProcessSensorInfoReceived(RemoteCommandData);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    //----------------------------------------------------------------------------------------------


    //----------------------------------------------------------------------------------------------
    public static void HandleManualModeCommand(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData)
    {
        // Shows the request/response pattern most parameter handlers follow. The camera or IoT
        // side applies a REQUEST_CHANGE through mCommandEvents. The remote side learns the result
        // from a RESPONSE_CHANGE through mCommandEventsRemote. A null listener raises a
        // NullPointerException here, which the catch prints instead of rethrowing.
        try
        {
            if(AppShared.AppMode == AppConstants.APPMODE_CAMERA || AppShared.AppMode == AppConstants.APPMODE_IOT)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_CHANGE)
                {
                    mCommandEvents.ProcessManualModeChange(RemoteCommandData);
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_CHANGE)
                {
                }
            }
            else
            if(AppShared.AppMode == AppConstants.APPMODE_REMOTE)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_CHANGE)
                {
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_CHANGE)
                {
                    mCommandEventsRemote.ProcessManualModeChange(RemoteCommandData);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
    public static void HandleCaptureModeCommand(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData)
    {
        // In camera or IoT mode, REQUEST_CHANGE reaches ProcessCameraModeChange on the camera
        // listener; in remote mode, RESPONSE_CHANGE reaches the remote listener's method of the
        // same name. The first condition already covers IoT mode, so an IoT request is handled by
        // the first branch.
        try
        {
            if(AppShared.AppMode == AppConstants.APPMODE_CAMERA || AppShared.AppMode == AppConstants.APPMODE_IOT)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_CHANGE)
                {
                    mCommandEvents.ProcessCameraModeChange(RemoteCommandData);
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_CHANGE)
                {
                }
            }
            else
            if(AppShared.AppMode == AppConstants.APPMODE_REMOTE)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_CHANGE)
                {
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_CHANGE)
                {
                    mCommandEventsRemote.ProcessCameraModeChange(RemoteCommandData);
                }
            }
            else
            if(AppShared.AppMode == AppConstants.APPMODE_IOT)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_CHANGE)
                {
                    mCommandEvents.ProcessCameraModeChange(RemoteCommandData);
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_CHANGE)
                {
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
    public static void HandleImageFormatCommand(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData)
    {
        // Image format changes follow the same pattern: REQUEST_CHANGE on the camera or IoT side
        // calls ProcessImageFormatChange on mCommandEvents, and RESPONSE_CHANGE in remote mode
        // calls it on mCommandEventsRemote.
        try
        {
            if(AppShared.AppMode == AppConstants.APPMODE_CAMERA || AppShared.AppMode == AppConstants.APPMODE_IOT)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_CHANGE)
                {
                    mCommandEvents.ProcessImageFormatChange(RemoteCommandData);
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_CHANGE)
                {
                }
            }
            else
            if(AppShared.AppMode == AppConstants.APPMODE_REMOTE)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_CHANGE)
                {
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_CHANGE)
                {
                    mCommandEventsRemote.ProcessImageFormatChange(RemoteCommandData);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
    public static void HandleImageSizeCommand(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData)
    {
        try
        {
            if(AppShared.AppMode == AppConstants.APPMODE_CAMERA || AppShared.AppMode == AppConstants.APPMODE_IOT)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_CHANGE)
                {
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_CHANGE)
                {
                }
            }
            else
            if(AppShared.AppMode == AppConstants.APPMODE_REMOTE)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_CHANGE)
                {
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_CHANGE)
                {
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
    public static void HandlePreviewFormatCommand(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData)
    {
        try
        {
            if(AppShared.AppMode == AppConstants.APPMODE_CAMERA || AppShared.AppMode == AppConstants.APPMODE_IOT)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_CHANGE)
                {
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_CHANGE)
                {
                }
            }
            else
            if(AppShared.AppMode == AppConstants.APPMODE_REMOTE)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_CHANGE)
                {
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_CHANGE)
                {
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
    public static void HandlePreviewSizeCommand(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData)
    {
        try
        {
            if(AppShared.AppMode == AppConstants.APPMODE_CAMERA || AppShared.AppMode == AppConstants.APPMODE_IOT)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_CHANGE)
                {
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_CHANGE)
                {
                }
            }
            else
            if(AppShared.AppMode == AppConstants.APPMODE_REMOTE)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_CHANGE)
                {
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_CHANGE)
                {
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
    public static void HandleVideoFormatCommand(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData)
    {
        try
        {
            if(AppShared.AppMode == AppConstants.APPMODE_CAMERA || AppShared.AppMode == AppConstants.APPMODE_IOT)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_CHANGE)
                {
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_CHANGE)
                {
                }
            }
            else
            if(AppShared.AppMode == AppConstants.APPMODE_REMOTE)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_CHANGE)
                {
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_CHANGE)
                {
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
    public static void HandleVideoSizeCommand(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData)
    {
        // Video size changes follow the same pattern: REQUEST_CHANGE on the camera or IoT side
        // calls ProcessVideoSizeChange on mCommandEvents, and RESPONSE_CHANGE in remote mode calls
        // it on mCommandEventsRemote. Like every CAMERA_PARAM handler, it runs on the UI thread.
        try
        {
            if(AppShared.AppMode == AppConstants.APPMODE_CAMERA || AppShared.AppMode == AppConstants.APPMODE_IOT)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_CHANGE)
                {
                    mCommandEvents.ProcessVideoSizeChange(RemoteCommandData);
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_CHANGE)
                {
                }
            }
            else
            if(AppShared.AppMode == AppConstants.APPMODE_REMOTE)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_CHANGE)
                {
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_CHANGE)
                {
                    mCommandEventsRemote.ProcessVideoSizeChange(RemoteCommandData);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
    public static void HandleIsoCommand(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData)
    {
        // ISO requests on the camera or IoT side call mCommandEvents.ProcessIsoChange, and ISO
        // responses in remote mode call mCommandEventsRemote.ProcessIsoChange. The CommandData is
        // passed through unchanged, so decoding the new value is left to the listener.
        try
        {
            if(AppShared.AppMode == AppConstants.APPMODE_CAMERA || AppShared.AppMode == AppConstants.APPMODE_IOT)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_CHANGE)
                {
                    mCommandEvents.ProcessIsoChange(RemoteCommandData);
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_CHANGE)
                {
                }
            }
            else
            if(AppShared.AppMode == AppConstants.APPMODE_REMOTE)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_CHANGE)
                {
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_CHANGE)
                {
                    mCommandEventsRemote.ProcessIsoChange(RemoteCommandData);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
    public static void HandleExposureCommand(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData)
    {
        // Exposure follows the same pattern: a REQUEST_CHANGE goes to the camera listener in
        // camera or IoT mode, and a RESPONSE_CHANGE goes to the remote listener in remote mode.
        // Any other pairing of mode and AppMode leaves the listeners untouched.
        try
        {
            if(AppShared.AppMode == AppConstants.APPMODE_CAMERA || AppShared.AppMode == AppConstants.APPMODE_IOT)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_CHANGE)
                {
                    mCommandEvents.ProcessExposureChange(RemoteCommandData);
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_CHANGE)
                {
                }
            }
            else
            if(AppShared.AppMode == AppConstants.APPMODE_REMOTE)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_CHANGE)
                {
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_CHANGE)
                {
                    mCommandEventsRemote.ProcessExposureChange(RemoteCommandData);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
    public static void HandleFocusDistanceCommand(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData)
    {
        // Focus distance follows the same pattern: REQUEST_CHANGE on the camera or IoT side calls
        // ProcessFocusDistanceChange on mCommandEvents, and RESPONSE_CHANGE in remote mode calls
        // it on mCommandEventsRemote. The value itself is not checked against any range here.
        try
        {
            if(AppShared.AppMode == AppConstants.APPMODE_CAMERA || AppShared.AppMode == AppConstants.APPMODE_IOT)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_CHANGE)
                {
                    mCommandEvents.ProcessFocusDistanceChange(RemoteCommandData);
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_CHANGE)
                {
                }
            }
            else
            if(AppShared.AppMode == AppConstants.APPMODE_REMOTE)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_CHANGE)
                {
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_CHANGE)
                {
                    mCommandEventsRemote.ProcessFocusDistanceChange(RemoteCommandData);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
    public static void HandleApertureCommand(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData)
    {
        try
        {
            if(AppShared.AppMode == AppConstants.APPMODE_CAMERA || AppShared.AppMode == AppConstants.APPMODE_IOT)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_CHANGE)
                {
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_CHANGE)
                {
                }
            }
            else
            if(AppShared.AppMode == AppConstants.APPMODE_REMOTE)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_CHANGE)
                {
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_CHANGE)
                {
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
    public static void HandleOpticalZoomCommand(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData)
    {
        try
        {
            if(AppShared.AppMode == AppConstants.APPMODE_CAMERA || AppShared.AppMode == AppConstants.APPMODE_IOT)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_CHANGE)
                {
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_CHANGE)
                {
                }
            }
            else
            if(AppShared.AppMode == AppConstants.APPMODE_REMOTE)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_CHANGE)
                {
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_CHANGE)
                {
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
    public static void HandleDigitalZoomCommand(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData)
    {
        try
        {
            if(AppShared.AppMode == AppConstants.APPMODE_CAMERA || AppShared.AppMode == AppConstants.APPMODE_IOT)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_CHANGE)
                {
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_CHANGE)
                {
                }
            }
            else
            if(AppShared.AppMode == AppConstants.APPMODE_REMOTE)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_CHANGE)
                {
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_CHANGE)
                {
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
    public static void HandleFocusAreaCommand(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData)
    {
        try
        {
            if(AppShared.AppMode == AppConstants.APPMODE_CAMERA || AppShared.AppMode == AppConstants.APPMODE_IOT)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_CHANGE)
                {
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_CHANGE)
                {
                }
            }
            else
            if(AppShared.AppMode == AppConstants.APPMODE_REMOTE)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_CHANGE)
                {
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_CHANGE)
                {
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
    public static void HandleMeteringAreaCommand(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData)
    {
        try
        {
            if(AppShared.AppMode == AppConstants.APPMODE_CAMERA || AppShared.AppMode == AppConstants.APPMODE_IOT)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_CHANGE)
                {
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_CHANGE)
                {
                }
            }
            else
            if(AppShared.AppMode == AppConstants.APPMODE_REMOTE)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_CHANGE)
                {
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_CHANGE)
                {
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
    public static void HandleFlashCommand(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData)
    {
        // Flash requests on the camera or IoT side go to mCommandEvents.ProcessFlashModeChange,
        // and flash responses in remote mode go to the remote listener. The first condition
        // already matches IoT mode, so an IoT request is handled by the first branch.
        try
        {
            if(AppShared.AppMode == AppConstants.APPMODE_CAMERA || AppShared.AppMode == AppConstants.APPMODE_IOT)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_CHANGE)
                {
                    mCommandEvents.ProcessFlashModeChange(RemoteCommandData);
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_CHANGE)
                {
                }
            }
            else
            if(AppShared.AppMode == AppConstants.APPMODE_REMOTE)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_CHANGE)
                {
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_CHANGE)
                {
                    mCommandEventsRemote.ProcessFlashModeChange(RemoteCommandData);
                }
            }
            else
            if(AppShared.AppMode == AppConstants.APPMODE_IOT)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_CHANGE)
                {
                    mCommandEvents.ProcessFlashModeChange(RemoteCommandData);
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_CHANGE)
                {
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
    public static void HandleColorEffectCommand(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData)
    {
        // Color effect changes follow the same pattern: REQUEST_CHANGE on the camera or IoT side
        // calls ProcessColorEffectChange on mCommandEvents, and RESPONSE_CHANGE in remote mode
        // calls it on mCommandEventsRemote.
        try
        {
            if(AppShared.AppMode == AppConstants.APPMODE_CAMERA || AppShared.AppMode == AppConstants.APPMODE_IOT)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_CHANGE)
                {
                    mCommandEvents.ProcessColorEffectChange(RemoteCommandData);
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_CHANGE)
                {
                }
            }
            else
            if(AppShared.AppMode == AppConstants.APPMODE_REMOTE)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_CHANGE)
                {
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_CHANGE)
                {
                    mCommandEventsRemote.ProcessColorEffectChange(RemoteCommandData);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
    public static void HandleSceneModeCommand(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData)
    {
        try
        {
            if(AppShared.AppMode == AppConstants.APPMODE_CAMERA || AppShared.AppMode == AppConstants.APPMODE_IOT)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_CHANGE)
                {
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_CHANGE)
                {
                }
            }
            else
            if(AppShared.AppMode == AppConstants.APPMODE_REMOTE)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_CHANGE)
                {
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_CHANGE)
                {
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
    public static void HandleAeCompensationCommand(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData)
    {
        try
        {
            if(AppShared.AppMode == AppConstants.APPMODE_CAMERA || AppShared.AppMode == AppConstants.APPMODE_IOT)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_CHANGE)
                {
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_CHANGE)
                {
                }
            }
            else
            if(AppShared.AppMode == AppConstants.APPMODE_REMOTE)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_CHANGE)
                {
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_CHANGE)
                {
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
    public static void HandleControlModeAction(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData)
    {
        try
        {
            if(AppShared.AppMode == AppConstants.APPMODE_CAMERA || AppShared.AppMode == AppConstants.APPMODE_IOT)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_CHANGE)
                {
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_CHANGE)
                {
                }
            }
            else
            if(AppShared.AppMode == AppConstants.APPMODE_REMOTE)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_CHANGE)
                {
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_CHANGE)
                {
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
    public static void HandleCaptureAction(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData)
    {
        // Capture uses the ACTION pair of modes, not the CHANGE pair. REQUEST_ACTION triggers
        // ProcessCaptureAction on the camera or IoT side, and RESPONSE_ACTION delivers the result
        // to the remote listener. It is called directly from handleMessage, so both calls run on
        // the Handler's thread rather than the UI thread.
        try
        {
            if(AppShared.AppMode == AppConstants.APPMODE_CAMERA || AppShared.AppMode == AppConstants.APPMODE_IOT)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_ACTION)
                {
                    mCommandEvents.ProcessCaptureAction(RemoteCommandData);
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_ACTION)
                {
                }
            }
            else
            if(AppShared.AppMode == AppConstants.APPMODE_REMOTE)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_ACTION)
                {
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_ACTION)
                {
                    // Writes the response's Value to the debug log under tag "DBG" before it is
                    // handed to the remote listener. The log entry therefore appears even if
                    // ProcessCaptureAction then throws.
                    Log.i("DBG", "REMOTE: received data (Handler) >>> " + RemoteCommandData.Value);
                    mCommandEventsRemote.ProcessCaptureAction(RemoteCommandData);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
    public static void HandleChangeCameraAction(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData)
    {
        // Only the camera or IoT side reacts: a REQUEST_CHANGE asks mCommandEvents to switch
        // camera, with no payload passed along. In remote mode, and for any other command mode,
        // the method does nothing.
        try
        {
            if(AppShared.AppMode == AppConstants.APPMODE_CAMERA || AppShared.AppMode == AppConstants.APPMODE_IOT)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_CHANGE)
                {
                    mCommandEvents.ProcessChangeCamera();
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_ACTION)
                {
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
    public static void HandleChangeDisplayMode(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData)
    {
        // Acts only on REQUEST_CHANGE in camera or IoT mode, calling ProcessChangeDisplayMode with
        // no data. This method has no try/catch, unlike the other Handle methods. An exception
        // from the listener, or from a null mCommandEvents, propagates out of handleMessage to the
        // Looper.
        if(AppShared.AppMode == AppConstants.APPMODE_CAMERA || AppShared.AppMode == AppConstants.APPMODE_IOT)
        {
            if (commandMode == Camera2Util.CommandMode.REQUEST_CHANGE)
            {
                mCommandEvents.ProcessChangeDisplayMode();
            }
        }
    }
    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
    public static void HandleStopPreviewAction(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData)
    {
        try
        {
            if(AppShared.AppMode == AppConstants.APPMODE_CAMERA || AppShared.AppMode == AppConstants.APPMODE_IOT)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_ACTION)
                {
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_ACTION)
                {
                }
            }
            else
            if(AppShared.AppMode == AppConstants.APPMODE_REMOTE)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_ACTION)
                {
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_ACTION)
                {
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
    public static void HandleStartPreviewAction(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData)
    {
        try
        {
            if(AppShared.AppMode == AppConstants.APPMODE_CAMERA || AppShared.AppMode == AppConstants.APPMODE_IOT)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_ACTION)
                {
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_ACTION)
                {
                }
            }
            else
            if(AppShared.AppMode == AppConstants.APPMODE_REMOTE)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_ACTION)
                {
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_ACTION)
                {
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
    public static void HandleStopHistogramAction(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData)
    {
        try
        {
            if(AppShared.AppMode == AppConstants.APPMODE_CAMERA || AppShared.AppMode == AppConstants.APPMODE_IOT)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_ACTION)
                {
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_ACTION)
                {
                }
            }
            else
            if(AppShared.AppMode == AppConstants.APPMODE_REMOTE)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_ACTION)
                {
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_ACTION)
                {
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
    public static void HandleStartHistogramAction(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData)
    {
        try
        {
            if(AppShared.AppMode == AppConstants.APPMODE_CAMERA || AppShared.AppMode == AppConstants.APPMODE_IOT)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_ACTION)
                {
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_ACTION)
                {
                }
            }
            else
            if(AppShared.AppMode == AppConstants.APPMODE_REMOTE)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_ACTION)
                {
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_ACTION)
                {
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
    public static void HandleRemoteConnectionAction(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData)
    {
        try
        {
            if(AppShared.AppMode == AppConstants.APPMODE_CAMERA || AppShared.AppMode == AppConstants.APPMODE_IOT)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_ACTION)
                {
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_ACTION)
                {
                }
            }
            else
            if(AppShared.AppMode == AppConstants.APPMODE_REMOTE)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_ACTION)
                {
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_ACTION)
                {
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
    public static void HandlePreviewDataCommand(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData)
    {
        // In remote mode, a RESPONSE_CONTENTS preview response only signals readiness:
        // ProcessPreviewReady takes no argument, so RemoteCommandData is not passed on. The call
        // runs on the Handler's thread, since the PREVIEW branch does not post to the UI thread.
        try
        {
            if(AppShared.AppMode == AppConstants.APPMODE_CAMERA || AppShared.AppMode == AppConstants.APPMODE_IOT)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_CONTENTS)
                {
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_CONTENTS)
                {
                }
            }
            else
            if(AppShared.AppMode == AppConstants.APPMODE_REMOTE)
            {
                if(commandMode == Camera2Util.CommandMode.REQUEST_CONTENTS)
                {
                }
                else
                if(commandMode == Camera2Util.CommandMode.RESPONSE_CONTENTS)
                {
                    mCommandEventsRemote.ProcessPreviewReady();
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
    public static void HandleVideoStatusCommand(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData)
    {
        // In remote mode, a RESPONSE_CHANGE is forwarded to ProcessVideoRecordingStatus with the
        // full CommandData. Requests and the camera-side branches produce no listener call.
        try
        {
            if(AppShared.AppMode == AppConstants.APPMODE_CAMERA || AppShared.AppMode == AppConstants.APPMODE_IOT)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_CHANGE)
                {
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_CHANGE)
                {
                }
            }
            else
            if(AppShared.AppMode == AppConstants.APPMODE_REMOTE)
            {
                if (commandMode == Camera2Util.CommandMode.REQUEST_CHANGE)
                {
                }
                else
                if (commandMode == Camera2Util.CommandMode.RESPONSE_CHANGE)
                {
                    mCommandEventsRemote.ProcessVideoRecordingStatus(RemoteCommandData);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
    public interface CommandEvents
    {
        /**
         * Called only for a CONNECTION_ACTION_CLOSE command with REQUEST_ACTION and common value
         * WIFI, while AppMode is camera or IoT.
         */
        void ProcessWifiCloseRequest(Camera2Util.CommandData RemoteCommandData);
        /**
         * Called when a CONNECTION_INFO_NAME command in REQUEST_VALUE mode reaches the camera or
         * IoT side. The remote side receives the same command through ProcessWifiInfoResponse
         * instead.
         */
        void ProcessWifiInfoRequest(Camera2Util.CommandData RemoteCommandData);
        /**
         * Receives one of the four connection states STATE_CONNECTED, STATE_CONNECTING,
         * STATE_LISTEN or STATE_NONE in CommonValue. The state is not converted; the listener
         * reads it from the CommandData.
         */
        void ProcessStateChange(Camera2Util.CommandData RemoteCommandData);
        void ProcessConnectedDeviceName(Camera2Util.CommandData RemoteCommandData);
        /**
         * Always invoked on the UI thread, through runOnUiThread, and only when the Activity
         * reference was set when the class was initialized.
         */
        void ProcessMessage(Camera2Util.CommandData RemoteCommandData);
        void ProcessCameraModeChange(Camera2Util.CommandData RemoteCommandData);
        void ProcessManualModeChange(Camera2Util.CommandData RemoteCommandData);
        void ProcessImageFormatChange(Camera2Util.CommandData RemoteCommandData);
        void ProcessVideoSizeChange(Camera2Util.CommandData RemoteCommandData);
        void ProcessIsoChange(Camera2Util.CommandData RemoteCommandData);
        void ProcessExposureChange(Camera2Util.CommandData RemoteCommandData);
        void ProcessFocusDistanceChange(Camera2Util.CommandData RemoteCommandData);
        void ProcessColorEffectChange(Camera2Util.CommandData RemoteCommandData);
        void ProcessFlashModeChange(Camera2Util.CommandData RemoteCommandData);
        void ProcessCaptureAction(Camera2Util.CommandData RemoteCommandData);
        /**
         * Chosen by command mode rather than AppMode. On this interface it receives PREVIEW_INFO
         * REQUEST_CHANGE commands, and the remote listener receives RESPONSE_CHANGE.
         */
        void ProcessPreviewQualityChanged(Camera2Util.CommandData RemoteCommandData);
        /**
         * Takes no arguments: a camera switch request carries no data that the handler passes on.
         */
        void ProcessChangeCamera();
        /**
         * Triggered by CONNECTION_ACTION with the CAMERA_ACTION_REMOTE_CONNECTION name and
         * REQUEST_CHANGE. It is called outside any try/catch, so an exception thrown here reaches
         * the Handler.
         */
        void ProcessChangeDisplayMode();
    }

    /**
     * A remote listener must implement every CommandEvents method as well. The handler calls
     * inherited methods on mCommandEventsRemote too, such as ProcessStateChange, ProcessIsoChange
     * and ProcessCaptureAction, alongside the extra callbacks declared here.
     */
    public interface CommandEventsRemote extends CommandEvents
    {
        /**
         * Receives the camera info values list that arrives as a RESPONSE_VALUES_LIST in remote
         * mode, on the UI thread.
         */
        void ProcessCameraInfoReceived(Camera2Util.CommandData RemoteCommandData);
        /**
         * Receives the sensor info values list that arrives as a RESPONSE_VALUES_LIST in remote
         * mode, on the UI thread.
         */
        void ProcessSensorInfoReceived(Camera2Util.CommandData RemoteCommandData);
        void ProcessVideoRecordingStatus(Camera2Util.CommandData RemoteCommandData);
        /**
         * Signals that preview content has arrived. No CommandData is passed, so it must be
         * fetched through other means.
         */
        void ProcessPreviewReady();
        /**
         * Receives CONNECTION_INFO_NAME commands in REQUEST_VALUE mode on the remote side. It is
         * the counterpart of ProcessWifiInfoRequest on the camera side.
         */
        void ProcessWifiInfoResponse(Camera2Util.CommandData RemoteCommandData);
    }
    //----------------------------------------------------------------------------------------------
}
