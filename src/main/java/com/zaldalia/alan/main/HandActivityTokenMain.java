/*
 * Runs manual token activation as two screens in one activity: a naming step that adds a token
 * row, and an activation step that checks a serial number and activation code, derives a seed and
 * saves it encrypted. The "type" extra picks adding (true) or reactivating (false), and "is_two"
 * with related extras carries values back from the scan screen. Each step is shown by posting a
 * message to the handler, and both steps share the entity field, which holds the token being
 * worked on. Leaving returns to the main screen in add mode or to the reactivation screen
 * otherwise.
 */
package com.zaldalia.alan.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldalia.alan.util.DataUtils;
import com.zaldalia.alan.util.Des;
import com.zaldalia.alan.util.ZaldaliaDB;
import com.zaldalia.alan.util.ZaldaliaUtil;
import com.zaldalia.alan.util.PublicStaticType;
import com.zaldalia.alan.util.TokenEntity;

import java.io.IOException;
import java.util.Date;

/**   
 * <p>Title:HandActivityTokenMain.java</p>  
 * <p>Description: 手动激活令牌</p> 
 */
public class HandActivityTokenMain extends Activity {
    EditText hand_token_name;
	EditText hand_token_order;
	EditText hand_activity_order;
	Handler handler;
	ZaldaliaDB ddb=null;
	/**
	 * Shared by both steps and their listeners; each database lookup replaces it, and a name
	 * lookup that finds no row leaves it null.
	 */
	private TokenEntity entity=null;
	TextView tv_title;
	Intent intentmain=null;
	boolean is_two=false;//是否是二维码中的标识！用来区分手动添加和二维码过来的！
	/**
	 * Kept in a field so the confirm button's listener, which is built before the dialog object
	 * exists, can dismiss it.
	 */
	private Dialog d=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initHandler();
		entity=new TokenEntity();
		ddb=new ZaldaliaDB();
		intentmain = getIntent();
		is_two=intentmain.getBooleanExtra("is_two", false);
		//true为添加，false为更新!
		if((!is_two)&&intentmain.getExtras().getBoolean("type")){
			// The message is queued on this thread's looper and handled only after onCreate
			// returns, so in the other branches the entity loaded below is ready when the
			// activation step builds its views.
			handler.sendEmptyMessage(0);
		}else if((!is_two)&&(!intentmain.getExtras().getBoolean("type"))){
			handler.sendEmptyMessage(1);
			entity.setToken_name(intentmain.getExtras().getString("name"));
			ddb.open(this);
			entity=ddb.fromTokenNameOrID(entity);
			ddb.close();
		}else{
			// Reached whenever is_two is true, whatever "type" holds; like the update branch it
			// loads the token by the "name" extra and opens the activation step directly.
			handler.sendEmptyMessage(1);
			entity.setToken_name(intentmain.getExtras().getString("name"));
			ddb.open(this);
			entity=ddb.fromTokenNameOrID(entity);
			ddb.close();
		}
	}
	public void initHandActivity(){
		setContentView(R.layout.add_hand_activity);//首次
		Button cancel_btn=(Button)findViewById(R.id.hand_add_cancel_btn);
		PublicStaticType.setButtonHeightWidth(cancel_btn, this);
		cancel_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				 Intent it = null;
				if (intentmain.getExtras().getBoolean("type"))
					it = new Intent(HandActivityTokenMain.this,AddTokenMainActivity.class);//添加
				else {
					it = new Intent(HandActivityTokenMain.this,ReActivityTokenMain.class);//修改
					it.putExtra("name", intentmain.getStringExtra("name"));
					it.putExtra("_id", intentmain.getStringExtra("_id"));
				}
				HandActivityTokenMain.this.startActivity(it);
				HandActivityTokenMain.this.finish();
				HandActivityTokenMain.this.overridePendingTransition(R.anim.zoomleftin,R.anim.zoomrightin);
			}
		});
		hand_token_name=(EditText)findViewById(R.id.hand_add_nameText);
		tv_title=(TextView)findViewById(R.id.hand_add_main_title);
		PublicStaticType.setTitleHeightWidth(tv_title, this);
		Button ok_btn=(Button)findViewById(R.id.hand_add_ok_btn);
		PublicStaticType.setButtonHeightWidth(ok_btn, this);
		ok_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				//1、首先输入令牌名称，判断name是否存在，如果不存在在此添加，如果存在动态出消息框；
				final String name_str=hand_token_name.getText().toString();
				// Accepts a name that is not blank, has no space and has 1 to 20 characters; for
				// example "my token" fails on the space, and a 21-character name fails on length.
				if(!((!hand_token_name.getText().toString().trim().equals(""))
						&&(hand_token_name.getText().toString().indexOf(" ")<0)
						&&(hand_token_name.getText().length()!=0)
						&&(hand_token_name.getText().length()<=20))){
					ZaldaliaUtil.showCustomMessageOK(HandActivityTokenMain.this, "温馨提示", "令牌名称不能为空也不能包含空格(最大长度为20)！");
				}else{
					ddb.open(HandActivityTokenMain.this);
					TokenEntity ttt=new TokenEntity();
					ttt.setToken_name(name_str);
					// A null result means no token has this name yet, so it may be used.
					entity=ddb.fromTokenNameOrID(ttt);
					ddb.close();
					if(entity==null){
						d= ZaldaliaUtil.showCustomMessageOkAndCancel(HandActivityTokenMain.this, "温馨提示", "确定该令牌名称吗？", new OnClickListener() {
							public void onClick(View v) {
								ddb.open(HandActivityTokenMain.this);
								entity=new TokenEntity();
								entity.setToken_name(name_str);
								entity.setToken_name(name_str);
								entity.setToken_create_time(DataUtils.format3.format(new Date()));
								// The row stored here holds only the name and creation time; the
								// activation step fills in the rest, and in add mode its cancel
								// button deletes this row again.
								ddb.addToken(entity);
								ddb.close();
								d.dismiss();
								if(intentmain.getExtras().getBoolean("type")){
									ZaldaliaUtil.showToast("令牌添加成功", 5, HandActivityTokenMain.this);
									// The name is also put on the incoming intent, so later reads
									// of the "name" extra see it.
									intentmain.putExtra("name", name_str);
								}else {
									ZaldaliaUtil.showToast("令牌修改成功", 5, HandActivityTokenMain.this);
									intentmain.putExtra("name", name_str);
								}
								// Switches this same activity to the activation layout instead of
								// starting a new screen.
								handler.sendEmptyMessage(1);
							}
						});
						d.show();
					}else{
						ZaldaliaUtil.showCustomMessageOK(HandActivityTokenMain.this, "温馨提示", "令牌名称已经存在，请换另外一个！");
						// Name taken: only the message is shown and the user stays on the naming
						// step.
						hand_token_name.setFocusable(true);
					}
				}
			}
		});
	}

	/**   
	 * <p>Title: 输入令牌号码</p> 
	 */
	public void initHandActivityTwo(){
		setContentView(R.layout.add_hand_activity_two);
		//1、添加文本提示框内容！
		TextView tv_detail=(TextView)findViewById(R.id.hand_activity_detail);
		tv_detail.setText(Html.fromHtml("\t<font color='red' size='7'>♬</font> " +
				"请使用动码令中心“一键申请令牌”功能，获得“令牌序列号”、“令牌服务码”、“令牌激活码”；<br>" +
				"<font color='red'>♬</font>动码令中心：<a href='http://www.tokencenter.example'>http://www.tokencenter.example</a>。<br>" +
				"<font color='red'>♬</font> 更多帮助请查看 “关于”-“帮助”-“手动激活”"));
		//必须加上这个，否则超链接不好用
		tv_detail.setMovementMethod(LinkMovementMethod.getInstance());
		hand_token_order=(EditText)findViewById(R.id.hand_activity_add_nameText);
		//重新激活
		if(!intentmain.getExtras().getBoolean("type")){
			ddb.open(this);
			entity=ddb.fromTokenNameOrID(entity);
			ddb.close();
			hand_token_order.setText(entity.getToken_order());
			hand_token_order.setEnabled(false);
		}
		hand_activity_order=(EditText)findViewById(R.id.hand_activity_server_text);//令牌激活码
		// Falls back to false if reading the extra throws, which then shows the reactivation
		// title.
		boolean type  = false;  
		try   
		{  
		    type = intentmain.getExtras().getBoolean("type");
		} catch (Exception e) {  
		}  
		//显示是否修改激活还是手动激活
		if(!type){
			TextView tv_title=(TextView)findViewById(R.id.hand_two_activity_title);
			PublicStaticType.setTitleHeightWidth(tv_title, this);
			tv_title.setText("手动重新激活");
		}
		Button ok_btn=(Button)findViewById(R.id.hand_activity_okbtn);
		PublicStaticType.setButtonHeightWidth(ok_btn, this);
		ok_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				activityToken();
			}
		});
		Button cancel_btn=(Button)findViewById(R.id.hand_activity_cancelbtn);
		PublicStaticType.setButtonHeightWidth(cancel_btn, this);
		cancel_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				//true为添加，false为更新!
				if(intentmain.getExtras().getBoolean("type")){
					ddb.open(HandActivityTokenMain.this);
					// Removes by name the row added in the naming step, so cancelling an add
					// leaves no half-made token behind.
					ddb.delToken(entity.getToken_name());
					ddb.close();
				}
				back();
			}
		});
		TextView tv_title=(TextView)findViewById(R.id.hand_two_activity_title);
		PublicStaticType.setTitleHeightWidth(tv_title, this);
		// After a successful scan, add mode fills both fields from "sn" and "ac"; in reactivation
		// mode "ac" is taken only when "sn" matches the locked serial, otherwise the fields stay
		// as they are and a message is shown.
		boolean is_success=intentmain.getBooleanExtra("two_code_success",false);
		if(is_two&&is_success){
			String sn=intentmain.getStringExtra("sn");
			String ac=intentmain.getStringExtra("ac");
			//新申请激活
			if(type){
				hand_token_order.setText(sn);
				hand_activity_order.setText(ac);
			}else{ //激活失败或者说修改激活！
				if(!hand_token_order.getText().toString().trim().equals(sn)){
					ZaldaliaUtil.showCustomMessageOK(HandActivityTokenMain.this, "温馨提示",
							"您的二维码序列号与您现在的序列号不匹配，请换另外一个重试！");
				}else{
					hand_activity_order.setText(ac);
				}
			}
			
		}
		Button twocodebtn=(Button)findViewById(R.id.hand_activity_erweima);
		twocodebtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(HandActivityTokenMain.this,
						TwoDimensionalCodeActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// All current extras go with the scan screen's intent, so the mode and name are
				// kept; this activity finishes instead of waiting for a result.
				intent.putExtras(intentmain.getExtras());
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.zoomleftin,R.anim.zoomrightin);
			}
		});
	}
	/**
	 * Validates both inputs, checks in add mode that the serial is not stored yet, derives the
	 * seed, saves everything through onlineActivity and opens the success screen on a positive
	 * result.
	 */
	public void activityToken(){
		//0、对序列号首先判断,判断是否有空
		if(!((hand_token_order.getText().toString()!=null)
				&& (!hand_token_order.getText().toString().trim().equals(""))
				&& (hand_token_order.getText().toString().indexOf(" ")<0)
				&&(hand_token_order.getText().toString().length()==10))){
			// The serial must be exactly 10 characters with no spaces; a blank entry of 10
			// characters contains spaces and fails as well.
			ZaldaliaUtil.showCustomMessageOK(HandActivityTokenMain.this, "温馨提示", "令牌序列号不能为空(不能包含空格)且长度为10");
			hand_token_order.setFocusable(true);
		}else if(!((hand_activity_order.getText().toString()!=null)
				&& (!hand_activity_order.getText().toString().trim().equals(""))
				&& (hand_activity_order.getText().toString().indexOf(" ")<0)
				&&(hand_activity_order.getText().toString().length()==12))){
			// The activation code follows the same rule with exactly 12 characters, which the
			// substring calls below rely on.
			ZaldaliaUtil.showCustomMessageOK(HandActivityTokenMain.this, "温馨提示", "激活码不能为空(不能包含空格)且长度为12");
			hand_activity_order.setFocusable(true);
		}else{
			//1、手动添加解析此序列号不能存在，重新激活除外！
			if(intentmain.getExtras().getBoolean("type")){
				ddb.open(HandActivityTokenMain.this);
				boolean resultisexist=ddb.isExistTokenOrder(hand_token_order.getText().toString().trim());
				ddb.close();
				if(resultisexist){
					ZaldaliaUtil.showCustomMessageOK(HandActivityTokenMain.this, "温馨提示", "令牌序列号已经存在，请换核对后输入");
					hand_token_order.setFocusable(true);
					return;
				}
			}
			//2、解析字段！
			String activeCode = hand_activity_order.getText().toString().substring(0,6);
			String checkCode = hand_activity_order.getText().toString().substring(6,12);
			byte[] seed = ZaldaliaUtil.GetGreSeed(hand_token_order.getText().toString(),activeCode, checkCode);
			String s=Des.bytesToHexString(seed);
			int validNum = 0;
			// A seed counts only if it has 20 bytes with at least two non-zero; any other length
			// leaves validNum at 0, and a 20-byte seed with one non-zero byte gives 1, both
			// rejected below.
			if (seed.length == 20) {
				for (int i = 0; i < seed.length; i++) {
					if (seed[i] != 0) {
						validNum++;
					}
				}
			}
			if (validNum < 2) {
				ZaldaliaUtil.showCustomMessageOK(HandActivityTokenMain.this, "温馨提示", "激活码或序列号错误，请核对后再输入");
			} else {
				//解析成功的话可以进行存库！
				try {
					//2、参数赋值！
					String token_seed=Des.BASE64encode(s);
					//取分散因子
					String key=DataUtils.getKey();
					// The seed is turned into hex, then Base64, then encrypted with this freshly
					// obtained key; the key itself is stored on the entity next to the activation
					// code and seed it encrypts.
					entity.setToken_key_disperse_factor(key);
					//二维码中的服务码
					boolean is_success=intentmain.getBooleanExtra("two_code_success",false);
					if(is_two&&is_success){
						String sc=intentmain.getStringExtra("sc");
						entity.setToken_service_code(sc);
					}
					entity.setToken_activity_code(Des.encrypt(key,hand_activity_order.getText().toString()));//激活码加密
					entity.setToken_activity_time(DataUtils.format3.format(new Date()));
					entity.setToken_order(hand_token_order.getText().toString());
					String ts=Des.encrypt(key,token_seed);
					entity.setToken_seed(ts);//seed加密
					// Marks the row with activity type "2" on this manual path.
					entity.setToken_activity_type("2");
					//服务验证码显示设置，未设置时取"0"
					if((entity.getToken_is_show_server_code()!=null)&&(!entity.getToken_is_show_server_code().trim().equals(""))){
						entity.setToken_is_show_server_code(entity.getToken_is_show_server_code());
					}else{
						entity.setToken_is_show_server_code("0");
					}
					//如果没有服务码就取默认的
					boolean is_success_two=intentmain.getBooleanExtra("two_code_success",false);
					// Without scanned data the service code is the default value. A scanned code
					// that is neither blank nor the default is stored encrypted, any other gets the default.
					// Any exception here, such as a missing "sc", also falls back to the default.
					try {
						if (is_two&&is_success_two){
							String sc=intentmain.getStringExtra("sc");
							if((!sc.trim().equals(""))&&(!sc.trim().equals("0000000000000000"))){
								entity.setToken_service_code(Des.encrypt(key,sc));
							}else{
								entity.setToken_service_code("0000000000000000");
							}
						}else{
							entity.setToken_service_code("0000000000000000");
						}
					} catch (Exception e) {
						entity.setToken_service_code("0000000000000000");
					}
					//3、执行存库方法
					ddb.open(HandActivityTokenMain.this);
					// onlineActivity receives the whole entity, including the name set in the
					// naming step or loaded from the database.
					int result=ddb.onlineActivity(entity);
					ddb.close();
					// Only a positive result counts as success. Otherwise the screen stays as it
					// is and says the activation failed.
					if(result>0){
						ZaldaliaUtil.showToast("手动激活成功", 5, HandActivityTokenMain.this);
						Intent it=new Intent(HandActivityTokenMain.this,ActivityTokenSuccess.class);
						it.putExtra("name", entity.getToken_name());
						// The success screen gets a text that tells adding from reactivation,
						// chosen by "type".
						if(intentmain.getExtras().getBoolean("type"))
							it.putExtra("type", "手动激活成功");
						else
							it.putExtra("type", "手动重新激活成功");
						startActivity(it);
						finish();
						overridePendingTransition(R.anim.zoomleftin,R.anim.zoomrightin);
					}else{
						ZaldaliaUtil.showCustomMessageOK(HandActivityTokenMain.this, "温馨提示", "手动激活失败，请重新操作");
					}
				} catch (IOException e) {
					// An IOException from the calls above only prints a stack trace; no message is
					// shown and the screen stays as it is.
					e.printStackTrace();
				}
			}
		}
	}
	/**   
	 * <p>Title: 利用handler来判断启动那个方法！</p> 
	 */
	public void initHandler(){
		// what 0 shows the naming step and what 1 the activation step; any other value is ignored.
		handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what==0)
					initHandActivity();
				if(msg.what==1)
					initHandActivityTwo();
			}
		};
	}
	/**   
	 * <p>Title: 返回的Activity</p> 
	*/ 
	public void back(){
		Intent it;
		// Add mode returns to the main screen with FLAG_ACTIVITY_CLEAR_TOP, which removes
		// activities above an existing instance of it; reactivation returns to its screen with the
		// same name and _id.
		if(intentmain.getExtras().getBoolean("type")){
			it=new Intent(this,MainActivity.class);
			it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}else{
			it=new Intent(this,ReActivityTokenMain.class);
			it.putExtra("name", intentmain.getStringExtra("name"));
			it.putExtra("_id", intentmain.getStringExtra("_id"));
		}
		startActivity(it);
		finish();
		overridePendingTransition(R.anim.zoomleftin,R.anim.zoomrightin);
	}
	   @Override
		//将被屏蔽掉！
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Acts only on the first press, not on repeats: on the activation step it does what its
			// cancel button does, elsewhere back(). Returning true consumes every key event.
			if (keyCode == KeyEvent.KEYCODE_BACK  
	                && event.getRepeatCount() == 0) {
				// hand_activity_order is assigned only in initHandActivityTwo, so non-null means
				// the activation step is showing and its cancel, with the add-mode delete, runs.
				if(hand_activity_order!=null)
					findViewById(R.id.hand_activity_cancelbtn).performClick();
				else
					back();
			}
			return true;
		}
}
