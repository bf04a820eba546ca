/*
 * Drives the manual-activation screens end to end through the AppDriver helpers and checks the
 * success, detail, rename, edit and main list screens against the database rows afterwards. Each
 * valid activation code is computed in the test by code(sn): the serial's first six digits
 * followed by six digits derived from SHA-1 of the serial plus those digits. addManual is the
 * shared path that creates a token from the main screen and returns its success screen. detailAged
 * rewrites a stored activation time so that the 24-hour service-code rule can be probed. The last
 * tests check Des and ZaldaliaUtil.GetGreSeed directly against JDK crypto.
 */
package com.zaldalia.alan.main;

import static com.zaldalia.alan.main.AppDriver.click;
import static com.zaldalia.alan.main.AppDriver.clickDialog;
import static com.zaldalia.alan.main.AppDriver.clickItem;
import static com.zaldalia.alan.main.AppDriver.dialog;
import static com.zaldalia.alan.main.AppDriver.dialogText;
import static com.zaldalia.alan.main.AppDriver.follow;
import static com.zaldalia.alan.main.AppDriver.launch;
import static com.zaldalia.alan.main.AppDriver.text;
import static com.zaldalia.alan.main.AppDriver.token;
import static com.zaldalia.alan.main.AppDriver.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldalia.alan.util.CEFormatException;
import com.zaldalia.alan.util.DataUtils;
import com.zaldalia.alan.util.Des;
import com.zaldalia.alan.util.TokenEntity;
import com.zaldalia.alan.util.ZaldaliaDB;
import com.zaldalia.alan.util.ZaldaliaUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Manual tokens added, shown, renamed and deleted on the phone. */
@RunWith(RobolectricTestRunner.class)
public class ManualTokenTest {

	/** Add → 手动激活 → name → serial + code → result → details → clear service code; the list opens the authentication menu. */
	@Test
	public void manualActivationShowsResultDetailsAndList() throws Exception {
		// Runs the whole manual path; the result fields below are read from the success screen it
		// returns.
		Activity ok = addManual("a1", "1234567890");
		assertEquals("手动激活成功", ShadowToast.getTextOfLatestToast());
		assertEquals("手动激活成功", text(ok, R.id.online_activity_success_title));
		assertEquals("1234567890", text(ok, R.id.online_activity_success_order));
		assertEquals("请妥善离线保存", text(ok, R.id.online_activity_success_server_order));
		TokenEntity te = token("a1");
		// A manual activation is stored with activity type "2".
		assertEquals("2", te.getToken_activity_type());
		// The seed is stored DES-encrypted under the key disperse factor in its 28-character
		// Base64 form. Decrypting 27 characters and appending "=" restores it, and it must equal
		// SHA-1 of the serial plus the code's first six digits, here "1234567890" + "123456".
		assertArrayEquals(sha1("1234567890123456"), Des.BASE64decode(Des.decrypt(te.getToken_key_disperse_factor(), te.getToken_seed(), 27) + "="));
		// The activation code is also stored encrypted under the same factor; decryptAC must
		// return exactly the 12 digits that were typed.
		assertEquals(code("1234567890"), Des.decryptAC(te.getToken_key_disperse_factor(), te.getToken_activity_code()));

		click(ok, R.id.online_activity_success_ok);
		Activity detail = follow();
		assertTrue(detail instanceof TokenDetailActivity);
		String rows = rows((ListView) detail.findViewById(R.id.token_detail_listview));
		// The detail list shows the activation date as yyyy-MM-dd, so it is compared with today's
		// date in that format.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		for (String s : new String[] { "令牌序列号", "1234567890", "令牌昵称", "a1", "激活方式", "手动激活", "激活日期", today })
			assertTrue(rows, rows.contains(s));
		View block = detail.findViewById(R.id.token_detail_server_layout);
		assertEquals(View.VISIBLE, block.getVisibility());
		assertEquals("请妥善离线保存", text(detail, R.id.token_detail_server));
		// Clearing needs confirmation in a dialog. Afterwards the block hides at once and flag "1"
		// is written, and the fresh detail launch below shows the block stays hidden.
		click(detail, R.id.token_detail_del_server);
		assertTrue(dialogText().contains("确定现在清除服务码？"));
		clickDialog("确定");
		assertEquals(View.GONE, block.getVisibility());
		assertEquals("1", token("a1").getToken_is_show_server_code());
		Activity again = launch(TokenDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), TokenDetailActivity.class).putExtra("name", "a1"));
		assertEquals(View.GONE, again.findViewById(R.id.token_detail_server_layout).getVisibility());

		// Returning from the details lands on the main list, which should now hold exactly this
		// token.
		click(detail, R.id.token_detail_return_btn);
		Activity main = follow();
		ListView lv = (ListView) main.findViewById(R.id.mylistview);
		assertEquals(1, lv.getAdapter().getCount());
		String row = rows(lv);
		assertTrue(row, row.contains("a1") && row.contains("1234567890") && row.contains("手动"));
		assertTrue(main.findViewById(R.id.main_btn_edit).isEnabled());
		// Tapping a row opens the authentication menu for that token.
		clickItem(lv, 0);
		Activity auth = follow();
		assertTrue(auth instanceof AuthenticationMainActivity);
	}

	/** A second token; a1 renamed to a2 through SetTokenActivity → 修改名称; b-token deleted from the edit screen. */
	@Test
	public void renameAndDelete() throws Exception {
		// Two tokens are needed so that the rename can collide with an existing name.
		addManual("a1", "1234567890");
		addManual("b-token", "9876543210");
		Activity main = launch(MainActivity.class);
		ListView lv = (ListView) main.findViewById(R.id.mylistview);
		assertEquals(2, lv.getAdapter().getCount());
		// Row 0 is expected to be a1, since the update screen below starts out with that name.
		clickItem(lv, 0);
		Activity auth = follow();
		click(auth, R.id.authentication_set);
		Activity set = follow();
		assertTrue(set instanceof SetTokenActivity);
		ListView setList = (ListView) set.findViewById(R.id.set_listview);
		assertTrue(rows(setList).startsWith("修改名称"));
		clickItem(setList, 0);
		Activity upd = follow();
		assertTrue(upd instanceof UpdateTokenNameActivity);
		assertEquals("a1", text(upd, R.id.update_name_nameText));
		// A name that is already taken must be refused with a dialog before any confirmation is
		// asked.
		type(upd, R.id.update_name_nameText, "b-token");
		click(upd, R.id.update_name_ok_btn);
		assertTrue(dialogText().contains("令牌昵称已存在，请换另外一个！"));
		clickDialog("确定");
		type(upd, R.id.update_name_nameText, "a2");
		click(upd, R.id.update_name_ok_btn);
		assertTrue(dialogText().contains("您确定使用该名称吗？"));
		clickDialog("确定");
		assertEquals("修改名称成功！", ShadowToast.getTextOfLatestToast());
		// After success the app returns to SetTokenActivity with the new name in its "name" extra.
		// The row is renamed, not copied: a1 is gone and a2 keeps the serial.
		Activity back = follow();
		assertTrue(back instanceof SetTokenActivity);
		assertEquals("a2", back.getIntent().getStringExtra("name"));
		assertNull(token("a1"));
		assertEquals("1234567890", token("a2").getToken_order());

		main = launch(MainActivity.class);
		click(main, R.id.main_btn_edit);
		Activity edit = follow();
		assertTrue(edit instanceof EditTokenActivity);
		ListView el = (ListView) edit.findViewById(android.R.id.list);
		// The second row on the edit screen is expected to be b-token.
		View row = el.getChildAt(1);
		assertEquals("b-token", textOf(row, R.id.edit_token_name));
		View del = row.findViewById(R.id.edit_token_del_btn);
		// Delete stays hidden until the row itself is tapped; that tap unlocks the row, shows a
		// toast and reveals the button.
		assertEquals(View.GONE, del.getVisibility());
		row.performClick();
		assertEquals("b-token此令牌已解锁，可以删除", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, del.getVisibility());
		del.performClick();
		assertTrue(dialogText().contains("确定删除此令牌吗？"));
		clickDialog("确定");
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		// The edit list shrinks at once and the row is gone from the database. The main list
		// reached afterwards also shows one token, now named a2.
		assertEquals(1, el.getAdapter().getCount());
		assertNull(token("b-token"));
		click(edit, R.id.edit_main_btn_edit);
		main = follow();
		lv = (ListView) main.findViewById(R.id.mylistview);
		assertEquals(1, lv.getAdapter().getCount());
		assertTrue(rows(lv).contains("a2"));
	}

	/** Opening a token's details writes no activation code to the log. */
	@Test
	public void detailsLogNoActivationCode() throws Exception {
		addManual("a1", "1234567890");
		// Opening the details is the only action here; no log line captured so far, including
		// those written during addManual, may contain the stored activation code.
		launch(TokenDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), TokenDetailActivity.class).putExtra("name", "a1"));
		String ac = token("a1").getToken_activity_code();
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			assertFalse(item.msg, item.msg.contains(ac));
	}

	/** A row view unlocked for one token and reused for another shows that token locked. */
	@Test
	public void recycledEditRowIsLocked() throws Exception {
		addManual("a1", "1234567890");
		addManual("b-token", "9876543210");
		ListView el = (ListView) launch(EditTokenActivity.class).findViewById(android.R.id.list);
		View row = el.getChildAt(0);
		// Unlocks row 0, then has the adapter bind position 1 into that same view, as ListView
		// recycling would. The reused view must show b-token with delete hidden, so the unlocked
		// state must not carry over through the view.
		row.performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.edit_token_del_btn).getVisibility());
		View reused = el.getAdapter().getView(1, row, el);
		assertEquals("b-token", textOf(reused, R.id.edit_token_name));
		assertEquals(View.GONE, reused.findViewById(R.id.edit_token_del_btn).getVisibility());
	}

	/** Back on the activation step of a new token removes the row its name step saved, as 取消 does. */
	@Test
	public void backOnActivationStepDropsNewToken() throws Exception {
		Activity h = launch(HandActivityTokenMain.class, new Intent(RuntimeEnvironment.getApplication(), HandActivityTokenMain.class).putExtra("type", true));
		type(h, R.id.hand_add_nameText, "n1");
		click(h, R.id.hand_add_ok_btn);
		// Confirming the name already writes a row. The back key on the next step must delete that
		// row and queue a return to MainActivity.
		clickDialog("确定");
		assertEquals("n1", token("n1").getToken_name());
		h.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNull(token("n1"));
		assertEquals(MainActivity.class.getName(), AppDriver.nextIntent().getComponent().getClassName());
	}

	/** A tap on the token list's second row opens that token's authentication menu once. */
	@Test
	public void tapOnSecondRowOpensItOnce() throws Exception {
		addManual("a1", "1234567890");
		addManual("b-token", "9876543210");
		Activity main = launch(MainActivity.class);
		View row = ((ListView) main.findViewById(R.id.mylistview)).getChildAt(1);
		int[] xy = new int[2];
		row.getLocationInWindow(xy);
		// The centre of the second row in window coordinates, so the touch lands inside that row.
		float x = xy[0] + row.getWidth() / 2f, y = xy[1] + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// A real DOWN/UP pair 50 ms apart goes through the touch pipeline. If one tap were handled
		// twice, a second start intent would be queued, and the final nextIntent check would catch
		// it.
		main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		main.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Idling the main looper for one second lets any delayed click callbacks run before the
		// queued intents are counted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent it = AppDriver.nextIntent();
		assertEquals(AuthenticationMainActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("b-token", it.getStringExtra("name"));
		assertNull(AppDriver.nextIntent());
	}

	/** Each mistake the manual activation checks shows its message and stores nothing. */
	@Test
	public void manualActivationMistakes() throws Exception {
		addManual("a1", "1234567890");
		Activity h = launch(HandActivityTokenMain.class, new Intent(RuntimeEnvironment.getApplication(), HandActivityTokenMain.class).putExtra("type", true));
		String bad = "令牌名称不能为空也不能包含空格(最大长度为20)！";
		// An empty name, a name with a space and a 21-character name (one past the limit of 20)
		// must all show the same message.
		for (String n : new String[] { "", "a b", "abcdefghijklmnopqrstu" })
			expect(h, R.id.hand_add_nameText, n, R.id.hand_add_ok_btn, bad);
		// a1 already exists from the addManual call above.
		expect(h, R.id.hand_add_nameText, "a1", R.id.hand_add_ok_btn, "令牌名称已经存在，请换另外一个！");
		// Exactly 20 characters is accepted, so the limit is inclusive.
		type(h, R.id.hand_add_nameText, "abcdefghijklmnopqrst");
		click(h, R.id.hand_add_ok_btn);
		clickDialog("确定");
		// A valid code is typed first, so the only thing that can trigger the message below is the
		// 9-digit serial.
		type(h, R.id.hand_activity_server_text, code("1111111111"));
		expect(h, R.id.hand_activity_add_nameText, "123456789", R.id.hand_activity_okbtn, "令牌序列号不能为空(不能包含空格)且长度为10");
		type(h, R.id.hand_activity_add_nameText, "1111111111");
		String c = code("1111111111");
		// Eleven digits, one short of the required 12.
		expect(h, R.id.hand_activity_server_text, c.substring(0, 11), R.id.hand_activity_okbtn, "激活码不能为空(不能包含空格)且长度为12");
		// Keeps the first 11 characters and replaces the last digit d with (d+1) mod 10, so '9'
		// becomes '0'. The code stays well formed but fails the check.
		String wrong = c.substring(0, 11) + (char) ('0' + (c.charAt(11) - '0' + 1) % 10);
		expect(h, R.id.hand_activity_server_text, wrong, R.id.hand_activity_okbtn, "激活码或序列号错误，请核对后再输入");
		type(h, R.id.hand_activity_add_nameText, "1234567890");
		// 1234567890 already belongs to a1, so a code that is valid for it is refused as a
		// duplicate serial.
		expect(h, R.id.hand_activity_server_text, code("1234567890"), R.id.hand_activity_okbtn, "令牌序列号已经存在，请换核对后输入");
		// The name step had already saved this row, but none of the refused attempts set its
		// serial.
		assertNull(token("abcdefghijklmnopqrst").getToken_order());
		// None of the refused attempts opened another screen.
		assertNull(AppDriver.nextIntent());
	}

	/** Add → 在线激活: the name step refuses bad or used names, then saves the name and offers 在线激活 and 复用激活. */
	@Test
	public void addNameStepThenActivationChoice() throws Exception {
		addManual("a1", "1234567890");
		Activity main = launch(MainActivity.class);
		click(main, R.id.main_btn_add);
		Activity add = follow();
		// Row 0 of the add list is the online path; addManual uses row 1 for manual activation.
		clickItem((ListView) add.findViewById(R.id.add_listview), 0);
		for (String n : new String[] { "", "a b", "abcdefghijklmnopqrstu" })
			expect(add, R.id.online_add_nameText, n, R.id.online_add_ok_btn, "令牌名称不能为空也不能包含空格(最大长度为20)！");
		// The online name step uses a different duplicate-name message from the manual screen, so
		// it is checked separately here.
		expect(add, R.id.online_add_nameText, "a1", R.id.online_add_ok_btn, "此令牌名称已存在，请换另外一个！");
		type(add, R.id.online_add_nameText, "o1");
		click(add, R.id.online_add_ok_btn);
		assertTrue(dialogText().contains("您确定添加此令牌吗？"));
		clickDialog("确定");
		// Confirming saves the token at once, before any activation, and the same screen then
		// lists the activation choices.
		assertEquals("已保存,请选择激活方式", ShadowToast.getTextOfLatestToast());
		assertEquals("o1", token("o1").getToken_name());
		String choices = rows((ListView) add.findViewById(R.id.online_activity_listview_type));
		assertTrue(choices, choices.contains("在线激活") && choices.contains("复用激活"));
	}

	/** isShowServerCode: flag "0" and under 24 h shows the block; older clears the flag through the DB and hides it; flag "1" never shows. */
	@Test
	public void serviceCodeShownFor24Hours() throws Exception {
		addManual("a1", "1234567890");
		// At 23 hours the token is inside the window: the block shows, isShowServerCode is true,
		// and the flag stays "0".
		Activity d = detailAged(23);
		assertEquals(View.VISIBLE, d.findViewById(R.id.token_detail_server_layout).getVisibility());
		assertTrue(ZaldaliaUtil.isShowServerCode(token("a1"), d));
		assertEquals("0", token("a1").getToken_is_show_server_code());
		// At 25 hours the token is past the window: opening the details hides the block and also
		// writes flag "1" to the database.
		d = detailAged(25);
		assertEquals(View.GONE, d.findViewById(R.id.token_detail_server_layout).getVisibility());
		assertEquals("1", token("a1").getToken_is_show_server_code());
		// Zero hours would be inside the window, but the flag is now "1" and the block stays
		// hidden, so the flag takes precedence over age.
		d = detailAged(0);
		assertEquals(View.GONE, d.findViewById(R.id.token_detail_server_layout).getVisibility());
		assertTrue(!ZaldaliaUtil.isShowServerCode(token("a1"), d));
	}

	/** Des: upper-case hex DES/ECB round trips, the seed format, and decrypt never throws. */
	@Test
	public void desRoundTripAndSafeDecrypt() throws Exception {
		String key = DataUtils.getKey();
		// Ten ASCII bytes are zero-padded to 16 for DES/ECB without padding, giving 32 hex digits;
		// decrypt with length 10 trims the padding off again.
		String hex = Des.encrypt(key, "abcdefghij");
		assertTrue(hex, hex.matches("[0-9A-F]{32}"));
		assertEquals("abcdefghij", Des.decrypt(key, hex, 10));
		// Independent JDK DES decryption with the same key confirms that the hex is plain DES/ECB
		// over the zero-padded bytes.
		Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(bytes(key), "DES"));
		assertEquals("abcdefghij\0\0\0\0\0\0", new String(c.doFinal(bytes(hex)), StandardCharsets.UTF_8));
		// decryptAC returns all 12 digits of an encrypted activation code.
		assertEquals("123456789012", Des.decryptAC(key, Des.encrypt(key, "123456789012")));
		byte[] seed = sha1("seed");
		// The encoded seed is 28 characters ending in '='. Encrypting it, decrypting 27 characters
		// and appending '=' is the same storage round trip the first test relies on.
		String b64 = Des.BASE64encode(Des.bytesToHexString(seed));
		assertEquals(28, b64.length());
		assertTrue(b64.endsWith("="));
		assertArrayEquals(seed, Des.BASE64decode(Des.decrypt(key, Des.encrypt(key, b64), 27) + "="));
		// Null, all-zero, too short, non-hex and empty ciphertext, and a null key, must each give
		// a non-null result rather than throw.
		for (String h : new String[] { null, "0000000000000000", "ABC", "ZZZZZZZZZZZZZZZZ", "" })
			assertTrue(Des.decrypt(key, h, 16) != null);
		assertTrue(Des.decrypt(null, hex, 16) != null);
		// Invalid Base64 must raise CEFormatException; the AssertionError is reached only if
		// decoding returns normally.
		try {
			Des.BASE64decode("#not base64#");
			throw new AssertionError("no CEFormatException");
		} catch (CEFormatException e) {
		}
	}

	/** GetGreSeed returns SHA-1(sn + code) for the six-digit check code, with leading zeros, else 20 zero bytes. */
	@Test
	public void greSeedCheckCode() throws Exception {
		String c = code("1234567890");
		// c.substring(6) is the six-digit check part of the activation code. With the matching
		// serial, the seed is SHA-1 of the serial plus the six digits passed in.
		assertArrayEquals(sha1("1234567890123456"), ZaldaliaUtil.GetGreSeed("1234567890", "123456", c.substring(6)));
		// A serial one higher no longer matches the check part, so a zero-filled 20-byte array
		// comes back.
		assertArrayEquals(new byte[20], ZaldaliaUtil.GetGreSeed("1234567891", "123456", c.substring(6)));
		String sn = null;
		// Searches serials from 0000000000 upward for one whose check part starts with '0', so
		// that leading zeros can be tested.
		for (int i = 0; sn == null; i++)
			if (code(String.format("%010d", i)).charAt(6) == '0')
				sn = String.format("%010d", i);
		String z = code(sn).substring(6);
		assertArrayEquals(sha1(sn + sn.substring(0, 6)), ZaldaliaUtil.GetGreSeed(sn, sn.substring(0, 6), z));
		// Parsing and reprinting drops the leading zero. The shorter string must be rejected,
		// which shows the check compares the text, not its numeric value.
		assertArrayEquals(new byte[20], ZaldaliaUtil.GetGreSeed(sn, sn.substring(0, 6), String.valueOf(Integer.parseInt(z))));
	}

	/**
	 * Goes from the main screen through Add, row 1 (manual), name, confirm, serial and a code from
	 * code(sn), then OK, asserting each screen's class on the way. The name and serial must both
	 * be unused, because the flow has to reach ActivityTokenSuccess.
	 */
	private static Activity addManual(String name, String sn) throws Exception {
		Activity main = launch(MainActivity.class);
		click(main, R.id.main_btn_add);
		Activity add = follow();
		assertTrue(add instanceof AddTokenMainActivity);
		ListView types = (ListView) add.findViewById(R.id.add_listview);
		assertTrue(rows(types).contains("手动激活"));
		clickItem(types, 1);
		Activity h = follow();
		assertTrue(h instanceof HandActivityTokenMain);
		type(h, R.id.hand_add_nameText, name);
		click(h, R.id.hand_add_ok_btn);
		assertTrue(dialogText().contains("确定该令牌名称吗？"));
		clickDialog("确定");
		type(h, R.id.hand_activity_add_nameText, sn);
		type(h, R.id.hand_activity_server_text, code(sn));
		click(h, R.id.hand_activity_okbtn);
		Activity ok = follow();
		assertTrue(ok instanceof ActivityTokenSuccess);
		return ok;
	}

	/**
	 * Rewrites a1's stored activation time to the given number of hours ago through
	 * onlineActivity, leaving the other fields as read, then opens its details so the screen
	 * applies the 24-hour rule afresh.
	 */
	private static Activity detailAged(int hours) {
		ZaldaliaDB db = new ZaldaliaDB();
		db.open(RuntimeEnvironment.getApplication());
		TokenEntity te = token("a1");
		te.setToken_activity_time(DataUtils.format3.format(new Date(System.currentTimeMillis() - hours * 3600000L)));
		db.onlineActivity(te);
		db.close();
		return launch(TokenDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), TokenDetailActivity.class).putExtra("name", "a1"));
	}

	/**
	 * Types a value, presses the button and requires a dialog that is showing and contains msg. It
	 * then dismisses the dialog with 确定 so the next check starts clean; the value is used in the
	 * failure message to name the input that failed.
	 */
	private static void expect(Activity a, int field, String value, int button, String msg) {
		type(a, field, value);
		click(a, button);
		assertTrue(value, dialog().isShowing());
		assertTrue(value + ": " + dialogText(), dialogText().contains(msg));
		clickDialog("确定");
	}

	/**
	 * Joins the text of every adapter row, building each with getView(i, null, lv), so every row
	 * is read whether or not the ListView has laid it out.
	 */
	private static String rows(ListView lv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			sb.append(text(lv.getAdapter().getView(i, null, lv)));
		return sb.toString();
	}

	private static String textOf(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Builds a 12-digit code: the serial's first six digits, then the first four bytes of
	 * SHA-1(serial + those digits) as a 31-bit value mod 1,000,000, zero-padded to six digits. For
	 * example, a hash starting 80 00 00 01 masks to 1 and gives "000001".
	 */
	private static String code(String sn) throws Exception {
		String a = sn.substring(0, 6);
		byte[] h = sha1(sn + a);
		int v = ((h[0] & 0xff) << 24 | (h[1] & 0xff) << 16 | (h[2] & 0xff) << 8 | (h[3] & 0xff)) & 0x7fffffff;
		return a + String.format("%06d", v % 1000000);
	}

	private static byte[] sha1(String s) throws Exception {
		return MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Parses two hex digits per byte; integer division drops an odd trailing digit.
	 */
	private static byte[] bytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
}
