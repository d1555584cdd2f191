/*
 * Tests the health data screen and the measurement form as logged-in users. A measurement typed
 * into fhp007 is checked in the local REMEMBER_ME row and then on a restarted fhp006. The form's
 * BMI field follows height and weight as they are typed, and empty or malformed fields are refused
 * with one combined alert. A measurement that meets a goal made through fhp010 offers a choice of
 * who sees the news. The news is then checked in the author's feed and achievements and is missing
 * from a stranger's feed.
 */
package com.galnoBex.fmchealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import Database.DatabaseHelper;

/** Health data (fhp006) and a new measurement (fhp007). Users U701 (measures), U702 (a stranger to U701). */
public class HealthTest extends AppTestSupport {

	@Test
	public void newMeasurementIsStoredAndShownAsTheLatestFigures() {
		fhp002 menu = login("U701", "1234");
		fhp006 data = openFromList(openFromMenu(menu, R.string.fhp027_title), R.id.menu_list, 0);
		// The figures load in the background; an empty height means they have not arrived yet.
		waitFor("the figures", () -> !text(data, R.id.new_height).isEmpty());
		assertEquals("男", text(data, R.id.sex));

		shadowOf(data).clickMenuItem(R.id.record_add);
		fhp007 form = start(nextStarted(data));
		// A random body fat such as "17.4", so the later checks find this run's value.
		String fat = (10 + System.nanoTime() % 20) + "." + (1 + System.nanoTime() % 9);
		type(form, R.id.height, "170");
		type(form, R.id.weight, "65");
		// 65 / 1.7² ≈ 22.49, shown as "22.5".
		assertEquals("22.5", text(form, R.id.bmi));
		type(form, R.id.waistline, "79");
		type(form, R.id.bodyfat, fat);
		shadowOf(form).clickMenuItem(R.id.record_save);
		waitFor("saved and back", form::isFinishing);

		// The saved figures are read straight from the local database.
		Cursor cur = new DatabaseHelper(form).getReadableDatabase().rawQuery(
				"SELECT LAST_HEIGHT, LAST_WEIGHT, LAST_WAIST, LAST_FAT, LAST_BMI FROM REMEMBER_ME WHERE USER_ID = 'U701'", null);
		assertTrue(cur.moveToFirst());
		assertEquals("170|65|79|" + fat + "|22.5", cur.getString(0) + "|" + cur.getString(1) + "|" + cur.getString(2)
				+ "|" + cur.getString(3) + "|" + cur.getString(4));
		cur.close();

		fhp006 shown = start(fhp006.class, new Intent());
		// The restarted screen shows the new figures once its load has finished.
		waitFor("the new figures", () -> fat.equals(text(shown, R.id.new_bodyfat)));
		assertEquals("65|79|22.5", text(shown, R.id.new_weight) + "|" + text(shown, R.id.new_waistline) + "|"
				+ text(shown, R.id.new_bmi));
	}

	@Test
	public void formComputesBmiAsTypedAndRefusesEmptyOrMalformedFields() {
		fhp007 form = start(fhp007.class, new Intent());
		type(form, R.id.height, "180");
		// BMI stays empty until a weight is entered as well.
		assertEquals("", text(form, R.id.bmi));
		type(form, R.id.weight, "81");
		// 81 / 1.8² = 25.0.
		assertEquals("25.0", text(form, R.id.bmi));
		type(form, R.id.height, "0");
		// A zero height gives no BMI.
		assertEquals("", text(form, R.id.bmi));

		type(form, R.id.height, "");
		type(form, R.id.weight, "");
		shadowOf(form).clickMenuItem(R.id.record_save);
		// Empty fields each give a line, without a CRLF after the last one.
		assertEquals("請輸入身高\r\n請輸入體重\r\n請輸入腰圍\r\n請輸入體脂肪", latestAlert());

		// Height 1700, a two-decimal weight and a negative waist are each refused; fat 20 passes.
		type(form, R.id.height, "1700");
		type(form, R.id.weight, "65.55");
		type(form, R.id.waistline, "-8");
		type(form, R.id.bodyfat, "20");
		shadowOf(form).clickMenuItem(R.id.record_save);
		assertEquals("身高格式錯誤\r\n體重格式錯誤\r\n腰圍格式錯誤\r\n", latestAlert());
		assertFalse(form.isFinishing());
	}

	@Test
	public void reachedGoalIsPublishedToTheFeedAtTheChosenVisibility() throws Exception {
		fhp002 menu = login("U701", "1234");
		String goal = "減重" + System.nanoTime();
		// The goal's target weight is 50, which the measurement below reaches.
		addGoal(goal, "50");

		fhp007 form = start(fhp007.class, new Intent());
		type(form, R.id.height, "170");
		type(form, R.id.weight, "50");
		type(form, R.id.waistline, "70");
		type(form, R.id.bodyfat, "15");
		shadowOf(form).clickMenuItem(R.id.record_save);
		// The choice dialog appears only after the save returns, so the test waits for its title.
		waitFor("the publish choice", () -> ShadowAlertDialog.getLatestAlertDialog() != null && "恭喜達成目標！發佈給"
				.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, shadowOf(choice).getItems().length); // public, friends, myself
		shadowOf(choice).clickOnItem(1); // friends
		waitFor("published and back", form::isFinishing);
		assertSame(choice, ShadowAlertDialog.getLatestAlertDialog()); // no "publish failed"

		String news = "我達成了健康目標「" + goal + "」！";
		fhp016 feed = openFromMenu(menu, R.string.fhp016_title);
		// The news text is built from the goal name, so it is unique to this run.
		waitFor("the news in the feed", () -> rowShowing(feed.findViewById(R.id.message_list), news) != null);
		fhp022 achievements = openFromMenu(menu, R.string.fhp022_title);
		ListView list = (ListView) achievements.findViewById(R.id.menu_list);
		waitFor("the achievement", () -> list.getAdapter() != null);
		// The newest achievement is expected first in the list.
		assertTrue(String.valueOf(list.getAdapter().getItem(0)).endsWith("達成健康目標「" + goal + "」"));

		fhp016 strangers = openFromMenu(switchUser(achievements, "U702", "1234"), R.string.fhp016_title); // a stranger to U701
		// An absent row means something only once the stranger's feed has finished loading.
		waitFor("the stranger's feed", () -> !strangers.progressDialog.isShowing());
		assertNull(rowShowing(strangers.findViewById(R.id.message_list), news));
	}

	/** A goal through fhp010: from today for a month, the given target weight. */
	private static void addGoal(String name, String weight) {
		fhp010 add = start(fhp010.class, new Intent());
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		Calendar cal = Calendar.getInstance();
		type(add, R.id.targetName, name);
		type(add, R.id.target_sdt, day.format(cal.getTime()));
		cal.add(Calendar.MONTH, 1);
		// The end date is one month after today.
		type(add, R.id.target_edt, day.format(cal.getTime()));
		type(add, R.id.targetWeight, weight);
		shadowOf(add).clickMenuItem(R.id.record_save);
		// Saving closes the form, which shows the goal was accepted.
		waitFor("the goal saved", add::isFinishing);
	}
}
