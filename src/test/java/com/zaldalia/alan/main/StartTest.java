package com.zaldalia.alan.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the launcher's splash leads to the help pager on a first launch, to the token list after. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstLaunchShowsHelpThenTokenList() {
		Activity first = AppDriver.startApp();
		System.out.println("first launch reaches " + first.getClass().getSimpleName());
		assertTrue(first instanceof HelpDrawActivity);
		assertEquals(1, first.getIntent().getIntExtra("activity_type", 0));

		Activity second = AppDriver.startApp();
		System.out.println("next launch reaches " + second.getClass().getSimpleName());
		assertTrue(second instanceof MainActivity);
		assertNull(((ListView) second.findViewById(R.id.mylistview)).getAdapter());
		assertFalse(((Button) second.findViewById(R.id.main_btn_edit)).isEnabled());
	}
}
