/*
 * Runs the QR scan screen end to end under Robolectric. A caller screen's scan button sends an
 * Intent, and openScanner builds a TwoDimensionalCodeActivity from it and fires its surface
 * callbacks so that a camera exists. feed then pushes a QR, drawn into an NV21 preview frame,
 * through the shadow camera's preview callback, and returned follows the Intent back to the caller
 * and tears the scanner down. Token QR texts come from qrText, which encrypts the server's QR text
 * and appends its MD5. The scanner controller is kept in a field so that returned and the
 * back-button case can reach it.
 */
package com.zaldalia.alan.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zaldalia.alan.main.twocode.camera.CameraManager;
import com.zaldalia.alan.util.CryptUtils;
import com.zaldalia.alan.util.DES3Utils;
import com.zaldalia.alan.util.Des;
import com.zaldalia.alan.util.TokenEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import tokenserver.TokenServer;

/** The QR scan screen fills manual activation, reuse activation and the challenge. */
@RunWith(RobolectricTestRunner.class)
public class TwoDimensionalCodeTest {

	/**
	 * A new server on a free port (0) for each test, so tokens issued in one test never exist in
	 * another.
	 */
	private TokenServer server;
	/**
	 * Set by openScanner and destroyed by returned; every openScanner must be followed by returned
	 * before the next one.
	 */
	private ActivityController<TwoDimensionalCodeActivity> scanner;

	@Before
	public void setUp() throws Exception {
		server = TokenServer.start(0);
		((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Manual step two → 扫描 → a token QR fills serial and activation code; 确定 keeps the scanned service code. */
	@Test
	public void scanFillsManualActivation() throws Exception {
		// issueManual(null, null) creates a new token; t holds the serial, service code,
		// activation code and QR text, in that order.
		String[] t = server.issueManual(null, null);
		Activity hand = manualStepTwo("扫码");
		hand = scan(hand, R.id.hand_activity_erweima, qrText(t[3]));
		// On the manual screen the name field gets the serial t[0] and the server field gets the
		// activation code t[2].
		assertEquals(t[0], AppDriver.text(hand, R.id.hand_activity_add_nameText));
		assertEquals(t[2], AppDriver.text(hand, R.id.hand_activity_server_text));
		AppDriver.click(hand, R.id.hand_activity_okbtn);
		assertEquals("手动激活成功", ShadowToast.getTextOfLatestToast());
		assertEquals(ActivityTokenSuccess.class.getName(), AppDriver.nextIntent().getComponent().getClassName());
		TokenEntity e = AppDriver.token("扫码");
		assertEquals(t[0], e.getToken_order());
		assertEquals("2", e.getToken_activity_type());
		// Decrypting the saved service code with the saved disperse factor gives t[1], which shows
		// that the scanned service code is the one stored.
		assertEquals(t[1], Des.decrypt(e.getToken_key_disperse_factor(), e.getToken_service_code(), 16));
	}

	/** A scanned token QR leaves its serial, service code and activation code out of the log. */
	@Test
	public void scanLogsNoTokenCodes() throws Exception {
		String[] t = server.issueManual(null, null);
		scan(manualStepTwo("日志"), R.id.hand_activity_erweima, qrText(t[3]));
		// Every log line is checked for the serial, service code and activation code (t[0] to
		// t[2]). Because the QR text t[3] contains all three, logging it would fail here too.
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			for (int i = 0; i < 3; i++)
				assertFalse(item.msg, item.msg.contains(t[i]));
	}

	/** Reuse activation → 扫描 → serial and service code filled. */
	@Test
	public void scanFillsReuseActivation() throws Exception {
		String[] t = server.issueManual(null, null);
		Activity add = AppDriver.launch(AddTokenMainActivity.class);
		// Item 0 opens the online add form on this activity; after the name is confirmed, item 1
		// of the type list opens the reuse screen that follow returns.
		AppDriver.clickItem((ListView) add.findViewById(R.id.add_listview), 0);
		AppDriver.type(add, R.id.online_add_nameText, "复用");
		AppDriver.click(add, R.id.online_add_ok_btn);
		AppDriver.clickDialog("确定");
		AppDriver.clickItem((ListView) add.findViewById(R.id.online_activity_listview_type), 1);
		Activity reuse = scan(AppDriver.follow(), R.id.multiplex_activity_erweima, qrText(t[3]));
		assertTrue(reuse instanceof OnLineMultiplexActivityTokenActivity);
		assertEquals(t[0], AppDriver.text(reuse, R.id.multiplex_activity_add_nameText));
		// Unlike the manual screen, this screen's server field receives the service code t[1], not
		// the activation code.
		assertEquals(t[1], AppDriver.text(reuse, R.id.multiplex_activity_server_text));
	}

	/** Challenge input → 扫描 → a QR of "12345678" fills the challenge. */
	@Test
	public void scanFillsChallenge() throws Exception {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), ChallengeMainActivity.class);
		// Only name is checked later, to show that the screen comes back with the Intent it was
		// started with.
		it.putExtra("name", "挑战").putExtra("_id", "1").putExtra("tokenseed", "S").putExtra("keyd", "K");
		// Plain digits are accepted here, whereas the manual screen rejects the same text in
		// rejectedScansAndBackFillNothing.
		Activity ch = scan(AppDriver.launch(ChallengeMainActivity.class, it), R.id.challenge_erweima, "12345678");
		assertTrue(ch instanceof ChallengeMainActivity);
		assertEquals("12345678", AppDriver.text(ch, R.id.challenge_order_nameText));
		assertEquals("挑战", ch.getIntent().getStringExtra("name"));
	}

	/** Other text, a token QR with a wrong checksum, and the back button all return with nothing filled. */
	@Test
	public void rejectedScansAndBackFillNothing() throws Exception {
		String[] t = server.issueManual(null, null);
		String good = qrText(t[3]);
		// Changes the single character at index 123 so that the text no longer matches its
		// trailing MD5: a '0' becomes '1' and anything else becomes '0', so the character always
		// differs.
		String tampered = good.substring(0, 123) + (good.charAt(123) == '0' ? '1' : '0') + good.substring(124);
		Activity hand = manualStepTwo("拒绝");
		for (String text : new String[] { "12345678", tampered }) {
			openScanner(hand, R.id.hand_activity_erweima);
			feed(text);
			// The rejection dialog is polled for up to 5000 ms rather than checked once.
			assertTrue(AppDriver.waitFor(() -> AppDriver.dialog() != null && AppDriver.dialog().isShowing(), 5000));
			assertTrue(AppDriver.dialogText().contains("二维码解码失败，不符合规则，请选择有效的令牌二维码"));
			AppDriver.clickDialog("确定");
			// After OK, follow picks up the manual screen again and the scanner is destroyed, so
			// the next round opens a fresh one.
			hand = returned();
			assertTrue(hand instanceof HandActivityTokenMain);
			assertEquals("", AppDriver.text(hand, R.id.hand_activity_add_nameText));
			assertEquals("", AppDriver.text(hand, R.id.hand_activity_server_text));
		}
		openScanner(hand, R.id.hand_activity_erweima);
		AppDriver.click(scanner.get(), R.id.twocode_back);
		hand = returned();
		assertEquals("", AppDriver.text(hand, R.id.hand_activity_add_nameText));
		assertEquals("", AppDriver.text(hand, R.id.hand_activity_server_text));
		// The token created in step two keeps its name even though no scan was accepted.
		assertEquals("拒绝", AppDriver.token("拒绝").getToken_name());
	}

	/**
	 * Item 1 of the add list opens the manual screen. After the name is confirmed, the same
	 * activity shows the second step with the scan button, which is why hand itself is returned.
	 */
	private Activity manualStepTwo(String name) {
		Activity add = AppDriver.launch(AddTokenMainActivity.class);
		AppDriver.clickItem((ListView) add.findViewById(R.id.add_listview), 1);
		Activity hand = AppDriver.follow();
		AppDriver.type(hand, R.id.hand_add_nameText, name);
		AppDriver.click(hand, R.id.hand_add_ok_btn);
		AppDriver.clickDialog("确定");
		return hand;
	}

	private Activity scan(Activity caller, int button, String text) throws Exception {
		openScanner(caller, button);
		feed(text);
		return returned();
	}

	/**
	 * The click must produce an Intent aimed at the scanner. Each registered surfaceCreated
	 * callback is called by hand on the fake holder, and feed relies on this because it reads the
	 * camera that CameraManager holds.
	 */
	private void openScanner(Activity caller, int button) {
		AppDriver.click(caller, button);
		Intent it = AppDriver.nextIntent();
		assertEquals(TwoDimensionalCodeActivity.class.getName(), it.getComponent().getClassName());
		scanner = Robolectric.buildActivity(TwoDimensionalCodeActivity.class, it).setup();
		SurfaceView sv = (SurfaceView) scanner.get().findViewById(R.id.preview_view);
		for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks())
			cb.surfaceCreated(sv.getHolder());
	}

	/**
	 * follow takes the next started activity; the scanner is then paused, stopped and destroyed.
	 */
	private Activity returned() {
		Activity a = AppDriver.follow();
		scanner.pause().stop().destroy();
		return a;
	}

	/**
	 * Draws the QR as an h-by-h square centred across a w-by-h NV21 frame: the first w*h bytes are
	 * luma, and everything starts at 0xff with dark modules set to 0. For example, a 640x480
	 * preview gives a 460800-byte buffer with the code in columns 80 to 559. The method assumes
	 * the preview is at least as wide as it is tall.
	 */
	private static void feed(String text) throws Exception {
		// Read from CameraManager's private field, so the camera must already be open, as
		// openScanner arranges.
		Camera camera = ReflectionHelpers.getField(CameraManager.get(), "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		int w = size.width, h = size.height;
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, h, h);
		byte[] nv21 = new byte[w * h * 3 / 2];
		Arrays.fill(nv21, (byte) 0xff);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < h; x++)
				if (m.get(x, y))
					nv21[y * w + x + (w - h) / 2] = 0;
		shadowOf(camera).invokePreviewCallback(nv21);
	}

	/**
	 * The key comes from the MD5 text's hex characters 0 to 7 XORed with 24 to 31, written in
	 * binary; for example, 0000000f and 00000003 give 12, so the key is "1100". The encrypted
	 * content is followed by a comma and the MD5.
	 */
	private static String qrText(String content) throws Exception {
		String mac = CryptUtils.encryptToMD5(content);
		long l = Long.parseLong(mac.substring(0, 8), 16) ^ Long.parseLong(mac.substring(24, 32), 16);
		return DES3Utils.encryptMode(Long.toBinaryString(l), content) + "," + mac;
	}
}
