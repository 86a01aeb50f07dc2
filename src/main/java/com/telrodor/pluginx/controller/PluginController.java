/*
 * Singleton controller that sends login/logout, charge, marketing-page and cd-key requests to the
 * server on background threads through PluginService. A charge is first saved through ChargeDao,
 * then sent by a Timer task. The main-thread handler deletes it on success or retries it with a
 * growing delay, and after each finished charge it loads the next stored one; when none remain,
 * the timer is cancelled and cleared. getInstance must run before the static loginout and charge
 * methods, which use the stored instance, context and DAO. The marketing-page result query and the
 * cd-key query block the caller for up to ten seconds, polling a volatile field that a reply fills
 * only if it belongs to the latest request.
 */
package com.telrodor.pluginx.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.telrodor.pluginx.core.Logger;
import com.telrodor.pluginx.dao.ChargeDao;
import com.telrodor.pluginx.dom.CdKeyBean;
import com.telrodor.pluginx.dom.ChargeBean;
import com.telrodor.pluginx.dom.LoginBean;
import com.telrodor.pluginx.dom.MarketingPageBean;
import com.telrodor.pluginx.service.PluginService;
import com.telrodor.pluginx.utils.TelrodorUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

public class PluginController {
	public static final int IS_LOGIN = 0;
	public static final int IS_LOGOUT = 1;

	private static PluginController pluginController = null;
	private static Context context;
	private static ChargeDao chargeDao;
	private static Handler callback;
	private Timer timer;
	/**
	 * Multiplier for the retry delay of a failing charge: the delay is loopCount times 10 s, and
	 * the count is reset to 1 once a charge is finished so the next charge starts again at 10 s.
	 */
	private int loopCount = 1;

	private static final int MARKET_PAGE = 0;
	/**
	 * Volatile so the polling loops in getMarketingPage2Result and useCdKey see values written by
	 * worker threads; null means no reply has arrived yet.
	 */
	private static volatile Integer marketingPageResult = null;
	private static volatile Integer useCdKeyType = null;
	/**
	 * The latest request objects; replies are matched against them by reference identity, so an
	 * equal but different bean does not match.
	 */
	private static MarketingPageBean marketingPageRequest = null;
	private static CdKeyBean useCdKeyRequest = null;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ChargeBean chargeBean = null;

			switch (msg.what) {
				// 200 is posted when the server answered "1": the stored row is deleted before
				// handleUnfinishedNextCharge reads the first stored charge again.
				case 200:
					chargeBean = (ChargeBean) msg.obj;

					// delete charge(database)
					chargeDao.deleteChargeById(chargeBean.getId());
					loopCount = 1;

					// handle unfinished next charge
					handleUnfinishedNextCharge();
					break;
				// 300 covers every other reply; handlerCharge4Database decides whether the charge
				// is done with anyway, and only when it returns false is the same charge
				// rescheduled.
				case 300:
					chargeBean = (ChargeBean) msg.obj;

					// handler charge(database)
					boolean isHandler = PluginService.handlerCharge4Database(chargeBean,
							chargeDao);
					if (!isHandler) {
						// retry with a growing delay
						timer.schedule(new ChargeTimerTask(chargeBean), loopCount++ * 10 * 1000);
					} else {
						loopCount = 1;

						// handle unfinished next charge
						handleUnfinishedNextCharge();
					}
					break;
				default:
					break;
			}
		}
	};

	private class ChargeTimerTask extends TimerTask {
		private ChargeBean chargeBean;

		ChargeTimerTask(ChargeBean chargeBean) {
			this.chargeBean = chargeBean;
		}

		@Override
		public void run() {
			// Runs on the Timer thread with a blocking HTTP call; only the exact string "1" counts
			// as success, and the outcome is posted to handler so database work and scheduling of
			// the next charge happen on the handler's thread.
			String chargeReturn = PluginService.getChargeHttpClient(chargeBean, context);
			Logger.d("Telrodor_PluginX", "PluginController.ChargeTimerTask -> "
					+ "orderId：" + chargeBean.getOrderId()
					+ "，orderCode：" + chargeBean.getOrderCode()
					+ "，tradeId：" + chargeBean.getTradeId()
					+ "，returnCode：" + chargeBean.getReturnCode()
					+ "，return：" + chargeReturn);

			Message msg = new Message();
			if (chargeReturn.equals("1")) {
				msg.what = 200;
			} else {
				msg.what = 300;
			}
			msg.obj = chargeBean;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Sends one login or logout report; the result is only logged, with no retry.
	 */
	private class LoginRunnable implements Runnable {
		private LoginBean loginBean;

		LoginRunnable(LoginBean loginBean) {
			this.loginBean = loginBean;
		}

		@Override
		public void run() {
			boolean loginReturn = PluginService.getLoginHttpClient(loginBean, context);
			Logger.d("Telrodor_PluginX", "PluginController.LoginRunnable -> "
					+ "isLogout：" + (loginBean.getIsLogout() == IS_LOGOUT) + "，"
					+ "return：" + loginReturn);
		}
	}

	/**
	 * isResult false is the plain marketing-page report sent at login; true is the per-item result
	 * query from getMarketingPage2Result, and the flag is passed on to PluginService.
	 */
	private class MarketingPageRunnable implements Runnable {
		private MarketingPageBean marketingPageBean;
		private boolean isResult;

		MarketingPageRunnable(MarketingPageBean marketingPageBean, boolean isResult) {
			this.marketingPageBean = marketingPageBean;
			this.isResult = isResult;
		}

		@Override
		public void run() {
			boolean marketingPageReturn = PluginService.getMarketingPageHttpClient(marketingPageBean, context, isResult);
			if (isResult) {
				Logger.d("Telrodor_PluginX", "PluginController.MarketingPageResultRunnable -> return：" + marketingPageReturn);
			} else {
				Logger.d("Telrodor_PluginX", "PluginController.MarketingPageRunnable -> return：" + marketingPageReturn);
			}
		}
	}

	private PluginController() {

	}

	public static Handler getCallback() {
		return callback;
	}

	/**
	 * The first call wins: context and chargeDao are set once, and later calls return the existing
	 * instance and ignore their context argument.
	 */
	public static PluginController getInstance(Context context) {
		if (pluginController == null) {
			pluginController = new PluginController();
			PluginController.context = context;
			chargeDao = new ChargeDao(PluginController.context);
		}
		return pluginController;
	}

	/**
	 * Replaces the callback handler on every call, even when the instance already exists;
	 * getCallback hands it out.
	 */
	public static PluginController getInstance(Context context, Handler handler) {
		callback = handler;
		return getInstance(context);
	}

	/**
	 * Dereferences the stored instance, so getInstance must come first; any exception, including a
	 * NullPointerException before that, is logged and swallowed.
	 */
	public static void loginout(int isLogout) {
		try {
			pluginController.loginoutOwn(isLogout);
		} catch (Exception e) {
			TelrodorUtils.printExceptionLog(e);
		}
	}

	/**
	 * The login/logout report is always sent; the marketing-page report and the draining of stored
	 * charges happen only for IS_LOGIN, and a drain that already owns a timer is not restarted.
	 */
	private void loginoutOwn(int isLogout) {
		try {
			// login / logout
			LoginBean loginBean = new LoginBean(context, isLogout);
			new Thread(new LoginRunnable(loginBean), "LoginThread").start();

			if (isLogout == IS_LOGIN) {
				// marketing page
				MarketingPageBean marketingPageBean = new MarketingPageBean(context);
				new Thread(new MarketingPageRunnable(marketingPageBean, false), "MarketingPageThread").start();
			}

			// handle unfinished charge
			if (isLogout == IS_LOGIN && timer == null) {
				timer = new Timer();
				handleUnfinishedNextCharge();
			}
		} catch (Exception e) {
			TelrodorUtils.printExceptionLog(e);
		}
	}

	public static void charge(String orderId, String orderCode, String tradeId, Integer returnCode) {
		try {
			pluginController.chargeOwn(orderId, orderCode, tradeId, returnCode, null);
		} catch (Exception e) {
			TelrodorUtils.printExceptionLog(e);
		}
	}

	public static void charge(String orderId, String orderCode, String tradeId, Integer returnCode, String extendParam) {
		try {
			pluginController.chargeOwn(orderId, orderCode, tradeId, returnCode, extendParam);
		} catch (Exception e) {
			TelrodorUtils.printExceptionLog(e);
		}
	}

	/**
	 * The charge is stored before any send so it survives a failed attempt; its id is the current
	 * time in milliseconds as a string.
	 */
	private void chargeOwn(String orderId, String orderCode, String tradeId, Integer returnCode, String extendParam) {
		try {
			// save charge
			ChargeBean chargeBean = new ChargeBean(context);
			PluginService.handlerData(chargeBean, orderId, orderCode, tradeId, returnCode, extendParam);
			chargeBean.setId(String.valueOf(System.currentTimeMillis()));
			chargeDao.saveCharge2Database(chargeBean);

			// save charge ok -> send charge
			if (timer == null) {
				timer = new Timer();
				timer.schedule(new ChargeTimerTask(chargeBean), 1 * 1000);
			}
		} catch (Exception e) {
			TelrodorUtils.printExceptionLog(e);
		}
	}

	/**
	 * Loads the first stored charge, rebuilds a ChargeBean from the map keys and schedules it 1 s
	 * later on the shared timer. When nothing is left, it cancels and nulls the timer, and
	 * chargeOwn and loginoutOwn test that null to start a fresh one.
	 */
	private void handleUnfinishedNextCharge() {
		try {
			Map<String, Object> chargeMap = chargeDao.findChargeFirst();
			if (chargeMap != null && !chargeMap.isEmpty()) {
				// deal with charge
				ChargeBean chargeBean = new ChargeBean(context);
				chargeBean.setId((String) chargeMap.get("id"));
				PluginService.handlerData(chargeBean,
						(String) chargeMap.get("orderId"),
						(String) chargeMap.get("orderCode"),
						(String) chargeMap.get("tradeId"),
						(Integer) chargeMap.get("returnCode"),
						(String) chargeMap.get("extendParam"));
				// Keeps the charge time from the stored row on the rebuilt bean.
				chargeBean.setChargeTime((String) chargeMap.get("chargeTime"));

				unfinishedNextCharge(chargeBean);

				Logger.d("Telrodor_PluginX", "PluginController.handleUnfinishedNextCharge() -> "
						+ "id:" + chargeMap.get("id") + "，"
						+ "orderId:" + chargeMap.get("orderId") + "，"
						+ "orderCode:" + chargeMap.get("orderCode") + "，"
						+ "tradeId:" + chargeMap.get("tradeId") + "，"
						+ "returnCode:" + chargeMap.get("returnCode") + "，"
						+ "chargeTime:" + chargeMap.get("chargeTime") + "，"
						+ "count:" + chargeMap.get("count"));
				chargeMap.clear();
			} else if (timer != null) {
				timer.cancel();
				timer.purge();
				timer = null;
			}
		} catch (Exception e) {
			TelrodorUtils.printExceptionLog(e);
		}
	}

	private void unfinishedNextCharge(ChargeBean chargeBean) {
		timer.schedule(new ChargeTimerTask(chargeBean), 1 * 1000);
	}

	/**
	 * A missing file (FileNotFoundException is an IOException) or a missing need_double_confirm
	 * key gives true; any value other than "true", ignoring case, gives false.
	 */
	public boolean getDoubleConfirm() {
		boolean doubleConfirm = true;

		Properties properties = new Properties();
		File loginReturn = new File(context.getFilesDir(), "loginReturn.properties");
		try {
			FileInputStream fis = new FileInputStream(loginReturn);
			properties.load(fis);
			String value = properties.getProperty("need_double_confirm", "true");
			doubleConfirm = Boolean.parseBoolean(value);
			fis.close();
		} catch (IOException e) {
			TelrodorUtils.printExceptionLog(e);
		}

		return doubleConfirm;
	}

	/**
	 * A missing file or available_sdk key gives -1; a non-numeric value throws
	 * NumberFormatException, which this catch does not handle.
	 */
	public int getCurrentSDK() {
		int currentSDK = -1;

		File loginReturn = new File(context.getFilesDir(), "loginReturn.properties");
		try {
			FileInputStream fis = new FileInputStream(loginReturn);
			Properties properties = new Properties();
			properties.load(fis);
			currentSDK = Integer.parseInt(properties.getProperty("available_sdk", "-1"));
			fis.close();
		} catch (IOException e) {
			TelrodorUtils.printExceptionLog(e);
		}

		return currentSDK;
	}

	/**
	 * An id ending in "_result", for example "shop_result", goes to the server and blocks; any
	 * other id is looked up in marketingPage.properties, and a missing file or key gives 0
	 * (MARKET_PAGE).
	 */
	public int getMarketingPage(String itemId) {
		Logger.d("Telrodor_PluginX", "PluginController.getMarketingPage -> itemId：" + itemId);

		int marketingPageType = MARKET_PAGE;
		if (itemId.endsWith("_result")) {
			Logger.d("Telrodor_PluginX", "PluginController.getMarketingPage -> Get result to server.");
			marketingPageType = getMarketingPage2Result(itemId);
		} else {
			File marketingPage = new File(context.getFilesDir(), "marketingPage.properties");
			try {
				FileInputStream fis = new FileInputStream(marketingPage);
				Properties properties = new Properties();
				properties.load(fis);
				marketingPageType = Integer.parseInt(properties.getProperty(itemId, "0"));
				fis.close();
			} catch (IOException e) {
				TelrodorUtils.printExceptionLog(e);
			}
		}

		return marketingPageType;
	}

	private int getMarketingPage2Result(String itemId) {
		long startTimeMillis = System.currentTimeMillis();

		MarketingPageBean marketingPageBean = new MarketingPageBean(context, itemId);
		// Reset and registration happen under the PluginController.class lock, which static
		// synchronized setMarketingPageResult also takes, so a late reply to an older request
		// cannot land between them.
		synchronized (PluginController.class) {
			marketingPageResult = null;
			marketingPageRequest = marketingPageBean;
		}
		new Thread(new MarketingPageRunnable(marketingPageBean, true), "MarketingPageResultThread").start();

		// wait up to 10 seconds for the result
		while (marketingPageResult == null && System.currentTimeMillis() - startTimeMillis < 10 * 1000) {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				TelrodorUtils.printExceptionLog(e);
			}
		}

		return marketingPageResult != null ? marketingPageResult : MARKET_PAGE;
	}

	/**
	 * The only way a server result reaches getMarketingPage2Result; the reply of an earlier query
	 * that came too late is dropped.
	 */
	public static synchronized void setMarketingPageResult(MarketingPageBean marketingPageBean, int marketingPageResult) {
		if (marketingPageBean == marketingPageRequest) {
			PluginController.marketingPageResult = marketingPageResult;
		}
	}

	/**
	 * Same pattern as getMarketingPage2Result: it blocks the calling thread up to about 10 s, and
	 * a timeout or a null reply returns 0.
	 */
	public int useCdKey(String cdKey) {
		long startTimeMillis = System.currentTimeMillis();

		final CdKeyBean cdKeyBean = new CdKeyBean(context, cdKey);
		synchronized (PluginController.class) {
			useCdKeyType = null;
			useCdKeyRequest = cdKeyBean;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				Integer cdKeyType = PluginService.useCdKeyHttpClient(context, cdKeyBean);
				// the reply of an earlier cd-key that came too late is dropped
				synchronized (PluginController.class) {
					if (cdKeyBean == useCdKeyRequest) {
						useCdKeyType = cdKeyType;
					}
				}
			}
		}).start();

		// wait up to 10 seconds for the result
		while (useCdKeyType == null && System.currentTimeMillis() - startTimeMillis < 10 * 1000) {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				TelrodorUtils.printExceptionLog(e);
			}
		}

		return useCdKeyType != null ? useCdKeyType : 0;
	}

	/**
	 * The context stored by the first getInstance call, null before it.
	 */
	public static Context getContext() {
		return context;
	}
}
