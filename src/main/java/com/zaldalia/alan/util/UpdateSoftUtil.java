/*
 * Checks a server for a newer build of the app, downloads the APK and advertisement images, and
 * prompts the user to install. checkVersion posts request XML from getRequestXml through
 * getFromServerXML and parses the reply. It then starts a background image download and, when sign
 * is 1, compares versions and posts message 7 so the handler's thread asks whether to download.
 * Accepting calls startDownSoft, whose thread streams the APK through downSoftFileToDevice and
 * posts progress and result codes back to the handler built in initHandler. The
 * TokenSoftUpdateEntity record loaded or created in the constructor is shared state, saved to the
 * database after each step.
 */
package com.zaldalia.alan.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UpdateSoftUtil {

	/**
	 * External storage root; every sdcard path below is built from it when the class loads.
	 */
	public static final String path_sdcard = Environment
			.getExternalStorageDirectory().getAbsolutePath();

	public static final String url_top = "http://www.update-server.example/service";
	public static final String end_url = "updateVersion/updateNewVersion.do";
	public static final String url_default = url_top + "/" + end_url;

	public static final String apk_name = "zaldaliaMobileToken.apk";
	public static final String apk_path = UpdateSoftUtil.path_sdcard
			+ "/zaldalia/";
	public static final String device_path = "data/data/com.zaldalia.alan.main/files/"
			+ apk_name;
	public static final String apk_in_sdcard_path = UpdateSoftUtil.apk_path
			+ UpdateSoftUtil.apk_name;
	public static final String adv_device_path = "data/data/com.zaldalia.alan.main/files/adv/";
	public static final String adv_in_sdcard_path = UpdateSoftUtil.apk_path
			+ "adv/";
	/**
	 * Sentinel strings that getFromServerXML returns in place of XML; callers test for them with
	 * equals before parsing, so a real reply must never equal them.
	 */
	public static String CONNECT_NO_INTERNET = "00010001000";
	public static String CONNECT_FAIL_VALUE = "00010001001";
	Activity context;

	/**
	 * Created in initHandler on the constructing thread's Looper; worker threads post message
	 * codes to it so dialog work runs on that thread.
	 */
	private Handler handler = null;
	ProgressDialog pd = null;

	/**
	 * Update record shared by all methods; its APK and image paths are written back through
	 * ZaldaliaDB.updateSoftInfo.
	 */
	TokenSoftUpdateEntity tsu = null;

	/**
	 * Reply saved by isOrNoDownloadAndInstall before it posts message 7, so the download button in
	 * that dialog can read the APK URL.
	 */
	UpdateResponseEntityXml uxe = null;
	/**
	 * Latest result of checkVersion; the image thread reads its picture URL string when storing
	 * the http list.
	 */
	UpdateResponseEntityXml ure = null;
	Dialog d = null;

	/**
	 * mkdir creates one level at a time, so each parent folder is made before its adv subfolder.
	 * initHandler must run before message 6, which creates the ProgressDialog on the handler's
	 * thread. If the database has no APK record, an empty one is inserted and its returned id kept
	 * so later updateSoftInfo calls reach that row.
	 */
	public UpdateSoftUtil(Activity context) {
		this.context = context;
		File f = new File(apk_path);
		if (!f.exists()) {
			f.mkdir();
		}
		File adv_f = new File(adv_device_path);
		File adv_ff = new File("data/data/com.zaldalia.alan.main/files/");
		if (!adv_ff.exists()) {
			adv_ff.mkdir();
		}
		File adv_f_one = new File(adv_in_sdcard_path);
		if (!adv_f_one.exists()) {
			adv_f_one.mkdir();
		}

		if (!adv_f.exists()) {
			adv_f.mkdir();
		}
		initHandler();
		handler.sendEmptyMessage(6);
		ZaldaliaDB ddb = new ZaldaliaDB();
		ddb.open(context);
		tsu = ddb.getApkInfo();
		ddb.close();

		if (tsu == null) {
			tsu = new TokenSoftUpdateEntity();
			ddb.open(context);
			tsu.set_id(ddb.addSoftInfo(tsu));
			ddb.close();
		}
	}

	/**
	 * Overwrites the fixed sdcard APK path with the URL body; with no active network nothing is
	 * tried and 0 is returned. error becomes 1 once a chunk with at least one byte arrives, so an
	 * empty body leaves 0 even though the connection worked.
	 */
	public int downSoftFileToSDcard(String uri) {
		int error = 0;

		if (checkWeb(context)) {
			HttpURLConnection connection = null;
			FileOutputStream fos = null;
			try {
				URL url = new URL(uri);
				connection = (HttpURLConnection) url
						.openConnection();
				connection.setConnectTimeout(5000);
				InputStream is = connection.getInputStream();
				if (is != null) {

					File file = new File(apk_in_sdcard_path);
					fos = new FileOutputStream(file);
					byte byt[] = new byte[1024];
					int index = 0;
					while ((index = is.read(byt)) >= 0) {
						error = 1;
						fos.write(byt, 0, index);
					}
					is.close();
					fos.close();
				} else {
					throw new RuntimeException("安装文件时空的");
				}
			} catch (MalformedURLException e) {
				error = 2;
				e.printStackTrace();
			} catch (IOException e) {
				error = 2;
				e.printStackTrace();
			} finally {
				// 出错时也关闭连接和文件流
				if (connection != null) {
					connection.disconnect();
				}
				try {
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e) {
				}
			}

		}
		// 返回的error值
		// 1 从网络获取信息来下载文件成功，
		// 0 虽连接较上服务器但是未下载到文件，
		// 2 未连接上了服务器，
		return error;
	}

	/**
	 * deleteOnExit only schedules removal for when the VM exits, whereas delApk deletes at once.
	 */
	public static void delImg() {

		File f_deve = new File(adv_device_path);
		f_deve.deleteOnExit();

		File f_sd = new File(adv_in_sdcard_path);
		f_sd.deleteOnExit();
	}

	public static void delApk() {
		File f_sd = new File(apk_in_sdcard_path);
		f_sd.delete();
		File f_deve = new File(device_path);
		f_deve.delete();
	}

	/**
	 * Same loop as downSoftFileToSDcard, but into a stream the caller opened. A null stream throws
	 * FileNotFoundException, which is an IOException, so it yields 2 like a connection failure;
	 * with no network the result is 0.
	 */
	public int downSoftFileToDevice(FileOutputStream output, String uri) {

		int error = 0;

		if (checkWeb(context)) {
			HttpURLConnection connection = null;
			try {
				if (output == null) {
					// 调用者没能打开文件（如存储不可写）
					throw new FileNotFoundException("文件无法写入");
				}
				URL url = new URL(uri);
				connection = (HttpURLConnection) url
						.openConnection();
				connection.setConnectTimeout(5000);
				InputStream is = connection.getInputStream();
				if (is == null) {
					throw new RuntimeException("安装文件时空的");
				} else {
					byte byt[] = new byte[1024];
					int index = 0;
					while ((index = is.read(byt)) >= 0) {
						error = 1;
						output.write(byt, 0, index);
					}
					is.close();
					output.close();
				}
			} catch (MalformedURLException e) {
				error = 2;
				e.printStackTrace();
			} catch (IOException e) {
				error = 2;
				e.printStackTrace();
			} finally {
				// 出错时也关闭连接
				if (connection != null) {
					connection.disconnect();
				}
			}

		}
		// 调用者的文件流在这里关闭（出错或没有网络时也关闭），重试要重新打开文件
		try {
			if (output != null) {
				output.close();
			}
		} catch (IOException e) {
		}
		// 返回的error值
		// 1 从网络获取信息来下载文件成功，
		// 0 虽连接较上服务器但是未下载到文件，
		// 2 未连接上了服务器，
		return error;
	}

	// 检测新版本
	public UpdateResponseEntityXml checkVersion(String url, int sign) {
		String xml = getFromServerXML(url, getRequestXml(sign));

		// The sentinel check must come first because only real reply XML can be parsed.
		ure = new UpdateResponseEntityXml();
		if (xml.equals(UpdateSoftUtil.CONNECT_FAIL_VALUE)
				|| xml.equals(UpdateSoftUtil.CONNECT_NO_INTERNET)) {
			ure.setResponseCode(xml);
		} else {
			ure = FromXmlToEntity.UpdateFromXmlToEntity(xml);
			if (ure.getResponseCode() != null
					&& ure.getResponseCode().equals("0")) {
				String filename = ure.getPhoneVersionUrl();
				if (ure.getPhoneVersionUrl() != null
						&& !ure.getPhoneVersionUrl().equals("")) {

					// Keeps the text between the last slash and .apk, so a/b/token12.apk gives
					// token12; it is only set on tsu here and is saved by a later updateSoftInfo
					// call.
					String filen = filename.substring(
							filename.lastIndexOf("/") + 1,
							filename.lastIndexOf(".apk"));

					tsu.setFile_name(filen);
				}
				if (ure.getPicVersionUrl() != null
						&& !ure.getPicVersionUrl().equals("")
						&& ure.getResponseCode().equals("0")) {
					// Runs on its own thread, so checkVersion returns before the images are
					// fetched.
					downLoadImg(ure, tsu);
				}

			}
			// Only sign 1 drives the prompt dialogs; other values just return the parsed reply.
			if (sign == 1) {
				isOrNoDownloadAndInstall(ure);
			}
		}
		return ure;
	}

	public void downLoadImg(final UpdateResponseEntityXml urex,
			final TokenSoftUpdateEntity tsu) {

		// Each image path comes from the first field of the picture URL string. It is saved into
		// the sdcard adv folder, or into the app files folder when no card is mounted, trying the
		// token server base URL first and url_top second. Every local path is listed whatever the
		// outcome, but the internet list holds only successful URLs; both lists and the
		// second-field string are saved on tsu.
		new Thread() {
			public void run() {

				String[] img_urls = getUrl(urex.getPicVersionUrl(), 0).split(
						",");

				String localhost_url_top = adv_in_sdcard_path;

				if (!haveSD()) {

					localhost_url_top = UpdateSoftUtil.adv_device_path;
				}

				if ((img_urls == null || img_urls.length == 0)) {
				} else {
					StringBuffer sb_img_urls = new StringBuffer();
					StringBuffer sb_img_inter_url = new StringBuffer();
					ZaldaliaDB ddb = new ZaldaliaDB();
					ddb.open(context);
					TokenSetEntity tst = ddb.getTokenSet();
					ddb.close();
					if (img_urls != null && img_urls.length > 0) {
						File adv_f_one = new File(adv_in_sdcard_path);
						adv_f_one.deleteOnExit();
						if (!adv_f_one.exists()) {
							adv_f_one.mkdir();
						}

						for (int i = 0; i < img_urls.length; i++) {

							String uu = img_urls[i];
							String filename = uu.substring(uu.lastIndexOf("/")
									+ 1);

							// Entries are comma-joined, and the last one gets no trailing comma.
							if (i == img_urls.length - 1) {
								sb_img_urls
										.append(localhost_url_top + filename);
							} else {

								sb_img_urls.append(localhost_url_top + filename
										+ ",");
							}

							try {
								FileOutputStream fos = new FileOutputStream(
										localhost_url_top + filename);

								int result = downSoftFileToDevice(fos, tst
										.getToken_server_url()
										+ uu);
								if (result == 1) {
									if (i == img_urls.length - 1) {
										sb_img_inter_url.append(tst.getToken_server_url() + uu);
									} else {
										sb_img_inter_url.append(tst.getToken_server_url() + uu
												+ ",");
									}

								} else {
									// 重新打开文件，不接在第一次写了一部分的内容后面
									fos = new FileOutputStream(localhost_url_top + filename);
									result = downSoftFileToDevice(fos, url_top
											+ uu);
									if (result == 1) {
										if (i == img_urls.length - 1) {
											sb_img_inter_url.append(url_top + uu);
										} else {
											sb_img_inter_url
													.append(url_top + uu + ",");
										}
									} else {
										if (result != 1) {
											// Both sources failed, so the partial or empty file is
											// removed, though its path stays in the local list.
											File f = new File(localhost_url_top
													+ filename);
											f.delete();
										}
									}

								}
							} catch (FileNotFoundException e) {
							}
						}
						tsu.setImg_localhost_url(sb_img_urls.toString());
						tsu.setImg_intner_url(sb_img_inter_url.toString());
						tsu.setImg_http_url(getUrl(ure.getPicVersionUrl(), 1));
						ZaldaliaDB db = new ZaldaliaDB();
						db.open(context);
						db.updateSoftInfo(tsu);
						db.close();
					}
				}
			}
		}.start();
	}

	public void isOrNoDownloadAndInstall(UpdateResponseEntityXml urex) {
		// Code 0 with a non-empty APK URL offers an update. Code 2 and the no-network sentinel get
		// their own messages, and anything else, including the connect-fail sentinel, shows the
		// generic failure dialog.
		if (urex.getResponseCode() != null
				&& urex.getResponseCode().equals("0")
				&& urex.getPhoneVersionUrl() != null
				&& !urex.getPhoneVersionUrl().equals("")) {
			PackageManager pm;
			PackageInfo pi = null;
			try {
				pm = context.getApplicationContext().getPackageManager();
				pi = pm.getPackageInfo(context.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {

				e.printStackTrace();
			}

			if (pi != null) {
				int version = pi.versionCode;
				int versionU = 0;
				try {
					// Server text such as 13.0 becomes 13 and is compared with the installed
					// versionCode. If parsing fails, versionU stays 0, so the app counts as
					// current and message 1 is shown.
					versionU = Integer.parseInt(urex.getPhoneVersion()
							.replace(".0", ""));
				} catch (Exception e) {

					e.printStackTrace();
				}
				if (version < versionU) {
					// 服务器的版本要比设备中的版本高,弹出确定对话框
					tsu.setApk_version(urex.getPhoneVersion());
					ZaldaliaDB ddb = new ZaldaliaDB();
					ddb.open(context);
					tsu = ddb.updateSoftInfo(tsu);
					ddb.close();
					uxe = urex;
					handler.sendEmptyMessage(7);

				} else {
					handler.sendEmptyMessage(1);
				}
			}
		} else if (urex.getResponseCode() != null
				&& urex.getResponseCode().equals("2")) {
			handler.sendEmptyMessage(1);
		} else if (urex.getResponseCode() != null
				&& urex.getResponseCode().equals(
						UpdateSoftUtil.CONNECT_NO_INTERNET)) {
			handler.sendEmptyMessage(0);
		} else {
			handler.sendEmptyMessage(2);
		}

	}

	public String getUrl(String uu, int i) {
		// Takes element i of each comma pair in a semicolon-separated string whose final character
		// is dropped. For a,b;c,d the pieces a,b and c,d are used, so i 0 gives a,c and i 1 gives
		// b,d. With zero or one semicolon, only the text left after dropping the last character is
		// split, so a,b; gives a for 0 and b for 1. A piece lacking element i contributes a fixed
		// placeholder URL instead.
		StringBuffer url = new StringBuffer("");

		if (uu.lastIndexOf(";") == uu.indexOf(";")) {
			url.append((uu.substring(0, uu.length() - 1)).split(",")[i]);

		} else if (uu == null || uu.trim().equals("")) {
		} else {

			// Reached only with two or more semicolons; a leading semicolon makes indexOf 0, and
			// the whole string is then split on commas.
			if (uu.indexOf(";") <= 0 || uu.indexOf(";") == uu.lastIndexOf(";")) {
				url.append(uu.split(",")[i]);

			} else {

				String[] pics = uu.substring(0, uu.length() - 1).split(";");
				for (int j = 0; j < pics.length; j++) {
					try {
						if (j == pics.length - 1) {
							url.append(pics[j].split(",")[i]);
						} else {
							url.append(pics[j].split(",")[i] + ",");
						}
					} catch (Exception e) {
						if (j == pics.length - 1) {
							url.append("http://www.vendor-site.example");
						} else {
							url.append("http://www.vendor-site.example" + ",");
						}
						e.printStackTrace();
					}
				}

			}

		}
		return url.toString();
	}

	// 启动线程下载文件
	public void startDownSoft(final String uri, final Context context,
			final TokenSoftUpdateEntity tsu) {
		// Posts 3 to show progress, then tries the token server base URL and afterwards url_top,
		// each with a freshly opened output. It always posts 4 last; because messages are handled
		// in order, that dismissal comes after any result message.
		new Thread() {
			public void run() {
				handler.sendEmptyMessage(3);
				FileOutputStream fos = null;

				// The APK goes to the sdcard when one is mounted, otherwise into the app's private
				// files folder; the stored local path is picked by the same haveSD test.
				if (haveSD()) {
					File file = new File(apk_in_sdcard_path);
					try {
						fos = new FileOutputStream(file);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				} else {
					try {
						fos = context.openFileOutput(apk_name,
								Context.MODE_WORLD_READABLE);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
				ZaldaliaDB ddb = new ZaldaliaDB();
				ddb.open(context);
				TokenSetEntity tse = ddb.getTokenSet();
				ddb.close();
				int error = downSoftFileToDevice(fos, tse.getToken_server_url()
						+ uri);

				if (error == 1) {
					String apk_url;
					if (haveSD()) {
						apk_url = apk_in_sdcard_path;
					} else {
						apk_url = device_path;
					}
					tsu.setApk_localhost_url(apk_url);
					tsu.setApk_intner_url(uri);
					ZaldaliaDB db = new ZaldaliaDB();
					db.open(context);
					db.updateSoftInfo(tsu);
					db.close();

					// 下载成功
					handler.sendEmptyMessage(5);
				} else {
					// 重新打开文件：第一次的流已关闭，或已写了一部分
					try {
						fos = haveSD() ? new FileOutputStream(apk_in_sdcard_path)
								: context.openFileOutput(apk_name, Context.MODE_WORLD_READABLE);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					error = downSoftFileToDevice(fos, url_top + uri);
					if (error == 1) {
						String apk_url;
						if (haveSD()) {
							apk_url = apk_in_sdcard_path;
						} else {
							apk_url = device_path;
						}
						tsu.setApk_localhost_url(apk_url);
						tsu.setApk_intner_url(uri);

						ZaldaliaDB db = new ZaldaliaDB();
						db.open(context);
						db.updateSoftInfo(tsu);
						db.close();

						// 下载成功
						handler.sendEmptyMessage(5);
					} else {
						// error is 0 or 2 here, which the handler shows as the no-network dialog
						// or the try-later dialog.
						handler.sendEmptyMessage(error);// 下载失败或未连接上服务器
					}
				}

				handler.sendEmptyMessage(4);
			}

		}.start();
	}

	// 获取请求的xml
	public String getRequestXml(int packType) {
		StringBuffer sb = new StringBuffer();
		// For packType 1 and versionCode 12 this gives the XML header, then TokenProtocol with
		// Version 1.0, PackageType 1, PhoneVersion 12 and AndriodVersion holding the OS release
		// plus a trailing space. If the package lookup fails, PhoneVersion is left out instead of
		// being sent as 0000.
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<TokenProtocol>" + "<Version>1.0</Version>"
				+ "<PackageType>" + packType + "</PackageType>");

		PackageManager pm = context.getPackageManager();
		PackageInfo pi;
		String version = "0000";

		try {
			pi = pm.getPackageInfo(context.getPackageName(), 0);
			version = pi.versionCode + "";

			sb.append("<PhoneVersion>" + version + "</PhoneVersion>");
		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();
		}

		sb.append("<AndriodVersion>" + Build.VERSION.RELEASE
				+ " </AndriodVersion>");
		sb.append("</TokenProtocol>");

		return sb.toString();
	}

	// 从服务器上获取数据返回
	public String getFromServerXML(String urlstr, String xml) {

		// Posts the XML as text/xml with 5 second connect and read timeouts and joins the reply
		// lines without their line breaks. is becomes true only after the whole reply is read, so
		// any exception, even mid-read, yields the connect-fail sentinel.
		StringBuffer sb = new StringBuffer();
		boolean is = false;

		if (checkWeb(context)) {
			HttpURLConnection connection = null;
			try {

				URL url = new URL(urlstr);

				connection = (HttpURLConnection) url
						.openConnection();
				connection
						.setRequestProperty("User-Agent",
								"Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Pragma", "no-cache");
				connection.setRequestProperty("Cache-Control", "no-cache");
				connection.setRequestProperty("Error-State", "200 OK");
				connection.setRequestProperty("Content-Type", "text/xml");
				connection.setConnectTimeout(5000);
				connection.setReadTimeout(5000);

				OutputStreamWriter osw = new OutputStreamWriter(connection
						.getOutputStream());
				// 向服务器发送xml

				osw.write(new String(xml.getBytes("utf-8")));
				osw.flush();
				osw.close();

				// 接收服务器返回的xml字符串对象
				InputStreamReader isr = new InputStreamReader(connection
						.getInputStream(), "utf-8");
				BufferedReader br = new BufferedReader(isr);
				String line = br.readLine();
				while (line != null) {
					sb.append(line);
					line = br.readLine();
				}
				is = true;
			} catch (MalformedURLException e) {
				is = false;
				e.printStackTrace();
			} catch (IOException e) {
				is = false;
				e.printStackTrace();
			} catch (Exception e) {

				is = false;
				e.printStackTrace();
			} finally {
				// 关闭连接及其输入输出流
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		/*
		 * 判断是否有网络及是否能上服务器
		 */
		if (!checkWeb(context) || !is) {
			if (!checkWeb(context)) {
				sb = new StringBuffer();
				sb.append(UpdateSoftUtil.CONNECT_NO_INTERNET);
			} else {
				if (!is) {
					sb = new StringBuffer();
					sb.append(UpdateSoftUtil.CONNECT_FAIL_VALUE);
				}
			}
		}
		return sb.toString();
	}

	// 初始化Handler
	public void initHandler() {
		// Codes are 0 no network, 1 already latest, 2 failed, 3 show progress, 4 dismiss progress,
		// 5 offer install, 6 create the progress dialog and 7 offer download.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					// 未连接网络
					ZaldaliaUtil.showCustomMessageOK(context, "温馨提示",
							"下载失败，你还未连接网络，请检查网络连接");
				}
				if (msg.what == 1) {
					// 没有新版本
					ZaldaliaUtil.showCustomMessageOK(context, "温馨提示", "此版本已经是最新版");
				}
				if (msg.what == 2) {
					// 下载失败，请求失败
					ZaldaliaUtil.showCustomMessageOK(context, "温馨提示",
							"下载失败，请稍后重试");
				}
				if (msg.what == 3) {
					// 正在下载中
					pd = ZaldaliaUtil.showProgressDialog(context,
							"请稍等", "正在下载中...");
					try {
						pd.show();
					} catch (Exception e) {

					}
				}

				if (msg.what == 4) {

					if (pd != null) {
						try {
							pd.dismiss();
						} catch (Exception e) {

						}
					}
					// 结束下载对话框

				}

				if (msg.what == 5) {
					// 询问安装
					d = ZaldaliaUtil.showCustomMessageOkAndCancel(context,
							"温馨提示", "下载成功，是否安装程序？", new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									String apk_url;
									if (haveSD()) {
										apk_url = apk_in_sdcard_path;
									} else {
										apk_url = device_path;
									}
									// Opens the package installer on the local APK, whose path is
									// chosen by the same haveSD test used when downloading.
									Intent intent = new Intent(
											Intent.ACTION_VIEW);
									intent
											.setDataAndType(
													Uri
															.fromFile(new File(
																	apk_url)),
													"application/vnd.android.package-archive");
									context.startActivity(intent);
									d.dismiss();
								}
							});
					d.show();
				}

				if (msg.what == 6) {
					pd = new ProgressDialog(context);
				}

				if (msg.what == 7) {
					// 询问下载
					d = ZaldaliaUtil.showCustomMessageOkAndCancel(context,
							"温馨提示", "发现新版本是否下载？", new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// uxe was set by isOrNoDownloadAndInstall just before it
									// posted this message.
									String uri = uxe.getPhoneVersionUrl();

									startDownSoft(uri, context, tsu);

									d.dismiss();
								}
							});
					d.show();
				}
			}
		};
	}

	public boolean haveSD() {
		// True only when external storage is mounted read-write; a read-only mount counts as no
		// card.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else
			return false;

	}

	public void isExistFileAndDel() {
		// Removes only the sdcard APK, while delApk also removes the copy in the app files folder.
		File file = new File(apk_in_sdcard_path);
		if (file.exists()) {

			file.delete();
		}
	}

	public boolean checkWeb(Context context) {

		// Any exception is treated as offline.
		try {
			boolean is = false;
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo ni = cm.getActiveNetworkInfo();
				if (ni != null && ni.isAvailable()) {
					is = true;
				}
			}
			return is;
		} catch (Exception e) {
			return false;
		}

	}

}
