/*
 * Static helpers that report Wi-Fi and network state, pick a local port that is free for both TCP
 * and UDP, and keep the app-wide Bluetooth connection list held in AppShared. The Bluetooth
 * methods all read and write AppShared.gBluetoothAdapter and AppShared.gBluetoothList, creating
 * them lazily. InitBluetoothService or AddBluetoothConnection creates the list, lookups and
 * removals match devices by name ignoring case, and ClearBluetoothServiceList stops and drops
 * every entry. GetSocketFreePort caches its chosen port in a static field, so repeated calls
 * return the same port while it stays bindable.
 */
package com.velleren.cameraremotebluetooth.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ListView;

import com.velleren.cameraremotebluetooth.bluetooth.BluetoothServiceSync;
import com.velleren.cameraremotebluetooth.classes.AppShared;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.ArrayList;

public class UtilNetwork {

	/**
	 * IsPortAvailable rejects any port outside 8100 to 65535, so 8080 throws instead of returning
	 * false.
	 */
	private static final int MIN_PORT_NUMBER = 8100;
	private static final int MAX_PORT_NUMBER = 65535;
	/**
	 * Port cached by GetSocketFreePort; 0 means no port has been chosen yet.
	 */
	private static int mFreePort;

	//**********************************************************************************************
	// Public Static Get Methods - Wifi
	//**********************************************************************************************

    @SuppressWarnings("unused")
	public static boolean IsOnline(Context presContext) {
    	try {
            final ConnectivityManager connectivityManager = (ConnectivityManager) presContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
            return netInfo != null && netInfo.isConnected();
		}
    	catch(Exception e) {
    		e.printStackTrace();
    		return false;
    		}
        }
	
    @SuppressWarnings("unused")
	public static boolean IsWifiAvailable(Context presContext) {
		boolean pboolRet = false;
    	try {
        	final ConnectivityManager connectivityManager = (ConnectivityManager) presContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Any exception here, such as a missing Wi-Fi network info, falls to the catch and
            // leaves the result false.
            final State wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
        	// CONNECTING counts as available, so this can return true before the link is usable.
        	if(wifi == State.CONNECTED || wifi == State.CONNECTING) {
        		pboolRet = true;
        	}
		}
    	catch(Exception e) {
    		e.printStackTrace();
    		}
		return pboolRet;
        }   	
    
    @SuppressWarnings("unused")
	public static boolean IsWifiEnabled(Context presContext) {
		boolean pboolRet = false;
    	try {
        	final WifiManager wifiManager = (WifiManager) presContext.getSystemService(Context.WIFI_SERVICE);
			pboolRet = wifiManager.isWifiEnabled();
		}
    	catch(Exception e) {
    		e.printStackTrace();
    		}
		return pboolRet;
    	}
	
	public static boolean IsWifiOnAndConnected(Context presContext) {
	    WifiManager wifiManager = (WifiManager) presContext.getSystemService(Context.WIFI_SERVICE);
	    // Wi-Fi can be enabled but not joined to a network; the network id check separates those
	    // cases.
	    if (wifiManager.isWifiEnabled()) {
	        WifiInfo wifiInfo = wifiManager.getConnectionInfo();	        
	        if(wifiInfo.getNetworkId() == WifiConfiguration.INVALID_NETWORK_ID) {
	            return false;
	            }
	        return true;
	    	} 
	    else {
	        return false;
	    	}     
		}

    public static String GetWifiIpAddress2(Context presContext) {
    	String pStrRet = "127.0.0.1";
    	try {
	    	WifiManager pWifiManager = (WifiManager) presContext.getSystemService(Context.WIFI_SERVICE);
	    	WifiInfo pWifiInfo = pWifiManager.getConnectionInfo();
	    	int ipAddress = pWifiInfo.getIpAddress();
	        pStrRet = Formatter.formatIpAddress(ipAddress);
    		}
    	catch(Exception e) {
    		e.printStackTrace();
    		}
    	return pStrRet;
    	}

    @SuppressWarnings("resource")
	public static int GetSocketFreePort() {
    	try {
            // Binding to port 0 lets the system pick a free ephemeral port; this socket only
            // supplies a candidate and is closed below.
            ServerSocket ss = new ServerSocket(0);
            // The first call takes the system port; later calls keep the cached port unless it can
            // no longer be bound by both TCP and UDP.
            if(mFreePort == 0) {
            	mFreePort = ss.getLocalPort();            	
            	}
            else if(IsPortAvailable(mFreePort)==false) {
            	mFreePort = ss.getLocalPort();
            	}
            ss.close();        
    		}
    	catch(Exception e) {
    		e.printStackTrace();
    		}
    	return mFreePort;
        }    
    
    @SuppressWarnings("resource")
	public static boolean IsPortAvailable(int port) {

        if (port < MIN_PORT_NUMBER || port > MAX_PORT_NUMBER) {
            throw new IllegalArgumentException("Invalid start port: " + port);
        }

        // The port counts as free only if both a TCP and a UDP socket can bind to it
        ServerSocket ss = null;
        DatagramSocket ds = null;
        try {
            ss = new ServerSocket(port);
            ss.setReuseAddress(true);
            ds = new DatagramSocket(port);
            ds.setReuseAddress(true);
            // The finally block still closes both sockets, so a true result means the port was
            // bindable at that moment, not that it is reserved.
            return true;
        } catch (IOException e) {
        } finally {
            if (ds != null) {
                ds.close();
            }

    		if (ss != null) {
				try {
					ss.close();
				} catch (IOException e) {
					/* should not be thrown */
				}
			}
		}

        return false;
    	}    	
    
	//**********************************************************************************************
	// Public - Bluetooth
	//**********************************************************************************************
    
    public static boolean InitBluetoothService() {
    	// True once the list is prepared for an adapter.
    	boolean pBoolRet = false;
    	try {
			if(AppShared.gBluetoothAdapter==null) {
		    	// The adapter is fetched once and kept in AppShared; it stays null on a device
		    	// without Bluetooth.
		    	AppShared.gBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				}
			if(AppShared.gBluetoothAdapter!=null) {
				InitBluetoothServiceList();
				pBoolRet = true;
				}
			else {
				// With no adapter, any connections already in the list are stopped and dropped
				// rather than left running.
				ClearBluetoothServiceList();
				pBoolRet = false;
				}
			}
    	catch(Exception e) {
    		e.printStackTrace();
    		}
		return pBoolRet;    	
		}

    public static boolean IsBluetoothAvailable() {
    	boolean pBoolRet = false;
    	try {
			if(AppShared.gBluetoothAdapter==null) {
		    	AppShared.gBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				}
			if(AppShared.gBluetoothAdapter!=null) {
				pBoolRet = true;
				}
			else {
				pBoolRet = false;
				}
			}
    	catch(Exception e) {
    		}
		return pBoolRet;    	
		}
    
    public static void InitBluetoothServiceList() {
    	if(AppShared.gBluetoothList==null) {
    		AppShared.gBluetoothList = new ArrayList<BluetoothServiceSync>();
    		}
    	}
    
    public static void ClearBluetoothServiceList() {
    	if(AppShared.gBluetoothList!=null &&
    	   AppShared.gBluetoothList.size()>0) {
    		// Each connection is stopped before the list is cleared so none keeps running after
    		// its reference is gone.
    		for (BluetoothServiceSync pDevice : AppShared.gBluetoothList) {
    			pDevice.stop();
			}
    		AppShared.gBluetoothList.clear();
    		}
    	}
    
    public static void PauseAllBluetoothCameras() {
    	if(AppShared.gBluetoothList!=null &&
    	   AppShared.gBluetoothList.size()>0) {
    		for (BluetoothServiceSync pDevice : AppShared.gBluetoothList) {
			}
    		}
    	}
    
    public static void RefreshAllBluetoothCameras() {
    	if(AppShared.gBluetoothList!=null &&
    	   AppShared.gBluetoothList.size()>0) {
    		for (BluetoothServiceSync pDevice : AppShared.gBluetoothList) {
			}
    		}
    	}
    
    public static void StopAllBluetoothCameras() {
    	if(AppShared.gBluetoothList!=null &&
    	   AppShared.gBluetoothList.size()>0) {
    		for (BluetoothServiceSync pDevice : AppShared.gBluetoothList) {
			}
    		}
    	}

    public static BluetoothServiceSync GetBluetoothConnection(String deviceName) {
    	if(AppShared.gBluetoothList!=null &&
    	   AppShared.gBluetoothList.size()>0) {
    		for (BluetoothServiceSync pDevice : AppShared.gBluetoothList) {
    			// Matching ignores case and returns the first hit, so with entries "Cam" and "CAM"
    			// only the earlier one is ever found.
    			if(pDevice.DeviceName.equalsIgnoreCase(deviceName)) {
    				return pDevice;
    				}
			}
    		return null;
    		}
    	else {
    		return null;
    		}
    	}
    
    /**
     * Creates the list on first use; duplicates are not checked, so adding the same connection
     * twice stores it twice.
     */
    public static boolean AddBluetoothConnection(BluetoothServiceSync pRemoteDevice) {
    	boolean pBoolRet = false;
    	if(AppShared.gBluetoothList==null) {
    		InitBluetoothServiceList();
    		}
    	pBoolRet = AppShared.gBluetoothList.add(pRemoteDevice);
    	return pBoolRet;
    	}
    
    public static void RemoveBluetoothConnection(String deviceName) {
    	if(AppShared.gBluetoothList!=null &&
    	   AppShared.gBluetoothList.size()>0) {
    		for (BluetoothServiceSync pDevice : AppShared.gBluetoothList) {
    			if(pDevice.DeviceName.equalsIgnoreCase(deviceName)) {
    				// The method returns right after removing, so the for-each loop never advances
    				// over the changed list; only the first name match is removed.
    				AppShared.gBluetoothList.remove(pDevice);
    	    		return;
    				}
    			}
    		}
    	}
    
    public static void RemoveBluetoothConnection(BluetoothServiceSync pRemoteDevice) {
    	if(AppShared.gBluetoothList!=null &&
    	   AppShared.gBluetoothList.size()>0) {
    		AppShared.gBluetoothList.remove(pRemoteDevice);
    		}
    	}
    
    public static void RemoveBluetoothConnectionFromListView(ListView presListView, BluetoothServiceSync pRemoteDevice) {
    	if(AppShared.gBluetoothList!=null &&
    	   AppShared.gBluetoothList.size()>0) {
    		int pCount = presListView.getChildCount();
    		if(pCount>0) {
    			for (int i=0; i<pCount; i++) {
					View pView = presListView.getChildAt(i);
					// Each child view is matched by its toString() text against the device name,
					// and only the first matching child is removed.
					if(pView.toString().equalsIgnoreCase(pRemoteDevice.DeviceName)) {
						presListView.removeViewAt(i);
						break;
						}
					}
    			// The connection is removed from the shared list only when the ListView has at
    			// least one child; with an empty view the list is left unchanged.
    			AppShared.gBluetoothList.remove(pRemoteDevice);
    			}
    		}
    	}
    }
