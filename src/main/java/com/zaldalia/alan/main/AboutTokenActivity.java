/*
 * Shows the about screen: a list whose first three rows open help, start a check for a new
 * version, or open a drawn help screen, plus a title and three image buttons. It also moves to
 * other screens on taps, the back key or horizontal swipes. Every UI step goes through the one
 * Handler built in initHandler, which maps message codes 0 to 6 to building the view, navigating,
 * starting a version check, or showing toasts and dialogs. The CheckVersion thread does its
 * database and network work off the main thread and reports back only by posting codes 3, 4 and 5
 * to that Handler. Touch coordinates are kept in fields between the down event and the up event.
 */
package com.zaldalia.alan.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zaldalia.alan.util.DataUtils;
import com.zaldalia.alan.util.ZaldaliaDB;
import com.zaldalia.alan.util.ZaldaliaUtil;
import com.zaldalia.alan.util.PublicStaticType;
import com.zaldalia.alan.util.TokenSetEntity;
import com.zaldalia.alan.util.UpdateResponseEntityXml;
import com.zaldalia.alan.util.UpdateSoftUtil;

public class AboutTokenActivity extends Activity {
	DataUtils du = null;
	Handler handler;
	UpdateSoftUtil usu = null;
	Dialog d = null;
	TextView tv_img = null;
	Html.ImageGetter ig = null;
	ZaldaliaDB ddb = null;
	
	/**
	 * Holds the most recently started version-check thread; each tap on the second row replaces it
	 * with a new one.
	 */
	CheckVersion cv = null;
	
	/**
	 * Pointer positions of the last down event and of the last up or cancel event, compared in
	 * onTouchEvent to detect a swipe.
	 */
	float startx = 0,starty = 0,endx = 0,endy = 0;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The handler must exist before message 0 is sent. The Handler is bound to the main
		// thread's looper, so message 0 is only handled after onCreate returns; by then du,
		// assigned two lines later, is set for initAboutTokenMainView to read.
		initHandler();
		// usu is used later by CheckVersion for the version request.
		usu = new UpdateSoftUtil(this);
		handler.sendEmptyMessage(0);
		du = new DataUtils(this);
		ddb = new ZaldaliaDB();
	}
	public void initHandler(){
		handler = new Handler(){
			// Runs on the main thread. Codes 1 and 6 leave this screen and code 2 starts a version
			// check. Codes 3 to 5 come from CheckVersion, which cannot touch views itself, to
			// report connection problems.
			public void handleMessage(Message msg){
				if(msg.what == 0){
					initAboutTokenMainView();
				}else if(msg.what == 1){
					Intent ithelp = new Intent(AboutTokenActivity.this,HelpActivity.class);
					// CLEAR_TOP clears any activities above an existing HelpActivity in the task,
					// and finish() removes this screen so back does not return here.
					ithelp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(ithelp);
					AboutTokenActivity.this.finish();
					overridePendingTransition(R.anim.wave_scale, R.anim.my_alpha_action);
				}
				
				if(msg.what ==2){
					ZaldaliaUtil.showToast("正在连接服务器...", 5, AboutTokenActivity.this);
					cv = new CheckVersion();
					cv.start();
				}
				if(msg.what == 3){
					ZaldaliaUtil.showToast("您设置的服务器地址不可用，现在用程序默认的地址重新连接", 5, AboutTokenActivity.this);
				}
				if(msg.what == 4){
					ZaldaliaUtil.showCustomMessageOK(AboutTokenActivity.this, "温馨提示", "再次连接失败，请稍后再试");
				}
				if(msg.what == 5){
					ZaldaliaUtil.showCustomMessageOK(AboutTokenActivity.this, "温馨提示", "无网络，请检查网路连接");
				}
				if(msg.what == 6){
					Intent it = new Intent(AboutTokenActivity.this,HelpDrawActivity.class);
					it.putExtra("activity_type", 0);
					it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(it);
					finish();
					overridePendingTransition(R.anim.zoomleftin, R.anim.zoomrightin);
				}
				switch(msg.what){
				}
			}
		};
	}
	
	/**
	 * Builds the screen. The list rows come from du.getHelpNewData(); each map's img, name and go
	 * values are bound, in that order, to the three views of the add_listview row layout.
	 */
	public void initAboutTokenMainView(){
		setContentView(R.layout.about_token);
		ListView lv = (ListView)findViewById(R.id.about_listview_type);
		
		tv_img = (TextView)findViewById(R.id.about_img);
		
		TextView tv_title = (TextView)findViewById(R.id.about_token_title);
		PublicStaticType.setTitleHeightWidth(tv_title, this);
		
		String[] from_add = {"img","name","go"};
		SimpleAdapter add_adapter = new SimpleAdapter(this,du.getHelpNewData(),R.layout.add_listview,from_add,new int[]{R.id.add_top_listview,R.id.add_name_listview,R.id.add_name_listview_l});
		lv.setAdapter(add_adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Only the first three positions act, and taps on any later row do nothing. The
				// work is posted to the handler so that navigation and the version check start
				// from one place.
				if(position == 0){
					handler.sendEmptyMessage(1);
				}
				else if(position == 1){
					handler.sendEmptyMessage(2);
				}
				else if(position == 2){
					handler.sendEmptyMessage(6);
				}
			}
		});
		
		ImageButton token_btn = (ImageButton)findViewById(R.id.about_token);
		PublicStaticType.setImageButtonHeightWidth(token_btn, this);
		// The token button returns to MainActivity the same way the back key does; about_btn only
		// gets its size set and has no click listener.
		token_btn.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				back();
			}
		});
		
		ImageButton about_btn = (ImageButton)findViewById(R.id.about_about);
		PublicStaticType.setImageButtonHeightWidth(about_btn, this);
		
		ImageButton about_btn_set = (ImageButton)findViewById(R.id.about_set);
		PublicStaticType.setImageButtonHeightWidth(about_btn_set, this);
		about_btn_set.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent itt = new Intent(AboutTokenActivity.this,SetActivity.class);
				itt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(itt);
				finish();
				overridePendingTransition(R.anim.zoomleftin, R.anim.zoomrightin);
			}
		});
	}
	 protected void onStop() {
			handler.sendEmptyMessage(7);
			super.onStop();
	}
	/**
	 * Only the first press of back navigates; held-key repeats, whose repeat count is above zero,
	 * are ignored.
	 */
	public boolean onKeyDown(int keyCode ,KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK
				&&event.getRepeatCount()==0){
			back();
		}
		return false;
	}
	
	public void back(){
		Intent it = new Intent(AboutTokenActivity.this,MainActivity.class);
		it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(it);
		finish();
		overridePendingTransition(R.anim.zoomleftin, R.anim.zoomrightin);
	}
	/**
	 * Runs on a worker thread because it reads the database and calls the network.
	 */
	class CheckVersion extends Thread{
		@Override
		public void run() {
			// Opens the database just long enough to read the token settings, which supply the
			// server base URL.
			ddb.open(AboutTokenActivity.this);
			TokenSetEntity tst = ddb.getTokenSet();
			ddb.close();
			
			// The stored base URL is joined to the update path with no separator, so it must end
			// with a slash for the path to join correctly.
			UpdateResponseEntityXml urex = usu.checkVersion(tst.getToken_server_url()+"updateVersion/updateNewVersion.do", 1);
			Log.i("test", "urex.getResponseCode():"+urex.getResponseCode());
			
			// On a connection failure the user is told through code 3, and the request is retried
			// once at the built-in address, posting code 4 if that also fails. A no-internet
			// result posts code 5 with no retry. Any other response code posts nothing.
			if(urex.getResponseCode().equals(UpdateSoftUtil.CONNECT_FAIL_VALUE)){
				handler.sendEmptyMessage(3);
				urex = usu.checkVersion("http://update.example/service/updateVersion/updateNewVersion.do", 1);
				if(urex.getResponseCode().equals(UpdateSoftUtil.CONNECT_FAIL_VALUE)){
					handler.sendEmptyMessage(4);
				}
			}else if(urex.getResponseCode().equals(UpdateSoftUtil.CONNECT_NO_INTERNET)){
				handler.sendEmptyMessage(5);
			}
		}
	}
	
	public boolean onTouchEvent(MotionEvent event){
		int action = event.getAction ();	
		
		// ACTION_DOWN records the start point. ACTION_UP and ACTION_CANCEL record the end point
		// and fall through into the ACTION_MOVE break.
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			startx = event.getX();
			starty = event.getY();
			break;
		case MotionEvent.ACTION_SCROLL:
			
			break;
		case MotionEvent.ACTION_OUTSIDE:
			
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			endx = event.getX();
			endy = event.getY();
		case MotionEvent.ACTION_MOVE:

			break;
		}
		// A swipe is judged once the gesture ends. ZaldaliaUtil.getDir gives the direction, and
		// the horizontal travel must exceed PublicStaticType.touch_len. For example, startx 40 and
		// endx 260 give 220, which counts only if touch_len is below 220.
		if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL){
			int gesture = ZaldaliaUtil.getDir(startx, starty, endx, endy);
			//向右滑动
			if(gesture == ZaldaliaUtil.GESTURE_RIGHT 
					&&Math.abs(endx-startx)>PublicStaticType.touch_len){
				// A right swipe goes to MainActivity and a left swipe goes to SetActivity, each
				// with its own transition.
				Intent itt = new Intent(AboutTokenActivity.this,MainActivity.class);
				itt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(itt);
				finish();
				overridePendingTransition(R.anim.zoomleftintwo, R.anim.zoomrightintwo);
			}
			//向左滑动
			else if(gesture == ZaldaliaUtil.GESTURE_LEFT 
					&&Math.abs(endx-startx)>PublicStaticType.touch_len){
				Intent ttt = new Intent(AboutTokenActivity.this,SetActivity.class);
				ttt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(ttt);
				finish();
				overridePendingTransition(R.anim.zoomleftin, R.anim.zoomrightin);
			}
		}
		// Always returns true, so this activity consumes every touch it receives and keeps getting
		// the rest of each gesture after the down event.
		return true;
	}
	
}
