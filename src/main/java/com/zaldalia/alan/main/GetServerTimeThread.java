/*
 * Shows a loading toast on the constructing thread. When started, it waits 600 ms on its own
 * thread and then sends an empty message with code 0 to the given Handler, whose owner reacts to
 * it.
 */
package com.zaldalia.alan.main;

import android.content.Context;
import android.os.Handler;

import com.zaldalia.alan.util.ZaldaliaUtil;

class GetServerTimeThread extends Thread {
	Handler handler = null;
	Context context = null;

	public GetServerTimeThread(Handler handler, Context context) {
		this.handler = handler;// 使用handler来发送信息
		this.context = context;
		ZaldaliaUtil.showToast("加载服务器时间中...", 5, context);
	}

	@Override
	public void run() {

		try {
			Thread.sleep(600);
		} catch (InterruptedException e) {
			// An interrupted wait only prints the trace, and the message is still sent.
			e.printStackTrace();
		}
		handler.sendEmptyMessage(0);
	

	}

}
