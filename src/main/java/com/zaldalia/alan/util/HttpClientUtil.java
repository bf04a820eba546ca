/*
 * Sends XML token-protocol packages to a token server by HTTP POST and turns the replies into
 * strings or TokenXmlResponseEntity objects. Each builder method writes fixed Version and
 * MobileType fields, usually a key from DataUtils.getKey, and a PackageMac digest of those same
 * fields joined by semicolons. getFromServerXML posts a package after checking connectivity
 * through the Context given to the constructor, and returns either the reply body or a sentinel
 * code. Callers compare the result with those sentinels before reading ResponseCode, and
 * successful activation replies are checked by recomputing their digest.
 */
package com.zaldalia.alan.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HttpClientUtil {
	/**
	 * Base address with a trailing slash. The bind, unbind and check URLs below are built from it
	 * once, when the class is initialised, so assigning it a new value later leaves those three
	 * unchanged.
	 */
	public static String TOKEN_SERVER_IP_ADDRESS = "http://www.token-server.example/tokenserver/";
	/**
	 * The constructor is the only place this is set, and the field is read only where
	 * getFromServerXML passes it to checkWeb.
	 */
	private Context context;
	// 激活
	public static String URL_TOKEN_SERVER_ONLINE_ACTIVITY = "online/onlineActive.do";
	/**
	 * This path and the online path above are relative, unlike the constants that follow; callers
	 * prepend a server address passed in as ip.
	 */
	public static String URL_TOKEN_SERVER_MANUAL_ACTIVITY = "manual/manualActive.do";

	public static String URL_TOKEN_SERVER_BIND = TOKEN_SERVER_IP_ADDRESS
			+ "bind/bindMerchant.do";
	public static String URL_TOKEN_SERVER_UNBIND = TOKEN_SERVER_IP_ADDRESS
			+ "bind/unbindMerchant.do";
	public static String URL_TOKEN_SERVER_CHECK = TOKEN_SERVER_IP_ADDRESS
			+ "check/checkpasscode.do";

	/**
	 * The posting methods return these strings in place of a reply body: this one when no network
	 * is available and the next one when the request fails. getTokenTime returns CONNECTION_CHANGE
	 * when the server answers with ResponseCode 10.
	 */
	public static String CONNECT_NO_INTERNET = "00010001000";
	public static String CONNECT_FAIL_VALUE = "00010001001";
	
	//当前状态，不显示动态口令
	public static String CONNECTION_CHANGE = "00010001002";

	public HttpClientUtil(Context context) {
		this.context = context;
	}

	/**
	 * 得到服务器时间并返回
	 * @return
	 */
	public String getTokenTime(String ip){
		// Posts a type 4 package. A reply with ResponseCode 0 returns its DCServerTime, and
		// ResponseCode 10 returns CONNECTION_CHANGE. A sentinel is returned unchanged, and any
		// other code returns the raw reply body.
		String info = getFromServerXML(ip+URL_TOKEN_SERVER_ONLINE_ACTIVITY,getTokenTimeXml());
		String responsecode = FromXmlToEntity.parseXml(info, "ResponseCode");
		String timelong = info;
		// This branch is left empty so that a sentinel stays the return value and the caller can
		// tell a failed connection apart from a server time.
		if (info.equals(CONNECT_NO_INTERNET) || info.equals(CONNECT_FAIL_VALUE)) {
		} else if (responsecode.equals("10")) {
			timelong = CONNECTION_CHANGE;	
		}else if (responsecode.equals("0")) {
			timelong = FromXmlToEntity.parseXml(info, "DCServerTime");
			Log.i("test", "服务器time:"+timelong);
		}
		return timelong;
	}
	
	/**
	 * 生成在线激活的xml
	 */
	public String getOnLineActivityXML() {
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version='1.0' encoding='utf-8'?> ");
		sb.append("<TokenProtocol>");
		// 版本号
		sb.append("<Version>1.0</Version>");
		// 包类型,1为激活包
		sb.append("<PackageType>1</PackageType>");
		// 移动终端类型,1为安卓手机
		sb.append("<MobileType>1</MobileType>");
		// 16位的密钥分散因子，16位16进制数字组成
		String key = DataUtils.getKey();
		
		sb.append("<KeyDisperseFactor>" + key + "</KeyDisperseFactor>");
		// The digest input is the Version, PackageType and MobileType written above plus the key,
		// joined by semicolons. Changing any of those elements without changing this string makes
		// PackageMac disagree with the fields sent.
		String zl = CryptUtils.encryptToSHA("1.0;1;1;" + key);
		Log.i("test", "zl:" + zl);

		// PackageMac为1.0;1;1;KeyDisperseFactor的sha1加密
		sb.append("<PackageMac>" + zl + "</PackageMac>");
		sb.append("</TokenProtocol>");
		return sb.toString();
	}

	/**
	 * 生成在线重新激活的xml
	 */
	public String getOnLineReActivityXML(String sn, String sc) {
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version='1.0' encoding='utf-8'?> ");
		sb.append("<TokenProtocol>");
		// 版本号
		sb.append("<Version>1.0</Version>");
		// 包类型,3为重新激活
		sb.append("<PackageType>3</PackageType>");
		// 移动终端类型,1为安卓手机
		sb.append("<MobileType>1</MobileType>");
		// 16位的密钥分散因子，16位16进制数字组成
		String key = DataUtils.getKey();
		sb.append("<KeyDisperseFactor>" + key + "</KeyDisperseFactor>");
		// Token系列号,用于区分不同的用户,以及不同产品序列
		sb.append("<TokenSN>" + sn + "</TokenSN>");
		// Token业务代码，通过DES算法计算
		String s = Des.encrypt(key, sc);
		// The service code is sent DES-encrypted under the same key that goes out in
		// KeyDisperseFactor, and the MAC below covers this encrypted form, not the plain sc.
		sb.append("<TokenServiceCode>" + s + "</TokenServiceCode>");
		// PackageMac为1.0;3;1;KeyDisperseFactor;TokenSN;TokenServiceCode的Sha1加密
		String zl=CryptUtils.encryptToSHA("1.0;3;1;" + key + ";" + sn + ";" + s);
		Log.i("test", "zl:" + zl);
		sb.append("<PackageMac>"+zl+"</PackageMac>");
		sb.append("</TokenProtocol>");
		return sb.toString();
	}
	/**
	 * 在线激活和重新激活
	 * @param sn
	 * @param sc
	 * @return
	 */
	public TokenXmlResponseEntity getOnlineActivityToken(String ip,String sn, String sc) {
		
		// The first-time package is always built and is then replaced when sn is non-empty, so
		// DataUtils.getKey runs twice on that path. A null or empty sn selects PackageType 1, and
		// any other sn selects PackageType 3.
		String xml=getOnLineActivityXML();
		if(!(sn==null||sn.equals(""))){
			//重新激活
			xml=getOnLineReActivityXML(sn,sc);
		}
		
		String info = getFromServerXML(ip+URL_TOKEN_SERVER_ONLINE_ACTIVITY,xml);
		String responsecode = FromXmlToEntity.parseXml(info, "ResponseCode");
		
		TokenXmlResponseEntity entity = null;
		// There are three outcomes. A sentinel gives an entity with only the failure value and the
		// connection flag set. ResponseCode 0 gives a fully parsed entity. Any other code gives an
		// otherwise empty entity that carries just that code.
		if (info.equals(CONNECT_NO_INTERNET)
				|| info.equals(CONNECT_FAIL_VALUE)) {
			// 通信失败
			entity = new TokenXmlResponseEntity();
			entity.setConnection_fail_value(info);
			entity.setConnection_is_success(false);
		} else if (info.equals(CONNECT_NO_INTERNET)
				|| info.equals(CONNECT_FAIL_VALUE)
				|| responsecode.equals("0")) {
			// 返回查出的对象信息，即在线激活的
			entity = FromXmlToEntity.onlineFromXmlToTokenXmlResponseEntity(info);
			entity.setConnection_is_success(true);
			// responseCode为0，激活成功
			StringBuffer sb = new StringBuffer();
			// Rebuilds the digest input from the parsed reply in this order: Version, PackageType,
			// MobileType, TokenSN, KeyDisperseFactor, TokenSeed, TokenServiceCode, DCServerTime,
			// ResponseCode. In the request MACs, KeyDisperseFactor comes before TokenSN instead.
			sb.append(entity.getVersion() + ";" + entity.getPackageType() + ";"
					+ entity.getMobileType() + ";" + entity.getTokenSN() + ";"
					+ entity.getKeyDisperseFactor() + ";"
					+ entity.getTokenSeed() + ";"
					+ entity.getTokenServiceCode() + ";"
					+ entity.getDCServerTime() + ";"
					+ entity.getResponseCode());
			//激活成功时候 核对包完整性
			if(!entity.getPackageMac().equals(CryptUtils.encryptToSHA(sb.toString()))){
				//数据被修改
				entity.setResponseCode("10");
			}
			// By this point a digest mismatch has already replaced ResponseCode with 10, while
			// connection_is_success stays true. Callers therefore have to check ResponseCode as
			// well as the flag.
			Log.i("test", "服务器端pack："+entity.getPackageMac()+"  自己的："+ CryptUtils.encryptToSHA(sb.toString()));
			
		}else {
			// 激活未成功，获取responseCode的错误码，返回给调用者比如10
			entity = new TokenXmlResponseEntity();
			// Only ResponseCode is set here; the connection flag keeps whatever value the entity's
			// constructor gives it.
			entity.setResponseCode(responsecode);
			Log.i("test", "服务器不成功的编号：" + responsecode);
		}
		return entity;
	}
	
	
	
	
	/**
	 * 复用在线激活
	 * @param te
	 * @param pt
	 * @return
	 */
	public TokenXmlResponseEntity OnLineMultiplexActivityToken(TokenEntity te,String ip,String pt) {
		// Handles the reply the same way as getOnlineActivityToken. The package comes from
		// getMultiplexXml, using the caller's package type pt and the token's stored order and
		// service code.
		String xml=getMultiplexXml(te,pt);
		String info = getFromServerXML(ip+URL_TOKEN_SERVER_ONLINE_ACTIVITY,xml);
		String responsecode = FromXmlToEntity.parseXml(info, "ResponseCode");
	
		TokenXmlResponseEntity entity = null;
		if (info.equals(CONNECT_NO_INTERNET)
				|| info.equals(CONNECT_FAIL_VALUE)) {
			// 通信失败
			entity = new TokenXmlResponseEntity();
			entity.setConnection_fail_value(info);
			entity.setConnection_is_success(false);
		} else if (info.equals(CONNECT_NO_INTERNET)
				|| info.equals(CONNECT_FAIL_VALUE)
				|| responsecode.equals("0")) {
			// 返回查出的对象信息，即在线激活的
			entity = FromXmlToEntity.onlineFromXmlToTokenXmlResponseEntity(info);
			entity.setConnection_is_success(true);
			// responseCode为0，激活成功
			StringBuffer sb = new StringBuffer();
			sb.append(entity.getVersion() + ";" + entity.getPackageType() + ";"
					+ entity.getMobileType() + ";" + entity.getTokenSN() + ";"
					+ entity.getKeyDisperseFactor() + ";"
					+ entity.getTokenSeed() + ";"
					+ entity.getTokenServiceCode() + ";"
					+ entity.getDCServerTime() + ";"
					+ entity.getResponseCode());
			//激活成功时候 核对包完整性
			if(!entity.getPackageMac().equals(CryptUtils.encryptToSHA(sb.toString()))){
				//数据被修改
				entity.setResponseCode("10");
			}
			Log.i("test", "服务器端pack："+entity.getPackageMac()+"  自己的："+ CryptUtils.encryptToSHA(sb.toString()));
			
		}else {
			// 激活未成功，获取responseCode的错误码，返回给调用者比如10
			entity = new TokenXmlResponseEntity();
			entity.setResponseCode(responsecode);
			// This branch also marks the connection as unsuccessful. A rejected request and a
			// network failure both report false, and they differ in whether ResponseCode or the
			// failure value is set.
			entity.setConnection_is_success(false);
			Log.i("test", "服务器不成功的编号：" + responsecode);
		}
		return entity;
	}
	
	
	/**
	 * 复用在线xml发送
	 * @param te
	 * @return
	 */
	private String getMultiplexXml(TokenEntity te,String pt) {
		StringBuffer sb = new StringBuffer();
		// pt goes into both PackageType and the second field of the MAC input, so the two always
		// agree. With pt 3 the element layout matches getOnLineReActivityXML.
		sb.append("<?xml version='1.0' encoding='utf-8'?> <TokenProtocol> <Version>1.0</Version> <PackageType>"+pt+"</PackageType>"+
				"<MobileType>1</MobileType> ");
		String key=DataUtils.getKey();
		sb.append("<KeyDisperseFactor>"+key+"</KeyDisperseFactor> ");
		sb.append("<TokenSN>"+te.getToken_order()+"</TokenSN> ");
		// A fresh key from DataUtils.getKey encrypts the service code, and the MAC covers this
		// encrypted text.
		String server=Des.encrypt(key, te.getToken_service_code());
		sb.append("<TokenServiceCode>"+server+"</TokenServiceCode> ");
		String zl = CryptUtils.encryptToSHA("1.0;"+pt+";1;"+key+";"+te.getToken_order()+";"+server);
		sb.append("<PackageMac>"+zl+"</PackageMac>");
		sb.append("</TokenProtocol>");
		return sb.toString();
	}

	/**
	 * 发送xml到指定的ip地址http请求
	 * 
	 * @param xml
	 * @return
	 */
	public String getFromServerXML(String urlstr, String xml) {
		// 未能网络联接，则返回
		StringBuffer sb = new StringBuffer();
		// Becomes true only after the whole reply has been read. Any exception leaves it false,
		// which selects CONNECT_FAIL_VALUE below.
		boolean is = false;
		// Without an available network no request is made, and the check further down returns
		// CONNECT_NO_INTERNET.
		if (checkWeb(context)) {
			Log.i("test", "开始连接网络");
			URL url;
			HttpURLConnection connection = null;
			try {
				url = new URL(urlstr);
				connection = (HttpURLConnection) url
						.openConnection();
				Log.i("test", "得到连接"+urlstr);
				connection.setRequestProperty("User-Agent",
						"Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
				// 设置是否向httpUrlConnection输出，因为这个是post请求，参数要放在
				// http正文内，因此需要设为true, 默认情况下是false;
				connection.setDoOutput(true);
				// 设置请求方式为POST，GET或者POST必须大写
				connection.setRequestMethod("POST");
				// Post 请求不能使用缓存
				connection.setRequestProperty("Pragma", "no-cache");
				connection.setRequestProperty("Cache-Control", "no-cache");
				connection.setRequestProperty("Error-State", "200 OK");
				connection.setRequestProperty("Content-Type", "text/xml");
				// 设置超时时间 根据网络环境调整
				connection.setConnectTimeout(5000);
				// 设置读取超时
				connection.setReadTimeout(5000);

				// The body has to be written and closed before getInputStream is called, because
				// after that call the request can no longer be written to.
				OutputStreamWriter osw = new OutputStreamWriter(connection
						.getOutputStream());
				osw.write(new String(xml.getBytes("utf-8")));
				osw.flush();
				osw.close();
				Log.i("test", "得到输出流:"+connection.getReadTimeout());
				InputStreamReader isr = new InputStreamReader(connection
						.getInputStream(), "utf-8");
				BufferedReader br = new BufferedReader(isr);
				Log.i("test", "开始:"+connection.getReadTimeout()+"--"+connection.getConnectTimeout());
				// readLine drops line terminators, so a reply spread over several lines is joined
				// into one string with no separators.
				String line = br.readLine();
				while (line != null) {
					sb.append(line);
					line = br.readLine() ;
				}
				is = true;
			} catch (MalformedURLException e) {
				is = false;
				e.printStackTrace();
			} catch (IOException e) {
				is = false;
				e.printStackTrace();
			}catch(Exception e){
				is = false;
				e.printStackTrace();
			} finally {
				// 关闭连接及其输入输出流
				if (connection != null) {
					// Runs on every path, including exceptions, whenever a connection was opened.
					connection.disconnect();
				}
			}
		}
		// Connectivity is checked again here, so a reply that was already read is still replaced
		// by CONNECT_NO_INTERNET if the network has gone by now. For example, with the network up
		// and the server down the result is CONNECT_FAIL_VALUE, and with the network down it is
		// CONNECT_NO_INTERNET.
		if (!checkWeb(context) || !is) {
			// 网络不可用
			if (!checkWeb(context)) {
				sb = new StringBuffer();
				sb.append(CONNECT_NO_INTERNET);
				Log.i("test", "没网络或连接失败");
				return sb.toString();
			}
			if (!is) {
				// 通信失败，服务器维护中或者发送的url有误，设置response来控制程序
				sb = new StringBuffer();
				sb.append(CONNECT_FAIL_VALUE);
				Log.i("test", "url失败或是服务器维护中");
				return sb.toString();
			}
		}
		return sb.toString();
	}

	/**
	 * Uses the same headers and timeouts as getFromServerXML but makes no connectivity check.
	 * MalformedURLException and IOException replace any partial reply with CONNECT_FAIL_VALUE, and
	 * other exceptions propagate. A URL that does not open an HTTPS connection makes the cast
	 * throw ClassCastException.
	 */
	public String httpsPostServer(String strurl, String xml) {
		StringBuffer sb = new StringBuffer();
		HttpsURLConnection connection = null;
		try {
			URL url = new URL(strurl);
			connection = (HttpsURLConnection) url
					.openConnection();
			connection.setRequestProperty("User-Agent",
					"Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
			// 设置是否向httpUrlConnection输出，因为这个是post请求，参数要放在
			// http正文内，因此需要设为true, 默认情况下是false;
			connection.setDoOutput(true);
			// 设置请求方式为POST，GET或者POST必须大写
			connection.setRequestMethod("POST");
			// Post 请求不能使用缓存
			connection.setRequestProperty("Pragma", "no-cache");
			connection.setRequestProperty("Cache-Control", "no-cache");
			connection.setRequestProperty("Error-State", "200 OK");
			connection.setRequestProperty("Content-Type", "text/xml");
			// 设置超时时间 根据网络环境调整
			connection.setConnectTimeout(5000);
			// 设置读取超时
			connection.setReadTimeout(5000);

			OutputStreamWriter osw = new OutputStreamWriter(connection
					.getOutputStream());
			osw.write(new String(xml.getBytes("utf-8")));
			osw.flush();
			osw.close();
			Log.i("test", "得到输出流:"+connection.getReadTimeout());
			InputStreamReader isr = new InputStreamReader(connection
					.getInputStream(), "utf-8");
			BufferedReader br = new BufferedReader(isr);
			Log.i("test", "开始:"+connection.getReadTimeout()+"--"+connection.getConnectTimeout());
			String line = br.readLine();
			while (line != null) {
				sb.append(line);
				line = br.readLine() ;
			}
		} catch (MalformedURLException e) {
			sb = new StringBuffer(CONNECT_FAIL_VALUE);
			e.printStackTrace();
		} catch (IOException e) {
			sb = new StringBuffer(CONNECT_FAIL_VALUE);
			e.printStackTrace();
		} finally {
			// 关闭连接及其输入输出流
			if (connection != null) {
				connection.disconnect();
			}
		}

		return sb.toString();
	}
	
	/**
	 * 得到时间
	 * @return
	 */
	public String getTokenTimeXml() {
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version='1.0' encoding='utf-8'?> ");
		sb.append("<TokenProtocol>");
		// 版本号
		sb.append("<Version>1.0</Version>");
		// 包类型,4
		sb.append("<PackageType>4</PackageType>");
		// 移动终端类型,1为安卓手机
		sb.append("<MobileType>1</MobileType>");
		// This package carries no key, so its MAC input is the constant 1.0;4;1 and the package is
		// identical on every call.
		String zl = CryptUtils.encryptToSHA("1.0;4;1");
		Log.i("test", "zl:" + zl);

		// PackageMac为1.0;4;1的sha1加密
		sb.append("<PackageMac>" + zl + "</PackageMac> ");
		sb.append("</TokenProtocol>");
		return sb.toString();
	}

	// 测试有网络------------------------------------------------------------------------------
	public boolean checkWeb(Context context) {
		// Stays false unless an active network exists and reports itself available. A missing
		// service or any exception also gives false, and the parameter is used here, not the
		// field.
		boolean connected = false;
		// 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
		try {
			ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				// 获取网络连接管理的对象
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info != null && info.isAvailable()) {
					connected = true;
				}
			}
		} catch (Exception e) {
		}
		return connected;
	}

}
