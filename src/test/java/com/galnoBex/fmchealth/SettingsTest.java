/*
 * Drives the settings screens as a user would: it logs in, opens a screen from the menu, changes
 * values, waits until every MainActivity.JsonApiThread has ended, and then opens the screen again
 * to check that the values came back. The summary test also checks how fhp003 lays out its group
 * rows under each choice. The password test changes U503's password, and its later login, the menu
 * pick and the fhp001 check depend on that change. Every helper that waits goes through waitFor
 * and polls apiCallsDone, because the screens send their changes on their own threads.
 */
package com.galnoBex.fmchealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;

import org.junit.Test;

public class SettingsTest extends AppTestSupport {

	@Test
	public void summaryItemsAndGroupingChangeWhatTheSportListSums() {
		fhp002 menu = login("U502", "1234");
		addSportRecord("45", "5", "6000");
		Activity settings = start(pick(menu, R.id.gv, 8));
		fhp013 summary = start(pick(settings, R.id.menu_list, 2));
		choose(summary, new boolean[] { true, false, true, false }, 1); // distance and kcal, by week

		fhp003 records = start(pick(start(pick(menu, R.id.gv, 1)), R.id.menu_list, 0));
		View sums = firstGroup(records);
		// The week label runs from the Monday on or before today to six days later. On a
		// Wednesday, for example, it starts two days back.
		LocalDate monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
		assertEquals(monday + " ~ " + monday.plusDays(6), text(sums, R.id.record_row1_col1));
		assertTrue(text(sums, R.id.record_row1_col2).startsWith("距離"));
		assertTrue(text(sums, R.id.record_row2_col2).startsWith("熱量"));
		// With two items chosen, the test expects distance in row 1 beside the period and kcal in
		// row 2, column 2, with the other row 2 cell hidden.
		assertEquals(View.GONE, sums.findViewById(R.id.record_row2_col1).getVisibility());
		// Grouped by week, the row's date column must show. The by-day check further down expects
		// it hidden.
		assertEquals(View.VISIBLE, records.findViewById(R.id.sport_date).getVisibility());

		// read back, then all four items by day
		fhp013 again = start(pick(settings, R.id.menu_list, 2));
		// The checked grouping is -1 until the saved settings arrive, so loaded waits for a real
		// position before the checks read the list.
		loaded(again);
		ListView items = (ListView) again.findViewById(R.id.sport_type);
		// These checked states can only come from the server, so they show that both the items and
		// the grouping choose sent were stored.
		assertTrue(items.isItemChecked(0) && !items.isItemChecked(1) && items.isItemChecked(2) && !items.isItemChecked(3));
		assertEquals(1, ((ListView) again.findViewById(R.id.sport_stat)).getCheckedItemPosition());
		choose(again, new boolean[] { true, true, true, true }, 0);
		// A fresh fhp003 is started so the list is loaded again under the by-day, all-items
		// settings.
		fhp003 byDay = start(fhp003.class, new Intent());
		sums = firstGroup(byDay);
		assertEquals(LocalDate.now().toString(), text(sums, R.id.record_row1_col1));
		assertTrue(text(sums, R.id.record_row2_col1).startsWith("距離"));
		assertTrue(text(sums, R.id.record_row2_col2).startsWith("時間"));
		assertTrue(text(sums, R.id.record_row3_col1).startsWith("熱量"));
		assertTrue(text(sums, R.id.record_row3_col2).startsWith("步數"));
		assertEquals(View.GONE, byDay.findViewById(R.id.sport_date).getVisibility());
	}

	@Test
	public void feedLengthNewsVisibilityAndCallingFlagAreStoredAndReadBack() {
		login("U501", "1234");
		fhp025 prm = start(fhp025.class, new Intent());
		Spinner dispCnt = loadedSpinner(prm, R.id.DISP_CNT);
		Spinner level = loadedSpinner(prm, R.id.NEWS_LEVEL);
		Switch calling = (Switch) prm.findViewById(R.id.CALLING_FLG);
		// This picks the next option and wraps at the end. At position 2 of 3 it gives 0, so the
		// new value always differs from the loaded one.
		int d = (dispCnt.getSelectedItemPosition() + 1) % dispCnt.getCount();
		int l = (level.getSelectedItemPosition() + 1) % level.getCount();
		boolean c = !calling.isChecked();
		dispCnt.setSelection(d);
		level.setSelection(l);
		calling.performClick();
		// The new selections are sent asynchronously, so the reopen waits until both spinners have
		// laid out and no API thread is left.
		waitFor("the settings sent", () -> !dispCnt.isLayoutRequested() && !level.isLayoutRequested() && apiCallsDone());

		fhp025 back = start(fhp025.class, new Intent());
		assertEquals(dispCnt.getItemAtPosition(d), loadedSpinner(back, R.id.DISP_CNT).getSelectedItem());
		assertEquals(l, loadedSpinner(back, R.id.NEWS_LEVEL).getSelectedItemPosition());
		assertEquals(c, ((Switch) back.findViewById(R.id.CALLING_FLG)).isChecked());
	}

	@Test
	public void passwordChangeFollowsItsRulesAndNeedsTheOldPassword() {
		login("U503", "1234");
		fhp026 pwd = start(fhp026.class, new Intent());
		// The rule and mismatch alerts are read at once with latestAlert. The wrong old password
		// is awaited with waitForAlert, because that message comes back from a call.
		save(pwd, "1234", "abc", "abc");
		assertEquals(pwd.getString(R.string.fhp026_msg_pwd_no_rule), latestAlert());
		save(pwd, "1234", "abc_1234", "abc_12345");
		assertEquals(pwd.getString(R.string.fhp026_msg_pwd_no_match), latestAlert());
		save(pwd, "4321", "abc_1234", "abc_1234");
		waitForAlert("舊密碼錯誤");
		// A refused change keeps the screen open. Only the accepted save below finishes it.
		assertFalse(pwd.isFinishing());
		save(pwd, "1234", "abc_1234", "abc_1234");
		waitFor("back from the password screen", pwd::isFinishing);
		// U503 now logs in with the new password only
		fhp002 menu = login("U503", "abc_1234");
		pick(menu, R.id.gv, 9);
		fhp001 old = start(fhp001.class, new Intent());
		type(old, R.id.fhp001_editText1, "U503");
		type(old, R.id.fhp001_editText2, "1234");
		click(old, R.id.fhp001_button1);
		waitForAlert("帳號或密碼錯誤");
	}

	@Test
	public void aboutPageLoadsItsUrl() {
		fhp002 menu = login("U501", "1234");
		fhp014 about = start(pick(start(pick(menu, R.id.gv, 8)), R.id.menu_list, 5));
		WebView web = (WebView) about.findViewById(R.id.Abou_Us_view);
		// Robolectric's WebView shadow records the last URL passed to it. That lets the test check
		// the URL without loading anything.
		assertEquals(about.getString(R.string.aboutUs_URL), shadowOf(web).getLastLoadedUrl());
	}

	/** No JsonApiThread (the settings screens' calls) is still running. */
	private static boolean apiCallsDone() {
		return Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t instanceof MainActivity.JsonApiThread && t.isAlive());
	}

	private static void loaded(fhp013 summary) {
		ListView stat = (ListView) summary.findViewById(R.id.sport_stat);
		// This returns true once stat reports a checked position of 0 or more.
		waitFor("the summary settings", () -> stat.getCheckedItemPosition() >= 0);
	}

	/** Ticks the summary items and the grouping in fhp013, one click at a time as a user would. */
	private static void choose(fhp013 summary, boolean[] items, int grouping) {
		loaded(summary);
		ListView type = (ListView) summary.findViewById(R.id.sport_type);
		// Robolectric does no real layout pass here. populateItems builds the row views so that
		// getChildAt returns a child to click.
		shadowOf(type).populateItems();
		for (int i = 0; i < items.length; i++) {
			if (type.isItemChecked(i) != items[i]) {
				// Each click toggles an item and sends it to the server, so a click is made only
				// where the state differs. The next click waits until that call has finished.
				type.performItemClick(type.getChildAt(i), i, i);
				waitFor("the summary items sent", SettingsTest::apiCallsDone);
			}
		}
		ListView stat = (ListView) summary.findViewById(R.id.sport_stat);
		shadowOf(stat).populateItems();
		stat.performItemClick(stat.getChildAt(grouping), grouping, grouping);
		waitFor("the grouping sent", SettingsTest::apiCallsDone);
	}

	private static View firstGroup(fhp003 records) {
		android.view.ViewGroup table = (android.view.ViewGroup) records.findViewById(R.id.sportsRecord);
		// The test waits for more than one child. Child 0 is the first group's sum row and at
		// least one record row follows it.
		waitFor("the sport records", () -> table.getChildCount() > 1);
		return table.getChildAt(0);
	}

	/** fhp025 has loaded once the spinner has its items; its first selection is sent at once, waited for too. */
	private static Spinner loadedSpinner(Activity screen, int id) {
		Spinner spinner = (Spinner) screen.findViewById(id);
		// A non-null adapter and no pending layout mean the values have been applied. apiCallsDone
		// then covers the first selection, which is sent at once.
		waitFor("the settings loaded", () -> spinner.getAdapter() != null && !spinner.isLayoutRequested() && apiCallsDone());
		return spinner;
	}

	private static void save(fhp026 pwd, String old, String pw, String confirm) {
		type(pwd, R.id.fhp026_oldpwd, old);
		type(pwd, R.id.fhp026_newpwd, pw);
		type(pwd, R.id.fhp026_newpwd_confirm, confirm);
		// Save is a menu item, so Robolectric's activity shadow clicks it directly.
		shadowOf(pwd).clickMenuItem(R.id.record_save);
	}
}
