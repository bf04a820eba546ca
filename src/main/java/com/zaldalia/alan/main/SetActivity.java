/*
 * Settings screen that lets the user choose between phone time and server time, measures the
 * offset between the phone clock and a time server, and checks and stores a server address.
 * Settings are read from ZaldaliaDB into the shared tst entity at creation and written back on
 * leaving or pausing. Two background threads fetch the server time or test a typed address, and
 * their run methods report by posting numbered messages to handler, which updates views and tst on
 * the main thread. Buttons, the back key and horizontal swipes lead to the main and about screens.
 */
package com.zaldalia.alan.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zaldalia.alan.util.DataUtils;
import com.zaldalia.alan.util.ZaldaliaDB;
import com.zaldalia.alan.util.ZaldaliaUtil;
import com.zaldalia.alan.util.HttpClientUtil;
import com.zaldalia.alan.util.PublicStaticType;
import com.zaldalia.alan.util.TokenSetEntity;

import java.util.Calendar;

/**
 * 令牌设置页面<br>
 * 该Activity负责<br>
 * 1、对时间进行校准<br>
 * 2、服务地址的设置<br>
 */
public class SetActivity extends Activity {

	// 使用http连接的工具类，用来获取服务器时间
	public HttpClientUtil hct = null;
	// 手机时间和服务器时间的相差毫秒
	public long diff_time_second = 0;

	// 切换到令牌界面的按钮
	public ImageButton img_token;
	// 设置界面按钮
	public ImageButton img_set;
	// 切换到关于界面的按钮
	public ImageButton img_about;

	/**
	 * Settings entity loaded by initSetData; the handler and radio listener change it in memory,
	 * and only updateSet writes it back to the database.
	 */
	public TokenSetEntity tst = null;
	// 服务器地址
	public String url = "";
	/**
	 * Opened and closed around each single read or write instead of being held open.
	 */
	ZaldaliaDB db = null;
	// 手机本地时间
	public TextView now_time;
	// 服务器和手机时间差
	public TextView diff_time;
	// 从服务器获取的时间
	public TextView token_time;
	// 第一次连接服务器的标示，第一次连接失败时会改用默认服务地址重试
	public boolean is_connection_one = true;
	/**
	 * Last raw reply from hct.getTokenTime, either one of the HttpClientUtil sentinel constants or
	 * a timestamp for DataUtils.getDifferentSecond; shared between GetServerTimeThread and
	 * getServerTime.
	 */
	public String tokentime = "";
	// 同步时间按钮
	public Button set_time_btn;
	// 设置服务器按钮
	public Button set_url_btn;
	// 清除服务地址按钮
	public Button clear_server_address;
	// 服务器地址输入栏
	public EditText server_address;
	// 获取服务器时间的线程
	GetServerTimeThread gtt = null;
	// 时间获取方式的单选组
	RadioGroup rg = null;
	// 用于在主线程更新界面的Handler
	Handler handler;
	// CheckSServerAddress是用来校验用户输入服务地址的线程
	CheckSServerAddress cca = null;
	// 服务地址的临时保存
	String urll = "";
	// 时间获取方式的单选选择框，分别为本机时间和服务器时间的选择
	public RadioButton rb_mobile;
	// 时间获取方式的单选选择框，分别为本机时间和服务器时间的选择
	public RadioButton rb_ser;

	// 判断用户手势的参数
	float startx = 0;
	float starty = 0;
	float endx = 0;
	float endy = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.set);

		// 初始化设置数据
		db = new ZaldaliaDB();
		// Must run before the address field and radio buttons are filled from tst further down,
		// since they read it without a null check.
		initSetData();
		hct = new HttpClientUtil(SetActivity.this);

		// 设置title的高度和宽度
		TextView tv_title = (TextView) findViewById(R.id.set_title);
		PublicStaticType.setTitleHeightWidth(tv_title, this);

		// 初始化页面跳转组件
		img_token = (ImageButton) this.findViewById(R.id.main_set_token);
		PublicStaticType.setImageButtonHeightWidth(img_token, this);
		img_token.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				back();
			}
		});
		img_set = (ImageButton) this.findViewById(R.id.main_set_set);
		PublicStaticType.setImageButtonHeightWidth(img_set, this);
		img_about = (ImageButton) this.findViewById(R.id.main_set_about);
		PublicStaticType.setImageButtonHeightWidth(img_about, this);
		// 跳转到关于页面
		img_about.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent ttt = new Intent(SetActivity.this,
						AboutTokenActivity.class);
				startActivity(ttt);
				// Finishing removes this screen from the back stack, so back from the about screen
				// does not return here.
				finish();
				overridePendingTransition(R.anim.slide_up_in,
						R.anim.slide_down_out);

			}
		});

		// 时间获取方式的单选选择框，分别为本机时间和服务器时间的选择
		rb_mobile = (RadioButton) this
				.findViewById(R.id.main_set_mobile_time_rb);
		rb_ser = (RadioButton) this.findViewById(R.id.main_set_ser_time_rb);

		set_time_btn = (Button) this.findViewById(R.id.main_set_time_btn);
		PublicStaticType.setBigButtonHeightWidth(set_time_btn, this);
		set_url_btn = (Button) this.findViewById(R.id.main_url_sure_btn);
		PublicStaticType.setBigButtonHeightWidth(set_url_btn, this);
		now_time = (TextView) this.findViewById(R.id.main_set_mobile_now_time);
		diff_time = (TextView) this
				.findViewById(R.id.main_set_mobile_diff_time);
		token_time = (TextView) this
				.findViewById(R.id.main_set_mobile_computer_time);
		server_address = (EditText) this
				.findViewById(R.id.main_set_server_address);
		// Shows the stored address; the field text is only copied into tst after a successful
		// check (message 1).
		server_address.setText(tst.getToken_server_url());

		// 渲染服务的返回值
		handler = new Handler() {
			public void handleMessage(Message msg) {
				// what等于1的时候，表示服务地址可用，保存到设置中
				if (msg.what == 1) {
					// This saves the address the finished check was started with, carried in the
					// message, not the activity's urll, which a later confirm may have changed.
					tst.setToken_server_url((String) msg.obj);
					ZaldaliaUtil.showCustomMessageOK(SetActivity.this,
							"温馨提示", "恭喜您，服务地址可用");
				}
				// what等于2的时候，表示服务地址不能使用，需要重新输入
				if (msg.what == 2) {
					ZaldaliaUtil.showCustomMessageOK(SetActivity.this,
							"温馨提示", "您提供的服务地址有误，请重新输入");
					server_address.setFocusable(true);
				}
				// what等于3的时候，表示清除用户的服务设置
				if (msg.what == 3) {
					server_address.setText("");
					// The button label doubles as its state: the click listener compares the text
					// to decide whether to clear or restore.
					clear_server_address.setText("还原地址");
				}
				// what等于4的时候，表示还原地址
				if (msg.what == 4) {
					// Restores the address held in tst, which in this class only changes on
					// message 1, so this returns the last verified address.
					server_address.setText(tst.getToken_server_url());
					clear_server_address.setText("清除地址");
				}
				// 连接服务器失败，请检查网络连接
				if (msg.what == 6) {
					ZaldaliaUtil.showToast("连接服务器失败，请检查网络连接", 5, SetActivity.this);
				}
				// 和服务器交互的信息被恶意程序篡改，请检查您的手机或联系令牌管理员
				if (msg.what == 7) {
					ZaldaliaUtil.showToast("和服务器交互的信息被恶意程序篡改，请检查您的手机或联系令牌管理员", 5,
							SetActivity.this);
				}
				if (msg.what == 8) {
					ZaldaliaUtil.showToast("连接服务器成功", 5, SetActivity.this);
				}
				if (msg.what == 9) {
					ZaldaliaUtil.showToast("连接网络超时，请检查您设置的服务地址，现在尝试使用程序默认服务地址!", 5,
							SetActivity.this);
				}

				// 显示服务器时间和时间差，并保存时间差
				if (msg.what == 10) {
					// The seconds display uses integer division, so 3500 ms shows "3s" and -1500
					// ms shows "-1s"; the millisecond value is stored as a string.
					token_time.setText(DataUtils
							.getStrToDate(diff_time_second));
					diff_time.setText((diff_time_second / 1000) + "s");
					tst.setToken_server_difftime(String
							.valueOf(diff_time_second));
					now_time.setText(DataUtils.getTimeYearMDS());
				}
			}
		};

		rg = (RadioGroup) findViewById(R.id.set_rb_group);
		// Picking server time starts a fresh fetch thread each time; picking phone time interrupts
		// a running one.
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.main_set_ser_time_rb) {
					tst.setToken_use_servertime_or_mobiletime("1");
					set_time_btn.setVisibility(View.VISIBLE);
					gtt = new GetServerTimeThread(handler, SetActivity.this);
					gtt.start();
				} else {
					ZaldaliaUtil.showToast("建议您使用服务器时间,这样手机时间和服务器时间可能会存在误差", 5,
							SetActivity.this);
					set_time_btn.setVisibility(View.INVISIBLE);
					tst.setToken_use_servertime_or_mobiletime("0");
					if (gtt != null && gtt.isAlive()) {
						gtt.interrupt();
					}
				}

			}

		});

		// The listener is already registered, so checking a button here can fire it; with a stored
		// "1" the screen starts a server time fetch as soon as it opens.
		if (tst.getToken_use_servertime_or_mobiletime().equals("0")) {
			rb_mobile.setChecked(true);
		}

		if (tst.getToken_use_servertime_or_mobiletime().equals("1")) {
			rb_ser.setChecked(true);
		}

		// Assigned after the handler, which is fine because messages 3 and 4 are only sent from
		// this button's own click listener.
		clear_server_address = (Button) this
				.findViewById(R.id.main_set_server_address_btn);
		PublicStaticType.setBigButtonHeightWidth(clear_server_address, this);
		clear_server_address.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Clear empties the field; restore puts back the verified address from tst.
				if (clear_server_address.getText().toString().equals("清除地址")) {
					handler.sendEmptyMessage(3);
				}

				if (clear_server_address.getText().toString().equals("还原地址")) {
					handler.sendEmptyMessage(4);
				}

			}
		});

	}

	/**
	 * 从默认服务地址获取服务时间
	 */
	public void getServerTime() {
		// 设置连接为非第一次
		is_connection_one = false;

		// 在开始连接服务器之前的时间，通过计算该时间可以算出通信所花费的时间
		Calendar c_start = Calendar.getInstance();

		// Fallback path: GetServerTimeThread.run calls this on its own thread when the stored
		// address fails on the first attempt. It always uses the built-in default address, and
		// clearing is_connection_one makes a later failure report message 6 instead of trying
		// again.
		url = HttpClientUtil.TOKEN_SERVER_IP_ADDRESS;
		tokentime = hct.getTokenTime(url);

		// 返回获取失败和无网络的情况下，从服务器获取不到时间戳
		if (tokentime.equals(HttpClientUtil.CONNECT_FAIL_VALUE)
				|| tokentime.equals(HttpClientUtil.CONNECT_NO_INTERNET)) {
			handler.sendEmptyMessage(6);
		} else if (tokentime.equals(HttpClientUtil.CONNECTION_CHANGE)) {
			handler.sendEmptyMessage(7);
		} else {
			handler.sendEmptyMessage(8);
		}
		// 只有返回的时间戳符合要求的时候才计算时间差
		if (!tokentime.equals(HttpClientUtil.CONNECT_FAIL_VALUE)
				&& !tokentime.equals(HttpClientUtil.CONNECT_NO_INTERNET)
				&& !tokentime.equals(HttpClientUtil.CONNECTION_CHANGE)) {
			// 包含了程序设置和服务器时间之间的差
			diff_time_second = DataUtils.getDifferentSecond(tokentime);

			// 计算连接到服务器所花费的时间，然后和服务器时间差相加，可以得到服务器连接的过渡时间
			Calendar c_end = Calendar.getInstance();
			// The request duration is added to the offset, e.g. an offset of 2000 ms and a 300 ms
			// round trip store 2300.
			long l_diff = c_end.getTimeInMillis() - c_start.getTimeInMillis();
			diff_time_second += l_diff;
			handler.sendEmptyMessage(10);
		}
		// Executes on the fetch thread itself, so this sets that thread's own interrupt flag.
		gtt.interrupt();
	}

	/**
	 * 校准时间<br>
	 * 校验服务器地址<br>
	 */
	public void onClick(View v) {

		// Only shows a toast; the offset itself is already stored in tst by message 10.
		if (v.getId() == R.id.main_set_time_btn) {
			ZaldaliaUtil.showToast("时间 已校准", 5, SetActivity.this);
		}

		if (v.getId() == R.id.main_url_sure_btn) {
			// The text is snapshotted and handed to the thread, so later edits don't change what
			// it checks.
			urll = server_address.getText().toString();
			// Whitespace-only input is rejected as empty.
			if (urll == null || urll.trim().equals("")) {
				ZaldaliaUtil.showCustomMessageOK(SetActivity.this, "温馨提示", "服务地址不能为空！");
			} else {
				cca = new CheckSServerAddress(SetActivity.this, urll);
				cca.start();
			}
		}

	}

	/**
	 * 监听系统按键事件
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event counts, so holding the key doesn't trigger back() repeatedly;
		// both paths return false.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0)// repeatcount如果是0表示不要接受重复事件
		{
			back();
			return false;
		}

		else
			return false;
	}

	/**
	 * 返回到主页面
	 */
	public void back() {
		String s = server_address.getText().toString();
		// Leaving is blocked while the field is empty, so after clearing the user must restore or
		// type an address.
		if (s == null || s.equals("")) {
			ZaldaliaUtil.showCustomMessageOK(SetActivity.this, "温馨提示", "服务地址不能为空");
		} else {
			if (!s.equals("")) {
				// Saves tst, not the field text; an address that never passed the check is not
				// stored.
				updateSet();
				Intent it = new Intent(this, MainActivity.class);
				// CLEAR_TOP brings an existing MainActivity instance forward and drops the screens
				// above it.
				it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(it);
				finish();
				overridePendingTransition(R.anim.zoomleftin, R.anim.zoomrightin);
			}

		}
	}

	/**
	 * 暂停时保存设置
	 */
	protected void onPause() {
		super.onPause();
		// Pausing also runs after back() finishes the activity, so settings are saved again there.
		updateSet();
		if (gtt != null && gtt.isAlive()) {
			gtt.interrupt();
		}

		if (cca != null && cca.isAlive()) {
			cca.interrupt();
		}

	}

	/**
	 * 从数据库中获取设置数据
	 */
	public void initSetData() {
		db.open(SetActivity.this);
		tst = db.getTokenSet();
		db.close();
	}

	/**
	 * 保存设置信息<br>
	 */
	public void updateSet() {
		// Guards against a failed load in initSetData leaving tst null.
		if (tst != null) {
			db.open(SetActivity.this);
			db.updateTokenSet(tst);
			db.close();
		}
	}

	/**
	 * 获得服务时间的线程
	 * 
	 */
	class GetServerTimeThread extends Thread {

		Context context = null;

		public GetServerTimeThread(Handler handler, Context context) {
			this.context = context;
			// The constructor runs on the main thread (inside the radio listener), which is why it
			// can show a toast.
			ZaldaliaUtil.showToast("连接服务器中...", 5, context);
		}

		public void run() {
			// 在开始连接服务器之前的时间，通过计算该时间可以算出通信所花费的时间
			Calendar c_start = Calendar.getInstance();
			// With no stored address the thread ends without posting any message and no fallback
			// is tried.
			if (tst.getToken_server_url() != null
					&& !tst.getToken_server_url().equals("")) {
				url = tst.getToken_server_url();
				tokentime = hct.getTokenTime(url);

				// Order of cases: no network gives 6; a first failure switches to the default
				// address; a repeated failure gives 6; CONNECTION_CHANGE gives 7; any other reply
				// counts as success.
				if (tokentime != null
						&& tokentime.equals(HttpClientUtil.CONNECT_NO_INTERNET)) {
					handler.sendEmptyMessage(6);
				} else if (tokentime.equals(HttpClientUtil.CONNECT_FAIL_VALUE)
						&& is_connection_one) {
					// Runs synchronously on this same thread.
					getServerTime();
				} else if (tokentime.equals(HttpClientUtil.CONNECT_FAIL_VALUE)
						&& !is_connection_one) {
					handler.sendEmptyMessage(6);
				} else if (tokentime.equals(HttpClientUtil.CONNECTION_CHANGE)) {
					// 和服务器交互的信息被恶意程序篡改，请检查您的手机或联系令牌管理员
					handler.sendEmptyMessage(7);
				} else {
					handler.sendEmptyMessage(8);
					// A blank reply still shows the success toast but leaves the previous offset
					// unchanged.
					if (tokentime != null && !tokentime.trim().equals("")) {
						// 手机时间和服务器时间之间的时间差
						diff_time_second = DataUtils
								.getDifferentSecond(tokentime);

						// 计算连接到服务器所花费的时间，然后和服务器时间差相加，可以得到服务器连接的过渡时间
						Calendar c_end = Calendar.getInstance();
						long l_diff = c_end.getTimeInMillis()
								- c_start.getTimeInMillis();
						diff_time_second += l_diff;
						handler.sendEmptyMessage(10);

					}
				}
			}
		}
	}

	/**
	 * 检查用户输入的服务地址,是否能够被使用
	 * 
	 */
	class CheckSServerAddress extends Thread {
		/**
		 * Shadows the activity's urll; run uses this snapshot taken at construction.
		 */
		String urll = "";
		Context context = null;

		public CheckSServerAddress(Context context, String urll) {
			this.urll = urll;
			this.context = context;
			ZaldaliaUtil.showToast("连接服务器中...", 5, context);
		}

		public void run() {
			// A local variable, so a check does not overwrite the shared tokentime field used by
			// the fetch thread.
			String tokentime = hct.getTokenTime(urll);
			// 服务地址有误
			if (tokentime.equals(HttpClientUtil.CONNECT_FAIL_VALUE)
					|| tokentime.equals(HttpClientUtil.CONNECT_NO_INTERNET)) {
				handler.sendEmptyMessage(2);
				interrupt();
			} else {// 恭喜您，服务地址可用
				// The checked address travels as msg.obj and is what message 1 saves into tst.
				handler.obtainMessage(1, urll).sendToTarget();
				interrupt();
			}
		}
	}

	/**
	 * 手势的监听事件
	 */
	public boolean onTouchEvent(MotionEvent event) {

		int action = event.getAction();

		switch (action) {

		case MotionEvent.ACTION_DOWN: {
			startx = event.getX();
			starty = event.getY();
			break;
		}

		case MotionEvent.ACTION_CANCEL:
		// A cancelled gesture is evaluated like a finished one, using the last reported position.
		case MotionEvent.ACTION_UP: {
			endx = event.getX();
			endy = event.getY();
			int gesture = ZaldaliaUtil.getDir(startx, starty, endx, endy);

			// Direction comes from ZaldaliaUtil.getDir, but the length test uses only horizontal
			// movement against PublicStaticType.touch_len: a right swipe opens the about screen, a
			// left swipe returns to the main screen.
			if (gesture == ZaldaliaUtil.GESTURE_RIGHT
					&& Math.abs(endx - startx) > PublicStaticType.touch_len) {
				Intent itt = new Intent(SetActivity.this,
						AboutTokenActivity.class);
				startActivity(itt);
				finish();
				overridePendingTransition(R.anim.zoomleftintwo,
						R.anim.zoomrightintwo);
			}

			if (gesture == ZaldaliaUtil.GESTURE_LEFT
					&& Math.abs(endx - startx) > PublicStaticType.touch_len) {
				Intent ttt = new Intent(SetActivity.this, MainActivity.class);
				ttt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(ttt);
				finish();
				overridePendingTransition(R.anim.zoomleftin, R.anim.zoomrightin);
			}
			break;
		}
		default:
			break;
		}

		// The base result is returned whether or not a swipe navigated.
		return super.onTouchEvent(event);
	}
}
