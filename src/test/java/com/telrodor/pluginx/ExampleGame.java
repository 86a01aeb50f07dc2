/*
 * Drives the library the way a game would, under Robolectric. It sets TELRODOR_SERVER from the
 * pluginx.server system property, logs in and reports two charges. It then pumps the main looper
 * until the login and marketing-page files exist and the charge table is empty, or until 30
 * seconds pass. Last it prints the settings and answers read through the controller, and logs out.
 */
package com.telrodor.pluginx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.telrodor.pluginx.controller.PluginController;
import com.telrodor.pluginx.dao.ChargeDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * A short example game, with Robolectric as its Android host, that plays the library against the
 * running stand-in server: mvn -B test -Dtest=ExampleGame -Dpluginx.server=http://127.0.0.1:8080
 * (its name keeps it out of the plain mvn test).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
	@Test
	public void play() throws Exception {
		// Sends Log output, Logger.d lines included, to the console.
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();

		// as the game's manifest declares it: <meta-data android:name="TELRODOR_SERVER" android:value="…" />
		Bundle metaData = new Bundle();
		// Without -Dpluginx.server, the value is null, every post fails, and the loop below runs
		// until its deadline.
		metaData.putString("TELRODOR_SERVER", System.getProperty("pluginx.server"));
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData = metaData;

		// Callbacks posted to this main-looper Handler run only when the loop below idles the
		// looper.
		PluginController controller = PluginController.getInstance(app, new Handler(Looper.getMainLooper()));
		PluginController.loginout(PluginController.IS_LOGIN);
		PluginController.charge("example-order-1", "code-1", "trade-1", 0);
		// The pause makes the two charges in different milliseconds.
		Thread.sleep(5);
		PluginController.charge("example-order-2", "code-2", "trade-2", 0, "extend-2");

		File loginReturn = new File(app.getFilesDir(), "loginReturn.properties");
		File marketingPage = new File(app.getFilesDir(), "marketingPage.properties");
		ChargeDao chargeDao = new ChargeDao(app);
		long deadline = System.currentTimeMillis() + 30 * 1000;
		// The loop ends when all three results are in, or at the deadline. It never fails on its
		// own; the printed values then show what is missing.
		while ((!loginReturn.exists() || !marketingPage.exists() || !chargeDao.findChargeFirst().isEmpty())
				&& System.currentTimeMillis() < deadline) {
			// Robolectric holds main-looper tasks until idle runs them.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}

		System.out.println("ExampleGame: getDoubleConfirm() = " + controller.getDoubleConfirm());
		System.out.println("ExampleGame: getCurrentSDK() = " + controller.getCurrentSDK());
		System.out.println("ExampleGame: getMarketingPage(gift_pack) = " + controller.getMarketingPage("gift_pack"));
		System.out.println("ExampleGame: getMarketingPage(gift_pack_result) = "
				+ controller.getMarketingPage("gift_pack_result"));
		System.out.println("ExampleGame: useCdKey(EXAMPLE-CODE) = " + controller.useCdKey("EXAMPLE-CODE"));
		System.out.println("ExampleGame: charges left in the table = " + chargeDao.findChargeFirst().size());

		PluginController.loginout(PluginController.IS_LOGOUT);
		// Gives the logout request time to go out before the process ends; nothing checks its
		// result.
		Thread.sleep(1000);
	}
}
