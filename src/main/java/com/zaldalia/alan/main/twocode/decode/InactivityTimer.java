/*
 * Finishes the given activity after five minutes without a call to onActivity; each call restarts
 * the countdown and shutdown cancels it. Create it on the main thread, because the Handler binds
 * to the creating thread's looper.
 */
package com.zaldalia.alan.main.twocode.decode;

import android.app.Activity;
import android.os.Handler;

/**
 * 5分钟无操作则关闭扫描界面
 */
public final class InactivityTimer {

	private static final long INACTIVITY_DELAY = 5 * 60 * 1000L;

	private final Handler handler = new Handler();
	private final Runnable finishTask;

	public InactivityTimer(final Activity activity) {
		finishTask = new Runnable() {
			public void run() {
				activity.finish();
			}
		};
		onActivity();
	}

	public void onActivity() {
		handler.removeCallbacks(finishTask);
		handler.postDelayed(finishTask, INACTIVITY_DELAY);
	}

	public void shutdown() {
		handler.removeCallbacks(finishTask);
	}
}
