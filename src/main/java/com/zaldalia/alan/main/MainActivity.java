/*
 * Shows the saved token list and is the hub for adding, editing, settings and about screens, each
 * of which finishes this activity when opened. initMainListview fills the public static list
 * either from a one-time hand-off left by StartMainActivity, which also triggers a prompt to
 * install a downloaded update, or from DataUtils. A list row tap goes through selectItem, which
 * looks the token up by name in ZaldaliaDB and opens activation or authentication. onTouch and
 * onTouchEvent share the start and end coordinate fields with myOnTouch, which turns horizontal
 * swipes into navigation to SetActivity or AboutTokenActivity.
 */
package com.zaldalia.alan.main;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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
import com.zaldalia.alan.util.My3DAnimation;
import com.zaldalia.alan.util.PublicStaticType;
import com.zaldalia.alan.util.TokenEntity;
import com.zaldalia.alan.util.TokenSoftUpdateEntity;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * 手机令牌主activity类，显示了手机令牌列表
 */
public class MainActivity extends Activity implements View.OnTouchListener {
	
	private ListView lv;
	
	/**
	 * Rows for the list adapter, keyed by "index", "img", "name", "order", "type" and "go"; public
	 * and static so other classes can read it, and null until initMainListview runs.
	 */
	public static List<Map<String, Object>> list = null;
	
	private Button add_tokenbtn;
	
	DataUtils du;
	
	Button edit_btn;     //编辑令牌
	
	private ZaldaliaDB ddb = null;
	
	TokenEntity tet = null;
	
	Intent intent = null;
	
	boolean is_first_come_in = false;
	
	/**
	 * Holds whichever prompt was shown last, the pending-update or the exit dialog; their OK
	 * handlers dismiss it through this field.
	 */
	Dialog d = null;
	
	/**
	 * Written on ACTION_DOWN and ACTION_UP by both onTouch and myOnTouch, so a swipe's length is
	 * measured from the down point recorded by either one.
	 */
	float startx = 0,
	      starty = 0,
	      endx = 0,
	      endy = 0;
	
	int position = 0;
	
	int firstVisiblePosition = 0;
	
	View view = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		ddb = new ZaldaliaDB();
		du = new DataUtils(this);
		intent = this.getIntent();
		lv = (ListView)findViewById(R.id.mylistview);
		initMainListview(lv);
		TextView tv_title = (TextView) findViewById(R.id.main_title);
		PublicStaticType.setTitleHeightWidth(tv_title, this); 
		add_tokenbtn = (Button)this.findViewById(R.id.main_btn_add);
		PublicStaticType.setButtonHeightWidth(add_tokenbtn, this);
		add_tokenbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// At most 30 tokens: with 30 or more rows the add screen is refused and a message
				// shown instead.
				if (list != null && list.size() >= 30) {
					ZaldaliaUtil.showCustomMessageOK(MainActivity.this, "温馨提示", "您已经添加了30个令牌，超过了最大的令牌数量，请删除一些无用的令牌！");
				} else {
					Intent it = new Intent(MainActivity.this, AddTokenMainActivity.class);
					startActivity(it);
					finish();
					overridePendingTransition(R.anim.my_scale_action, R.anim.my_alpha_action);
				}
			}
		});
		edit_btn = (Button)this.findViewById(R.id.main_btn_edit);
		PublicStaticType.setButtonHeightWidth(edit_btn, this);
		// Depends on list having been set by initMainListview above; with no rows the edit button
		// stays disabled.
		if (list==null||list.size()==0) {
			Log.i("test", "listview no data ");
			edit_btn.setEnabled(false);
		}
		edit_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent itt = new Intent(MainActivity.this, EditTokenActivity.class);
				startActivity(itt);
				finish();
				overridePendingTransition(R.anim.wave_scale, R.anim.my_alpha_action);
			}
		});
		ImageButton token_btn = (ImageButton)this.findViewById(R.id.main_token);
		PublicStaticType.setImageButtonHeightWidth(token_btn, this);
		ImageButton set_btn = (ImageButton)this.findViewById(R.id.main_set);
		PublicStaticType.setImageButtonHeightWidth(set_btn, this);
		set_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent itt = new Intent(MainActivity.this, SetActivity.class);
				startActivity(itt);
				finish();
				overridePendingTransition(R.anim.wave_scale, R.anim.my_alpha_action);
			}
		});
		ImageButton about_btn = (ImageButton)this.findViewById(R.id.main_about);
		PublicStaticType.setImageButtonHeightWidth(about_btn, this);
		about_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent ttt = new Intent(MainActivity.this, AboutTokenActivity.class);
				startActivity(ttt);
				finish();
				overridePendingTransition(R.anim.slide_up_in, R.anim.slide_down_out);
			}
		});
		
		// Plays an entrance animation on the list when the screen opens.
		My3DAnimation ani = new My3DAnimation(23, 50, 40, 50, 90, true);
		lv.startAnimation(ani);
		
		lv.setLongClickable(true);
		// onTouch returns false, so the list still scrolls and fires its item-click listener after
		// this listener sees each event.
		lv.setOnTouchListener(this);
	}
	
	public void initMainListview(ListView lv) {
		
		// from and to pair by index, so "index" fills main_index_top_listview, "img" fills
		// main_img_top_listview, and so on.
		int[] to = { R.id.main_index_top_listview, R.id.main_img_top_listview,
				R.id.main_name_listview, R.id.main_token_order_listview, R.id.main_token_type_listview, R.id.main_name_listview_l };
		String[] from = new String[] { "index", "img", "name", "order", "type", "go" };
		// The hand-off is read once and cleared, so any later creation of this screen reloads the
		// rows from DataUtils instead.
		if(StartMainActivity.list!=null) {
			list = StartMainActivity.list;
			StartMainActivity.list = null;
			ddb.open(this);
			final  TokenSoftUpdateEntity tsu = ddb.getApkInfo();
			ddb.close();
			// The update prompt needs both a stored version and a local file path that are
			// non-blank.
			if (tsu != null) {
				if(tsu.getApk_version()!=null&&!tsu.getApk_version().trim().equals("") &&
						tsu.getApk_localhost_url()!=null&&!tsu.getApk_localhost_url().trim().equals("")) {
					try {
						PackageInfo pi= getPackageManager().getPackageInfo(getPackageName(), 0);
						int v_pi = pi.versionCode;  //本地版本
						int l_pi = Integer.parseInt(tsu.getApk_version());
						// Stored version "12" against installed versionCode 11 prompts to install;
						// equal or lower values show nothing.
						if (l_pi > v_pi) {
							d = ZaldaliaUtil.showCustomMessageOkAndCancel(MainActivity.this, "温馨提示", "您上次下载完新版本还未安装，是否安装程序？", new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									try {
										Intent intent = new Intent(Intent.ACTION_VIEW); 
										// Opens the package installer on the downloaded file
										// through a file URI with the APK MIME type.
										intent.setDataAndType(Uri.fromFile(new File(tsu.getApk_localhost_url())),"application/vnd.android.package-archive"); 
										MainActivity.this.startActivity(intent);
										d.dismiss();
									} catch (Exception e1) {
										ZaldaliaUtil.showCustomMessageOK(MainActivity.this, "温馨提示", "安装失败，请重新更新安装");
									}						
								}
							});
							d.show();
						}
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			list = du.selectData();
		}
		Log.i("test", "list:"+list);
		// With no rows no adapter is set and the list stays empty; the item-click listener is
		// still registered below.
		if(list!=null&&list.size()>0) {
			SimpleAdapter adapter = new SimpleAdapter(this, list,
					R.layout.main_listview, from, to);
			lv.setAdapter(adapter);
		}
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int i, long l) {
				selectItem(i);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// Back asks for confirmation first; the method returns true for every key, so none
			// reaches the default handling.
			d = ZaldaliaUtil.showCustomMessageOkAndCancel(MainActivity.this, "温馨提示", "确定要退出手机令牌吗？", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Above API level 7 the home screen is launched and the process exits; on
					// older levels ActivityManager.restartPackage is called for this package.
					if(android.os.Build.VERSION.SDK_INT>7) {
						Log.i("test", "退出");
						Intent startMain = new Intent(Intent.ACTION_MAIN);
						startMain.addCategory(Intent.CATEGORY_HOME);
						startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(startMain);
						System.exit(0);
					} else {
						ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);  
						am.restartPackage(getPackageName());
					}
					d.dismiss();
				}
			});
			d.show();
		}
		return true;
	}

	/**
	 * On down, records the origin and the row under the finger. A touch on no row goes to swipe
	 * handling. On up or cancel, a move under 10 px on both axes counts as a tap, which the list's
	 * item-click listener opens; anything larger is treated as a swipe.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ListView lv = (ListView)v;
		int action = event.getAction();
		// A fresh placeholder each event; on ACTION_DOWN it is replaced by the touched row, or
		// null when no row is there.
		view = new View(this);
		if(action==MotionEvent.ACTION_DOWN) {
			startx = event.getX();
			starty = event.getY();
			position = lv.pointToPosition((int)startx, (int)starty); /* 通过touch的坐标值，获得被点击的ListView的item的位置 */ 
			firstVisiblePosition = lv.getFirstVisiblePosition();
			/* 通过ListView的第一个可视的Item的位置，和点击的item位置，获得该item的view */ 
			view = lv.getChildAt(position - firstVisiblePosition);
			if(view==null) {
				myOnTouch(event);
			}
		}
		if(action==MotionEvent.ACTION_CANCEL||action==MotionEvent.ACTION_UP) {
			endx = event.getX();
			endy = event.getY();
			// Down at (100,200) and up at (105,208) moves under 10 px on both axes and counts as a
			// tap; an up at (300,205) moves 200 px in x and is passed on as a swipe.
			if(Math.abs((endx - startx)) < 10 && Math.abs((endy - starty)) < 10){
				Log.i("test", "postion:"+position+"--firstVisiblePosition:"+firstVisiblePosition);
				// A tap opens its row once, through the item-click listener.
			} else {
				myOnTouch(event);
			}
		}
		return false;
	}
	
	/**
	 * 令牌选择
	 * @param i
	 */
	public void selectItem(int i) {
		Intent intentt = new Intent();
		Bundle bundle = new Bundle();
		ddb.open(MainActivity.this);
		TokenEntity ttt = new TokenEntity();
		// The row's "name" value is the lookup key for the stored token.
		ttt.setToken_name(list.get(i).get("name").toString());
		TokenEntity te = ddb.fromTokenNameOrID(ttt);
		ddb.close();
		// A token with a null or empty activation type has not been activated, so it goes to
		// SetTokenActivity with a toast; otherwise to authentication.
		if(te.getToken_activity_type()==null||te.getToken_activity_type().equals("")) {
			ZaldaliaUtil.showToast("令牌没有激活暂时不能进入认证功能，请激活", 5, this);
			intentt.setClass(this, SetTokenActivity.class); 
		} else {
			intentt.setClass(this, AuthenticationMainActivity.class); 
		}
		bundle.putString("name", list.get(i).get("name").toString());
		Log.i("test", "list.get(i).get(name).toString(:" + list.get(i).get("name").toString());
		// "id" is the row index in list, while "_id" is the token's id from the database.
		bundle.putInt("id", i);
		bundle.putString("_id", te.getToken_id());
		intentt.putExtras(bundle);
		// Unlike the button handlers, this does not finish, so the list stays underneath the
		// opened screen.
		startActivity(intentt);
		overridePendingTransition(R.anim.scale_rotate, R.anim.scale_translate);
	}
	
	/**
	 * A right swipe longer than touch_len opens SetActivity, and a left swipe opens
	 * AboutTokenActivity. The direction comes from ZaldaliaUtil.getDir and the length from the x
	 * distance.
	 */
	public void myOnTouch(MotionEvent event) {
		int gesture;

		int action = event.getAction();
		switch (action) {
			/* 当手指按下的时候 */
			case MotionEvent.ACTION_DOWN:{
				startx = event.getX();                // 获得按下时的X坐标
				starty = event.getY();                // 获得按下时的Y坐标
				Log.i("test", "startx:"+startx+"---starty:"+starty+"触摸");
				break;
			}
			/* 当手指离开的时候 */
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP: {
				endx = event.getX();
				endy = event.getY();
				gesture = ZaldaliaUtil.getDir(startx, starty, endx, endy);
				Log.i("test", "endx:"+endx+"--endy:"+endy+"触摸结束"+gesture);
				// A right swipe must move more than touch_len in x: from 100 to 400 gives +300.
				if (gesture == ZaldaliaUtil.GESTURE_RIGHT && endx-startx > PublicStaticType.touch_len) {
					Log.i("test", "向右滑动了");
					Intent itt = new Intent(MainActivity.this, SetActivity.class);
					startActivity(itt);
					finish();
					overridePendingTransition(R.anim.zoomleftintwo, R.anim.zoomrightintwo);
				}
				
				// The left test uses the absolute x distance because a left swipe makes endx -
				// startx negative.
				if (gesture == ZaldaliaUtil.GESTURE_LEFT && Math.abs((endx-startx)) > PublicStaticType.touch_len) {
					Log.i("test", "向左滑动了");
					Intent ttt = new Intent(MainActivity.this, AboutTokenActivity.class);
					startActivity(ttt);
					finish();
					overridePendingTransition(R.anim.zoomleftin, R.anim.zoomrightin);
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * 触屏事件
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Receives touches that no view consumed, so swipes outside the list also navigate;
		// returning true keeps the rest of the gesture coming here.
		myOnTouch(event);
		return true;
	}
	
}
