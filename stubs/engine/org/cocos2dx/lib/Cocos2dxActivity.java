// Stand-in for the cocos2d-x engine's activity (the engine is not rebuilt here): a plain Activity whose
// runOnGLThread queues the Runnable on one thread of its own, named GLThread, as the engine queues it on its GL thread.
package org.cocos2dx.lib;

import android.app.Activity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxActivity extends Activity {
	private static final ExecutorService glThread = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "GLThread");
		thread.setDaemon(true);
		return thread;
	});

	public void runOnGLThread(Runnable runnable) {
		glThread.execute(runnable);
	}
}
