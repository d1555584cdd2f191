/*
 * Drives the activity invitation screen (fhp038) through the app's own screens and through the
 * server API. The first test builds an invite-only activity through fhp032 and fhp034 and lands on
 * fhp038. There it marks a friend as a helper, saves, follows the app to the detail screen, and
 * checks the stored flag through the API. The other two tests open fhp038 directly for a freshly
 * created activity and exercise its second tab: paging by a fling, select all, refusing an empty
 * selection, and searching by button or by a fling after the query changed.
 */
package com.galnoBex.fmchealth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Inviting to an activity (fhp038). */
public class InviteTest extends AppTestSupport {

	@Test
	public void inviteOnlyActivityInvitesAFriendWhoMayHelpAndOpensTheDetail() {
		fhp002 menu = login("U901", "1234");
		// The friend must exist before fhp038 loads, because the first tab is expected to list
		// exactly this one friend.
		befriend(menu, "U901", "U902");
		fhp032 list = openFromMenu(menu, R.string.fhp032_title);
		shadowOf(list).clickMenuItem(R.id.record_add);
		fhp034 create = start(nextStarted(list));
		// A nanoTime suffix keeps the theme unique, so rows left by earlier runs cannot match.
		String theme = "羽球" + System.nanoTime();
		type(create, R.id.fhp034_Pulling_group_theme_edittext, theme);
		// Two days ahead keeps the activity date in the future on whatever day the test runs.
		LocalDate day = LocalDate.now().plusDays(2);
		pickDate(create, R.id.fhp034_Activity_date_imageview, day.getYear(), day.getMonthValue(), day.getDayOfMonth());
		pickTime(create, R.id.fhp034_Activity_date_imageview2, 18, 0);
		ActivitiesTest.pickKind(create, R.id.fhp034_sport_type_click, 2);
		type(create, R.id.fhp034_locate_text, "體育館");
		((Spinner) create.findViewById(R.id.fhp034_spinner)).setSelection(2, false); // invited only
		waitFor("choice taken", () -> true);
		shadowOf(create).clickMenuItem(R.id.record_upload_to_server);

		// For an invite-only activity the upload goes straight on to fhp038; the sequence it
		// carries is kept to check the detail screen and the API later.
		Intent next = nextStarted(create);
		assertEquals(fhp038.class.getName(), next.getComponent().getClassName());
		String seq = next.getStringExtra("C_AC_SEQ");
		fhp038 invite = start(next);
		waitFor("friends", () -> row(invite, R.id.friend_list1, "動動2") != null);
		assertEquals("[動動2]", ActivitiesTest.names(invite, R.id.friend_list1).toString());
		Switch helps = row(invite, R.id.friend_list1, "動動2").findViewById(R.id.ASS_FLG);
		assertEquals("協助邀請", helps.getText().toString());
		// One click both sets the help flag and adds the friend to the chosen ones, which is why
		// the count reads 1 although the row was never ticked.
		helps.performClick(); // may help invite: chooses the friend too
		assertEquals("1", ActivitiesTest.text(invite, R.id.select_count));

		shadowOf(invite).clickMenuItem(R.id.record_save);
		// The confirmation names how many were invited, here the single friend.
		waitForAlert("已邀請 1 位");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent detail = nextStarted(invite);
		assertEquals(fhp033.class.getName(), detail.getComponent().getClassName());
		assertEquals(seq, detail.getStringExtra("C_AC_SEQ"));
		fhp033 shown = start(detail);
		// The detail screen counts the new invitation as not yet answered.
		waitFor("the invitation counted", () -> "未回覆：1 人".equals(text(shown, R.id.fhp033_n_reply_num)));

		// Asks the server as the invited user; ASS_FLG "Y" confirms the help switch reached the
		// stored invitation.
		JSONObject mine = callApi(menu, "CF_GET_ACTION_DETAIL", "USER_ID", "U902", "C_AC_SEQ", seq).optJSONObject("AC_DATA");
		assertEquals("Y", mine.optString("ASS_FLG"));
	}

	@Test
	public void othersTabPagesSearchesSelectsAllAndNoOneChosenIsRefused() {
		fhp002 menu = login("U903", "1234");
		String seq = ActivitiesTest.createActivity(menu, "U903", "桌球" + System.nanoTime(), "3");
		Intent intent = new Intent(menu, fhp038.class);
		// Opens fhp038 directly with the activity's sequence and theme, marked as coming from
		// fhp037.
		intent.putExtra("C_AC_SEQ", seq).putExtra("C_AC_THEME", "桌球").putExtra("from", "fhp037");
		fhp038 invite = start(intent);
		// The closed progress dialog marks the friend list as answered.
		waitFor("friends loaded", () -> !invite.progressDialog.isShowing());

		// Saving before anyone is chosen is refused with an alert.
		shadowOf(invite).clickMenuItem(R.id.record_save);
		assertEquals("請選擇要邀請的人", latestAlert());

		invite.getActionBar().selectTab(invite.getActionBar().getTabAt(1));
		// Pages hold five rows: the first load shows 5, and the fling up adds a second page for
		// 10.
		waitFor("first page of others", () -> ActivitiesTest.names(invite, R.id.friend_list2).size() == 5);
		flingUp(invite);
		waitFor("second page of others", () -> ActivitiesTest.names(invite, R.id.friend_list2).size() == 10);

		CheckBox all = invite.findViewById(R.id.selectall);
		// Select all counts every loaded row across both pages, and a second click clears the
		// count back to 0.
		all.performClick();
		assertEquals("10", ActivitiesTest.text(invite, R.id.select_count));
		all.performClick();
		assertEquals("0", ActivitiesTest.text(invite, R.id.select_count));

		((SearchView) invite.findViewById(R.id.friend_search)).setQuery("動動", false);
		// The search replaces the list with matches only: five rows, each beginning with the
		// query.
		click(invite, R.id.btn_search);
		waitFor("found", () -> ActivitiesTest.names(invite, R.id.friend_list2).size() == 5
				&& ActivitiesTest.names(invite, R.id.friend_list2).stream().allMatch(n -> n.startsWith("動動")));
	}

	@Test
	public void aSwipeAfterTheSearchTextChangedLeavesOnlyTheShownRowsToSelectAll() {
		fhp002 menu = login("U905", "1234");
		String seq = ActivitiesTest.createActivity(menu, "U905", "壘球" + System.nanoTime(), "3");
		fhp038 invite = start(new Intent(menu, fhp038.class).putExtra("C_AC_SEQ", seq).putExtra("C_AC_THEME", "壘球")
				.putExtra("from", "fhp037"));
		waitFor("friends loaded", () -> !invite.progressDialog.isShowing());
		invite.getActionBar().selectTab(invite.getActionBar().getTabAt(1));
		waitFor("first page of others", () -> ActivitiesTest.names(invite, R.id.friend_list2).size() == 5);

		((SearchView) invite.findViewById(R.id.friend_search)).setQuery("小跑", false); // no search button
		flingUp(invite);
		// The fling after the text changed loads by the new text, leaving 3 rows, and select all
		// then counts just those 3.
		waitFor("found", () -> ActivitiesTest.names(invite, R.id.friend_list2).size() == 3);
		((CheckBox) invite.findViewById(R.id.selectall)).performClick();
		assertEquals("3", text(invite, R.id.select_count));
	}

	/** A friend request and its acceptance, as fhp021 and fhp019 send them (refused when they are friends already). */
	private static void befriend(MainActivity on, String user, String friend) {
		callApi(on, "CF_ADD_FD_RECORD", "USER_ID", user, "FD_USER_ID", friend);
		callApi(on, "CF_UP_FD_RECORD", "USER_ID", friend, "FD_USER_ID", user, "STU", "2");
	}

	/**
	 * Scans the table's children in order and returns the first whose friend_name text equals
	 * name. Rows without that view are skipped, and null means no such row is shown yet, so
	 * callers can poll it with waitFor.
	 */
	private static View row(fhp038 screen, int table, String name) {
		TableLayout t = screen.findViewById(table);
		for (int i = 0; i < t.getChildCount(); i++) {
			View n = t.getChildAt(i).findViewById(R.id.friend_name);
			if (n != null && name.equals(((TextView) n).getText().toString())) {
				return t.getChildAt(i);
			}
		}
		return null;
	}

}
