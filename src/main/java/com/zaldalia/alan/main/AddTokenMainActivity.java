/*
 * Runs the add-token flow inside one activity by swapping layouts rather than starting new
 * activities. A Handler maps message codes to screens: 0 shows the choice between online and
 * manual activation, 2 asks for a token name, 1 offers the online activation modes, and 3 opens
 * HandActivityTokenMain. A name saved on the naming screen is kept in the field tet, which the
 * activation-mode screen then hands on to its next step. Leaving by the cancel buttons or the back
 * key returns to MainActivity.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

import java.util.Date;

/**
 * @Description :添加令牌主界面
 */
public class AddTokenMainActivity extends Activity {
	private Button add_cancel;
	private ListView add_lv;
	EditText token_name;
	// 要添加的令牌实体
	TokenEntity tet = null;
	DataUtils dataUtils = null;
	ZaldaliaDB ddb;
	AddTokenMainActivity thisActivity=null;
	/**
	 * Shared by both confirm dialogs, so their OK listeners can dismiss the dialog they belong to.
	 */
	Dialog dialog=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去除标题栏
		// The handler has to exist before the first message is sent to it.
		initHandler();
		dataUtils = new DataUtils(this);
		// The message is handled only after onCreate returns, so ddb and thisActivity, which are
		// set below, are ready by the time a screen is built.
		handler.sendEmptyMessage(0);
		ddb=new ZaldaliaDB();
		thisActivity=this;
	}
	private Handler handler;
	private void initHandler() {
		handler = new Handler() {
			public void handleMessage(Message msg) {
				// Each code replaces the whole content view, so widget fields from the previous
				// screen point at views that are no longer shown.
				if (msg.what == 0) {
					initAddView();
				}
				// 在线添加令牌
				if (msg.what == 2) {
					initAddOnlineView();
				}
				// 添加令牌时选择接激活类型
				if (msg.what == 1) {
					initOnlineActivityTypeView();
				}
				// 跳转到令牌主界面
				if (msg.what == 3) {
					Intent intent=new Intent(AddTokenMainActivity.this, HandActivityTokenMain.class);
					startActivity(intent);
					finish();
					overridePendingTransition(R.anim.my_scale_action,
							R.anim.my_alpha_action);
				}
			}
		};
	}
	/**
	 * The first screen, also reached from the naming screen's cancel button through message 0.
	 */
	public void initAddView() {
		setContentView(R.layout.add_token_view);
		add_lv = (ListView) findViewById(R.id.add_listview);
		TextView tv_title = (TextView) findViewById(R.id.add_top_title);
		PublicStaticType.setTitleHeightWidth(tv_title, this);
		add_cancel = (Button) findViewById(R.id.add_btn_cancel);
		PublicStaticType.setButtonHeightWidth(add_cancel, this);
		TextView tv_detail = (TextView) findViewById(R.id.add_activity_type_detail);
		tv_detail
				.setText(Html
						.fromHtml(" <font color='red' size='10'>♬</font> 在线激活 – 需要手机联入互联网，由安盾平台在线自动分配令牌到用户手机。（建议） <br><br><font color='red' size='10'>♬</font> 手动激活 – 用户需要在安盾平台获取令牌，得到“令牌序列号”“令牌服务码”“令牌激活码”，然后在手动激活时输入“令牌序列号”和“令牌激活码”，完成令牌的手动安装。<br><br><font color='red' size='10'>♬</font> 安盾平台：<a href='http://www.anshield.example'>http://www.anshield.example</a>。<br><br><font color='red' size='10'>♬</font>更多帮助请查看 “关于”-“帮助”-“激活模式”"));
		tv_detail.setMovementMethod(LinkMovementMethod.getInstance());
		// The keys must match the map keys returned by getAddListViewData and line up one-to-one
		// with the view ids below.
		String[] from_add = new String[] { "img", "name", "go" };
		SimpleAdapter add_adapter = new SimpleAdapter(AddTokenMainActivity.this,
				dataUtils.getAddListViewData(), R.layout.add_listview, from_add,
				new int[] { R.id.add_top_listview, R.id.add_name_listview,
						R.id.add_name_listview_l });
		add_lv.setAdapter(add_adapter);
		add_lv.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				// 在线激活 手动激活
				if (position == 0) {
					//在线激活
					handler.sendEmptyMessage(2);
				} else if (position ==1) {
					Intent it = new Intent(AddTokenMainActivity.this,
							HandActivityTokenMain.class);
					it.putExtra("type", true);
					startActivity(it);
					finish();
					overridePendingTransition(R.anim.zoomleftin,
							R.anim.zoomrightin);
				}
			}
		});
		add_cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				back();
			}
		});
	}

	public void initAddOnlineView() {
		setContentView(R.layout.add_online_activity);
		Button cancel_btn = (Button) findViewById(R.id.online_add_cancel_btn);
		PublicStaticType.setButtonHeightWidth(cancel_btn, this);
		Button ok_btn = (Button) findViewById(R.id.online_add_ok_btn);
		PublicStaticType.setButtonHeightWidth(ok_btn, this);
		 // Kept as a field because the confirm listener reads the name again when it saves the
		 // token.
		 token_name = (EditText) findViewById(R.id.online_add_nameText);
		token_name.setFocusable(true);
		TextView tv_title = (TextView) findViewById(R.id.online_add_main_title);
		PublicStaticType.setTitleHeightWidth(tv_title, this);
		// 取消按钮事件监听
		cancel_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				handler.sendEmptyMessage(0);
			}
		});
		// 确认按钮事件监听
		ok_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// 令牌名称为非空
				if (!token_name.getText().toString().trim().equals("")
						&& (token_name.getText().toString().indexOf(" ") < 0)
						&& token_name.getText().length() != 0 && token_name.getText().length() <= 20) {
					ddb.open(AddTokenMainActivity.this);
					TokenEntity def=new TokenEntity();
					def.setToken_name(token_name.getText().toString());
					// The lookup opens and closes its own connection. A returned entity with a
					// non-empty name means the name is already taken.
					TokenEntity flag=ddb.fromTokenNameOrID(def);
					ddb.close();
					if(flag!=null&&!flag.getToken_name().equals("")){
						ZaldaliaUtil.showCustomMessageOK(AddTokenMainActivity.this, "温馨提示",  "此令牌名称已存在，请换另外一个！");
						token_name.setFocusable(true);
					}else{
						dialog = ZaldaliaUtil
								.showCustomMessageOkAndCancel(
										AddTokenMainActivity.this, "温馨提示",
										"您确定添加此令牌吗？",new  OnClickListener() {
										@Override
										public void onClick(View v) {
											// 保存添加的令牌信息 -- 名称和创建时间
											tet = new TokenEntity();
											String time = DataUtils.format3.format(
													new Date());// 创建时间
											tet.setToken_create_time(time);
											tet.setToken_name(token_name.getText()
													.toString());
											ddb.open(AddTokenMainActivity.this);
											ddb.addToken(tet);
											ddb.close();
											ZaldaliaUtil.showToast("已保存,请选择激活方式", 5, AddTokenMainActivity.this);
											// Moves on to the activation-mode screen before the
											// dialog is dismissed. The dialog field still refers
											// to this dialog at that point.
											handler.sendEmptyMessage(1);
											dialog.dismiss();
										}
									});
							dialog.show();
						}
					} else {
						ZaldaliaUtil
								.showCustomMessageOK(
										AddTokenMainActivity.this,
										"温馨提示",
										"令牌名称不能为空也不能包含空格(最大长度为20)！");
					}
				}
			});
	}
	// 选择在线激活方式界面
	public void initOnlineActivityTypeView() {
		setContentView(R.layout.online_activity_type);
		ListView lv = (ListView) findViewById(R.id.online_activity_listview_type);
		Button cancel = (Button) findViewById(R.id.online_activity_btn_cancel);
		PublicStaticType.setButtonHeightWidth(cancel, this);
		TextView tv_title = (TextView) findViewById(R.id.online_activity_title_type);
		PublicStaticType.setTitleHeightWidth(tv_title, this);
		TextView tv_detail = (TextView) findViewById(R.id.online_activity_listview_detail);
		tv_detail
				.setText(Html
						.fromHtml(" <font color='red' size='10'>♬</font>请确认手机已经联入互联网，在线激活将与安盾平台通讯； <br><font color='red' size='10'>♬</font>  在线激活 – 安盾平台分配一款全新的令牌到该手机<br><font color='red' size='10'>♬</font>  \t在线激活适合用户申请新令牌。<br><br><font color='red' size='10'>♬</font> \t复用激活 – 根据用户提供的令牌序列号和令牌服务码，安盾平台将重新分配该序列号令牌到该手机。<br><font color='red' size='10'>♬</font>  复用激活适合用户曾经使用的手机令牌发生损毁、遗失等，通过该方式可以快速重新获得该序列号令牌。<br><font color='red' size='10'>♬</font>  复用激活还可以实现用户多部手机共同使用同一个序列号令牌。<br><font color='red' size='10'>♬</font>  更多帮助请查看 “关于”-“帮助”-“在线激活”"));

		cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Asks for confirmation first, because the name saved earlier stays in the
				// database even if the user quits here.
				dialog = ZaldaliaUtil
						.showCustomMessageOkAndCancel(
								AddTokenMainActivity.this, "温馨提示",
								"确定要退出吗？",new OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
										back();
									}
								});
						dialog.show();
			}
		});
		// listview设置适配器
		String[] from_add_online_type = new String[] { "img", "name", "go" };
		SimpleAdapter add_adapter = new SimpleAdapter(AddTokenMainActivity.this,
				dataUtils.getOnLineListViewData(), R.layout.add_listview,
				from_add_online_type, new int[] { R.id.add_top_listview,R.id.add_name_listview,R.id.add_name_listview_l});
		lv.setAdapter(add_adapter);
		lv.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				// Row 0 starts a background thread that receives the saved entity and this
				// activity. Any other row hands only the name to the multiplex screen, with "type"
				// true.
				if (position == 0) {
					// 启动在线激活线程
					OnLineActivityTokenThread thread = new OnLineActivityTokenThread(
							AddTokenMainActivity.this, tet, thisActivity, true);
					thread.start();
				} else {
					// 跳到复用激活界面
					Intent it = new Intent(AddTokenMainActivity.this,
							OnLineMultiplexActivityTokenActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("name", tet.getToken_name());
					bundle.putBoolean("type", true);
					it.putExtras(bundle);
					startActivity(it);
					finish();
					overridePendingTransition(R.anim.zoomleftin,
							R.anim.zoomrightin);
				}
			}
		});
	}

	public void back() {
		Intent it = new Intent(AddTokenMainActivity.this, MainActivity.class);
		// CLEAR_TOP reuses an existing MainActivity in the task and drops the activities above it.
		it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(it);
		finish();
		overridePendingTransition(R.anim.zoomleftin, R.anim.zoomrightin);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Reacting only to the first event stops a held back key from calling back() repeatedly.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			back();
		}
		// Returning true for every key consumes all key presses, so the default back handling
		// never runs.
		return true;
	}

}
