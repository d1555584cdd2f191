/*
 * Covers records saved while offline. saveOffline drives fhp003 and fhp004 with the network off;
 * fhp015 then lists the stored rows and either deletes them one by one or uploads them once
 * online. SPORT_REC on the phone holds the pending rows of every user, so counts of it show what
 * was uploaded or deleted. Each user's fhp015 must list and upload only that user's own rows.
 */
package com.galnoBex.fmchealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import Database.DatabaseHelper;

/** Offline records: saved by fhp004 without a network, then listed, deleted and uploaded (fhp015). Users U601, U602, U603. */
public class OfflineRecordsTest extends AppTestSupport {

	@Test
	public void entrySavedOfflineIsListedAndUploadedLater() {
		fhp002 menu = login("U601", "1234");
		// Gives a distance from 100 to 999 ending in .25 that varies per run: if nanoTime/1000 %
		// 900 is 37, the text is "137.25". This keeps the later check on fhp003 from matching an
		// older upload.
		String km = (100 + System.nanoTime() / 1000 % 900) + ".25";
		saveOffline(menu, km);

		fhp015 offline = openFromMenu(menu, R.string.fhp015_title);
		View row = waitForRow(offline, R.id.sportsRecord, "健行");
		// The pending list shows the distance, then the time as 0:45:0 for the 45 minutes typed.
		assertTrue(text(row, R.id.sport_detail).startsWith(km + "公里 | 0:45:0 | "));
		shadowOf(offline).clickMenuItem(R.id.record_upload);
		// Still offline, so the upload is refused with the not-connected alert.
		assertEquals(offline.getString(R.string.unconnected), latestAlert());

		setOnline(true);
		shadowOf(offline).clickMenuItem(R.id.record_upload);
		waitForAlert(offline.getString(R.string.upload_succ));
		// A successful upload empties SPORT_REC; the record then appears in fhp003's list with the
		// time written 0:45:00.
		assertEquals(0, count("SELECT * FROM SPORT_REC"));
		waitForRow(start(fhp003.class, new Intent()), R.id.sportsRecord, km + " 公里 | 0:45:00");
	}

	@Test
	public void twoUsersOfOnePhoneEachSaveOfflineAndUploadTheirOwn() {
		fhp002 menu = login("U602", "1234");
		saveOffline(menu, "101.25");
		// The network is turned back on before switching users, since saveOffline left it off and
		// the other user must log in.
		setOnline(true);
		menu = switchUser(menu, "U603", "1234");
		saveOffline(menu, "102.25");

		setOnline(true);
		// U603 uploads only its own record; U602's row stays, leaving one.
		uploadOwnOnly(menu, "102.25", "101.25");
		assertEquals(1, count("SELECT * FROM SPORT_REC"));
		uploadOwnOnly(switchUser(menu, "U602", "1234"), "101.25", "102.25");
		assertEquals(0, count("SELECT * FROM SPORT_REC"));
	}

	@Test
	public void offlineRecordsCanBeDeletedUntilNoneIsLeft() {
		login("U601", "1234");
		// Writes two pending rows for U601 straight into the table, without going through fhp004.
		exec("INSERT INTO SPORT_REC (SP_SEQ, USER_ID, WEIGHT, SPORT_DT, SPORT_TIME_S, SPORT_KIND, SPORT_H, SPORT_M, SPORT_S,"
				+ " SPORT_DIST, SPORT_CALORIES, SPORT_STEP, HANG_FLG) VALUES"
				+ " (1, 'U601', 65, '2020-05-01', '07:00', 's01', 0, 30, 0, 2.5, 117, 3000, 'Y'),"
				+ " (2, 'U601', 65, '2020-05-02', '07:00', 's09', 1, 0, 0, 0, 273, 0, 'Y')");
		fhp015 offline = start(fhp015.class, new Intent());
		// The walk row is taken before deleting; the remaining row is looked up afterwards from
		// the list as it then stands.
		View walk = rowShowing(offline.findViewById(R.id.sportsRecord), "步行");
		assertTrue(rowShowing(offline.findViewById(R.id.sportsRecord), "2020-05-01") != null);
		walk.findViewById(R.id.btn_del).performClick();
		// Deleting removes the row from the list and from the table at once, leaving one row.
		assertNull(rowShowing(offline.findViewById(R.id.sportsRecord), "步行"));
		View tableTennis = rowShowing(offline.findViewById(R.id.sportsRecord), "桌球");
		assertEquals(1, count("SELECT * FROM SPORT_REC"));

		tableTennis.findViewById(R.id.btn_del).performClick();
		// Deleting the last row shows the no-pending-records alert.
		assertEquals(offline.getString(R.string.fhp015_no_upload_record), latestAlert());
		assertEquals(0, count("SELECT * FROM SPORT_REC"));
	}

	/** Goes offline and saves a record of km through fhp003's add menu → fhp004. */
	private static void saveOffline(fhp002 menu, String km) {
		setOnline(false);
		fhp003 records = openFromList(openFromMenu(menu, R.string.fhp029_title), R.id.menu_list, 0);
		// With the network off, fhp003 warns that it is not connected as soon as it opens.
		assertEquals(records.getString(R.string.unconnected), latestAlert());
		shadowOf(records).clickMenuItem(R.id.record_add);
		fhp004 entry = start(nextStarted(records));
		pickSportKind(entry, R.id.kind_select, "s07");
		type(entry, R.id.sports_m, "45");
		type(entry, R.id.sports_dis, km);
		type(entry, R.id.sports_step, "6000");
		shadowOf(entry).clickMenuItem(R.id.record_save);
		// Saving offline asks for confirmation; confirming keeps the record and closes fhp004.
		assertEquals(entry.getString(R.string.fhp004_msg_offline), latestAlert());
		confirmAlert();
		assertTrue(entry.isFinishing());
	}

	/** fhp015 lists the logged-in user's record of km, not the other user's, and uploads it. */
	private static void uploadOwnOnly(fhp002 menu, String km, String othersKm) {
		fhp015 offline = openFromMenu(menu, R.string.fhp015_title);
		assertTrue(rowShowing(offline.findViewById(R.id.sportsRecord), km + "公里") != null);
		assertNull(rowShowing(offline.findViewById(R.id.sportsRecord), othersKm + "公里"));
		shadowOf(offline).clickMenuItem(R.id.record_upload);
		waitForAlert(offline.getString(R.string.upload_succ));
	}

	private static void confirmAlert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for the dialog to close so the finishing check after it sees the result of the
		// click.
		waitFor("the alert closed", () -> !dialog.isShowing());
	}

	private static void exec(String sql) {
		// Opens the app's own database through DatabaseHelper, so the rows land where fhp015 reads
		// them.
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		db.execSQL(sql);
		db.close();
	}
}
