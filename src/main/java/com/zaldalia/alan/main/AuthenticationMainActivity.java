/*
 * Shows the authentication methods for one token, named by the incoming "name" extra, and sends
 * the user on to the matching screen. onCreate loads the token record and the token settings from
 * the database before any listener is set, and the click and swipe handlers later read that record
 * for the token's seed, key dispersal factor, id and name. List row 0 opens
 * ZaldaliaPasswordActivity and row 1 opens ChallengeMainActivity. The set and info buttons and
 * horizontal swipes open the settings and detail screens, while cancel and Back return to
 * MainActivity. Every one of these moves finishes this activity.
 */
package com.zaldalia.alan.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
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
import com.zaldalia.alan.util.TokenEntity;
import com.zaldalia.alan.util.TokenSetEntity;

/**
 * 认证方式选择
 *
 */
public class AuthenticationMainActivity extends Activity {

	public ImageButton aut_btn;
	public ImageButton set_btn;
	public ImageButton info_btn;
	// 向导标题
	public TextView tv_name;
	// 取消按钮
	public Button cancel_btn;
	DataUtils du ;
	Intent intent;
	// 认证方式列表
	ListView lv;
	ZaldaliaDB db = null ;
	TokenEntity tokenEntity = null ;
	TokenSetEntity tst =null ;
	Dialog d = null ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.token_authentication_mainview);
		// The incoming intent is kept in a field because every listener rebuilds its extras from
		// it.
		intent = getIntent();
		db = new ZaldaliaDB();
		db.open(AuthenticationMainActivity.this);
		// The lookup uses a TokenEntity holding only the name, so tokenEntity is whatever
		// fromTokenNameOrID returns for that name; the database is opened for each query and
		// closed right after it.
		TokenEntity ttt = new TokenEntity();
		ttt.setToken_name(intent.getStringExtra("name"));
		tokenEntity = db.fromTokenNameOrID(ttt);
		db.close();
		db.open(AuthenticationMainActivity.this);
		tst = db.getTokenSet();
		db.close();
		du = new DataUtils();
		//设置认证方式列表
		lv = (ListView) findViewById(R.id.authentication_listview);
		// The keys pair in order with the three view ids: "img" fills add_top_listview, "name"
		// fills add_name_listview and "go" fills add_name_listview_l, for each map that
		// getAuthentication returns.
		String[] from_add = {"img","name","go"} ;
		SimpleAdapter add_adapter = new SimpleAdapter(this,du.getAuthentication(),R.layout.add_listview,from_add,
				new int[] {R.id.add_top_listview,R.id.add_name_listview,R.id.add_name_listview_l});
		lv.setAdapter(add_adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows are told apart only by position; positions above 1 match neither branch and
				// start nothing.
				if(position == 0){
					Intent intent1 = new Intent(AuthenticationMainActivity.this,ZaldaliaPasswordActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("name",intent.getStringExtra("name"));
					bundle.putString("_id", intent.getStringExtra("_id"));
					// Seed and key factor come from the database record, while name and _id are
					// copied straight from the incoming intent.
					bundle.putString("tokenseed", tokenEntity.getToken_seed());
					bundle.putString("keyd",tokenEntity.getToken_key_disperse_factor());
					// CLEAR_TOP removes the activities above an existing instance of the target in
					// the task instead of stacking another copy.
					intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent1.putExtras(bundle);
					finish();
					startActivity(intent1);
				}
				// Applied on every item click, whatever the position.
				overridePendingTransition(R.anim.scale_translate,
							R.anim.my_alpha_action);
				if(position ==1 ){
					Intent intent2 = new Intent(AuthenticationMainActivity.this,ChallengeMainActivity.class);
					Bundle bundle2 = new Bundle();
					bundle2.putString("name",intent.getStringExtra("name"));
					bundle2.putString("_id", intent.getStringExtra("_id"));
					bundle2.putString("tokenseed", tokenEntity.getToken_seed());
					bundle2.putString("keyd",tokenEntity.getToken_key_disperse_factor());
					intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent2.putExtras(bundle2);
					startActivity(intent2);
					finish();
					overridePendingTransition(R.anim.scale_translate,
							R.anim.my_alpha_action);
				}
			}
		});
		aut_btn = (ImageButton) findViewById(R.id.authentication_aut);
		//设置图片大小
		PublicStaticType.setImageButtonHeightWidth(aut_btn, this);
		//状态设置
		set_btn = (ImageButton) findViewById(R.id.authentication_set);
		//设置图片大小
		PublicStaticType.setImageButtonHeightWidth(set_btn, this);
		// Opens SetTokenActivity with only name and _id from the incoming intent; seed and key
		// factor are not passed.
		set_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent itt = new Intent(AuthenticationMainActivity.this,SetTokenActivity.class);
				Bundle bb = new Bundle() ;
				bb.putString("name", intent.getStringExtra("name"));
				bb.putString("_id", intent.getStringExtra("_id"));
				itt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				itt.putExtras(bb);
				startActivity(itt);
				finish();
				overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
			}
		});
		//# 详细信息
		info_btn = (ImageButton) findViewById(R.id.authentication_info);
		//设置图片大小
		PublicStaticType.setImageButtonHeightWidth(info_btn, this);
		info_btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intt = new Intent(AuthenticationMainActivity.this,TokenDetailActivity.class);
				intt.putExtra("name", intent.getStringExtra("name"));
				intt.putExtra("_id", intent.getStringExtra("_id"));
				intt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intt);
				finish();
				overridePendingTransition(R.anim.slide_up_in, R.anim.slide_down_out);
			}

		});

		//标题设置
		tv_name = (TextView) findViewById(R.id.authentication_model_title);
		// The title is the token name, three spaces, then the suffix, e.g. "abc   的认证方式".
		tv_name.setText(intent.getStringExtra("name")+"   "+"的认证方式");
		
		cancel_btn = (Button) findViewById(R.id.authentication_btn_cancel);
		PublicStaticType.setButtonHeightWidth(cancel_btn, this);
		
		TextView tv_title = (TextView) findViewById(R.id.authentication_top_title);
		PublicStaticType.setTitleHeightWidth(tv_title, this);
		
		cancel_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// 回到主界面
				back();
			}

		});
	}
	
	/**
	 * Shared exit for cancel and Back: returns to MainActivity with CLEAR_TOP, closes this screen
	 * and uses the zoom-left transition.
	 */
	public void back() {
		Intent it = new Intent(this, MainActivity.class);
		
		it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(it);
		// 左边进
		finish();
		overridePendingTransition(R.anim.zoomleftin, R.anim.zoomrightin);
	}
	
	/**
	 * Returns true for every key, so all key events are consumed here; only a first Back press
	 * (repeat count 0) navigates, and held-down repeats do nothing.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			back();
		}
		return true;
	}
	/**
	 * Drag start and end points written by myOnTouch; an UP with no earlier DOWN compares against
	 * the last stored start, initially (0,0).
	 */
	float startx = 0 ;
	float starty = 0 ;
	float endx = 0 ;
	float endy =  0 ;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returns true whatever the gesture did, so each touch counts as handled.
		myOnTouch(event);// 处理手势事件
		return true;
	}
	
	public void myOnTouch(MotionEvent event) {
		// The action is compared unmasked, so multi-touch pointer events carry other values and
		// match no case.
		int action = event.getAction();

		switch (action) {

		case MotionEvent.ACTION_DOWN:

			// 得到第一个点x,y
			startx = event.getX();
			starty = event.getY();

			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:

			// 得到结束的mouse位置
			endx = event.getX();
			endy = event.getY();
			
			int gesture = ZaldaliaUtil.getDir(startx, starty, endx, endy) ;
			
			// A right swipe needs a positive x distance above touch_len; e.g. a drag from x=100 to
			// x=180 qualifies only when touch_len is below 80.
			if(gesture == ZaldaliaUtil.GESTURE_RIGHT && endx - startx >PublicStaticType.touch_len  )
			{
				Intent itt = new Intent(AuthenticationMainActivity.this,SetTokenActivity.class);
				Bundle bb = new Bundle() ;
				bb.putString("name", intent.getStringExtra("name"));
				// Unlike the set button, this passes the id from the database record instead of
				// the intent's _id.
				bb.putString("_id", tokenEntity.getToken_id());
				itt.putExtras(bb);
				itt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(itt,0);
				finish();
				overridePendingTransition(R.anim.zoomleftintwo, R.anim.zoomrightintwo);
			}
			
			// The left check takes the absolute x distance because a leftward drag makes endx -
			// startx negative; e.g. from x=300 to x=150 the distance is 150.
			if(gesture == ZaldaliaUtil.GESTURE_LEFT &&  Math.abs(endx-startx) >PublicStaticType.touch_len  )
			{
				Intent intentt = new Intent(AuthenticationMainActivity.this,TokenDetailActivity.class);
				// Name and id come from the loaded record, not from the incoming intent.
				intentt.putExtra("name", tokenEntity.getToken_name());
				intentt.putExtra("_id", tokenEntity.getToken_id());
				intentt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intentt);
				finish();
				overridePendingTransition(R.anim.zoomleftin, R.anim.zoomrightin);
			}
			
			break;

		}

	}

}
