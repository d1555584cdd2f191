/*
 * Checks the activity detail screen fhp033 and the edit screen fhp039 against the local web
 * service. Each activity is seeded with ActivitiesTest.createActivity, and invitations with
 * invite, before any screen opens. The detail is opened either from a list row or directly through
 * detailIntent, while the edit screen gets a C_AC_SEQ extra. Loads, replies and saves finish in
 * the background, so the tests wait on shown text or alerts before asserting. The tests cover how
 * counts follow a reply, the owner-only edit and reannounce actions, reply refusals, and adding
 * and removing links.
 */
package com.galnoBex.fmchealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TableLayout;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** An activity's detail and replies (fhp033), editing it (fhp039 with fhp035, fhp036). */
public class ActivityDetailTest extends AppTestSupport {

	@Test
	public void inviteeOpensTheDetailFromTheListRepliesAndTheCountsFollow() {
		fhp002 menu = login("U902", "1234");
		String theme = "單車" + System.nanoTime();
		String seq = ActivitiesTest.createActivity(menu, "U901", theme, "3");
		// U901 invites U902, the logged-in user, who therefore sees the reply area rather than the
		// edit button.
		invite(menu, "U901", seq, "U902");

		fhp032 list = openFromMenu(menu, R.string.fhp032_title);
		waitFor("listed", () -> ActivitiesTest.row(list, theme) != null);
		ActivitiesTest.row(list, theme).findViewById(R.id.next_btn032).performClick();
		fhp033 detail = start(nextStarted(list));
		waitFor("detail", () -> theme.equals(text(detail, R.id.fhp033_theme)));
		assertEquals(View.GONE, detail.findViewById(R.id.fhp033_edit).getVisibility());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.fhp033_reply_area).getVisibility());
		assertEquals("您尚未回覆", text(detail, R.id.fhp033_my_reply));
		// One invitee, U902, has not replied yet.
		assertEquals("未回覆：1 人", text(detail, R.id.fhp033_n_reply_num));

		type(detail, R.id.fhp033_carry_num, "2");
		// Joining with 2 companions gives 2 people, the owner and U902, and 1 + 1 + 2 = 4 in
		// total, leaving no one unanswered.
		click(detail, R.id.fhp033_join);
		waitFor("joined", () -> "您已回覆：參加（隨行 2 人）".equals(text(detail, R.id.fhp033_my_reply)));
		assertEquals("參加：2 人（含隨行共 4 人）", text(detail, R.id.fhp033_join_num));
		assertEquals("未回覆：0 人", text(detail, R.id.fhp033_n_reply_num));

		// Switching to not joining leaves only the owner: 1 person, 1 in total, and 1 declined.
		click(detail, R.id.fhp033_not_join);
		waitFor("not joining", () -> "您已回覆：不參加".equals(text(detail, R.id.fhp033_my_reply)));
		assertEquals("參加：1 人（含隨行共 1 人）", text(detail, R.id.fhp033_join_num));
		assertEquals("不參加：1 人", text(detail, R.id.fhp033_n_join_num));
	}

	@Test
	public void ownerSeesTheEditButtonInsteadOfTheReply() {
		fhp002 menu = login("U904", "1234");
		String seq = ActivitiesTest.createActivity(menu, "U904", "瑜珈" + System.nanoTime(), "3");
		fhp033 detail = start(detailIntent(menu, seq));
		// The owner sees fhp033_edit once the detail has loaded, and the reply area is hidden.
		waitFor("detail", () -> detail.findViewById(R.id.fhp033_edit).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, detail.findViewById(R.id.fhp033_reply_area).getVisibility());
		click(detail, R.id.fhp033_edit);
		Intent edit = nextStarted(detail);
		assertEquals(fhp039.class.getName(), edit.getComponent().getClassName());
		// The edit screen receives the same C_AC_SEQ.
		assertEquals(seq, edit.getStringExtra("C_AC_SEQ"));
	}

	@Test
	public void replyIsRefusedForABadCompanionCountOrWhenTheActivityIsFull() {
		fhp002 menu = login("U906", "1234");
		String seq = ActivitiesTest.createActivity(menu, "U904", "游泳" + System.nanoTime(), "3");
		// The owner sets AC_LIMIT_NUM to 3 with an update that sends only AC_SEQ and the limit.
		JSONObject limit = callApi(menu, "CF_SET_ACTION_RECORD", "USER_ID", "U904", "SET_TYPE", "UPD", "FILES", "",
				"ACTION", "{\"AC_SEQ\":\"" + seq + "\",\"AC_LIMIT_NUM\":\"3\"}");
		assertEquals("1", limit.optString("FLG"));
		invite(menu, "U904", seq, "U905", "U906");
		// U905 joins with 1 companion, so with the owner 3 people are already counted, which
		// reaches the limit.
		ActivitiesTest.reply(menu, "U905", seq, "Y", "1");

		fhp033 detail = start(detailIntent(menu, seq));
		waitFor("detail", () -> "人數上限：3".equals(text(detail, R.id.fhp033_limit)));
		type(detail, R.id.fhp033_carry_num, "99999999999"); // too big for a number
		// Eleven digits exceed Integer.MAX_VALUE, and the expected alert is the companion-count
		// format error.
		click(detail, R.id.fhp033_join);
		waitForAlert("攜伴人數格式錯誤");

		// With a valid 0, U906 joining alone would make 4, over the limit of 3, so the reply is
		// refused and the shown reply stays unanswered.
		type(detail, R.id.fhp033_carry_num, "0");
		click(detail, R.id.fhp033_join);
		waitForAlert("已超過人數上限（3 人），目前已有 3 人參加");
		assertEquals("您尚未回覆", text(detail, R.id.fhp033_my_reply));
	}

	@Test
	public void editWarnsThenUpdatesThroughThePlaceScreen() {
		fhp002 menu = login("U901", "1234");
		String seq = ActivitiesTest.createActivity(menu, "U901", "慢跑" + System.nanoTime(), "3");
		fhp039 edit = start(fhp039.class, new Intent(menu, fhp039.class).putExtra("C_AC_SEQ", seq));
		// The seeded place appearing in the field shows that the activity has loaded.
		waitFor("loaded", () -> "河濱".equals(text(edit, R.id.fhp039_locate_text)));

		type(edit, R.id.fhp039_Pulling_group_theme_edittext, "");
		type(edit, R.id.fhp039_locate_text, "");
		pickDate(edit, R.id.fhp039_Activity_date_imageview, 2020, 1, 1);
		shadowOf(edit).clickMenuItem(R.id.record_upload_to_server);
		// The kind stays filled from the loaded activity, so three problems are listed rather than
		// four.
		assertEquals("請輸入活動主題\n活動時間須晚於現在時間\n請輸入活動地點\n", latestAlert());

		String theme = "夜跑" + System.nanoTime();
		type(edit, R.id.fhp039_Pulling_group_theme_edittext, theme);
		LocalDate day = LocalDate.now().plusDays(4);
		pickDate(edit, R.id.fhp039_Activity_date_imageview, day.getYear(), day.getMonthValue(), day.getDayOfMonth());
		pickTime(edit, R.id.fhp039_Activity_date_imageview2, 19, 45);
		// The shared helper picks the place through fhp035, with the edit screen as the caller.
		ActivitiesTest.pickPlace(edit, R.id.fhp039_locate_image, "大安公園");
		shadowOf(edit).clickMenuItem(R.id.record_upload_to_server);
		// This alert reports success, and the detail is then reopened to read back the saved
		// fields.
		waitForAlert("活動已更新");

		fhp033 shown = start(detailIntent(menu, seq));
		waitFor("the detail", () -> theme.equals(text(shown, R.id.fhp033_theme)));
		// LocalDate prints as year-month-day, which matches how the detail shows the date before
		// the time.
		assertEquals("時間：" + day + " 19:45", text(shown, R.id.fhp033_date));
		assertEquals("地點：大安公園", text(shown, R.id.fhp033_place));
	}

	@Test
	public void editAddsAndRemovesLinks() {
		fhp002 menu = login("U901", "1234");
		String seq = ActivitiesTest.createActivity(menu, "U901", "溯溪" + System.nanoTime(), "3");
		// One link is added straight through CF_SET_FILE_DATA, so the edit screen starts with one
		// row.
		callApi(menu, "CF_SET_FILE_DATA", "TYPE", "ADD", "AC_SEQ", seq,
				"FILES", "[{\"FILE_NAME\":\"裝備\",\"FILE_LINK\":\"http://example.com/gear\"}]");
		fhp039 edit = start(fhp039.class, new Intent(menu, fhp039.class).putExtra("C_AC_SEQ", seq));
		TableLayout links = edit.findViewById(R.id.listView);
		waitFor("the link", () -> links.getChildCount() == 1);

		click(edit, R.id.fhp039_extra_file_imageView);
		Intent linkRequest = nextStarted(edit);
		fhp036 link = start(linkRequest);
		shadowOf(link).clickMenuItem(R.id.record_save);
		// Saving an empty link lists both missing fields, one per line.
		assertEquals("請輸入連結名稱\n請輸入連結網址\n", latestAlert());
		type(link, R.id.fhp036_name, "集合點");
		type(link, R.id.fhp036_link, "http://example.com/meet");
		shadowOf(link).clickMenuItem(R.id.record_save);
		// Waits for the valid save to leave the link screen finishing, which handBack requires.
		waitFor("saved", link::isFinishing);
		handBack(edit, linkRequest, link);
		assertEquals(2, links.getChildCount());

		// Each delete removes the row at index 0, so the remaining link moves up to index 0 for
		// the second click.
		links.getChildAt(0).findViewById(R.id.extra_file_delete).performClick();
		waitFor("first removed", () -> links.getChildCount() == 1);
		links.getChildAt(0).findViewById(R.id.extra_file_delete).performClick();
		waitFor("second removed", () -> links.getChildCount() == 0);
	}

	@Test
	public void reannounceIsSentFromTheEditScreen() {
		fhp002 menu = login("U901", "1234");
		String seq = ActivitiesTest.createActivity(menu, "U901", "路跑" + System.nanoTime(), "3");
		invite(menu, "U901", seq, "U902", "U903");
		fhp039 edit = start(fhp039.class, new Intent(menu, fhp039.class).putExtra("C_AC_SEQ", seq));
		waitFor("loaded", () -> "河濱".equals(text(edit, R.id.fhp039_locate_text)));
		// The invite count shows the two invitees.
		assertEquals("2", text(edit, R.id.fhp039_invite_num));

		shadowOf(edit).clickMenuItem(R.id.notice);
		// A successful reannounce finishes the edit screen.
		waitFor("announced", edit::isFinishing);
	}

	@Test
	public void refusedReannounceTakesItsWaitDialogAway() {
		fhp002 menu = login("U905", "1234");
		// U906 owns the activity while U905 is logged in, so the notice item is refused.
		String seq = ActivitiesTest.createActivity(menu, "U906", "網球" + System.nanoTime(), "1");
		fhp039 edit = start(fhp039.class, new Intent(menu, fhp039.class).putExtra("C_AC_SEQ", seq));
		waitFor("loaded", () -> "河濱".equals(text(edit, R.id.fhp039_locate_text)));
		shadowOf(edit).clickMenuItem(R.id.notice);
		waitForAlert("只有發起人可以再次公告");
		// After the refusal, no ProgressDialog is left showing.
		assertFalse(ShadowDialog.getShownDialogs().stream()
				.anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
	}

	/**
	 * Invites users as the owner with an INV array holding one INV_USER_ID object per user. For
	 * example, U902 and U903 give [{"INV_USER_ID":"U902"},{"INV_USER_ID":"U903"}].
	 */
	static void invite(MainActivity on, String owner, String seq, String... users) {
		StringBuilder inv = new StringBuilder();
		for (String u : users) {
			// The first element opens the array with [, each later one is preceded by a comma, and
			// ] is appended when the request is built.
			inv.append(inv.length() == 0 ? "[" : ",").append("{\"INV_USER_ID\":\"").append(u).append("\"}");
		}
		JSONObject answer = callApi(on, "CF_SET_INVITE_RECORD", "USER_ID", owner, "SET_TYPE", "ADD", "AC_SEQ", seq,
				"AC_THEME", "", "INV", inv.append("]").toString());
		assertEquals(answer.toString(), "1", answer.optString("FLG"));
	}

	private static Intent detailIntent(MainActivity on, String seq) {
		// Opens the detail directly with C_AC_SEQ and C_PROG_CODE FHP019.
		return new Intent(on, fhp033.class).putExtra("C_AC_SEQ", seq).putExtra("C_PROG_CODE", "FHP019");
	}
}
