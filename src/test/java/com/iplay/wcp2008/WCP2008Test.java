/*
 * Tests for the online score client. ScoreTable.read parses answer lines into tables: a "TABLE
 * name size count playerRow" header followed by tab-separated score, name and text rows. merge
 * joins the rows around the player onto the top rows. WCP2008 builds request bodies, dispatches
 * answers to the canvas and posts them over HTTP. The tests share static state in Profile, WCP2008
 * and PoolCanvas, so a test that changes waiting scores puts them back in finally.
 */
package com.iplay.wcp2008;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import org.junit.Test;
import unnamed.MenuScreensTest;
import unnamed.PoolCanvas;
import unnamed.Profile;
import unnamed.ScoreBoard;
import unnamed.ScoreTable;

public class WCP2008Test {

	/**
	 * Puts the header in front of the rows and reads from index 0, so the result is the single
	 * table those lines describe.
	 */
	static ScoreTable table(String head, String[] rows) {
		String[] lines = new String[rows.length + 1];
		lines[0] = head;
		System.arraycopy(rows, 0, lines, 1, rows.length);
		return ScoreTable.read(lines, 0)[0];
	}

	@Test
	public void readsTheTablesOfAnAnswer() {
		// Index 0 holds the answer's status line, so reading starts at 1. Each header gives size,
		// count and playerRow; -1 means the player has no row, as in the empty SURVIVAL table.
		String[] answer = { "OK", "TABLE GLOBAL 7 2 1", "350\tbob\t1. bob 350", "100\tann lee\t2. ann lee 100",
				"TABLE SURVIVAL 0 0 -1", "TABLE CHALLENGE3 1 1 0", "9\tann lee\t1. ann lee 9" };
		ScoreTable[] t = ScoreTable.read(answer, 1);
		assertEquals(3, t.length);
		assertEquals("GLOBAL", t[0].name);
		assertEquals(7, t[0].size);
		assertEquals(2, t[0].count);
		assertEquals(1, t[0].playerRow);
		assertEquals("ann lee", t[0].names[1]);
		assertEquals(100, t[0].scores[1]);
		assertEquals("2. ann lee 100", t[0].texts[1]);
		assertEquals(0, t[1].count);
		assertEquals(-1, t[1].playerRow);
		assertEquals(9, t[2].scores[0]);
	}

	@Test
	public void mergeAddsTheMissingRowsAndThePlayerRow() {
		ScoreTable top = table("TABLE GLOBAL 40 2 -1", new String[] { "90\tbob\t1. bob 90", "80\tcat\t2. cat 80" });
		// The rows around the player overlap the top rows by one.
		top.merge(table("TABLE GLOBAL 41 3 1", new String[] { "80\tcat\t2. cat 80", "70\tann\t3. ann 70", "60\tdan\t4. dan 60" }));
		// Two top rows plus three window rows that share cat make four. Ann, row 1 of the window,
		// becomes row 2 after bob and cat. The size comes from the merged table (41).
		assertEquals(4, top.count);
		assertArrayEquals(new String[] { "bob", "cat", "ann", "dan" }, top.names);
		assertEquals(2, top.playerRow);
		assertEquals(70, top.scores[2]);
		assertEquals("4. dan 60", top.texts[3]);
		assertEquals(41, top.size);
	}

	@Test
	public void mergeFindsAPlayerAlreadyShown() {
		// Ann already shows as row 1 of the top rows, so no row is added and playerRow points at
		// her existing row.
		ScoreTable top = table("TABLE SURVIVAL 2 2 -1", new String[] { "90\tbob\t1. bob 90", "80\tann\t2. ann 80" });
		top.merge(table("TABLE SURVIVAL 2 1 0", new String[] { "80\tann\t2. ann 80" }));
		assertEquals(2, top.count);
		assertEquals(1, top.playerRow);
	}

	@Test
	public void everyRankHasPoints() {
		// Both point tables must have one entry per rank, because rank() indexes them with the
		// same clamped value.
		int last = ScoreBoard.rankPoints.length;
		assertEquals(last, ScoreBoard.premiumRankPoints.length);
		assertEquals(1, WCP2008.rank(1));
		assertEquals(last, WCP2008.rank(last));
		// Unranked (0) or below the table: the fewest points, the first entry.
		assertEquals(last, WCP2008.rank(0));
		assertEquals(last, WCP2008.rank(last + 50));
	}

	@Test
	public void aScoreRequestAlsoSendsTheWaitingScores() {
		Profile.loginName = "ann";
		Profile.setWaitingScore(4, 1, 700);
		Profile.setWaitingScore(1, 0, 0);
		try {
			// A request body is the request code and login name, then the last table's score, then
			// one "name\tscore" line per waiting score. Slot 4 appears as CHALLENGE3, and slot 1,
			// set to zeros, adds no line. Request 10 sends the display name instead.
			String last = ScoreTable.tableNames[Profile.getLastTable()] + "\t" + Profile.getScore() + "\n";
			assertEquals("1\nann\n" + last + "CHALLENGE3\t700\n", WCP2008.body(1));
			Profile.displayName = "anna";
			assertEquals("10\nann\nanna\n", WCP2008.body(10));
		} finally {
			Profile.setWaitingScore(4, 0, 0);
		}
	}

	/** One press of Log in: a registration that comes back registered goes on with the login. */
	@Test
	public void aRegistrationGoesOnWithTheLogin() throws Exception {
		// the canvas's messages need MicroEmulator's device
		MenuScreensTest.device();
		PoolCanvas canvas = new PoolCanvas(true, null);
		WCP2008.registered = false;
		Profile.loggedIn = false;
		// The answer to request 5 leaves netRequest at 9, so the login follows without a second
		// press. The answer to request 9 then takes the display name from "OK ann".
		assertTrue(WCP2008.dispatch(canvas, 5, new String[] { "OK -40" }));
		assertEquals(9, WCP2008.netRequest);
		assertTrue(WCP2008.dispatch(canvas, 9, new String[] { "OK ann", "Welcome back, ann" }));
		assertTrue(Profile.isOnline());
		assertEquals("ann", Profile.displayName);
	}

	/** Buddies: the list that ends the wait is shown, and stays until it is read. */
	@Test
	public void theBuddyListIsShownUntilRead() throws Exception {
		MenuScreensTest.device();
		PoolCanvas canvas = new PoolCanvas(true, null);
		PoolCanvas.messageCount = 0;
		// The wait message times out after 60000. The buddy answer replaces it with one message
		// whose timeout is -1, and the names are joined with ", ".
		PoolCanvas.showMessage("Please wait...", 24, 0, 60000, true, 32768, null, false);
		assertTrue(WCP2008.dispatch(canvas, 8, new String[] { "OK", "bob", "ann lee" }));
		assertEquals(1, PoolCanvas.messageCount);
		assertEquals(-1, PoolCanvas.messageTimeouts[0]);
		Field texts = PoolCanvas.class.getDeclaredField("messageTexts");
		texts.setAccessible(true);
		assertEquals("bob, ann lee", ((String[]) texts.get(null))[0]);
	}

	@Test
	public void sendPostsTheBodyAndSplitsTheAnswer() throws Exception {
		// Port 0 lets the system pick a free port. The handler echoes the method and the body, and
		// answers 503 on /down.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange x) throws java.io.IOException {
				InputStream in = x.getRequestBody();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				for (int b; (b = in.read()) != -1;) {
					body.write(b);
				}
				byte[] out = (x.getRequestMethod() + "\r\n" + body.toString("UTF-8")).getBytes("UTF-8");
				x.sendResponseHeaders(x.getRequestURI().getPath().equals("/down") ? 503 : 200, out.length);
				x.getResponseBody().write(out);
				x.close();
			}
		});
		http.start();
		String url = "http://127.0.0.1:" + http.getAddress().getPort();
		try {
			WCP2008.server = url + "/";
			// The answer comes back split into lines, and the UTF-8 ë survives both ways. The 503
			// from /down gives null.
			assertArrayEquals(new String[] { "POST", "9", "Zo\u00eb" }, WCP2008.send("9\nZo\u00eb\n"));
			WCP2008.server = url + "/down";
			assertNull(WCP2008.send("9\nann\n"));
		} finally {
			http.stop(0);
		}
		// Nothing listens there any more: no answer.
		WCP2008.server = url + "/";
		assertNull(WCP2008.send("7\nann\n"));
	}
}
