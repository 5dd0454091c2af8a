package org.cocos2dx.cpp;

import static org.junit.Assert.assertTrue;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app started as Android starts it, the game's saved data, and users made through the login job. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
	static final ParseHandler handler = ParseHandler.getSharedInstance();
	AppActivity activity;

	@Before
	public void start() throws Exception {
		activity = Host.launch();
		ShadowParseHandler.calls.clear();
	}

	/** What the game holds: stars, stages and the seven stage strings. */
	static void play(String stars, String stage, String... levels) {
		ParseHandler.saveUserStars(stars);
		ParseHandler.saveStageData(stage);
		for (int n = 0; n < 7; n++) {
			ParseHandler.saveSingleLevelData(n < levels.length ? levels[n] : "", n);
		}
	}

	static void logIn(String fbid, String name) {
		handler.setFBID(fbid);
		handler.setFullName(name);
		handler.setEmail(name + "@mail.test");
		handler.setUserExist(1);
	}

	/** A new user, uploaded by the login job with what the game holds; stays logged in. */
	static String newUser(String name) throws Exception {
		String fbid = name + System.nanoTime();
		logIn(fbid, name);
		handler.userLogginToFacebook();
		assertTrue(Host.runUntil(() -> row(fbid) != null));
		return fbid;
	}

	static ParseObject row(String fbid) {
		try {
			List<ParseObject> rows = ParseQuery.getQuery("USERFB_PROGRESS").whereEqualTo("USER_FBID", fbid).find();
			return rows.isEmpty() ? null : rows.get(0);
		} catch (ParseException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for the natives to get that call, and takes it off their list. */
	static void awaitCall(String call) throws Exception {
		boolean found = Host.runUntil(() -> ShadowParseHandler.calls.remove(call));
		assertTrue(call + " in " + ShadowParseHandler.calls, found);
	}
}
