package com.galnoBex.fmchealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.galnoBex.fmchealth.fhp030_record.Singleton;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import fmcserver.FmcServer;

/** Test helpers: the web-service stand-in, logging in through fhp001, waiting for background work. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

	@Before
	public void startServer() {
		// The server is started before every test, since each test calls it directly or through
		// the screens.
		FmcServer.start();
	}

	@Before
	public void freshListFilter() {
		// Singleton outlives a test in the same JVM, so without this reset one test's stored
		// filter would leak into the next.
		Singleton.getSharedInstance().setPosition(-1); // as in a new app process
	}

	/** Idles the main looper until cond holds (background work posts its results there). */
	protected static void waitFor(String what, BooleanSupplier cond) {
		// The deadline is 15 seconds. The looper is idled before each check, so even a condition
		// that already holds runs pending main-thread work once.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				// The short sleep lets background threads move on between idles.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The message of the newest alert dialog, or null. */
	protected static String latestAlert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// This is the newest alert shown, whether or not it is still open, so waiting for a
		// message that an earlier alert already showed returns at once.
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	protected static void waitForAlert(String message) {
		waitFor("alert " + message, () -> message.equals(latestAlert()));
	}

	/** The next activity the given one started, waited for. */
	protected static Intent nextStarted(Activity activity) {
		Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so each started intent can be
		// taken only once.
		waitFor("a started activity", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
		// setup() takes the screen through create, start and resume and makes it visible.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	protected static <T extends Activity> T start(Intent intent) {
		@SuppressWarnings("unchecked")
		Class<T> screen = (Class<T>) classOf(intent);
		return start(screen, intent);
	}

	private static Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	protected static String text(Activity screen, int id) {
		return ((android.widget.TextView) screen.findViewById(id)).getText().toString();
	}

	protected static String text(View row, int id) {
		return ((android.widget.TextView) row.findViewById(id)).getText().toString();
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		// performClick returns true only when a click listener ran, so this fails for a view with
		// no listener.
		assertTrue(view.performClick());
	}

	/** Logs in through the launcher screen fhp001 and returns the main menu it opens. */
	protected static fhp002 login(String user, String password) {
		fhp001 login = start(fhp001.class, new Intent());
		type(login, R.id.fhp001_editText1, user);
		type(login, R.id.fhp001_editText2, password);
		click(login, R.id.fhp001_button1);
		Intent menu = nextStarted(login);
		assertEquals(fhp002.class.getName(), menu.getComponent().getClassName());
		return start(menu);
	}

	/** Logs out through the screen's options menu (item 0, as a user would before someone else logs in) and logs in as user. */
	protected static fhp002 switchUser(MainActivity screen, String user, String password) {
		// The logout item has menu id 0.
		shadowOf(screen).clickMenuItem(0);
		assertEquals(fhp001.class.getName(), nextStarted(screen).getComponent().getClassName());
		return login(user, password);
	}

	/** Opens the main menu's grid item with the given title and returns the screen it starts. */
	protected static <T extends Activity> T openFromMenu(fhp002 menu, int title) {
		return start(pickFromMenu(menu, title));
	}

	/** Picks the main menu's grid item with the given title and returns the intent it started. */
	protected static Intent pickFromMenu(fhp002 menu, int title) {
		int position = 0;
		// A title that is not in fhp002_titles runs past the end of the array and throws.
		while (Common.fhp002_titles[position] != title) {
			position++;
		}
		return pick(menu, R.id.gv, position);
	}

	/** Picks the item at position of a screen's list (e.g. a sub-menu's R.id.menu_list) and returns the screen it starts. */
	protected static <T extends Activity> T openFromList(Activity screen, int listId, int position) {
		return start(pick(screen, listId, position));
	}

	/** Picks the item at position of an AdapterView (grid or list) and returns the intent it started. */
	protected static Intent pick(Activity screen, int listId, int position) {
		android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) screen.findViewById(listId);
		// Populating makes the adapter's rows into children, so getChildAt(position) finds a view;
		// the id passed is the position.
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(position), position, position);
		return nextStarted(screen);
	}

	/** Calls the web service as the screens do (MainActivity.JsonApiThread); args are name, value pairs (USER_ID included). */
	protected static org.json.JSONObject callApi(MainActivity on, String act, String... args) {
		java.util.Map<String, String> map = new java.util.LinkedHashMap<>();
		// Arguments come in name, value pairs; an odd count throws. Insertion order is kept, and a
		// repeated name keeps its last value.
		for (int i = 0; i < args.length; i += 2) {
			map.put(args[i], args[i + 1]);
		}
		android.os.Bundle[] answer = new android.os.Bundle[1];
		// The handler runs on the main looper, so the answer appears only while waitFor idles it.
		on.new JsonApiThread(act, new android.os.Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				answer[0] = msg.getData();
			}
		}, map).start();
		waitFor(act, () -> answer[0] != null);
		try {
			// With no "json" entry, the null string throws here, and the failure reports the "err"
			// entry instead.
			return new org.json.JSONObject(answer[0].getString("json"));
		} catch (org.json.JSONException | NullPointerException e) {
			throw new AssertionError(act + ": " + answer[0].getString("err"), e);
		}
	}

	/** The row (direct child of rows) that shows the text in one of its TextViews, or null. */
	protected static View rowShowing(View rows, String text) {
		android.view.ViewGroup group = (android.view.ViewGroup) rows;
		for (int i = 0; i < group.getChildCount(); i++) {
			if (viewShowing(group.getChildAt(i), text)) {
				return group.getChildAt(i);
			}
		}
		return null;
	}

	/** The row of a screen's list (by id) that shows the text, waited for. */
	protected static View waitForRow(Activity screen, int list, String text) {
		View[] found = new View[1];
		waitFor("a row with " + text, () -> (found[0] = rowShowing(screen.findViewById(list), text)) != null);
		return found[0];
	}

	private static boolean viewShowing(View v, String text) {
		if (v instanceof android.widget.TextView) {
			return ((android.widget.TextView) v).getText().toString().contains(text);
		}
		// Nested groups are searched recursively; any TextView whose text contains the given text
		// matches.
		return v instanceof android.view.ViewGroup && rowShowing(v, text) != null;
	}

	/** Hands what a screen started for a result gave back (setResult + finish) to the screen that started it. */
	protected static void handBack(Activity caller, Intent request, Activity started) {
		assertTrue("the started screen finished", started.isFinishing());
		shadowOf(caller).receiveResult(request, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
	}

	/** Clicks the button that opens a DatePickerDialog and sets the date (month 1-12). */
	protected static void pickDate(Activity activity, int button, int year, int month, int day) {
		click(activity, button);
		android.app.DatePickerDialog dialog = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// DatePicker months are 0-based, so month 3 is passed as 2.
		dialog.updateDate(year, month - 1, day);
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// Without this idle, the click has not yet reached the dialog, and the date is not set.
		shadowOf(Looper.getMainLooper()).idle(); // the button's click reaches the dialog through its handler
	}

	/** Clicks the button that opens a TimePickerDialog and sets the time. */
	protected static void pickTime(Activity activity, int button, int hour, int minute) {
		click(activity, button);
		android.app.TimePickerDialog dialog = (android.app.TimePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		dialog.updateTime(hour, minute);
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle(); // the button's click reaches the dialog through its handler
	}

	/** A quick upward swipe (finger from near the bottom to the middle of the screen), as to see more of a list. */
	protected static void flingUp(Activity activity) {
		long t = android.os.SystemClock.uptimeMillis();
		// Five events at x 150, from y 460 to 260 in 50-pixel steps, 15 ms apart: down, three
		// moves, up. That is 200 pixels in 60 ms.
		float[] ys = { 460, 410, 360, 310, 260 };
		for (int i = 0; i < ys.length; i++) {
			int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN
					: i == ys.length - 1 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
			activity.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 15 * i, action, 150, ys[i], 0));
		}
	}

	/** Adds a sport record of now for the logged-in user through fhp004 (kind s01, picked in fhp004_1), waited for. */
	protected static void addSportRecord(String minutes, String km, String steps) {
		fhp004 entry = start(fhp004.class, new Intent());
		pickSportKind(entry, R.id.kind_select, "s01");
		type(entry, R.id.sports_m, minutes);
		type(entry, R.id.sports_dis, km);
		type(entry, R.id.sports_step, steps);
		shadowOf(entry).clickMenuItem(R.id.record_save);
		waitFor("the sport record saved", entry::isFinishing);
	}

	/** How many rows the query finds in this phone's database. */
	protected static int count(String sql) {
		android.database.sqlite.SQLiteDatabase db = new Database.DatabaseHelper(
				org.robolectric.RuntimeEnvironment.getApplication()).getReadableDatabase();
		// A fresh helper is opened for each query and closed afterwards.
		try (android.database.Cursor c = db.rawQuery(sql, null)) {
			return c.getCount();
		} finally {
			db.close();
		}
	}

	/** LOGIN_FLG of the user's REMEMBER_ME row on this phone. */
	protected static String loginFlag(String user) {
		android.database.sqlite.SQLiteDatabase db = new Database.DatabaseHelper(
				org.robolectric.RuntimeEnvironment.getApplication()).getReadableDatabase();
		try (android.database.Cursor c = db.rawQuery("SELECT LOGIN_FLG FROM REMEMBER_ME WHERE USER_ID = ?", new String[] { user })) {
			assertTrue("a REMEMBER_ME row for " + user, c.moveToFirst());
			return c.getString(0);
		} finally {
			db.close();
		}
	}

	/** Clicks the view that opens fhp004_1, picks the sport kind (e.g. "s03") there and hands the choice back. */
	protected static void pickSportKind(Activity screen, int opener, String kind) {
		click(screen, opener);
		Intent pick = nextStarted(screen);
		fhp004_1 kinds = start(pick);
		android.view.ViewGroup rows = (android.view.ViewGroup) kinds.findViewById(R.id.sports_list);
		for (int i = 0; i < rows.getChildCount(); i++) {
			// Row tags start with the kind followed by "=_="; every matching row is clicked. If
			// none matches, the list screen does not finish, and handBack fails.
			if (String.valueOf(rows.getChildAt(i).getTag()).startsWith(kind + "=_=")) {
				rows.getChildAt(i).performClick();
			}
		}
		handBack(screen, pick, kinds);
	}

	/** Network on or off as check_network sees it (off: mobile and wifi DISCONNECTED, no active network). */
	protected static void setOnline(boolean online) {
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null); // also forgets every network
		for (int type : new int[] { android.net.ConnectivityManager.TYPE_WIFI, android.net.ConnectivityManager.TYPE_MOBILE }) {
			android.net.NetworkInfo info = org.robolectric.shadows.ShadowNetworkInfo.newInstance(
					online ? android.net.NetworkInfo.DetailedState.CONNECTED : android.net.NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, online ? android.net.NetworkInfo.State.CONNECTED : android.net.NetworkInfo.State.DISCONNECTED);
			shadowOf(cm).setNetworkInfo(type, info);
			if (online) {
				// When online, both types are marked connected; the last one set, mobile, ends up
				// as the active network.
				shadowOf(cm).setActiveNetworkInfo(info);
			}
		}
	}
}
