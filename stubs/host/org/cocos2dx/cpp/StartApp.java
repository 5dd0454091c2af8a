// The start in the host stand-in: `mvn -B test -Dtest=StartApp` launches AppActivity under Robolectric
// against the backend stand-in and runs one login sync of a player whose game lost some progress.
package org.cocos2dx.cpp;

import com.parse.ParseException;
import com.parse.ParseQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		System.out.println("launched " + Host.launch());
		ParseHandler handler = ParseHandler.getSharedInstance();
		handler.setFBID("player" + System.currentTimeMillis());
		handler.setFullName("Player");
		handler.setEmail("player@mail.test");
		handler.setUserExist(1);
		ParseHandler.saveUserStars("3,3");
		ParseHandler.saveStageData("1,1");
		ParseHandler.saveSingleLevelData("40,52", 0);
		ParseHandler.saveSingleLevelData("31", 6);
		handler.userLogginToFacebook(); // a new player: uploaded
		Host.runUntil(() -> {
			try {
				return ParseQuery.getQuery("USERFB_PROGRESS").whereEqualTo("USER_FBID", handler.getFBID()).find().size() > 0;
			} catch (ParseException e) {
				return false;
			}
		});
		ParseHandler.saveUserStars("1");
		ParseHandler.saveStageData("1,0,1");
		ParseHandler.saveSingleLevelData("45", 0);
		ParseHandler.saveSingleLevelData("", 6);
		System.out.println("game before sync: stars " + ParseHandler.getStarsString() + ", stages "
				+ ParseHandler.getStageString() + ", levels " + ParseHandler.getLevelString());
		handler.userLogginToFacebook(); // a known player: synced
		Host.runUntil(() -> "31".equals(ParseHandler.getSingleLevelString(6)));
		System.out.println("game after sync:  stars " + ParseHandler.getStarsString() + ", stages "
				+ ParseHandler.getStageString() + ", levels " + ParseHandler.getLevelString());
	}
}
