package com.evdavan.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.net.InetSocketAddress;

/**
 * Network state, the proxy of the current network, and the wifi lock that is held while an account
 * is logged in and the power lock is on.
 */
public class NetworkUtil {

	private static NetworkUtil instance;

	private Context context;
	private WifiManager.WifiLock wifiLock;
	private boolean powerLockEnabled;
	private boolean loggedIn;

	public static synchronized NetworkUtil getInstance(Context context) {
		if (instance == null) {
			instance = new NetworkUtil();
		}
		instance.context = context.getApplicationContext();
		return instance;
	}

	private NetworkInfo getActiveNetwork() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public boolean isNetworkAvailable() {
		return isConnected(false);
	}

	/**
	 * Same as isConnected(true): the user is told when there is no network.
	 */
	public boolean checkNetwork() {
		return isConnected(true);
	}

	public boolean isConnected(boolean showTips) {
		NetworkInfo info = getActiveNetwork();
		boolean connected = info != null && info.isConnected();
		if (!connected && showTips) {
			ToastUtil.show(context, ResourceUtils.getString(context, "lib_login_network_error"));
		}
		return connected;
	}

	/**
	 * 1 for wifi, 0 for a mobile network, -1 when there is no network.
	 */
	public int getNetworkType() {
		NetworkInfo info = getActiveNetwork();
		if (info == null || !info.isConnected()) {
			return -1;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 0;
	}

	/**
	 * The HTTP proxy set for the system, or null.
	 */
	@SuppressWarnings("deprecation")
	public InetSocketAddress getProxyAddress() {
		String host = android.net.Proxy.getHost(context);
		int port = android.net.Proxy.getPort(context);
		if (TextUtils.isEmpty(host) || port <= 0) {
			return null;
		}
		return new InetSocketAddress(host, port);
	}

	public synchronized void onLogin() {
		loggedIn = true;
		updateWifiLock();
	}

	public synchronized void onLogout() {
		loggedIn = false;
		updateWifiLock();
	}

	public synchronized void setPowerLock(boolean enabled) {
		powerLockEnabled = enabled;
		updateWifiLock();
	}

	private void updateWifiLock() {
		if (powerLockEnabled && loggedIn) {
			if (wifiLock == null) {
				WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				if (wm == null) {
					return;
				}
				wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "evdavan");
				wifiLock.setReferenceCounted(false);
			}
			wifiLock.acquire();
		} else if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
		}
	}
}
