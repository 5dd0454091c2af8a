package org.cocos2dx.cpp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.parse.ParseQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
	@Test
	public void startInitialisesParseAndHandsTheActivityToParseHandler() throws Exception {
		// Starts the backend when its port is free, then builds the activity through its full
		// create cycle.
		AppActivity activity = Host.launch();
		assertSame(activity, ParseHandler.getSharedInstance()._appActivity);
		// Parse answers from the server that strings.xml names
		assertNotNull(ParseQuery.getQuery("USERFB_PROGRESS").whereEqualTo("USER_FBID", "nobody").find());
	}
}
