/*
 * UI tests, run under Robolectric, for gestures, the quit prompt and the help screens, plus direct
 * calls to ZaldaliaUtil.getDir and showToast. The helpers tokenList and aboutItem reach screens
 * through AppDriver, and swipe and back inject raw touch and key events before letting queued work
 * run. Each check reads where the app went from the next started intent, the follow() result, or
 * dialog and toast text.
 */
package com.zaldalia.alan.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Swipes and the quit prompt on the token list, help and the help pager from About. */
@RunWith(RobolectricTestRunner.class)
public class PromptHelpSwipeTest {

	/** A long right swipe opens settings, a long left one About, a short one nothing. */
	@Test
	public void swipesOnTokenList() {
		Activity main = tokenList();
		ListView lv = (ListView) main.findViewById(R.id.mylistview);
		// y is the vertical centre of the list in window coordinates; w is the window width, which
		// decides how long each swipe is.
		int y = centerY(lv), w = main.getWindow().getDecorView().getWidth();
		// An 80 px swipe about the centre must start nothing and leave the list open.
		swipe(main, w / 2 - 40, w / 2 + 40, y);
		assertNull(AppDriver.nextIntent());
		assertFalse(main.isFinishing());
		// Edge to edge left to right opens settings and finishes the list.
		swipe(main, 10, w - 10, y);
		assertEquals(SetActivity.class.getName(), AppDriver.nextIntent().getComponent().getClassName());
		assertTrue(main.isFinishing());

		// Relaunched because the previous list is finishing.
		main = AppDriver.launch(MainActivity.class);
		swipe(main, w - 10, 10, y);
		assertEquals(AboutTokenActivity.class.getName(), AppDriver.nextIntent().getComponent().getClassName());
	}

	/** About → 帮助 shows the help text; its button lists the 11 page titles; a title shows its page. */
	@Test
	public void helpPagesFromAbout() {
		Activity help = aboutItem(0);
		assertTrue(help instanceof HelpActivity);
		// The expected text is the help HTML rendered by Html.fromHtml, so the comparison is made
		// on plain text.
		String intro = Html.fromHtml(com.zaldalia.alan.util.DataUtils.getHelpDetail()).toString();
		assertEquals(intro, ((TextView) help.findViewById(R.id.help_title_one)).getText().toString());

		AppDriver.click(help, R.id.help_detail_btn);
		Dialog list = AppDriver.dialog();
		assertTrue(list.isShowing());
		ListView lv = (ListView) list.findViewById(R.id.help_listview);
		assertEquals(11, lv.getAdapter().getCount());
		for (int i = 0; i < 11; i++)
			assertEquals(help.getString(R.string.help_1 + 2 * i) + "\n", AppDriver.text(lv.getAdapter().getView(i, null, lv)));

		// Row 2 is the help_5 title, so its page must contain help_5 and help_6.
		AppDriver.clickItem(lv, 2);
		Dialog detail = AppDriver.dialog();
		assertTrue(detail != list && detail.isShowing());
		String shown = AppDriver.dialogText();
		assertTrue(shown, shown.contains(help.getString(R.string.help_5)) && shown.contains(help.getString(R.string.help_6)));
		AppDriver.clickDialog("关闭");
		assertFalse(detail.isShowing());
		// Closing the page dialog leaves the title list showing underneath.
		assertTrue(list.isShowing());
		list.findViewById(R.id.alert_cancel).performClick();
		assertFalse(list.isShowing());
	}

	/** About → 帮助动画 opens the pager (type 0); radios move it; Back returns to About. */
	@Test
	public void helpPagerFromAboutReturnsToAbout() {
		Activity pager = aboutItem(2);
		assertTrue(pager instanceof HelpDrawActivity);
		// The default of −1 makes the check fail if the extra is missing.
		assertEquals(0, pager.getIntent().getIntExtra("activity_type", -1));
		GalleryFlow g = (GalleryFlow) pager.findViewById(R.id.help_draw);
		AppDriver.click(pager, R.id.tv_three);
		// Positions are zero-based: tv_three selects 2 and tv_ten selects 9.
		assertEquals(2, g.getSelectedItemPosition());
		AppDriver.click(pager, R.id.tv_ten);
		assertEquals(9, g.getSelectedItemPosition());
		assertTrue(((RadioButton) pager.findViewById(R.id.tv_ten)).isChecked());
		back(pager);
		assertTrue(AppDriver.follow() instanceof AboutTokenActivity);
	}

	/** On first launch the pager (type 1) goes back to the token list. */
	@Test
	public void firstLaunchPagerReturnsToTokenList() {
		Activity pager = AppDriver.startApp();
		// Here the default is 0, so a missing extra cannot pass as 1.
		assertEquals(1, pager.getIntent().getIntExtra("activity_type", 0));
		back(pager);
		assertTrue(AppDriver.follow() instanceof MainActivity);
	}

	/** Back on the token list asks to quit; Cancel keeps the list. */
	@Test
	public void backAsksToQuitAndCancelStays() {
		Activity main = tokenList();
		back(main);
		Dialog d = AppDriver.dialog();
		assertNotNull(d);
		String shown = AppDriver.dialogText();
		assertTrue(shown, shown.contains("确定要退出手机令牌吗？") && shown.contains("确定"));
		AppDriver.clickDialog("取消");
		assertFalse(d.isShowing());
		assertFalse(main.isFinishing());
		assertNull(AppDriver.nextIntent());
	}

	/** getDir: horizontal when |dx| ≥ |dy|, then left or right; steeper moves are neither. */
	@Test
	public void gestureDirection() {
		int left = com.zaldalia.alan.util.ZaldaliaUtil.GESTURE_LEFT, right = com.zaldalia.alan.util.ZaldaliaUtil.GESTURE_RIGHT;
		assertTrue(left != right);
		// dx = 100 is at least |dy| = 60, so the move is horizontal, and positive dx gives right.
		// The next line reverses both deltas to give left.
		assertEquals(right, dir(0, 0, 100, 60));
		assertEquals(left, dir(100, 0, 0, -60));
		// Equal magnitudes count as horizontal.
		assertEquals(right, dir(0, 0, 50, 50));
		assertEquals(left, dir(0, 0, -50, -50));
		// Here |dx| is smaller than |dy| (49 < 50, then 50 < 51), so neither result may be left or
		// right.
		int down = dir(0, 0, 49, 50), up = dir(50, 0, 0, -51);
		assertTrue(down != left && down != right && up != left && up != right);
	}

	/** showToast works from a worker thread as well as the main one. */
	@Test
	public void toastFromWorkerThread() throws Exception {
		Activity main = tokenList();
		Throwable[] err = new Throwable[1];
		// Anything thrown on the worker thread is stored in err, because a failure there would not
		// fail the test by itself.
		Thread t = new Thread(() -> {
			try {
				com.zaldalia.alan.util.ZaldaliaUtil.showToast("来自后台", 5, main);
			} catch (Throwable e) {
				err[0] = e;
			}
		});
		t.start();
		t.join();
		assertNull(err[0]);
		// A toast shown from the worker appears only after the main thread has processed it, so
		// the test polls for up to 3 s.
		assertTrue(AppDriver.waitFor(() -> "来自后台".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 3000));
		com.zaldalia.alan.util.ZaldaliaUtil.showToast("前台", 1, main);
		// From the main thread the toast is current at once, with no waiting.
		assertEquals("前台", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	private static int dir(float sx, float sy, float ex, float ey) {
		return com.zaldalia.alan.util.ZaldaliaUtil.getDir(sx, sy, ex, ey);
	}

	private static Activity tokenList() {
		// The first launch shows the help pager, so a second launch is needed to reach the token
		// list; this holds only in a fresh app state.
		AppDriver.startApp();
		Activity main = AppDriver.startApp();
		assertTrue(main instanceof MainActivity);
		return main;
	}

	private static Activity aboutItem(int row) {
		AppDriver.click(tokenList(), R.id.main_about);
		Activity about = AppDriver.follow();
		assertTrue(about instanceof AboutTokenActivity);
		AppDriver.clickItem((ListView) about.findViewById(R.id.about_listview_type), row);
		return AppDriver.follow();
	}

	private static void back(Activity a) {
		// Both down and up are sent, and idle() then runs whatever the key handling posted.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AppDriver.idle();
	}

	private static int centerY(View v) {
		int[] xy = new int[2];
		v.getLocationInWindow(xy);
		// Window y of the view's top plus half its height.
		return xy[1] + v.getHeight() / 2;
	}

	private static void swipe(Activity a, int x0, int x1, int y) {
		// All three events share t as their down time, with the move and the up 50 ms apart; the
		// move sits at the midpoint of the swipe.
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, y, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y, 0));
		AppDriver.idle();
	}
}
