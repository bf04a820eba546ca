/*
 * Exercises the app's update check and advert download against a local TokenServer. Each test
 * points the app at the server through SetActivity (setServer) and chooses what the server
 * announces with setUpdate. It then drives the About screen's check item or a full app start, and
 * verifies dialogs, files, Intents and the database row. Each test gets its own server and its own
 * apk bytes, stamped with nanoTime, so a byte-for-byte match proves the file came from this run.
 * Dialogs and the database are polled with waitFor for up to 10 or 15 seconds, rather than checked
 * right after a click.
 */
package com.zaldalia.alan.main;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ListView;

import com.zaldalia.alan.util.TokenSoftUpdateEntity;
import com.zaldalia.alan.util.UpdateSoftUtil;
import com.zaldalia.alan.util.ZaldaliaDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import tokenserver.TokenServer;

/** Update check (InitAdv and 检查更新) and advert images against the token server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private TokenServer ts;
	private File apkFile;
	private byte[] apk;

	@Before
	public void setUp() throws Exception {
		// The apk and advert images are written under UpdateSoftUtil's SD card paths, so external
		// storage is marked mounted first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ts = TokenServer.start(0);
		apk = ("apk " + System.nanoTime()).getBytes(UTF_8);
		apkFile = tmp.newFile("new.apk");
		Files.write(apkFile.toPath(), apk);
	}

	@After
	public void tearDown() {
		ts.stop();
	}

	/** 关于 → 检查更新, version 2 announced: 下载 → apk in the SD folder zaldalia/ → 安装 opens the package installer. */
	@Test
	public void aboutDownloadsNewVersionAndOffersInstall() throws Exception {
		// Version "2" with an apk makes the server send that version together with a files/ URL
		// for the apk.
		ts.setUpdate("2", apkFile);
		setServer();
		download();
		File f = new File(UpdateSoftUtil.apk_path, "zaldaliaMobileToken.apk");
		assertTrue(f.getPath(), f.getParentFile().getPath().endsWith("/zaldalia"));
		assertArrayEquals(apk, Files.readAllBytes(f.toPath()));
		// Confirming the download-success dialog must produce the install Intent checked next.
		AppDriver.clickDialog("确定");
		assertInstall(f);
	}

	/** 检查更新 with version 1 or no apk: 此版本已经是最新版; stand-in stopped: default address, then 再次连接失败. */
	@Test
	public void checkUpToDateOrUnreachable() {
		setServer();
		Activity about = AppDriver.launch(AboutTokenActivity.class);
		// With version 1 the app finds no newer build. With no apk the server sends an empty
		// PhoneVersion and ResponseCode 2, because nothing is announced, and both cases must show
		// the up-to-date message.
		ts.setUpdate("1", apkFile);
		check(about, "此版本已经是最新版");
		ts.setUpdate("2", null);
		check(about, "此版本已经是最新版");
		// Once the server is stopped, the saved address fails, the app falls back to its default
		// address with a toast, and that attempt fails as well.
		ts.stop();
		check(about, "再次连接失败，请稍后再试");
		assertTrue(ShadowToast.showedToast("您设置的服务器地址不可用，现在用程序默认的地址重新连接"));
	}

	/** Start with two adverts announced: both stored; 动态密码 shows the first, a tap opens its link. */
	@Test
	public void startDownloadsAdvertsShownOnPasswordScreen() throws Exception {
		// Widths 30 and 50 tell the two images apart, and the password screen must show the
		// 30-wide first one.
		File a = png("a.png", 30), b = png("b.png", 50);
		ts.setUpdate("1", null, a + ",http://adv.example/one", b + ",http://adv.example/two");
		// A first start leaves the first-launch path behind, and a manual activation with the
		// issued serial and code puts one token in the list for item 0 later on.
		AppDriver.startApp();
		String[] t = ts.issueManual(null, null);
		Activity h = AppDriver.launch(HandActivityTokenMain.class,
				new Intent(RuntimeEnvironment.getApplication(), HandActivityTokenMain.class).putExtra("type", true));
		AppDriver.type(h, R.id.hand_add_nameText, "adv");
		AppDriver.click(h, R.id.hand_add_ok_btn);
		AppDriver.clickDialog("确定");
		AppDriver.type(h, R.id.hand_activity_add_nameText, t[0]);
		AppDriver.type(h, R.id.hand_activity_server_text, t[2]);
		AppDriver.click(h, R.id.hand_activity_okbtn);
		assertEquals(ActivityTokenSuccess.class.getName(), AppDriver.nextIntent().getComponent().getClassName());
		setServer();

		// This start triggers the advert download. row is a one-slot array so that the lambda can
		// keep the last row it read, and it is polled until the local image paths are set.
		Activity main = AppDriver.startApp();
		TokenSoftUpdateEntity[] row = new TokenSoftUpdateEntity[1];
		assertTrue(AppDriver.waitFor(() -> (row[0] = apkInfo()).getImg_localhost_url() != null, 10000));
		String adv = UpdateSoftUtil.adv_in_sdcard_path, top = ts.baseUrl();
		// All three columns are comma lists in the order announced: SD paths, base URL plus
		// files/name, and the links.
		assertEquals(adv + "a.png," + adv + "b.png", row[0].getImg_localhost_url());
		assertEquals(top + "files/a.png," + top + "files/b.png", row[0].getImg_intner_url());
		assertEquals("http://adv.example/one,http://adv.example/two", row[0].getImg_http_url());
		assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(new File(adv, "a.png").toPath()));
		assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(new File(adv, "b.png").toPath()));

		AppDriver.clickItem((ListView) main.findViewById(R.id.mylistview), 0);
		Activity auth = AppDriver.follow();
		AppDriver.clickItem((ListView) auth.findViewById(R.id.authentication_listview), 0);
		Activity p = AppDriver.follow();
		assertTrue(p instanceof ZaldaliaPasswordActivity);
		ImageView iv = (ImageView) p.findViewById(R.id.zaldalia_adv_img);
		assertEquals(30, ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth());
		iv.performClick();
		Intent it = AppDriver.nextIntent();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals("http://adv.example/one", it.getDataString());
		AppDriver.click(p, R.id.dynamic_password_btn_add);
	}

	/** A downloaded newer apk left uninstalled: the next start's token list offers to install it. */
	@Test
	public void nextStartOffersPendingInstall() {
		ts.setUpdate("2", apkFile);
		AppDriver.startApp();
		setServer();
		download();
		// Cancelling leaves the downloaded apk uninstalled, and the next start must detect this.
		AppDriver.clickDialog("取消");
		Activity main = AppDriver.startApp();
		assertTrue(main instanceof MainActivity);
		assertTrue(AppDriver.dialogText().contains("您上次下载完新版本还未安装，是否安装程序？"));
		AppDriver.clickDialog("确定");
		assertInstall(new File(UpdateSoftUtil.apk_in_sdcard_path));
	}

	/** The apk file cannot be opened for writing (a folder in its place): 下载失败 shows instead of a dead download. */
	@Test
	public void downloadToUnwritableFileFails() {
		ts.setUpdate("2", apkFile);
		setServer();
		// A directory at the apk path makes opening it for writing fail. Any old file is deleted
		// first so that mkdirs can create the directory, and the finally block removes it so that
		// later tests can write the apk again.
		File f = new File(UpdateSoftUtil.apk_in_sdcard_path);
		f.delete();
		assertTrue(f.mkdirs());
		try {
			Activity about = AppDriver.launch(AboutTokenActivity.class);
			AppDriver.clickItem((ListView) about.findViewById(R.id.about_listview_type), 1);
			waitDialog("发现新版本是否下载？");
			AppDriver.clickDialog("确定");
			waitDialog("下载失败，请稍后重试");
		} finally {
			f.delete();
		}
	}

	/**
	 * Saves the base URL, waits for the availability dialog, and requires main_set_token to start
	 * MainActivity.
	 */
	private void setServer() {
		Activity s = AppDriver.launch(SetActivity.class);
		AppDriver.type(s, R.id.main_set_server_address, ts.baseUrl());
		AppDriver.click(s, R.id.main_url_sure_btn);
		waitDialog("恭喜您，服务地址可用");
		AppDriver.clickDialog("确定");
		AppDriver.click(s, R.id.main_set_token);
		assertEquals(MainActivity.class.getName(), AppDriver.nextIntent().getComponent().getClassName());
	}

	private static void download() {
		Activity about = AppDriver.launch(AboutTokenActivity.class);
		AppDriver.clickItem((ListView) about.findViewById(R.id.about_listview_type), 1);
		waitDialog("发现新版本是否下载？");
		AppDriver.clickDialog("确定");
		waitDialog("下载成功，是否安装程序？");
	}

	/**
	 * Remembers the dialog shown before the click, so a message left from an earlier check cannot
	 * satisfy the wait; only a different dialog containing msg passes.
	 */
	private static void check(Activity about, String msg) {
		Dialog before = AppDriver.dialog();
		AppDriver.clickItem((ListView) about.findViewById(R.id.about_listview_type), 1);
		assertTrue(AppDriver.dialogText(), AppDriver.waitFor(() -> AppDriver.dialog() != before && AppDriver.dialogText().contains(msg), 15000));
	}

	/**
	 * Unlike check, this accepts the dialog already showing if it contains msg; on failure the
	 * last dialog text is reported.
	 */
	private static void waitDialog(String msg) {
		assertTrue(AppDriver.dialogText(), AppDriver.waitFor(() -> AppDriver.dialogText().contains(msg), 15000));
	}

	/**
	 * An install offer is an ACTION_VIEW Intent on the file's Uri with the Android package MIME
	 * type.
	 */
	private static void assertInstall(File f) {
		Intent it = AppDriver.nextIntent();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals(Uri.fromFile(f), it.getData());
		assertEquals("application/vnd.android.package-archive", it.getType());
	}

	/**
	 * Opens and closes its own database connection on each call, because waitFor calls it
	 * repeatedly.
	 */
	private static TokenSoftUpdateEntity apkInfo() {
		ZaldaliaDB db = new ZaldaliaDB();
		db.open(RuntimeEnvironment.getApplication());
		TokenSoftUpdateEntity t = db.getApkInfo();
		db.close();
		return t;
	}

	/**
	 * A black PNG, w wide and 20 high; only the width is checked later.
	 */
	private File png(String name, int w) throws Exception {
		File f = tmp.newFile(name);
		ImageIO.write(new BufferedImage(w, 20, BufferedImage.TYPE_INT_RGB), "png", f);
		return f;
	}
}
