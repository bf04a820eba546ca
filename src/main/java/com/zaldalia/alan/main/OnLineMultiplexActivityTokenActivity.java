/*
 * Screen for online reuse activation: the user enters the serial of a previously used token and
 * its service code, or fills them from a QR scan, and starts a background activation. onCreate
 * loads the token named in the launching intent, and the intent's "type" flag decides between
 * first-time activation and re-activation. The OK handler validates the input, then writes it into
 * that loaded token before handing it to OnLineMultiplexActivityTokenThread. Cancel and the back
 * key both return to MainActivity with CLEAR_TOP.
 */
package com.zaldalia.alan.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldalia.alan.util.ZaldaliaDB;
import com.zaldalia.alan.util.ZaldaliaUtil;
import com.zaldalia.alan.util.PublicStaticType;
import com.zaldalia.alan.util.TokenEntity;

/**
 * 在线复用激活类
 * 
 *
 */
public class OnLineMultiplexActivityTokenActivity extends Activity {

	private Button cancel = null;
	private Button ok = null;
	private EditText token_code_et = null;
	private EditText token_server_code_et = null;
	Dialog dd;
	private TextView tv_title = null;
	private TextView tv_detail = null;

	/**
	 * Kept so the click listener can pass this activity to the worker thread.
	 */
	private OnLineMultiplexActivityTokenActivity omt = null;

	Intent intentmain = null;
	ZaldaliaDB db = null;
	/**
	 * Loaded by name in onCreate and changed in place when OK is pressed.
	 */
	TokenEntity tet = null;
	
	/**
	 * True when the screen was reopened from the QR scanner.
	 */
	boolean is_two = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.multiplex_activity_token);
		intentmain = getIntent();
		db = new ZaldaliaDB();
		db.open(this);
		tet = new TokenEntity();
		tet.setToken_name(intentmain.getStringExtra("name"));
		// Replaces the name-only object with the full record looked up from the database.
		tet = db.fromTokenNameOrID(tet);
		db.close();
		tv_title = (TextView) findViewById(R.id.multiplex_activity_title);
		token_code_et = (EditText) findViewById(R.id.multiplex_activity_add_nameText);
		// A false or missing "type" (Bundle.getBoolean defaults to false) means re-activation: the
		// title changes and the current serial is prefilled.
		if (!intentmain.getExtras().getBoolean("type")) {
			tv_title.setText("在线复用重新激活");
			token_code_et.setText(tet.getToken_order());
		}
		omt = this;
		PublicStaticType.setTitleHeightWidth(tv_title, this);
		cancel = (Button) findViewById(R.id.multiplex_activity_cancelbtn);

		PublicStaticType.setButtonHeightWidth(cancel, this);
		cancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Stored in a field so the inner confirm listener can dismiss the dialog before
				// navigating away.
				dd = ZaldaliaUtil.showCustomMessageOkAndCancel(
						OnLineMultiplexActivityTokenActivity.this, "温馨提示",
						"确定要退出吗？", new View.OnClickListener() {

							public void onClick(View v) {
								dd.dismiss();
								Intent it = new Intent(
										OnLineMultiplexActivityTokenActivity.this,
										MainActivity.class);
								it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(it);
								OnLineMultiplexActivityTokenActivity.this.finish();
								OnLineMultiplexActivityTokenActivity.this
										.overridePendingTransition(
												R.anim.zoomleftin,
												R.anim.zoomrightin);
							}
						});
				dd.show();
			}
		});

		ok = (Button) findViewById(R.id.multiplex_activity_okbtn);

		PublicStaticType.setButtonHeightWidth(ok, this);
		token_server_code_et = (EditText) findViewById(R.id.multiplex_activity_server_text);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String code = token_code_et.getText().toString();
				String server = token_server_code_et.getText().toString();
				// The serial must be exactly 10 characters and the service code exactly 16. For
				// example, serial "12345" fails the first check, and the service code is not
				// checked until the serial passes.
				if (code == null || code.equals("") || code.length() != 10) {
					// 请输入正确的令牌序列号
					token_code_et.setFocusable(true);
					ZaldaliaUtil
							.showCustomMessageOK(
									OnLineMultiplexActivityTokenActivity.this,
									"温馨提示",
									"令牌序列号不能为空，且长度为"
											+ "10" + "\n请检查您输入的内容！");
				} else if (server == null || server.equals("")
						|| server.length() != 16) {
					// 请输入正确的令牌服务码
					token_server_code_et.setFocusable(true);
					ZaldaliaUtil
							.showCustomMessageOK(
									OnLineMultiplexActivityTokenActivity.this,
									"温馨提示",
									"令牌序服务码不能为空，且长度为"
											+ "16" + "\n请检查您输入的内容！");
				} else {
					// The duplicate-serial check runs only for first-time activation;
					// re-activation may reuse the token's own serial.
					if (intentmain.getExtras().getBoolean("type")) {
						db.open(OnLineMultiplexActivityTokenActivity.this);
						boolean re = db.isExistTokenOrder(code);
						db.close();
						if (re) {
							// 存在
							ZaldaliaUtil.showCustomMessageOK(
									OnLineMultiplexActivityTokenActivity.this,
									"温馨提示", code + "该令牌序列号已经存在！请换另外一个！");
							return;
						}
					}
					// te is the same object as tet, so the new serial and service code also change
					// the loaded record held by this screen.
					TokenEntity te = tet;
					te.setToken_order(code);
					te.setToken_service_code(server);
					OnLineMultiplexActivityTokenThread omatt = new OnLineMultiplexActivityTokenThread(
							OnLineMultiplexActivityTokenActivity.this, te, omt,
							true);
					omatt.start();
				}
			}
		});
		tv_detail = (TextView) findViewById(R.id.multiplex_detail);
		tv_detail
				.setText(Html
						.fromHtml(" <font color='red' size='10'>♬</font>在线复用激活需要提供曾经使用的令牌序列号，以及该令牌对应的服务码；"
								+ " <br><font color='red' size='10'>♬</font> \t在线复用激活将重新分配该序列号的令牌到该手机；"
								+ "<br><font color='red' size='10'>♬</font> 在线复用激活在保留序列号的前提下，将更新令牌状态、令牌密钥和令牌服务码，如同全新的令牌一样，所以，需要用户立即更新保存最新的令牌服务码。<br><br>"
								+ "<font color='red' size='10'>♬</font>\t在线复用激活适用于多部手机使用同一序列号令牌；<br><font color='red' size='10'>♬</font>\t在线复用激活适用于令牌损毁、丢失后，用户依然需要使用该序列号令牌；<br><font color='red' size='10'>♬</font>  复用激活还可以实现用户多部手机共同使用同一个序列号令牌。<br><font color='red' size='10'>♬</font>更多帮助请查看 “关于”-“帮助”-“在线复用激活”"));
		// Scrolling is enabled so the long help text fits within the 10-line limit below.
		tv_detail.setMovementMethod(ScrollingMovementMethod.getInstance());
		tv_detail.setMaxLines(10);
		Button twocode = (Button) findViewById(R.id.multiplex_activity_erweima);
		twocode.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(
						OnLineMultiplexActivityTokenActivity.this,
						TwoDimensionalCodeActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The original extras are forwarded so the scanner can send name and type back,
				// and activity_type 1 identifies this screen as the caller.
				intent.putExtras(intentmain.getExtras());
				intent.putExtra("activity_type", 1);
				startActivity(intent);
				OnLineMultiplexActivityTokenActivity.this.finish();
				OnLineMultiplexActivityTokenActivity.this
						.overridePendingTransition(R.anim.zoomleftin,
								R.anim.zoomrightin);
			}
		});
		
		// The scanned serial and service code are filled in only when the scanner reports both a
		// QR return and success.
		is_two = intentmain.getBooleanExtra("is_two", false);
		boolean is_success = intentmain.getBooleanExtra("two_code_success", false);
		if(is_two && is_success){
			String sn = intentmain.getStringExtra("sn");
			String sc = intentmain.getStringExtra("sc");
			this.token_code_et.setText(sn);
			this.token_server_code_et.setText(sc);
		}
	}

	public void back() {
		Intent it = new Intent(this, MainActivity.class);
		it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(it);
		this.finish();
		overridePendingTransition(R.anim.zoomleftin, R.anim.zoomrightin);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (event.getRepeatCount() == 0) {
				back();
			}
			break;
		}
		// Every back-key event, including repeats, is consumed. Only the first press navigates, so
		// held repeats are ignored and the default finish never runs.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
}
