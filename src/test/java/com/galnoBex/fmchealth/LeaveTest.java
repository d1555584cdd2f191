/*
 * Checks the leave screens reached from the fhp028 menu. fhp005 shows one employee's remaining and
 * approved days, a list of entries and a link out to the leave form. fhp023 shows department leave
 * rates that drill down level by level. Every drill-down or back step starts a fresh fhp023, so
 * the test follows each started intent rather than reusing one screen object.
 */
package com.galnoBex.fmchealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

/** Annual leave (fhp005) and department leave rates (fhp023). A001 (an employee of the seeded tree; its leave is read-only), U701. */
public class LeaveTest extends AppTestSupport {

	@Test
	public void annualLeaveShowsDaysAndListAndOpensTheLeaveForm() {
		fhp002 menu = login("A001", "1234");
		fhp005 leave = openFromList(openFromMenu(menu, R.string.fhp028_title), R.id.menu_list, 0);
		// The days arrive later; an empty text means the answer has not been drawn yet.
		waitFor("the days", () -> !((TextView) leave.findViewById(R.id.last_days)).getText().toString().isEmpty());
		assertEquals("10.5", ((TextView) leave.findViewById(R.id.last_days)).getText().toString());
		assertEquals("3.5", ((TextView) leave.findViewById(R.id.appr_days)).getText().toString());
		ListAdapter list = ((ListView) leave.findViewById(R.id.leave_list)).getAdapter();
		assertEquals(3, list.getCount());
		assertEquals("2025-08-11 特休 0.5 天", list.getItem(2));

		assertTrue(leave.findViewById(R.id.btn_leave).performClick());
		Intent form = nextStarted(leave);
		assertEquals(Intent.ACTION_VIEW, form.getAction());
		// The form opens as a view of myhr_URL, with the account passed as the query value shown.
		assertEquals(leave.getString(R.string.myhr_URL) + "?account=QTAwMQ==", form.getDataString());
	}

	@Test
	public void departmentRatesDrillDownAndBackUp() {
		fhp002 menu = login("U701", "1234");
		fhp023 top = openFromList(openFromMenu(menu, R.string.fhp028_title), R.id.menu_list, 1);
		waitForUnit(top, "管理部");
		View production = waitForUnit(top, "生產部");

		// 生產部: 製造一課 4 of 19 days (under the standard 50 %), 品保課 6 of 10, 製造二課 none earned
		assertTrue(production.findViewById(R.id.btn_next).performClick());
		fhp023 units = start(nextStarted(top));
		// The top level finishes as the next level starts, so going back must start it again.
		assertTrue(top.isFinishing());
		View first = waitForUnit(units, "製造一課");
		// The rate is days used over days earned: 4 / 19 ≈ 0.21, shown as 21 %, and red because it
		// is below the 50 % standard.
		assertEquals("21 %", rate(first).getText().toString());
		assertEquals(Color.RED, rate(first).getCurrentTextColor());
		View quality = waitForUnit(units, "品保課");
		// 6 / 10 gives 60 %, which is not below the standard, so the text is not red.
		assertEquals("60 %", rate(quality).getText().toString());
		assertNotEquals(Color.RED, rate(quality).getCurrentTextColor());
		View second = waitForUnit(units, "製造二課");
		assertEquals("無特休假", rate(second).getText().toString());
		// With no leave earned there is nothing to drill into, so the arrow is hidden.
		assertEquals(View.INVISIBLE, second.findViewById(R.id.btn_next).getVisibility());

		// 製造一課: its employees, who open nothing further
		assertTrue(first.findViewById(R.id.btn_next).performClick());
		fhp023 people = start(nextStarted(units));
		View employee = waitForUnit(people, "林美玲");
		assertEquals("43 %", rate(employee).getText().toString());
		assertEquals(View.INVISIBLE, employee.findViewById(R.id.btn_next).getVisibility());

		// Back: 生產部's units, then the top, then out
		people.onBackPressed();
		fhp023 back = start(nextStarted(people));
		waitForUnit(back, "品保課");
		back.onBackPressed();
		fhp023 backTop = start(nextStarted(back));
		waitForUnit(backTop, "管理部");
		backTop.onBackPressed();
		assertTrue(backTop.isFinishing());
		// Pressing back at the top leaves the screens without starting another.
		assertNull(shadowOf(backTop).getNextStartedActivity());
	}

	private static View waitForUnit(Activity screen, String name) {
		// A one-element array is used because the lambda cannot assign a local; it carries the row
		// found by the last poll out to the return.
		View[] row = new View[1];
		waitFor(name, () -> (row[0] = rowShowing(screen.findViewById(R.id.LeaveData), name)) != null);
		return row[0];
	}

	private static TextView rate(View row) {
		return (TextView) row.findViewById(R.id.leave_rate);
	}
}
