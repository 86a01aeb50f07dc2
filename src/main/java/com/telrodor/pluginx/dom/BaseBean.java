/*
 * Base for request beans: it captures the application's package name once, at construction, and
 * formats the current local time for subclasses.
 */
package com.telrodor.pluginx.dom;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parent of every bean: the game's package name is sent with every request.
 */
public class BaseBean {
	private final String packageName;

	public BaseBean(Context context) {
		packageName = context.getPackageName();
	}

	public String getPackageName() {
		return packageName;
	}

	/**
	 * Not public, so that PluginService does not send it as a field.
	 */
	protected String getCurrentDateTime() {
		// A new formatter on each call, in the device's default time zone; Locale.US keeps the
		// digits Western.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}
}
