/*
 * Drives the activity screens under Robolectric against the local web service, after logging in
 * through the menu. Some steps click through the screens, and others seed data with direct API
 * calls. The static helpers createActivity and reply, together with ActivityDetailTest.invite,
 * build an activity and its replies through callApi, so each test starts from known counts. The
 * row, names, pickKind and pickPlace helpers read lists and walk child screens, and handBack
 * returns each child's result. Themes carry a System.nanoTime suffix, so row lookups are unlikely
 * to match activities left by earlier runs on the same server.
 */
package com.galnoBex.fmchealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.galnoBex.fmchealth.fhp030_record.Singleton;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The activity list (fhp032), creating an activity (fhp034 …) and the replies (fhp037 → fhp040). */
public class ActivitiesTest extends AppTestSupport {

	@Test
	public void listOpensCreateWhichSavesKindPlaceLinkAndShowsReplies() {
		fhp002 menu = login("U901", "1234");
		// Keeps the controller, not just the activity, so that the list can later be driven
		// through stop and restart.
		ActivityController<fhp032> listing = Robolectric.buildActivity(fhp032.class, pickFromMenu(menu, R.string.fhp032_title)).setup();
		fhp032 list = listing.get();
		// The add item starts fhp034, and start() builds whatever class the captured intent names.
		shadowOf(list).clickMenuItem(R.id.record_add);
		fhp034 create = start(nextStarted(list));

		// The nanoTime suffix makes the theme unique, so the row lookup and the detail's theme
		// check pick out this activity.
		String theme = "爬山" + System.nanoTime();
		type(create, R.id.fhp034_Pulling_group_theme_edittext, theme);
		// Three days ahead keeps the date later than now, the rule the next test shows being
		// enforced.
		LocalDate day = LocalDate.now().plusDays(3);
		pickDate(create, R.id.fhp034_Activity_date_imageview, day.getYear(), day.getMonthValue(), day.getDayOfMonth());
		pickTime(create, R.id.fhp034_Activity_date_imageview2, 9, 30);
		// Picks the kind at index 1 and keeps its shown name to compare with the detail screen
		// later.
		String kind = pickKind(create, R.id.fhp034_sport_type_click, 1);

		pickPlace(create, R.id.fhp034_locate_image, "陽明山");

		// The link screen is started for a result, and its save item must leave it finishing
		// before handBack passes the result to fhp034.
		click(create, R.id.fhp034_extra_file_imageView);
		Intent linkRequest = nextStarted(create);
		fhp036 link = start(linkRequest);
		type(link, R.id.fhp036_name, "路線圖");
		type(link, R.id.fhp036_link, "http://example.com/map");
		shadowOf(link).clickMenuItem(R.id.record_save);
		handBack(create, linkRequest, link);
		// The handed-back link adds exactly one row to fhp034's link table.
		assertEquals(1, ((TableLayout) create.findViewById(R.id.fhp034_listView)).getChildCount());

		// "friends" is the default: it goes on to the replies
		shadowOf(create).clickMenuItem(R.id.record_upload_to_server);
		Intent next = nextStarted(create);
		assertEquals(fhp037.class.getName(), next.getComponent().getClassName());
		// The default audience arrives as the int extra 2.
		assertEquals(2, next.getIntExtra("C_AC_FOR", 0));
		fhp037 replies = start(next);
		// Straight after creation only the owner counts: one person joining and, with no
		// companions, one in total.
		waitFor("counts", () -> "參加：1 人（含隨行共 1 人）".equals(text(replies, R.id.fhp037_join_num)));
		assertEquals(theme, text(replies, R.id.fhp037_theme));

		// back on the list, the new activity opens its detail
		listing.pause().stop().restart().start().resume();
		// The list was cycled through stop and restart above, and the new row is waited for
		// because the list loads in the background.
		waitFor("the new activity listed", () -> row(list, theme) != null);
		row(list, theme).findViewById(R.id.next_btn032).performClick();
		Intent detailIntent = nextStarted(list);
		assertEquals(fhp033.class.getName(), detailIntent.getComponent().getClassName());
		fhp033 detail = start(detailIntent);
		waitFor("detail", () -> theme.equals(text(detail, R.id.fhp033_theme)));
		// The place typed in fhp035 comes back with a prefix, while the kind name read in pickKind
		// is shown as is.
		assertEquals("地點：陽明山", text(detail, R.id.fhp033_place));
		assertEquals(kind, text(detail, R.id.fhp033_sport_name));
		TableLayout links = detail.findViewById(R.id.fhp033_listView);
		// The single link from fhp036 was saved with the activity and is shown by its name.
		assertEquals(1, links.getChildCount());
		assertEquals("路線圖", ((TextView) links.getChildAt(0).findViewById(R.id.extra_file_cotent)).getText().toString());
	}

	@Test
	public void createWarnsOfNoThemeNoDateNoKindNoPlaceAndAPastDate() {
		login("U901", "1234");
		fhp034 create = start(fhp034.class, new Intent());
		shadowOf(create).clickMenuItem(R.id.record_upload_to_server);
		// An empty form lists every problem at once, each line ending in a newline, in the order
		// theme, time, kind, place.
		assertEquals("請輸入活動主題\n活動時間須晚於現在時間\n請選擇運動項目\n請輸入活動地點\n", latestAlert());

		type(create, R.id.fhp034_Pulling_group_theme_edittext, "舊的活動");
		// A long-past date is the only rule left failing once the other fields are filled.
		pickDate(create, R.id.fhp034_Activity_date_imageview, 2020, 1, 1);
		pickTime(create, R.id.fhp034_Activity_date_imageview2, 9, 0);
		pickKind(create, R.id.fhp034_sport_type_click, 0);
		type(create, R.id.fhp034_locate_text, "操場");
		shadowOf(create).clickMenuItem(R.id.record_upload_to_server);
		assertEquals("活動時間須晚於現在時間\n", latestAlert());
		// A refused upload starts no screen.
		assertNull(shadowOf(create).getNextStartedActivity());
	}

	@Test
	public void listFiltersLikesAndOpensLikesAndComments() {
		fhp002 menu = login("U902", "1234");
		String theme = "球賽" + System.nanoTime();
		// U901 owns the activity and invites U902, the logged-in user, so it shows under the all
		// and invited filters but not under mine.
		String seq = createActivity(menu, "U901", theme, "3");
		ActivityDetailTest.invite(menu, "U901", seq, "U902");

		fhp032 list = openFromMenu(menu, R.string.fhp032_title);
		// The @Before hook resets the shared filter position to -1, so any other value shows that
		// the list has stored its filter.
		waitFor("the list settled", () -> Singleton.getSharedInstance().getPosition() != -1
				&& !list.progressDialog.isShowing() && row(list, theme) != null);
		// A further check that no load is still running before rows are clicked.
		waitFor("nothing left to load", () -> !list.progressDialog.isShowing());

		// Each click on like_flag032 toggles this user's like, so the count goes 1, 0, 1.
		row(list, theme).findViewById(R.id.like_flag032).performClick();
		waitFor("liked", () -> "讚(1)".equals(text(row(list, theme), R.id.like_num032)));
		row(list, theme).findViewById(R.id.like_flag032).performClick();
		waitFor("unliked", () -> "讚(0)".equals(text(row(list, theme), R.id.like_num032)));
		row(list, theme).findViewById(R.id.like_flag032).performClick();
		waitFor("liked again", () -> "讚(1)".equals(text(row(list, theme), R.id.like_num032)));

		// Clicking the count opens fhp018, and the logged-in user is the one liker shown.
		row(list, theme).findViewById(R.id.like_num032).performClick();
		Intent likes = nextStarted(list);
		assertEquals(fhp018.class.getName(), likes.getComponent().getClassName());
		fhp018 likers = start(likes);
		waitFor("who liked", () -> {
			TableLayout t = likers.findViewById(R.id.friend_list);
			return t != null && t.getChildCount() > 0
					&& "動動2".equals(text(t.getChildAt(0), R.id.cmt_nick_nm));
		});
		// The comment button opens fhp017 for the same NEWS_SEQ as the likes screen, with
		// C_KB_DISP_FLG set to Y.
		row(list, theme).findViewById(R.id.comment032).performClick();
		Intent comments = nextStarted(list);
		assertEquals(fhp017.class.getName(), comments.getComponent().getClassName());
		assertEquals(likes.getStringExtra("NEWS_SEQ"), comments.getStringExtra("NEWS_SEQ"));
		assertEquals("Y", comments.getStringExtra("C_KB_DISP_FLG"));

		// filters: 1 all, 2 mine, 3 invited to
		Spinner filter = list.findViewById(R.id.pulling_group_spinner);
		// Spinner positions start at 0, so 1 is the mine filter and the row goes because U902 does
		// not own the activity; false means the selection is not animated.
		filter.setSelection(1, false);
		waitFor("mine only", () -> row(list, theme) == null && !list.progressDialog.isShowing());
		filter.setSelection(2, false);
		// Position 2, invited to, brings the row back because U902 was invited.
		waitFor("invited to", () -> row(list, theme) != null);
	}

	@Test
	public void listOpensAgainAfterALogoutFromAScreenAboveIt() {
		fhp002 menu = login("U903", "1234");
		fhp032 list = openFromMenu(menu, R.string.fhp032_title);
		// Lets the list store its filter in the Singleton, which @Before reset to -1, before the
		// logout below.
		waitFor("the filter stored", () -> Singleton.getSharedInstance().getPosition() != -1);
		shadowOf(list).clickMenuItem(R.id.record_add);
		fhp034 create = start(nextStarted(list));

		// Logs out from fhp034, a screen above the list, then logs in as another user, who must
		// still be able to open the list.
		menu = switchUser(create, "U904", "1234");
		fhp032 again = openFromMenu(menu, R.string.fhp032_title);
		// A list that opened fully has filter entries in its spinner.
		waitFor("the list's filters", () -> ((Spinner) again.findViewById(R.id.pulling_group_spinner)).getCount() > 0);
	}

	@Test
	public void repliesListTheJoiningWithCompanionsTheOthersAndPage() {
		fhp002 menu = login("U901", "1234");
		// Five users, U902 to U906, are invited.
		String seq = createActivity(menu, "U901", "健行" + System.nanoTime(), "3");
		ActivityDetailTest.invite(menu, "U901", seq, "U902", "U903", "U904", "U905", "U906");
		// U902 joins with 2 companions and U903 declines, while U904 to U906 stay unanswered.
		reply(menu, "U902", seq, "Y", "2");
		reply(menu, "U903", seq, "N", "0");

		Intent intent = new Intent(menu, fhp037.class);
		// Starts fhp037 directly with the extras it reads, leaving the theme empty.
		intent.putExtra("C_AC_SEQ", seq).putExtra("C_AC_THEME", "").putExtra("C_AC_FOR", 3).putExtra("from", "fhp039");
		fhp037 replies = start(intent);
		// Joining counts the owner and U902, which makes 2 people, and the total adds U902's
		// companions: 1 + 1 + 2 = 4. U903 alone declined, and 3 of the 5 invitees have not
		// replied.
		waitFor("counts", () -> "參加：2 人（含隨行共 4 人）".equals(text(replies, R.id.fhp037_join_num)));
		assertEquals("不參加：1 人", text(replies, R.id.fhp037_n_join_num));
		assertEquals("未回覆：3 人", text(replies, R.id.fhp037_n_reply_num));

		// Clicking the declined count opens fhp040 with C_KIND N_JOIN, and that list appears in
		// friend_list2.
		click(replies, R.id.fhp037_n_join_num);
		Intent kindIntent = nextStarted(replies);
		assertEquals("N_JOIN", kindIntent.getStringExtra("C_KIND"));
		fhp040 lists = start(kindIntent);
		waitFor("not joining", () -> names(lists, R.id.friend_list2).size() == 1);
		assertEquals("[動動3]", names(lists, R.id.friend_list2).toString());
		// Tab 0 holds the joining list.
		lists.getActionBar().selectTab(lists.getActionBar().getTabAt(0));
		waitFor("joining", () -> names(lists, R.id.friend_list1).size() == 2);
		TableLayout joining = lists.findViewById(R.id.friend_list1);
		// Child 0 is the owner with no companion text, and child 2 is the row showing U902's 2
		// companions. Child indexes run further than the two names because names() skips rows
		// without a friend_name view.
		assertEquals("", text(joining.getChildAt(0), R.id.carry_num)); // the owner, alone
		assertEquals("攜伴2人", text(joining.getChildAt(2), R.id.carry_num));
		lists.getActionBar().selectTab(lists.getActionBar().getTabAt(2));
		// Tab 2 lists the three invitees who have not replied.
		waitFor("no reply", () -> names(lists, R.id.friend_list3).size() == 3);

		// six joining: a page of five, then the sixth
		for (String user : new String[] { "U903", "U904", "U905", "U906" }) {
			// U903 switches from declining to joining, and U904 to U906 join alone, making six
			// joiners: the owner, U902 and these four.
			reply(menu, user, seq, "Y", "0");
		}
		click(replies, R.id.fhp037_join_num);
		fhp040 joined = start(nextStarted(replies));
		// The joining list first loads five names.
		waitFor("first page", () -> names(joined, R.id.friend_list1).size() == 5);
		// An upward swipe asks for more, and the sixth name arrives as a second page.
		flingUp(joined);
		waitFor("second page", () -> names(joined, R.id.friend_list1).size() == 6);
	}

	/** Picks the n-th sport kind in fhp004_1 and hands it back; returns its name. */
	static String pickKind(MainActivity screen, int button, int n) {
		// Clicking the button starts fhp004_1 for a result, and that screen is built from the
		// captured intent.
		click(screen, button);
		Intent request = nextStarted(screen);
		fhp004_1 kinds = start(request);
		// n indexes the children of sports_list directly, starting from 0.
		View kind = ((TableLayout) kinds.findViewById(R.id.sports_list)).getChildAt(n);
		// The name is read from the row before it is clicked. handBack then asserts that the
		// picker is finishing and delivers its result to the caller.
		String name = text(kind, R.id.sports_nm);
		kind.performClick();
		handBack(screen, request, kinds);
		return name;
	}

	/** Sets the place in fhp035 and hands it back. */
	static void pickPlace(MainActivity screen, int button, String where) {
		click(screen, button);
		Intent request = nextStarted(screen);
		fhp035 place = start(request);
		type(place, R.id.fhp035_place, where);
		// Saving must leave fhp035 finishing, as handBack asserts, before its result reaches the
		// calling screen.
		shadowOf(place).clickMenuItem(R.id.record_save);
		handBack(screen, request, place);
	}

	/**
	 * Adds an activity for the owner through CF_SET_ACTION_RECORD and returns its AC_SEQ. The
	 * seeded place 河濱 is what the edit tests wait for to know fhp039 has loaded.
	 */
	static String createActivity(MainActivity on, String owner, String theme, String acFor) {
		// The date is five days ahead at 10:00, which passes the later-than-now rule. The JSON is
		// built by concatenation, so the theme must hold no quote or backslash.
		String action = "{\"AC_THEME\":\"" + theme + "\",\"AC_DATE\":\"" + LocalDate.now().plusDays(5)
				+ " 10:00\",\"SPORT_KIND\":\"s01\",\"AC_PLACE\":\"河濱\",\"AC_CONTENT\":\"\",\"AC_FOR\":\"" + acFor
				+ "\",\"AC_LIMIT_NUM\":\"\"}";
		JSONObject answer = callApi(on, "CF_SET_ACTION_RECORD", "USER_ID", owner, "SET_TYPE", "ADD", "ACTION", action, "FILES", "");
		// FLG 1 marks success, and the whole answer is the failure message, so a refusal shows
		// what the server said.
		assertEquals(answer.toString(), "1", answer.optString("FLG"));
		return answer.optString("AC_SEQ");
	}

	static void reply(MainActivity on, String user, String seq, String join, String carry) {
		// Updates the user's reply: join is Y or N, and carry is the companion count as text.
		JSONObject answer = callApi(on, "CF_SET_INVITE_RECORD", "USER_ID", user, "SET_TYPE", "UPD", "AC_SEQ", seq,
				"JOIN_REPLY", join, "CARRY_NUM", carry);
		assertEquals(answer.toString(), "1", answer.optString("FLG"));
	}

	/** The list row whose activity text names the theme, or null. */
	static View row(fhp032 list, String theme) {
		// Returns the first child whose new_content2032 text contains the theme, or null, so the
		// result can serve as a waitFor condition.
		TableLayout table = list.findViewById(R.id.pulling_group);
		for (int i = 0; i < table.getChildCount(); i++) {
			if (text(table.getChildAt(i), R.id.new_content2032).contains(theme)) {
				return table.getChildAt(i);
			}
		}
		return null;
	}

	/** The names in a people list (fhp038, fhp040). */
	static List<String> names(android.app.Activity screen, int table) {
		TableLayout t = screen.findViewById(table);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < t.getChildCount(); i++) {
			// Children without a friend_name view are skipped, so list positions can differ from
			// the table's child indexes.
			View name = t.getChildAt(i).findViewById(R.id.friend_name);
			if (name != null) {
				names.add(((TextView) name).getText().toString());
			}
		}
		return names;
	}
}
