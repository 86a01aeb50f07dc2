/*
 * Exercises the library end to end under Robolectric, against a PluginServer started once for the
 * class on a free port. Before each test, the PluginController singleton is reset through
 * reflection and TELRODOR_SERVER and TELRODOR_JARID meta-data are set for the fresh application.
 * Tests then act through PluginController or PluginService and check what the server recorded in
 * requests and charges, the files in the app's files folder and the ChargeDao table. waitFor pumps
 * the main looper until a condition holds, so posted callbacks get to run.
 */
package com.telrodor.pluginx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.telrodor.pluginx.controller.PluginController;
import com.telrodor.pluginx.dao.ChargeDao;
import com.telrodor.pluginx.dom.ChargeBean;
import com.telrodor.pluginx.dom.LoginBean;
import com.telrodor.pluginx.dom.MarketingPageBean;
import com.telrodor.pluginx.service.PluginService;
import com.telrodor.pluginx.stub.PluginServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The library as a game calls it, against the stand-in server (stubs/) started in-process.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginControllerTest {
	private static PluginServer server;
	private Application app;
	private PluginController controller;
	private Bundle metaData;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system choose a free port; getPort reports it for the meta-data.
		server = new PluginServer(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * The controller is a singleton that keeps its first context, and each test has a new
	 * application: start each test with a new controller, as a new game process would.
	 */
	@Before
	public void newGame() throws Exception {
		app = RuntimeEnvironment.getApplication();
		metaData = new Bundle();
		metaData.putString("TELRODOR_SERVER", "http://127.0.0.1:" + server.getPort());
		// Stored as an int, so the login test's jarId of "7" shows a number being turned into
		// text.
		metaData.putInt("TELRODOR_JARID", 7);
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData = metaData;
		// Clearing the static pluginController field makes getInstance below build a new
		// controller holding this test's application.
		Field instance = PluginController.class.getDeclaredField("pluginController");
		instance.setAccessible(true);
		instance.set(null, null);
		controller = PluginController.getInstance(app, null);
		// Cleared after the controller is built, so findRequest never matches requests from
		// earlier tests.
		server.requests.clear();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Each round idles the main looper, so posted callbacks run, then sleeps 50 ms; after 20 s
		// the assertion fails the test with "timed out".
		long deadline = System.currentTimeMillis() + 20 * 1000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	private static Map<String, String> lastRequest(String action, String field, String value)
			throws InterruptedException {
		// Waits for a match, then searches again, so the latest match is returned even if more
		// requests came in meanwhile.
		waitFor(() -> findRequest(action, field, value) != null);
		return findRequest(action, field, value);
	}

	private static Map<String, String> findRequest(String action, String field, String value) {
		Map<String, String> found = null;
		// Keeps the last match in list order, so repeated logins give the newest request.
		for (Map<String, String> request : server.requests) {
			// A request without the field never matches, because value.equals(null) is false.
			if (action.equals(request.get("action")) && value.equals(request.get(field))) {
				found = request;
			}
		}
		return found;
	}

	@Test
	public void loginReportsDeviceAndKeepsServerSettings() throws Exception {
		PluginController.loginout(PluginController.IS_LOGIN);
		// getCurrentSDK is -1 until the login reply is handled, so this waits for that reply.
		waitFor(() -> controller.getCurrentSDK() != -1);

		Map<String, String> login = lastRequest("login", "isLogout", "0");
		assertEquals("m", login.get("host"));
		assertEquals("0", login.get("isLogout"));
		assertEquals(app.getPackageName(), login.get("packageName"));
		assertEquals("7", login.get("jarId"));
		// device is expected to be board, device and model joined by "#", and swInfo to be the
		// release string.
		assertEquals(Build.BOARD + "#" + Build.DEVICE + "#" + Build.MODEL, login.get("device"));
		assertEquals(Build.VERSION.RELEASE, login.get("swInfo"));
		// "-1" because this test's files folder holds no telrodor folder.
		assertEquals("-1", login.get("sgSDK"));
		// stubs/pluginserver.properties
		assertFalse(controller.getDoubleConfirm());
		assertEquals(2, controller.getCurrentSDK());

		// Logout is checked only by its request arriving with isLogout "1".
		PluginController.loginout(PluginController.IS_LOGOUT);
		lastRequest("login", "isLogout", "1");
	}

	@Test
	public void settingsDefaultWithoutLoginReplyAndLogoutReplyIsNotKept() throws Exception {
		PluginController.loginout(PluginController.IS_LOGOUT);
		lastRequest("login", "isLogout", "1");
		// Gives a late reply time to be handled, so a file written after the request would still
		// be caught below.
		Thread.sleep(200);

		assertFalse(new File(app.getFilesDir(), "loginReturn.properties").exists());
		// Without a kept login reply, the controller is expected to default to double confirm on
		// and SDK -1.
		assertTrue(controller.getDoubleConfirm());
		assertEquals(-1, controller.getCurrentSDK());
	}

	@Test
	public void loginBeanScansTelrodorFolder() throws Exception {
		// With no telrodor folder under the files folder, each scanned field is "-1".
		LoginBean empty = new LoginBean(app, PluginController.IS_LOGIN);
		assertEquals("-1", empty.getSgSDK());
		assertEquals("-1", empty.getSgPluginX());
		assertEquals("-1", empty.getSgStoreSDKs());

		File store = new File(app.getFilesDir(), "telrodor/store");
		assertTrue(store.mkdirs());
		// Only .apk files may count: TelrodorSDK_3.txt must not be taken. The store files are
		// accepted in either order, because directory listing order is not fixed.
		for (String name : new String[]{"telrodor/TelrodorSDK_3.apk", "telrodor/PluginX_2.apk",
				"telrodor/TelrodorSDK_3.txt", "telrodor/store/a.apk", "telrodor/store/b.apk"}) {
			assertTrue(new File(app.getFilesDir(), name).createNewFile());
		}
		LoginBean loginBean = new LoginBean(app, PluginController.IS_LOGIN);
		assertEquals("TelrodorSDK_3.apk", loginBean.getSgSDK());
		assertEquals("PluginX_2.apk", loginBean.getSgPluginX());
		assertTrue(loginBean.getSgStoreSDKs().equals("a.apk,b.apk")
				|| loginBean.getSgStoreSDKs().equals("b.apk,a.apk"));
		// olSDK stays "-1" even with these files present.
		assertEquals("-1", loginBean.getOlSDK());
	}

	@Test
	public void marketingPagesFromLoginAndResultQuery() throws Exception {
		PluginController.loginout(PluginController.IS_LOGIN);
		waitFor(() -> new File(app.getFilesDir(), "marketingPage.properties").exists());

		// Item values come from the stored marketingPage.properties; an item that isn't listed
		// gives 0.
		assertEquals(1, controller.getMarketingPage("gift_pack"));
		assertEquals(2, controller.getMarketingPage("month_card"));
		assertEquals(0, controller.getMarketingPage("unknown_item"));

		long start = System.currentTimeMillis();
		// The _result item is expected to be answered, with 3, in under 10 s.
		assertEquals(3, controller.getMarketingPage("gift_pack_result"));
		assertTrue(System.currentTimeMillis() - start < 10 * 1000);
		assertEquals(0, controller.getMarketingPage("unknown_result"));
	}

	/**
	 * The query waits on a server that never answers while the reply of an earlier query, which
	 * timed out, comes in late.
	 */
	@Test
	public void lateReplyOfAnEarlierResultQueryIsNotTaken() throws Exception {
		// silentServer accepts the controller's query and never answers it. While that connection
		// is held, the helper thread points the meta-data back at PluginServer and runs a
		// gift_pack_result query, whose answer of 3 reaches setMarketingPageResult.
		try (ServerSocket silentServer = new ServerSocket(0)) {
			metaData.putString("TELRODOR_SERVER", "http://127.0.0.1:" + silentServer.getLocalPort());
			new Thread(() -> {
				try (Socket query = silentServer.accept()) {
					metaData.putString("TELRODOR_SERVER", "http://127.0.0.1:" + server.getPort());
					// This delivers 3 for gift_pack_result while the controller is still waiting
					// on month_card_result.
					PluginService.getMarketingPageHttpClient(new MarketingPageBean(app, "gift_pack_result"), app, true);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}).start();
			// Must stay 0: 3 here would mean the other item's result was taken for this query. The
			// socket is closed when the thread's call ends.
			assertEquals(0, controller.getMarketingPage("month_card_result"));
		}
	}

	@Test
	public void chargesAreSentAndLeaveTheTableEmpty() throws Exception {
		PluginController.charge("order-a", "code-a", "trade-a", 0);
		// The pause makes the two charges in different milliseconds.
		Thread.sleep(5);
		PluginController.charge("order-b", "code-b", "trade-b", 1, "extend-b");
		ChargeDao chargeDao = new ChargeDao(app);
		// order-b arriving with the table empty means both charges were accepted and their rows
		// deleted.
		waitFor(() -> server.charges.containsKey("order-b") && chargeDao.findChargeFirst().isEmpty());

		Map<String, String> chargeA = server.charges.get("order-a");
		assertEquals("code-a", chargeA.get("orderCode"));
		assertEquals("trade-a", chargeA.get("tradeId"));
		// Fields arrive as text, so returnCode 0 is "0"; packageName comes from BaseBean's getter.
		assertEquals("0", chargeA.get("returnCode"));
		assertEquals(app.getPackageName(), chargeA.get("packageName"));
		// Only order-b carries extendParam; order-a's null value is left out of its form.
		assertEquals("extend-b", server.charges.get("order-b").get("extendParam"));
	}

	@Test
	public void storedChargeIsSentAfterLogin() throws Exception {
		ChargeDao chargeDao = new ChargeDao(app);
		ChargeBean chargeBean = new ChargeBean(app);
		// Saved straight into the table before any login, with a fixed id and chargeTime, as if
		// left by an earlier run.
		PluginService.handlerData(chargeBean, "order-stored", "code-s", "trade-s", 2, null);
		chargeBean.setId("1000");
		chargeBean.setChargeTime("2026-01-02 03:04:05");
		chargeDao.saveCharge2Database(chargeBean);

		// The fixed chargeTime arriving unchanged shows that the stored row was sent, not a newly
		// built bean.
		PluginController.loginout(PluginController.IS_LOGIN);
		waitFor(() -> server.charges.containsKey("order-stored") && chargeDao.findChargeFirst().isEmpty());
		assertEquals("2026-01-02 03:04:05", server.charges.get("order-stored").get("chargeTime"));
	}

	@Test
	public void failedChargeIsRetriedUntilTheLimit() {
		ChargeDao chargeDao = new ChargeDao(app);
		ChargeBean chargeBean = new ChargeBean(app);
		PluginService.handlerData(chargeBean, "order-failing", "code-f", "trade-f", 0, null);
		chargeBean.setId("2000");
		chargeDao.saveCharge2Database(chargeBean);

		// Each failure below the limit returns false and raises count to 1, then 2. The call after
		// the loop reaches CHARGE_MAX_COUNT, deletes the row and returns true.
		for (int count = 1; count < PluginService.CHARGE_MAX_COUNT; count++) {
			assertFalse(PluginService.handlerCharge4Database(chargeBean, chargeDao));
			// count comes back as Integer, so it equals the boxed loop value.
			assertEquals(count, chargeDao.findChargeFirst().get("count"));
		}
		assertTrue(PluginService.handlerCharge4Database(chargeBean, chargeDao));
		assertTrue(chargeDao.findChargeFirst().isEmpty());
	}

	@Test
	public void cdKeyIsRedeemedOnce() {
		// PluginServer knows only the keys it is given, and removes each one when it is redeemed.
		server.giveCdKey("TEST-CODE-1", 5);
		assertEquals(5, controller.useCdKey("TEST-CODE-1"));
		// A second use of the same key gives -1.
		assertEquals(-1, controller.useCdKey("TEST-CODE-1"));

		long start = System.currentTimeMillis();
		// An unknown key gives -1, and must do so within 10 s.
		assertEquals(-1, controller.useCdKey("NEVER-GIVEN"));
		assertTrue(System.currentTimeMillis() - start < 10 * 1000);
	}
}
