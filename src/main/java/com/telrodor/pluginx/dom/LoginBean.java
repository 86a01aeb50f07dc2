/*
 * Gathers a login or logout report when constructed: time, root state, device and build strings,
 * Android ID, MAC, digests of the APK and signing key, and names of plugin files found under the
 * app's files directory. Construction also sets PluginService's host to "ol" when a file matching
 * the olSDK pattern was found, else to "m". After that the values are only read through getters.
 */
package com.telrodor.pluginx.dom;

import android.content.Context;
import android.provider.Settings;

import com.telrodor.pluginx.core.Logger;
import com.telrodor.pluginx.service.PluginService;
import com.telrodor.pluginx.utils.ApkValidateUtils;
import com.telrodor.pluginx.utils.ContextUtils;
import com.telrodor.pluginx.utils.PluginUtils;

import java.io.File;

public class LoginBean extends BaseBean {
	/**
	 * Instance constants, not static; one of them is stored in isRooted.
	 */
	public final int ROOT_STATE_DISABLE = 0;
	public final int ROOT_STATE_ENABLE = 1;

	private final String loginTime;
	private final int isRooted;
	private final int isLogout;
	private final int platform;
	private final String androidId;
	private final String swInfo;
	private final String device;
	private final String mac;
	private final String apk;
	private final String keystore;

	private String jarId;
	/**
	 * "-1" means no match was found; a store field becomes a comma-joined list of names, for
	 * example files a.apk and b.apk give "a.apk,b.apk" in File.list order, which is unspecified.
	 */
	private String sgPluginX = "-1";
	private String sgSDK = "-1";
	private String sgStoreSDKs = "-1";
	private String olPluginX = "-1";
	private String olSDK = "-1";
	private String olStoreSDKs = "-1";

	public LoginBean(Context context, int isLogout) {
		super(context);

		loginTime = getCurrentDateTime();
		isRooted = ContextUtils.isRootSystem() ? ROOT_STATE_ENABLE : ROOT_STATE_DISABLE;
		this.isLogout = isLogout;
		// Always 0 in this constructor.
		platform = 0;
		jarId = PluginUtils.getJarid(context);
		// Joined with '#' in the order getBoard, getDevice, getModel.
		device = ContextUtils.getBoard() + "#" + ContextUtils.getDevice()
				+ "#" + ContextUtils.getModel();
		swInfo = ContextUtils.getRelease();
		androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		mac = ContextUtils.getMac(context);
		apk = ApkValidateUtils.getApkMD5(context);
		keystore = ApkValidateUtils.getKeystoreMD5(context);

		// telrodor、olSDK info(have contain PluginX)
		initSGSDKInfo(context);
		initOLSDKInfo(context);

		// Must run after initOLSDKInfo, since it reads olSDK.
		initHost();
	}

	private void initHost() {
		// olSDK stays "-1" unless a file matched, so only a found file selects "ol".
		if (olSDK == null || "-1".equals(olSDK)) {
			PluginService.setHost("m");

			Logger.d("Telrodor_PluginX", "LoginBean.initHost() -> " + "m" + ".");
		} else {
			PluginService.setHost("ol");

			Logger.d("Telrodor_PluginX", "LoginBean.initHost() -> " + "ol" + ".");
		}
	}

	/**
	 * Scans files/telrodor; when several names match a pattern, the last one in listing order
	 * wins.
	 */
	private void initSGSDKInfo(Context context) {
		String rootPath = context.getFilesDir().getAbsolutePath() + File.separator + "telrodor";
		File libTelrodor = new File(rootPath);
		if (libTelrodor.exists() && libTelrodor.list() != null) {
			for (String fileName : libTelrodor.list()) {
				if (fileName.startsWith("Telrodor") && fileName.endsWith(".apk")) {
					sgSDK = fileName;
				}

				if (fileName.startsWith("PluginX") && fileName.endsWith(".apk")) {
					sgPluginX = fileName;
				}
			}
		}

		File libTelrodorStore = new File(rootPath + File.separator + "store");
		if (libTelrodorStore.exists() && libTelrodorStore.list() != null) {
			for (String fileName : libTelrodorStore.list()) {
				// The first name replaces "-1"; each later name is appended after a comma.
				if (!"-1".equals(sgStoreSDKs)) {
					sgStoreSDKs += "," + fileName;
				} else {
					sgStoreSDKs = fileName;
				}
			}
		}
	}

	/**
	 * Same scan as initSGSDKInfo, but under the folder named "o" plus sdkSuffix, matching names
	 * that start with "O" plus sdkSuffix or "OlPluginX" and end in ".EN".
	 */
	private void initOLSDKInfo(Context context) {
		String sdkSuffix = "f" + "fl" + "ine";
		String rootPath = context.getFilesDir().getAbsolutePath() + File.separator + "o" + sdkSuffix;
		File file = new File(rootPath);
		if (file.exists() && file.list() != null) {
			for (String fileName : file.list()) {
				if (fileName.startsWith("O" + sdkSuffix) && fileName.endsWith(".EN")) {
					olSDK = fileName;
				}

				if (fileName.startsWith("OlPluginX") && fileName.endsWith(".EN")) {
					olPluginX = fileName;
				}
			}
		}

		File fileStore = new File(rootPath + File.separator + "store");
		if (fileStore.exists() && fileStore.list() != null) {
			for (String fileName : fileStore.list()) {
				if (!"-1".equals(olStoreSDKs)) {
					olStoreSDKs += "," + fileName;
				} else {
					olStoreSDKs = fileName;
				}
			}
		}
	}

	public String getLoginTime() {
		return loginTime;
	}

	public int getIsRooted() {
		return isRooted;
	}

	public int getIsLogout() {
		return isLogout;
	}

	public int getPlatform() {
		return platform;
	}

	public String getJarId() {
		return jarId;
	}

	public String getSgPluginX() {
		return sgPluginX;
	}

	public String getSgSDK() {
		return sgSDK;
	}

	public String getSgStoreSDKs() {
		return sgStoreSDKs;
	}

	public String getOlPluginX() {
		return olPluginX;
	}

	public String getOlSDK() {
		return olSDK;
	}

	public String getOlStoreSDKs() {
		return olStoreSDKs;
	}

	public String getDevice() {
		return device;
	}

	public String getSwInfo() {
		return swInfo;
	}

	public String getAndroidId() {
		return androidId;
	}

	public String getMac() {
		return mac;
	}

	public String getApk() {
		return apk;
	}

	public String getKeystore() {
		return keystore;
	}
}
