/*
 * Robolectric tests that drive a token screen by screen, by way of AppDriver, after the @Before
 * method has activated it by hand. The activation code and the seed are both built from SHA-1 of
 * the serial plus a fixed suffix. The seed field is stored and reused by codes() and rollover(),
 * which compute the expected otp values so they can be compared with what the screens show. The
 * server-time offset and the server-or-phone flag are set by writing the token set row through
 * ZaldaliaDB before a screen opens. Code checks accept every 30 s step that passes while a screen
 * opens, because a step boundary may fall during the test.
 */
package com.zaldalia.alan.main;

import static com.zaldalia.alan.main.AppDriver.text;
import static com.zaldalia.alan.util.PasswordAlgorithmTest.msg;
import static com.zaldalia.alan.util.PasswordAlgorithmTest.otp;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import com.zaldalia.alan.util.TokenSetEntity;
import com.zaldalia.alan.util.ZaldaliaDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Dynamic password and challenge-response for a manually activated token. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

	/**
	 * SN is typed as the serial during activation and also hashed into the seed, so both must use
	 * the same value.
	 */
	private static final String SN = "1234567890", NAME = "pwtoken";
	private byte[] seed;

	/** First launch, then a token activated by hand, as the add-token screen leads there. */
	@Before
	public void activate() throws Exception {
		// Fixed six-digit prefix: it forms the first half of the activation code and is also
		// appended to SN before hashing.
		String a = "654321";
		seed = MessageDigest.getInstance("SHA-1").digest((SN + a).getBytes(UTF_8));
		// The code is the prefix followed by six digits taken from the digest's first four bytes
		// as a big-endian int. The mask clears the sign bit, and mod 1000000 with %06d padding
		// always gives exactly six digits. For example, a masked value of 123456789 gives 456789,
		// so the code is "654321456789".
		String code = a + String.format("%06d", (ByteBuffer.wrap(seed).getInt() & 0x7fffffff) % 1000000);
		// The first launch lands on the help pager, not the token list; later startApp calls in
		// the tests depend on this launch having happened.
		assertTrue(AppDriver.startApp() instanceof HelpDrawActivity);
		Activity h = AppDriver.launch(HandActivityTokenMain.class,
				new Intent(RuntimeEnvironment.getApplication(), HandActivityTokenMain.class).putExtra("type", true));
		AppDriver.type(h, R.id.hand_add_nameText, NAME);
		AppDriver.click(h, R.id.hand_add_ok_btn);
		// Confirms the name dialog, which has to be done before the serial and code fields are
		// filled.
		AppDriver.clickDialog("确定");
		AppDriver.type(h, R.id.hand_activity_add_nameText, SN);
		AppDriver.type(h, R.id.hand_activity_server_text, code);
		AppDriver.click(h, R.id.hand_activity_okbtn);
		assertEquals(ActivityTokenSuccess.class.getName(), AppDriver.nextIntent().getComponent().getClassName());
	}

	/** Token list → tap → 动态密码: HOTP of the current 30 s step, countdown, time line; Back returns. */
	@Test
	public void dynamicPasswordShowsCurrentCode() throws Exception {
		// The step is taken before the screen opens and again after it, so the accepted set still
		// holds the shown code if a 30 s boundary is crossed in between.
		long s0 = now() / 30000;
		Activity p = open(auth(), 0);
		assertTrue(codes(s0, now() / 30000, null).contains(text(p, R.id.dynamic_password)));
		// The countdown text is filled asynchronously, so the test waits up to 3 s before parsing
		// it.
		assertTrue(AppDriver.waitFor(() -> text(p, R.id.dynamic_refash).length() > 0, 3000));
		int n = countdown(text(p, R.id.dynamic_refash));
		assertTrue("" + n, n >= 1 && n <= 30);
		assertTrue(text(p, R.id.dynamic_time).matches("令牌时间：  \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Activity back = AppDriver.follow();
		assertTrue(back instanceof AuthenticationMainActivity);
		assertTrue(text(back, R.id.authentication_model_title).startsWith(NAME));
	}

	/** Server time 4.5 s before a step: the countdown ends in the next step's code, even with ticks that run ahead of the clock. */
	@Test
	public void countdownRollsToNextStep() throws Exception {
		// Ticks of 500 ms run faster than the real clock, which tests that the step change follows
		// real time rather than the number of ticks.
		ZaldaliaPasswordActivity.tick_millis = 500;
		try {
			rollover();
		} finally {
			// Set back to 995 in finally so that a failure in rollover() does not leave the
			// shorter tick for later tests.
			ZaldaliaPasswordActivity.tick_millis = 995;
		}
	}

	private void rollover() throws Exception {
		Activity a = auth();
		// b is the next multiple of 30000 ms, and diff places server time 4.5 s before it. For
		// example, now = 100000 gives b = 120000 and diff = 120000 − 4500 − 100000 = 15500, so
		// server time is 115500.
		long b = (now() / 30000 + 1) * 30000, diff = b - 4500 - now();
		setTime(diff);
		Activity p = open(a, 0);
		String first = text(p, R.id.dynamic_password);
		// With server time just short of b, the shown code must belong to step b/30000 − 1
		// exactly, not to a range of steps.
		assertEquals(otp(seed, msg(b / 30000 - 1, null)), first);
		assertTrue(AppDriver.waitFor(() -> text(p, R.id.dynamic_refash).length() > 0, 3000));
		assertTrue(countdown(text(p, R.id.dynamic_refash)) <= 5);
		// The shown time must be within 2 s of phone time plus diff, which proves the stored
		// offset was applied.
		assertTrue(Math.abs(shownTime(text(p, R.id.dynamic_time)) - now() - diff) < 2000);
		// Waits up to 8 s, longer than the 4.5 s left in the step, for the code to change.
		assertTrue(AppDriver.waitFor(() -> !text(p, R.id.dynamic_password).equals(first), 8000));
		assertEquals(otp(seed, msg(b / 30000, null)), text(p, R.id.dynamic_password));
		AppDriver.click(p, R.id.dynamic_password_btn_add);
		assertEquals(AuthenticationMainActivity.class.getName(), AppDriver.nextIntent().getComponent().getClassName());
	}

	/** Phone time chosen in 设置: the stored server offset is ignored, the hint toast shows. */
	@Test
	public void phoneTimeShowsSameCodeWithHint() throws Exception {
		// A one-hour offset is stored. The checks below see codes and a time line that follow the
		// phone clock within 2 s, which proves the offset is not used.
		setTime(3600000);
		AppDriver.click(AppDriver.startApp(), R.id.main_set);
		Activity set = AppDriver.follow();
		assertTrue(set instanceof SetActivity);
		// Selecting the phone-time radio in settings is what makes the dynamic screen ignore the
		// stored offset.
		AppDriver.click(set, R.id.main_set_mobile_time_rb);
		AppDriver.click(set, R.id.main_set_token);
		Activity main = AppDriver.follow();
		assertTrue(main instanceof MainActivity);
		AppDriver.clickItem((ListView) main.findViewById(R.id.mylistview), 0);
		Activity a = AppDriver.follow();
		long s0 = now() / 30000;
		Activity p = open(a, 0);
		assertTrue(codes(s0, now() / 30000, null).contains(text(p, R.id.dynamic_password)));
		assertTrue(ShadowToast.showedToast("您的设置不是使用服务器校准时间，可能会存在误差"));
		assertTrue(AppDriver.waitFor(() -> text(p, R.id.dynamic_time).startsWith("手机时间："), 3000));
		assertTrue(Math.abs(shownTime(text(p, R.id.dynamic_time)) - now()) < 2000);
		AppDriver.click(p, R.id.dynamic_password_btn_add);
		assertEquals(AuthenticationMainActivity.class.getName(), AppDriver.nextIntent().getComponent().getClassName());
	}

	/** 挑战应答: empty is refused; 12345678 gives the reply screen with its six-digit response. */
	@Test
	public void challengeResponse() throws Exception {
		Activity c = open(auth(), 1);
		assertTrue(c instanceof ChallengeMainActivity);
		AppDriver.click(c, R.id.challenge_main_btn_ok);
		// The empty challenge only raises a dialog; the nextIntent check confirms that no reply
		// screen was started.
		assertTrue(AppDriver.dialogText().contains("挑战码不能为空！"));
		assertNull(AppDriver.nextIntent());
		AppDriver.type(c, R.id.challenge_order_nameText, "12345678");
		long s0 = now() / 30000;
		AppDriver.click(c, R.id.challenge_main_btn_ok);
		Activity r = AppDriver.follow();
		assertTrue(r instanceof ReplyPasswordActivity);
		assertEquals("12345678", text(r, R.id.reply_order));
		assertTrue(codes(s0, now() / 30000, "12345678").contains(text(r, R.id.reply_password)));
		AppDriver.click(r, R.id.reply_mobile_order_btn);
		assertEquals(AuthenticationMainActivity.class.getName(), AppDriver.nextIntent().getComponent().getClassName());
	}

	/** A scanned 70-character challenge is prefilled, warned about, and answered over its first 64. */
	@Test
	public void longPrefilledChallengeUsesFirst64() throws Exception {
		Activity c = open(auth(), 1);
		AppDriver.click(c, R.id.challenge_erweima);
		Intent scan = AppDriver.nextIntent();
		assertEquals(TwoDimensionalCodeActivity.class.getName(), scan.getComponent().getClassName());
		// Seventy characters, six more than the 64 the screen keeps.
		String ch = "0123456789".repeat(7);
		// The scanner intent's extras are merged in, and the challenge text is also passed as sn.
		// two_code_success false marks the scan as not a token import.
		Intent it = new Intent(RuntimeEnvironment.getApplication(), ChallengeMainActivity.class)
				.putExtra("challenge_text", ch).putExtras(scan.getExtras()).putExtra("sn", ch).putExtra("sc", "")
				.putExtra("ac", "").putExtra("is_two", true).putExtra("two_code_success", false);
		c = AppDriver.launch(ChallengeMainActivity.class, it);
		assertEquals("您输入的信息长度大于64，程序已截取前面的64位", ShadowToast.getTextOfLatestToast());
		// The field keeps all 70 characters even though the toast reports truncation.
		assertEquals(ch, text(c, R.id.challenge_order_nameText));
		long s0 = now() / 30000;
		AppDriver.click(c, R.id.challenge_main_btn_ok);
		Activity r = AppDriver.follow();
		long s1 = now() / 30000;
		assertTrue(codes(s0, s1, ch.substring(0, 64)).contains(text(r, R.id.reply_password)));
		// The reply must differ from the code over the full 70 characters at s1, so the answer
		// really uses only the first 64.
		assertNotEquals(otp(seed, msg(s1, ch)), text(r, R.id.reply_password));
		AppDriver.click(r, R.id.reply_mobile_order_btn);
	}

	/** Phone time: the reply counts 30 s steps of the phone clock; once Back has closed the screen its refresh thread ends. */
	@Test
	public void replyOnPhoneTimeAndBackEndsRefresh() throws Exception {
		setPhoneTime();
		Activity c = open(auth(), 1);
		AppDriver.type(c, R.id.challenge_order_nameText, "12345678");
		long s0 = now() / 30000;
		AppDriver.click(c, R.id.challenge_main_btn_ok);
		// Built through a controller rather than followed, so the test can drive pause, stop and
		// destroy itself after Back.
		ActivityController<ReplyPasswordActivity> rc = Robolectric.buildActivity(ReplyPasswordActivity.class, AppDriver.nextIntent()).setup();
		ReplyPasswordActivity r = rc.get();
		assertTrue(codes(s0, now() / 30000, "12345678").contains(text(r, R.id.reply_password)));
		r.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(r.isFinishing());
		rc.pause().stop().destroy();
		// rtt must stop within 3 s of destroy.
		assertTrue(AppDriver.waitFor(() -> !r.rtt.isAlive(), 3000));
	}

	/** 动态密码 recreated by a rotation: the old screen's progress thread ends. */
	@Test
	public void rotationEndsOldProgressThread() {
		AppDriver.clickItem((ListView) auth().findViewById(R.id.authentication_listview), 0);
		ActivityController<ZaldaliaPasswordActivity> pc = Robolectric.buildActivity(ZaldaliaPasswordActivity.class, AppDriver.nextIntent()).setup();
		// The old instance is kept because after recreate pc.get() returns the new one.
		ZaldaliaPasswordActivity old = pc.get();
		pc.recreate();
		assertTrue(AppDriver.waitFor(() -> !old.pb.isAlive(), 3000));
		AppDriver.click(pc.get(), R.id.dynamic_password_btn_add);
	}

	/** With no update record stored, 动态密码 still opens and shows the current code. */
	@Test
	public void passwordWithoutUpdateRecord() throws Exception {
		Activity a = auth();
		ZaldaliaDB db = new ZaldaliaDB();
		db.open(RuntimeEnvironment.getApplication());
		// Clears every update record so the screen opens with none stored.
		db.delAllUpdateInfo();
		db.close();
		long s0 = now() / 30000;
		Activity p = open(a, 0);
		assertTrue(codes(s0, now() / 30000, null).contains(text(p, R.id.dynamic_password)));
		AppDriver.click(p, R.id.dynamic_password_btn_add);
	}

	private static Activity auth() {
		Activity main = AppDriver.startApp();
		assertTrue(main instanceof MainActivity);
		AppDriver.clickItem((ListView) main.findViewById(R.id.mylistview), 0);
		Activity a = AppDriver.follow();
		assertTrue(a instanceof AuthenticationMainActivity);
		return a;
	}

	/**
	 * In this menu, row 0 opens the dynamic password and row 1 opens challenge-response, as the
	 * tests use them.
	 */
	private static Activity open(Activity auth, int row) {
		AppDriver.clickItem((ListView) auth.findViewById(R.id.authentication_listview), row);
		return AppDriver.follow();
	}

	/**
	 * The offset is stored in milliseconds as a decimal string on the single token set row that
	 * getTokenSet returns.
	 */
	private static void setTime(long diff) {
		ZaldaliaDB db = new ZaldaliaDB();
		db.open(RuntimeEnvironment.getApplication());
		TokenSetEntity t = db.getTokenSet();
		t.setToken_server_difftime(String.valueOf(diff));
		db.updateTokenSet(t);
		db.close();
	}

	/**
	 * Writes "0" to the server-or-phone flag directly, skipping the settings screen.
	 */
	private static void setPhoneTime() {
		ZaldaliaDB db = new ZaldaliaDB();
		db.open(RuntimeEnvironment.getApplication());
		TokenSetEntity t = db.getTokenSet();
		t.setToken_use_servertime_or_mobiletime("0");
		db.updateTokenSet(t);
		db.close();
	}

	private static long now() {
		return new Date().getTime();
	}

	/**
	 * The pattern must match the whole string, and on failure the text itself is the assertion
	 * message.
	 */
	private static int countdown(String s) {
		Matcher m = Pattern.compile("密码将在(\\d+)秒后更新").matcher(s);
		assertTrue(s, m.matches());
		return Integer.parseInt(m.group(1));
	}

	private static long shownTime(String line) throws Exception {
		// Parses the part after the full-width colon in the default time zone. If there is no
		// colon, indexOf gives −1, substring(0) keeps the whole line, and parse throws.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(line.substring(line.indexOf('：') + 1).trim()).getTime();
	}

	/**
	 * Collects the otp for every step from s0 to s1 inclusive; ch is null for the dynamic password
	 * and the challenge text otherwise.
	 */
	private Set<String> codes(long s0, long s1, String ch) throws Exception {
		Set<String> r = new HashSet<>();
		for (long s = s0; s <= s1; s++)
			r.add(otp(seed, msg(s, ch)));
		return r;
	}
}
