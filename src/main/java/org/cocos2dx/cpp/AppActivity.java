/*
 * Starts the Parse client once, against the server URL from the string resources. It then
 * registers each created activity with the shared ParseHandler, which also answers whether a user
 * is logged in.
 */
package org.cocos2dx.cpp;

import android.os.Bundle;

import com.garrira.typeraidersaga.R;
import com.parse.Parse;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {

	/**
	 * Static, so a recreated activity skips a second Parse initialisation while the class stays
	 * loaded.
	 */
	private static boolean parseInitialized = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(!parseInitialized)
		{
			Parse.initialize(new Parse.Configuration.Builder(this).server(getString(R.string.parse_server_url)).build());
			parseInitialized = true;
		}
		// Runs on every create, so the handler holds the latest activity.
		ParseHandler.getSharedInstance().setAppActivity(this);
	}

	public boolean isUserLoggedIn()
	{
		// Only 1 counts as logged in.
		return ParseHandler.getSharedInstance().getUserExist() == 1;
	}
}
