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
		FmcServer.start();
	}

	/** Idles the main looper until cond holds (background work posts its results there). */
	protected static void waitFor(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The message of the newest alert dialog, or null. */
	protected static String latestAlert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	protected static void waitForAlert(String message) {
		waitFor("alert " + message, () -> message.equals(latestAlert()));
	}

	/** The next activity the given one started, waited for. */
	protected static Intent nextStarted(Activity activity) {
		Intent[] next = new Intent[1];
		waitFor("a started activity", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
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

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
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
}
