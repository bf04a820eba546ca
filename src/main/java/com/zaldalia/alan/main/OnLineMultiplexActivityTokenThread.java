/*
 * Runs an online reuse-activation of a token on a background thread and reports each outcome to
 * the UI through a Handler built in the constructor. The constructor reads the server URL from the
 * stored token settings. run() then asks the handler for a progress dialog, sends the request, and
 * on response code "0" copies the returned seed, service code, factor and serial into the entity
 * and saves it. The handler dismisses the dialog and then opens ActivityTokenSuccess, shows an
 * error, or retries once against HttpClientUtil.TOKEN_SERVER_IP_ADDRESS. is_success,
 * is_connection_one, url and result_text are shared by both threads.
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
 * 处理复用在线激活的线程类
 */
public class OnLineMultiplexActivityTokenThread extends Thread {
	HttpClientUtil hct = null;
	Handler handler = null;
	public TokenXmlResponseEntity tre = null;
	ProgressDialog pd = null;
	public final Context context;
	public final Activity activity;
	public ZaldaliaDB db = null;
	
	
	public boolean is_success = false ;
	public TokenEntity entity = null;
	private String url = "";
	/**
	 * Stays true until the first message 4 switches url to the fallback address. After that, a
	 * second message 4 ends in a dialog instead of another retry, and a later success sends
	 * message 5 instead of 1.
	 */
	private boolean is_connection_one = true;// 如果是服务器连接不上，那么就换线路进行再次连接，如果成功了就把是否成功改为true，并且把默认状态改为非服务器连接的是否成功
	private boolean is_re_or_one =true;// 是复用激活还是复用重新激活true为复用激活，false为复用重新激活 
	public OnLineMultiplexActivityTokenThread(final Context context,
			TokenEntity entity,final Activity activity,boolean is_re_or_one) {
		this.entity = entity;
		this.context = context;
		this.is_re_or_one =is_re_or_one;
		this.activity = activity;
		db = new ZaldaliaDB();
		db.open(context);
		TokenSetEntity tet = db.getTokenSet();
		db.close();
		url = tet.getToken_server_url();
		// A Handler built without a Looper binds to the constructing thread's looper, so the
		// constructor must run on a thread that has one, normally the UI thread, for the dialogs,
		// toasts and activity calls below.
		handler = new Handler() {
			
			@Override
			public void handleMessage(final Message msg) {
				// Message 1 means success on the configured URL. The intent's type string depends
				// on whether this was a first reuse activation or a re-activation.
				if (msg.what == 1) {
					is_success =true;
					try {
						// pd is only set when message 3 is handled, so each dismiss is wrapped in
						// a try block to ignore a null or already-closed dialog.
						pd.dismiss();
					} catch (Exception e) {
						
					}
					ZaldaliaUtil.showToast("激活成功", 5, context);
					Intent it = new Intent(context,
							ActivityTokenSuccess.class);
					it.putExtra("name", entity.getToken_name());
					if(is_re_or_one){
						it.putExtra("type", "在线复用激活成功");
					}else{
						it.putExtra("type", "在线重新复用激活成功");
					}	
					it.putExtra("online", true);
					context.startActivity(it);
					activity.finish();
					activity.overridePendingTransition(R.anim.zoomleftin,
							R.anim.zoomrightin);
				}else if (msg.what == 2) {
					is_success =false;
					try {
						pd.dismiss();
					} catch (Exception e) {
						
					}
					ZaldaliaUtil.showToast("激活失败，请检查网络连接后再试",
							5, context);
				}else if (msg.what == 3) {
					pd = ZaldaliaUtil.showProgressDialog(context, "请稍等",
							"正在执行激活操作...");
				}else if (msg.what == 4) {
					try {
						pd.dismiss();
					} catch (Exception e) {
						
					}
					// Restarts run() on a new thread wrapping this object, now using the fallback
					// url. Clearing the flag first limits this to one retry.
					if(is_connection_one){
						is_connection_one = false;
						url = HttpClientUtil.TOKEN_SERVER_IP_ADDRESS;
						new Thread(OnLineMultiplexActivityTokenThread.this).start();
					}else{
						Log.i("test", "服务码错误-嘎嘎嘎--激活失败，连接服务器超时");
						is_success =false;
						try {
							pd.dismiss();
						} catch (Exception e) {
							
						}
						ZaldaliaUtil.showCustomMessageOK(context, "温馨提示",
								"激活失败，连接服务器超时(检查您的服务码和序列号)，请稍后再试");
					}	
				}else if (msg.what == 5) {
					try {
						pd.dismiss();
					} catch (Exception e) {
						
					}
					// Message 5 means success after the fallback retry. Unlike message 1, it sets
					// a fixed type string and no "online" extra.
					ZaldaliaUtil.showToast("激活成功", 5, context);
					Intent it = new Intent(context,
							ActivityTokenSuccess.class);
					it.putExtra("name", entity.getToken_name());
					it.putExtra("type", "在线复用激活");
					context.startActivity(it);
					activity.finish();
					activity.overridePendingTransition(R.anim.zoomleftin,
							R.anim.zoomrightin);
				}else if (msg.what == 6) {
					Log.i("test","服务码错误-嘎嘎嘎");
					try {
						pd.dismiss();
					} catch (Exception e) {
						
					}
					// result_text is written by run() before it sends message 6.
					ZaldaliaUtil.showToast(result_text+"请检查您的信息是否正确？", 5, context);
				}else if (msg.what == 7) {
					try {
						pd.dismiss();
					} catch (Exception e) {
						
					}
					ZaldaliaUtil.showToast("和服务器交互的信息被恶意程序篡改，请检查您的手机或联系令牌管理员", 5, context);
				}
			}
		};
		hct = new HttpClientUtil(context);
	}
	String result_text ="";
	@Override
	public void run() {

		try {
			sleep(300);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		handler.sendEmptyMessage(3);
		//3重新复用
		if(!is_re_or_one){
			// A re-activation sends the stored service code decrypted with the key disperse
			// factor. The encrypted value is restored afterwards, so a failed request leaves the
			// entity unchanged.
			String sc = entity.getToken_service_code();
			entity.setToken_service_code(Des.decrypt(entity.getToken_key_disperse_factor(), sc, 16));
			tre = hct.OnLineMultiplexActivityToken(entity, url,"3");
			entity.setToken_service_code(sc);
			Log.i("test","在线复用重新激活");
		}else{
			tre = hct.OnLineMultiplexActivityToken(entity, url,"2");
		}
		Log.i("test","tre:"+(tre==null?null:tre.getResponseCode()));
		// Only a completed connection with response code "0" counts as success.
		if(tre!=null&&tre.isConnection_is_success()&&tre.getResponseCode().equals("0")){
			entity.setToken_activity_type("1");
			entity.setToken_activity_time(DataUtils.format3.format(new Date()));
			entity.setToken_order(tre.getTokenSN());
			// A null or blank show-server-code flag defaults to "0" before the entity is saved.
			if(entity.getToken_is_show_server_code()==null||entity.getToken_is_show_server_code().trim().equals("")){
				entity.setToken_is_show_server_code("0");
			}
			entity.setToken_seed(tre.getTokenSeed());
			entity.setToken_service_code(tre.getTokenServiceCode());
			entity.setToken_key_disperse_factor(tre.getKeyDisperseFactor());
			Log.i("test","复用激活服务码已更新");

			
			db.open(context);
			// A result above zero is treated as a successful save. Otherwise message 6 shows a
			// generic failure text.
			int result = db.onlineActivity(entity);
			db.close();
			if (result > 0&&is_connection_one) {
				handler.sendEmptyMessage(1);
			} else if (result > 0) {
				handler.sendEmptyMessage(5);			
			} else {
				result_text="激活失败";
				handler.sendEmptyMessage(6);
			}
		}else{
			// Failures are sorted in this order: no internet with an empty code gives 2, a
			// connection failure gives 4 (retry), code "10" gives 7, any other non-empty code
			// gives 6, and anything left gives 4. A null tre is already caught here.
			if(tre==null||(!tre.isConnection_is_success()&&tre.getConnection_fail_value()!=null&&tre.getConnection_fail_value().equals(HttpClientUtil.CONNECT_NO_INTERNET)&&(tre.getResponseCode()==null||tre.getResponseCode().trim().equals("")))){
				Log.i("test", (tre==null?null:tre.getResponseCode())+"---返回的");
				handler.sendEmptyMessage(2);
		    }else{
				if(tre==null||(!tre.isConnection_is_success()&&tre.getConnection_fail_value()!=null&&tre.getConnection_fail_value().equals(HttpClientUtil.CONNECT_FAIL_VALUE))){
					handler.sendEmptyMessage(4);
				}else{
					if(tre!=null&&tre.getResponseCode()!=null&&tre.getResponseCode().equals("10")){
						handler.sendEmptyMessage(7);
					}else{
						if(tre!=null&&tre.getResponseCode()!=null&&!tre.getResponseCode().trim().equals("10")&&!tre.getResponseCode().trim().equals("0")&&!tre.getResponseCode().trim().equals("")){
							Log.i("test","tre.getResponseCode():----"+tre.getResponseCode());
							result_text = ConverEngineCode.converEngineCode(Integer.parseInt(tre.getResponseCode().trim()));
							// If the converter returns the code unchanged (for example "23" for
							// 23), only the generic failure text is shown. Otherwise the converted
							// message is appended after it.
							if(result_text.equals(tre.getResponseCode().trim())){
								result_text="激活失败";
							}else{
								result_text="激活失败，"+result_text;
							}
							Log.i("test","result_text:"+result_text);
							handler.sendEmptyMessage(6);
						}else{
							handler.sendEmptyMessage(4);
						}
					}
				}
		    }
			
		}




	}
}
