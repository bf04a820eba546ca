/*
 * Lets the user rename a token. The current name arrives in the launching intent's extras, is
 * shown for editing, and is used to look up the token's id in ZaldaliaDB. OK validates the new
 * name, checks that no other token uses it, asks for confirmation and writes it. Every exit goes
 * through back, which reopens SetTokenActivity with the resulting name and the incoming _id, then
 * finishes this screen. The database is opened and closed around each single query.
 */
package com.zaldalia.alan.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldalia.alan.util.ZaldaliaDB;
import com.zaldalia.alan.util.ZaldaliaUtil;
import com.zaldalia.alan.util.PublicStaticType;
import com.zaldalia.alan.util.TokenEntity;

public class UpdateTokenNameActivity extends Activity{
	private Button ok_btn;
	private Button cancel_btn;
	Intent intent;
	private EditText token_nameText;
	/**
	 * Filled in onCreate from the lookup by the starting name; the rename update targets this id,
	 * not the name.
	 */
	private String id="";//token的ID
	private String name="";//token的昵称
	private String str_name="";//输入框里的昵称
	ZaldaliaDB ddb=null;
	/**
	 * Holds whichever confirmation dialog is showing, so that dialog's own OK listener can dismiss
	 * it.
	 */
	Dialog d=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.update_token_name_view);
		ddb = new ZaldaliaDB();
		intent=getIntent();
		TextView tv_title=(TextView) findViewById(R.id.update_name_main_title);
		PublicStaticType.setTitleHeightWidth(tv_title, this);
		ok_btn=(Button) findViewById(R.id.update_name_ok_btn);
		PublicStaticType.setButtonHeightWidth(ok_btn, this);
		cancel_btn=(Button) findViewById(R.id.update_name_cancel_btn);
		PublicStaticType.setButtonHeightWidth(cancel_btn, this);
		
		token_nameText=(EditText) findViewById(R.id.update_name_nameText);
		// Requires the launching intent to carry extras with a name entry.
		token_nameText.setText(intent.getExtras().getString("name"));
		name=intent.getExtras().getString("name");
		
		ddb.open(UpdateTokenNameActivity.this);
		TokenEntity id_t=new TokenEntity();
		id_t.setToken_name(name);
		// The entity is filled by name only; the returned entity supplies the id.
		id_t=ddb.fromTokenNameOrID(id_t);
		ddb.close();
		id=id_t.getToken_id();
		str_name=token_nameText.getText().toString();
		
		
		ok_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Reread on each press so the confirm listener below sees the text as it was when
				// OK was pressed.
				str_name=token_nameText.getText().toString();
				// Rejects blank text, a space anywhere and more than 20 characters; for example
				// "my token" fails on its space even though trimming leaves it non-empty.
				if(str_name==null||
						str_name.trim().equals("")||
						str_name.indexOf(" ")>=0||
						str_name.length()>20){
					ZaldaliaUtil.showCustomMessageOK(UpdateTokenNameActivity.this, "温馨提示", "令牌昵称不能为空且不能包含空格(最大长度为20)！");
				}else{
					// An unchanged name skips the database entirely; confirming returns with the
					// original name.
					if(str_name.equals(name)){
						d=ZaldaliaUtil.showCustomMessageOkAndCancel(UpdateTokenNameActivity.this, "温馨提示", "令牌昵称没有变，是否放弃修改？",new View.OnClickListener() {	
							public void onClick(View arg0) {
								d.dismiss();
								back(intent.getExtras().getString("name"));
							}
						});
						d.show();
					}else{
						ddb.open(UpdateTokenNameActivity.this);
						TokenEntity te=new TokenEntity();
						te.setToken_name(str_name);
						te=ddb.fromTokenNameOrID(te);
						ddb.close();
						// A null result means no token already has this name, so the rename may
						// proceed; otherwise the user is asked to pick another.
						if(te==null){
							d=ZaldaliaUtil.showCustomMessageOkAndCancel(UpdateTokenNameActivity.this, "温馨提示", "您确定使用该名称吗？",new View.OnClickListener() {	
								public void onClick(View v) {
									ddb.open(UpdateTokenNameActivity.this);
									TokenEntity tet=new TokenEntity();
									tet.setToken_id(id);
									tet.setToken_name(str_name);
									// Only a result above 0 counts as success and returns with
									// the new name. The dialog closes either way.
									int result=ddb.updateTokenName(tet);
									Log.i("test", "修改名称返回的数字："+result);
									ddb.close();
									if(result>0){
										ZaldaliaUtil.showToast("修改名称成功！", 5, UpdateTokenNameActivity.this);
										back(str_name);
									}
									d.dismiss();
								}
							});
							d.show();
						}else{
							ZaldaliaUtil.showCustomMessageOK(UpdateTokenNameActivity.this, "温馨提示", "令牌昵称已存在，请换另外一个！");
						}
					}
				}
			}
		});
		cancel_btn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				back(intent.getExtras().getString("name"));
			}
		});
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a held back key navigates, and returning true for every key
		// keeps the default handling from running as well.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			back(intent.getExtras().getString("name"));
		}
		return true;
	}
	
	/**
	 * Opens SetTokenActivity rather than returning a result, passing the name to show and the _id
	 * received at start; this activity then finishes and plays the slide transition.
	 */
	public void back(String token_name){
		Intent itt=new Intent(UpdateTokenNameActivity.this,SetTokenActivity.class);
		Bundle bb=new Bundle();
		bb.putString("name", token_name);
		bb.putString("_id", intent.getStringExtra("_id"));
		itt.putExtras(bb);
		startActivityForResult(itt,0);
		finish();
		overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
	}
}
