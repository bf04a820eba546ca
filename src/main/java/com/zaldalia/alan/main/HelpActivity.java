/*
 * Shows the help screen: a scrollable general help text, a button that opens a help dialog built
 * from list data loaded at start, and two ways back to the about screen. Cancel returns with a
 * zoom animation, while the back key goes through back(), which clears activities above the about
 * screen.
 */
package com.zaldalia.alan.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zaldalia.alan.util.DataUtils;
import com.zaldalia.alan.util.ZaldaliaUtil;
import com.zaldalia.alan.util.PublicStaticType;

import java.util.List;
import java.util.Map;

public class HelpActivity extends Activity {
	DataUtils du=null;
	ZaldaliaUtil ddu=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help);
		Button help_btn=(Button)findViewById(R.id.help_detail_btn);
		TextView tv_title1=(TextView)findViewById(R.id.help_title);
		PublicStaticType.setTitleHeightWidth(tv_title1, this);
		Button cancel=(Button)findViewById(R.id.help_cancel_btn);
		PublicStaticType.setButtonHeightWidth(cancel, this);
		cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent ttt=new Intent(HelpActivity.this,AboutTokenActivity.class);
				startActivity(ttt);
				finish();
				overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
			}
		});
		du=new DataUtils();//帮助的配置加载器
		ddu=new ZaldaliaUtil(this);
		// Loaded once here and captured by the listener, so every dialog shows the data read at
		// creation.
		final List<Map<String, Object>> datas=du.getHelpAllDetail(this);
		help_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ddu.showAlertHelp(HelpActivity.this, "帮助说明",datas);
			}
		});
		//1、加载文本框里面共用的帮助！
		TextView tv_title=(TextView)findViewById(R.id.help_title_one);
		tv_title.setText(Html.fromHtml(DataUtils.getHelpDetail()));
		// Scrolling inside the view, limited to 15 lines, lets long help text fit the screen.
		tv_title.setMovementMethod(ScrollingMovementMethod.getInstance());
		tv_title.setMaxLines(15);
	}
	   @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK  
                && event.getRepeatCount() == 0) {
			back();
		}
		// Returns false for every key, the back key included after back() has run, so the event is
		// never consumed here.
		return false;
	}
	   /**   
		 * <p>Title: 返回的Activity</p> 
		*/ 
		public void back(){
			Intent it=new Intent(this,AboutTokenActivity.class);
			it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(it);
			finish();
			overridePendingTransition(R.anim.slide_left, R.anim.slide_left);
		}
}
