/*
 * A delete screen for tokens. onCreate sizes the title and buttons, wires navigation to
 * MainActivity, SetActivity and AboutTokenActivity, then calls FlashListview to fill the list from
 * DataUtils.getEditData. A row has to be unlocked by tapping it or its sign icon, which shows that
 * row's delete button. The adapter fields is_one and one_pos allow only one row to be unlocked at
 * a time. Deleting asks for confirmation, removes the token by name through ZaldaliaDB and
 * rebuilds the list, while horizontal swipes on the list or screen move to the settings or about
 * screen.
 */
package com.zaldalia.alan.main;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldalia.alan.util.DataUtils;
import com.zaldalia.alan.util.ZaldaliaDB;
import com.zaldalia.alan.util.ZaldaliaUtil;
import com.zaldalia.alan.util.PublicStaticType;
import com.zaldalia.alan.util.TokenEntity;

import java.util.List;
import java.util.Map;

/**
 * Implementing OnTouchListener lets the list view pass its touches to myOnTouch, so swipes work
 * over the rows as well as over the rest of the screen.
 */
public class EditTokenActivity extends ListActivity implements OnTouchListener {

	private ListView lv = null;
	DataUtils du = null;
	/**
	 * Opened and closed around each single query or delete rather than held open for the
	 * activity's lifetime.
	 */
	private ZaldaliaDB db = null;
	private Button add_btn;
	private Button edit_btn;
	// 令牌页面 按钮设置
	private ImageButton about_img;
	private ImageButton token_img;
	private ImageButton set_img;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.edit_token_view);
		db=new ZaldaliaDB();
		add_btn = (Button) findViewById(R.id.edit_main_btn_add);
		PublicStaticType.setButtonHeightWidth(add_btn, EditTokenActivity.this);
		// Disabled, and no click handler is attached to it on this screen.
		add_btn.setEnabled(false);

		edit_btn = (Button) findViewById(R.id.edit_main_btn_edit);
		PublicStaticType.setButtonHeightWidth(edit_btn, EditTokenActivity.this);
		
		TextView tv_title = (TextView)findViewById(R.id.edit_main_title);
		PublicStaticType.setTitleHeightWidth(tv_title, EditTokenActivity.this);
		
		edit_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(EditTokenActivity.this,MainActivity.class);
				// CLEAR_TOP brings an existing MainActivity forward and clears the activities
				// above it instead of stacking a new copy; back() repeats this same sequence.
				it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
				startActivity(it);
				EditTokenActivity.this.finish();
				overridePendingTransition(R.anim.zoomleftin, R.anim.zoomrightin);

			}
		});
				// Sized like the other tab icons but given no click handler.
				token_img = (ImageButton) findViewById(R.id.edit_main_token);
				PublicStaticType.setImageButtonHeightWidth(token_img,
						EditTokenActivity.this);
				
				
				set_img = (ImageButton) findViewById(R.id.edit_main_set);
				PublicStaticType.setImageButtonHeightWidth(set_img, EditTokenActivity.this);
						
				set_img.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						Intent itt = new Intent(EditTokenActivity.this,SetActivity.class);
						startActivity(itt);
						EditTokenActivity.this.finish();
						overridePendingTransition(R.anim.zoomleftin, R.anim.zoomrightin);

					}
					
				});

				// about

				about_img = (ImageButton) findViewById(R.id.edit_main_about);
				PublicStaticType.setImageButtonHeightWidth(about_img,
						EditTokenActivity.this);

				about_img.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent ttt = new Intent(EditTokenActivity.this,
								AboutTokenActivity.class);
						startActivity(ttt);
						EditTokenActivity.this.finish();
						overridePendingTransition(R.anim.zoomleftin, R.anim.zoomrightin);

					}
				});
		
		
		// Must be created before FlashListview, which reads its rows through du.getEditData.
		du = new DataUtils(EditTokenActivity.this);
		ZaldaliaUtil.showToast("删除向导-->点击需要删除的令牌解锁才能删除", 10, EditTokenActivity.this);
		FlashListview();
	}

	/**
	 * Builds a fresh adapter on every call, so after a delete the unlock state starts over with no
	 * row unlocked.
	 */
	public void FlashListview() {
		lv = (ListView) findViewById(android.R.id.list);
		MyAdapterListView adapter = new MyAdapterListView(
				EditTokenActivity.this, du.getEditData());
		lv.setAdapter(adapter);
		lv.setOnTouchListener(this);
	}
	
	public void back(){
		Intent it = new Intent(EditTokenActivity.this,MainActivity.class);
		it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
		startActivity(it);
		EditTokenActivity.this.finish();
		overridePendingTransition(R.anim.zoomleftin, R.anim.zoomrightin);

	}
	//返回键，返回主界面
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {

			// Only the first event of a back press navigates and repeats are ignored; the method
			// returns true for every key code, so no key reaches the default handling.
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getRepeatCount() == 0) {

				back();
			}
			return true;
		}

		// 手势监听
		float startx = 0, starty = 0, endx = 0, endy = 0;

		public void myOnTouch(MotionEvent event) {
			int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				startx = event.getX();
				starty = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			// A cancelled gesture is measured like a finished one, so it can still trigger
			// navigation.
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				endx = event.getX();
				endy = event.getY();
				int gesture=0;
				// getDir classifies the swipe from both points, and each branch also needs a
				// horizontal distance above touch_len. For example, a start x of 100 and an end x
				// of 400 give 300, which opens SetActivity only when 300 exceeds touch_len.
				gesture=ZaldaliaUtil.getDir(startx, starty, endx, endy);

				if (gesture==ZaldaliaUtil.GESTURE_RIGHT&& (endx - startx) >PublicStaticType.touch_len) {
					Intent itt = new Intent(EditTokenActivity.this,SetActivity.class);
					EditTokenActivity.this.startActivity(itt);
					EditTokenActivity.this.finish();
					overridePendingTransition(R.anim.zoomleftin, R.anim.zoomrightin);

				}
				// The left branch compares the absolute distance, because endx - startx is
				// negative for a left swipe.
				if (gesture==ZaldaliaUtil.GESTURE_LEFT&& (Math.abs(endx - startx) >PublicStaticType.touch_len)) {
					Intent ttt = new Intent(EditTokenActivity.this,AboutTokenActivity.class);
					EditTokenActivity.this.startActivity(ttt);
					EditTokenActivity.this.finish();
					overridePendingTransition(R.anim.zoomleftin, R.anim.zoomrightin);

				}

				break;

			}

		}


		@Override
		public boolean onTouchEvent(MotionEvent event) {
			myOnTouch(event);
			// The activity consumes touches that reach it directly.
			return true;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			myOnTouch(event);
			// Returning false leaves the event to the list view, so scrolling and row clicks still
			// work after the swipe is recorded.
			return false;
		}
	
	
	
	class MyAdapterListView extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;
		private List<Map<String, Object>> datas;
		/**
		 * Holds the holder bound most recently; DelBtnOnclick compares ids against its buttonDel,
		 * which every row shares because all rows inflate one layout.
		 */
		private ViewHolder holder;
		private ViewHolder vh_start;
		/**
		 * is_one is true while a row is unlocked, and one_pos is that row's position.
		 */
		boolean is_one=false;
		int one_pos=-1;

		public MyAdapterListView(Context context,
				List<Map<String, Object>> datas) {
			this.context = context;
			this.datas = datas;
			this.inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return this.datas.size();
		}

		@Override
		public Object getItem(int position) {
			return this.datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.edit_todken_listview,
						null);
				holder = new ViewHolder();
				holder.sign=(ImageButton)convertView.findViewById(R.id.edit_token_img_sign);
				holder.iv = (ImageView) convertView
						.findViewById(R.id.edit_token_img_style);
				holder.tvname = (TextView) convertView
						.findViewById(R.id.edit_token_name);
				holder.buttonDel = (Button) convertView
						.findViewById(R.id.edit_token_del_btn);
				
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (datas != null) {

				// Each row map needs non-null "name" and "style" entries, or toString throws.
				holder.tvname.setText(datas.get(position).get("name")
						.toString());
				// "style" holds a drawable resource id as text; a non-numeric value makes parseInt
				// throw NumberFormatException.
				holder.iv.setImageDrawable(holder.iv
						.getResources()
						.getDrawable(
								Integer.parseInt(datas.get(position).get(
										"style").toString())));
				// A reused view shows this row's own lock state, not that of the row it showed before.
				holder.buttonDel.setVisibility(is_one&&one_pos==position?View.VISIBLE:View.GONE);
				holder.sign.setBackgroundResource(is_one&&one_pos==position?R.drawable.circle_focused:R.drawable.circle_normal);

				// A new listener on each bind captures this row's current position and holder, so
				// recycled views never act on the row they showed before.
				holder.buttonDel.setOnClickListener(new DelBtnOnclick(position,
						holder));
				holder.sign.setOnClickListener(new DelBtnOnclick(position, holder));
				// The row's id is set to its position so that DelBtnOnclick can recognise a click
				// on the row itself by id == pos.
				convertView.setId(position);
				convertView.setOnClickListener(new DelBtnOnclick(position,
						holder));

			}

			return convertView;
		}

		// Button 响应按钮
		class DelBtnOnclick implements OnClickListener {
			int pos;
			ViewHolder vh;
			Dialog dd = null;

			public DelBtnOnclick(int pos, ViewHolder vh) {
				this.pos = pos;
				this.vh = vh;
			}

			@Override
			public void onClick(View v) {
				
				// The delete button is checked first; any other click counts only if it comes from
				// the row itself or its sign icon.
				int id = v.getId();
				if (id== holder.buttonDel.getId()) 
				{
					
						final String tname =vh.tvname.getText().toString();
						db.open(context);
						TokenEntity tt=new TokenEntity();
						tt.setToken_name(tname);
						// The token is looked up by the name shown in the row, and that name is
						// also the key for the delete.
						tt=db.fromTokenNameOrID(tt);
						db.close();
						String message=tname+"此令牌已经激活，是可用的令牌，确定删除此令牌吗？";
						// A missing or empty seed or activation type means the token is not in
						// use, so the plain prompt replaces the activated-token warning.
						if(tt.getToken_seed()==null||tt.getToken_seed().equals("")||tt.getToken_activity_type()==null||tt.getToken_activity_type().equals(""))
						{
							message="确定删除此令牌吗？";
						}
						// dd is assigned before the OK listener can run, so the listener can
						// dismiss it.
						dd =ZaldaliaUtil.showCustomMessageOkAndCancel(context, "温馨提示", message, new  OnClickListener(){

						@Override
						public void onClick(View v) {
							db.open(EditTokenActivity.this);
							int result = db.delToken(tname); 
							db.close();
							if (result > 0) {
								ZaldaliaUtil.showToast("删除成功", 5, context);
								// Reloads the rows from storage, so the deleted token disappears
								// and the new adapter starts with no row unlocked.
								FlashListview();
							} else {
								ZaldaliaUtil.showToast("删除失败，请重新操作", 5,context);
							}
							dd.dismiss();
						}
						});
						dd.show();

					

				}
				else if(id== pos||id== vh.sign.getId())
					{

						// A hidden delete button unlocks the row only if no other row is unlocked.
						// For example, with row 2 unlocked, tapping row 5 does nothing until row 2
						// is locked again.
						if(vh.buttonDel.getVisibility()==View.GONE)
						{
							if(!is_one)
							{
							vh.sign.setBackgroundResource(R.drawable.circle_focused);
							vh.buttonDel.setVisibility(View.VISIBLE);
							ZaldaliaUtil.showToast(vh.tvname.getText().toString()+"此令牌已解锁，可以删除", 5, context);
							is_one=true;
							one_pos=pos;
							}
						}
						else
						{
							if(is_one)
							{
							vh.buttonDel.setVisibility(View.GONE);
							ZaldaliaUtil.showToast(vh.tvname.getText().toString()+"此令牌已锁需要解锁才可以删除", 5, context);
							vh.sign.setBackgroundResource(R.drawable.circle_normal);
							// one_pos keeps its old value, but getView ignores it while is_one is
							// false.
							is_one=false;
							}
						}
					 
					}
			}
			
		}

		/**
		 * Caches a row's child views in the view's tag so recycled rows skip repeated findViewById
		 * calls.
		 */
		private class ViewHolder {
			ImageButton sign;
			ImageView iv;
			TextView tvname;
			Button buttonDel;
		}

	}

}
