// Stand-in for the cocos2d-x engine's activity (the engine is not rebuilt here): a plain Activity whose
// runOnGLThread hands the Runnable to the UI thread, where the engine would queue it on its GL thread.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
	public void runOnGLThread(Runnable runnable) {
		runOnUiThread(runnable);
	}
}
