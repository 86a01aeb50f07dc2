/*
 * Sends caught exceptions, formatted by Log.getStackTraceString, to Logger.d under the
 * Telrodor_PluginX tag.
 */
package com.telrodor.pluginx.utils;

import android.util.Log;

import com.telrodor.pluginx.core.Logger;

public class TelrodorUtils {
	/**
	 * Logs the exception with its stack trace.
	 */
	public static void printExceptionLog(Exception e) {
		Logger.d("Telrodor_PluginX", Log.getStackTraceString(e));
	}
}
