/*
 * Shows the details of one token, looked up by the name passed in the launching intent. The page
 * has a two-column list built by DataUtils, an optional service-code panel with a clear button,
 * and an email button. The token record is read once in onCreate and kept in te, which every
 * listener and the swipe handler then use for names and ids. Each way out (the three navigation
 * buttons, horizontal swipes and the back key) starts the next screen and finishes this one.
 * Database access opens and closes ZaldaliaDB around each single call.
 */
package com.zaldalia.alan.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zaldalia.alan.util.DataUtils;
import com.zaldalia.alan.util.Des;
import com.zaldalia.alan.util.ZaldaliaDB;
import com.zaldalia.alan.util.ZaldaliaUtil;
import com.zaldalia.alan.util.PublicStaticType;
import com.zaldalia.alan.util.SendEmailUtil;
import com.zaldalia.alan.util.TokenEntity;

public class TokenDetailActivity extends Activity {
	private ListView lv;
	private Button re;
	private Button email=null;
	DataUtils du;
	/**
	 * Opened and closed around each query, and reused later by the clear-service-code
	 * confirmation.
	 */
	ZaldaliaDB db=null;
	/**
	 * Starts as an entity that holds only the name, then is replaced by the record returned from
	 * fromTokenNameOrID; all later code reads ids and fields from that returned object.
	 */
	TokenEntity te=null;
	Intent intent;
	/**
	 * Kept as a field so the OK listener created inside the dialog can dismiss it.
	 */
	Dialog d=null;
	Handler handler=null;
	
	private ImageButton img_aut;
	private ImageButton img_set;
	private ImageButton img_info;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.token_detail);
		TextView tv_detail=(TextView)findViewById(R.id.token_detail_server_detail);
		tv_detail.setMovementMethod(ScrollingMovementMethod.getInstance());
		intent = this.getIntent();
		te=new TokenEntity();
		te.setToken_name(intent.getStringExtra("name"));
		db=new ZaldaliaDB();
		db.open(this);
		// Overwrites the name-only entity with the lookup result; the name extra is the only key
		// given to the query.
		te=db.fromTokenNameOrID(te);
		db.close();
		Log.i("test","名字："+intent.getStringExtra("name"));
		
        //处理消息
        handler = new Handler() {
        	// Message 1 builds an email from te and sends it, and message 2 shows a timeout
        	// notice. Only what=1 is posted in this class, from the email button, so the send runs
        	// as a later main-thread message rather than inside the click callback.
        	public void handleMessage(Message msg) {
  			if (msg.what == 1) {
  				 SendEmailUtil seu = new SendEmailUtil(TokenDetailActivity.this,te);
  				 seu.sendTokenDetail();
  			}
  			if (msg.what == 2) {
  				ZaldaliaUtil.showCustomMessageOK(TokenDetailActivity.this,"温馨提示", "发送邮件超时，请稍后再试");
  			}			
        	}			
        };
		img_aut=(ImageButton)findViewById(R.id.token_detail_aut);
		PublicStaticType.setImageButtonHeightWidth(img_aut, this);
		//认证界面
		img_aut.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent it=new Intent(TokenDetailActivity.this ,AuthenticationMainActivity.class);
				// The authentication screen receives both the token name and its database id.
				it.putExtra("name", te.getToken_name());
				it.putExtra("_id",te.getToken_id());
				TokenDetailActivity.this.startActivity(it);
				TokenDetailActivity.this.finish();
				TokenDetailActivity.this.overridePendingTransition(R.anim.slide_up_in ,R.anim.slide_down_out );																	
			}		
		});
		img_set=(ImageButton)findViewById(R.id.token_detail_set);
		PublicStaticType.setImageButtonHeightWidth(img_set, this);
		//设置页面
		img_set.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent itt = new Intent(TokenDetailActivity.this, SetTokenActivity.class); 
					Bundle bb = new Bundle();
					// The name comes from the original intent extra, while the id comes from the
					// looked-up record.
					bb.putString("name", intent.getStringExtra("name"));
					bb.putString("_id", te.getToken_id());
					itt.putExtras(bb);													
					TokenDetailActivity.this.startActivityForResult(itt,0);
					TokenDetailActivity.this.finish();
					TokenDetailActivity.this.overridePendingTransition(R.anim.slide_up_in ,R.anim.slide_down_out );																	
			}		
		});
		///详情页面
		img_info=(ImageButton)findViewById(R.id.token_detail_info);
		PublicStaticType.setImageButtonHeightWidth(img_info, this);		
		du = new DataUtils();
		TextView tv_title = (TextView)this.findViewById(R.id.token_detail_main_title);
		PublicStaticType.setTitleHeightWidth(tv_title, this);
		re=(Button)findViewById(R.id.token_detail_return_btn);//返回
		PublicStaticType.setButtonHeightWidth(re, this);
		re.setOnClickListener(new Button.OnClickListener() {			
			public void onClick(View v){
				Intent intent=new Intent(TokenDetailActivity.this ,MainActivity.class);
				// CLEAR_TOP brings an existing MainActivity forward and removes the activities
				// above it.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				TokenDetailActivity.this.startActivity(intent);
				TokenDetailActivity.this.finish();
				TokenDetailActivity.this.overridePendingTransition(R.anim.slide_left,R.anim.slide_right );
			}
		});		
		//list
		lv=(ListView)findViewById(R.id.token_detail_listview);
		String[] from = {"lable","order"};
		// SimpleAdapter binds each row map's "lable" and "order" keys to the two text views of the
		// row layout, so these keys must match the ones getTokenDetailListViewData puts in its
		// maps.
		SimpleAdapter adapter = new SimpleAdapter(this,du.getTokenDetailListViewData(te),R.layout.token_detial_listview,from,new int[]{R.id.listview_itmen_token_lable,R.id.listview_itmen_token_order});	    
		lv.setAdapter(adapter);
			
		//是否显示服务码
		if(te!=null&&ZaldaliaUtil.isShowServerCode(te,this)){//显示服务码模块
			// Decrypts the stored service code, using the key disperse factor as the key and 16 as
			// the length.
			String sc=Des.decrypt(te.getToken_key_disperse_factor(),te.getToken_service_code(),16);
			
			final RelativeLayout rl = (RelativeLayout)findViewById(R.id.token_detail_server_layout);
			rl.setVisibility(View.VISIBLE);
			TextView tv_server=(TextView)findViewById(R.id.token_detail_server);
			//有服务码且解密结果有效时显示
			if(te.getToken_service_code()!=null&&!te.getToken_service_code().equals("")&&!te.getToken_service_code().trim().equals("0000000000000000")&&!sc.equals("0000000000000000")){
				tv_server.setText(sc);
			}else{				
				tv_server.setText("请妥善离线保存");				
			}
		    Button del=(Button)findViewById(R.id.token_detail_del_server);
		    PublicStaticType.setBigButtonHeightWidth(del, this);
			del.setOnClickListener(new Button.OnClickListener() {			
				public void onClick(View v){
					  // Clearing happens only after the user confirms. On OK, the code is erased
					  // in the database by token id and the whole panel is hidden.
					  d=ZaldaliaUtil.showCustomMessageOkAndCancel(TokenDetailActivity.this, "温馨提示", "确定现在清除服务码？",new View.OnClickListener(){
						public void onClick(View v) {
							//清除服务码	
							db.open(TokenDetailActivity.this);
							db.clearServerCode(te.getToken_id());
							db.close();
							d.dismiss();
							rl.setVisibility(View.GONE);
						}
						  
					  });
					  d.show();
				}
			});
		}			
		//邮件按钮
		email = (Button)findViewById(R.id.token_detail_email_btn);
		PublicStaticType.setBigButtonHeightWidth(email, this);
		email.setOnClickListener(new Button.OnClickListener() {
			
			public void onClick(View v){
				//发送邮件
				handler.sendEmptyMessage(1);
				Log.i("test","点击了发送邮件");
			}
		});
	}
	/**
	 * Start and end points of the last stroke, shared between the DOWN and UP cases of myOnTouch.
	 */
	float startx=0f;
	float starty=0f;	
	float endx=0f;
	float endy=0f;	
	@Override
	public boolean onTouchEvent(MotionEvent event) {	
		myOnTouch(event);
		// Reports every touch as consumed after passing it to myOnTouch.
		return true;
	}
	
	
	/**
	 * Records the down point, ignores moves, and on up or cancel classifies the stroke with
	 * ZaldaliaUtil.getDir. A right swipe must move more than touch_len in positive x; for example,
	 * a start of 100 and an end of 300 gives 200. A left swipe compares the absolute distance
	 * instead. Cancel is treated like up, so an interrupted stroke can still navigate.
	 */
	public void myOnTouch(MotionEvent event) {	
		int action = event.getAction();
		switch(action){
			case MotionEvent.ACTION_DOWN:
				  startx = event.getX();//获取触摸事件触摸位置的X坐标 
				  starty = event.getY();//获取触摸事件触摸位置的y坐标 
				Log.i("test","startx:"+startx+"---starty:"+starty+"触摸");	
			break;
			case MotionEvent.ACTION_MOVE:
			break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
					endx = event.getX();//获取触摸事件触摸位置的X坐标 
					endy = event.getY();//获取触摸事件触摸位置的y坐标 
				 int i= ZaldaliaUtil.getDir(startx, starty, endx, endy);
				Log.i("test","endx:"+endx+"--endy:"+endy+"触摸结束"+i);							
			    //判断横向滑动
		        if(i==ZaldaliaUtil.GESTURE_RIGHT){
		        	if(endx-startx>PublicStaticType.touch_len){
			        	Log.i("test","向右滑动了");
			        	// The swipe to authentication is refused with a toast when the token has
			        	// no activation type; the break leaves the switch, so the left-swipe check
			        	// is skipped as well.
			        	if(te.getToken_activity_type()==null||te.getToken_activity_type().equals("")){
			        		ZaldaliaUtil.showToast("令牌没有激活，请激活", 5,TokenDetailActivity.this);
			        		break;
			        	}
						Intent it=new Intent(TokenDetailActivity.this ,AuthenticationMainActivity.class);
						it.putExtra("name", te.getToken_name());
						it.putExtra("_id",te.getToken_id());
						TokenDetailActivity.this.startActivity(it);
						TokenDetailActivity.this.finish();
						TokenDetailActivity.this.overridePendingTransition(R.anim.zoomleftintwo ,R.anim.zoomrightintwo );	
		        	}
				}
		        //判断横向滑动
		        if(i==ZaldaliaUtil.GESTURE_LEFT){
		        	if(Math.abs(endx-startx)>PublicStaticType.touch_len){
			        	Log.i("test","向左滑动了");
						Intent itt = new Intent(TokenDetailActivity.this, SetTokenActivity.class); 
							Bundle bb = new Bundle();
							bb.putString("name", intent.getStringExtra("name"));
							bb.putString("_id", te.getToken_id());
							itt.putExtras(bb);													
							TokenDetailActivity.this.startActivityForResult(itt,0);
							TokenDetailActivity.this.finish();
							TokenDetailActivity.this.overridePendingTransition(R.anim.zoomleftin ,R.anim.zoomrightin);								        		
		        	}
				}		
			break;
		}	
	}	
	
	
	/**
	 * Returns to MainActivity with CLEAR_TOP and the zoom animations, then finishes.
	 */
	public void back(){
		Intent it = new  Intent (TokenDetailActivity.this,MainActivity.class);
		it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(it);
		finish();
		overridePendingTransition(R.anim.zoom_enter , R.anim.zoom_exit);		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK
	            && event.getRepeatCount() == 0) {
	    	back();
	    }
    // Returns true for every back event, including repeats, so the default back handling never
    // runs; only the first press (repeat count 0) navigates. Other keys go to super.
    return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }		
}
