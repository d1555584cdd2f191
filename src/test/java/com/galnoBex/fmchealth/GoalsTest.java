/*
 * Tests health goals as logged-in users: adding through fhp010, reading rates on the fhp008 list
 * and the fhp009 detail, and deleting from either place. Each added goal gets a unique name from
 * System.nanoTime, and each list check first waits for the seeded company goal, so an absent row
 * is read only after the list has loaded. A measurement stored through fhp007 feeds the current
 * figures from which the rates are worked out. The last test drives the form's validation,
 * checking the exact multi-line alert each set of bad fields produces.
 */
package com.galnoBex.fmchealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Health goals (fhp008 list, fhp010 add, fhp009 detail, delete; company goals). Users U703 (has the seeded company goal), U702. */
public class GoalsTest extends AppTestSupport {

	/**
	 * U703's seeded goal, which shows the company flag and cannot be deleted, so it is always on
	 * the list.
	 */
	private static final String COMPANY_GOAL = "公司腰圍改善計畫";

	@Test
	public void addedGoalShowsItsRatesInListAndDetailAndIsDeletedFromTheDetail() {
		fhp002 menu = login("U703", "1234");
		// Row 1 of that menu opens the goal list.
		fhp008 list = openFromList(openFromMenu(menu, R.string.fhp027_title), R.id.menu_list, 1);
		// Waiting for the seeded goal makes sure the list has loaded before the add menu is used.
		waitForGoal(list, COMPANY_GOAL);
		shadowOf(list).clickMenuItem(R.id.record_add);
		fhp010 add = start(nextStarted(list));
		String name = "目標" + System.nanoTime();
		// The dates are left blank here and then picked.
		fillGoal(add, name, "", "", "60", "70", "15");
		pickDate(add, R.id.target_sdt, day(0));
		pickDate(add, R.id.target_edt, day(60));
		// The picker writes the chosen date into the field as yyyy-MM-dd.
		assertEquals(day(60), ((TextView) add.findViewById(R.id.target_edt)).getText().toString());
		shadowOf(add).clickMenuItem(R.id.record_save);
		waitFor("the goal saved", add::isFinishing);

		// a measurement from 65 / 80 / 20 (BMI 22.5) toward 60 / 70 / 15 (BMI 20.7)
		fhp007 measure = start(fhp007.class, new Intent());
		type(measure, R.id.height, "170");
		type(measure, R.id.weight, "63");
		type(measure, R.id.waistline, "77.5");
		type(measure, R.id.bodyfat, "19");
		shadowOf(measure).clickMenuItem(R.id.record_save);
		waitFor("measured", measure::isFinishing);

		list = start(fhp008.class, new Intent());
		View row = waitForGoal(list, name);
		View period = next(row);
		// The list shows the mean of the four rates checked below: (40 + 25 + 20 + 39) / 4 = 31.
		assertEquals("31", text(row, R.id.record_col2));
		assertEquals(day(0) + " ~ " + day(60), text(period, R.id.target_during));
		// The end date is day(60), so 60 days remain.
		assertEquals("60天", text(period, R.id.countDown));
		assertEquals(View.VISIBLE, period.findViewById(R.id.countDown).getVisibility());
		// The company flag is hidden on the period row of a goal the user made.
		assertEquals(View.GONE, period.findViewById(R.id.target_flg).getVisibility());

		// The period row, not the name row, opens the detail.
		assertTrue(period.performClick());
		fhp009 detail = start(nextStarted(list));
		waitFor("the detail", () -> name.equals(text(detail, R.id.targetName)));
		assertEquals("63|77.5|19|21.8", text(detail, R.id.now_weight) + "|" + text(detail, R.id.now_waist) + "|"
				+ text(detail, R.id.now_fat) + "|" + text(detail, R.id.now_bmi));
		assertEquals("60|70|15|20.7", text(detail, R.id.target_weight) + "|" + text(detail, R.id.target_waist) + "|"
				+ text(detail, R.id.target_fat) + "|" + text(detail, R.id.target_bmi));
		// Rates are the share of the way covered. Weight: (65 − 63) / (65 − 60) = 40; waist: (80 −
		// 77.5) / (80 − 70) = 25; fat: (20 − 19) / (20 − 15) = 20. BMI: (22.5 − 21.8) / (22.5 −
		// 20.7) = 0.7 / 1.8 ≈ 39. Total: their mean, 31%.
		assertEquals("40|25|20|39|31%", text(detail, R.id.weight_rate) + "|" + text(detail, R.id.waist_rate) + "|"
				+ text(detail, R.id.fat_rate) + "|" + text(detail, R.id.bmi_rate) + "|" + text(detail, R.id.TotalRate));
		assertEquals(View.GONE, detail.findViewById(R.id.target_flag).getVisibility());

		// Deleting from the detail closes it.
		assertTrue(detail.findViewById(R.id.sport_delete).performClick());
		waitFor("deleted and back", detail::isFinishing);
		fhp008 after = start(fhp008.class, new Intent());
		waitForGoal(after, COMPANY_GOAL);
		// Checked only after the company goal shows, so the list has loaded.
		assertNull(rowShowing(after.findViewById(R.id.healthTarget), name));
	}

	@Test
	public void companyGoalShowsItsFlagAndCannotBeDeletedWhileOwnGoalsAreDeletedFromTheList() {
		login("U703", "1234");
		fhp010 add = start(fhp010.class, new Intent());
		String name = "自訂" + System.nanoTime();
		// The goal has a weight target only.
		fillGoal(add, name, day(1), day(30), "40", "", "");
		shadowOf(add).clickMenuItem(R.id.record_save);
		waitFor("the goal saved", add::isFinishing);

		fhp008 list = start(fhp008.class, new Intent());
		View own = waitForGoal(list, name);
		View company = waitForGoal(list, COMPANY_GOAL);
		// The company goal has no delete button on the list.
		assertEquals(View.GONE, company.findViewById(R.id.sport_delete).getVisibility());
		assertEquals(View.VISIBLE, next(company).findViewById(R.id.target_flg).getVisibility());
		assertEquals(View.GONE, next(own).findViewById(R.id.target_flg).getVisibility());

		assertTrue(own.findViewById(R.id.sport_delete).performClick());
		// Deleting from the list finishes it and starts a new list screen.
		fhp008 reloaded = start(nextStarted(list));
		assertTrue(list.isFinishing());
		company = waitForGoal(reloaded, COMPANY_GOAL);
		assertNull(rowShowing(reloaded.findViewById(R.id.healthTarget), name));

		// The row after the name row holds the period and opens the detail.
		assertTrue(next(company).performClick());
		fhp009 detail = start(nextStarted(reloaded));
		waitFor("the detail", () -> COMPANY_GOAL.equals(text(detail, R.id.targetName)));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.target_flag).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.sport_delete).getVisibility());
	}

	@Test
	public void newGoalIsRefusedWithTheMessagesOfItsFaults() {
		login("U702", "1234");
		fhp010 add = start(fhp010.class, new Intent());
		// The height field is filled in advance with the value MainActivity keeps as LAST_HEIGHT.
		assertEquals(MainActivity.LAST_HEIGHT, text(add, R.id.targetHeight));
		shadowOf(add).clickMenuItem(R.id.record_save);
		// Each fault is a line ending in CRLF, in a fixed order.
		assertEquals("請輸入目標名稱\r\n請輸入目標期間\r\n目標體重、目標腰圍、目標體脂肪至少須輸入一項\r\n", latestAlert());

		// The start date is yesterday and the weight "1234" is malformed. Waist and fat equal the
		// current figures, each giving its own message.
		fillGoal(add, "目標", day(-1), day(0), "1234", MainActivity.LAST_WAIST, MainActivity.LAST_FAT);
		shadowOf(add).clickMenuItem(R.id.record_save);
		assertEquals("開始日期不可早於今天\r\n體重格式錯誤\r\n目標腰圍不可與目前腰圍相同\r\n目標體脂肪不可與目前體脂肪相同\r\n",
				latestAlert());

		// The start date is after the end date, and the weight equals the current weight.
		fillGoal(add, "目標", day(2), day(1), MainActivity.LAST_WEIGHT, "", "");
		shadowOf(add).clickMenuItem(R.id.record_save);
		assertEquals("開始日期不可晚於結束日期\r\n目標體重不可與目前體重相同\r\n", latestAlert());
		// A refused save leaves the form open.
		assertFalse(add.isFinishing());

		pickDate(add, R.id.target_edt, day(5)); // a field first tapped while it holds a date (typed, or restored on rotation)
		assertEquals(day(5), text(add, R.id.target_edt));
		type(add, R.id.targetHeight, "0"); // no BMI from a zero or unfinished height
		assertEquals("", text(add, R.id.targetBmi));
		type(add, R.id.targetHeight, ".");
		assertEquals("", text(add, R.id.targetBmi));
		type(add, R.id.targetHeight, ".5"); // no integer part: refused, as other malformed numbers
		shadowOf(add).clickMenuItem(R.id.record_save);
		// The weight from the last fill still equals the current one, so its message is repeated
		// after the height fault.
		assertEquals("身高格式錯誤\r\n目標體重不可與目前體重相同\r\n", latestAlert());
	}

	// helpers ------------------------------------------------------------------------------------------

	private static void fillGoal(fhp010 add, String name, String from, String to, String weight, String waist,
			String fat) {
		type(add, R.id.targetName, name);
		// Setting the text directly fills the date fields; pickDate is the path a user takes.
		type(add, R.id.target_sdt, from);
		type(add, R.id.target_edt, to);
		type(add, R.id.targetWeight, weight);
		type(add, R.id.targetWaist, waist);
		type(add, R.id.targetFat, fat);
	}

	/** Picks the date in the field's date picker, as a user does (the fields take no typing). */
	private static void pickDate(fhp010 add, int field, String date) {
		assertTrue(add.findViewById(field).performClick());
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		String[] ymd = date.split("-");
		// DatePicker months count from zero, so a month part of "03" is passed as 2.
		picker.updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
		// Works as pressing OK, so the dialog hands the date to the field's listener.
		picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
	}

	private static String day(int fromToday) {
		Calendar cal = Calendar.getInstance();
		// A negative offset moves back, so day(-1) is yesterday.
		cal.add(Calendar.DATE, fromToday);
		// Same pattern as the fields, so values compare as text.
		return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
	}

	/** The list row (name, rate, delete) of the goal, waited for; the row after it shows the period. */
	private static View waitForGoal(fhp008 list, String name) {
		View[] row = new View[1];
		// The lambda stores the row it finds in the array, since a lambda can only change a local
		// through an effectively final reference.
		waitFor("the goal " + name, () -> (row[0] = rowShowing(list.findViewById(R.id.healthTarget), name)) != null);
		return row[0];
	}

	private static View next(View row) {
		android.view.ViewGroup table = (android.view.ViewGroup) row.getParent();
		// Returns the row's next sibling, or null when the row is last in its parent.
		return table.getChildAt(table.indexOfChild(row) + 1);
	}
}
