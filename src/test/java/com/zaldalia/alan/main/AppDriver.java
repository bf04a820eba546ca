package com.zaldalia.alan.main;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldalia.alan.util.TokenEntity;
import com.zaldalia.alan.util.ZaldaliaDB;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** Drives the app's screens the way a user does: taps, dialogs, and the activities they start. */
public final class AppDriver {

	private AppDriver() {
	}

	/** Runs the main looper until the condition holds, letting worker threads run meanwhile. */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static <T extends Activity> T launch(Class<T> c, Intent intent) {
		T a = Robolectric.buildActivity(c, intent).setup().get();
		idle();
		return a;
	}

	public static <T extends Activity> T launch(Class<T> c) {
		return launch(c, new Intent(RuntimeEnvironment.getApplication(), c));
	}

	/** The next activity the app started, or null. */
	public static Intent nextIntent() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Waits for the app to start an activity and opens it as the system would. */
	@SuppressWarnings("unchecked")
	public static Activity follow(long timeoutMs) {
		Intent[] next = new Intent[1];
		if (!waitFor(() -> (next[0] = nextIntent()) != null, timeoutMs))
			fail("no activity was started");
		assertNotNull(next[0].getComponent());
		try {
			return launch((Class<Activity>) Class.forName(next[0].getComponent().getClassName()), next[0]);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	public static Activity follow() {
		return follow(5000);
	}

	/** Launches the app from the launcher and returns the screen the splash leads to. */
	public static Activity startApp() {
		launch(StartMainActivity.class);
		return follow(15000);
	}

	public static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertNotNull("view " + id, v);
		v.performClick();
		idle();
	}

	public static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The stored token with this name, or null. */
	public static TokenEntity token(String name) {
		ZaldaliaDB db = new ZaldaliaDB();
		db.open(RuntimeEnvironment.getApplication());
		TokenEntity te = new TokenEntity();
		te.setToken_name(name);
		te = db.fromTokenNameOrID(te);
		db.close();
		return te;
	}

	public static void clickItem(ListView lv, int position) {
		View row = lv.getAdapter().getView(position, null, lv);
		lv.performItemClick(row, position, lv.getAdapter().getItemId(position));
		idle();
	}

	public static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** All text shown by the latest dialog, joined. */
	public static String dialogText() {
		Dialog d = dialog();
		return d == null ? "" : text(d.getWindow().getDecorView());
	}

	public static String text(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(text(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	/** Taps the button of the latest dialog that carries this word. */
	public static void clickDialog(String word) {
		Dialog d = dialog();
		assertNotNull("no dialog", d);
		View b = find(d.getWindow().getDecorView(), word);
		assertNotNull("no button " + word + " in: " + dialogText(), b);
		b.performClick();
		idle();
	}

	private static View find(View v, String word) {
		if (v instanceof TextView && v.isClickable() && word.contentEquals(((TextView) v).getText()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), word);
				if (f != null)
					return f;
			}
		return null;
	}
}
