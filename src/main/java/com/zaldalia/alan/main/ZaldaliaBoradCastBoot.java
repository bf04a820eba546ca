/*
 * Receives broadcasts and reacts to two actions: boot completion is only logged, and the refresh
 * action starts ZaldaliaServer.
 */
package com.zaldalia.alan.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ZaldaliaBoradCastBoot extends BroadcastReceiver{
	//开机启动广播地址
	String boot_action = "android.intent.action.BOOT_COMPLETED" ;
	//广播地址
	String adv_action = "com.alan.refash.adv" ;
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// The boot action is compared ignoring case, the refresh action exactly.
		if (action.equalsIgnoreCase(boot_action)) {
			Log.i("test","开机完成");
		}
		
		// A refresh broadcast starts ZaldaliaServer with all of its extras copied.
		if(action.equals(adv_action)){
			//启动广播服务
			Log.i("test","启动服务"+intent.getStringExtra("type"));
			// The service receives the same extras, including the "type" value logged above.
			Intent itt = new Intent(context,ZaldaliaServer.class);
			itt.putExtras(intent.getExtras());
			context.startService(itt);
		}
		
	}

}
