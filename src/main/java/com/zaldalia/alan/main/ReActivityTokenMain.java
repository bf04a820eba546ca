/*
 * Lets the user rename a stored token and then pick how to reactivate it, switching between two
 * screens inside one activity. onCreate loads the token row named by the "name" extra from
 * ZaldaliaDB into tet, and a Handler swaps layouts: message 0 shows the rename form and message 1
 * shows the reactivation screen. The rename form checks the new name for blankness, length and
 * duplicates before writing it, then moves on to the reactivation screen. That screen reads tet's
 * activity type, "0", "1" or anything else, to pick its text, list rows and the action for the
 * first row. Cancelling on either screen returns to SetTokenActivity through back().
 */
package com.zaldalia.alan.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zaldalia.alan.util.DataUtils;
import com.zaldalia.alan.util.ZaldaliaDB;
import com.zaldalia.alan.util.ZaldaliaUtil;
import com.zaldalia.alan.util.PublicStaticType;
import com.zaldalia.alan.util.TokenEntity;

public class ReActivityTokenMain extends Activity{

	Intent intent;
	
	Handler handler=null;
	
	EditText nameText=null;
	
	Button cancel=null;
	
	Button ok=null;
	
	ZaldaliaDB db=null;
	
	String name="";
	
	String id="";
	
	DataUtils du=null;
	
	/**
	 * Shared by every confirmation dialog; each one is assigned here just before show(), so its OK
	 * listener can dismiss it through this field.
	 */
	private Dialog dd=null; 
	
	ReActivityTokenMain ama=null;
	
	/**
	 * Token row found by name in onCreate; its id and name are overwritten on rename, and its
	 * activity type drives the second screen.
	 */
	private TokenEntity tet=null;
	
	String str_name="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		db=new ZaldaliaDB();
		intent=getIntent();
		db.open(this);
		tet=new TokenEntity();
		tet.setToken_name(intent.getStringExtra("name"));
		// The lookup replaces the probe entity, so tet holds whatever the database returns for
		// that name.
		tet=db.fromTokenNameOrID(tet);
		db.close();
		ama=this;
		du=new DataUtils();
		
		initHandler();
		
		// The message is queued, not handled yet, so name and id below are assigned before
		// initTokenNameEditView runs.
		handler.sendEmptyMessage(0);
		
		name=intent.getStringExtra("name");
		id=intent.getStringExtra("_id");
		
	}
	
	public void initHandler()
	{
		// Message codes are 0 for the rename form and 1 for the reactivation screen; other codes
		// fall through both checks and do nothing.
		handler=new Handler()
		{
			@Override
			public void handleMessage(Message msg) {
				if(msg.what==0){
					initTokenNameEditView();
				}
				if(msg.what==1)
				{
					initOnlineActivityTypeView();
				}

			}
		};
	}
	
	public void initTokenNameEditView()
	{
		setContentView(R.layout.re_activity_token);
		nameText=(EditText)findViewById(R.id.re_activity_nameText);
		nameText.setText(intent.getStringExtra("name"));
		TextView tv_title=(TextView)this.findViewById(R.id.re_activity_add_main_title);
		PublicStaticType.setTitleHeightWidth(tv_title,this);
		cancel=(Button)findViewById(R.id.re_activity_cancel_btn);
		PublicStaticType.setButtonHeightWidth(cancel,this);
		cancel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				back();
			}});
		ok=(Button)findViewById(R.id.re_activity_ok_btn);
		PublicStaticType.setButtonHeightWidth(ok,this);
		ok.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				str_name=nameText.getText().toString();
				// The name must contain a non-space character and be at most 20 chars counting any
				// surrounding spaces, so "   " and a 21-char name both fall to the else branch.
				if(str_name!=null&&!str_name.trim().equals("")&&str_name.length()<=20)
				{
					// An unchanged name skips the database and only asks for confirmation before
					// moving on.
					if(str_name.equals(name))
					{
						dd= ZaldaliaUtil.showCustomMessageOkAndCancel(ReActivityTokenMain.this, "温馨提示", "令牌昵称没有变,确定使用该名称吗?", new View.OnClickListener() {
							public void onClick(View arg0) {
								dd.dismiss();
								name=str_name;
								handler.sendEmptyMessage(1);
							}
						});
						dd.show();
					}else
					{
						db.open(ReActivityTokenMain.this);
						TokenEntity ttt=new TokenEntity();
						ttt.setToken_name(str_name);
						// A non-null result means some token already uses this name, which blocks
						// the rename.
						TokenEntity te=db.fromTokenNameOrID(ttt);
						db.close();
						if(te==null)
						{
							dd= ZaldaliaUtil.showCustomMessageOkAndCancel(ReActivityTokenMain.this, "温馨提示", "确定使用该名称吗?", new View.OnClickListener() {
								public void onClick(View arg0) {
									try
									{
										dd.dismiss();
										db.open(ReActivityTokenMain.this);
										// The id comes from the "_id" extra, so the update targets
										// the row the caller passed in.
										tet.setToken_id(id);
										tet.setToken_name(str_name);
										db.updateTokenName(tet);
										db.close();
									}catch(Exception e){}

									handler.sendEmptyMessage(1);
								}
							});
							dd.show();
						}else
						{
							ZaldaliaUtil.showCustomMessageOK(ReActivityTokenMain.this, "温馨提示", "令牌昵称已存在，请换另外一个！");
						}
					}						
				}else{
					ZaldaliaUtil.showCustomMessageOK(ReActivityTokenMain.this, "温馨提示", "令牌昵称不能为空(长度不能超过20)");			
				}
			}
		});		
	}
	
	public void initSelectActivityType()
	{
		setContentView(R.layout.re_activity_activity_token_type);
        ListView add_lv=(ListView)findViewById(R.id.re_activity_listview);
        Button add_cancel=(Button)findViewById(R.id.re_activity_btn_cancel);
		PublicStaticType.setButtonHeightWidth(add_cancel,this);		
        TextView tv_title=(TextView)this.findViewById(R.id.re_activity_top_title);	
		PublicStaticType.setTitleHeightWidth(tv_title,this);		
        String[] from_add={"img","name","go"};
        // Parsing throws if the activity type is not an integer string.
        int type=Integer.parseInt(tet.getToken_activity_type());
        SimpleAdapter add_adapter=new SimpleAdapter(this,du.getReOnLineListViewData(type),R.layout.add_listview,from_add,new int[]{R.id.add_top_listview,R.id.add_name_listview,R.id.add_name_listview_l});
        add_lv.setAdapter(add_adapter);
        add_lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> arg0, View v, int i,long l) {
	              if(i==0){
	            	  handler.sendEmptyMessage(2);
	              }
			}});
        add_cancel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				handler.sendEmptyMessage(0);
			}});
	}
	
	
	/**
	 * Builds the reactivation screen: title and help text come from the activity type ("0", "1",
	 * or any other value), and the list rows come from du.getReOnLineListViewData with the same
	 * type parsed as an int.
	 */
	public void initOnlineActivityTypeView()
	{
		setContentView(R.layout.online_activity_type);
        ListView lv=(ListView)findViewById(R.id.online_activity_listview_type);
        Button cancel=(Button)findViewById(R.id.online_activity_btn_cancel);
        PublicStaticType.setButtonHeightWidth(cancel,this);	
        
        TextView tv_title=(TextView)this.findViewById(R.id.online_activity_title_type);
		PublicStaticType.setTitleHeightWidth(tv_title,this);
		
		TextView tv_detail=(TextView)this.findViewById(R.id.online_activity_listview_detail);
		
		// The null check guards only this first comparison; the next branch calls equals directly
		// on the type.
		if(tet.getToken_activity_type()!=null&&tet.getToken_activity_type().equals("0"))
        {
			tv_title.setText("在线重新激活");
			tv_detail.setText(Html.fromHtml(" <font color='red' size='10'>♬</font>\t自动重新激活将更新令牌密钥，从而改变了动态口令运算轨迹，提高了令牌的安全性；" +
					" <br><font color='red' size='10'>♬</font> \t建议定期在线重新激活，提高安全性；" +
					"<br><font color='red' size='10'>♬</font>手机在被他人使用过后，建议在线重新激活，防范风险；" +
					"<br><font color='red' size='10'>♬</font>更多帮助请查看 “关于”-“帮助”-“在线重新激活”"));
        }else if(tet.getToken_activity_type().equals("1"))
        {
        	tv_title.setText("在线复用重新激活");
        	tv_detail.setText(Html.fromHtml(" <font color='red' size='10'>♬</font>在线复用激活需要提供曾经使用的令牌序列号，以及该令牌对应的服务码；" +
        			" <br><font color='red' size='10'>♬</font>在线复用激活将重新分配该序列号的令牌到该手机；" +
        			"<br><font color='red' size='10'>♬</font>在线复用激活在保留序列号的前提下，将更新令牌状态、令牌密钥和令牌服务码，如同全新的令牌一样，" +
        			"所以，需要用户立即更新保存最新的令牌服务码。 " +
        			"<br><font color='red' size='10'>♬</font>在线复用激活适用于多部手机使用同一序列号令牌；" +
        			" <br><font color='red' size='10'>♬</font>在线复用激活适用于令牌损毁、丢失后，用户依然需要使用该序列号令牌；" +
        			"<br><font color='red' size='10'>♬</font>更多帮助请查看 “关于”-“帮助”-“在线复用激活”"));
        }else{
        	tv_title.setText("手动重新激活");
        	tv_detail.setText(Html.fromHtml(" <font color='red' size='10'>♬</font>当手机被他人使用后，为了防范风险，建议从动码令中心重新获得激活码；" +
        			" <br><font color='red' size='10'>♬</font>重新获得激活码，需要用户提供令牌序列号和令牌服务码；" +
        			"<br><font color='red' size='10'>♬</font>\t在动码令中心“一键申请激活码”功能，获得“令牌服务码”、“令牌激活码”，并及时更新妥善保存；" +
        			" <br><font color='red' size='10'>♬</font>\t请在上方输入从动码令申请的激活码，注意，需要与令牌序列号匹配成对。 " +
        			"<br><font color='red' size='10'>♬</font>动码令中心：<a href='http://www.activation-center.example'>http://www.activation-center.example</a>。" +
        			"<br><font color='red' size='10'>♬</font>\t更多帮助请查看 “关于”-“帮助”-“手动重新激活”"));
        }
         
         // Needed so the link inside the HTML help text can be tapped.
         tv_detail.setMovementMethod(LinkMovementMethod.getInstance());
         
        cancel.setOnClickListener(new View.OnClickListener(){
		public void onClick(View arg0) {
			dd=ZaldaliaUtil.showCustomMessageOkAndCancel
			(ReActivityTokenMain.this, "温馨提示", "确定要退出吗？", new View.OnClickListener(){
			public void onClick(View arg0) {
				
				dd.dismiss();
				back();
			}});
		dd.show();
		}});
        
	      String[]  from_add_online_type={"img","name","go"};
	      // Used both to build the list rows and, inside the item listener, to choose the action;
	      // for example "1" yields the second layout of rows and starts the multiplex thread on a
	      // tap of row 0.
	      int type=Integer.parseInt(tet.getToken_activity_type());
	      SimpleAdapter add_adapter=new SimpleAdapter(this,du.getReOnLineListViewData(type),R.layout.add_listview,from_add_online_type,new int[]{R.id.add_top_listview,R.id.add_name_listview,R.id.add_name_listview_l});
	      lv.setAdapter(add_adapter);
	      lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				public void onItemClick(AdapterView<?> arg0, View arg1, int i,long l) {
					 // Only the first row reacts; taps on other rows are ignored.
					 if(i==0)
					 {
						 if(type==0)
						 {
							 // Both threads receive this activity twice, as a context and as ama,
							 // plus the loaded token and false.
							 OnLineActivityTokenThread ot=new OnLineActivityTokenThread(ReActivityTokenMain.this, tet,ama,false);
							 ot.start();							 
						 }
						 if(type==1)
						 {
							 OnLineMultiplexActivityTokenThread omatt=new OnLineMultiplexActivityTokenThread(ReActivityTokenMain.this, tet,ama,false);
							 omatt.start();
						 }
						 if(type==2)
						 {
							// Manual reactivation hands off to HandActivityTokenMain with
							// type=false and the token's current name, then closes this screen.
							Intent it=new Intent(ReActivityTokenMain.this,HandActivityTokenMain.class);
							it.putExtra("type", false);
							it.putExtra("name", tet.getToken_name());
							startActivity(it);
							finish();
							overridePendingTransition(R.anim.zoomleftin, R.anim.zoomrightin);
						 }
					 }
				}});		
	}	
	
	
	/**
	 * 跳转页面方法
	 */ 
	public void back()
	{
		// Returns with the "name" and "_id" extras this activity was started with, not a newly
		// entered name.
		Intent itt=new Intent (ReActivityTokenMain.this,SetTokenActivity.class);
		Bundle bb=new Bundle();
		bb.putString("name", intent.getStringExtra("name"));
		bb.putString("_id", intent.getStringExtra("_id"));
		itt.putExtras(bb);
		startActivityForResult(itt,0);
		// Finishing straight after the launch removes this screen from the back stack, so
		// SetTokenActivity replaces it.
		this.finish();
		this.overridePendingTransition(R.anim.zoomleftin, R.anim.zoomrightin);		
	}
	

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The repeat-count check limits back() to the first event of a held back key.
		if(keyCode==KeyEvent.KEYCODE_BACK&&event.getRepeatCount()==0){
			back();
		}
		// Every key returns false and super.onKeyDown is never called, so this activity adds no
		// default key handling of its own.
		return false;
	}	
	
}
