/*
 * Shows the result screen after a token is activated, reactivated or reused. It loads the token
 * named by the incoming name extra from ZaldaliaDB and shows its order number, a decrypted service
 * code when allowed, a title taken from the type extra, and a block of notes chosen by that type.
 * The OK button opens TokenDetailActivity with every incoming extra passed on, and the back key
 * returns to MainActivity.
 */
package com.zaldalia.alan.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zaldalia.alan.util.Des;
import com.zaldalia.alan.util.ZaldaliaDB;
import com.zaldalia.alan.util.PublicStaticType;
import com.zaldalia.alan.util.TokenEntity;

public class ActivityTokenSuccess extends Activity{
	Button ok_activity = null;
	TextView tv_order = null;
	TextView tv_server = null;
	TextView tv_title = null;
	TextView tv_detail = null;
	private ZaldaliaDB ddb = null;
	String token_name = "";
	/**
	 * The launching intent, kept so the OK button can forward its extras.
	 */
	private Intent intent = null;
	private TokenEntity te = null;
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.online_activity_success);
		ddb = new ZaldaliaDB();
		TextView tv_title = (TextView)findViewById(R.id.online_activity_success_title);
		PublicStaticType.setTitleHeightWidth(tv_title, this);
		intent = getIntent();
		// A TokenEntity holding only the name serves as the lookup key; fromTokenNameOrID returns
		// the stored entity, which replaces it.
		te = new TokenEntity();
		te.setToken_name(intent.getStringExtra("name"));
		ddb.open(this);
		te = ddb.fromTokenNameOrID(te);
		ddb.close();
		
		tv_order = (TextView)findViewById(R.id.online_activity_success_order);
		tv_order.setText(te.getToken_order());
		tv_server = (TextView)findViewById(R.id.online_activity_success_server_order);
		tv_title = (TextView)findViewById(R.id.online_activity_success_title);
		tv_detail = (TextView)findViewById(R.id.online_activity_success_detail);
		
		// Everything that depends on the type extra runs in this block. If any step throws, for
		// example when there is no type extra, the service code, title and notes set after that
		// point stay as the layout defines them.
		try{ 
			String type = intent.getExtras().getString("type");
			tv_title.setText(intent.getStringExtra("type"));
			// The service code is stored encrypted. It is decrypted using the token's key disperse
			// factor as the key, with 16 passed to Des.decrypt.
			String sc = Des.decrypt(te.getToken_key_disperse_factor(), te.getToken_service_code(), 16);
			Log.i("test", "te.getToken_service_code():"+te.getToken_service_code());
			// The decrypted code is shown only if the show flag is "0", the stored code is
			// non-null and non-empty, and neither the stored nor the decrypted code is sixteen
			// zeros. Otherwise a reminder to keep the code saved offline is shown in its place.
			if(te.getToken_is_show_server_code() != null
					&&te.getToken_is_show_server_code().trim().equals("0")
					&&te.getToken_service_code() != null
					&&!te.getToken_service_code().equals("")
					&&!te.getToken_service_code().trim().equals("0000000000000000")
					&&!sc.equals("0000000000000000")){
				tv_server.setText(sc);
			}else{
				tv_server.setText("请妥善离线保存");
			}
			// The checks run in order. A type containing 手动 is handled first, and 重新 then chooses
			// between its two texts. Next come the two exact online strings, then any type
			// containing 复用. A type matching none of these leaves the notes unchanged.
			if(type.indexOf("手动")>-1){
				if(type.indexOf("重新")>=0){
					tv_detail.setText(Html.fromHtml("\t<font color='red' size='10'>♬</font>  "
							+ "该序列号令牌的密钥已成功更新；<br>"
							+ "<font color='red' size='10'>♬</font>  "
							+ "请使用书面形式保存令牌序列号、"
							+ "令牌服务码、令牌激活码，并离机妥善存放。"
							+ "<br><font color='red' size='10'>♬</font>"
							+ "请尽快在动码令合作商户绑定令牌；如果长时间未绑定令牌，"
							+ "动码令中心将自动回收该令牌。"
							+ "<br><font color='red' size='10'>♬</font> "
							+ "更多帮助请查看 “关于”-“帮助”-“手动重新激活”"));
				}else{
					tv_detail.setText(Html.fromHtml("\t<font color='red' size='10'>♬</font> "
							+ "令牌服务码为长度16的字符串，且区分大小写；"
							+ "<br><font color='red' size='10'>♬</font>"
							+ "令牌服务码应用于紧急情况，如序列号复用、令牌申诉、重新获得激活码等。 "
							+ "<br><font color='red' size='10'>♬</font> "
							+ "请使用书面形式保存令牌序列号、"
							+ "令牌服务码、令牌激活码，并离机妥善存放。"
							+ "<br><font color='red' size='10'>♬</font>"
							+ "请尽快在动码令合作商户绑定令牌；如果长时间未绑定令牌，"
							+ "动码令中心将自动回收该令牌。"
							+ "<br><font color='red' size='10'>♬</font> "
							+ "更多帮助请查看 “关于”-“帮助”-“手动激活”"));
				}
			}else if(type.equals("在线激活成功")){
				tv_detail.setText(Html.fromHtml(" <font color='red' size='10'>♬</font> "
						+ "令牌服务码为长度16的字符串，且区分大小写； "
						+ "<br><font color='red' size='10'>♬</font> "
						+ "令牌服务码应用于紧急情况，"
						+ "如序列号复用、令牌申诉等。"
						+ "<br><font color='red' size='10'>♬</font>"
						+ "  令牌服务码非常重要，请立即使用书面形式记录令牌序列号和令牌服务码，并离机妥善保存。"
						+ "<br><font color='red' size='10'>♬</font>"
						+ "  令牌服务码在令牌在线激活成功后保存24小时，然后会自动清除，请注意妥善保存。"
						+ "<br><font color='red' size='10'>♬</font>"
						+ "  请尽快在动码令合作商户绑定令牌；如果长时间为绑定令牌，"
						+ "动码令中心将自动回收该令牌。"
						+ "<br><font color='red' size='10'>♬</font>"
						+ "  更多帮助请查看 “关于”-“帮助”-“在线激活”"));
			}else if(type.equals("在线重新激活成功")){
				tv_detail.setText(Html.fromHtml(" <font color='red' size='10'>♬</font>"
						+ " \t令牌的密钥已经成功更新，将使用更新后的密钥计算动态口令。"
						+ " <br><font color='red' size='10'>♬</font>"
						+ " \t建议定期在线重新激活，改变动态口令运算轨迹，提高安全性；"
						+ "<br><font color='red' size='10'>♬</font> "
						+ " \t手机在被他人使用过后，"
						+ "建议在线重新激活，防范风险；"
						+ "<br><font color='red' size='10'>♬</font> "
						+ " 请尽快在动码令合作商户绑定令牌；如果长时间为绑定令牌，"
						+ "动码令中心将自动回收该令牌。"
						+ "<br><font color='red' size='10'>♬</font>   "
						+ "更多帮助请查看 “关于”-“帮助”-“在线重新激活”"));
			}else if(type.indexOf("复用")>=0){
				tv_detail.setText(Html.fromHtml(" <font color='red' size='10'>♬</font> "
						+ "动码令已经分配与该序列号相同的全新令牌；"
						+ " <br><font color='red' size='10'>♬</font> \t令牌服务码已经被更新，"
						+ "请立即使用书面形式记录令牌序列号和令牌服务码，"
						+ "并离机妥善保存。"
						+ "<br><font color='red' size='10'>♬</font>"
						+ "  令牌服务码在令牌在线激活成功后保存24小时，"
						+ "然后会自动清除，请注意妥善保存。"
						+ "<br><font color='red' size='10'>♬</font> "
						+ " 请尽快在动码令合作商户绑定令牌；如果长时间为绑定令牌，"
						+ "动码令中心将自动回收该令牌。"
						+ "<br><font color='red' size='10'>♬</font>  "
						+ "更多帮助请查看 “关于”-“帮助”-“在线复用激活”"));
			}
		}catch(Exception e){
			
		}
		
		// OK leads to the token's detail screen and forwards the name and every other extra
		// received.
		ok_activity = (Button)findViewById(R.id.online_activity_success_ok);
		ok_activity.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent it = new Intent(ActivityTokenSuccess.this,TokenDetailActivity.class);
				it.putExtra("name", intent.getStringExtra("name"));
				it.putExtras(intent.getExtras());
				it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(it);
				finish();
				overridePendingTransition(R.anim.zoomleftin, R.anim.zoomrightin);
			}
			
		});
	}
	public void back(){
		Intent it = new Intent(ActivityTokenSuccess.this,MainActivity.class);
		it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(it);
		finish();
		overridePendingTransition(R.anim.zoomleftin, R.anim.zoomrightin);
	}
	/**
	 * Only the first back press navigates. Returning true consumes every key, so other keys do
	 * nothing on this screen.
	 */
	public boolean onKeyDown(int keyCode ,KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK
				&&event.getRepeatCount()==0){
			back();
		}
		return true;
	}
}
