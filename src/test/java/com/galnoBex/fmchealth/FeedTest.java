/*
 * Runs the feed, like and comment screens end to end against the server that callApi reaches,
 * logged in as the test users. Each test makes its own uniquely marked post, either a sport record
 * with a random distance or an announced news item carrying System.nanoTime, so waitForRow finds
 * this run's row and not one left by an earlier run. Likes are toggled on a feed row or on the
 * comment list's head row. Each like is checked by the count text and by the icon's resource id.
 * Posting a comment finishes fhp017 and starts a new one, so the test launches whatever Intent the
 * finished screen started.
 */
package com.galnoBex.fmchealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;

/** The feed (fhp016), likes (fhp018) and comments (fhp017). Users U801 (author), U802 (friend), U803. */
public class FeedTest extends AppTestSupport {

	@Test
	public void feedShowsASportRecordWithPictureAndTakesLikesAndComments() throws Exception {
		fhp002 menu = login("U801", "1234");
		// Builds a distance such as "33.07" (from nanoTime % 80 = 23 and % 100 = 7), formatted
		// with two decimals so it matches the feed's text exactly.
		String dist = String.format("%d.%02d", 10 + System.nanoTime() % 80, System.nanoTime() % 100);
		// The record is dated today, which is why the feed row's date is later checked to start
		// with today's date.
		JSONObject sp = new JSONObject().put("USER_ID", "U801").put("WEIGHT", "65")
				.put("SPORT_DT", new SimpleDateFormat("yyyy-MM-dd").format(new Date())).put("SPORT_TIME_S", "00:00")
				.put("SPORT_KIND", "s01").put("SPORT_H", "0").put("SPORT_M", "30").put("SPORT_S", "0")
				.put("SPORT_DIST", dist).put("SPORT_STEP", "0").put("SPORT_CALOR", "117").put("HAND_FLG", "Y");
		// The API takes the records as the text of a JSON array; the test counts FLG "1" as
		// success.
		assertEquals("1", callApi(menu, "CF_ADD_SPORT_RECORD", "USER_ID", "U801", "SP", "[" + sp + "]").getString("FLG"));

		fhp016 feed = openFromMenu(menu, R.string.fhp016_title);
		// Because the feed loads in the background, waitForRow polls until a row of the list shows
		// the distance line.
		View row = waitForRow(feed, R.id.message_list, "距離 " + dist + " 公里");
		assertEquals("友友1", text(row, R.id.user_nick_nm));
		assertTrue(text(row, R.id.crea_dt).startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
		assertEquals("步行", text(row, R.id.sport_kind_nm));
		// Compares resource ids, not bitmaps, through drawableRes.
		assertEquals(R.drawable.s01, drawableRes(row, R.id.sport_kind));
		assertEquals(View.GONE, row.findViewById(R.id.news1).getVisibility());
		ImageView pic = (ImageView) row.findViewById(R.id.user_pic_path);
		// The picture arrives after the row is shown, so the test polls until the ImageView holds
		// a BitmapDrawable before reading its bitmap.
		waitFor("the user's picture", () -> pic.getDrawable() instanceof BitmapDrawable);
		assertNotNull(((BitmapDrawable) pic.getDrawable()).getBitmap());

		// like, unlike, like again: icon and count follow
		click(row, R.id.like_flag);
		// Each toggle waits for the count text, which changes only after the server answers. The
		// icon is checked after that.
		waitFor("liked", () -> "讚(1)".equals(text(row, R.id.like_num)));
		assertEquals(R.drawable.like_on, drawableRes(row, R.id.like_flag));
		click(row, R.id.like_flag);
		waitFor("unliked", () -> "讚(0)".equals(text(row, R.id.like_num)));
		assertEquals(R.drawable.like_off, drawableRes(row, R.id.like_flag));
		click(row, R.id.like_flag);
		waitFor("liked again", () -> "讚(1)".equals(text(row, R.id.like_num)));

		// who liked it (fhp018)
		click(row, R.id.like_num);
		// Clicking the count only starts fhp018 through an Intent, and the test launches that
		// Intent itself.
		fhp018 likes = start(nextStarted(feed));
		waitForRow(likes, R.id.friend_list, "友友1");

		// comment on it (fhp017): the screen reloads itself with the comment
		click(row, R.id.comment);
		// The Intent from the comment button is checked for C_KB_DISP_FLG "Y" before it is
		// started.
		Intent open = nextStarted(feed);
		assertEquals("Y", open.getStringExtra("C_KB_DISP_FLG"));
		fhp017 comments = start(open);
		String note = "加油 " + System.nanoTime();
		type(comments, R.id.fhp017_comment, note);
		click(comments, R.id.btn_comment);
		// Posting finishes this fhp017 and starts a fresh one, so the comment is looked for on the
		// new screen.
		fhp017 reloaded = start(nextStarted(comments));
		assertTrue(comments.isFinishing());
		waitForRow(reloaded, R.id.comment_list, note);
		// A fresh feed is opened because the first one's row still holds the count from before the
		// comment; the row is matched by the distance alone.
		assertEquals("留言(1)", text(waitForRow(start(fhp016.class, new Intent()), R.id.message_list, dist), R.id.cmt_num));
	}

	@Test
	public void secretCommentShowsOnlyToItsWriterAndTheAuthor() throws Exception {
		String news = "留言板 " + System.nanoTime();
		fhp002 menu = login("U801", "1234");
		// The news item goes out with NEWS_FOR "1", so U802 sees it in the feed.
		announce(menu, "U801", news, "1");

		// U802 writes a secret comment from the feed; an empty one is not sent
		fhp016 feed = openFromMenu(switchUser(menu, "U802", "1234"), R.string.fhp016_title);
		// Clicking the comment count yields the Intent to fhp017. The same Intent is started again
		// for each user, so all three read the same news.
		Intent open = nextStarted(waitForRow(feed, R.id.message_list, news), R.id.cmt_num, feed);
		fhp017 comments = start(open);
		waitForRow(comments, R.id.comment_list, news);
		click(comments, R.id.btn_comment);
		// An empty comment starts no activity, so the screen does not reload.
		assertNull(shadowOf(comments).getNextStartedActivity());
		type(comments, R.id.fhp017_comment, "悄悄話" + news);
		((CheckBox) comments.findViewById(R.id.secret_flag)).setChecked(true);
		click(comments, R.id.btn_comment);
		// Posting restarts the screen, and the test moves on to the restarted instance.
		comments = start(nextStarted(comments));
		waitForRow(comments, R.id.comment_list, "悄悄話" + news);

		// the author sees it, and answers in public
		switchUser(comments, "U801", "1234");
		comments = start(open);
		waitForRow(comments, R.id.comment_list, "悄悄話" + news);
		type(comments, R.id.fhp017_comment, "公開回覆" + news);
		click(comments, R.id.btn_comment);
		comments = start(nextStarted(comments));
		waitForRow(comments, R.id.comment_list, "公開回覆" + news);

		// anyone else sees only the public one, and can like the news there
		switchUser(comments, "U803", "1234");
		comments = start(open);
		View row = waitForRow(comments, R.id.comment_list, "公開回覆" + news);
		// findRow gives null when no row of the list shows the text, so the secret comment is
		// hidden from U803.
		assertNull(findRow(comments, R.id.comment_list, "悄悄話" + news));
		// Both comments also contain the news text. The head row is the one expected to carry the
		// like controls.
		View head = findRow(comments, R.id.comment_list, news);
		assertEquals(R.drawable.like_off, drawableRes(head, R.id.like_flag));
		click(head, R.id.like_flag);
		waitFor("liked", () -> "讚(1)".equals(text(head, R.id.like_num)));
		assertEquals(R.drawable.like_on, drawableRes(head, R.id.like_flag));
		// The public reply was written by U801, so its row shows U801's nickname.
		assertEquals("友友1", text(row, R.id.cmt_nick_nm));
	}

	@Test
	public void likeRefusedByTheServerShowsItsMessageAndLeavesTheIcon() throws Exception {
		fhp002 menu = login("U801", "1234");
		String news = "已讚過 " + System.nanoTime();
		announce(menu, "U801", news, "1");
		fhp016 feed = openFromMenu(menu, R.string.fhp016_title);
		View row = waitForRow(feed, R.id.message_list, news);
		// The NEWS_SEQ is read from the like-list Intent; the screen itself is never started.
		String seq = nextStarted(row, R.id.like_num, feed).getStringExtra("NEWS_SEQ");
		// meanwhile the same user's like arrives by another way
		callApi(feed, "CF_ADD_CMD_RECORD", "CMT_USER_ID", "U801", "USER_ID", "U801", "NEWS_SEQ", seq,
				"CMT_CONTENT", "", "CMT_KIND", "1", "TYPE", "A");
		// The row was drawn before that like, so it still shows the unliked state and the click
		// sends a second like.
		click(row, R.id.like_flag);
		waitForAlert("已經按過讚了");
		// After the refusal, the count and icon keep their pre-click values.
		assertEquals("讚(0)", text(row, R.id.like_num));
		assertEquals(R.drawable.like_off, drawableRes(row, R.id.like_flag));
	}

	// helpers ------------------------------------------------------------------------------------------

	private static int drawableRes(View row, int id) {
		// Robolectric records the resource id a drawable was created from. The cast fails if the
		// view is not an ImageView.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static void click(View row, int id) {
		// performClick returns true only when the view has a click listener, so a view that
		// ignores clicks fails here.
		assertTrue(row.findViewById(id).performClick());
	}

	private static Intent nextStarted(View row, int id, Activity screen) {
		// Clicks, then returns the Intent the screen started as a result.
		click(row, id);
		return nextStarted(screen);
	}

	private static void announce(MainActivity on, String user, String text, String newsFor) throws Exception {
		// The author and the text travel inside the JSON; the top-level USER_ID, SEQ and ACT_FROM
		// are sent blank.
		JSONObject news = new JSONObject().put("USER_ID", user).put("NEWS_CONT", text).put("NEWS_FOR", newsFor);
		assertEquals("1", callApi(on, "CF_ANNOUNCE_NEWS_FEED", "USER_ID", "", "USE_TYPE", "ADD", "SEQ", "",
				"ACT_FROM", "", "NEWS", "[" + news + "]").getString("FLG"));
	}

	private static View findRow(Activity screen, int list, String text) {
		// Looks the text up once, without waiting, so it can show that a row is absent.
		return rowShowing(screen.findViewById(list), text);
	}
}
