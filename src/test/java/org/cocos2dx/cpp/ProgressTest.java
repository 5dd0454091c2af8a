/*
 * Checks how the login job and updateDataOnParse move stars, stages and level strings between the
 * game's saved data and the USERFB_PROGRESS row. It also checks how best results are found. A new
 * user is uploaded as the game holds it, and a known user is merged both ways. Nothing is sent
 * when the user is logged out or signed out.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.parse.ParseObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class ProgressTest extends JobTest {
	@Test
	public void loginUploadsANewUser() throws Exception {
		play("3,1", "2,0", "40,50", "", "", "30");
		ParseObject row = row(newUser("Ann"));
		assertEquals("Ann", row.getString("USER_NAME"));
		assertEquals("Ann@mail.test", row.getString("USER_EMAIL"));
		assertEquals("3,1", row.getString("USER_STARS"));
		assertEquals("2,0", row.getString("USER_STAGES"));
		// The seven level strings are joined with ';', so empty ones keep their separators.
		assertEquals("40,50;;;30;;;", row.getString("USER_LEVELS"));
	}

	@Test
	public void loginSyncsAKnownUserBothWays() throws Exception {
		play("3,1", "2,0", "40,50", "", "", "30", "", "", "35");
		String fbid = newUser("Bob");
		// The game now disagrees with the row, and the merge keeps the larger value at each
		// position: stars 3,1 against 1,2,3 give 3,2,3, and level 0 gives 45,50,10 from 40,50 and
		// 45,20,10.
		play("1,2,3", "1,1", "45,20,10", "", "", "", "", "", "25");
		handler.userLogginToFacebook();
		// Level 6 is the signal that the sync landed, because the row's 35 must replace the game's
		// 25.
		assertTrue(Host.runUntil(() -> "35".equals(ParseHandler.getSingleLevelString(6))));
		assertEquals("2,1", ParseHandler.getStageString());
		assertEquals("3,2,3", ParseHandler.getStarsString());
		assertEquals("45,50,10;;;30;;;35", ParseHandler.getLevelString());
		ParseObject row = row(fbid);
		assertEquals("2,1", row.getString("USER_STAGES"));
		assertEquals("3,2,3", row.getString("USER_STARS"));
		assertEquals("45,50,10;;;30;;;35", row.getString("USER_LEVELS"));
	}

	@Test
	public void updateDataOnParseUploadsOrSyncsWhenLoggedIn() throws Exception {
		play("1", "1", "20");
		String fbid = "Cid" + System.nanoTime();
		logIn(fbid, "Cid");
		// A logged-in user with no row is uploaded.
		ParseHandler.updateDataOnParse();
		assertTrue(Host.runUntil(() -> row(fbid) != null));
		play("2", "0", "10,30");
		ParseHandler.updateDataOnParse();
		// The second call merges instead: 20 beats 10 and 30 is new, giving 20,30, while stars 2
		// beat 1.
		assertTrue(Host.runUntil(() -> "20,30;;;;;;".equals(row(fbid).getString("USER_LEVELS"))));
		assertEquals("2", row(fbid).getString("USER_STARS"));
	}

	@Test
	public void updateDataOnParseSendsNothingWhenNotLoggedIn() throws Exception {
		String fbid = "Dan" + System.nanoTime();
		logIn(fbid, "Dan");
		// UserExist 0 overrides the login, so the update is only logged.
		handler.setUserExist(0);
		ParseHandler.updateDataOnParse();
		assertEquals("USER NOT LOGGED IN", ShadowLog.getLogsForTag("USER").get(0).msg);
		// Gives any stray upload a second to land before the row is checked as absent.
		settle();
		assertNull(row(fbid));
	}

	@Test
	public void signoutFacebookStopsLaterUpdates() throws Exception {
		play("1", "1", "20");
		String fbid = newUser("Eve");
		// After sign-out, the row must keep the values uploaded at login.
		handler.signoutFacebook();
		play("9", "9", "90");
		ParseHandler.updateDataOnParse();
		settle();
		assertEquals("1", row(fbid).getString("USER_STARS"));
		assertEquals("20;;;;;;", row(fbid).getString("USER_LEVELS"));
	}

	@Test
	public void bestResultsNameTheBestPlayerOrNobody() throws Exception {
		long t = System.currentTimeMillis() / 1000; // later runs beat earlier ones on a backend that stays up
		// Each player's seventh level string holds two values; the calls below expect the higher
		// first value (Fay's t) for stage 4 and the higher second value (Gus's t-2) for level 4,1.
		play("", "", "", "", "", "", t + "," + (t - 5));
		String first = newUser("Fay");
		play("", "", "", "", "", "", (t - 1) + "," + (t - 2));
		String second = newUser("Gus");
		ParseHandler.getStageResults(4);
		// The wpm arrives as the string of a double, so t is printed as one.
		awaitCall("onStageResultsAchieved[1, " + first + ", Fay, " + (double) t + "]");
		ParseHandler.getLevelResults("4", "1");
		awaitCall("onLevelResultsAchieved[1, " + second + ", Gus, " + (double) (t - 2) + "]");
		ParseHandler.getStageResults(5);
		// With no result the callback carries 0 and three empty strings.
		awaitCall("onStageResultsAchieved[0, , , ]");
		ParseHandler.getLevelResults("5", "0");
		awaitCall("onLevelResultsAchieved[0, , , ]");
	}

	/** Runs the app a second, for what should not happen. */
	static void settle() throws Exception {
		// Waits out the full second.
		long end = System.currentTimeMillis() + 1000;
		Host.runUntil(() -> System.currentTimeMillis() > end);
	}
}
