/*
 * Drives the launcher twice in one test: the first start must reach HelpDrawActivity with
 * activity_type 1, and the next must reach MainActivity with no list adapter and the edit button
 * disabled. The second test checks that pressing back while StartMainActivity is up finishes it
 * and that no screen opens afterwards. The two startApp calls differ only because of what the
 * first call leaves behind.
 */
package com.zaldalia.alan.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The launcher's splash leads to the help pager on a first launch, to the token list after. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstLaunchShowsHelpThenTokenList() {
		Activity first = AppDriver.startApp();
		System.out.println("first launch reaches " + first.getClass().getSimpleName());
		assertTrue(first instanceof HelpDrawActivity);
		// The default of 0 means a missing extra fails this check instead of passing it.
		assertEquals(1, first.getIntent().getIntExtra("activity_type", 0));

		Activity second = AppDriver.startApp();
		System.out.println("next launch reaches " + second.getClass().getSimpleName());
		assertTrue(second instanceof MainActivity);
		assertNull(((ListView) second.findViewById(R.id.mylistview)).getAdapter());
		assertFalse(((Button) second.findViewById(R.id.main_btn_edit)).isEnabled());
	}

	/** Back during the splash ends it: no screen opens after it is gone. */
	@Test
	public void backDuringSplashOpensNothing() {
		assertTrue(AppDriver.startApp() instanceof HelpDrawActivity);
		ActivityController<StartMainActivity> c = Robolectric.buildActivity(StartMainActivity.class).setup();
		// Checking right after setup confirms that the splash has not moved on yet, so any Intent
		// seen later can only come from its delayed step.
		assertNull(AppDriver.nextIntent());
		c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
		// waitFor returns false only if no Intent appears within 5000 ms, so a splash step that
		// still fires after destroy fails this test.
		assertFalse(AppDriver.waitFor(() -> AppDriver.nextIntent() != null, 5000));
	}
}
