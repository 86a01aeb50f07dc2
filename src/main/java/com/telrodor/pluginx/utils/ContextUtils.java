/*
 * Gathers device facts for requests: an su check over fixed folders, the Build board, device,
 * model and release strings, and the Wi-Fi MAC address, which is "-1" when it can't be had.
 */
package com.telrodor.pluginx.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.io.File;

public class ContextUtils {
	private static final String[] SU_PATHS = {"/system/bin/", "/system/xbin/", "/system/sbin/",
			"/sbin/", "/vendor/bin/", "/su/bin/"};

	/**
	 * True when an su binary is found in the usual system folders.
	 */
	public static boolean isRootSystem() {
		for (String path : SU_PATHS) {
			// Each folder already ends in "/", so this checks paths such as /system/bin/su. Only
			// existence is tested, not whether the file runs.
			if (new File(path + "su").exists()) {
				return true;
			}
		}
		return false;
	}

	public static String getBoard() {
		return Build.BOARD;
	}

	public static String getDevice() {
		return Build.DEVICE;
	}

	public static String getModel() {
		return Build.MODEL;
	}

	public static String getRelease() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * "-1" when there is no connection info.
	 */
	public static String getMac(Context context) {
		try {
			WifiManager wifiManager = (WifiManager) context.getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			// A null service or connection info is caught or skipped here; both end in "-1", and
			// only a thrown exception is logged.
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null && wifiInfo.getMacAddress() != null) {
				return wifiInfo.getMacAddress();
			}
		} catch (Exception e) {
			TelrodorUtils.printExceptionLog(e);
		}
		return "-1";
	}
}
