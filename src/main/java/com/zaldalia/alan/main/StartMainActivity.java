/*
 * Shows a blinking welcome image at startup, stores screen metrics in shared static fields, then
 * opens a help screen on the first launch or the main screen on later ones. A background thread
 * drives the blinking by posting message codes to a handler on the UI thread. That handler also
 * loads the token list into the static list, and the jump waits until enough blinks have passed
 * and the list is non-null. A second background thread checks for an app update and then runs a
 * per-token server check, apart from the jump.
 */
package com.zaldalia.alan.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zaldalia.alan.util.DataUtils;
import com.zaldalia.alan.util.ZaldaliaDB;
import com.zaldalia.alan.util.ZaldaliaUtil;
import com.zaldalia.alan.util.PublicStaticType;
import com.zaldalia.alan.util.TokenEntity;
import com.zaldalia.alan.util.TokenSetEntity;
import com.zaldalia.alan.util.UpdateResponseEntityXml;
import com.zaldalia.alan.util.UpdateSoftUtil;

import java.util.List;
import java.util.Map;

/**
 * 开始程序时候的欢迎界面
 */
public class StartMainActivity extends Activity {

	ImageView iv = null;// 动画图片
	Handler handler = null;// 处理Thread跟UI互动

	FlashThread ft; // 动画图片

	ProgressBar pb = null;
	public DataUtils du = null;// 操作Token数据
	ZaldaliaDB db = null;

	public static ZaldaliaDB ddb = null;
	/**
	 * Written on the UI thread by message 4 and polled by FlashThread to decide when to leave.
	 */
	public static List<Map<String, Object>> list = null;

	UpdateSoftUtil usu = null;

	private static String FILE_NAME = "set_data";
	boolean is_one = false;
	DisplayMetrics displayMetrics;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.start_welcome);

		iv = (ImageView) findViewById(R.id.img_welcome);

		db = new ZaldaliaDB();
		usu = new UpdateSoftUtil(this);
		du = new DataUtils(this);
		displayMetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		Log.i("test", displayMetrics.density + "   aaa");

		PublicStaticType.view_width = displayMetrics.widthPixels;
		PublicStaticType.view_height = displayMetrics.heightPixels;

		// Swipe threshold read by other screens, e.g. 540 on a 1080 pixel wide screen.
		PublicStaticType.touch_len = displayMetrics.widthPixels / 2;

		Log.i("test", "PublicStaticType.touch_len:"
				+ PublicStaticType.touch_len + "--"
				+ displayMetrics.widthPixels);

		Log.i("test", "分辨率：" + displayMetrics.heightPixels + "---"
				+ displayMetrics.widthPixels);

		// 判断是竖屏还是横屏
		if (displayMetrics.heightPixels < displayMetrics.widthPixels) {
			Log.i("test", "用户现在用的是横屏");
			// saveSet always gets the shorter side first, so a 1920x1080 landscape screen is
			// stored as 1080, 1920 like its portrait form; the scale factors likewise divide the
			// longer side by height and the shorter by width.
			PublicStaticType.saveSet(displayMetrics.heightPixels,
					displayMetrics.widthPixels, this);

			PublicStaticType.scale_height = displayMetrics.widthPixels
					/ PublicStaticType.height;
			PublicStaticType.scale_width = displayMetrics.heightPixels
					/ PublicStaticType.width;
		} else {
			Log.i("test", "用户现在用的是竖屏");
			PublicStaticType.saveSet(displayMetrics.widthPixels,
					displayMetrics.heightPixels, this);

			PublicStaticType.scale_height = displayMetrics.heightPixels
					/ PublicStaticType.height;
			PublicStaticType.scale_width = displayMetrics.widthPixels
					/ PublicStaticType.width;
		}

		Log.i("test", "view_height:" + PublicStaticType.scale_height
				+ "   view_widht:" + PublicStaticType.scale_width + "------"
				+ PublicStaticType.height);

		SharedPreferences spf = getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		// Defaults to true when the key is absent and is stored as false at once, so is_one is
		// true only on the launch that finds no stored value.
		is_one = spf.getBoolean("is_first_come_in", true);
		if (is_one) {
			// 如果是第一次来
			SharedPreferences.Editor ed = spf.edit();
			ed.putBoolean("is_first_come_in", false);
			ed.commit();
		}

		// Codes: 1 hides and 2 shows the image, 3 opens the next screen, 4 loads the token list on
		// this thread.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 1)
					iv.setVisibility(View.INVISIBLE);
				if (msg.what == 2)
					iv.setVisibility(View.VISIBLE);
				if (msg.what == 3) {
					Intent intent = null;
					if (is_one) {
						intent = new Intent(StartMainActivity.this,
								HelpDrawActivity.class);
						intent.putExtra("activity_type", 1);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					} else {
						intent = new Intent(StartMainActivity.this,
								MainActivity.class);
					}

					intent.putExtra("one_comein", "yes");
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					ft.isflash = false;
					finish();
					overridePendingTransition(R.anim.activityzoomout,
							R.anim.activityzoomin);

				}

				if (msg.what == 4) {
					list = du.selectData();
				}
			};
		};

		// Started only after handler is assigned, since run() posts to it at once.
		ft = new FlashThread(this);
		ft.start();

		// 初始化更新信息
		InitAdv ia = new InitAdv();
		ia.start();
		Log.i("test", getResources().getDisplayMetrics().density + "-----------");
	}

	protected void onDestroy() {
		super.onDestroy();
		// Left before the jump (Back): the blinking stops and no queued message opens a screen.
		ft.isflash = false;
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * 通过Thread闪烁图片
	 */
	class FlashThread extends Thread {
		Context context = null;
		boolean isflash = true;
		/**
		 * i alternates between 0 and 1 so successive 400 ms ticks post hide then show.
		 */
		int i = 0;
		int count = 0;

		public FlashThread(Context context) {
			this.context = context;
		}

		public void run() {
			// 发送读取数据库消息
			handler.sendEmptyMessage(4);

			while (isflash) {
				try {

					count++;

					// The jump is checked from count 8 on, after seven 400 ms sleeps (about 2.8 s of
					// blinking), until the token list has loaded.
					if (count >= 8 && list != null) {
						// 让他跳转
						handler.sendEmptyMessage(3);
						return;
					}

					Thread.sleep(400);// 等待400毫秒
					if (i == 0) {
						handler.sendEmptyMessage(1);
						i = 1;

						continue;
					}

					i = 0;
					handler.sendEmptyMessage(2);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 从服务器更新信息
	 */
	class InitAdv extends Thread {
		/**
		 * Nothing waits for this thread, so the welcome screen may finish before it does.
		 */
		public void run() {
			Log.i("test", "更新广告");
			db.open(StartMainActivity.this);
			TokenSetEntity tst = db.getTokenSet();
			db.close();

			// The configured server URL plus the update path is checked first; a second check
			// against a fixed address runs only when the response code equals CONNECT_FAIL_VALUE.
			UpdateResponseEntityXml urex = usu.checkVersion(tst
					.getToken_server_url() + "updateVersion/updateNewVersion.do", 0);
			Log.i("test", "urex.getResponseCode():" + urex.getResponseCode());
			if (urex.getResponseCode().equals(
					UpdateSoftUtil.CONNECT_FAIL_VALUE)) {
				// 如果设置的地址更新失败，那么用默认的更新地址进行更新
				// 链接失败的情况
				usu.checkVersion("http://www.update-server.example/app/updateVersion/updateNewVersion.do", 0);
			}

			Log.i("test", "服务操作");
			db.open(StartMainActivity.this);
			List<TokenEntity> tokens = db.selectAllToken();
			db.close();
			// 更新服务
			int i;
			TokenEntity te;
			// A null or empty token list ends the thread here; otherwise isShowServerCode runs
			// once per stored token, in list order.
			if (tokens == null || tokens.size() <= 0) {
				return;
			}
			for (i = 0; i < tokens.size(); i++) {
				te = tokens.get(i);
				ZaldaliaUtil.isShowServerCode(te, StartMainActivity.this);
			}

		}
	}
}
