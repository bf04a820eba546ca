/*
 * Shows a response code built from a decrypted token seed, the challenge passed in the intent and
 * the current 30-second time step, and rebuilds it each time the refresh period rolls over.
 * onCreate reads token settings and advertisement image lists from ZaldaliaDB, sets up the views,
 * then starts RefashSysTimeThread. That thread ticks about once a second and posts message codes
 * to the handler: 1 updates the countdown and clock text, 2 rebuilds the code, and 3 rotates the
 * advertisement image. The thread and the handler share countdown, running and the image indexes,
 * and a full wake lock is held from onResume to onPause.
 */
package com.zaldalia.alan.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaldalia.alan.util.DataUtils;
import com.zaldalia.alan.util.Des;
import com.zaldalia.alan.util.ZaldaliaDB;
import com.zaldalia.alan.util.ZaldaliaUtil;
import com.zaldalia.alan.util.PublicStaticType;
import com.zaldalia.alan.util.TokenSetEntity;
import com.zaldalia.alan.util.TokenSoftUpdateEntity;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

/**
 * 响应码
 */
public class ReplyPasswordActivity extends Activity{
	/**
	 * Created in initHandler on the thread that runs onCreate, so the refresh thread's messages 1,
	 * 2 and 3 update views on that thread.
	 */
	Handler handler ;
	Intent intent;
	private ProgressBar reply_bar;
	// 刷新动态口令按钮
	private Button reply_dy;
	// 响应码信息
	private TextView reply_order;
	// 刷新时间
	private TextView reply_refash;
	// 当前时间
	private TextView reply_time;
	// 动态口令确认码
	private TextView reply_password;
	RefashSysTimeThread rtt;
	/**
	 * Seconds left until the next code, decremented by the refresh thread and shown by message 1.
	 */
	int countdown = 0;
	/**
	 * Loop flag for the refresh thread, cleared by the return button and by onDestroy.
	 */
	boolean running = true;
	
	/**
	 * The seed stays empty if decryption throws.
	 */
	String token_seed ="" ,//令牌种子
			challengeCode = "";//挑战码
	
	TokenSetEntity tst = null;
	ZaldaliaDB db = null;
	/**
	 * Offset handed to DataUtils for server time; 0 when the setting is blank or cannot be parsed.
	 */
	long time = 0, diffsecond = 0;
	PowerManager powerManager = null;
	PowerManager.WakeLock wakeLock = null;
	/**
	 * False only when the time-source setting is exactly "0", meaning phone time.
	 */
	boolean is_use_server_time = true;
	/**
	 * Loads a Drawable from a local file path; used for the advertisement images.
	 */
	Html.ImageGetter ig = null;
	
	/**
	 * Comma-separated lists from the stored APK info; local image paths and click-through links
	 * share positions.
	 */
	String[] http_url = null,
			 localhost_url = null,
			 inter_url = null;
	/**
	 * Next local image to show; img_len is the local image count, and 0 turns rotation off.
	 */
	private int img_index = 0;
	private int img_show = 0;// 显示中的图片下标，点击时打开它的链接
	private int img_len = 0;
	ImageView  adv_img = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reply_password);
		// 获取前个页面传递过来的操作CODE，便于下方进行页面初始化工作
		intent = getIntent();
		TextView tv_title = (TextView) findViewById(R.id.reply_password_main_title);
		PublicStaticType.setTitleHeightWidth(tv_title, this);
		
		try {
			String key = intent.getStringExtra("keyd"),
			tseed =  intent.getStringExtra("tokenseed");
			// One "=" is appended to the decrypted text before it is Base64-decoded for the code.
			String t = Des.decrypt(key, tseed,27);
			token_seed = t+ "=";// 令牌种子
		} catch (Exception e2) {
		}
		challengeCode = intent.getStringExtra("order"); // 挑战码
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Acquired in onResume and released in onPause, so it is held only while the page is in
		// front.
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,
				"My Lock");
		
		db = new ZaldaliaDB();
		db.open(this);
		// 获取令牌配置信息
		tst = db.getTokenSet();// 令牌配置信息
		// Closed straight after reading; initImgHttpUrl opens it again for its own read.
		db.close();
		
		ig = new Html.ImageGetter() {  
			          @Override  
			          public Drawable getDrawable(String source) {  
			        	    // If the file is missing, fis stays null and is still handed to
			        	    // createFromStream; any exception there returns whatever drawable was
			        	    // built, possibly null.
			        	    FileInputStream fis = null;
					        try {
					            fis = new FileInputStream(source);
					        } catch (FileNotFoundException e1) {
					            e1.printStackTrace();
					        }  
			        	  Drawable drawable=null;  
			              try{  
			            	  
			               drawable = Drawable.createFromStream( fis, "");   
			               if (fis != null) {
			            	   fis.close();
			               }
			              }catch(Exception e){  
			               return drawable;  	  
			              }  
			              drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());  
			              return drawable;  
			          }
			};
				
		reply_bar = ((ProgressBar) findViewById(R.id.reply_bar));
		// Must run before the refresh thread starts and before the first advertisement image reads
		// localhost_url.
		initHandler();
		initImgHttpUrl();
		// 初始化对时信息
		try {
			if (tst.getToken_server_difftime() == null || tst.getToken_server_difftime().trim().equals("")) {
				diffsecond = 0;
			} else {
				// 对时秒数
				diffsecond = Long.parseLong(tst.getToken_server_difftime());
			}
		} catch (Exception e1) {
			diffsecond = 0;
		}
		
		// 根据服务器时间计算token或者根据手机时间计算
		if (tst.getToken_use_servertime_or_mobiletime().equals("0")) {
			is_use_server_time = false;
			// 弹出提示
			ZaldaliaUtil.showToast("您的设置不是使用服务器校准时间，可能会存在误差",
					5, this);
		}
			reply_dy = (Button) findViewById(R.id.reply_mobile_order_btn);
			PublicStaticType.setBigButtonHeightWidth(reply_dy, this);
			
			reply_order = (TextView) findViewById(R.id.reply_order);
			// 动态口令信息和挑战码
			reply_order.setText(intent.getStringExtra("order"));
			reply_order.setMovementMethod(ScrollingMovementMethod.getInstance()); 
			reply_order.setMaxLines(2);
			reply_refash = (TextView) findViewById(R.id.reply_refash);
			reply_time = (TextView) findViewById(R.id.reply_time);
			reply_password = (TextView) findViewById(R.id.reply_password);
			try {
				// Built from the decoded seed, the challenge and the current time step; an
				// IOException shows error text and a dialog instead.
				reply_password.setText(Html
						.fromHtml("<font color=\"red\">"
								+ ZaldaliaUtil.GetGreChallenge(
										Des.BASE64decode(token_seed),
										challengeCode, getTime())
								+ "</font>"));
				
			} catch (IOException e) {
				reply_password.setText("加载库出错");
				ZaldaliaUtil.showCustomMessageOK(this, "asd", "不支持jni");
			}

			reply_dy.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Stops the thread before leaving; only the "name" extra is carried back to
					// AuthenticationMainActivity.
					running = false;
					rtt.interrupt();
					Intent it = new Intent(ReplyPasswordActivity.this,
							AuthenticationMainActivity.class);
					
					Bundle b = new Bundle();  
					b.putString("name", intent.getExtras().getString("name"));  
					it.putExtras(b); 
				     startActivity(it);  
					finish();
					overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
				}
				
			});
			
			//初始化广告
			
			adv_img = (ImageView)findViewById(R.id.reply_adv_img);
			// Any failure here, such as an empty list or an unreadable file, shows the default
			// image.
			try{
				adv_img.setImageDrawable(ig.getDrawable(localhost_url[img_index]));
			}catch(Exception e){
				adv_img.setImageResource(R.drawable.adv_default);
			}
			
			
			adv_img.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try{
						Intent intent2 = new Intent(Intent.ACTION_VIEW);
						String http_ur = http_url[img_show];
						if(http_url==null || http_url.length==0 || http_ur==null || http_ur.trim().equals("")){
							intent2.setData(Uri.parse("http://www.vendor.example"));
						}else{
							if (http_ur.indexOf("http://") < 0 && http_ur.indexOf("https://") < 0) {
								http_ur = "http://" + http_ur;
							}
							intent2.setData(Uri.parse(http_ur));
						}
						
						startActivity(intent2);

					}catch(Exception e){
						Intent intent2 = new Intent(Intent.ACTION_VIEW);
						intent2.setData(Uri.parse("http://www.vendor.example"));
						startActivity(intent2);
					}
				}
			});
			

			
			String s = "";
			
			if(tst.getToken_use_servertime_or_mobiletime()!=null && tst.getToken_use_servertime_or_mobiletime().equals("0")){
				s = DataUtils.getTime();
			}else{
				s = DataUtils.getTime(diffsecond);
			}
			
			int one_second = 0;
			try{
				// Takes the seconds after the last colon, so "12:00:47" gives 47 and diff = 30 -
				// 17 = 13; a parse failure leaves 0, giving 30. This lines the first refresh up
				// with the next 30-second boundary.
				one_second = Integer.parseInt(s.substring(s.lastIndexOf(":")+1,s.length()));
			}catch(Exception e){
			}
			int diff = 30 - (one_second%30);
			reply_bar.setMax(diff);
			countdown = diff;
			rtt = new RefashSysTimeThread();
			//显示当前时间
			rtt.start();
		
	}
	
	/**
	 * Splits each list on commas only when the first comma is past index 0; otherwise the whole
	 * string is one entry. img_len comes only from the local path list.
	 */
	public void initImgHttpUrl(){
		db.open(this);
		TokenSoftUpdateEntity tst = db.getApkInfo();
		db.close();
		if(tst!=null && tst.getImg_localhost_url()!=null && !tst.getImg_localhost_url().equals("")){
			if(tst.getImg_localhost_url().indexOf(",")>0){
			   localhost_url = tst.getImg_localhost_url().split(",");
			}else{
				localhost_url = new String[]{tst.getImg_localhost_url()};
			}
			img_len = localhost_url.length;
		}
		
		if(tst!=null && tst.getImg_http_url()!=null && !tst.getImg_http_url().equals("")){
			if(tst.getImg_http_url().indexOf(",")>0){
			   http_url = tst.getImg_http_url().split(",");
			}else{
				http_url = new String[]{tst.getImg_http_url()};
			}
		}
		
		if(tst!=null && tst.getImg_intner_url()!=null && !tst.getImg_intner_url().equals("")){
			if(tst.getImg_intner_url().indexOf(",")>0){
			   inter_url = tst.getImg_intner_url().split(",");
			}else{
				inter_url = new String[]{tst.getImg_intner_url()};
			}
		}
		
	}

	public void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Code 1 runs every tick; code 2 resets the bar to the refresh period and rebuilds
				// the code.
				if (msg.what == 1) {
					reply_refash.setText("密码将在" + countdown + "秒后更新");
					
					if(tst.getToken_use_servertime_or_mobiletime()!=null && tst.getToken_use_servertime_or_mobiletime().equals("0")){
					reply_time.setText("手机时间：  "
							+ DataUtils.getTime());
					}else{
						reply_time.setText("服务器时间：  "
								+ DataUtils.getTime(diffsecond));
					}
				} else if (msg.what == 2) {
					reply_bar.setMax(tst.getToken_reflash_time());
					try {
						reply_password
								.setText(Html
										.fromHtml("<font color=\"red\">"
												+ ZaldaliaUtil
														.GetGreChallenge(
																Des.BASE64decode(token_seed),
																challengeCode,
																getTime())
												+ "</font>"));
					} catch (IOException e) {
						reply_password.setText("加载库出错");
						ZaldaliaUtil.showCustomMessageOK(
								ReplyPasswordActivity.this, "asd", "不支持jni");
					}

				}

				
				if(msg.what == 3){
					try{
					   // Wraps the index past the end; it advances only when there is more than
					   // one image, so a single image is shown again. On failure the default image
					   // is shown and the index still advances and wraps.
					   if(img_index > img_len-1){
						   img_index = 0;
					   }
					   img_show = img_index;
					Drawable df = ig.getDrawable(localhost_url[img_index]);
					adv_img.setImageDrawable(df);
					  if(localhost_url.length>1)
						img_index ++ ;
					}catch(Exception e){
						adv_img.setImageResource(R.drawable.adv_default);
						if(localhost_url.length>1)
							img_index ++ ;
						if(img_index > localhost_url.length-1){
							img_index = 0;
						}
					}
				}

			}
		};
	}
	
	/**
	 * Counts 30-second steps since the epoch; for example 1,000,000,000,000 ms / 1000 / 30 =
	 * 33,333,333. The server path lets DataUtils apply diffsecond.
	 */
	public long getTime(){
		java.util.Date date ;
		long s;
		if(is_use_server_time){
			s = DataUtils.getServerTimeLongType(diffsecond)/1000/30;
		}else{
			date  = new Date();
			s = date.getTime()/1000/30;
		}
		return s;
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event) {  
        // Only the first press of a held back key navigates, and all incoming extras are passed
        // back.
        if(keyCode==KeyEvent.KEYCODE_BACK&&event.getRepeatCount()==0){  
        	Intent it = new Intent(this,AuthenticationMainActivity.class);
        	it.putExtras(intent.getExtras());
    		startActivity(it);
    		finish();
    		overridePendingTransition(R.anim.zoomleftin, R.anim.zoomrightin);
        }  
		return false;  
            
    } 
	
	@Override
	protected void onResume() {
		super.onResume();
		wakeLock.acquire();
	}

	@Override
	protected void onPause() {
		super.onPause();
		wakeLock.release();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 返回键或旋转屏幕销毁页面时停止刷新线程
		running = false;
		rtt.interrupt();
	}
	

	/**
	 * 更新动态口令
	 * 
	 */
	class RefashSysTimeThread extends Thread {

		int progress = 0;

		@Override
		public void run() {
			while (running) {
				handler.sendEmptyMessage(1);
				try {
					// An interrupt is printed and the loop goes on to test running again.
					Thread.sleep(995);
				} catch (InterruptedException e) {

					e.printStackTrace();
				}
				countdown--;
				progress++;
				if (countdown == 0) {
					// Recomputed from the clock. With server time off, period 30 and
					// 1,000,000,045,000 ms, 1,000,000,045 % 30 = 25, so the countdown becomes 5.
					countdown = tst.getToken_reflash_time()-(int)((new Date().getTime()+(is_use_server_time?diffsecond:0))/1000%tst.getToken_reflash_time());//按时钟重算，995毫秒的节拍会走快
					progress = 0;
					handler.sendEmptyMessage(2);
				}
				
				if(img_len!=0){
					// Rotates when the countdown is a multiple of img_len; with 3 images that is
					// every third tick.
					int img_i = countdown%img_len ;
					if(img_i == 0){
						handler.sendEmptyMessage(3);
					}
				}
				
				// progress counts ticks since the last code refresh and is reset to 0 when the
				// code is rebuilt.
				reply_bar.setProgress(progress);
			}
		}

	}


}
