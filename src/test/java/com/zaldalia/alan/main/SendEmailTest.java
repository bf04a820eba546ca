/*
 * Robolectric tests for mailing token details. Each test runs against a local GreenMail SMTP
 * server on port 25 and a TokenServer, and reaches the token detail screen through the online or
 * manual activation flow. mailed() checks the address validation, the sending toasts, the
 * message's subject and HTML rows, and the PNG attachment. It reads the attachment with the ZXing
 * QRCodeReader and then passes the text to TwoDimensionalCodeActivity.handleDecode through scan().
 * qrTextRoundTrip checks CreateTwoCodePng's output format directly, and mail.stop() before a send
 * checks the failure toast.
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.zaldalia.alan.util.CreateTwoCodePng;
import com.zaldalia.alan.util.CryptUtils;
import com.zaldalia.alan.util.UpdateSoftUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.imageio.ImageIO;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import tokenserver.TokenServer;

/** Token details → 发送邮件 mails the token's details with a QR PNG the scanner accepts. */
@RunWith(RobolectricTestRunner.class)
public class SendEmailTest {

	/** Online and manual tokens: bad address refused, HTML mail with the QR sent, address remembered; no SMTP server → failure. */
	@Test
	public void mailsTokenDetailsWithQr() throws Exception {
		GreenMail mail = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));
		// Registers the sending account on GreenMail.
		mail.setUser("sender@mailhost.example", "sender@mailhost.example", "YOUR_SMTP_PASSWORD");
		mail.start();
		TokenServer server = TokenServer.start(0);
		try {
			Activity set = launch(SetActivity.class);
			// The app has to be pointed at the test TokenServer and the address confirmed before
			// online activation can reach it.
			type(set, R.id.main_set_server_address, server.baseUrl());
			click(set, R.id.main_url_sure_btn);
			assertTrue(waitFor(() -> dialogText().contains("恭喜您，服务地址可用"), 10000));
			// onKeyDown is called directly on settings, which then starts the token list.
			set.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertEquals(MainActivity.class.getName(), nextIntent().getComponent().getClassName());

			Activity add = launch(AddTokenMainActivity.class);
			clickItem((ListView) add.findViewById(R.id.add_listview), 0);
			type(add, R.id.online_add_nameText, "o1");
			click(add, R.id.online_add_ok_btn);
			clickDialog("确定");
			clickItem((ListView) add.findViewById(R.id.online_activity_listview_type), 0);
			// Online activation goes over the network, so the test waits up to 10 s for the
			// success screen.
			Activity ok = follow(10000);
			String sn = text(ok, R.id.online_activity_success_order), sc = text(ok, R.id.online_activity_success_server_order);
			assertEquals(16, sc.length());
			Activity detail = detail(ok);
			// For an online token the scanned QR text is serial, service code, then twelve zeros
			// in the activation-code place.
			mailed(mail, detail, "o1", sn + "," + sc + ",000000000000", "序列号:" + sn, "服务码:" + sc, "激活方式:在线激活");

			// m[0] is typed as the serial and m[2] as the activation code below; m[1] is not used
			// here.
			String[] m = server.issueManual(null, null);
			add = launch(AddTokenMainActivity.class);
			clickItem((ListView) add.findViewById(R.id.add_listview), 1);
			Activity hand = follow();
			type(hand, R.id.hand_add_nameText, "m1");
			click(hand, R.id.hand_add_ok_btn);
			clickDialog("确定");
			type(hand, R.id.hand_activity_add_nameText, m[0]);
			type(hand, R.id.hand_activity_server_text, m[2]);
			click(hand, R.id.hand_activity_okbtn);
			detail = detail(follow());
			// For a manual token the service-code place is sixteen zeros, and the HTML hides the
			// service code.
			mailed(mail, detail, "m1", m[0] + ",0000000000000000," + m[2], "序列号:" + m[0], "服务码:请妥善保管", "激活码:" + m[2], "激活方式:手动激活");

			// With SMTP stopped, the next send must end in the failure toast.
			mail.stop();
			click(detail, R.id.token_detail_email_btn);
			Dialog d = dialog();
			// The field is prefilled with the address from the last successful send.
			assertEquals("user@example.com", ((EditText) d.findViewById(R.id.send_email_text)).getText().toString());
			d.findViewById(R.id.send_email_ok).performClick();
			assertTrue(waitFor(() -> "发送邮件失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()), 10000));
		} finally {
			server.stop();
			mail.stop();
		}
	}

	/** CreateTwoCodePng's PNG holds 112 hex digits, a comma and the MD5; the scanner reads it back, and refuses it altered. */
	@Test
	public void qrTextRoundTrip() throws Exception {
		String content = "zaldalia:1234567890,ABCDEFGH12345678,123456789012";
		File png = new File(CreateTwoCodePng.createTwoCodePng(content, "t"));
		// Both paths are made canonical so that relative and absolute forms compare equal.
		assertEquals(new File(UpdateSoftUtil.apk_path, "t.png").getCanonicalFile(), png.getCanonicalFile());
		String text = decode(ImageIO.read(png));
		// 112 uppercase hex digits, a comma, and the 32-hex MD5 of the plain content.
		assertTrue(text, text.matches("[0-9A-F]{112},[0-9A-F]{32}"));
		// Index 113 skips the 112 digits and the comma.
		assertEquals(CryptUtils.encryptToMD5(content), text.substring(113));
		assertEquals("1234567890,ABCDEFGH12345678,123456789012", scan(text));
		// Changing the first digit breaks the payload, so scan() returns null and the app shows
		// its decode-failure dialog.
		assertNull(scan((text.charAt(0) == '0' ? "1" : "0") + text.substring(1)));
		assertTrue(dialogText().contains("二维码解码失败"));
	}

	/** An address with a dot, a hyphen and a long top-level domain is mailed to; once sent, the timeout watcher ends. */
	@Test
	public void mailsToDottedAddressAndWatcherEnds() throws Exception {
		GreenMail mail = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));
		mail.setUser("sender@mailhost.example", "sender@mailhost.example", "YOUR_SMTP_PASSWORD");
		mail.start();
		TokenServer server = TokenServer.start(0);
		try {
			send(manualDetail(server, "m2"), "first.last@my-host.info");
			assertEquals("发送邮件中,请稍后...", ShadowToast.getTextOfLatestToast());
			assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("邮件已发送"), 15000));
			assertEquals("first.last@my-host.info", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
			// Polls every live thread for one whose class name ends with the nested watcher's
			// name, until none remains or 12 s pass.
			assertTrue(waitFor(() -> Thread.getAllStackTraces().keySet().stream()
					.noneMatch(t -> t.getClass().getName().endsWith("SendEmailUtil$IfSendSuccessInTime")), 12000));
		} finally {
			server.stop();
			mail.stop();
		}
	}

	private static Activity manualDetail(TokenServer server, String name) {
		String[] m = server.issueManual(null, null);
		Activity add = launch(AddTokenMainActivity.class);
		clickItem((ListView) add.findViewById(R.id.add_listview), 1);
		Activity hand = follow();
		type(hand, R.id.hand_add_nameText, name);
		click(hand, R.id.hand_add_ok_btn);
		clickDialog("确定");
		type(hand, R.id.hand_activity_add_nameText, m[0]);
		type(hand, R.id.hand_activity_server_text, m[2]);
		click(hand, R.id.hand_activity_okbtn);
		return detail(follow());
	}

	/**
	 * Types the address and submits it with no validation step; callers wait for the outcome
	 * toasts themselves.
	 */
	private static void send(Activity detail, String address) {
		click(detail, R.id.token_detail_email_btn);
		Dialog d = dialog();
		((EditText) d.findViewById(R.id.send_email_text)).setText(address);
		d.findViewById(R.id.send_email_ok).performClick();
	}

	/**
	 * The success screen's OK button leads to TokenDetailActivity for both activation flows.
	 */
	private static Activity detail(Activity success) {
		click(success, R.id.online_activity_success_ok);
		Activity d = follow();
		assertTrue(d instanceof TokenDetailActivity);
		return d;
	}

	private static void mailed(GreenMail mail, Activity detail, String name, String qr, String... rows) throws Exception {
		click(detail, R.id.token_detail_email_btn);
		Dialog d = dialog();
		assertTrue(d.isShowing());
		EditText to = (EditText) d.findViewById(R.id.send_email_text);
		// An address without an @ must be refused with the format toast before a valid one is
		// tried.
		to.setText("abc");
		d.findViewById(R.id.send_email_ok).performClick();
		assertEquals("邮箱格式不正确", ShadowToast.getTextOfLatestToast());
		to.setText("user@example.com");
		d.findViewById(R.id.send_email_ok).performClick();
		assertEquals("发送邮件中,请稍后...", ShadowToast.getTextOfLatestToast());
		assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("邮件已发送"), 15000));
		MimeMessage[] got = mail.getReceivedMessages();
		assertEquals(1, got.length);
		// Purged so that the next call's check for exactly one message sees only its own mail.
		mail.purgeEmailFromAllMailboxes();
		assertEquals("user@example.com", got[0].getAllRecipients()[0].toString());
		assertEquals(name + " 令牌信息", got[0].getSubject());
		MimeMultipart mp = (MimeMultipart) got[0].getContent();
		String html = "", scanned = null;
		for (int i = 0; i < mp.getCount(); i++) {
			BodyPart p = mp.getBodyPart(i);
			if (p.isMimeType("text/html"))
				html += ((String) p.getContent()).replaceAll("<[^>]+>", "");
			else if (p.getFileName().endsWith(".png"))
				scanned = scan(decode(ImageIO.read(p.getInputStream())));
		}
		for (String r : rows)
			assertTrue(html, html.contains(r));
		// The activation date must be today in yyyy-MM-dd.
		assertTrue(html, html.contains("激活日期:" + new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
		assertEquals(qr, scanned);
	}

	private static String decode(BufferedImage img) throws Exception {
		int w = img.getWidth(), h = img.getHeight();
		int[] px = img.getRGB(0, 0, w, h, null, 0, w);
		// PURE_BARCODE suits a generated image that contains only the code, with no detection of a
		// rotated or distorted one.
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px))), Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
	}

	private static String scan(String qrText) {
		RuntimeEnvironment.getApplication().getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
		Intent it = new Intent(RuntimeEnvironment.getApplication(), TwoDimensionalCodeActivity.class).putExtra("activity_type", 0).putExtra("type", true);
		TwoDimensionalCodeActivity a = launch(TwoDimensionalCodeActivity.class, it);
		// Drains intents queued at launch so the next one read comes from handleDecode.
		while (nextIntent() != null)
			;
		// The decode result is passed in directly, with an 8×8 placeholder bitmap, skipping the
		// camera.
		a.handleDecode(new Result(qrText, null, null, BarcodeFormat.QR_CODE), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		Intent next = nextIntent();
		// Both a missing intent and two_code_success false count as a refused code.
		if (next == null || !next.getBooleanExtra("two_code_success", false))
			return null;
		// Joins the three extras with commas in the same order as the QR payload, for comparison
		// with the expected string.
		return next.getStringExtra("sn") + "," + next.getStringExtra("sc") + "," + next.getStringExtra("ac");
	}
}
