/*
 * Sends the library's requests through post. post turns a bean's public no-argument getters into a
 * form-encoded POST to the TELRODOR_SERVER meta-data URL plus host and action, and returns the
 * reply body or null. Login and marketing-page replies are written into the app's files folder by
 * writeFile. Charge replies go back to the caller, and a failed send is counted through
 * handlerCharge4Database in ChargeDao. The static host is shared by every request.
 */
package com.telrodor.pluginx.service;

import android.content.Context;

import com.telrodor.pluginx.controller.PluginController;
import com.telrodor.pluginx.core.Logger;
import com.telrodor.pluginx.dao.ChargeDao;
import com.telrodor.pluginx.dom.BaseBean;
import com.telrodor.pluginx.dom.CdKeyBean;
import com.telrodor.pluginx.dom.ChargeBean;
import com.telrodor.pluginx.dom.LoginBean;
import com.telrodor.pluginx.dom.MarketingPageBean;
import com.telrodor.pluginx.utils.PluginUtils;
import com.telrodor.pluginx.utils.TelrodorUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Requests to the library's server: a form-encoded POST of the bean's fields, by their getter
 * names, to {server}/{host}/{action}; the server is the game's TELRODOR_SERVER meta-data.
 */
public class PluginService {
	/**
	 * A charge is dealt with (deleted) after this many failed sends.
	 */
	public static final int CHARGE_MAX_COUNT = 3;

	/**
	 * The second path segment of every request URL; by default a charge goes to {server}/m/charge.
	 */
	private static String host = "m";

	public static void setHost(String host) {
		PluginService.host = host;
	}

	/**
	 * The reply of a login (not of a logout) is kept as files/loginReturn.properties.
	 */
	public static boolean getLoginHttpClient(LoginBean loginBean, Context context) {
		String loginReturn = post(context, "login", loginBean);
		// A logout reply only counts as success and is never written, so this method neither
		// replaces nor removes an earlier login's file.
		if (loginReturn != null && loginBean.getIsLogout() == PluginController.IS_LOGIN) {
			return writeFile(context, "loginReturn.properties", loginReturn);
		}
		return loginReturn != null;
	}

	/**
	 * Without isResult the reply is kept as files/marketingPage.properties; with it, the reply is
	 * one integer handed to PluginController.setMarketingPageResult.
	 */
	public static boolean getMarketingPageHttpClient(MarketingPageBean marketingPageBean, Context context,
			boolean isResult) {
		String marketingPageReturn = post(context, "marketingPage", marketingPageBean);
		if (marketingPageReturn == null) {
			return false;
		}
		if (!isResult) {
			return writeFile(context, "marketingPage.properties", marketingPageReturn);
		}
		try {
			// trim drops a trailing newline, so "3\n" parses as 3. Any other text is logged and
			// gives false without calling the controller.
			PluginController.setMarketingPageResult(marketingPageBean, Integer.parseInt(marketingPageReturn.trim()));
			return true;
		} catch (NumberFormatException e) {
			TelrodorUtils.printExceptionLog(e);
			return false;
		}
	}

	/**
	 * Copies only the order fields; id and chargeTime stay as they were.
	 */
	public static void handlerData(ChargeBean chargeBean, String orderId, String orderCode, String tradeId,
			Integer returnCode, String extendParam) {
		chargeBean.setOrderId(orderId);
		chargeBean.setOrderCode(orderCode);
		chargeBean.setTradeId(tradeId);
		chargeBean.setReturnCode(returnCode);
		chargeBean.setExtendParam(extendParam);
	}

	/**
	 * The server's reply, "1" when it took the charge; "-1" when no reply came.
	 */
	public static String getChargeHttpClient(ChargeBean chargeBean, Context context) {
		String chargeReturn = post(context, "charge", chargeBean);
		// Any reply is passed on trimmed, whatever its text; only a failed request becomes "-1".
		return chargeReturn != null ? chargeReturn.trim() : "-1";
	}

	/**
	 * Counts a failed send. True (dealt with, deleted) at CHARGE_MAX_COUNT, else false (retry).
	 */
	public static boolean handlerCharge4Database(ChargeBean chargeBean, ChargeDao chargeDao) {
		// The count is raised before it is read. With CHARGE_MAX_COUNT 3, the first two failures
		// return false, and the third deletes the row and returns true. An id that is not in the
		// table gives count 0 and false.
		int count = chargeDao.addChargeCount(chargeBean.getId());
		Logger.d("Telrodor_PluginX", "PluginService.handlerCharge4Database -> "
				+ "id：" + chargeBean.getId() + "，count：" + count);
		if (count >= CHARGE_MAX_COUNT) {
			chargeDao.deleteChargeById(chargeBean.getId());
			return true;
		}
		return false;
	}

	/**
	 * The cd-key's type that the server answers, null when no answer comes.
	 */
	public static Integer useCdKeyHttpClient(Context context, CdKeyBean cdKeyBean) {
		String cdKeyReturn = post(context, "cdKey", cdKeyBean);
		try {
			// "5\n" gives 5; a non-numeric reply is logged and gives null, the same as no reply.
			return cdKeyReturn != null ? Integer.valueOf(cdKeyReturn.trim()) : null;
		} catch (NumberFormatException e) {
			TelrodorUtils.printExceptionLog(e);
			return null;
		}
	}

	/**
	 * The reply body, null when the request fails. Fields whose value is null are left out.
	 */
	private static String post(Context context, String action, BaseBean bean) {
		try {
			StringBuilder form = new StringBuilder();
			// getMethods lists public methods only, inherited ones included, so BaseBean's
			// getPackageName is sent and the protected getCurrentDateTime is not. Their order is
			// not fixed, so the order of fields in the body can vary.
			for (Method method : bean.getClass().getMethods()) {
				String name = method.getName();
				// Any other public no-argument method starting with "get" becomes a field whose
				// name lowercases the fourth letter: getOrderId gives orderId, getIsLogout gives
				// isLogout.
				if (!name.startsWith("get") || name.equals("getClass") || method.getParameterTypes().length > 0) {
					continue;
				}
				Object value = method.invoke(bean);
				if (value != null) {
					form.append(form.length() > 0 ? "&" : "")
							.append(Character.toLowerCase(name.charAt(3))).append(name.substring(4)).append('=')
							.append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
				}
			}

			// Without TELRODOR_SERVER, getMetaData gives null and the URL begins with "null",
			// which new URL rejects; the catch below logs it and returns null.
			URL url = new URL(PluginUtils.getMetaData(context, PluginUtils.META_SERVER) + "/" + host + "/" + action);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			// HttpURLConnection refuses getOutputStream unless doOutput is set first.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			}
			// Any status other than 200, other 2xx codes included, counts as failure.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Logger.d("Telrodor_PluginX", "PluginService.post -> " + url + "：" + connection.getResponseCode());
				return null;
			}
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int length;
				// Reads to the end in 1 KB chunks and decodes once at the end, so a UTF-8
				// character split across two chunks stays whole.
				while ((length = in.read(buffer)) != -1) {
					body.write(buffer, 0, length);
				}
				return body.toString("UTF-8");
			}
		} catch (Exception e) {
			TelrodorUtils.printExceptionLog(e);
			return null;
		}
	}

	/**
	 * Written whole under another name first, so that a reader never sees half a file.
	 */
	private static boolean writeFile(Context context, String fileName, String content) {
		// The stream truncates, so a .tmp left over from an earlier failed write is overwritten.
		File file = new File(context.getFilesDir(), fileName + ".tmp");
		try (FileOutputStream fos = new FileOutputStream(file)) {
			fos.write(content.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			TelrodorUtils.printExceptionLog(e);
			return false;
		}
		// renameTo reports failure as false rather than throwing; that value becomes the method's
		// result, and on failure the .tmp file stays behind.
		return file.renameTo(new File(context.getFilesDir(), fileName));
	}
}
