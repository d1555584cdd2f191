/*
 * Tests the messages screen fhp019 for one receiving user. Requests, comments and invitations are
 * set up through callApi, then the screen's buttons are used and its rows checked. Answering a
 * request makes fhp019 start itself again, so the test follows each started intent. A request
 * already answered elsewhere yields the server's message, and comment and invitation rows open the
 * news or activity they refer to.
 */
package com.galnoBex.fmchealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

/** Messages (fhp019). U804 receives; U805, U806 ask to be friends, U803 comments, U805 invites. */
public class MessagesTest extends AppTestSupport {

	@Test
	public void friendRequestsAreAcceptedOrRejectedAndLoseTheirButtons() throws Exception {
		fhp002 menu = login("U804", "1234");
		// FLG "1" shows the server took each request.
		assertEquals("1", callApi(menu, "CF_ADD_FD_RECORD", "USER_ID", "U805", "FD_USER_ID", "U804").getString("FLG"));
		assertEquals("1", callApi(menu, "CF_ADD_FD_RECORD", "USER_ID", "U806", "FD_USER_ID", "U804").getString("FLG"));

		fhp019 messages = openFromMenu(menu, R.string.fhp019_title);
		// Rows are found by their text, which names the asker by nickname.
		View row = waitForRow(messages, "友友5 想加您為好友");
		assertEquals("友友5", ((TextView) row.findViewById(R.id.user_nick_nm)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.btn_reject).getVisibility());
		// Accepting, like rejecting below, restarts the screen, hence the new fhp019 taken from
		// the started intent.
		assertTrue(row.findViewById(R.id.btn_agree).performClick());
		messages = start(nextStarted(messages)); // the screen reloads itself
		assertTrue(waitForRow(messages, "友友6 想加您為好友").findViewById(R.id.btn_reject).performClick());
		messages = start(nextStarted(messages));

		// Once answered, a request keeps its row but both answer buttons are hidden.
		for (String answered : new String[] { "友友5 想加您為好友", "友友6 想加您為好友" }) {
			row = waitForRow(messages, answered);
			assertEquals(View.INVISIBLE, row.findViewById(R.id.btn_agree).getVisibility());
			assertEquals(View.INVISIBLE, row.findViewById(R.id.btn_reject).getVisibility());
		}
		fhp020 friends = start(fhp020.class, new Intent());
		// Only the accepted asker ends up on the friends list.
		waitForRow(friends, R.id.friend_list, "友友5");
		assertNull(rowShowing(friends.findViewById(R.id.friend_list), "友友6"));
	}

	@Test
	public void answeringARequestAlreadyAnsweredShowsTheServersMessage() throws Exception {
		fhp002 menu = login("U804", "1234");
		callApi(menu, "CF_ADD_FD_RECORD", "USER_ID", "U803", "FD_USER_ID", "U804");
		fhp019 messages = openFromMenu(menu, R.string.fhp019_title);
		View row = waitForRow(messages, "友友3 想加您為好友");
		// The request is accepted through the API after its row was shown, so the row's reject
		// button answers a request that is no longer pending.
		callApi(messages, "CF_UP_FD_RECORD", "USER_ID", "U804", "FD_USER_ID", "U803", "STU", "2"); // meanwhile, elsewhere
		assertTrue(row.findViewById(R.id.btn_reject).performClick());
		waitForAlert("沒有待回覆的好友邀請");
		// The server's refusal is only shown; the screen stays open.
		assertFalse(messages.isFinishing());
	}

	@Test
	public void aMessageOpensTheCommentedNewsOrTheActivityItInvitesTo() throws Exception {
		fhp002 menu = login("U804", "1234");
		// The nanoTime stamp makes the news, comment and theme texts unique, so rows from earlier
		// runs do not match.
		String stamp = " " + System.nanoTime();

		// U803 comments on U804's news
		JSONObject news = new JSONObject().put("USER_ID", "U804").put("NEWS_CONT", "新聞" + stamp).put("NEWS_FOR", "1");
		callApi(menu, "CF_ANNOUNCE_NEWS_FEED", "USER_ID", "", "USE_TYPE", "ADD", "SEQ", "", "ACT_FROM", "",
				"NEWS", "[" + news + "]");
		// The test takes the first entry of U804's news list as the news just posted, and comments
		// on it as U803.
		String newsSeq = callApi(menu, "CF_NEWS_LIST", "USER_ID", "U804", "NEWS_SEQ", "").getJSONArray("DATA")
				.getJSONObject(0).getString("NEWS_SEQ");
		callApi(menu, "CF_ADD_CMD_RECORD", "CMT_USER_ID", "U803", "USER_ID", "U804", "NEWS_SEQ", newsSeq,
				"CMT_CONTENT", "讚喔" + stamp, "CMT_KIND", "2", "TYPE", "A", "SECRET_FLG", "N");

		// U805 invites U804 to an activity
		JSONObject action = new JSONObject().put("AC_THEME", "爬山" + stamp).put("AC_DATE", "2030-05-01 08:00")
				.put("SPORT_KIND", "s01").put("AC_PLACE", "陽明山").put("AC_CONTENT", "").put("AC_FOR", "3")
				.put("AC_LIMIT_NUM", "");
		String acSeq = callApi(menu, "CF_SET_ACTION_RECORD", "USER_ID", "U805", "SET_TYPE", "ADD",
				"ACTION", action.toString(), "FILES", "").getString("AC_SEQ");
		// The invitation names U804 without the help flag.
		callApi(menu, "CF_SET_INVITE_RECORD", "USER_ID", "U805", "SET_TYPE", "ADD", "AC_SEQ", acSeq,
				"AC_THEME", "爬山" + stamp, "INV", "[{\"INV_USER_ID\":\"U804\",\"ASS_FLG\":\"N\"}]");

		fhp019 messages = openFromMenu(menu, R.string.fhp019_title);
		View comment = waitForRow(messages, "讚喔" + stamp);
		// A comment is not a request, so it has no accept button, only a detail button.
		assertEquals(View.INVISIBLE, comment.findViewById(R.id.btn_agree).getVisibility());
		assertTrue(comment.findViewById(R.id.btn_detail).performClick());
		fhp017 opened = start(nextStarted(messages));
		// The opened news screen lists both the news text and the new comment in the same list.
		waitForRow(opened, R.id.comment_list, "新聞" + stamp);
		waitForRow(opened, R.id.comment_list, "讚喔" + stamp);

		assertTrue(waitForRow(messages, "爬山" + stamp).findViewById(R.id.btn_detail).performClick());
		Intent detail = nextStarted(messages);
		// The invitation row passes the activity's sequence on to fhp033.
		assertEquals(acSeq, detail.getStringExtra("C_AC_SEQ"));
		fhp033 activity = start(detail);
		TextView theme = (TextView) activity.findViewById(R.id.fhp033_theme);
		waitFor("the activity's theme", () -> ("爬山" + stamp).equals(theme.getText().toString()));
	}

	private static View waitForRow(Activity screen, String text) {
		// Messages are listed in friend_list, so this overload fixes that list.
		return waitForRow(screen, R.id.friend_list, text);
	}
}
