/*
 * Checks the sport-record screens against the server. Records are either entered through fhp004 or
 * posted with CF_ADD_SPORT_RECORD as another phone of the user would, and are then read back from
 * the fhp003 list, its detail, comment and like screens, and the fhp041 totals. Grouping and
 * summary items are set straight through callApi before the records are read. uniqueDay and
 * uniqueKm come from System.nanoTime, so rows from different runs rarely collide and waitForRow
 * can find a row by its text.
 */
package com.galnoBex.fmchealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Sport records (fhp003), manual entry (fhp004) and sport totals (fhp041). Users U601, U602, U603. */
public class SportRecordsTest extends AppTestSupport {

	@Test
	public void manualEntryReachesTheServerAndShowsInTheRecords() {
		fhp002 menu = login("U601", "1234");
		fhp029 sport = openFromMenu(menu, R.string.fhp029_title);
		fhp003 records = openFromList(sport, R.id.menu_list, 0);
		// The add item opens fhp004. nextStarted picks up the intent it started so that start can
		// run that screen.
		shadowOf(records).clickMenuItem(R.id.record_add);
		fhp004 entry = start(nextStarted(records));
		pickSportKind(entry, R.id.kind_select, "s02");
		assertEquals("慢跑", text(entry, R.id.sports_kind));
		// The distance is unique, so the new row can be found by the text it begins its detail
		// with.
		String km = uniqueKm();
		type(entry, R.id.sports_m, "30");
		type(entry, R.id.sports_dis, km);
		type(entry, R.id.sports_step, "4000");
		shadowOf(entry).clickMenuItem(R.id.record_save);
		waitFor("the entry saved and closed", entry::isFinishing);

		// A new fhp003 reloads the list. waitForRow matches the detail prefix "km 公里 | ".
		View row = waitForRow(start(fhp003.class, new Intent()), R.id.sportsRecord, km + " 公里 | ");
		assertEquals("慢跑", text(row, R.id.sport_kind_nm));
		// calories as fhp004 counts them: 30 minutes x BASE_CALOR 0.13 x weight 65
		assertEquals(km + " 公里 | 0:30:00 | 253.5 大卡 | 4000 步", text(row, R.id.sport_detail));
	}

	@Test
	public void manualEntryRefusesMissingOrBadValuesAndALaterTimeOfToday() {
		// the phone's clock at about noon, so that 23:59 is later than now
		TimeZone zone = TimeZone.getDefault();
		// The offset is 12 minus the current UTC hour, which puts local time near noon. At 15:xx
		// UTC the offset is -3 and local time is 12:xx. Any hour from 0 to 23 gives an offset from
		// +12 to -11, which ZoneOffset accepts.
		TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - LocalTime.now(ZoneOffset.UTC).getHour())));
		try {
			login("U601", "1234");
			fhp004 entry = start(fhp004.class, new Intent());
			shadowOf(entry).clickMenuItem(R.id.record_save);
			// An empty form gives two lines, the kind first and the time second, each ending in
			// \r\n. Blank distance and steps raise nothing.
			assertEquals("請選擇運動項目\r\n請輸入運動時間\r\n", latestAlert());

			pickSportKind(entry, R.id.kind_select, "s01");
			type(entry, R.id.sports_m, "75");
			type(entry, R.id.sports_dis, "1.234");
			type(entry, R.id.sports_step, "12345");
			shadowOf(entry).clickMenuItem(R.id.record_save);
			// Each bad field adds its own line, always in the order time, distance, steps.
			assertEquals("運動時間格式錯誤\r\n運動距離格式錯誤\r\n步數格式錯誤\r\n", latestAlert());

			// A lone "." as minutes fails. The distance 1.5 and steps 100 pass, so only the time
			// line remains.
			type(entry, R.id.sports_m, ".");
			type(entry, R.id.sports_dis, "1.5");
			type(entry, R.id.sports_step, "100");
			shadowOf(entry).clickMenuItem(R.id.record_save);
			assertEquals("運動時間格式錯誤\r\n", latestAlert());

			type(entry, R.id.sports_m, "20");
			// 23:59 is later than the local time of about noon set above.
			pickTime(entry, R.id.sportstime, 23, 59);
			shadowOf(entry).clickMenuItem(R.id.record_save);
			assertEquals("運動開始時間不可晚於現在時間\r\n", latestAlert());
			assertFalse(entry.isFinishing());

			// the same clock time on an earlier day (the screen kept the date it opened on, before midnight) is no later time
			type(entry, R.id.sportsdate, uniqueDay().toString());
			shadowOf(entry).clickMenuItem(R.id.record_save);
			waitFor("the earlier day's entry saved", entry::isFinishing);
		} finally {
			// The finally block puts the default zone back even when an assertion fails, so later
			// tests see the real clock.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void recordsListDetailLikesCommentsAndDelete() throws Exception {
		fhp002 menu = login("U602", "1234");
		// Group type 1 is by day, as the hidden date column below shows. All four items are
		// chosen.
		callApi(menu, "CF_SET_SPORT_GROUP_TYPE", "SPORT_GROUP_TYPE", "1");
		callApi(menu, "CF_SET_SPORT_TYPE", "SPORT_TYPE", "1,2,3,4");
		String day = uniqueDay().toString();
		// The arguments are day, time, kind, hours, minutes, km, kcal and steps. The day sums are
		// 1.50 + 20.25 = 21.75 km, 0:20 + 1:00 = 1:20:00, 60.5 + 100 = 160.5 kcal and 0 steps.
		post(menu, day, "07:00", "s05", 0, 20, "1.50", "60.5", "0");
		post(menu, day, "08:00", "s04", 1, 0, "20.25", "100", "0");

		fhp003 records = openFromList(openFromMenu(menu, R.string.fhp029_title), R.id.menu_list, 0);
		ViewGroup table = (ViewGroup) records.findViewById(R.id.sportsRecord);
		View sum = waitForRow(records, R.id.sportsRecord, day);
		assertEquals("距離 21.75 公里", text(sum, R.id.record_row2_col1));
		assertEquals("時間 1:20:00", text(sum, R.id.record_row2_col2));
		assertEquals("熱量 160.5 大卡", text(sum, R.id.record_row3_col1));
		assertEquals("步數 0 步", text(sum, R.id.record_row3_col2));
		int at = table.indexOfChild(sum);
		// Under the sum row the 08:00 cycling record comes before the 07:00 swim, so later times
		// come first.
		View cycling = table.getChildAt(at + 1), swimming = table.getChildAt(at + 2);
		assertEquals("騎自行車", text(cycling, R.id.sport_kind_nm));
		assertEquals(View.GONE, cycling.findViewById(R.id.sport_date).getVisibility()); // grouped by day
		assertEquals("1.50 公里 | 0:20:00 | 60.5 大卡 | 0 步", text(swimming, R.id.sport_detail));

		// detail: no track, this phone did not record it
		swimming.performClick();
		fhp031 detail = start(nextStarted(records));
		waitFor("the detail", () -> "游泳".equals(text(detail, R.id.upload_record_title)));
		assertEquals(day, text(detail, R.id.upload_record_date));
		assertEquals("07:00", text(detail, R.id.upload_record_date_time));
		assertEquals("20", text(detail, R.id.upload_record_time_min));
		assertEquals("1.50", text(detail, R.id.upload_record_distance));
		assertEquals("60.5", text(detail, R.id.upload_record_calories));
		// The map cover shows because no track was sent with this record.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.upload_record_map_cover).getVisibility());
		// A volume key leaves the detail open. A back key finishes it.
		detail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(detail.isFinishing()); // only back closes it
		detail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(detail.isFinishing());

		// a like and a comment on the record's news (fhp017), then who liked it (fhp018)
		swimming.findViewById(R.id.sport_leave_msg).performClick();
		fhp017 comments = start(nextStarted(records));
		// The news item for the record is found by its kind name, and the like count goes from
		// none to 讚(1).
		View news = waitForRow(comments, R.id.comment_list, "游泳");
		news.findViewById(R.id.like_flag).performClick();
		waitFor("liked", () -> "讚(1)".equals(text(news, R.id.like_num)));
		String said = "加油 " + System.nanoTime();
		type(comments, R.id.fhp017_comment, said);
		click(comments, R.id.btn_comment);
		// Sending a comment starts another screen, and the comment must show in its list.
		waitForRow(start(nextStarted(comments)), R.id.comment_list, said);

		// The list is opened again so the like and comment counts are read back from the server.
		records = start(fhp003.class, new Intent());
		swimming = waitForRow(records, R.id.sportsRecord, "1.50 公里 | 0:20:00");
		assertEquals("讚(1)", text(swimming, R.id.sport_praise));
		assertEquals("留言(1)", text(swimming, R.id.sport_leave_msg));
		swimming.findViewById(R.id.sport_praise).performClick();
		fhp018 likes = start(nextStarted(records));
		waitForRow(likes, R.id.friend_list, "小跑2");

		// delete: the record leaves the list and the day's sums
		cycling = waitForRow(records, R.id.sportsRecord, "20.25 公里");
		cycling.findViewById(R.id.btn_del).performClick();
		fhp003 list = records;
		// The list is rebuilt after a delete. The test waits until the 20.25 row is gone while the
		// day's sum row still exists, so the sum can be read.
		waitFor("the record deleted", () -> rowShowing(list.findViewById(R.id.sportsRecord), "20.25 公里") == null
				&& rowShowing(list.findViewById(R.id.sportsRecord), day) != null);
		assertEquals("距離 1.50 公里", text(rowShowing(list.findViewById(R.id.sportsRecord), day), R.id.record_row2_col1));
	}

	@Test
	public void recordsAreGroupedAndSummedAsTheUserChose() throws Exception {
		fhp002 menu = login("U603", "1234");
		// Type 2 groups by week. Items 1 and 3 are distance and kcal.
		callApi(menu, "CF_SET_SPORT_GROUP_TYPE", "SPORT_GROUP_TYPE", "2");
		callApi(menu, "CF_SET_SPORT_TYPE", "SPORT_TYPE", "1,3");
		// This is the first Monday on or after the 1st of a unique month. For 2003-05-17 it goes
		// to 2003-05-01, a Thursday, and then to 2003-05-05. That Monday is at most the 7th, so
		// Monday + 2 falls in the same week and month.
		LocalDate monday = uniqueDay().withDayOfMonth(1).with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY));
		post(menu, monday.toString(), "06:30", "s07", 0, 40, "3.20", "200", "5000");
		post(menu, monday.plusDays(2).toString(), "18:00", "s07", 0, 30, "2.30", "150", "3000");

		fhp003 records = start(fhp003.class, new Intent());
		View week = waitForRow(records, R.id.sportsRecord, monday + " ~ " + monday.plusDays(6));
		// The sums are 3.20 + 2.30 = 5.50 km and 200 + 150 = 350.0 kcal.
		assertEquals("距離 5.50 公里", text(week, R.id.record_row1_col2));
		assertEquals("熱量 350.0 大卡", text(week, R.id.record_row2_col2));
		assertEquals(View.GONE, week.findViewById(R.id.record_row2_col1).getVisibility());
		// Under week grouping each record row shows its own date, found here as "date 18:00".
		View wednesday = rowShowing(records.findViewById(R.id.sportsRecord), monday.plusDays(2) + " 18:00");
		assertEquals(View.VISIBLE, wednesday.findViewById(R.id.sport_date).getVisibility());

		// Type 3 groups by month, labelled yyyy-MM, with steps alone: 5000 + 3000 = 8000.
		callApi(menu, "CF_SET_SPORT_GROUP_TYPE", "SPORT_GROUP_TYPE", "3");
		callApi(menu, "CF_SET_SPORT_TYPE", "SPORT_TYPE", "4");
		records = start(fhp003.class, new Intent());
		View month = waitForRow(records, R.id.sportsRecord, monday.toString().substring(0, 7));
		assertEquals("步數 8000 步", text(month, R.id.record_row1_col2));
		assertEquals(View.GONE, month.findViewById(R.id.record_row2_col2).getVisibility());
		assertEquals(View.GONE, month.findViewById(R.id.record_row3_col1).getVisibility());
		// After the switch, no week label may be left in the list.
		assertNull(rowShowing(records.findViewById(R.id.sportsRecord), monday + " ~ "));
	}

	@Test
	public void totalsShowOneRowPerSportKind() throws Exception {
		fhp002 menu = login("U602", "1234");
		callApi(menu, "CF_SET_SPORT_TYPE", "SPORT_TYPE", "1,2,3,4");
		post(menu, uniqueDay().toString(), "09:00", "s21", 0, 45, uniqueKm(), "120", "800");

		fhp041 totals = openFromList(openFromMenu(menu, R.string.fhp029_title), R.id.menu_list, 2);
		// The expected rows come from CF_GET_SPORT_TOTAL. Each entry has a GP_NM title and a
		// LIST_DET holding four values split on "@@@".
		JSONArray expected = callApi(menu, "CF_GET_SPORT_TOTAL").getJSONArray("DATA");
		for (int i = 0; i < expected.length(); i++) {
			JSONObject kind = expected.getJSONObject(i);
			View row = waitForRow(totals, R.id.sportsRecord, kind.getString("GP_NM"));
			String[] sums = kind.getString("LIST_DET").split("@@@");
			assertEquals(sums[0], text(row, R.id.record_total_row2_col1));
			assertEquals(sums[1], text(row, R.id.record_total_row2_col2));
			assertEquals(sums[2], text(row, R.id.record_total_row3_col1));
			assertEquals(sums[3], text(row, R.id.record_total_row3_col2));
		}
		// Each kind takes two child views, so the count proves there are no extra or missing
		// kinds.
		assertEquals(expected.length() * 2, ((ViewGroup) totals.findViewById(R.id.sportsRecord)).getChildCount());
	}

	/** Stores a record on the server as another phone of the user would have (setup). */
	private static void post(MainActivity on, String day, String time, String kind, int h, int m, String km, String kcal,
			String steps) throws Exception {
		// HAND_FLG Y, weight 65 and zero seconds are sent with each record. USER_ID is whoever is
		// logged in.
		JSONObject sp = new JSONObject().put("USER_ID", MainActivity.USER_ID).put("WEIGHT", "65").put("SPORT_DT", day)
				.put("SPORT_TIME_S", time).put("SPORT_KIND", kind).put("SPORT_H", h).put("SPORT_M", m).put("SPORT_S", 0)
				.put("SPORT_DIST", km).put("SPORT_STEP", steps).put("SPORT_CALOR", kcal).put("HAND_FLG", "Y");
		// The call must answer FLG "1", or the setup fails at once.
		assertEquals("1", callApi(on, "CF_ADD_SPORT_RECORD", "SP", new JSONArray().put(sp).toString()).getString("FLG"));
	}

	/** A past day no other run of these tests is likely to use. */
	private static LocalDate uniqueDay() {
		// The offset is nanoTime in microseconds modulo 7000. 365 gives 2002-01-01.
		return LocalDate.of(2001, 1, 1).plusDays(System.nanoTime() / 1000 % 7000);
	}

	/** A distance like 123.05 (the second decimal place alone: a leading zero there is still a number). */
	private static String uniqueKm() {
		long n = System.nanoTime() / 1000;
		// For n = 123456789 this gives 100 + 189 and 1 + 3, which is "289.04". The whole part runs
		// from 100 to 999 and the last digit from 1 to 9.
		return (100 + n % 900) + ".0" + (1 + n / 1000 % 9);
	}
}
