/*
 * Runs the WiFi TCP link in one of two roles. As a server, AcceptThread binds TcpAddress:TcpPort
 * and hands the accepted socket to clientConnected, which starts a ClientWorkThread and stops
 * listening. As a client, connect starts a ConnectThread, and connected wraps the opened socket in
 * a ConnectedThread. Both worker threads read CRLF-terminated text lines, parse them into the
 * shared mCommandDataReceived and post the results to the static CommandHandler. A preview header
 * line announces a byte count, after which that many raw bytes are read into
 * Camera2Util.PreviewData and decoded as a bitmap. mState, set under the object lock, gates the
 * service's write methods.
 */
package com.velleren.cameraremotebluetooth.wifi;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.velleren.cameraremotebluetooth.CameraActivityIotWifi;
import com.velleren.cameraremotebluetooth.RemoteActivity;
import com.velleren.cameraremotebluetooth.camera2.Camera2Util;
import com.velleren.cameraremotebluetooth.camera2.Camera2Util.CommandData;
import com.velleren.cameraremotebluetooth.camera2.Camera2Util.CommandMode;
import com.velleren.cameraremotebluetooth.camera2.Camera2Util.CommandName;
import com.velleren.cameraremotebluetooth.camera2.Camera2Util.CommandType;
import com.velleren.cameraremotebluetooth.camera2.Camera2Util.CommonCommandValue;
import com.velleren.cameraremotebluetooth.camera2.Camera2Util.ResponseCode;
import com.velleren.cameraremotebluetooth.classes.AppConstants;
import com.velleren.cameraremotebluetooth.classes.AppShared;
import com.velleren.cameraremotebluetooth.handlers.CommandHandler;
import com.velleren.cameraremotebluetooth.util.AppUtil;
import com.velleren.cameraremotebluetooth.util.UtilGraphic;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class WifiServiceIot {

    /**
     * Bind address for the listening socket. ConnectThread's constructor overwrites it and TcpPort
     * with the remote target, so a later ServerStart(deviceName) reuses the last address passed to
     * connect.
     */
    public String TcpAddress;
    public int TcpPort;

    private Handler mBluetoothHandler;
    /**
     * Receives the integer-coded messages, such as the preview request posted after a flushed
     * client write; CommandData notices go instead to the static CommandHandler.CommandHandler.
     */
    private Handler mCommandHandler;
    private Handler mFileHandler;
    private Handler mSyncHandler;

    /**
     * Decides which modes post a connected notice, and whether ConnectedThread treats lines as IoT
     * flag strings or as protocol commands.
     */
    private int mAppMode;

    private static final String NAME = "WifiServiceIot";
    /**
     * Always true, so every block gated on it in stop, stopClient, connectionFailed and
     * connectionLost runs.
     */
    private static final boolean D = true;
    private static final String TAG = "DBG";

    /**
     * Single listening socket shared by the acceptor and the served client. It is bound in
     * AcceptThread's constructor and closed and nulled by both AcceptThread.cancel and
     * ClientWorkThread.cancel, so ending a served client also closes the listener.
     */
    private ServerSocket mmServerSocket;

    /**
     * Each field holds the current thread of its kind. The start methods cancel and null a running
     * one before assigning its replacement, except that connect cancels a pending ConnectThread
     * only while the state is STATE_CONNECTING.
     */
    private AcceptThread mAcceptThread;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private ClientWorkThread mClientWorkThread;

    /**
     * Scratch notice that each connection-state method and camera request refills from
     * GetNewCommandData before posting or serializing it; being static, all instances share this
     * one field.
     */
    private static Camera2Util.CommandData mCommandData;
    /**
     * Built on the first completed frame, then reused unchanged for every later preview-ready
     * notice.
     */
    private Camera2Util.CommandData PreviewReadyData;

    private int mRequest;
    private String[] mMessages;
    private int mDataLength;

    /**
     * One parse target, reused by ParseCommand and ParseCommandIot through Clear. Because the next
     * line overwrites it, the action branches and ConnectedThread's generic branch post a clone
     * instead of this object.
     */
    private Camera2Util.CommandData mCommandDataReceived;

    /**
     * Caps the first preview allocation. A frame announcing 200000 bytes starts with a 65536-byte
     * array, which growPreviewBuffer doubles to 131072 and then clamps to 200000.
     */
    private final int mBufferSize = 65536;
    private byte[] mBuffer = new byte[mBufferSize];
    /**
     * Text of the line currently being read or handled; both worker threads write this shared
     * field.
     */
    private String mMessage = "";
    /**
     * Peer host address for socket links, or the caller's name for stream links; connectionFailed
     * and connectionLost reset it to an empty string.
     */
    public String DeviceName;
    /**
     * Time of the last handled input. It is refreshed on connect, on stop, on busy lines and after
     * commands read by ClientWorkThread or by ConnectedThread outside IoT mode. It is static so
     * code elsewhere can compare it with the current time.
     */
    public static long DataLastReceived = System.currentTimeMillis();

    /**
     * Line accumulator, replaced with a new builder at the start of each line so no earlier text
     * carries over.
     */
    private StringBuilder mStringBuilder = new StringBuilder();
    private final int cr = 13;
    private final int lf = 10;
    private final int colon = 58;

    private boolean fromSyncMode = false;

    // 0 none, 1 listening, 2 connecting, 3 connected
    private int mState;

    /**
     * Starts idle in STATE_NONE; no socket is opened until ServerStart or connect is called.
     */
    public WifiServiceIot(Context context, Handler bluetoothHandler, Handler commandHandler, Handler fileHandler, int appMode)
    {
        mState = AppConstants.STATE_NONE;
        mBluetoothHandler = bluetoothHandler;
        mCommandHandler = commandHandler;
        mFileHandler = fileHandler;
        mAppMode = appMode;
        DataLastReceived = System.currentTimeMillis();
    }

    public void SetSyncHandler(Handler syncHandler)
    {
        mSyncHandler = syncHandler;
    }

    /**
     * Drops the message when no handler is bound. Otherwise it sends the message with arg1 set to
     * 1 and the bundle attached, delayed by the given milliseconds when that value is positive.
     */
    private synchronized void sendCommandHandlerMessage(int what, int delayed, Bundle value) {
        if (mCommandHandler == null)
        {
            return;
        }
        Message msg = mCommandHandler.obtainMessage(what, 1, 0);
        if (value != null)
            msg.setData(value);
        if (delayed > 0)
            mCommandHandler.sendMessageDelayed(msg, delayed);
        else
            mCommandHandler.sendMessage(msg);
    }

    /**
     * Posts the command object itself, with what set to -1, to the static
     * CommandHandler.CommandHandler. The receiver holds the object by reference, so later changes
     * to a shared instance reach it. Any exception from obtaining or sending is printed and
     * dropped.
     */
    private synchronized void sendCommandHandlerMessage(CommandData commandData, int delayed) {
        try {
            Message msg = CommandHandler.CommandHandler.obtainMessage(-1, commandData);
            if (delayed > 0)
                CommandHandler.CommandHandler.sendMessageDelayed(msg, delayed);
            else
                CommandHandler.CommandHandler.sendMessage(msg);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as the integer command-handler overload, aimed at mBluetoothHandler and skipped
     * when that handler is null.
     */
    private synchronized void sendBluetoothHandlerMessage(int what, int delayed, Bundle value) {
        if (mBluetoothHandler == null) {
            return;
        }

        Message msg = mBluetoothHandler.obtainMessage(what, 1, 0);
        if (value != null)
            msg.setData(value);
        if (delayed > 0)
            mBluetoothHandler.sendMessageDelayed(msg, delayed);
        else
            mBluetoothHandler.sendMessage(msg);
    }

    /**
     * Records the state under the object lock; write and writeClient read mState to decide whether
     * to send anything.
     */
    private synchronized void setState(int state) {
        mState = state;

        Bundle bundle = new Bundle();
        bundle.putInt("state", mState);
        bundle.putInt("mode", 1);
    }

    /**
     * Assigns the state outside the object lock, and starts or stops no thread.
     */
    public void SetConnectionState(int state) { mState = state; }

    public synchronized int getState() {
        return mState;
    }

    /**
     * Cancels both worker kinds but keeps their references and leaves mState unchanged.
     */
    public synchronized void CloseSocket()
    {
        try
        {
            if (mConnectedThread != null)
                mConnectedThread.cancel();
            if (mClientWorkThread != null)
                mClientWorkThread.cancel();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Listens again on the stored address and port; a non-null name replaces DeviceName.
     */
    public void ServerStart(String deviceName) { ServerStart(TcpPort, TcpAddress, deviceName); }

    /**
     * Rebinds the handlers and mode first, so the new threads' notices use them, then listens on
     * the stored address and port.
     */
    public void ServerStart(String deviceName, Handler bluetoothHandler, Handler commandHandler, Handler fileHandler, int appMode)
    {
        mBluetoothHandler = bluetoothHandler;
        mCommandHandler = commandHandler;
        mFileHandler = fileHandler;
        mAppMode = appMode;
        ServerStart(TcpPort, TcpAddress, deviceName);
    }

    /**
     * Replaces any served client and listener with a fresh AcceptThread. Its constructor binds the
     * socket on the calling thread. A bind failure posts the failure notice, and the state still
     * ends as STATE_LISTEN.
     */
    public synchronized void ServerStart(int port, String bindIp, String deviceName) {

        // Does nothing at all unless the global connection mode is WiFi.
        if (AppShared.gConnectionMode != AppConstants.CONNECTION_MODE_WIFI)
            return;

        TcpPort = port;
        TcpAddress = bindIp;
        if (deviceName != null)
            DeviceName = deviceName;

        // Cancelling the served client also closes mmServerSocket, so the old listener is gone
        // before the new one binds.
        if (mClientWorkThread != null)
        {
            mClientWorkThread.cancel();
            mClientWorkThread = null;
        }
        // The old acceptor must be cancelled before the new one is built. Both use the single
        // mmServerSocket field, so cancelling afterwards would close the freshly bound socket.
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }

        mAcceptThread = new AcceptThread();
        mAcceptThread.start();
        setState(AppConstants.STATE_LISTEN);
    }

    /**
     * Swaps handlers and mode without touching sockets or threads. Running threads read these
     * fields on each use, so later notices go to the new handlers.
     */
    public synchronized void EnsureHandlersStatus(Handler bluetoothHandler, Handler commandHandler, Handler fileHandler, int appMode) {
        mBluetoothHandler = bluetoothHandler;
        mCommandHandler = commandHandler;
        mFileHandler = fileHandler;

        mAppMode = appMode;
    }

    /**
     * Listens again when connected, which cancels a served client, or when no acceptor exists; a
     * null name keeps DeviceName. A client-role ConnectedThread is not cancelled by this restart.
     */
    public synchronized void EnsureListeningStatus() {

        if (getState() == AppConstants.STATE_CONNECTED)
            ServerStart(TcpPort, TcpAddress, null);
        else if (mAcceptThread == null)
            ServerStart(TcpPort, TcpAddress, null);
    }

    /**
     * Runs on the acceptor thread for each accepted socket. It cancels any earlier served client
     * and the acceptor itself, so only one client is served and nothing listens until ServerStart
     * runs again.
     */
    public synchronized void clientConnected(Socket socket, int clientID) {

        AppShared.gConnectionMode = AppConstants.CONNECTION_MODE_WIFI;

        if (mClientWorkThread != null) {
            mClientWorkThread.cancel();
            mClientWorkThread = null;
        }

        // Cancelling closes and nulls mmServerSocket, which makes the acceptor's loop end at its
        // null check or on the exception from accept.
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }

        mClientWorkThread = new ClientWorkThread(socket, clientID);
        mClientWorkThread.start();

        // The peer's IP address in text form becomes the device name, replacing any name given to
        // ServerStart.
        DeviceName = socket.getInetAddress().getHostAddress();
        DataLastReceived = System.currentTimeMillis();

        setState(AppConstants.STATE_CONNECTED);

        // Camera and remote modes post the same connected notice; IoT mode posts none for a served
        // client.
        if (mAppMode == AppConstants.APPMODE_CAMERA) {
            mCommandData = Camera2Util.instance().GetNewCommandData();
            mCommandData.Type = CommandType.CONNECTION_INFO;
            mCommandData.Name = CommandName.CONNECTION_INFO_STATE;
            mCommandData.Mode = CommandMode.STATE_CHANGE;
            mCommandData.Value = "Device is connected.";
            mCommandData.CommonValue = CommonCommandValue.STATE_CONNECTED;
            sendCommandHandlerMessage(mCommandData, 0);
        } else if (mAppMode == AppConstants.APPMODE_REMOTE) {
            mCommandData = Camera2Util.instance().GetNewCommandData();
            mCommandData.Type = CommandType.CONNECTION_INFO;
            mCommandData.Name = CommandName.CONNECTION_INFO_STATE;
            mCommandData.Mode = CommandMode.STATE_CHANGE;
            mCommandData.Value = "Device is connected.";
            mCommandData.CommonValue = CommonCommandValue.STATE_CONNECTED;
            sendCommandHandlerMessage(mCommandData, 0);
        }
    }

    /**
     * Starts a client connection to address:port. The socket opens on ConnectThread, not on the
     * caller. The call is ignored unless the global mode is WiFi.
     */
    public synchronized void connect(String address, int port) {

        if (AppShared.gConnectionMode != AppConstants.CONNECTION_MODE_WIFI)
            return;

        // A pending attempt is cancelled only while the state is STATE_CONNECTING.
        // ConnectThread.cancel closes nothing until its Socket constructor has returned, so it
        // does not interrupt an attempt still blocked in connecting.
        if (mState == AppConstants.STATE_CONNECTING) {
            if (mConnectThread != null) {
                mConnectThread.cancel();
                mConnectThread = null;
            }
        }

        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }

        // The constructor also stores address and port in TcpAddress and TcpPort.
        mConnectThread = new ConnectThread(address, port);
        mConnectThread.start();

        setState(AppConstants.STATE_CONNECTING);
    }

    /**
     * Called from ConnectThread once its socket is open; the peer's IP address becomes the device
     * name.
     */
    public synchronized void connected(Socket socket) {

        AppShared.gConnectionMode = AppConstants.CONNECTION_MODE_WIFI;

        connected(new ConnectedThread(socket), socket.getInetAddress().getHostAddress());
    }

    /// For a link that another service opened, such as an RFCOMM socket: its streams and name
    public synchronized void connected(InputStream inStream, OutputStream outStream, String deviceName) {
        connected(new ConnectedThread(inStream, outStream), deviceName);
    }

    /**
     * ConnectThread.run clears mConnectThread before calling here. This cancel therefore does not
     * shut down the socket just handed over; it only stops a different attempt still referenced.
     */
    private synchronized void connected(ConnectedThread connectedThread, String deviceName) {

        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }

        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }

        mConnectedThread = connectedThread;
        mConnectedThread.start();

        DeviceName = deviceName;
        DataLastReceived = System.currentTimeMillis();

        setState(AppConstants.STATE_CONNECTED);

        // Camera, IoT and remote modes all post the same connected notice.
        if (mAppMode == AppConstants.APPMODE_CAMERA || mAppMode == AppConstants.APPMODE_IOT)
        {
            mCommandData = Camera2Util.instance().GetNewCommandData();
            mCommandData.Type = CommandType.CONNECTION_INFO;
            mCommandData.Name = CommandName.CONNECTION_INFO_STATE;
            mCommandData.Mode = CommandMode.STATE_CHANGE;
            mCommandData.Value = "Device is connected.";
            mCommandData.CommonValue = CommonCommandValue.STATE_CONNECTED;
            sendCommandHandlerMessage(mCommandData, 0);
        }
        else if (mAppMode == AppConstants.APPMODE_REMOTE) {
            mCommandData = Camera2Util.instance().GetNewCommandData();
            mCommandData.Type = CommandType.CONNECTION_INFO;
            mCommandData.Name = CommandName.CONNECTION_INFO_STATE;
            mCommandData.Mode = CommandMode.STATE_CHANGE;
            mCommandData.Value = "Device is connected.";
            mCommandData.CommonValue = CommonCommandValue.STATE_CONNECTED;
            sendCommandHandlerMessage(mCommandData, 0);
        }
    }

    /**
     * Sets STATE_NONE and posts the disconnect notice before cancelling threads, so the write
     * methods refuse new data while sockets close. It also refreshes DataLastReceived, which
     * stopClient does not.
     */
    public synchronized void stop() {

        setState(AppConstants.STATE_NONE);
        DataLastReceived = System.currentTimeMillis();

        if (D) {
            mCommandData = Camera2Util.instance().GetNewCommandData();
            mCommandData.Type = CommandType.CONNECTION_INFO;
            mCommandData.Name = CommandName.CONNECTION_INFO_MESSAGE;
            mCommandData.Mode = CommandMode.STATE_CHANGE;
            mCommandData.Value = "Disconnected.";
            mCommandData.CommonValue = CommonCommandValue.STATE_NONE;
            sendCommandHandlerMessage(mCommandData, 0);
        }

        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        if (mClientWorkThread != null) {
            mClientWorkThread.cancel();
            mClientWorkThread = null;
        }
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }

        System.gc();
    }

    /**
     * Same teardown and notice as stop, without refreshing DataLastReceived;
     * ConnectedThread.cancel calls it after closing a socket-backed link.
     */
    public synchronized void stopClient() {

        setState(AppConstants.STATE_NONE);

        if (D) {
            mCommandData = Camera2Util.instance().GetNewCommandData();
            mCommandData.Type = CommandType.CONNECTION_INFO;
            mCommandData.Name = CommandName.CONNECTION_INFO_MESSAGE;
            mCommandData.Mode = CommandMode.STATE_CHANGE;
            mCommandData.Value = "Disconnected.";
            mCommandData.CommonValue = CommonCommandValue.STATE_NONE;
            sendCommandHandlerMessage(mCommandData, 0);
        }

        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        if (mClientWorkThread != null) {
            mClientWorkThread.cancel();
            mClientWorkThread = null;
        }
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }

        System.gc();
    }

    /**
     * Cancels every thread but neither changes mState nor posts a notice, so getState still
     * reports the earlier state.
     */
    public synchronized void stopKeepState() {

        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        if (mClientWorkThread != null) {
            mClientWorkThread.cancel();
            mClientWorkThread = null;
        }
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
    }

    /**
     * Asks the peer to stop its preview. The command is serialized with BuildRemoteCommand and
     * sent through writeClient, which returns without sending unless the state is STATE_CONNECTED.
     */
    public void pauseCameraRequest()
    {
        mCommandData = Camera2Util.instance().GetNewCommandData();
        mCommandData.Type = CommandType.CAMERA_ACTION;
        mCommandData.Name = CommandName.CAMERA_ACTION_STOP_PREVIEW;
        mCommandData.Mode = CommandMode.REQUEST_ACTION;
        mCommandData.Value = "";
        mCommandData.CommonValue = CommonCommandValue.NONE;

        byte[] command_data = Camera2Util.BuildRemoteCommand(mCommandData);
        this.writeClient(command_data, 0, command_data.length);
    }
    /**
     * Asks the peer to start its preview, through the same serialize-and-writeClient path.
     */
    public void refreshCameraRequest()
    {
        mCommandData = Camera2Util.instance().GetNewCommandData();
        mCommandData.Type = CommandType.CAMERA_ACTION;
        mCommandData.Name = CommandName.CAMERA_ACTION_START_PREVIEW;
        mCommandData.Mode = CommandMode.REQUEST_ACTION;
        mCommandData.Value = "";
        mCommandData.CommonValue = CommonCommandValue.NONE;

        byte[] command_data = Camera2Util.BuildRemoteCommand(mCommandData);
        this.writeClient(command_data, 0, command_data.length);
    }

    /**
     * Builds the same stop-preview request as pauseCameraRequest.
     */
    public void stopCameraRequest()
    {
        mCommandData = Camera2Util.instance().GetNewCommandData();
        mCommandData.Type = CommandType.CAMERA_ACTION;
        mCommandData.Name = CommandName.CAMERA_ACTION_STOP_PREVIEW;
        mCommandData.Mode = CommandMode.REQUEST_ACTION;
        mCommandData.Value = "";
        mCommandData.CommonValue = CommonCommandValue.NONE;

        byte[] command_data = Camera2Util.BuildRemoteCommand(mCommandData);
        this.writeClient(command_data, 0, command_data.length);
    }

    /**
     * Asks the peer to close the connection; this call does not close the local socket.
     */
    public void closeSocketRequest()
    {
        mCommandData = Camera2Util.instance().GetNewCommandData();
        mCommandData.Type = CommandType.CONNECTION_ACTION;
        mCommandData.Name = CommandName.CONNECTION_ACTION_CLOSE;
        mCommandData.Mode = CommandMode.REQUEST_ACTION;
        mCommandData.Value = "";
        mCommandData.CommonValue = CommonCommandValue.NONE;

        byte[] command_data = Camera2Util.BuildRemoteCommand(mCommandData);
        this.writeClient(command_data, 0, command_data.length);
    }

    public void setCameraSyncMode(int val) {
    }

    /// For Server(;listening socket)
    public void write(byte[] out) {
        // Synchronize a copy of the ClientWorkThread
        ClientWorkThread r;
        // The thread reference is read under the lock and the write happens outside it, so a slow
        // socket write does not block the synchronized methods.
        synchronized (this) {
            if (mState != AppConstants.STATE_CONNECTED)
                return;
            r = mClientWorkThread;
        }
        r.write(out);
    }
    /// For Server(;listening socket)
    public void write(byte[] out, int off, int len) {
        // Synchronize a copy of the ClientWorkThread
        ClientWorkThread r;
        synchronized (this) {
            if (mState != AppConstants.STATE_CONNECTED)
                return;
            r = mClientWorkThread;
        }
        r.write(out, off, len);
    }
    /// For Server(;listening socket)
    public void write(byte[] out, int off, int len, boolean force) {
        // Synchronize a copy of the ClientWorkThread
        ClientWorkThread r;
        synchronized (this) {
            if (mState != AppConstants.STATE_CONNECTED)
                return;
            r = mClientWorkThread;
        }
        r.write(out, off, len, force);
    }

    /// For Client(;connected socket)
    public void writeClient(byte[] out) {
        // Synchronize a copy of the ConnectedThread
        ConnectedThread r;
        synchronized (this) {
            if (mState != AppConstants.STATE_CONNECTED)
                return;
            r = mConnectedThread;
        }
        // ConnectedThread's one-argument write filters text: it appends a newline, then drops text
        // over 1024 characters or text not starting with i, p, v or r.
        r.write(out);
    }
    /// For Client(;connected socket)
    public void writeClient(byte[] out, int off, int len) {
        // Synchronize a copy of the ConnectedThread
        ConnectedThread r;
        synchronized (this) {
            if (mState != AppConstants.STATE_CONNECTED)
                return;
            r = mConnectedThread;
        }
        // This path writes the bytes unchanged, without the text filter.
        r.write(out, off, len);
    }
    /// For Client(;connected socket)
    public void writeClient(byte[] out, int off, int len, boolean force) {
        // Synchronize a copy of the ConnectedThread
        ConnectedThread r;
        synchronized (this) {
            if (mState != AppConstants.STATE_CONNECTED)
                return;
            r = mConnectedThread;
        }
        // With force true, ConnectedThread also queues a preview request on mCommandHandler after
        // the frame-rate delay.
        r.write(out, off, len, force);
    }

    /**
     * Reached when binding the listener or opening a client socket fails. It clears DeviceName,
     * posts the failure message and leaves the state at STATE_LISTEN.
     */
    public synchronized void connectionFailed() {
        if (D) {
            mCommandData = Camera2Util.instance().GetNewCommandData();
            mCommandData.Type = CommandType.CONNECTION_INFO;
            mCommandData.Name = CommandName.CONNECTION_INFO_MESSAGE;
            mCommandData.Mode = CommandMode.MESSAGE;
            mCommandData.Value = "Unable to connect device.";
            mCommandData.CommonValue = CommonCommandValue.NONE;

            DeviceName = "";

            sendCommandHandlerMessage(mCommandData, 0);
        }

        setState(AppConstants.STATE_LISTEN);
    }

    /**
     * Called by both worker threads when the link ends. The global AppShared.AppMode, not
     * mAppMode, picks which screen restarts. The STATE_NONE notice is posted after the restart
     * call, following the lost-connection message.
     */
    private synchronized void connectionLost()
    {
        setState(AppConstants.STATE_LISTEN);
        if (D)
        {
            DeviceName = "";
            mCommandData = Camera2Util.instance().GetNewCommandData();
            mCommandData.Type = CommandType.CONNECTION_INFO;
            mCommandData.Name = CommandName.CONNECTION_INFO_MESSAGE;
            mCommandData.Mode = CommandMode.MESSAGE;
            mCommandData.Value = "Device connection was lost.";
            mCommandData.CommonValue = CommonCommandValue.STATE_CONNECTION_LOST;
            sendCommandHandlerMessage(mCommandData, 0);

            if (AppShared.AppMode == AppConstants.APPMODE_CAMERA || AppShared.AppMode == AppConstants.APPMODE_IOT)
                CameraActivityIotWifi.RestartActivity();
            else
                RemoteActivity.RestartActivity();

            mCommandData = Camera2Util.instance().GetNewCommandData();
            mCommandData.Type = CommandType.CONNECTION_INFO;
            mCommandData.Name = CommandName.CONNECTION_INFO_STATE;
            mCommandData.Mode = CommandMode.STATE_CHANGE;
            mCommandData.Value = "";
            mCommandData.CommonValue = CommonCommandValue.STATE_NONE;
            sendCommandHandlerMessage(mCommandData, 0);
        }
    }

    /**
     * Splits a protocol line on ":::" into Type, Name, Mode, Value, CommonValue and Code, each
     * looked up through Camera2Util. Any exception returns null, though fields set before it stay
     * in the shared object.
     */
    private CommandData ParseCommand(String message)
    {
        try
        {
            String[] commandItems = message.trim().split(":::");
            if (mCommandDataReceived == null) {
                mCommandDataReceived = Camera2Util.instance().GetNewCommandData();
            } else {
                mCommandDataReceived.Clear();
            }

            mCommandDataReceived.Type = Camera2Util.GetCommandTypeKey(commandItems[0]);
            mCommandDataReceived.Name = Camera2Util.GetCommandNameKey(commandItems[1]);
            mCommandDataReceived.Mode = Camera2Util.GetCommandModeKey(commandItems[2]);
            mCommandDataReceived.Value = commandItems[3];
            mCommandDataReceived.CommonValue = Camera2Util.GetCommonCommandValueKey(commandItems[4]);
            // A line whose last field is empty, such as one ending in ":::", loses that field to
            // split, which drops trailing empty strings. Indexing the sixth item then throws and
            // null is returned. A Value containing ":::" shifts every later field.
            mCommandDataReceived.Code = Camera2Util.GetResponseCodeKey(commandItems[5]);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }

        return mCommandDataReceived;
    }

    /**
     * Each of these four methods posts its argument unchanged and prints any exception.
     */
    private void ProcessCameraInfo(CommandData commandResult)
    {
        try
        {
            sendCommandHandlerMessage(commandResult, 0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    private void ProcessCameraParam(CommandData commandData)
    {
        try
        {
            sendCommandHandlerMessage(commandData, 0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    private void ProcessCameraAction(CommandData commandData)
    {
        try
        {
            sendCommandHandlerMessage(commandData, 0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    private void ProcessConnectionCommand(CommandData commandData)
    {
        try
        {
            sendCommandHandlerMessage(commandData, 0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // File commands are ignored on this connection
    private void ProcessFileCommand(CommandData commandData)
    {
    }

    // Grows the preview buffer as data arrives, never beyond the announced length
    private byte[] growPreviewBuffer(byte[] data, int length)
    {
        // Doubling in long arithmetic avoids int overflow for very large arrays. For example, a
        // 65536-byte array with 100000 announced gives min(131072, 100000), so the array becomes
        // 100000 bytes and holds the whole frame.
        return Arrays.copyOf(data, (int) Math.min((long) data.length * 2, length));
    }

    /**
     * Serves one client per start; ClientCount numbers accepted sockets from 1 and is passed on as
     * the client ID.
     */
    private class AcceptThread extends Thread {
        private int ClientCount = 0;
        public AcceptThread() {
            ServerSocket tmp = null;

            // Create a new listening socket
            try {
                // Binds with a backlog of 5 on the stored address. On failure the field stays
                // null, so run exits at once.
                tmp = new ServerSocket(TcpPort, 5, InetAddress.getByName(TcpAddress));
            } catch (IOException e) {
                connectionFailed();
            }

            mmServerSocket = tmp;
        }

        public void run() {
            setName("AcceptThread");
            Socket socket = null;

            // Listen to the server socket
            while (true) {
                try {
                    // Blocks until a client connects or the socket is closed; a closed one ends the thread
                    if (mmServerSocket == null)
                    {
                        break;
                    }

                    // clientConnected cancels this acceptor and nulls mmServerSocket, so after the
                    // first accepted client the next iteration ends the thread.
                    socket = mmServerSocket.accept();

                } catch (IOException e) {
                    break;
                }

                // If a connection was accepted
                if (socket != null) {
                    ClientCount++;
                    clientConnected(socket, ClientCount);
                }
            }
        }

        /**
         * Closing the socket makes a blocked accept throw, which ends run. The catch path retries
         * the close so the field is nulled even when the first attempt fails.
         */
        public void cancel() {
            try {
                if (mmServerSocket != null)
                {
                    if (mmServerSocket != null) {
                        if (!mmServerSocket.isClosed())
                            mmServerSocket.close();
                        mmServerSocket = null;
                    }
                    System.gc();
                }
            } catch (Exception e) {
                if (mmServerSocket != null)
                {
                    try {
                        if (!mmServerSocket.isClosed())
                            mmServerSocket.close();
                    }catch (Exception e2){}
                    mmServerSocket = null;
                    System.gc();
                }
            }
        }
	}

    /// For server: handles one accepted client
    private class ClientWorkThread extends Thread {
        private final int ClientID;
        private Socket mmSocket;
        private InputStream mmInStream = null;
        private OutputStream mmOutStream = null;
        private InputStreamReader mStreamReader = null;
        private BufferedReader mReader = null;

        /**
         * Marks the service connected as soon as the worker is built, before clientConnected sets
         * the state again.
         */
        public ClientWorkThread(Socket socket, int id) {

            setState(AppConstants.STATE_CONNECTED);

            ClientID = id;
            mmSocket = socket;
            // Get the socket input and output streams
            try {
                mmInStream = socket.getInputStream();
                mmOutStream = mmSocket.getOutputStream();
            } catch (IOException e) {
            }

            mStreamReader =  new InputStreamReader(mmInStream);
            mReader = new BufferedReader(mStreamReader);

        }

        /**
         * Reads one line at a time, skips empty and busy lines, parses the rest and dispatches it
         * by type until the stream ends or fails.
         */
        @Override
        public void run() {
            setName("ClientWorkThread");
            int bytes = 0;

            // Keep listening to the InputStream while connected
            while (true)
            {
                try {
                    mMessage = "";
                    // The flag stays true while a line is read and handled. It is cleared after
                    // dispatch and when the loop ends.
                    AppShared.gDataProcessing = true;

                    if (mReader == null || mStreamReader == null || mmInStream == null)
                    {
                        break;
                    }

                    mStringBuilder = new StringBuilder();
                    // Read one line terminated by CRLF; the end of the stream ends the client
                    while (true)
                    {
                        // Each byte is appended as one char, so byte values map onto characters 0
                        // to 255 with no multibyte decoding.
                        bytes = mmInStream.read();
                        if (bytes == -1)
                        {
                            cancel();
                            break;
                        }

                        mStringBuilder.append((char)bytes);
                        mMessage = mStringBuilder.toString();

                        // If the stream ends mid-line, this inner loop stops and the outer one
                        // reads again, gets -1, cancels and leaves with the partial text. For
                        // example, "abc" then end of stream exits with "abc", which fails to
                        // parse, and the next pass finds mmInStream null and ends.
                        while (!mMessage.endsWith("\r\n"))
                        {
                            bytes = mmInStream.read();
                            if (bytes == -1)
                                break;

                            mStringBuilder.append((char)bytes);
                            mMessage = mStringBuilder.toString();
                        }

                        if (mMessage.endsWith("\r\n"))
                            break;
                    }

                    mMessage = mMessage.trim();

                    if (mMessage == null || mMessage.length() < 1)
                        continue;

                    // A busy line only refreshes DataLastReceived and is never parsed.
                    if (mMessage.length() == 4 && mMessage.equalsIgnoreCase("busy"))
                    {
                        mMessage = "";
                        DataLastReceived = System.currentTimeMillis();
                        continue;
                    }

                    mCommandDataReceived = ParseCommand(mMessage);
                    if (mCommandDataReceived == null)
                        continue;

                    if (mCommandDataReceived.Type == CommandType.CAMERA_INFO)
                        ProcessCameraInfo(mCommandDataReceived);
                    else if (mCommandDataReceived.Type == CommandType.CAMERA_ACTION) {
                        // The clone protects the posted action from the next ParseCommand, which
                        // clears and refills the shared object.
                        Camera2Util.CommandData tCommand = Camera2Util.CloneCommandData(mCommandDataReceived);
                        ProcessCameraAction(tCommand);
                    }
                    else if (mCommandDataReceived.Type == CommandType.CAMERA_PARAM)
                        ProcessCameraParam(mCommandDataReceived);
                    else if (mCommandDataReceived.Type == CommandType.FILE_LIST)
                        ProcessFileCommand(mCommandDataReceived);
                    else if (mCommandDataReceived.Type == CommandType.FILE_ACTION)
                        ProcessFileCommand(mCommandDataReceived);
                    else if (mCommandDataReceived.Type == CommandType.FILE_CONTENTS)
                        ProcessFileCommand(mCommandDataReceived);
                    else if (mCommandDataReceived.Type == CommandType.CONNECTION_INFO)
                        ProcessConnectionCommand(mCommandDataReceived);
                    else if (mCommandDataReceived.Type == CommandType.CONNECTION_ACTION)
                        ProcessConnectionCommand(mCommandDataReceived);
                    else if (mCommandDataReceived.Type == CommandType.PREVIEW)
                        ProcessPreviewData(mCommandDataReceived);

                    AppShared.gDataProcessing = false;
                    DataLastReceived = System.currentTimeMillis();

                } catch (IOException ioe) {
                    // In WiFi mode the break leads to connectionLost after the loop, which also
                    // clears gDataProcessing; otherwise connectionLost runs here. Either way it
                    // runs once.
                    ioe.printStackTrace();
                    if (AppShared.gConnectionMode == AppConstants.CONNECTION_MODE_WIFI)
                        break;
                    connectionLost();
                    return;
                } catch (NumberFormatException nfe) {
                    // These two catches print the error and keep the loop reading.
                    nfe.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            AppShared.gDataProcessing = false;

            connectionLost();
        }

        /**
         * Every ClientWorkThread write flushes at once and swallows an IOException, so a broken
         * link shows up through the read loop.
         */
        public void write(byte[] buffer, int off, int len, boolean flush) {
            try {
                mmOutStream.write(buffer, off, len);
                mmOutStream.flush();
            } catch (IOException e) {
            }
        }

        public void write(byte[] buffer, int off, int len) {
            try {
                mmOutStream.write(buffer, off, len);
                mmOutStream.flush();
            } catch (IOException e) {
            }
        }

        public void write(byte[] buffer) {
            try {
                mmOutStream.write(buffer);
                mmOutStream.flush();
            } catch (IOException e) {
            }
        }

        /**
         * Closes the streams, the socket and the shared listening socket, so cancelling a served
         * client stops any acceptor too. An IOException partway through skips the remaining
         * closes.
         */
        public void cancel() {
            try {
                if (mmInStream != null)
                {
                    mmInStream.close();
                    mmInStream = null;
                }

                if (mmOutStream != null)
                {
                    mmOutStream.close();
                    mmOutStream = null;
                }

                if (mmSocket != null)
                {
                    mmSocket.close();
                    mmSocket = null;
                }

                if (mmServerSocket != null)
                {
                    try {
                        if (!mmServerSocket.isClosed())
                            mmServerSocket.close();
                    }catch (Exception e2){}

                    mmServerSocket = null;
                    System.gc();
                }

            } catch (IOException e) {
            }
        }

        /**
         * Routes preview headers to frame reading, quality changes to the command handler and
         * action messages to a numeric check; other preview names are ignored.
         */
        private void ProcessPreviewData(CommandData commandData)
        {
            try
            {
                if (commandData.Name == CommandName.PREVIEW_INFO && commandData.Mode == CommandMode.RESPONSE_VALUES_LIST)
                {
                    ProcessPreviewDataReceiving(commandData);
                }
                else if (commandData.Name == CommandName.PREVIEW_INFO && (commandData.Mode == CommandMode.RESPONSE_CHANGE || commandData.Mode == CommandMode.REQUEST_CHANGE))
                {
                    ProcessPreviewQualityChanged(commandData);
                }
                else if (commandData.Name ==CommandName.ACTION_MESSAGE && commandData.Mode== CommandMode.REQUEST_CHANGE)
                {
                    ProcessPreviewActionReceived(commandData);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        private void ProcessPreviewActionReceived(CommandData commandData)
        {
            try
            {
                // The action value is only validated here
                if (AppUtil.IsNumeric(commandData.Value))
                    Integer.parseInt(commandData.Value);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        private void ProcessPreviewQualityChanged(CommandData commandData)
        {
            try
            {
                sendCommandHandlerMessage(commandData, 0);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        /**
         * Reads one frame. The header Value holds "|"-separated items such as
         * DataLength@5000|PreviewWidth@320|PreviewHeight@240, and the numbers after "@" set the
         * length and size. With 5000, a 5000-byte array is filled by repeated reads until all
         * bytes arrive, time runs out or another thread clears PreviewDataProcessing.
         */
        private void ProcessPreviewDataReceiving(CommandData commandData)
        {
            try
            {
                Camera2Util.DataProcessing = true;
                Camera2Util.PreviewDataProcessing = true;
                String[] previewInfo = commandData.Value.split("\\|");

                String dlen = Camera2Util.NullStringToEmptyString(Camera2Util.FindCameraInfoItemFromList(previewInfo, "DataLength@").split("@")[1]);
                Camera2Util.PreviewDataLength = dlen.equals("") ? 0 : Integer.parseInt(dlen);

                dlen = Camera2Util.NullStringToEmptyString(Camera2Util.FindCameraInfoItemFromList(previewInfo, "PreviewWidth@").split("@")[1]);
                Camera2Util.PreviewWidth = dlen.equals("") ? 640 : Integer.parseInt(dlen);

                dlen = Camera2Util.NullStringToEmptyString(Camera2Util.FindCameraInfoItemFromList(previewInfo, "PreviewHeight@").split("@")[1]);
                Camera2Util.PreviewHeight = dlen.equals("") ? 480 : Integer.parseInt(dlen);

                // The first array is the announced length capped at mBufferSize. A zero length
                // gives an empty array, the loop never runs, and the finally block still checks
                // it.
                Camera2Util.PreviewData = new byte[Math.min(Camera2Util.PreviewDataLength, mBufferSize)];
                int received = 0 ;
                Camera2Util.DataProcessingStartTime = System.currentTimeMillis();
                long lastTickTime = System.currentTimeMillis();

                // When the array is full but short of the announced length, it grows before the
                // next read.
                while (received < Camera2Util.PreviewDataLength && this.mmSocket.isConnected() && this.mmInStream != null && this.mmSocket != null && this.mmSocket.isConnected())
                {
                    if (received == Camera2Util.PreviewData.length)
                        Camera2Util.PreviewData = growPreviewBuffer(Camera2Util.PreviewData, Camera2Util.PreviewDataLength);
                    // Asking only for the room left keeps frame reads from running into the next
                    // line's text; with 5000 announced and 3000 received, at most 2000 bytes are
                    // requested.
                    int bytes = this.mmInStream.read(Camera2Util.PreviewData, received, Camera2Util.PreviewData.length - received);
                    if (bytes < 0) {
                        throw new IOException("Data stream ended prematurely."); // stream closed before the entire data is read
                    }
                    received += bytes;

                    // Time is checked only after a read returns, so a read blocked without data is
                    // not cut short. Between one and two seconds since the last tick, a newline
                    // goes to the peer through this thread's own write and the tick resets; beyond
                    // two seconds the frame is abandoned.
                    long elapsed = System.currentTimeMillis() - lastTickTime;
                    if (elapsed > 1000 && elapsed <= 2000) { ///Keep Alive
                        write("\n".getBytes());
                        lastTickTime = System.currentTimeMillis();
                    }
                    else if (elapsed > 2000 || !Camera2Util.PreviewDataProcessing)
                    {
                        write("\n".getBytes());
                        Camera2Util.PreviewDataProcessing = false;
                        // Stopping early leaves the frame's unread bytes in the stream, where the
                        // next line read picks them up as text.
                        break;
                    }
                }
            }
            catch (Exception e)
            {
                Camera2Util.PreviewDataProcessing = false;
                e.printStackTrace();
            }
            finally
            {
                // Runs after success, a timeout or an exception alike. Only data that
                // checkJpegData accepts for the announced length is published and decoded.
                if (Camera2Util.PreviewData != null && UtilGraphic.checkJpegData(Camera2Util.PreviewData, Camera2Util.PreviewDataLength)) {
                    Camera2Util.PreviewDataToProcess = Camera2Util.PreviewData;
                    PreviewReady();
                    Camera2Util.PreviewDataProcessing = false;
                }
            }
        }

        /**
         * Decodes the whole published array into Camera2Util.PreviewImage and posts the ready
         * notice. On failure the bitmap is recycled and cleared.
         */
        private void PreviewReady()
        {
            try
            {
                // BitmapFactory returns null for bytes it cannot decode; the ready notice is still
                // posted in that case.
                Camera2Util.PreviewImage = BitmapFactory.decodeByteArray(Camera2Util.PreviewDataToProcess, 0, Camera2Util.PreviewDataToProcess.length);

                if (PreviewReadyData == null)
                {
                    PreviewReadyData = Camera2Util.instance().GetNewCommandData();
                    PreviewReadyData.Type = CommandType.PREVIEW;
                    PreviewReadyData.Name = CommandName.PREVIEW_DATA;
                    PreviewReadyData.Mode = CommandMode.RESPONSE_CONTENTS;
                    PreviewReadyData.Value = "";
                    PreviewReadyData.CommonValue = CommonCommandValue.READY;
                }

                sendCommandHandlerMessage(PreviewReadyData, 0);
            }
            catch (Exception e)
            {
                if (Camera2Util.PreviewImage != null) {
                    if (!Camera2Util.PreviewImage.isRecycled()) {
                        Camera2Util.PreviewImage.recycle();
                    }
                    Camera2Util.PreviewImage = null;
                }
                System.gc();
                e.printStackTrace();
            }
        }
    }

    /**
     * Client-side worker. mmSocket is null for a stream-only link, which changes how the loop
     * checks liveness and how cancel closes the link.
     */
    private class ConnectedThread extends Thread {
        private Socket mmSocket;
        private InputStream mmInStream;
        private OutputStream mmOutStream;

        public ConnectedThread(Socket socket) {
            mmSocket = socket;

            // Get the socket input and output streams
            try {
                mmInStream = socket.getInputStream();
                mmOutStream = socket.getOutputStream();
            } catch (IOException e) { }
        }

        /// For a link that is only a pair of streams
        public ConnectedThread(InputStream inStream, OutputStream outStream) {
            mmInStream = inStream;
            mmOutStream = outStream;
        }

        // Reads one line terminated by CRLF; the end of the stream ends the connection
        private String ReadLine() throws IOException {
            // Ending at a line start or mid-line both lead to cancel and an IOException. A partial
            // "ab" breaks the inner loop, the outer read gets -1, and the text is discarded.
            mStringBuilder = new StringBuilder();
            String line = "";
            int bytes = 0;
            while (true)
            {
                bytes = mmInStream.read();
                if (bytes == -1)
                {
                    cancel();
                    throw new IOException("Connection closed.");
                }

                mStringBuilder.append((char) bytes);
                line = mStringBuilder.toString();

                while (!line.endsWith("\r\n")) {
                    bytes = mmInStream.read();
                    if (bytes == -1)
                        break;

                    mStringBuilder.append((char) bytes);
                    line = mStringBuilder.toString();
                }

                if (line.endsWith("\r\n"))
                    break;
            }
            return line;
        }

        /**
         * Dispatches on mAppMode for each line: IoT flag strings in one branch, protocol commands
         * and preview frames in the other.
         */
        public void run() {

            // Keep listening to the InputStream while connected
            while (true) {

                try {
                    AppShared.gDataProcessing = true;

                    // Ends the thread when the stream is gone or, for a socket link, when the
                    // socket is disconnected or closed; stream-only links skip the socket test.
                    if (mmInStream == null || (mmSocket != null && (!mmSocket.isConnected() || mmSocket.isClosed())))
                    {
                        break;
                    }
                    else if (mAppMode == AppConstants.APPMODE_IOT)
                    {
                        String line = ReadLine();

                        mMessage = line.trim();
                        if (mMessage == null || mMessage == "" || mMessage.length() < 1)
                        {
                            mMessage = "";
                            continue;
                        }
                        else if (mMessage.startsWith("iot:newframerequest"))
                        {
                            // A frame request is forwarded through the main looper, so
                            // NewPreviewFrameRequested runs on the UI thread rather than on this
                            // reader thread.
                            AppShared.gDataProcessing = false;
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    CameraActivityIotWifi.NewPreviewFrameRequested();
                                }
                            });

                            mMessage = "";
                            continue;
                        }
                        else if (mMessage.startsWith("esp32") || mMessage.startsWith("iot") || mMessage.startsWith("displaytype") || mMessage.startsWith("imagetype"))
                        {
                            // Lines with these prefixes are logged. For example, "iot:0:0:1:0" is
                            // acknowledged with "received:0:0:1:0:ok", which passes write's filter
                            // because it starts with r; esp32 lines are echoed whole. Lines with
                            // other prefixes are ignored.
                            Log.i(TAG, mMessage);
                            // While a frame is being received, no acknowledgement is sent, and
                            // displaytype or imagetype lines skip their own handling and go to
                            // ParseCommandIot instead.
                            if (!Camera2Util.PreviewDataProcessing)
                            {
                                if (mMessage.startsWith("iot"))
                                    write(("received:" + mMessage.replace("iot:","") + ":ok").getBytes());
                                else if (mMessage.startsWith("displaytype"))
                                {
                                    String t = mMessage.replace("displaytype:", "");
                                    if (t != null && t.length() > 0)
                                    {
                                        AppShared.IotRemoteDisplayType = t;
                                    }
                                    continue;
                                }
                                else if (mMessage.startsWith("imagetype"))
                                {
                                    String t = mMessage.replace("imagetype:", "");
                                    if (t != null && t.length() > 0)
                                    {
                                        // Any value other than jpeg, ignoring case, sets the flag
                                        // false; an empty value leaves it unchanged.
                                        AppShared.IotJpegData = t.equalsIgnoreCase("jpeg");
                                    }
                                    continue;
                                }
                                else
                                    write(("received:" + mMessage + ":ok").getBytes());
                            }

                            // ParseCommandIot returns the shared object even when parsing failed,
                            // so dispatch follows whatever Type it then holds; only three types
                            // are posted.
                            mCommandDataReceived = ParseCommandIot(mMessage);
                            if (mCommandDataReceived.Type == CommandType.CAMERA_PARAM)
                                ProcessCameraParam(mCommandDataReceived);
                            else if (mCommandDataReceived.Type == CommandType.CAMERA_ACTION) {
                                Camera2Util.CommandData tCommand = Camera2Util.CloneCommandData(mCommandDataReceived);
                                ProcessCameraAction(tCommand);
                            }
                            else if (mCommandDataReceived.Type == CommandType.CONNECTION_ACTION)
                                ProcessConnectionCommand(mCommandDataReceived);
                        }
                    }
                    else
                    {
                        // Modes 1 and 2 read command lines and preview frames as ClientWorkThread does
                        mMessage = ReadLine().trim();
                        // Empty and busy lines only refresh DataLastReceived.
                        if (mMessage.length() < 1 || mMessage.equalsIgnoreCase("busy"))
                        {
                            DataLastReceived = System.currentTimeMillis();
                            continue;
                        }

                        // ParseCommand refills the shared object, so commands other than previews
                        // are posted as clones.
                        mCommandDataReceived = ParseCommand(mMessage);
                        if (mCommandDataReceived == null)
                            continue;
                        if (mCommandDataReceived.Type == CommandType.PREVIEW)
                        {
                            // The size before the frame is kept, so a change announced by its
                            // header triggers PreviewSizeChanged after the frame.
                            int width = Camera2Util.PreviewWidth;
                            int height = Camera2Util.PreviewHeight;
                            ProcessPreviewData(mCommandDataReceived);
                            if (width != Camera2Util.PreviewWidth || height != Camera2Util.PreviewHeight)
                                PreviewSizeChanged();
                        }
                        else if (mCommandDataReceived.Type != null)
                            sendCommandHandlerMessage(Camera2Util.CloneCommandData(mCommandDataReceived), 0);

                        DataLastReceived = System.currentTimeMillis();
                    }

                    AppShared.gDataProcessing = false;
                } catch (IOException e) {

                    // When the IOException comes from ReadLine, cancel has already run.
                    // connectionLost then posts its notices either way, and the WiFi path also
                    // clears gDataProcessing after the loop.
                    e.printStackTrace();

                    if (AppShared.gConnectionMode == AppConstants.CONNECTION_MODE_WIFI) {
                        connectionLost();
                        break;
                    }
                    connectionLost();
                    return;
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            AppShared.gDataProcessing = false;
        }

        /**
         * After the write, flush true queues MESSAGE_PREVIEW_REQUEST on mCommandHandler, delayed
         * by PreviewFrameRate milliseconds when that is positive. A failed write skips the
         * request.
         */
        public void write(byte[] buffer, int off, int len, boolean flush) {
            try {
                mmOutStream.write(buffer, off, len);
                mmOutStream.flush();

                if (flush)
                    sendCommandHandlerMessage(AppConstants.MESSAGE_PREVIEW_REQUEST, AppConstants.PreviewFrameRate, null);
            } catch (IOException e) {
            }
        }
        public void write(byte[] buffer, int off, int len) {
            try {
                mmOutStream.write(buffer, off, len);
                mmOutStream.flush();
            } catch (IOException e) {
            }
        }
        /**
         * Decodes the bytes with the platform charset, adds a trailing newline, then drops text
         * longer than 1024 characters or not starting with i, p, v or r. "ok" is dropped. 1023
         * characters plus the newline make 1024 and pass, while 1024 plus the newline make 1025
         * and are dropped.
         */
        public void write(byte[] buffer) {
            try {
                String t = new String(buffer);
                if (!t.endsWith("\n"))
                    t += "\n";

                if (t.length() > 1024)
                    return;

                if (!t.startsWith("i") && !t.startsWith("p") && !t.startsWith("v") && !t.startsWith("r"))
                    return;

                mmOutStream.write(t.getBytes());
                mmOutStream.flush();
            } catch (IOException e) {
            }
        }

        /**
         * For a socket link, the streams are closed, both directions shut down and the socket
         * closed before stopClient tears down the service. An IOException at any step skips the
         * rest, stopClient included. A stream-only link just closes its two streams.
         */
        public void cancel() {
            try {
                if (mmSocket != null)
                {
                    if (mmInStream != null)
                    {
                        mmInStream.close();
                        mmInStream = null;
                    }
                    if (mmOutStream != null)
                    {
                        mmOutStream.close();
                        mmOutStream = null;
                    }
                    if (!mmSocket.isInputShutdown())
                        mmSocket.shutdownInput();
                    if (!mmSocket.isOutputShutdown())
                        mmSocket.shutdownOutput();
                    mmSocket.close();
                    mmSocket = null;

                    stopClient();
                }
                else if (mmInStream != null)
                {
                    mmInStream.close();
                    mmInStream = null;
                    mmOutStream.close();
                    mmOutStream = null;
                }
            } catch (IOException e) {
            }
        }

        /**
         * Same routing as the server worker's, without the action-message case.
         */
        private void ProcessPreviewData(CommandData commandData)
        {
            try
            {
                if (commandData.Name == CommandName.PREVIEW_INFO && commandData.Mode == CommandMode.RESPONSE_VALUES_LIST)
                {
                    ProcessPreviewDataReceiving(commandData);
                }
                else if (commandData.Name == CommandName.PREVIEW_INFO && (commandData.Mode == CommandMode.RESPONSE_CHANGE || commandData.Mode == CommandMode.REQUEST_CHANGE))
                {
                    ProcessPreviewQualityChanged(commandData);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        private void ProcessPreviewQualityChanged(CommandData commandData)
        {
            try
            {
                sendCommandHandlerMessage(commandData, 0);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Same frame reading as ClientWorkThread's, except the loop accepts a null socket so
         * stream-only links can carry frames. The periodic newline goes through this thread's
         * filtering write(byte[]).
         */
        private void ProcessPreviewDataReceiving(CommandData commandData)
        {
            try
            {
                Camera2Util.DataProcessing = true;
                Camera2Util.PreviewDataProcessing = true;
                String[] previewInfo = commandData.Value.split("\\|");

                String dlen = Camera2Util.NullStringToEmptyString(Camera2Util.FindCameraInfoItemFromList(previewInfo, "DataLength@").split("@")[1]);
                Camera2Util.PreviewDataLength = dlen.equals("") ? 0 : Integer.parseInt(dlen);

                dlen = Camera2Util.NullStringToEmptyString(Camera2Util.FindCameraInfoItemFromList(previewInfo, "PreviewWidth@").split("@")[1]);
                Camera2Util.PreviewWidth = dlen.equals("") ? 640 : Integer.parseInt(dlen);

                dlen = Camera2Util.NullStringToEmptyString(Camera2Util.FindCameraInfoItemFromList(previewInfo, "PreviewHeight@").split("@")[1]);
                Camera2Util.PreviewHeight = dlen.equals("") ? 480 : Integer.parseInt(dlen);

                Camera2Util.PreviewData = new byte[Math.min(Camera2Util.PreviewDataLength, mBufferSize)];
                int received = 0 ;
                Camera2Util.DataProcessingStartTime = System.currentTimeMillis();
                long lastTickTime = System.currentTimeMillis();

                while (received < Camera2Util.PreviewDataLength && this.mmInStream != null && (this.mmSocket == null || this.mmSocket.isConnected()))
                {
                    if (received == Camera2Util.PreviewData.length)
                        Camera2Util.PreviewData = growPreviewBuffer(Camera2Util.PreviewData, Camera2Util.PreviewDataLength);
                    int bytes = this.mmInStream.read(Camera2Util.PreviewData, received, Camera2Util.PreviewData.length - received);
                    if (bytes < 0) {
                        throw new IOException("Data stream ended prematurely."); // stream closed before the entire data is read
                    }
                    received += bytes;

                    long elapsed = System.currentTimeMillis() - lastTickTime;
                    if (elapsed > 1000 && elapsed <= 2000) { ///Keep Alive
                        write("\n".getBytes());
                        lastTickTime = System.currentTimeMillis();
                    }
                    else if (elapsed > 2000 || !Camera2Util.PreviewDataProcessing)
                    {
                        write("\n".getBytes());
                        Camera2Util.PreviewDataProcessing = false;
                        break;
                    }
                }
            }
            catch (Exception e)
            {
                Camera2Util.PreviewDataProcessing = false;
                e.printStackTrace();
            }
            finally
            {
                if (Camera2Util.PreviewData != null && UtilGraphic.checkJpegData(Camera2Util.PreviewData, Camera2Util.PreviewDataLength)) {
                    Camera2Util.PreviewDataToProcess = Camera2Util.PreviewData;
                    PreviewReady();
                    Camera2Util.PreviewDataProcessing = false;
                }
            }
        }

        private void PreviewReady()
        {
            try
            {
                Camera2Util.PreviewImage = BitmapFactory.decodeByteArray(Camera2Util.PreviewDataToProcess, 0, Camera2Util.PreviewDataToProcess.length);

                if (PreviewReadyData == null)
                {
                    PreviewReadyData = Camera2Util.instance().GetNewCommandData();
                    PreviewReadyData.Type = CommandType.PREVIEW;
                    PreviewReadyData.Name = CommandName.PREVIEW_DATA;
                    PreviewReadyData.Mode = CommandMode.RESPONSE_CONTENTS;
                    PreviewReadyData.Value = "";
                    PreviewReadyData.CommonValue = CommonCommandValue.READY;
                }

                sendCommandHandlerMessage(PreviewReadyData, 0);
            }
            catch (Exception e)
            {
                if (Camera2Util.PreviewImage != null) {
                    if (!Camera2Util.PreviewImage.isRecycled()) {
                        Camera2Util.PreviewImage.recycle();
                    }
                    Camera2Util.PreviewImage = null;
                }
                System.gc();
                e.printStackTrace();
            }
        }

        /**
         * Posted 20 ms after the PREVIEW_DATA notice that PreviewReady already queued for an
         * accepted frame, so the receiver gets the new frame before the size-change notice.
         */
        private void PreviewSizeChanged()
        {
            try
            {
                Camera2Util.CommandData sizeChangedData = Camera2Util.instance().GetNewCommandData();

                sizeChangedData.Type = CommandType.PREVIEW;
                sizeChangedData.Name = CommandName.PREVIEW_INFO;
                sizeChangedData.Mode = CommandMode.RESPONSE_CHANGE;
                sizeChangedData.Value = "";
                sizeChangedData.CommonValue = CommonCommandValue.CHANGE;

                sendCommandHandlerMessage(sizeChangedData, 20);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * These three post their argument unchanged, like the outer methods of the same names.
         */
        private void ProcessCameraParam(CommandData commandData)
        {
            try
            {
                sendCommandHandlerMessage(commandData, 0);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        private void ProcessCameraAction(CommandData commandData)
        {
            try
            {
                sendCommandHandlerMessage(commandData, 0);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        private void ProcessConnectionCommand(CommandData commandData)
        {
            try
            {
                sendCommandHandlerMessage(commandData, 0);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Turns an IoT flag line into one command. The fields after the first are camera, video,
         * flash and snapshot as integers, optionally followed by toggle, display type and remote
         * display text. Priority runs toggle, display type, photo, video, then flash and snapshot.
         */
        private CommandData ParseCommandIot(String message)
        {
            try
            {
                String[] commandItems = message.trim().split(":");
                if (mCommandDataReceived == null)
                    mCommandDataReceived = Camera2Util.instance().GetNewCommandData();
                else
                    mCommandDataReceived.Clear();

                // Fewer than five fields, or a non-numeric one, throws after Clear, so the cleared
                // object comes back; "esp32:ready" fails at the second field.
                int mode_Camera = Integer.parseInt(commandItems[1]);
                int mode_Video = Integer.parseInt(commandItems[2]);
                int flash = Integer.parseInt(commandItems[3]);
                int snapshot = Integer.parseInt(commandItems[4]);
                int toggle = 0;
                int displayType = 0;

                if (commandItems.length > 5)
                    toggle = Integer.parseInt(commandItems[5]);

                if (commandItems.length > 6)
                    displayType = Integer.parseInt(commandItems[6]);

                String remoteDisplayType = AppShared.IotRemoteDisplayType;
                // The eighth field, when present and non-empty after trimming, updates the global
                // remote display type before any flag is checked.
                if (commandItems.length > 7) {
                    remoteDisplayType = commandItems[7].trim();
                    if (remoteDisplayType != null && remoteDisplayType.length() > 0)
                    {
                        AppShared.IotRemoteDisplayType = remoteDisplayType;
                    }
                }

                if (toggle == 1) ///Toggle Camera
                {
                    mCommandDataReceived.Type = CommandType.CAMERA_ACTION;
                    mCommandDataReceived.Name = CommandName.CAMERA_ACTION_CHANGE_CAMERA;
                    mCommandDataReceived.Mode = CommandMode.REQUEST_CHANGE;
                    mCommandDataReceived.Value = "";
                    mCommandDataReceived.CommonValue = CommonCommandValue.NONE;
                    mCommandDataReceived.Code = ResponseCode.NONE;
                }
                else if (displayType == 1) ///Toggle DisplayType
                {
                    mCommandDataReceived.Type = CommandType.CONNECTION_ACTION;
                    mCommandDataReceived.Name = CommandName.CAMERA_ACTION_REMOTE_CONNECTION;
                    mCommandDataReceived.Mode = CommandMode.REQUEST_CHANGE;
                    mCommandDataReceived.Value = "none";
                    mCommandDataReceived.CommonValue = CommonCommandValue.CHANGE;
                    mCommandDataReceived.Code = ResponseCode.NONE;
                }
                else if (mode_Camera == 1)
                {
                    // Photo mode is requested only when the camera is not already in photo mode;
                    // otherwise the cleared object is returned.
                    if (AppShared.CameraMode != AppConstants.CAMERA_MODE_PHOTO) {
                        mCommandDataReceived.Type = CommandType.CAMERA_PARAM;
                        mCommandDataReceived.Name = CommandName.PARAM_CAPTURE_MODE;
                        mCommandDataReceived.Mode = CommandMode.REQUEST_CHANGE;
                        mCommandDataReceived.Value = "photo";
                        mCommandDataReceived.CommonValue = CommonCommandValue.NONE;
                        mCommandDataReceived.Code = ResponseCode.NONE;
                    }
                }
                else if (mode_Video == 1)
                {
                    mCommandDataReceived.Type = CommandType.CAMERA_PARAM;
                    mCommandDataReceived.Name = CommandName.PARAM_CAPTURE_MODE;
                    mCommandDataReceived.Mode = CommandMode.REQUEST_CHANGE;
                    mCommandDataReceived.Value = "video";
                    mCommandDataReceived.CommonValue = CommonCommandValue.NONE;
                    mCommandDataReceived.Code = ResponseCode.NONE;
                }
                else
                {
                    // Flash values other than 0 and 1 change nothing. The global FlashMode is
                    // updated here, before the command is even posted.
                    if (flash == 1) {
                        if (AppShared.FlashMode != AppConstants.FLASH_MODE_TORCH)
                        {
                            AppShared.FlashMode = AppConstants.FLASH_MODE_TORCH;
                            mCommandDataReceived.Type = CommandType.CAMERA_PARAM;
                            mCommandDataReceived.Name = CommandName.PARAM_FLASH;
                            mCommandDataReceived.Mode = CommandMode.REQUEST_CHANGE;
                            mCommandDataReceived.Value = String.valueOf(AppShared.FlashMode);
                            mCommandDataReceived.CommonValue = CommonCommandValue.NONE;
                            mCommandDataReceived.Code = ResponseCode.NONE;
                        }
                    }
                    else if (flash == 0) {
                        if (AppShared.FlashMode != AppConstants.FLASH_MODE_AUTO)
                        {
                            AppShared.FlashMode = AppConstants.FLASH_MODE_AUTO;
                            mCommandDataReceived.Type = CommandType.CAMERA_PARAM;
                            mCommandDataReceived.Name = CommandName.PARAM_FLASH;
                            mCommandDataReceived.Mode = CommandMode.REQUEST_CHANGE;
                            mCommandDataReceived.Value = String.valueOf(AppShared.FlashMode);
                            mCommandDataReceived.CommonValue = CommonCommandValue.NONE;
                            mCommandDataReceived.Code = ResponseCode.NONE;
                        }
                    }

                    // Snapshot overwrites the same object, so "iot:0:0:1:1" records torch mode in
                    // AppShared.FlashMode but posts only the capture action.
                    if (snapshot == 1)
                    {
                        mCommandDataReceived.Type = CommandType.CAMERA_ACTION;
                        mCommandDataReceived.Name = CommandName.CAMERA_ACTION_CAPTURE;
                        mCommandDataReceived.Mode = CommandMode.REQUEST_ACTION;
                        mCommandDataReceived.Value = "none";
                        mCommandDataReceived.CommonValue = CommonCommandValue.START;
                        mCommandDataReceived.Code = ResponseCode.NONE;
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                Log.i("GetCommandTypeKey", message);
            }

            return mCommandDataReceived;
        }
    }

    /**
     * Opens a client socket off the caller's thread and hands it to connected on success.
     */
    private class ConnectThread extends Thread {
        private Socket mmSocket = null;
        private String mAddress = "";
        private int mPort = 0;

        public ConnectThread(String address, int port) {
            try {
                mAddress = address;
                mPort = port;
                TcpAddress = address;
                TcpPort = port;
            } catch (Exception ex) { }
        }

        public void run() {
            setName("ConnectThread");

            try {
                // Blocks until the connection is made or fails; on failure the failure notice is
                // posted and nothing is handed over.
                mmSocket = new Socket(mAddress, mPort);
            } catch (IOException e) {
                connectionFailed();
                try {
                    if (mmSocket != null) {
                        mmSocket.close();
                        mmSocket = null;
                    }
                } catch (IOException ignore)
                {
                }
                return;
            }

            // Reset the ConnectThread because we're done
            synchronized (WifiServiceIot.this) {
                mConnectThread = null;
            }

            AppShared.gConnectionMode = AppConstants.CONNECTION_MODE_WIFI;
            connected(mmSocket);
        }

        /**
         * Shuts down both directions and closes the socket once it exists. Before the Socket
         * constructor returns, mmSocket is null and this does nothing.
         */
        public void cancel() {
            try {
                if (mmSocket != null) {
                    if (!mmSocket.isInputShutdown())
                        mmSocket.shutdownInput();
                    if (!mmSocket.isOutputShutdown())
                        mmSocket.shutdownOutput();
                    mmSocket.close();
                    mmSocket = null;
                }
            } catch (IOException e) {
            }
        }
    }
}
