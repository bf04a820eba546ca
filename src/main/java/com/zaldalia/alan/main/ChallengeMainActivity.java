/*
 * Collects a challenge code for a token and hands it to ReplyPasswordActivity together with the
 * token's name, seed and key dispersal factor taken from the incoming intent. When the "is_two"
 * extra is true, the field is prefilled from the "challenge_text" extra. Cancel returns to
 * AuthenticationMainActivity, the two-dimensional code button opens TwoDimensionalCodeActivity and
 * Back goes to MainActivity, each finishing this screen.
 */
package com.zaldalia.alan.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldalia.alan.util.ZaldaliaUtil;
import com.zaldalia.alan.util.PublicStaticType;

public class ChallengeMainActivity extends Activity{
	private Button ok,cancel;
	private EditText challenge_text ;
	Intent intent ;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Must be stored before initReplyPWMain, which reads it for the prefill and in every
		// button handler.
		intent = getIntent() ;
		initReplyPWMain() ;
	}
	/**
	 * 挑战输入
	 */
	public void initReplyPWMain() {
		setContentView(R.layout.challenge_main);
		ok = (Button) findViewById(R.id.challenge_main_btn_ok);
		PublicStaticType.setButtonHeightWidth(ok, this);
		
		cancel = (Button) findViewById(R.id.challenge_main_btn_cancel);
		PublicStaticType.setButtonHeightWidth(cancel, this);
		
		TextView tv_title = (TextView) findViewById(R.id.challenge_main_title);
		PublicStaticType.setTitleHeightWidth(tv_title, this);
		
		challenge_text = (EditText) findViewById(R.id.challenge_order_nameText);
		boolean is_two = intent.getBooleanExtra("is_two",false);
		if(is_two){
			// If the extra is absent, chall.length() throws and the empty catch swallows it, so no
			// warning appears.
			try {
				String chall = intent.getStringExtra("challenge_text");
				challenge_text.setText(chall);
				// The warning fires from 65 characters up; a 64-character challenge shows none.
				if(chall.length()>64)
					ZaldaliaUtil.showToast("您输入的信息长度大于64，程序已截取前面的64位", 5,ChallengeMainActivity.this);
				
				
			} catch (Exception e) {
			}
		}
		
		//取消
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent2 = new Intent(ChallengeMainActivity.this,AuthenticationMainActivity.class);
				Bundle b = new Bundle();
				// The name bundle goes in first, then all incoming extras are merged over it, so
				// the receiver gets every extra this screen was started with, name included.
				b.putString("name", intent.getExtras().getString("name"));
				intent2.putExtras(b);
				intent2.putExtras(intent.getExtras());
				startActivity(intent2);
				finish();
				overridePendingTransition(R.anim.scale_translate,
						R.anim.my_alpha_action);
			}
		});
		//ok 
		ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String str = challenge_text.getText().toString().trim() ;
				// The text is already trimmed, so whitespace-only input counts as empty and shows
				// the warning dialog instead of moving on.
				if(str!=null && !str.trim().equals("")){
					Intent intent2 = new Intent(ChallengeMainActivity.this,ReplyPasswordActivity.class);
					Bundle b = new Bundle();
					b.putString("name", intent.getExtras().getString("name"));
					b.putString("order", str);
					b.putString("tokenseed", intent.getExtras().getString("tokenseed"));
					b.putString("keyd",intent.getExtras().getString("keyd"));
					intent2.putExtras(b);
					// The challenge travels under the key "order", alongside the seed and key
					// factor forwarded unchanged.
					startActivityForResult(intent2,0);
					finish();
					overridePendingTransition(R.anim.push_up_in,R.anim.push_up_out);
				}
				else
				{
					//提示错误
					ZaldaliaUtil.showCustomMessageOK(ChallengeMainActivity.this, "温馨提示", "挑战码不能为空！");
				}
			}
		});
		Button twocode=(Button)findViewById(R.id.challenge_erweima);
		twocode.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent it=new Intent(ChallengeMainActivity.this,TwoDimensionalCodeActivity.class);
				it.putExtras(intent.getExtras());
				// Sends activity_type 2 along with all incoming extras.
				it.putExtra("activity_type",2);
				startActivity(it);
				finish();
				overridePendingTransition(R.anim.push_up_in,R.anim.push_up_out);
			}
		});
	}
	public void back() {
		Intent it = new Intent(this, MainActivity.class);
		
		it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(it);
		// 左边进
		finish();
		overridePendingTransition(R.anim.zoomleftin, R.anim.zoomrightin);
	}
	
	/**
	 * Consumes every key; only a non-repeated Back press leaves, and it goes to MainActivity
	 * rather than back to the authentication list.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			back();
		}
		return true;
	}
}
