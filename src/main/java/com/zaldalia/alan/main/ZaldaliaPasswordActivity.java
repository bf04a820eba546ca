/*
 * Displays a time-based one-time password and keeps it current. onCreate decrypts a seed from the
 * Intent, loads token settings and ad image paths from the local database, shows the first
 * password, and starts a background thread. That thread ticks about once a second and posts
 * messages to a main-thread Handler: 1 updates the countdown and clock text, 2 recomputes the
 * password when the countdown reaches zero, and 3 rotates the ad image. The countdown, image
 * indexes, running flag and time offset are fields shared by the thread and the handler. A wake
 * lock is held between onResume and onPause, and back() stops the thread before returning to the
 * authentication screen.
 */
package com.zaldalia.alan.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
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

public class ZaldaliaPasswordActivity extends Activity {
	
	
	
	 
		public static long tick_millis=995;
		/**
		 * Static, so the period loaded from settings in onCreate is shared by every instance of
		 * this activity.
		 */
		public static int refresh_seconds=30;
		
		
			private TextView password; 

			private Button  dynamic_btn ;
		
		
		
		private ProgressBar bar; 
		
		private boolean running=true;
		
		private TextView refash_pw;
		private TextView time_text;
		/**
		 * Seconds left until the next password: decremented by the thread, shown by the handler,
		 * and reset in onCreate and at each rollover.
		 */
		int countdown=refresh_seconds;
		
		String token_seed="";
		
		TokenSetEntity tst=null;
		
		ZaldaliaDB db=null;
		
		Intent it;
		
		long time=0;
		
		PowerManager powerManager=null;
		PowerManager.WakeLock wakeLock=null;
		
		ProgressBarThread pb=null;//更新进度
		
		Handler handler=null;
		
		long diffsecond;//时间差
		
		boolean is_use_server_time=true;//指明是否使用服务器时间 ，还是使用本机器时间

		
		ImageView adv_img=null;//广告图片
		Html.ImageGetter ig=null;//从本地路径加载广告图片
		String []http_url=null;//点击图片跳转到的http路径集合
		String [] localhost_url=null;//本地图片存放路径的集合
		String [] inter_url=null;//网络图片存放路径的集合
		private int img_index=0;//图片下标
		private int img_show=0;//显示中的图片下标，点击时打开它的链接
		
		private int img_len=0;//图片长度
		@Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        
	        setContentView(R.layout.dynamic_password);
	        it=getIntent();
	        
	        
	        // Treats source as a local file path; if decoding throws, whatever drawable exists so
	        // far is returned, and callers wrap each call in try and fall back to the default
	        // image.
	        ig = new Html.ImageGetter() {  
	            @Override  
	            public Drawable getDrawable(String source) {  
	             FileInputStream fis=null;
	             try  
	             {  
	            fis=new FileInputStream(source);
	            
	       
	             }  
	             catch (FileNotFoundException e) {  
	              e.printStackTrace();  
	             }  
	             
	             Drawable drawable = null;  
		            try  
		            {  
		             
		             drawable =Drawable.createFromStream(fis, "");
		             if (fis!=null) {
		            	 fis.close();
		             }
		            }  
		            catch (Exception e) {  
		             return drawable;  
		            }  
		              
		            drawable.setBounds(0, 0,  
		              drawable.getIntrinsicWidth(),  
		              drawable.getIntrinsicHeight());  
		             
	             
	             
	             
	             return drawable;  
	          
	          
	            }  
	           };  

	        
	try {
	        	
	  String keyd=it.getStringExtra("keyd");
	  // Appends "=" to the decrypted seed; any exception is swallowed, leaving token_seed empty.
	  token_seed=Des.decrypt(keyd,it.getStringExtra("tokenseed"), 27)+"=";
	        	
	        	
	        }
	        catch (Exception e) {
	        }
	        
	        db=new ZaldaliaDB();
			 db.open(this);
			 
			 tst=db.getTokenSet();
			
			 db.close();
			 
			 
			 // Runs after db is created, because it reopens the same database to read image paths.
			 this.initImgHttpUrl();
			 
			 
			 TextView tv_title=(TextView)findViewById(R.id.dynamic_password_main_title);
			
			 PublicStaticType.setTitleHeightWidth(tv_title,ZaldaliaPasswordActivity.this);
			 adv_img=(ImageView)findViewById(R.id.zaldalia_adv_img);
				
			// The first local image is shown only when paths exist; otherwise the layout's own
			// image stays.
			if (localhost_url!=null&&localhost_url.length!=0) {
				try {
					adv_img.setImageDrawable(ig.getDrawable(localhost_url[img_index]));
				} catch (Exception e) {
					adv_img.setImageResource(R.drawable.adv_default);
				}
			
			}
				
			

				
				
			 adv_img.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					try {
						Intent intent4 = new Intent(Intent.ACTION_VIEW);
						// Uses the index of the image on screen; if http_url is null or too short,
						// indexing throws and the catch opens the fixed default site.
						String  http_ur=http_url[img_show];
						
						if (http_url==null||http_url.length==0 || http_ur==null||http_ur.trim().equals("")) {
							//跳转到案例网站
							intent4.setData(Uri.parse("http://www.vendor-site.example"));
						}
						else {
							 if (http_ur.indexOf("http://")<0&&http_ur.indexOf("https://")<0) {
								 http_ur="http://"+http_ur;
							}
							
							 
							 intent4.setData(Uri.parse(http_ur));
						}
						
						Log.i("test","http_url[img_index]:"+http_ur);
						startActivity(intent4);
					} catch (Exception e) {
						//跳转到案例网站
						Intent intent4 = new Intent(Intent.ACTION_VIEW);
						intent4.setData(Uri.parse("http://www.vendor-site.example"));
						startActivity(intent4);
					}
					
				}
			});
			 
			
		powerManager=(PowerManager)getSystemService(POWER_SERVICE);//获取系统服务POWER_SERVICE，返回一个PowerManager对象
		wakeLock=powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");//得到一个WakeLock对象
		
		
		//判断是否是使用将服务器的时间认为是标准时间
		
		if (tst.getToken_use_servertime_or_mobiletime().equals("0")) {
			is_use_server_time=false;
			ZaldaliaUtil.showToast("您的设置不是使用服务器校准时间，可能会存在误差", 5, this);
			
			
		}
		
		
		//设置令牌刷新秒数
		refresh_seconds=tst.getToken_reflash_time();
		
	        bar = (ProgressBar) findViewById(R.id.dynamic_bar); 
	        // Provisional; replaced below by the seconds left in the current window, and reset to
	        // refresh_seconds at each rollover.
	        bar.setMax(refresh_seconds); 
	        
		  password=(TextView)findViewById(R.id.dynamic_password); 
		//时间差
		try {
			// A missing, blank or non-numeric offset all become 0.
			if (tst.getToken_server_difftime()==null||tst.getToken_server_difftime().trim().equals("")) {
				diffsecond=0L;
			}
			else {
				diffsecond=Long.parseLong(tst.getToken_server_difftime());
			}
		} catch (Exception e) {
			diffsecond=0L;
		}
		try {
			 password.setText(Html.fromHtml("<font color=\"red\">"+ZaldaliaUtil.GetGreDynamic(Des.BASE64decode(token_seed),getTime())+"</font>"));
		} catch (IOException e) {
			 password.setText("加载库出错");
			ZaldaliaUtil.showCustomMessageOK(this,"asd","不支持jni");
		}
		
		
		  refash_pw=(TextView)findViewById(R.id.dynamic_refash); 
		  time_text=(TextView)findViewById(R.id.dynamic_time); 
		  
		  
		  dynamic_btn=(Button)findViewById(R.id.dynamic_password_btn_add); 
		  
			 PublicStaticType.setBigButtonHeightWidth(dynamic_btn,this);
		  dynamic_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				back();
			}
		});
		  
		  
		 
		  //获取当前秒数
		  
		  
		  String now_time="";
		  if(tst.getToken_use_servertime_or_mobiletime()!=null&&tst.getToken_use_servertime_or_mobiletime().equals("0")) {
			  now_time=DataUtils.getTime();
		  }
		  else {
			  now_time=DataUtils.getTime(diffsecond);
		  }
		  
		  
		  
		  // Reads the text after the last colon as seconds, e.g. a time ending ":47" gives 47.
		  int second=Integer.parseInt(now_time.substring(now_time.lastIndexOf(":")+1, now_time.length()));
		  
		  // Seconds to the next 30-second boundary: 47 % 30 = 17, so 30 - 17 = 13; at second 0 it
		  // is a full 30, so the first cycle ends on the boundary.
		  int one_second=30-second%30;
		 
		  bar.setMax(one_second); 
		  countdown=one_second;

	
	
	
	handler=new Handler()  { 
	    @Override
	    public void handleMessage(Message msg)  { 
	         
	        if (msg.what == 1)  { 
	        	refash_pw.setText("密码将在"+countdown+"秒后更新");
	        	if(tst.getToken_use_servertime_or_mobiletime()!=null&&tst.getToken_use_servertime_or_mobiletime().equals("0")) 
	        		//手机时间
	        		time_text.setText("手机时间：  "+DataUtils.getTime()) ;
	        	else
	        		//令牌时间
	        		time_text.setText("令牌时间：  "+DataUtils.getTime(diffsecond)) ;
	        	
	        	
	        } 
	        if (msg.what == 2)  { 
	        	 
	        	try {
	        		// Resets the bar's max because the first cycle used the shorter remainder.
	        		refresh_seconds=tst.getToken_reflash_time();
	        		 bar.setMax(refresh_seconds); 
	        		 //更换
	        		 password.setText(Html.fromHtml("<font color=\"red\">"+ZaldaliaUtil.GetGreDynamic(Des.BASE64decode(token_seed),getTime())+"</font>"));
				} catch (IOException e) {
					 password.setText("加载库出错");
					ZaldaliaUtil.showCustomMessageOK(ZaldaliaPasswordActivity.this,"asd","不支持jni");
				}
	        	
	        } 
	        //循环显示图片
	        if (msg.what == 3)  { 
	        	
	        
	        	try {
					if (img_index>img_len-1) {
						img_index=0;
					}
					img_show=img_index;
					
					adv_img.setImageDrawable(ig.getDrawable(localhost_url[img_index]));
					// With one image the index stays 0, so the same image is redrawn.
					if (localhost_url.length>1) {
						img_index++;
					}
					
				} catch (Exception e) {
					
					adv_img.setImageResource(R.drawable.adv_default);
					// A failed load still advances and wraps the index, so one bad file does not
					// stall the rotation.
					if (localhost_url.length>1) {
					img_index++;
					}
					if (img_index>localhost_url.length-1) {
						img_index=0;
					}
					
				}
	        	
	        	
	        } 
	        
	    } 
	}; 
	
	pb =new ProgressBarThread();
	pb.start();
	
	
	
	
	}
	
	
	/**
	 * Each setting is a comma-separated list; a string with a comma after its first character is
	 * split, otherwise it becomes a one-element array, e.g. "a.png,b.png" gives two entries. Null
	 * or empty values leave the array null. The local tst shadows the field of the same name.
	 */
	public void initImgHttpUrl() {
		//获得手机本地图片的路径
		db.open(this);
		TokenSoftUpdateEntity tst=db.getApkInfo();
		
		db.close();
		if (tst!=null) {
			Log.i("test", "本地图片的路径："+tst.getImg_localhost_url()) ;
			Log.i("test", "图片链接地址："+tst.getImg_http_url()) ;
			Log.i("test", "图片网络地址："+tst.getImg_intner_url()) ;
		}
		
		
		if(tst!=null&&tst.getImg_localhost_url()!=null&&!tst.getImg_localhost_url().equals("")) {
			if (tst.getImg_localhost_url().indexOf(",")>0) {
				localhost_url=tst.getImg_localhost_url().split(",");
			}
			else {
				localhost_url=new String[]{tst.getImg_localhost_url()};
			}
			// Only local paths set img_len, so rotation depends on them alone.
			img_len=localhost_url.length;
		}
		
		if(tst!=null&&tst.getImg_http_url()!=null&&!tst.getImg_http_url().equals("")) {
			if (tst.getImg_http_url().indexOf(",")>0) {
				http_url=tst.getImg_http_url().split(",");
			}
			else {
				http_url=new String[]{tst.getImg_http_url()};
			}
		}
		
		
		if(tst!=null&&tst.getImg_intner_url()!=null&&!tst.getImg_intner_url().equals("")) {
			if (tst.getImg_intner_url().indexOf(",")>0) {
				inter_url=tst.getImg_intner_url().split(",");
			}
			else {
				inter_url=new String[]{tst.getImg_intner_url()};
			}
		}
		
		
	}
	/**
	 * Counts 30-second windows since the epoch: 90,000 ms gives 90 s and 90 / 30 = 3. The counter
	 * changes every 30 seconds whatever refresh_seconds is.
	 */
	public long getTime() {
		 long time=0;
		
		 if (is_use_server_time) {
			 //使用服务器时间
			 time=DataUtils.getServerTimeLongType(diffsecond)/1000/30;
			 
		}
		 else {
			 //使用终端时间
			 Date date=new Date();
			time=date.getTime()/1000/30;
			
		}
		return time;
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		   if (    keyCode == KeyEvent.KEYCODE_BACK
	                && event.getRepeatCount() == 0) {  
		   back();
	      
	    }
		   
		   // Every key event is consumed; only a first press of Back acts.
		   return true; 
	}
	
	public void back() {
		// Interrupting cuts the current sleep short; the loop finishes that pass and exits when it
		// rechecks running.
		if (pb!=null&&pb.isAlive()) {
			running=false;
			pb.interrupt();
		}
		Intent it=new Intent(this,AuthenticationMainActivity.class);
		
		Bundle bd=new Bundle();
		  // Carries the name from the calling Intent to the next screen.
		  bd.putString("name", this.it.getStringExtra("name"));
		  it.putExtras(bd);
		startActivity(it);
		finish();
		overridePendingTransition(R.anim.zoomleftin, R.anim.zoomrightin);
	}
	
  class ProgressBarThread extends Thread { 
      int progress=0;
       @Override 
       public void run() { 
       
    	  while(    running) { 
                //发送消息 
                handler.sendEmptyMessage(1); 
               try { 
                        sleep(tick_millis); //线程暂停，单位毫秒 
                } catch (InterruptedException e) { 
                        e.printStackTrace(); 
               } 
                        countdown--; 
                        progress++;
                        // Example: with refresh_seconds 30 and a corrected clock of 1,000 s, 1000
                        // % 30 = 10, so countdown becomes 20.
                        if (countdown==0) {
									countdown=refresh_seconds-(int)((new Date().getTime()+(is_use_server_time?diffsecond:0))/1000%refresh_seconds);//按时钟重算，995毫秒的节拍会走快
									handler.sendEmptyMessage(2);
									progress=0;
							}      
						bar.setProgress(progress); 
						if (img_len==0) {
							continue;
						}
						
					// Requests an image change when the countdown is a multiple of the image
					// count: with 3 images at 27, 24, 21 and so on, so each image stays up 3
					// ticks.
					int img_i=countdown%img_len;
					if (img_i==0) {
						handler.sendEmptyMessage(3);
						
					}

        } 
        
        
        
         } 
 } 
 
	@Override
	protected void onResume() {
		
		super.onResume();
		// Paired with the release in onPause, so the lock is held only while the screen is in the
		// foreground.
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
		//不经back()销毁（如旋转屏幕）时也停止进度线程
		running=false;
		pb.interrupt();
	}

}
