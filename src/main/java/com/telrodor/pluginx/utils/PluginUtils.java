/*
 * Reads application meta-data from the game's manifest through PackageManager. getJarid turns
 * TELRODOR_JARID into text.
 */
package com.telrodor.pluginx.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class PluginUtils {
	/**
	 * Application meta-data keys that the game declares in its manifest.
	 */
	public static final String META_JARID = "TELRODOR_JARID";
	public static final String META_SERVER = "TELRODOR_SERVER";

	/**
	 * "-1" when the game declares none.
	 */
	public static String getJarid(Context context) {
		Object jarId = getMetaData(context, META_JARID);
		// String.valueOf also covers a number: meta-data stored as Integer 7 gives "7".
		return jarId != null ? String.valueOf(jarId) : "-1";
	}

	public static Object getMetaData(Context context, String key) {
		try {
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			// metaData is null when the manifest declares none. A key that isn't declared also
			// gives null.
			return metaData != null ? metaData.get(key) : null;
		} catch (Exception e) {
			TelrodorUtils.printExceptionLog(e);
			return null;
		}
	}
}
