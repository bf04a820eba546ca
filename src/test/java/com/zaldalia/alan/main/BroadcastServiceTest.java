/*
 * Seeds two activated tokens, one activated 25 hours ago and one an hour ago, then drives the
 * app's broadcast handling under Robolectric. A boot-completed broadcast must only write its log
 * line and start no service. The custom refresh action must start ZaldaliaServer and pass its
 * "type" extra along. The captured intent is then run on a real service instance. Once the service
 * stops itself, the older token's service-code flag reads "1" and the newer one's stays "0", which
 * tests the 24-hour cut-off from both sides.
 */
package com.zaldalia.alan.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.zaldalia.alan.util.DataUtils;
import com.zaldalia.alan.util.TokenEntity;
import com.zaldalia.alan.util.ZaldaliaDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Date;

/** The refresh broadcast starts ZaldaliaServer, whose sweep clears stale service codes. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastServiceTest {

	@Test
	public void refreshBroadcastStartsSweepAndBootOnlyLogs() {
		Application app = RuntimeEnvironment.getApplication();
		ZaldaliaDB db = new ZaldaliaDB();
		db.open(app);
		// At 25 hours this token is past the 24-hour window, while the one-hour token below stays
		// inside it, so the sweep has to tell the two apart.
		addActivatedToken(db, "old", "1111111111", System.currentTimeMillis() - 25L * 3600 * 1000);
		addActivatedToken(db, "new", "2222222222", System.currentTimeMillis() - 3600 * 1000);
		db.close();

		app.sendBroadcast(new Intent("android.intent.action.BOOT_COMPLETED"));
		AppDriver.idle();
		// This is checked before the refresh broadcast, so the later getNextStartedService call
		// can only see a service that the refresh started.
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> "开机完成".equals(l.msg)));

		app.sendBroadcast(new Intent("com.alan.refash.adv").putExtra("type", "x"));
		AppDriver.idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull(started);
		assertEquals(ZaldaliaServer.class.getName(), started.getComponent().getClassName());
		assertEquals("x", started.getStringExtra("type"));

		// Robolectric records started services but does not run them, so the captured intent is
		// fed to a built service; startCommand(0, 1) passes flags 0 and start id 1.
		ZaldaliaServer service = Robolectric.buildService(ZaldaliaServer.class, started).create().startCommand(0, 1).get();
		// Polls for up to 5000 ms because the sweep need not finish on the test thread; the flags
		// are read only after the service has stopped itself.
		assertTrue(AppDriver.waitFor(() -> shadowOf(service).isStoppedBySelf(), 5000));
		assertEquals("1", AppDriver.token("old").getToken_is_show_server_code());
		assertEquals("0", AppDriver.token("new").getToken_is_show_server_code());
	}

	/**
	 * Saves the token by name first, then fills in serial, activation type "0", activation time
	 * and flag "0" and writes them through onlineActivity, so the stored activation time is the
	 * one the sweep compares.
	 */
	private static void addActivatedToken(ZaldaliaDB db, String name, String sn, long activated) {
		TokenEntity te = new TokenEntity();
		te.setToken_name(name);
		te.setToken_create_time(DataUtils.format3.format(new Date(activated)));
		db.addToken(te);
		te.setToken_order(sn);
		te.setToken_activity_type("0");
		te.setToken_activity_time(DataUtils.format3.format(new Date(activated)));
		te.setToken_is_show_server_code("0");
		db.onlineActivity(te);
	}
}
