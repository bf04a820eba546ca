/*
 * Started service that loads every stored token on a worker thread and passes each to
 * ZaldaliaUtil.isShowServerCode, which clears service codes older than 24 hours, then stops
 * itself.
 */
package com.zaldalia.alan.main;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.zaldalia.alan.util.TokenEntity;
import com.zaldalia.alan.util.ZaldaliaDB;
import com.zaldalia.alan.util.ZaldaliaUtil;

import java.util.List;

/**
 * 广播启动的服务：检查各令牌的服务码是否过期，完成后自行停止
 */
public class ZaldaliaServer extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		new Thread() {
			public void run() {
				Log.i("test", "服务操作");
				ZaldaliaDB db = new ZaldaliaDB();
				db.open(ZaldaliaServer.this);
				List<TokenEntity> tokens = db.selectAllToken();
				// The database is closed before the loop because isShowServerCode opens its own
				// ZaldaliaDB whenever it clears a code.
				db.close();
				for (TokenEntity te : tokens) {
					ZaldaliaUtil.isShowServerCode(te, ZaldaliaServer.this);
				}
				// stopSelf(startId) stops the service only if no newer start request has arrived
				// meanwhile.
				stopSelf(startId);
			}
		}.start();
		// START_NOT_STICKY means the system does not restart the service if it is killed before
		// finishing.
		return START_NOT_STICKY;
	}
}
