/*
 * Computes MD5 fingerprints of the installed app, one of the APK file at getPackageCodePath and
 * one of its first signing certificate. Both are given as lowercase hex, and both are "-1" on any
 * failure.
 */
package com.telrodor.pluginx.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class ApkValidateUtils {
	/**
	 * MD5 of the app's own APK file, "-1" where there is none.
	 */
	public static String getApkMD5(Context context) {
		// Streams the file through the digest in 8 KB chunks, so the APK is never held in memory
		// whole.
		try (InputStream in = new FileInputStream(context.getPackageCodePath())) {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int length;
			while ((length = in.read(buffer)) != -1) {
				messageDigest.update(buffer, 0, length);
			}
			return toHex(messageDigest.digest());
		} catch (Exception e) {
			TelrodorUtils.printExceptionLog(e);
			return "-1";
		}
	}

	/**
	 * MD5 of the app's first signing certificate, "-1" where there is none.
	 */
	public static String getKeystoreMD5(Context context) {
		try {
			Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES).signatures;
			// A null or empty signature array falls through to "-1" without logging anything.
			if (signatures != null && signatures.length > 0) {
				return toHex(MessageDigest.getInstance("MD5").digest(signatures[0].toByteArray()));
			}
		} catch (Exception e) {
			TelrodorUtils.printExceptionLog(e);
		}
		return "-1";
	}

	private static String toHex(byte[] digest) {
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			// %02x gives two digits per byte and treats the byte as unsigned: -1 gives "ff" and 10
			// gives "0a", so an MD5 is always 32 characters.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
