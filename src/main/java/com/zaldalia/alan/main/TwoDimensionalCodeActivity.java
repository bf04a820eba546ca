/*
 * Runs a camera barcode scan and hands the result to one of three screens, chosen by the integer
 * activity_type extra. The camera opens once the preview surface exists: at once in onResume if it
 * already does, otherwise from surfaceCreated. A CaptureActivityHandler then delivers decoded
 * results to handleDecode. For types below 2, the scanned text is decrypted and checked against
 * its trailing hash before serial, service and activation fields are taken from it; type 2
 * forwards the raw text as a challenge. The back button, camera errors and failed decodes all end
 * in CodeTwo, which starts the target screen and finishes this one.
 */
package com.zaldalia.alan.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.zaldalia.alan.main.twocode.camera.CameraManager;
import com.zaldalia.alan.main.twocode.decode.CaptureActivityHandler;
import com.zaldalia.alan.main.twocode.decode.InactivityTimer;
import com.zaldalia.alan.main.twocode.view.ViewfinderView;
import com.zaldalia.alan.util.CryptUtils;
import com.zaldalia.alan.util.DES3Utils;
import com.zaldalia.alan.util.ZaldaliaUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.IOException;
import java.util.Vector;

public class TwoDimensionalCodeActivity extends Activity implements SurfaceHolder.Callback{
	
	private CaptureActivityHandler handler;
	private ViewfinderView viewfinderView;
	/**
	 * Set in surfaceCreated and cleared in surfaceDestroyed, so onResume knows whether to open the
	 * camera now or wait for the callback.
	 */
	private boolean hasSurface;
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	private InactivityTimer inactivityTimer;
	private MediaPlayer mediaPlayer;
	private boolean playBeep;
	private boolean vibrate;
	Intent itt=null;
	/**
	 * Chooses the decode branch in handleDecode and the target screen in CodeTwo; it is 0 when the
	 * extra is absent.
	 */
	private int activity_type=0;
	/**
	 * Forwarded to the next screen as two_code_success.
	 */
	private boolean is_success=false;
	private Dialog d=null;
	/**
	 * Fields from the last parse. The failure dialog still passes them to CodeTwo, so they may be
	 * empty or partly filled when a later check fails.
	 */
	private String sn="";
	private String sc="";
	private String ac="";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.two_dimensional_code);
		// Must run before the CameraManager.get() calls in onResume and onPause.
		CameraManager.init(getApplication());
		itt=getIntent();
		activity_type=itt.getIntExtra("activity_type",0);
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);
		Button back=(Button)findViewById(R.id.twocode_back);
		back.setOnClickListener(new View.OnClickListener(){		
			public void onClick(View v){	
				CodeTwo("","","");
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (hasSurface) {
			initCamera(surfaceHolder);
		} else {
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		// Reset on each resume and passed to the handler when initCamera creates one.
		decodeFormats = null;
		characterSet = null;
		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		// The beep plays only in normal ringer mode; vibration stays enabled either way.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		initBeepSound();
		vibrate = true;

	}
	@Override
	protected void onPause() {
		super.onPause();
		// Stops the decode handler before the camera driver closes, and nulls it so the next
		// initCamera builds a new one.
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		CameraManager.get().closeDriver();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	protected void onDestroy() {
		inactivityTimer.shutdown();
		super.onDestroy();
	}	

	/**
	 * An IOException or RuntimeException from openDriver shows the same dialog, whose OK leaves
	 * through CodeTwo with empty fields. On success, a handler is created only if none exists.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			CameraManager.get().openDriver(surfaceHolder);
		} catch (IOException ioe) {
			d=ZaldaliaUtil.showCustomMessageOK(this, "温馨提示", "打开摄像头出错，无法连接或您的摄像头正在使用",new View.OnClickListener(){
				public void onClick(View v) {
					d.dismiss();
					CodeTwo("","","");				
				}
			});
			d.show();
			return;
		} catch (RuntimeException e) {
			d=ZaldaliaUtil.showCustomMessageOK(this, "温馨提示", "打开摄像头出错，无法连接或您的摄像头正在使用",new View.OnClickListener(){
				public void onClick(View v) {
					d.dismiss();
					CodeTwo("","","");					
				}
				
			});
			d.show();
			return;
		}
		if (handler == null) {
			handler = new CaptureActivityHandler(this, decodeFormats,
					characterSet);
		}
	}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		
	}
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Guards against opening the camera twice if surfaceCreated fires again.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	public Handler getHandler() {
		return handler;
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();
	}

	public void handleDecode(Result result, Bitmap barcode) {
		inactivityTimer.onActivity();
		viewfinderView.drawResultBitmap(barcode);
		playBeepSoundAndVibrate();
		Toast.makeText(this, "扫描成功，正在解析...",
				Toast.LENGTH_LONG).show();
		//授权码
		if(activity_type<2){
			try{
				// Equal first and last comma positions mean zero or one comma. With none, strs[1]
				// throws and the outer catch shows the failure dialog.
				if(result.getText().indexOf(",")==result.getText().lastIndexOf(",")){ 				
					String[] strs=result.getText().split(",");
					String macInfo=strs[1];
					// The payload must be exactly 112 characters and the hash exactly 32.
					if(macInfo.length()==32&&strs[0].length()==112){
						//由校验码派生密钥后解密
						long l=Long.parseLong(macInfo.substring(0,8),16)^Long.parseLong(macInfo.substring(24,32),16);
						String key= Long.toBinaryString(l);
						String info_m=strs[0];
						String info=DES3Utils.decryptMode(key,info_m);
						// The decrypted text must begin with the expected prefix at index 0.
						if(info.indexOf("zaldalia:")==0){ 	
							// The whole decrypted text is hashed with encryptToMD5 and compared
							// with equals, so letter case must match the scanned hash.
							String mi=CryptUtils.encryptToMD5(info);
							boolean no_change=mi.equals(macInfo);
							if(no_change){
								// The text after the first colon must split into exactly three
								// fields, and sn must parse as a long. With any other count,
								// is_success is left unchanged.
								String[] tokeninfo=info.substring(info.indexOf(":")+1, info.length()).split(",");
								if((tokeninfo.length)==3){
									try{
										sn=tokeninfo[0];
										sc=tokeninfo[1];
										ac=tokeninfo[2];
										Long.parseLong(sn);
										Log.i("test", "二维码令牌信息已解析");
										is_success = true;
									}catch (Exception e) {
										is_success = false;
									}
								}
							}else{
								is_success = false;
							}
						}else{
							is_success = false;
						}
					}else{
						is_success = false;
					}
				}else{
					is_success = false;
				}
				if(is_success){
					Toast.makeText(this, "二维码解码成功", Toast.LENGTH_LONG).show();
					CodeTwo(sn,sc,ac);
				}else{
					Toast.makeText(this, "二维码解码失败，不符合规则，请选择有效的令牌二维码", Toast.LENGTH_LONG).show();
					d=ZaldaliaUtil.showCustomMessageOK(this, "温馨提示", "二维码解码失败，不符合规则，请选择有效的令牌二维码",new View.OnClickListener(){
						public void onClick(View v) {
							d.dismiss();
							CodeTwo(sn,sc,ac);				
						}
					});
					d.show();
				}
			}catch (Exception e) {
					d=ZaldaliaUtil.showCustomMessageOK(this, "温馨提示", "二维码解码失败，不符合规则，请选择有效的令牌二维码",new View.OnClickListener(){
						public void onClick(View v) {
							d.dismiss();
							CodeTwo(sn,sc,ac);				
						}
					});
					d.show();
			}
		}
			
		// In challenge mode no checks are made; the raw text goes to CodeTwo as sn.
		if(activity_type==2){//挑战码
			CodeTwo(result.getText(),"","");
		}
	}
	/**
	 * Picks the screen for activity_type 0, 1 or 2 and copies every extra of the launching intent.
	 * It then sets sn, sc and ac, marks is_two, and adds the decode outcome; for type 2 the text
	 * also goes into challenge_text.
	 */
	public void CodeTwo(String sn,String sc,String ac){
		Intent it=null;
		if(activity_type==0){
			 it = new Intent(this, HandActivityTokenMain.class);//手动激活
		}
		if(activity_type==1){
			 it = new Intent(this, OnLineMultiplexActivityTokenActivity.class);//在线复用激活
		}
		if(activity_type==2){
			 it = new Intent(this, ChallengeMainActivity.class);//挑战码
			 it.putExtra("challenge_text", sn);
		}
		it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		it.putExtras(itt.getExtras());
		it.putExtra("sn", sn);
		it.putExtra("sc", sc);
		it.putExtra("ac", ac);
		it.putExtra("is_two", true);
		it.putExtra("two_code_success", is_success);
		
		startActivity(it);	
		finish();
	}
	
	private void initBeepSound() {
		// The player is built only when beeping is allowed and none exists; onPause releases it,
		// so each resume can rebuild it.
		if (playBeep && mediaPlayer == null) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);
			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.beep);
			try {
				// The source is a slice of the raw resource's descriptor. On an IOException the
				// player is released and nulled, so playBeepSoundAndVibrate skips the sound.
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
	}
	/**
	 * Vibration length in milliseconds.
	 */
	private static final long VIBRATE_DURATION = 200L;
	private void playBeepSoundAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}
	
	/**
	 * When the beep has finished playing, rewind to queue up another one.
	 */
	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			mp.seekTo(0);
		}
	};
	/**
	 * Fraction of full volume, applied to both channels in initBeepSound.
	 */
	private static final float BEEP_VOLUME = 0.10f;


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
	            && event.getRepeatCount() == 0) {
			CodeTwo("","","");	
		}
		// Returns false for every key. The first back press (repeat count 0) leaves through
		// CodeTwo with empty fields.
		return false;
	}
}
