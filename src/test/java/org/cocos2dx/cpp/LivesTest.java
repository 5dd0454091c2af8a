/*
 * Exercises the life-request round trip against the backend. Users are made through the login job,
 * and the test switches between them with logIn. Each ParseHandler call is checked by the native
 * callback it records and by the rows it leaves. askMe and giveAnnALife build the shared starting
 * state, and the image test serves a PNG from a local HTTP server.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class LivesTest extends JobTest {
	/**
	 * Facebook IDs of the three users: each is a name plus a nanosecond reading, so repeated runs
	 * get fresh rows.
	 */
	String ann, bob, me;

	/** Ann and Bob asked me for a life. */
	void askMe() throws Exception {
		play("", "");
		me = newUser("Me");
		ann = newUser("Ann");
		// newUser leaves Ann logged in, so this request to me comes from Ann; Bob's below works
		// the same way.
		ParseHandler.sendLifeRequest(me);
		awaitCall("onRequestSent[1]");
		bob = newUser("Bob");
		ParseHandler.sendLifeRequest(me);
		awaitCall("onRequestSent[1]");
		// Back to me, who received both requests.
		logIn(me, "Me");
	}

	/** Me gave Ann a life. */
	void giveAnnALife() throws Exception {
		askMe();
		// Me accepts Ann's request, and the test then acts as Ann to see the life she got.
		ParseHandler.acceptLifeRequest(ann);
		awaitCall("onRequestAccepted[1]");
		logIn(ann, "Ann");
	}

	@Test
	public void sendLifeRequestListsMeOnceWithTheFriends() throws Exception {
		askMe();
		// Me asks Ann twice in all, yet Ann's list must still hold me once.
		ParseHandler.sendLifeRequest(ann + "," + bob);
		awaitCall("onRequestSent[1]");
		ParseHandler.sendLifeRequest(ann);
		awaitCall("onRequestSent[1]");
		assertEquals(Arrays.asList(me), row(ann).getList("USER_REQUEST_IDS"));
		assertEquals(Arrays.asList("Me"), row(bob).getList("USER_REQUEST_NAMES"));
		// An ID with no row makes the callback report 0.
		ParseHandler.sendLifeRequest("nobody" + System.nanoTime());
		awaitCall("onRequestSent[0]");
	}

	@Test
	public void getLifeRequestsListsWhoAskedInOrder() throws Exception {
		askMe();
		ParseHandler.getLifeRequests();
		// IDs and names come as two comma-joined strings in asking order, Ann then Bob; the shadow
		// prints arguments as [a, b].
		awaitCall("onRequestListAchieved[" + ann + "," + bob + ", Ann,Bob]");
		logIn(ann, "Ann");
		ParseHandler.getLifeRequests();
		// Nobody asked Ann, so both strings are empty.
		awaitCall("onRequestListAchieved[, ]");
	}

	@Test
	public void acceptLifeRequestGivesTheLifeAndDropsTheRequest() throws Exception {
		giveAnnALife();
		assertEquals(Arrays.asList(me), row(ann).getList("ACCEPTED_REQUEST_IDS"));
		assertEquals(Arrays.asList("Me"), row(ann).getList("ACCEPTED_REQUEST_NAMES"));
		// Only Ann's request leaves me's lists; Bob's stays.
		assertEquals(Arrays.asList(bob), row(me).getList("USER_REQUEST_IDS"));
		assertEquals(Arrays.asList("Bob"), row(me).getList("USER_REQUEST_NAMES"));
	}

	@Test
	public void getAcceptedLivesListsWhoGaveThem() throws Exception {
		giveAnnALife();
		ParseHandler.getAcceptedLives();
		awaitCall("onAcceptedLivesAchieved[" + me + ", Me]");
	}

	@Test
	public void userUsedLivesDropsThemOnTheServer() throws Exception {
		giveAnnALife();
		// Ann, still logged in, reports the life from me as used.
		ParseHandler.userUsedLives(me);
		awaitCall("onLivesUsed[1]");
		assertTrue(row(ann).getList("ACCEPTED_REQUEST_IDS").isEmpty());
		assertTrue(row(ann).getList("ACCEPTED_REQUEST_NAMES").isEmpty());
	}

	@Test
	public void downloadImageSavesTheProfilePictureOr404Nothing() throws Exception {
		BufferedImage picture = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
		picture.setRGB(1, 1, 0xff0000);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(picture, "png", png);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/me.png", exchange -> {
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		server.start();
		String url = "http://localhost:" + server.getAddress().getPort();
		try {
			ParseHandler.downloadImage(url + "/missing.png");
			// The 404 must produce no native callback; the second Async-Example log entry marks
			// the task finished, so the empty check below is not made too early.
			assertTrue(Host.runUntil(() -> ShadowLog.getLogsForTag("Async-Example").size() == 2)); // onPostExecute done
			assertTrue(ShadowParseHandler.calls.isEmpty());

			ParseHandler.downloadImage(url + "/me.png");
			// The picture is expected in the app's imageDir as profile.png, and the callback
			// carries that absolute path.
			File saved = new File(activity.getDir("imageDir", 0), "profile.png");
			awaitCall("onImageDownloaed[" + saved.getAbsolutePath() + "]");
			BufferedImage copy = ImageIO.read(saved);
			assertEquals(3, copy.getWidth());
			// Pixel (1,1) was set to red; the mask drops the alpha byte that getRGB adds.
			assertEquals(0xff0000, copy.getRGB(1, 1) & 0xffffff);
		} finally {
			server.stop(0);
		}
	}
}
