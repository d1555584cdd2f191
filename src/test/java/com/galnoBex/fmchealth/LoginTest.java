/*
 * Exercises the login form fhp001: empty and wrong input, remember-me and automatic login, logout
 * back to the form, a stored login the server refuses, a form destroyed mid-request, and a version
 * the server rejects. Success is judged by the intent fhp001 starts for fhp002 and by the
 * LOGIN_FLG kept on the phone, read through loginFlag.
 */
package com.galnoBex.fmchealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginTest extends AppTestSupport {

	@Test
	public void launcherShowsLoginFormAndAsksForTheId() {
		fhp001 login = start(fhp001.class, new Intent());
		assertNotNull(login.findViewById(R.id.fhp001_editText2));
		assertEquals("1.0", ((TextView) login.findViewById(R.id.fhp001_appVersion)).getText().toString());
		click(login, R.id.fhp001_button1);
		// With no id typed, the click is answered by an alert asking for one.
		assertEquals(login.getString(R.string.plzenterid), latestAlert());
	}

	@Test
	public void rememberedUserIsLoggedInOnTheNextStartAndKeptInTheFormAfterLogout() {
		fhp001 login = start(fhp001.class, new Intent());
		// The id is typed in lower case; the one passed on is expected in upper case.
		type(login, R.id.fhp001_editText1, "u501"); // the id field keeps it in upper case
		type(login, R.id.fhp001_editText2, "1234");
		CheckBox rememberMe = (CheckBox) login.findViewById(R.id.fhp001_checkBox1);
		// Ticking remember-me is what makes the next start log in by itself.
		rememberMe.performClick();
		assertTrue(rememberMe.isChecked());
		click(login, R.id.fhp001_button1);
		Intent menu = nextStarted(login);
		assertEquals(fhp002.class.getName(), menu.getComponent().getClassName());
		assertEquals("U501", menu.getStringExtra("USER_ID"));
		// LOGIN_FLG "Y" is how a completed login is kept on the phone.
		assertEquals("Y", loginFlag("U501"));

		// next start: fhp001 logs in by itself
		fhp001 again = start(fhp001.class, new Intent());
		// A fresh fhp001 with the stored login goes straight to the menu.
		Intent auto = nextStarted(again);
		assertEquals(fhp002.class.getName(), auto.getComponent().getClassName());
		assertEquals("U501", auto.getStringExtra("USER_ID"));

		// after logging out the id is remembered, but a password is asked for
		fhp002 main = start(auto);
		GridView grid = (GridView) main.findViewById(R.id.gv);
		// Grid position 9 is logout, which sets the flag to "N" and returns to the form.
		grid.performItemClick(grid.getChildAt(9), 9, 9); // 登出
		assertEquals("N", loginFlag("U501"));
		fhp001 form = start(nextStarted(main));
		assertEquals("U501", ((TextView) form.findViewById(R.id.fhp001_editText1)).getText().toString());
		// Remember-me stays ticked and the id stays filled, but the password is not kept, so
		// logging in alerts for it and starts nothing.
		assertTrue(((CheckBox) form.findViewById(R.id.fhp001_checkBox1)).isChecked());
		click(form, R.id.fhp001_button1);
		assertEquals(form.getString(R.string.plzenterpw), latestAlert());
		assertNull(shadowOf(form).getNextStartedActivity());
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() {
		fhp001 login = start(fhp001.class, new Intent());
		type(login, R.id.fhp001_editText1, "U501");
		type(login, R.id.fhp001_editText2, "4321");
		click(login, R.id.fhp001_button1);
		waitForAlert("帳號或密碼錯誤");
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void refusedRememberedLoginLeavesTheFormToTheTypedAccount() {
		android.database.sqlite.SQLiteDatabase db = new Database.DatabaseHelper(org.robolectric.RuntimeEnvironment.getApplication()).getWritableDatabase();
		// A stored row that is remembered and logged in, for an account the server lacks, makes
		// the next start try an automatic login that fails.
		db.execSQL("insert into REMEMBER_ME (USER_ID, LOGIN_FLG, REMEM_FLG, LAST_FLG) values ('X999', 'Y', 'Y', 'Y')"); // an account the server no longer has
		db.close();
		fhp001 login = start(fhp001.class, new Intent());
		waitForAlert("帳號不存在，請重新登入");
		// After the refusal the form still works for a typed account.
		type(login, R.id.fhp001_editText1, "U502");
		type(login, R.id.fhp001_editText2, "1234");
		click(login, R.id.fhp001_button1);
		assertEquals("U502", nextStarted(login).getStringExtra("USER_ID"));
	}

	@Test
	public void loginGoesOnWhenTheFormIsClosedWhileItRuns() {
		// An ActivityController lets the test drive the form's lifecycle by hand and destroy it.
		org.robolectric.android.controller.ActivityController<fhp001> form = org.robolectric.Robolectric.buildActivity(fhp001.class, new Intent()).setup();
		type(form.get(), R.id.fhp001_editText1, "U502");
		type(form.get(), R.id.fhp001_editText2, "1234");
		click(form.get(), R.id.fhp001_button1);
		// The form is torn down before the server answers, yet the menu is still started and the
		// login recorded.
		form.pause().stop().destroy(); // before the answer arrives
		assertEquals(fhp002.class.getName(), nextStarted(form.get()).getComponent().getClassName());
		assertEquals("Y", loginFlag("U502")); // the login is kept on the phone
	}

	@Test
	public void versionTheServerNoLongerAcceptsLeadsToTheUpdatePage() {
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		// Lowers the installed version name so the server's version check fails.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
		fhp001 login = start(fhp001.class, new Intent());
		// Waits until the latest alert names the rejected version.
		waitFor("the update alert", () -> latestAlert() != null && latestAlert().contains("0.9"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent update = nextStarted(login);
		assertEquals(Intent.ACTION_VIEW, update.getAction());
		assertEquals(login.getString(R.string.download_URL), update.getDataString());
		// Accepting the alert opens download_URL in a viewer and closes the form.
		assertTrue(login.isFinishing());
	}
}
