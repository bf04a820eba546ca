/*
 * Tests the online activation, reuse, reactivation and settings screens against a TokenServer that
 * is started once on a free port for the whole class, with its clock set one hour ahead. Tests
 * point the app at a server by writing the URL into the token settings row. Helpers then chain the
 * screens (named, online, reuse, reactivate) and read a token's current password (password).
 * assertCode checks that password independently by recomputing a 30-second-step HOTP from the seed
 * the server holds. Other tests use a small HttpServer with a fixed reply, or a closed port, to
 * drive the tamper, timeout and fallback paths.
 */
package com.zaldalia.alan.main;

import static com.zaldalia.alan.main.AppDriver.click;
import static com.zaldalia.alan.main.AppDriver.clickDialog;
import static com.zaldalia.alan.main.AppDriver.clickItem;
import static com.zaldalia.alan.main.AppDriver.dialog;
import static com.zaldalia.alan.main.AppDriver.dialogText;
import static com.zaldalia.alan.main.AppDriver.follow;
import static com.zaldalia.alan.main.AppDriver.launch;
import static com.zaldalia.alan.main.AppDriver.nextIntent;
import static com.zaldalia.alan.main.AppDriver.text;
import static com.zaldalia.alan.main.AppDriver.type;
import static com.zaldalia.alan.main.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zaldalia.alan.util.DataUtils;
import com.zaldalia.alan.util.HttpClientUtil;
import com.zaldalia.alan.util.TokenSetEntity;
import com.zaldalia.alan.util.ZaldaliaDB;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import tokenserver.TokenServer;

@RunWith(RobolectricTestRunner.class)
public class OnlineTokenTest {
	/**
	 * The exact toast text expected when a reply fails its PackageMac check; both tamper tests use
	 * it.
	 */
	static final String TAMPER = "和服务器交互的信息被恶意程序篡改，请检查您的手机或联系令牌管理员";
	/**
	 * Shared by every test in the class; serials and seeds it issues persist across tests.
	 */
	static TokenServer ts;

	@BeforeClass
	public static void up() throws Exception {
		// Port 0 lets the system pick a free port; baseUrl then reports the real address.
		ts = TokenServer.start(0);
		// A 3600-second offset gives the time difference on the settings screen a known value to
		// assert.
		ts.setClockOffsetSeconds(3600);
	}

	@AfterClass
	public static void down() {
		ts.stop();
	}

	/** 设置: the address is checked, saved, cleared and restored; server time shows and saves the stand-in's offset. */
	@Test
	public void serverAddressAndTime() throws Exception {
		SetActivity s = launch(SetActivity.class);
		// Before any address is set, the screen's own connection attempt must fail with this
		// toast; the wait allows up to 20 s.
		assertTrue(waitFor(() -> "连接服务器失败，请检查网络连接".equals(ShadowToast.getTextOfLatestToast()), 20000));
		type(s, R.id.main_set_server_address, ts.baseUrl());
		click(s, R.id.main_url_sure_btn);
		assertTrue(waitFor(() -> dialogText().contains("恭喜您，服务地址可用"), 10000));
		// The test switches to mobile time and then back to server time; the difference field is
		// then filled in asynchronously, hence the wait.
		click(s, R.id.main_set_mobile_time_rb);
		click(s, R.id.main_set_ser_time_rb);
		TextView diff = s.findViewById(R.id.main_set_mobile_diff_time);
		assertTrue(waitFor(() -> diff.length() > 0, 10000));
		// The difference is shown in seconds with a trailing "s"; it must be 3600 within 1 second.
		assertEquals(3600, Long.parseLong(diff.getText().toString().replace("s", "")), 1);
		long server = DataUtils.format2.parse(text(s, R.id.main_set_mobile_computer_time)).getTime();
		assertEquals(System.currentTimeMillis() + 3600000, server, 5000);
		// Saving queues MainActivity and writes the URL and the difference to the database. The
		// difference is stored in milliseconds, 3,600,000 within 2,000.
		click(s, R.id.main_set_token);
		assertEquals(MainActivity.class.getName(), nextIntent().getComponent().getClassName());
		ZaldaliaDB db = new ZaldaliaDB();
		db.open(RuntimeEnvironment.getApplication());
		TokenSetEntity t = db.getTokenSet();
		db.close();
		assertEquals(ts.baseUrl(), t.getToken_server_url());
		assertEquals(3600000, Long.parseLong(t.getToken_server_difftime()), 2000);

		SetActivity s2 = launch(SetActivity.class);
		assertEquals(ts.baseUrl(), text(s2, R.id.main_set_server_address));
		assertTrue(waitFor(() -> ((TextView) s2.findViewById(R.id.main_set_mobile_diff_time)).length() > 0, 10000));
		// The same button toggles between clearing the field and restoring the saved address, and
		// its label flips with it.
		click(s2, R.id.main_set_server_address_btn);
		assertEquals("", text(s2, R.id.main_set_server_address));
		assertEquals("还原地址", text(s2, R.id.main_set_server_address_btn));
		click(s2, R.id.main_set_server_address_btn);
		assertEquals(ts.baseUrl(), text(s2, R.id.main_set_server_address));
		assertEquals("清除地址", text(s2, R.id.main_set_server_address_btn));
		type(s2, R.id.main_set_server_address, "");
		click(s2, R.id.main_url_sure_btn);
		assertTrue(dialogText().contains("服务地址不能为空！"));
		int port;
		// The port is bound and released at once, so the address points at nothing that listens
		// and the check fails to connect.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		type(s2, R.id.main_set_server_address, "http://127.0.0.1:" + port + "/service/");
		click(s2, R.id.main_url_sure_btn);
		assertTrue(waitFor(() -> dialogText().contains("您提供的服务地址有误，请重新输入"), 10000));
	}

	/** 添加 → 在线激活: the result shows the stand-in's new serial and service code; the password comes from its seed. */
	@Test
	public void onlineActivation() throws Exception {
		point(ts.baseUrl());
		Activity r = online("t1");
		String sn = text(r, R.id.online_activity_success_order);
		assertEquals("在线激活成功", text(r, R.id.online_activity_success_title));
		// The serial has 10 digits and the service code 16.
		assertTrue(sn.matches("\\d{10}"));
		assertTrue(text(r, R.id.online_activity_success_server_order).matches("\\d{16}"));
		// The password the phone shows must equal the HOTP of the seed the server issued for this
		// serial.
		assertCode(ts.seedOf(sn), password("t1"));
	}

	/** 复用激活 of a deleted token: wrong code refused, right code gives the same serial and a new code; a serial on the phone is refused. */
	@Test
	public void reuseActivation() throws Exception {
		point(ts.baseUrl());
		Activity r = online("t1");
		String sn = text(r, R.id.online_activity_success_order), sc = text(r, R.id.online_activity_success_server_order);
		EditTokenActivity e = launch(EditTokenActivity.class);
		ListView lv = e.findViewById(android.R.id.list);
		// Deletes t1 through the edit screen so that its serial is free for reuse; getView with
		// null builds a fresh row to click.
		View row = lv.getAdapter().getView(0, null, lv);
		row.performClick();
		row.findViewById(R.id.edit_token_del_btn).performClick();
		clickDialog("确定");
		assertEquals(0, lv.getAdapter().getCount());

		// Changes only the first digit of the service code ('1' becomes '2', anything else becomes
		// '1'), so the code keeps its 16 digits but is wrong.
		Activity m = reuse("t2", sn, (sc.charAt(0) == '1' ? "2" : "1") + sc.substring(1));
		assertTrue(waitFor(() -> "激活失败，服务码不正确请检查您的信息是否正确？".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertNull(nextIntent());
		// The same screen retries with the right code; the result arrives from the network, hence
		// follow(10000).
		type(m, R.id.multiplex_activity_server_text, sc);
		click(m, R.id.multiplex_activity_okbtn);
		r = follow(10000);
		assertEquals("在线复用激活成功", text(r, R.id.online_activity_success_title));
		assertEquals(sn, text(r, R.id.online_activity_success_order));
		String sc2 = text(r, R.id.online_activity_success_server_order);
		assertTrue(sc2.matches("\\d{16}"));
		// A reuse gets a new service code from the server.
		assertNotEquals(sc, sc2);

		// t2 now holds this serial, so a further reuse is refused on the phone with a dialog and
		// no result screen opens.
		reuse("t3", sn, sc2);
		assertTrue(dialogText().contains(sn + "该令牌序列号已经存在"));
		assertNull(nextIntent());
	}

	/** 重新激活 from the token's settings: online (0) and reuse (1) keep the serial with a new seed; manual (2) takes a new code. */
	@Test
	public void reactivation() throws Exception {
		point(ts.baseUrl());
		String sn = text(online("t0"), R.id.online_activity_success_order);
		// The seed is captured first so the test can show that reactivation replaces it.
		byte[] seed = ts.seedOf(sn);
		Activity r = reactivate("t0");
		assertEquals("在线重新激活成功", text(r, R.id.online_activity_success_title));
		assertEquals(sn, text(r, R.id.online_activity_success_order));
		assertFalse(Arrays.equals(seed, ts.seedOf(sn)));
		assertCode(ts.seedOf(sn), password("t0"));

		// issueManual(null, null) gets a fresh serial from the server; as used here, element 0 is
		// the serial, 1 the service code for reuse and 2 a manual activation code.
		String[] other = ts.issueManual(null, null);
		reuse("t1", other[0], other[1]);
		follow(10000);
		seed = ts.seedOf(other[0]);
		r = reactivate("t1");
		assertEquals("在线重新复用激活成功", text(r, R.id.online_activity_success_title));
		assertEquals(other[0], text(r, R.id.online_activity_success_order));
		assertFalse(Arrays.equals(seed, ts.seedOf(other[0])));
		assertCode(ts.seedOf(other[0]), password("t1"));

		// Manual path: t2 is activated with hand[2], then a second code is issued for the same
		// serial and hand[1]. The manual reactivation screen must prefill the serial, and the new
		// code must complete it.
		String[] hand = ts.issueManual(null, null);
		Activity h = launch(AddTokenMainActivity.class);
		clickItem((ListView) h.findViewById(R.id.add_listview), 1);
		h = follow();
		type(h, R.id.hand_add_nameText, "t2");
		click(h, R.id.hand_add_ok_btn);
		clickDialog("确定");
		type(h, R.id.hand_activity_add_nameText, hand[0]);
		type(h, R.id.hand_activity_server_text, hand[2]);
		click(h, R.id.hand_activity_okbtn);
		follow();
		String ac = ts.issueManual(hand[0], hand[1])[2];
		h = reactivate("t2");
		assertEquals(hand[0], text(h, R.id.hand_activity_add_nameText));
		type(h, R.id.hand_activity_server_text, ac);
		click(h, R.id.hand_activity_okbtn);
		r = follow();
		assertEquals("手动重新激活成功", text(r, R.id.online_activity_success_title));
		assertCode(ts.seedOf(hand[0]), password("t2"));
	}

	/** A reuse reply whose PackageMac does not match shows the tamper message, closes the wait dialog and stores nothing. */
	@Test
	public void tamperedReuseReply() throws Exception {
		// The reply carries PackageType "2" and a MAC that does not match its fields.
		HttpServer fake = tampered("2");
		try {
			point("http://127.0.0.1:" + fake.getAddress().getPort() + "/service/");
			reuse("t1", "1234567890", "1234567890123456");
			assertTrue(waitFor(() -> TAMPER.equals(ShadowToast.getTextOfLatestToast()), 10000));
			// The waiting dialog must also be closed on the tamper path.
			assertFalse(dialog().isShowing());
			assertNull(nextIntent());
		} finally {
			fake.stop(0);
		}
	}

	/** An online activation reply whose PackageMac does not match shows the tamper message and opens no result. */
	@Test
	public void tamperedOnlineReply() throws Exception {
		HttpServer fake = tampered("1");
		try {
			point("http://127.0.0.1:" + fake.getAddress().getPort() + "/service/");
			clickItem((ListView) named("t1").findViewById(R.id.online_activity_listview_type), 0);
			assertTrue(waitFor(() -> TAMPER.equals(ShadowToast.getTextOfLatestToast()), 10000));
			assertNull(nextIntent());
		} finally {
			fake.stop(0);
		}
	}

	/** 复用激活 at an address that answers a page, not the protocol, ends in the timeout message. */
	@Test
	public void reuseActivationAtNonProtocolPage() throws Exception {
		// The reply is HTML, not protocol XML; the client must report the timeout message, not a
		// result.
		HttpServer fake = serve("<html><body>welcome</body></html>");
		try {
			point("http://127.0.0.1:" + fake.getAddress().getPort() + "/service/");
			reuse("t1", "1234567890", "1234567890123456");
			assertTrue(waitFor(() -> dialogText().contains("激活失败，连接服务器超时"), 10000));
			assertNull(nextIntent());
		} finally {
			fake.stop(0);
		}
	}

	/** 在线激活 with the saved address and the built-in one both unreachable ends in the timeout message. */
	@Test
	public void onlineActivationUnreachable() throws Exception {
		// closed() makes the saved address unreachable, and the built-in address is left as it is,
		// so both attempts fail.
		point(closed());
		clickItem((ListView) named("t1").findViewById(R.id.online_activity_listview_type), 0);
		assertTrue(waitFor(() -> dialogText().contains("激活失败，连接服务器超时，请稍后再试"), 10000));
		assertNull(nextIntent());
	}

	/** 在线激活 with the saved address unreachable goes on at the built-in address, off the main thread. */
	@Test
	public void onlineActivationFallback() throws Exception {
		point(closed());
		// fallback() points the built-in address at ts; try-with-resources restores it and the
		// default ProxySelector even if an assertion fails.
		try (AutoCloseable f = fallback()) {
			Activity r = online("t1");
			assertEquals("在线激活成功", text(r, R.id.online_activity_success_title));
			assertCode(ts.seedOf(text(r, R.id.online_activity_success_order)), password("t1"));
		}
	}

	/** 复用激活 with the saved address unreachable goes on at the built-in address, off the main thread. */
	@Test
	public void reuseActivationFallback() throws Exception {
		point(closed());
		String[] t = ts.issueManual(null, null);
		try (AutoCloseable f = fallback()) {
			reuse("t1", t[0], t[1]);
			assertEquals(t[0], text(follow(10000), R.id.online_activity_success_order));
			assertCode(ts.seedOf(t[0]), password("t1"));
		}
	}

	/** 重新激活 of a reuse token with the saved address unreachable sends the stored service code to the built-in address too. */
	@Test
	public void reuseReactivationFallback() throws Exception {
		point(ts.baseUrl());
		String[] t = ts.issueManual(null, null);
		reuse("t1", t[0], t[1]);
		follow(10000);
		byte[] seed = ts.seedOf(t[0]);
		// save changes only the stored URL, so the reactivation has to send t1's stored service
		// code to the built-in address.
		save(closed());
		try (AutoCloseable f = fallback()) {
			assertEquals(t[0], text(reactivate("t1"), R.id.online_activity_success_order));
			assertFalse(Arrays.equals(seed, ts.seedOf(t[0])));
			assertCode(ts.seedOf(t[0]), password("t1"));
		}
	}

	/** Until closed: the built-in address at the stand-in and, as on Android, no network on the main thread. */
	private static AutoCloseable fallback() {
		// The previous built-in address and ProxySelector are kept so that the closer restores
		// exactly them.
		String builtIn = HttpClientUtil.TOKEN_SERVER_IP_ADDRESS;
		ProxySelector ps = ProxySelector.getDefault();
		Thread main = Thread.currentThread();
		HttpClientUtil.TOKEN_SERVER_IP_ADDRESS = ts.baseUrl();
		// URL connections consult the default selector. A connection made on the thread that
		// called fallback() throws; any other thread gets a direct connection with no proxy.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				if (Thread.currentThread() == main)
					throw new IllegalStateException("network on the main thread");
				return List.of(Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		return () -> {
			ProxySelector.setDefault(ps);
			HttpClientUtil.TOKEN_SERVER_IP_ADDRESS = builtIn;
		};
	}

	/**
	 * Binds a free loopback port, builds a URL to it and closes the socket, so nothing listens at
	 * that address.
	 */
	private static String closed() throws IOException {
		try (ServerSocket free = new ServerSocket(0)) {
			return "http://127.0.0.1:" + free.getLocalPort() + "/service/";
		}
	}

	/** A server on loopback whose every reply of this package type carries a wrong PackageMac. */
	private static HttpServer tampered(String packageType) throws IOException {
		// Every field except PackageMac is a fixed value; the client must reject the reply on its
		// MAC whatever the other fields say.
		return serve("<?xml version='1.0' encoding='utf-8'?><TokenProtocol><Version>1.0</Version><PackageType>" + packageType + "</PackageType>"
				+ "<MobileType>1</MobileType><TokenSN>1234567890</TokenSN><KeyDisperseFactor>1111111111111111</KeyDisperseFactor>"
				+ "<TokenSeed>0A0B</TokenSeed><TokenServiceCode>0C0D</TokenServiceCode><DCServerTime></DCServerTime>"
				+ "<ResponseCode>0</ResponseCode><PackageMac>0123456789ABCDEF0123456789ABCDEF01234567</PackageMac></TokenProtocol>");
	}

	/** A server on loopback that gives every request this reply. */
	private static HttpServer serve(String reply) throws IOException {
		// The loopback address and port 0 keep the server local on a free port; a backlog of 0
		// uses the system default.
		HttpServer fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		fake.createContext("/service/", (HttpExchange ex) -> {
			// Reads the request body in full before replying.
			ex.getRequestBody().readAllBytes();
			byte[] b = reply.getBytes("UTF-8");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			// Closing the exchange ends this response.
			ex.close();
		});
		fake.start();
		return fake;
	}

	private static void point(String url) {
		// Starts the app, leaves the help screen with help_back and follows to the next screen,
		// then saves the URL.
		click(AppDriver.startApp(), R.id.help_back);
		follow();
		save(url);
	}

	/**
	 * Reads the settings row, replaces only its URL, writes it back and closes the database.
	 */
	private static void save(String url) {
		ZaldaliaDB db = new ZaldaliaDB();
		db.open(RuntimeEnvironment.getApplication());
		TokenSetEntity t = db.getTokenSet();
		t.setToken_server_url(url);
		db.updateTokenSet(t);
		db.close();
	}

	/**
	 * Opens the add screen, picks row 0 (online), then enters and confirms the name. The same
	 * activity then shows the activation choices: row 0 is online and row 1 is reuse.
	 */
	private static Activity named(String name) {
		Activity a = launch(AddTokenMainActivity.class);
		clickItem((ListView) a.findViewById(R.id.add_listview), 0);
		type(a, R.id.online_add_nameText, name);
		click(a, R.id.online_add_ok_btn);
		clickDialog("确定");
		return a;
	}

	private static Activity online(String name) {
		clickItem((ListView) named(name).findViewById(R.id.online_activity_listview_type), 0);
		// Waits up to 10 s for the result screen that follows the network exchange.
		return follow(10000);
	}

	/**
	 * Returns the reuse screen without following it, so each caller checks for the result, toast
	 * or dialog it expects.
	 */
	private static Activity reuse(String name, String sn, String sc) {
		clickItem((ListView) named(name).findViewById(R.id.online_activity_listview_type), 1);
		Activity m = follow();
		type(m, R.id.multiplex_activity_add_nameText, sn);
		type(m, R.id.multiplex_activity_server_text, sc);
		click(m, R.id.multiplex_activity_okbtn);
		return m;
	}

	private static Activity openToken(String name) {
		ListView lv = launch(MainActivity.class).findViewById(R.id.mylistview);
		int i = 0;
		// Walks the main list's map items until the one whose "name" equals the argument, then
		// taps that row.
		while (!name.equals(((Map<?, ?>) lv.getAdapter().getItem(i)).get("name")))
			i++;
		clickItem(lv, i);
		return follow();
	}

	/**
	 * Goes token, settings, row 1, OK, confirm, then activation row 0. Online and reuse tokens end
	 * on the result screen; the manual token in the reactivation test ends on the manual entry
	 * screen.
	 */
	private static Activity reactivate(String name) {
		Activity a = openToken(name);
		click(a, R.id.authentication_set);
		a = follow();
		clickItem((ListView) a.findViewById(R.id.set_listview), 1);
		a = follow();
		click(a, R.id.re_activity_ok_btn);
		clickDialog("确定");
		clickItem((ListView) a.findViewById(R.id.online_activity_listview_type), 0);
		return follow(10000);
	}

	/**
	 * Opens row 0 of the token's authentication menu and reads the displayed password. It then
	 * presses dynamic_password_btn_add and consumes the intent that queues, so later nextIntent
	 * checks start empty.
	 */
	private static String password(String name) {
		Activity a = openToken(name);
		clickItem((ListView) a.findViewById(R.id.authentication_listview), 0);
		a = follow();
		String code = text(a, R.id.dynamic_password);
		click(a, R.id.dynamic_password_btn_add);
		nextIntent();
		return code;
	}

	/**
	 * Accepts the current or the previous 30-second step, so a step boundary between display and
	 * check does not fail the test. For example, the phone may show step 1 at 59.9 s while the
	 * check runs at 60.1 s, which is step 2.
	 */
	private static void assertCode(byte[] seed, String code) throws Exception {
		long step = System.currentTimeMillis() / 30000;
		assertTrue(code, code.equals(hotp(seed, step)) || code.equals(hotp(seed, step - 1)));
	}

	/**
	 * HMAC-SHA1 over the step as an 8-byte big-endian counter. Four bytes are then taken at an
	 * offset set by the last byte and masked to 31 bits, and the value mod 1,000,000 is formatted
	 * as six digits.
	 */
	private static String hotp(byte[] seed, long step) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(seed, "HmacSHA1"));
		byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
		// The offset is between 0 and 15, so o + 3 is at most 18 and stays inside the 20-byte MAC.
		int o = h[19] & 15;
		int v = (h[o] & 0x7f) << 24 | (h[o + 1] & 0xff) << 16 | (h[o + 2] & 0xff) << 8 | (h[o + 3] & 0xff);
		return String.format("%06d", v % 1000000);
	}
}
