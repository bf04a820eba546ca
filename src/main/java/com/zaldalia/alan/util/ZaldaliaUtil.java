/*
 * Static helpers shared by the app: toasts callable from any thread, dialogs built from the app's
 * own layouts, swipe direction, and expiry of a token's service code. Six-digit token passwords
 * come from HMAC-SHA1 over a 20-byte SHA-1 seed with dynamic truncation. The dynamic code signs an
 * 8-byte big-endian step, and the challenge code appends up to 64 challenge characters.
 * isShowServerCode opens and closes its own ZaldaliaDB and needs no UI, so it can run on a worker
 * thread such as ZaldaliaServer's.
 */
package com.zaldalia.alan.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldalia.alan.main.R;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 公共方法：提示框、手势方向、服务码显示期限、令牌算法。
 */
public class ZaldaliaUtil {
	public static final int GESTURE_LEFT = 1;
	public static final int GESTURE_RIGHT = 2;

	/**
	 * The context is ignored; an instance is needed only for showAlertHelp, the one non-static
	 * method.
	 */
	public ZaldaliaUtil(Context context) {
	}

	// Toast，任何线程都可调用
	public static void showToast(final String msg, final int time, final Context context) {
		Runnable r = new Runnable() {
			public void run() {
				// A time above 5 picks LENGTH_LONG and anything else LENGTH_SHORT, so 3 is short
				// and 6 is long.
				Toast.makeText(context, msg, time > 5 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			}
		};
		// On the main thread the toast shows at once; from other threads it is posted to the main
		// looper, which Toast needs.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}

	// 只有确定按钮的提示框，点确定关闭
	public static void showCustomMessageOK(Context context, String title, String msg) {
		// This overload shows the dialog itself, and the OK button only dismisses it.
		final Dialog d = createDialog(context, R.layout.dialog_ok_view, title, msg);
		d.findViewById(R.id.dialog_ok_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				d.dismiss();
			}
		});
		d.show();
	}

	// 只有确定按钮的提示框，由调用者显示和关闭
	public static Dialog showCustomMessageOK(Context context, String title, String msg, View.OnClickListener ok) {
		Dialog d = createDialog(context, R.layout.dialog_ok_view, title, msg);
		// The caller's listener replaces any dismiss, so it must dismiss the dialog itself.
		d.findViewById(R.id.dialog_ok_ok).setOnClickListener(ok);
		return d;
	}

	// 确定、取消提示框，由调用者显示；取消关闭
	public static Dialog showCustomMessageOkAndCancel(Context context, String title, String msg, View.OnClickListener ok) {
		final Dialog d = createDialog(context, R.layout.dialog_ok_cancel_view, title, msg);
		d.findViewById(R.id.dialog_ok_cancel_ok).setOnClickListener(ok);
		d.findViewById(R.id.dialog_ok_cancel_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				d.dismiss();
			}
		});
		return d;
	}

	// 显示进度框并返回
	public static ProgressDialog showProgressDialog(Context context, String title, String msg) {
		ProgressDialog pd = new ProgressDialog(context);
		// The layout is set after show and the text views are then looked up in it, so title and
		// msg land in the custom layout.
		pd.show();
		pd.setContentView(R.layout.pro_dialog_xml);
		((TextView) pd.findViewById(R.id.pro_title)).setText(title);
		((TextView) pd.findViewById(R.id.pro_mess)).setText(msg);
		return pd;
	}

	private static Dialog createDialog(Context context, int layout, String title, String msg) {
		Dialog d = new Dialog(context);
		// FEATURE_NO_TITLE must be requested before setContentView; Android throws if content was
		// already set.
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setContentView(layout);
		((TextView) d.findViewById(R.id.dialog_title)).setText(title);
		((TextView) d.findViewById(R.id.dialog_message)).setText(msg);
		return d;
	}

	// 帮助列表：点标题显示该页的说明
	public void showAlertHelp(final Activity activity, String title, final List<Map<String, Object>> datas) {
		final Dialog d = new Dialog(activity);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setContentView(R.layout.alert_help_view);
		((TextView) d.findViewById(R.id.alert_help_title)).setText(title);
		ListView lv = (ListView) d.findViewById(R.id.help_listview);
		// Each map's "title" fills the row's button; "detail" is read only when a row is clicked
		// and is rendered as HTML.
		lv.setAdapter(new SimpleAdapter(activity, datas, R.layout.help_detail_listview,
				new String[] { "title" }, new int[] { R.id.help_listview_title_btn }));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The detail dialog opens over the list, which stays open behind it and is closed
				// by its own cancel button.
				final Dialog dd = new Dialog(activity);
				dd.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dd.setContentView(R.layout.alert_help_detail_xml);
				((TextView) dd.findViewById(R.id.alert_help_detail_title)).setText(String.valueOf(datas.get(position).get("title")));
				TextView tv = (TextView) dd.findViewById(R.id.alert_dialog_message);
				tv.setText(Html.fromHtml(String.valueOf(datas.get(position).get("detail"))));
				// ScrollingMovementMethod lets long help text scroll inside the TextView.
				tv.setMovementMethod(ScrollingMovementMethod.getInstance());
				((Button) dd.findViewById(R.id.alert_help_detail_cancel)).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dd.dismiss();
					}
				});
				dd.show();
			}
		});
		((Button) d.findViewById(R.id.alert_cancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				d.dismiss();
			}
		});
		d.show();
	}

	// 手势方向：横向（|dx|>=|dy|）时返回左或右，否则0
	public static int getDir(float sx, float sy, float ex, float ey) {
		float dx = ex - sx, dy = ey - sy;
		// Ties count as horizontal. dx=30, dy=-30 gives GESTURE_RIGHT; dx=-10, dy=40 gives 0; no
		// movement at all gives GESTURE_LEFT.
		if (Math.abs(dx) < Math.abs(dy)) {
			return 0;
		}
		return dx > 0 ? GESTURE_RIGHT : GESTURE_LEFT;
	}

	// 服务码激活后显示24小时，过期清除（后台线程调用，无界面）
	public static boolean isShowServerCode(TokenEntity te, Context context) {
		// Only tokens whose flag is "0" are checked; any other value, null included, returns false
		// without touching the database.
		if (!"0".equals(te.getToken_is_show_server_code())) {
			return false;
		}
		try {
			// A null or unparsable activation time throws, is caught, and falls through to
			// clearing, just like an expired code.
			Date d = new SimpleDateFormat("yyyyMMddHHmmss").parse(te.getToken_activity_time());
			// 24L*60*60*1000 = 86,400,000 ms. Anything younger keeps the code, and a time in the
			// future gives a negative difference that also keeps it.
			if (System.currentTimeMillis() - d.getTime() < 24L * 60 * 60 * 1000) {
				return true;
			}
		} catch (Exception e) {
		}
		// Reached on expiry or parse failure: the code is cleared in storage and false is
		// returned.
		ZaldaliaDB db = new ZaldaliaDB();
		db.open(context);
		db.clearServerCode(te.getToken_id());
		db.close();
		return false;
	}

	// 手动激活：激活码校验通过返回种子(SHA-1(序列号+激活码))，否则20个0字节
	public static byte[] GetGreSeed(String sn, String activeCode, String checkCode) {
		try {
			// checkCode must equal truncate of the digest at offset 0, zero-padded to six digits;
			// a value of 42 must be given as "000042".
			byte[] h = MessageDigest.getInstance("SHA-1").digest((sn + activeCode).getBytes(StandardCharsets.UTF_8));
			return String.format("%06d", truncate(h, 0)).equals(checkCode) ? h : new byte[20];
		} catch (GeneralSecurityException e) {
			return new byte[20];
		}
	}

	// 动态口令（HOTP，6位）
	public static String GetGreDynamic(byte[] seed, long step) {
		// step is written as 8 big-endian bytes, so 1 becomes 00 00 00 00 00 00 00 01.
		return hotp(seed, ByteBuffer.allocate(8).putLong(step).array());
	}

	// 挑战应答口令：步数后接挑战码（前64位）
	public static String GetGreChallenge(byte[] seed, String challenge, long step) {
		// Only the first 64 characters are used and shorter challenges are used whole. Encoding is
		// UTF-8, so each non-ASCII character adds more than one byte.
		byte[] c = challenge.substring(0, Math.min(64, challenge.length())).getBytes(StandardCharsets.UTF_8);
		// copyOf keeps the 8 step bytes and grows the array with zeros, which the next line
		// overwrites with the challenge bytes.
		byte[] msg = Arrays.copyOf(ByteBuffer.allocate(8).putLong(step).array(), 8 + c.length);
		System.arraycopy(c, 0, msg, 8, c.length);
		return hotp(seed, msg);
	}

	private static String hotp(byte[] seed, byte[] msg) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(seed, "HmacSHA1"));
			byte[] h = mac.doFinal(msg);
			// The low 4 bits of the last HMAC byte choose an offset from 0 to 15. With a 20-byte
			// HMAC-SHA1 result, offset 15 still reads bytes 15–18 within range.
			return String.format("%06d", truncate(h, h[h.length - 1] & 0xf));
		} catch (GeneralSecurityException e) {
			// If HmacSHA1 is unavailable or the seed is rejected, the password is "".
			return "";
		}
	}

	// 取4字节（大端）去掉最高位后模1000000
	private static int truncate(byte[] h, int off) {
		// Clearing the sign bit gives 0 to 2^31-1 before the modulo; the bytes 80 00 00 2A give
		// 0x2A = 42.
		return (ByteBuffer.wrap(h, off, 4).getInt() & 0x7fffffff) % 1000000;
	}
}
