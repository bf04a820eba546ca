/*
 * Emails a token's details to an address the user enters. sendTokenDetail posts message 1 to a
 * Handler, which shows a dialog prefilled with the last address used; a valid address starts a
 * SendEmailThread and an IfSendSuccessInTime watchdog. The send thread builds the HTML body with
 * getContentHtml and attaches an image file from CreateTwoCodePng when the token has an order
 * value. It sends through SimpleMailSender and posts 2 on success or 3 on failure. The watchdog
 * posts 4 if issend is still false after 8 seconds, which shows a timeout notice and stops the
 * send thread. The volatile flags issend and is_while carry state between these threads.
 */
package com.zaldalia.alan.util;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.zaldalia.alan.main.R;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class SendEmailUtil {
	private static String FILE_NAME = "set_data";
	Context context;
	TokenEntity te = null;
	Handler handler = null;
	String file_paths = null;
	SendEmailThread set = null;
	public boolean is_result_success = false;
	SharedPreferences spf = null;
	public int is_onclick = 0;
	/**
	 * Set true for each new send, and cleared by the watchdog when it fires and by message 4,
	 * which ends the watchdog loop; volatile because several threads read and write it.
	 */
	volatile boolean is_while = true;
	/**
	 * True only after a send succeeds; each SendEmailThread constructor resets it to false, and
	 * the watchdog polls it.
	 */
	volatile boolean issend =false;
	public SendEmailUtil(final Context c,TokenEntity te)
	{
		this.context = c;
		this.te = te;
		spf = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		// Created without a Looper, the Handler binds to the constructing thread's looper, so the
		// constructor must run on a thread with one, in practice the UI thread, because the
		// messages show dialogs and toasts. The what codes are 1 to show the dialog, 2 for sent, 3
		// for failed and 4 for timed out.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == 1)
				{
					final Dialog lDialog = new Dialog(context,android.R.style.Theme_Translucent_NoTitleBar);
					lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					lDialog.setContentView(R.layout.send_token_to_email_view);
					Button canl = (Button)lDialog.findViewById(R.id.send_email_cancel);
					canl.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							lDialog.dismiss();
						}
					});
					final EditText email_ = (EditText)lDialog.findViewById(R.id.send_email_text);
					try {
						// Prefills the address saved after the last successful send; getString
						// returns the empty default when none is stored.
						String s_email = spf.getString("email", "");
						if(s_email != null)
						{
							email_.setText(s_email);
						}
					} catch (Exception e) {
					}
					Button send = (Button)lDialog.findViewById(R.id.send_email_ok);
					send.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							String str_email = email_.getText().toString();
							Log.i("test","邮件地址："+str_email);
							Pattern p = Pattern.compile("[\\w.-]+@([\\w-]+\\.)+[a-z]{2,}");
							Matcher m = p.matcher(str_email);
							if (!m.matches()) {
								ZaldaliaUtil.showToast("邮箱格式不正确",5,context);
							}else{
								try {
									lDialog.dismiss();
								} catch (Exception e) {
								}
								ZaldaliaUtil.showToast("发送邮件中,请稍后...",5,context);
								Log.i("test","开始发送邮件...");
								is_onclick = 1;
								is_while = true;
								// Constructing the send thread resets issend, so a success flag
								// left from an earlier send is cleared before the watchdog starts.
								set = new SendEmailThread(email_.getText().toString());
								set.start();
								IfSendSuccessInTime it = new IfSendSuccessInTime();
								it.start();
								Log.i("test","监听线程已经开启");
							}
						}
					});
					lDialog.show();
				}
				if(msg.what == 2){
					ZaldaliaUtil.showToast("邮件已发送，请检查邮箱收到后在删除服务码",5,context);
				}
				if(msg.what == 3){
					ZaldaliaUtil.showToast("发送邮件失败，请稍后再试",5,context);
				}
				if(msg.what == 4){
					ZaldaliaUtil.showCustomMessageOK(context,"温馨提示", "网络信号不稳定，发送邮件超时，请稍后再试");
					is_while = false;
					// set holds the latest thread started from the dialog; any error from stopping
					// it is swallowed.
					if(set != null){
						try {
							set.stop();
							set.interrupt();
						} catch (Exception e) {
						}
					}
					
				}
				
			}
		};
	}
	//发送邮件界面
	public void  sendTokenDetail(){
		Log.i("test","调用handler.send发送邮件");
		// Posting the message instead of building the dialog here lets callers on any thread use
		// this method.
		handler.sendEmptyMessage(1);
	}
	//发送邮件
	private boolean sendEmail(String email){
		Log.i("test","开始发邮件");
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
 		NetworkInfo net = manager.getActiveNetworkInfo();
 		if(net == null){
 			ZaldaliaUtil.showToast("请检查网络连接", 5, context);
 		}else{
 			Log.i("test", "用户有可用网络：" +"类型："+net.getTypeName()+"on_click:"+is_onclick+"--result_success:"+is_result_success);
 			SendEmailThread set = new SendEmailThread(email);
			set.start();
 		}
		return issend;
	}
	//检测邮箱是否存在
	public static boolean checkEmail(String email){
		boolean result = false;
		// The address is concatenated into the SOAP 1.2 envelope as it stands.
		String soapRequestData =
			"<?xml version=\"1.0\" encoding=\"utf-8\"?>" +   
			"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\">" +   
			"  <soap:Body>" +
			"   <IsValidEmail xmlns=\"http://www.webservicex.net\">" +
			"    <Email>" +email+"</Email>" +
			"   </IsValidEmail>" +
			"  </soap:Body>" +
			"</soap:Envelope>";
		try{
			URL u = new URL("http://www.webservicex.net/ValidateEmail.asmx?op=IsValidEmail");  
			URLConnection uc = u.openConnection();
			uc.setDoOutput(true);
			uc.setRequestProperty("Content-Type","application/soap+xml; charset=utf-8");
			PrintWriter pw = new PrintWriter(uc.getOutputStream());  
			pw.println(soapRequestData);  
			pw.close();  

			InputStreamReader isr=new InputStreamReader(uc.getInputStream(),"utf-8");  
			BufferedReader br = new BufferedReader(isr);  
			StringBuilder sb = new StringBuilder();
			String line = br.readLine();
			while(line != null){
				Log.i("test",line);
				sb.append(line).append("\n");
				line = br.readLine();
			}
			br.close();
			DocumentBuilderFactory bf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = bf.newDocumentBuilder();
			// The whole response is parsed, and the text of the first IsValidEmailResult element
			// decides the result; parseBoolean yields true only for "true" in any letter case. A
			// missing element makes item(0) null, and the resulting exception, like any network or
			// parse failure, ends in a false return.
			Document doc = db.parse(new InputSource(new StringReader(sb.toString())));
			Node no = doc.getElementsByTagName("IsValidEmailResult").item(0);
			String res = no.getTextContent();
			return Boolean.parseBoolean(res);
		}catch(Exception e){
			e.printStackTrace();
		}
	
		return result;
	}
	//发送HTML邮件的动态内容文本
	public String getContentHtml(){
		String type = "在线激活";
		// Maps the trimmed activity type: "1" and "2" each pick their own label, and anything
		// else, including null, keeps the default label.
		if(te.getToken_activity_type() != null && te.getToken_activity_type().trim().equals("1"))type = "在线复用激活";
		else if(te.getToken_activity_type() != null && te.getToken_activity_type().trim().equals("2"))type = "手动激活";
		String strtime = te.getToken_activity_time();
		try {
			// If the time cannot be parsed with format3, the raw string is shown unchanged.
			Date date = DataUtils.format3.parse(strtime);
			strtime = DataUtils.format.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// The service code is decrypted before the checks. When the stored code is null, blank or
		// the fixed default string, or decrypts to that string, a fixed notice text replaces it.
		String sc = Des.decrypt(te.getToken_key_disperse_factor(), te.getToken_service_code(),16);
		if(te.getToken_service_code() == null || te.getToken_service_code().equals("") || te.getToken_service_code().trim().equals("0000000000000000") || sc.equals("0000000000000000")){
			sc = "请妥善保管";
		}
		String  ac =te.getToken_activity_code();
		// The activity code follows the same rule with its own fixed default, and is otherwise
		// decrypted with decryptAC.
		if(ac == null || ac.trim().equals("") || ac.trim().equals("000000000000")){
			ac = "请妥善保管";
		}else{
			ac = Des.decryptAC(te.getToken_key_disperse_factor(), te.getToken_activity_code());
		}
        StringBuilder sb = new StringBuilder();
        sb.append("<center>");
        sb.append("<font color=\"red\" size=\"4\">令牌信息</font><br/><br/>");
        sb.append("<table width=\"500\"  bgcolor=\"#CCFFFF\" border=\"1\"><tr><td width=\"20%\">令牌名称:</td><td width=\"80%\">"+
        			te.getToken_name()+"</td></tr><tr><td width=\"20%\">序列号:</td><td width=\"80%\">"+te.getToken_order()+
        			"</td></tr><tr><td width=\"20%\">服务码:</td><td width=\"80%\">"+sc+
        			"</td></tr><tr><td width=\"20%\">激活码:</td><td width=\"80%\">"+ac+
        			"</td></tr><tr><td width=\"20%\">激活日期:</td><td width=\"80%\">"+strtime+
        			"</td></tr><tr><td width=\"20%\">激活方式:</td><td width=\"80%\">"+type+
        			"</td></tr>");
        sb.append("</table><br/>");
        sb.append("<font color=\"red\" size=\"6\">请妥善保管令牌</font><br/>");
        sb.append("</center>");
        sb.append("<center>动码令：官方网站<a href=\"www.tokenvendor.example\">www.tokenvendor.example</a></center>");
        return sb.toString();
	}
	//邮件发送线程
	class SendEmailThread extends Thread
	{
		String email = "";
		public SendEmailThread(String email)
		{
			this.email = email;
			issend = false;
		}
		public void run() 
		{
			try {
				MailSenderInfo info = new MailSenderInfo();
				info.setValidate(true);
				info.setContent(getContentHtml());
				info.setMailServerHost("smtp.mailhost.example");
				info.setToMailAddress(email);
				info.setFromMailAddress("sender@mailhost.example");
				info.setTitle(te.getToken_name()+" 令牌信息");
				info.setUserName("sender@mailhost.example");
				info.setUserPwd("YOUR_SMTP_PASSWORD");
				SimpleMailSender sender = new SimpleMailSender();
				String sc = Des.decrypt(te.getToken_key_disperse_factor(), te.getToken_service_code(),16);
				String ac = "";
				// The attachment is made only when the token has a non-blank order; its text joins
				// a fixed prefix, the order, sc and ac with commas.
				if(te.getToken_order() != null && !te.getToken_order().trim().equals(""))
				{
					Log.i("test","创建二维码  te.getToken_activity_code():"+te.getToken_activity_code());
		    		if(te.getToken_service_code() == null || te.getToken_service_code().trim().equals("") || te.getToken_service_code().trim().equals("0000000000000000") || sc.trim().equals("0000000000000000")){
		    			sc = "0000000000000000";
		    		}
		    		if(te.getToken_activity_code() == null || te.getToken_activity_code().trim().equals("")){
		    			ac = "000000000000";
		    		}
					// Only a code longer than 16 characters that is not the default is decrypted;
					// a non-blank code of 16 or fewer characters leaves ac empty.
					if(te.getToken_activity_code() != null && !te.getToken_activity_code().trim().equals("") && !te.getToken_activity_code().trim().equals("0000000000000000") && te.getToken_activity_code().trim().length()>16){
						ac = Des.decryptAC(te.getToken_key_disperse_factor(), te.getToken_activity_code());
					}
		    		String content = "zaldalia:"+te.getToken_order()+","+sc+","+ac;
		    		// file_paths is an instance field, so when this step is skipped, a path from
		    		// an earlier send on this object is still checked below.
		    		file_paths = CreateTwoCodePng.createTwoCodePng(content,te.getToken_order()+"_TwoDimensionalCode");
				}
				File f = null;
				if(file_paths != null && !file_paths.trim().equals(""))
				{
					f = new File(file_paths);
				}
				// An existing file goes out as an attachment alongside the HTML; otherwise the
				// HTML is sent alone.
				if(f != null && f.exists())
				{
					Log.i("test","发送附件二维码");
					issend =sender.sendMailForFile(info, file_paths);
				}else{
					Log.i("test","附件不存在");
					issend = sender.sendMailHtml(info);
				}
	
				// Only a successful send saves the address, so the next dialog is prefilled with
				// it.
				if(issend){
					SharedPreferences.Editor ed = spf.edit();
					ed.putString("email", email);
					ed.commit();
					Log.i("wet","邮件已发送");
					handler.sendEmptyMessage(2);
				}else{
					Log.i("wet","发送失败");
					 handler.sendEmptyMessage(3);
				}
				if(f != null && f.exists())
				{
					f.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, including one from decryption or image creation, is reported as a
				// failed send.
				handler.sendEmptyMessage(3);
			}
			
		}
		
	}
	//发送线程超时监听线程
	class IfSendSuccessInTime extends Thread{
		public IfSendSuccessInTime() {}
		public void run() 
		{
			try {
				// The loop body runs at most once: after one 8-second sleep, it either posts a
				// timeout and clears is_while, or finds issend true and exits.
				while(is_while && !issend)
				{
					Thread.sleep(8000);
					if(!issend){
						handler.sendEmptyMessage(4);
						is_while = false;
					}
				}
			} catch (Exception e) {
			} 
		}
	}
}
