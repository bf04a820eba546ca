/*
 * Runs one online activation of a stored token on a worker thread and reports the outcome back to
 * the UI through a Handler. The constructor reads the server address from the token settings.
 * run() decrypts the service code, calls the server, writes the returned credentials into the
 * database on success, and posts a numbered message. The handler turns that number into a progress
 * dialog, toasts, a success screen or one retry against a fixed fallback address.
 */
package com.zaldalia.alan.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zaldalia.alan.util.ConverEngineCode;
import com.zaldalia.alan.util.DataUtils;
import com.zaldalia.alan.util.Des;
import com.zaldalia.alan.util.ZaldaliaDB;
import com.zaldalia.alan.util.ZaldaliaUtil;
import com.zaldalia.alan.util.HttpClientUtil;
import com.zaldalia.alan.util.TokenEntity;
import com.zaldalia.alan.util.TokenSetEntity;
import com.zaldalia.alan.util.TokenXmlResponseEntity;

import java.util.Date;

/**
 * 在线激活线程
 *
 */
public class OnLineActivityTokenThread extends Thread {

	HttpClientUtil hct = null;
	Handler handler = null;
	public TokenXmlResponseEntity tre = null;
	public ZaldaliaDB db = null;
	/**
	 * Written only by the handler: true on message 1, false on message 2 and on a second timeout.
	 */
	public boolean is_success = false;
	public TokenEntity te = null;
	Activity activity = null;
	public final Context context;
	ProgressDialog pd = null;

	private String url = "";
	/**
	 * Allows exactly one fallback attempt per instance; the first timeout clears it, so a second
	 * timeout ends the flow.
	 */
	private boolean is_connection_one = true;
	/**
	 * True sends no serial (null) to the server and labels success as a first activation; false
	 * sends the token's stored serial and labels it as a re-activation.
	 */
	private boolean online_re = true;

	/**
	 * Set on the worker thread just before message 6 is posted, then read by the handler to build
	 * the toast.
	 */
	String result_text = "";

	/**
	 * 构造方法
	 * @param c 上下文
	 * @param t 令牌对象
	 * @param act 当前激活activity
	 * @param online_re_activity 是激活还是重新激活
	 */
	public OnLineActivityTokenThread(Context c, TokenEntity t,
			Activity act, boolean online_re_activity) {
		te = t;
		context = c;
		this.activity = act;
		this.online_re = online_re_activity;
		// The database is opened only long enough to read the configured server address used on
		// the first attempt.
		db = new ZaldaliaDB();
		db.open(context);
		TokenSetEntity tet = db.getTokenSet();
		db.close();
		url = tet.getToken_server_url();

		// The no-argument Handler binds to the Looper of the thread that runs the constructor, so
		// the instance must be built on the UI thread for the dialogs and activity calls to work.
		// Codes used: 3 start, 1 success, 2 no network or blank reply, 4 timeout or retry, 6
		// server error code, 7 code "10".
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					is_success = true;
					// 成功
					try {
						// Failures while dismissing are swallowed so the toast and navigation
						// below still happen.
						pd.dismiss();
					} catch (Exception e) {
					}
					ZaldaliaUtil.showToast("激活成功", 5, context);
					Intent it = new Intent(context, ActivityTokenSuccess.class);
					it.putExtra("name", te.getToken_name());
					it.putExtra("online", true);
					if (OnLineActivityTokenThread.this.online_re) {
						it.putExtra("type", "在线激活成功");
					} else {
						it.putExtra("type", "在线重新激活成功");
					}
					// Finishing after the start keeps the activation screen out of the back stack.
					activity.startActivity(it);
					activity.finish();
					activity.overridePendingTransition(R.anim.zoomleftin,
							R.anim.zoomrightin);
				} else if (msg.what == 2) {
					is_success = false;
					try {
						pd.dismiss();
					} catch (Exception e) {
					}
					ZaldaliaUtil.showToast("激活失败，连接服务器超时，请检查网络稍后再试", 5,
							context);
				} else if (msg.what == 3) {
					// 开始
					pd = ZaldaliaUtil.showProgressDialog(context, "请稍等",
							"正在执行激活操作...");
				} else if (msg.what == 4) {
					// 网络超时，本地地址超时，切换地址
					try {
						pd.dismiss();
					} catch (Exception e) {
					}
					// First timeout: switch to the fixed address and run the same run() again on a
					// new thread. url is changed before that start, so the retry uses the new
					// address.
					if (is_connection_one) {
						is_connection_one = false;
						url = HttpClientUtil.TOKEN_SERVER_IP_ADDRESS;
						new Thread(OnLineActivityTokenThread.this).start();
					} else {
						is_success = false;
						ZaldaliaUtil.showCustomMessageOK(context, "温馨提示",
								"激活失败，连接服务器超时，请稍后再试");
						ZaldaliaUtil.showToast("激活失败，连接服务器超时，请稍后再试", 5,
								context);
					}

				} else if (msg.what == 6) {
					Log.i("test", "服务码错误-嘎嘎嘎");
					try {
						pd.dismiss();
					} catch (Exception e) {
					}
					ZaldaliaUtil.showToast(result_text + "请检查您的信息是否正确？", 5,
							context);
				} else if (msg.what == 7) {
					try {
						pd.dismiss();
					} catch (Exception e) {
					}
					ZaldaliaUtil.showToast("和服务器交互的信息被恶意程序篡改，请检查您的手机或联系令牌管理员", 5,
							context);
				}
			}
		};
		hct = new HttpClientUtil(context);
	}

	@Override
	public void run() {

		try {
			// Short pause before the progress dialog is requested.
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		handler.sendEmptyMessage(3);
		// The service code is stored encrypted and is decrypted with the token's key disperse
		// factor before it is sent.
		String sc = Des.decrypt(te.getToken_key_disperse_factor(),
				te.getToken_service_code(), 16);

		if (online_re) {
			tre = hct.getOnlineActivityToken(url, null, sc);
		} else {
			tre = hct.getOnlineActivityToken(url, te.getToken_order(), sc);
		}
		// Only a connected reply whose code is exactly "0" counts as success.
		if (tre != null && tre.isConnection_is_success()
				&& tre.getResponseCode() != null
				&& tre.getResponseCode().equals("0")) {
			te.setToken_activity_type("0");
			te.setToken_activity_time(DataUtils.format3.format(new Date()));
			te.setToken_order(tre.getTokenSN());
			te.setToken_service_code(tre.getTokenServiceCode());
			te.setToken_seed(tre.getTokenSeed());
			te.setToken_key_disperse_factor(tre.getKeyDisperseFactor());

			// A blank or missing display flag defaults to "0"; a non-blank value is written back
			// unchanged.
			if (te.getToken_is_show_server_code() != null
					&& !te.getToken_is_show_server_code().trim().equals("")) {
				te.setToken_is_show_server_code(te
						.getToken_is_show_server_code());
			} else {
				te.setToken_is_show_server_code("0");
			}
			db.open(context);
			int result = db.onlineActivity(te);
			db.close();
			// A zero row count from the update is reported as a generic failure through message 6.
			if (result > 0) {
				handler.sendEmptyMessage(1);
			} else {
				this.result_text = "激活失败";
				handler.sendEmptyMessage(6);
			}
		} else if (tre == null
				|| (!tre.isConnection_is_success()
						&& tre.getConnection_fail_value() != null
						&& tre.getConnection_fail_value().equals(
								HttpClientUtil.CONNECT_NO_INTERNET) && tre
						.getResponseCode() == null)
				|| (tre.getResponseCode() != null && tre.getResponseCode().trim().equals(""))) {
			// Reached when there is no reply object, a no-internet failure with no code, or a
			// blank code; each is reported as message 2 and never retried.
			Log.i("test", (tre == null ? null : tre.getResponseCode()) + "---返回的");
			handler.sendEmptyMessage(2);
		} else if (tre == null
				|| (tre.getResponseCode() == null
						&& !tre.isConnection_is_success() && tre
						.getConnection_fail_value().equals(
								HttpClientUtil.CONNECT_FAIL_VALUE))) {
			// A connection failure tagged CONNECT_FAIL_VALUE with no code goes to message 4, which
			// triggers the fallback attempt.
			handler.sendEmptyMessage(4);
		} else if (tre != null && tre.getResponseCode() != null
				&& tre.getResponseCode().equals("10")) {
			handler.sendEmptyMessage(7);
		} else if (tre != null && tre.getResponseCode() != null
				&& !tre.getResponseCode().trim().equals("10")
				&& !tre.getResponseCode().trim().equals("0")) {
			Log.i("test", "tre.getResponseCode():----"
					+ tre.getResponseCode());
			// Other codes are mapped to text. For example, code "5" gives converEngineCode(5); if
			// that returns "5" unchanged, only the generic failure text is shown, otherwise the
			// mapped text is appended after it.
			result_text = ConverEngineCode.converEngineCode(Integer.parseInt(tre.getResponseCode().trim()));

			if (result_text.equals(tre.getResponseCode().trim())) {
				this.result_text = "激活失败";
			} else {
				this.result_text = "激活失败，" + this.result_text;
			}
			Log.i("test", "result_text:" + result_text);
			handler.sendEmptyMessage(6);
		} else {
			// Any reply matching none of the cases above is treated as a timeout, so it also uses
			// the retry path.
			handler.sendEmptyMessage(4);
		}
	}
}
