/*
 * Shows the settings screen for one token, found by the "name" extra, and routes from it to the
 * token's detail, authentication, rename or re-activation screens. Most routes first check that
 * the token is activated; if not, the detail and authentication routes only show a toast, and the
 * list offers the other item set. Buttons and horizontal swipes both reach the detail and
 * authentication screens, while the cancel button and the back key return to the main screen.
 * Every route except renaming finishes this screen after starting the next one.
 */
package com.zaldalia.alan.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

import java.util.List;
import java.util.Map;

/**
 * 设置界面
 */
public class SetTokenActivity extends Activity {
	/**
	 * Opened only for the single lookup in onCreate and closed straight after it, so no database
	 * handle stays open while the screen is shown.
	 */
	public static ZaldaliaDB ddb = null;
	Bundle bd = null;
	Intent intent;
	private TokenEntity tokenEntity = null;

	private ImageButton img_set, img_info, img_aut;

	private ListView lv;

	DataUtils du;

	private Button cancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.set_view);

		intent = this.getIntent();
		// The caller must pass extras holding a "name" string; with no extras at all bd is null
		// and the lookup below throws.
		bd = intent.getExtras();
		du = new DataUtils();

		ddb = new ZaldaliaDB();
		ddb.open(this);
		tokenEntity = new TokenEntity();
		tokenEntity.setToken_name(bd.getString("name"));
		// Only the name goes in; the returned entity replaces it and supplies the id and activity
		// type that later checks and extras read.
		tokenEntity = ddb.fromTokenNameOrID(tokenEntity);
		ddb.close();

		TextView tv_title = (TextView) findViewById(R.id.set_top_title);
		PublicStaticType.setTitleHeightWidth(tv_title, this);

		cancel = (Button) findViewById(R.id.set_btn_cancel);
		PublicStaticType.setButtonHeightWidth(cancel, this);
		cancel.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				changeActivity();

			}
		});

		img_set = (ImageButton) findViewById(R.id.set_set);
		PublicStaticType.setImageButtonHeightWidth(img_set, this);

		img_info = (ImageButton) findViewById(R.id.set_info);
		PublicStaticType.setImageButtonHeightWidth(img_info, this);
		img_info.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// A token counts as activated only when its activity type is neither null nor
				// empty; the same test guards the authentication button, both swipes and the
				// choice of list data.
				if (tokenEntity.getToken_activity_type() != null
						&& !tokenEntity.getToken_activity_type().equals("")) {
					Intent intentt = new Intent(SetTokenActivity.this,
							TokenDetailActivity.class);
					intentt.putExtra("name", tokenEntity.getToken_name());
					intentt.putExtra("_id", tokenEntity.getToken_id());
					startActivity(intentt);
					finish();
					overridePendingTransition(R.anim.slide_up_in,
							R.anim.slide_down_out);
				} else {
					ZaldaliaUtil.showToast("令牌没有激活，请激活", 5,
							SetTokenActivity.this);
				}

			}
		});

		img_aut = (ImageButton) findViewById(R.id.set_aut);
		PublicStaticType.setImageButtonHeightWidth(img_aut, this);
		img_aut.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (tokenEntity.getToken_activity_type() != null
						&& !tokenEntity.getToken_activity_type().equals("")) {
					Intent intentt = new Intent(SetTokenActivity.this,
							AuthenticationMainActivity.class);
					intentt.putExtra("name", tokenEntity.getToken_name());
					intentt.putExtra("_id", tokenEntity.getToken_id());
					startActivity(intentt);
					finish();
					overridePendingTransition(R.anim.slide_up_in,
							R.anim.slide_down_out);
				} else {
					ZaldaliaUtil.showToast("令牌没有激活暂时不能进入认证功能，请激活",
							5, SetTokenActivity.this);
				}

			}
		});

		lv = (ListView) findViewById(R.id.set_listview);
		// 映射ListView
		int[] to_add = new int[] { R.id.add_top_listview,
				R.id.add_name_listview, R.id.add_name_listview_l };

		String[] from_add = new String[] { "img", "name", "go" };
		// The activated item set is built first and replaced when the token is not activated;
		// SimpleAdapter maps each row's "img", "name" and "go" values onto the three views in
		// to_add by position.
		List<Map<String, Object>> listviewdata = du
				.getOnlineSetAuthentication();
		if (tokenEntity.getToken_activity_type() == null
				|| tokenEntity.getToken_activity_type().equals("")) {
			listviewdata = du.getSetAuthentication();
		}

		SimpleAdapter add_adapter = new SimpleAdapter(this, listviewdata,// 数据源
				R.layout.add_listview,// 列表布局文件
				from_add,// 数据源对应的字段
				to_add);// 将item的对应控件绑定

		lv.setAdapter(add_adapter);
		lv.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {

				// Row 0 opens renaming and keeps this screen open; any other row opens
				// re-activation and finishes. Both forward the incoming intent's "name" and "_id"
				// extras rather than the values read from the database.
				if (position == 0) {

					Intent itt = new Intent(SetTokenActivity.this,
							UpdateTokenNameActivity.class);
					itt.putExtra("name", intent.getStringExtra("name"));
					itt.putExtra("_id", intent.getStringExtra("_id"));

					startActivityForResult(itt, 0);

				} else {
					Intent itt = new Intent(SetTokenActivity.this,
							ReActivityTokenMain.class);
					itt.putExtra("name", intent.getStringExtra("name"));
					itt.putExtra("_id", intent.getStringExtra("_id"));

					startActivityForResult(itt, 0);
					finish();
					overridePendingTransition(R.anim.slide_left,
							R.anim.slide_right);
				}
			}
		});

	}

	public void changeActivity() {
		Intent itt = new Intent(this, MainActivity.class);
		// CLEAR_TOP brings an existing MainActivity forward and drops the activities above it
		// instead of stacking a new one.
		itt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(itt, 0);
		finish();
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);

	}

	/*---------触摸相关     ------------*/

	public boolean onTouchEvent(MotionEvent event) {
		myOnTouch(event);
		// Returning true claims the gesture, so the up event that follows ACTION_DOWN keeps
		// reaching this activity.
		return true;
	}

	float startx = 0;
	float starty = 0;
	float endx = 0;
	float endy = 0;

	public void myOnTouch(MotionEvent event) {

		int action = event.getAction();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			startx = event.getX();
			starty = event.getY();
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			endx = event.getX();
			endy = event.getY();

			// A swipe counts only in the direction getDir reports and only when it covers more
			// than touch_len pixels horizontally (the left test uses the absolute value, since
			// endx - startx is negative there). touch_len is half the screen width, so on a 1080
			// pixel wide screen a drag from x=100 to x=700 (600) passes and one to x=600 (500)
			// does not.
			int gesture = ZaldaliaUtil.getDir(startx, starty, endx, endy);
			// 向右滑动进入令牌详情
			if (gesture == ZaldaliaUtil.GESTURE_RIGHT
					&& (endx - startx) > PublicStaticType.touch_len) {

				if (tokenEntity.getToken_activity_type() != null
						&& !tokenEntity.getToken_activity_type().equals("")) {

					Intent intentt = new Intent(SetTokenActivity.this,
							TokenDetailActivity.class);
					intentt.putExtra("name", tokenEntity.getToken_name());
					intentt.putExtra("_id", tokenEntity.getToken_id());
					startActivity(intentt);
					finish();
					overridePendingTransition(R.anim.zoomleftintwo,
							R.anim.zoomrightintwo);
				} else {
					ZaldaliaUtil.showToast("令牌没有激活，请激活", 5,
							SetTokenActivity.this);
				}

			}

			// 向左滑动进入认证
			if (gesture == ZaldaliaUtil.GESTURE_LEFT
					&& Math.abs(endx - startx) > PublicStaticType.touch_len) {

				if (tokenEntity.getToken_activity_type() != null
						&& !tokenEntity.getToken_activity_type().equals("")) {
					Intent it = new Intent(SetTokenActivity.this,
							AuthenticationMainActivity.class);
					it.putExtra("name", tokenEntity.getToken_name());
					it.putExtra("_id", tokenEntity.getToken_id());
					startActivity(it);
					finish();
					overridePendingTransition(R.anim.zoomleftin,
							R.anim.zoomrightin);
				} else {
					ZaldaliaUtil.showToast("令牌没有激活，请激活", 5,
							SetTokenActivity.this);
				}

			}

			break;
		}
	}

	/**
	 * Only the first event of a back press navigates, so holding the key does not repeat the jump;
	 * false is returned for every key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) //按下返回键
			if (event.getRepeatCount() == 0) {
				changeActivity();
			}

		return false;
	}

}
