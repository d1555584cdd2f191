/*
 * Tests the friend screens and the personal web page as U806, with friendships set up or accepted
 * directly through callApi where a second user would have to act. A friend is searched for, asked,
 * accepted on the server, then listed, opened and removed. The server's refusals for an existing
 * friend and for a pending request appear as alerts on the search screen. The personal page is
 * checked by the URL its WebView last loaded, including offline, where none is loaded.
 */
package com.galnoBex.fmchealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.SearchView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Friends (fhp020, fhp021) and the personal page (fhp012). U806 asks U805, U803 and U802. */
public class FriendsTest extends AppTestSupport {

	@Test
	public void friendIsFoundAskedListedShownAndRemoved() {
		fhp011 settings = openFromMenu(login("U806", "1234"), R.string.fhp011_title);
		// In the settings menu, row 1 opens the personal page and row 0 the friends list.
		fhp012 own = openFromList(settings, R.id.menu_list, 1);
		assertEquals(personalPage(own, "U806"), lastUrl(own));

		fhp020 friends = openFromList(settings, R.id.menu_list, 0);
		// The add item on the friends list starts the search screen.
		shadowOf(friends).clickMenuItem(R.id.record_add);
		fhp021 search = start(nextStarted(friends));
		View found = search(search, "U805", "友友5 (許友誠5)");
		assertTrue(found.findViewById(R.id.add_friend).performClick());
		waitFor("the search screen to close", search::isFinishing);

		callApi(friends, "CF_UP_FD_RECORD", "USER_ID", "U805", "FD_USER_ID", "U806", "STU", "2"); // U805 accepts
		// The list is started again so it loads the friendship just accepted on the server.
		friends = start(fhp020.class, new Intent());
		View row = waitForRow(friends, R.id.friend_list, "友友5");
		assertTrue(row.findViewById(R.id.friend_name).performClick());
		fhp012 page = start(nextStarted(friends));
		assertEquals(personalPage(page, "U805"), lastUrl(page));
		// The picture also opens the personal page; only the user id it carries is checked.
		assertTrue(row.findViewById(R.id.friend_pic).performClick());
		assertEquals("U805", nextStarted(friends).getStringExtra("W_ser_user_id"));

		assertTrue(row.findViewById(R.id.delete).performClick());
		friends = start(nextStarted(friends)); // the list reloads itself
		// Without this wait the list might not have loaded yet, and the missing row would prove
		// nothing.
		waitForTasks();
		assertNull(rowShowing(friends.findViewById(R.id.friend_list), "友友5"));
	}

	@Test
	public void requestIsRefusedForAFriendOrAnOpenRequestWithTheServersMessage() {
		fhp002 menu = login("U806", "1234");
		// U803 asks U806 and U806 accepts, so U803 is already a friend when searched.
		callApi(menu, "CF_ADD_FD_RECORD", "USER_ID", "U803", "FD_USER_ID", "U806");
		callApi(menu, "CF_UP_FD_RECORD", "USER_ID", "U806", "FD_USER_ID", "U803", "STU", "2");

		fhp021 search = start(fhp021.class, new Intent());
		click(search, R.id.btn_search);
		// A search with nothing typed only shows a toast.
		assertEquals(search.getString(R.string.fhp021_no_input), ShadowToast.getTextOfLatestToast());

		assertTrue(search(search, "U803", "友友3").findViewById(R.id.add_friend).performClick());
		waitForAlert("友友3 已經是您的好友");
		// A refused request leaves the search screen open.
		assertFalse(search.isFinishing());

		assertTrue(search(search, "U802", "友友2").findViewById(R.id.add_friend).performClick());
		// The first request to U802 succeeds and closes the screen. A second try from a new search
		// screen hits the pending request.
		waitFor("the request to be sent", search::isFinishing);
		search = start(fhp021.class, new Intent());
		assertTrue(search(search, "U802", "友友2").findViewById(R.id.add_friend).performClick());
		waitForAlert("已送出好友邀請，請等待對方回覆");
	}

	@Test
	public void personalPageOfflineShowsTheUnconnectedAlertAndLoadsNothing() {
		setOnline(false);
		// Offline before the page starts, so its check runs at creation.
		fhp012 page = start(fhp012.class, new Intent().putExtra("W_ser_user_id", "U805"));
		assertEquals(page.getString(R.string.unconnected), latestAlert());
		assertNull(lastUrl(page));
	}

	private static View search(fhp021 screen, String query, String shown) {
		((SearchView) screen.findViewById(R.id.friend_search)).setQuery(query, false);
		click(screen, R.id.btn_search);
		// Returns the result row, so the caller can press its add button.
		return waitForRow(screen, R.id.friend_result, shown);
	}

	private static String personalPage(Activity screen, String shown) {
		// The viewer in the URL is U806, the user logged in by the test that calls this.
		return screen.getString(R.string.personal_URL) + "?USER_ID=U806&SER_USER_ID=" + shown;
	}

	private static String lastUrl(Activity page) {
		return shadowOf((WebView) page.findViewById(R.id.fhp012_webview)).getLastLoadedUrl();
	}

	/** Waits until the AsyncTasks started so far (run one after another) are done and their results handed on. */
	private static void waitForTasks() {
		AtomicBoolean done = new AtomicBoolean();
		// The serial executor runs tasks in order, so this marker task runs only after every task
		// queued before it has finished.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		waitFor("background tasks", done::get);
		// Results of AsyncTask are delivered on the main looper; idling it lets them reach the
		// screen.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
