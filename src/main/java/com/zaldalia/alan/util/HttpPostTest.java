/*
 * A standalone program that posts a fixed activation package to a token server URL and logs each
 * line of the reply. main takes the URL from the httppost.url system property, or a built-in
 * default, and hands it to testPost, which sends the body from getActiveXml. The other builders
 * return further fixed packages as literal strings and are not called from within this class.
 */
package com.zaldalia.alan.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpPostTest {
	public static void main(String[] args) throws IOException {
		// A -Dhttppost.url value on the command line overrides the target; the default applies
		// only when that property is absent.
		String url_str = System.getProperty("httppost.url",
				"http://192.168.1.110:8080/tokenserver/online/onlineActive.do");
		HttpPostTest tt = new HttpPostTest();
		tt.testPost(url_str);
	}

	public void testPost(String url_str) {
		HttpURLConnection con = null;
		try {
			URL url = new URL(url_str);
			con = (HttpURLConnection) url.openConnection();
			con.setRequestProperty("User-Agent",
					"Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
			// 设置是否向httpUrlConnection输出，因为这个是post请求，参数要放在
			// http正文内，因此需要设为true, 默认情况下是false;

			con.setDoOutput(true);

			// Headers 信息
			con.setRequestProperty("Pragma", "no-cache");
			con.setRequestProperty("Cache-Control", "no-cache");
			con.setRequestProperty("Error-State", "200 OK");
			con.setRequestProperty("Content-Type", "text/xml");
			// No request method is set. HttpURLConnection switches from GET to POST once doOutput
			// is true and getOutputStream is called.
			OutputStreamWriter out = new OutputStreamWriter(con
					.getOutputStream());
			String xmlInfo = getActiveXml();
			out.write(new String(xmlInfo.getBytes("utf-8")));
			out.flush();
			out.close();
			InputStreamReader ir = new InputStreamReader(con.getInputStream(),
					"utf-8");
			// 把输入流放到buffer
			BufferedReader br = new BufferedReader(ir);
			// Each line is logged as it is read and nothing is returned, so the reply appears only
			// in the log. Failures show up only as printed stack traces.
			String line = br.readLine();
			while (line != null) {
				Log.i("test", "sys-----" + line);
				line = br.readLine();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// 关闭连接及其输入输出流
			if (con != null) {
				con.disconnect();
			}
		}

	}

	/**
	 * Every value here is a literal, including PackageMac, so changing a field without a matching
	 * MAC makes the two disagree. MobileType here is 2, while HttpClientUtil sends 1.
	 */
	private String getActiveXml() {
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version='1.0' encoding='utf-8'?> ");
		sb.append("<TokenProtocol>");
		sb.append("<Version>1.0</Version>");
		sb.append("<PackageType>1</PackageType>");
		sb.append("<MobileType>2</MobileType>");
		sb.append("<KeyDisperseFactor>0102030405060708</KeyDisperseFactor>");
		sb.append("<PackageMac>8A46BFA01702555ADCF95D6291C08F86E5EBBA50</PackageMac> ");
		sb.append("</TokenProtocol>");
		return sb.toString();
	}

	/**
	 * 得到重激活的信息
	 */
	public String getReActiveXml() {
		// This package and the next one nest their fields inside a PackageBody element, a layout
		// that HttpClientUtil's builders do not use.
		StringBuffer activeInfo = new StringBuffer();
		activeInfo.append("<?xml version='1.0' encoding='utf-8'?>");
		activeInfo.append("<TokenProtocol>");
		activeInfo.append("<Version>1.0</Version>");
		activeInfo.append("<PackageType>1</PackageType>");
		activeInfo.append("<PackageBody>");
		activeInfo.append("<KeyDisperseFactor>110f261bb819aadc</KeyDisperseFactor>");
		activeInfo.append("<TokenSN>4290267842</TokenSN>");
		activeInfo.append("</PackageBody>");
		activeInfo.append("<PackageMac>8be6c1a25357452d1d7b589ed2366acace84da40</PackageMac>");
		activeInfo.append("</TokenProtocol>");
		return activeInfo.toString();
	}

	/**
	 * 发送软件版本
	 */
	public String getVersionXml() {
		StringBuffer activeInfo = new StringBuffer();
		activeInfo.append("<?xml version='1.0' encoding='utf-8'?>");
		activeInfo.append("<TokenProtocol>");
		activeInfo.append("<Version>1.0</Version>");
		activeInfo.append("<PackageType>1</PackageType>");
		activeInfo.append("<MobileType>2</MobileType>");
		activeInfo.append("<PackageBody>");
		activeInfo.append("<KeyDisperseFactor>5edf2aa9cbbba472</KeyDisperseFactor>");
		activeInfo.append("<SoftVersion>1.0</SoftVersion>");
		activeInfo.append("</PackageBody>");
		activeInfo
				.append("<PackageMac>774cd58950ca659cd2130e7941b9cff2a140556c</PackageMac>");
		activeInfo.append("</TokenProtocol>");
		return activeInfo.toString();
	}

	/**
	 * 发送bind绑定
	 */
	public String getBindXml() {
		// Has no Version or PackageType element: only TokenSN, Epid, Zaldalia and a literal
		// PackageMac.
		StringBuffer bindInfo = new StringBuffer();
		bindInfo.append("<?xml version='1.0' encoding='utf-8'?>");
		bindInfo.append("<TokenProtocol>");
		bindInfo.append("<TokenSN>4290131418</TokenSN>");
		bindInfo.append("<Epid>66f8d2c01b59d3a40b9a3717ca8cb2de</Epid>");
		bindInfo.append("<Zaldalia>645321</Zaldalia>");
		bindInfo
				.append("<PackageMac>1E02A57B7A2575ABF674FDFC8FD59297747C3469</PackageMac>");
		bindInfo.append("</TokenProtocol>");
		return bindInfo.toString();
	}
}
