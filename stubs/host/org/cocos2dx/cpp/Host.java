// Stand-in for the device that hosts the app: starts the Parse backend stand-in (stubs/backend/server.js)
// when nothing listens on its port yet and stops it when the JVM ends, launches AppActivity under
// Robolectric, and runs the main looper, where Parse hands its callbacks, until a condition holds.
package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

public final class Host {
	public static final int PORT = 1337;

	public static AppActivity launch() throws Exception {
		startBackend();
		return Robolectric.buildActivity(AppActivity.class).setup().get();
	}

	public static boolean runUntil(BooleanSupplier done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return true;
			Thread.sleep(20);
		}
		return false;
	}

	private static void startBackend() throws Exception {
		try (Socket probe = new Socket("localhost", PORT)) {
			return;
		} catch (java.io.IOException notRunning) {
			// start it below
		}
		final Process node = new ProcessBuilder("node", "stubs/backend/server.js", String.valueOf(PORT))
				.redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(node::destroy));
		System.out.println(new BufferedReader(new InputStreamReader(node.getInputStream())).readLine());
	}
}
