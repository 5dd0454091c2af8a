// Stand-in for the game's C++ side (the natives of ParseHandler, which is not rebuilt here): a Robolectric
// shadow, named in robolectric.properties, that keeps what the game saves and hands it back, and records
// each callback that ParseHandler makes, with its arguments, in order, in calls; one that comes off the
// engine's GL thread, where the game's C++ side runs, is marked so.
package org.cocos2dx.cpp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ParseHandler.class)
public class ShadowParseHandler {
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	private static String stars = "";
	private static String stage = "";
	private static final String[] levels = {"", "", "", "", "", "", ""};

	private static void call(String name, Object... args) {
		String thread = Thread.currentThread().getName();
		calls.add((thread.equals("GLThread") ? "" : "off the GL thread: ") + name + Arrays.toString(args));
	}

	@Implementation
	protected static void saveUserStars(String data) { stars = data; }

	@Implementation
	protected static void saveStageData(String data) { stage = data; }

	@Implementation
	protected static void saveSingleLevelData(String data, int lnum) { levels[lnum] = data; }

	@Implementation
	protected static String getStarsString() { return stars; }

	@Implementation
	protected static String getStageString() { return stage; }

	@Implementation
	protected static String getLevelString() { return String.join(";", levels); }

	@Implementation
	protected static String getSingleLevelString(int level) { return levels[level]; }

	@Implementation
	protected static void onImageDownloaed(String path) { call("onImageDownloaed", path); }

	@Implementation
	protected static void onRequestSent(int success) { call("onRequestSent", success); }

	@Implementation
	protected static void onRequestListAchieved(String fids, String names) { call("onRequestListAchieved", fids, names); }

	@Implementation
	protected static void onRequestAccepted(int success) { call("onRequestAccepted", success); }

	@Implementation
	protected static void onAcceptedLivesAchieved(String fids, String names) { call("onAcceptedLivesAchieved", fids, names); }

	@Implementation
	protected static void onLivesUsed(int success) { call("onLivesUsed", success); }

	@Implementation
	protected static void onStageResultsAchieved(int success, String fbid, String name, String wpm) {
		call("onStageResultsAchieved", success, fbid, name, wpm);
	}

	@Implementation
	protected static void onLevelResultsAchieved(int success, String fbid, String name, String wpm) {
		call("onLevelResultsAchieved", success, fbid, name, wpm);
	}
}
