package com.galnoBex.fmchealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

public class MenuTest extends AppTestSupport {

	@Test
	public void gridOpensEachSectionAndTheSubMenusOpenTheirScreens() {
		fhp002 menu = login("U501", "1234");
		// Grid positions 0–8 in order; position 9 is the logout cell.
		Class<?>[] sections = { fhp027.class, fhp029.class, fhp028.class, fhp016.class, fhp019.class, fhp015.class,
				fhp022.class, fhp032.class, fhp011.class };
		for (int i = 0; i < sections.length; i++) {
			assertEquals(sections[i].getName(), className(pick(menu, R.id.gv, i)));
		}
		subMenu(menu, 0, fhp006.class, fhp008.class);
		subMenu(menu, 1, fhp003.class, fhp030.class, fhp041.class);
		subMenu(menu, 2, fhp005.class, fhp023.class);
		Activity settings = subMenu(menu, 8, fhp020.class, fhp012.class, fhp013.class, fhp025.class, fhp026.class, fhp014.class);

		// U501 has no exercise this week (no test records any for U501): the marquee stays hidden
		TextView marquee = (TextView) menu.findViewById(R.id.marquee);
		waitFor("the marquee hidden", () -> marquee.getVisibility() == View.GONE);

		// the options menu of a section: Home and Logout
		RoboMenu options = new RoboMenu(settings);
		// RoboMenu collects the items that the screen adds. Id 1 is Home and id 0 is Logout.
		settings.onCreateOptionsMenu(options);
		assertNotNull(options.findItem(1));
		assertNotNull(options.findItem(0));
		// Logout from a section's menu clears the login flag and finishes the section.
		shadowOf(settings).clickMenuItem(0);
		assertEquals("N", loginFlag("U501"));
		assertTrue(settings.isFinishing());
		fhp001 form = start(nextStarted(settings)); // not remembered: an empty form
		assertEquals("", ((TextView) form.findViewById(R.id.fhp001_editText1)).getText().toString());
	}

	@Test
	public void marqueeSumsUpThisWeeksExercise() {
		fhp002 menu = login("U502", "1234");
		fhp003 records = start(pick(start(pick(menu, R.id.gv, 1)), R.id.menu_list, 0));
		addSportRecord("25", "3", "3500");
		shadowOf(records).clickMenuItem(1); // Home
		Intent home = nextStarted(records);
		assertEquals("U502", home.getStringExtra("USER_ID"));
		// CLEAR_TOP returns to the menu already in the stack instead of piling a new one on it.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		fhp002 again = start(home);
		TextView marquee = (TextView) again.findViewById(R.id.marquee);
		waitFor("this week's summary", () -> marquee.getText().toString().startsWith("本週已運動"));
		assertEquals(View.VISIBLE, marquee.getVisibility());
	}

	@Test
	public void newNewsAndMessageMarksFollowWhatTheUserHasNotSeen() {
		fhp002 menu = login("U501", "1234");
		// Opening the feed and the messages and letting them load marks both as seen, so both
		// marks start hidden.
		seen(start(pick(menu, R.id.gv, 3))); // the feed
		MainActivity messages = start(pick(menu, R.id.gv, 4));
		seen(messages);
		shadowOf(messages).clickMenuItem(1); // Home
		fhp002 home = start(nextStarted(messages));
		loaded(home);
		assertEquals(View.GONE, mark(home, 3));
		assertEquals(View.GONE, mark(home, 4));

		// U502 records exercise (news everyone sees) and asks U501 to be friends (a message)
		fhp002 other = switchUser(home, "U502");
		addSportRecord("15", "1.2", "1800");
		fhp021 search = start(fhp021.class, new Intent());
		((SearchView) search.findViewById(R.id.friend_search)).setQuery("U501", true);
		waitFor("U501 found", () -> search.findViewById(R.id.add_friend) != null);
		assertTrue(search.findViewById(R.id.add_friend).performClick());
		// fhp021 finishes once the request has been answered.
		waitFor("the request sent", search::isFinishing);

		fhp002 later = switchUser(other, "U501");
		// Back as U501, both the news and the message are unseen.
		waitFor("both marks", () -> mark(later, 3) == View.VISIBLE && mark(later, 4) == View.VISIBLE);

		// the feed read, only the message is left new
		MainActivity feed = start(pick(later, R.id.gv, 3));
		seen(feed);
		shadowOf(feed).clickMenuItem(1); // Home
		fhp002 last = start(nextStarted(feed));
		loaded(last);
		assertEquals(View.GONE, mark(last, 3));
		assertEquals(View.VISIBLE, mark(last, 4));
	}

	private static Activity subMenu(fhp002 menu, int position, Class<?>... items) {
		Activity sub = start(pick(menu, R.id.gv, position));
		for (int i = 0; i < items.length; i++) {
			assertEquals(items[i].getName(), className(pick(sub, R.id.menu_list, i)));
		}
		return sub;
	}

	/** Logs out from the menu's grid and logs in as another user (a logged-in user is logged in again by itself). */
	private static fhp002 switchUser(fhp002 menu, String user) {
		// Position 9 logs out. A new login is needed because the logged-in flag would otherwise
		// log the user back in.
		pick(menu, R.id.gv, 9);
		return login(user, "1234");
	}

	private static String className(Intent intent) {
		return intent.getComponent().getClassName();
	}

	/** Waits until the screen's list call (JsonApiTask) has been answered. */
	private static void seen(MainActivity screen) {
		// progressDialog is null until the call starts, so null does not count as loaded.
		waitFor("the list loaded", () -> screen.progressDialog != null && !screen.progressDialog.isShowing());
	}

	/** Waits for the menu's status and summary calls (the summary is asked for after the status). */
	private static void loaded(fhp002 menu) {
		TextView marquee = (TextView) menu.findViewById(R.id.marquee);
		// The summary either hides the marquee or fills it; either one marks the end of both
		// calls.
		waitFor("the menu loaded", () -> marquee.getVisibility() == View.GONE || marquee.getText().length() > 0);
	}

	private static int mark(fhp002 menu, int position) {
		// getChildAt needs the cell at that position to be laid out.
		return ((GridView) menu.findViewById(R.id.gv)).getChildAt(position).findViewById(R.id.has_new).getVisibility();
	}
}
