package com.iplay.wcp2008;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.PoolCanvas;
import unnamed.Profile;
import unnamed.ScoreBoard;
import unnamed.ScoreTable;

/**
 * The MIDlet: it makes the canvas, runs the frame loop on its own thread and sends the online
 * requests. Settings (JAD/manifest attribute, else system property): WCP-Server, the score
 * server's URL; WCP-Operator, the id of the text naming the operator (0 or unset: offline).
 *
 * Protocol: request n is an HTTP POST whose body is lines: n, Profile.loginName, then for 1 a
 * line "table TAB score" per score to send (the last, then the waiting ones), for 10 the new
 * name (Profile.displayName). The answer is lines; the first is BUSY, CODE c, ERROR c message,
 * NOSCORE, MSG c message, or OK and then: 1, 2, 3, 4 tables (ScoreTable.read); 5 "OK code";
 * 7 "OK rank"; 8 a buddy per line; 9 "OK name" and a message line; 10 "OK name".
 */
public class WCP2008 extends MIDlet implements Runnable {

	/** Game paused: input is ignored until the canvas is shown again with autoResume set. */
	public static boolean paused = false;
	/** The MIDlet is active (startApp ran, pauseApp did not follow), so the game may resume. */
	public static boolean autoResume = false;
	/** Sound is to resume on the next frame. */
	public static boolean audioResume = false;
	/** A quit was asked: play and the loader then end the frame loop. */
	public static boolean quitRequested = false;
	/** The frame loop goes on while this holds. */
	public static boolean running = false;
	/** The device draws a soft-key bar over the screen edges, so the counters keep clear of it. */
	public static boolean hasSoftBar = false;
	/** Non-zero once the canvas is current; the loader waits for it. */
	public static int startCode = 0;
	/** Request in progress, -1 when none. */
	public static int netRequest = -1;
	/** Last outcome of a request, as the PoolCanvas callbacks set it. */
	public static int netStatus = 0;
	public static int operator = 0;
	public static boolean registered = false;
	static String server;
	private PoolCanvas canvas;
	private boolean destroyed = false;
	static HttpConnection connection;
	/** Counts requests and resets, so the answer of a dropped request is ignored. */
	static int serial = 0;
	static boolean answered = false;
	/** The answer waiting for the frame loop; null when there was none. */
	static String[] answer;

	public void startApp() {
		autoResume = true;
		if (canvas != null) {
			Display.getDisplay(this).setCurrent(canvas);
			return;
		}
		server = setting("WCP-Server");
		String id = setting("WCP-Operator");
		operator = id == null ? 0 : Integer.parseInt(id.trim());
		canvas = new PoolCanvas(true, this);
		canvas.initGame();
		canvas.attachMenu();
		Display.getDisplay(this).setCurrent(canvas);
		startCode = 1;
		running = true;
		new Thread(this).start();
	}

	private String setting(String name) {
		String value = getAppProperty(name);
		return value != null ? value : System.getProperty(name);
	}

	/** Going to the background: the canvas pauses the game and opens the pause menu. */
	public void pauseApp() {
		autoResume = false;
		if (canvas != null) {
			canvas.hideNotify();
		}
	}

	public void destroyApp(boolean unconditional) {
		destroyed = true;
		running = false;
		closeConnection();
	}

	public static boolean isRunning(WCP2008 midlet) {
		return midlet != null && running && !midlet.destroyed;
	}

	/** The frame loop; answers of requests are handed to the canvas between frames. */
	public void run() {
		while (running && canvas.runFrame() != 0) {
			deliver();
		}
		if (!destroyed) {
			destroyApp(true);
			notifyDestroyed();
		}
	}

	/** Starts request n on its own thread; deliver passes its answer on. */
	public static void startRequest(int n) {
		closeConnection();
		final String body = body(n);
		final int id;
		synchronized (WCP2008.class) {
			id = ++serial;
			answered = false;
			netRequest = n;
		}
		new Thread() {
			public void run() {
				String[] lines = send(body);
				synchronized (WCP2008.class) {
					if (id == serial) {
						answer = lines;
						answered = true;
					}
				}
			}
		}.start();
	}

	static String body(int n) {
		StringBuffer b = new StringBuffer().append(n).append('\n').append(Profile.loginName).append('\n');
		if (n == 1) {
			// The score just made, then those kept by onNoScore.
			entry(b, Profile.getLastTable(), Profile.getScore());
			for (int i = 0; i < 9; i++) {
				if (Profile.waiting[i] && i != Profile.getLastTable()) {
					entry(b, i, Profile.waitingScores[i]);
				}
			}
		}
		if (n == 10) {
			b.append(Profile.displayName).append('\n');
		}
		return b.toString();
	}

	private static void entry(StringBuffer b, int table, int score) {
		b.append(ScoreTable.tableNames[table]).append('\t').append(score).append('\n');
	}

	/** Posts body to the server; returns the answer's lines, or null when there is none. */
	static String[] send(String body) {
		HttpConnection c = null;
		try {
			connection = c = (HttpConnection) Connector.open(server, Connector.READ_WRITE, true);
			c.setRequestMethod(HttpConnection.POST);
			c.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
			OutputStream out = c.openOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			if (c.getResponseCode() != HttpConnection.HTTP_OK) {
				return null;
			}
			InputStream in = c.openInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1) {
				data.write(b);
			}
			in.close();
			return lines(new String(data.toByteArray(), "UTF-8"));
		} catch (Exception e) {
			return null;
		} finally {
			try {
				c.close();
			} catch (Exception e) {
			}
		}
	}

	static String[] lines(String text) {
		Vector v = new Vector();
		while (text.length() > 0) {
			String[] f = ScoreTable.fields(text, '\n', 2);
			v.addElement(f[0].endsWith("\r") ? f[0].substring(0, f[0].length() - 1) : f[0]);
			text = f[1];
		}
		String[] out = new String[v.size()];
		v.copyInto(out);
		return out;
	}

	/** Hands a waiting answer to the canvas; the request ends unless its callback starts another. */
	void deliver() {
		String[] lines;
		int id;
		synchronized (WCP2008.class) {
			if (!answered) {
				return;
			}
			answered = false;
			lines = answer;
			id = serial;
		}
		if (lines == null || !dispatch(canvas, netRequest, lines)) {
			canvas.onConnectionFailed();
		}
		synchronized (WCP2008.class) {
			if (id == serial) {
				netRequest = -1;
			}
		}
	}

	/** Calls the callback the answer asks for; false when it cannot be read (or the callback fails). */
	static boolean dispatch(PoolCanvas c, int n, String[] a) {
		try {
			String[] head = ScoreTable.fields(a[0], ' ', 3);
			String rest = ScoreTable.fields(a[0], ' ', 2)[1];
			if (head[0].equals("BUSY")) {
				c.onServerBusy();
			} else if (head[0].equals("CODE")) {
				c.onErrorCode(Integer.parseInt(rest));
			} else if (head[0].equals("ERROR")) {
				c.onError(n, Integer.parseInt(head[1]), head[2]);
			} else if (head[0].equals("NOSCORE")) {
				c.onNoScore(n);
			} else if (head[0].equals("MSG")) {
				c.onRegistration(head[2], Integer.parseInt(head[1]));
			} else if (!head[0].equals("OK")) {
				return false;
			} else if (n == 1) {
				c.onScore(n, 0, ScoreTable.read(a, 1)[0]);
			} else if (n <= 4) {
				c.onScoreTables(ScoreTable.read(a, 1), n == 3 ? 1 : 0);
			} else if (n == 5) {
				c.onRegistrationResult(Integer.parseInt(rest));
				// registered now: the login follows without a second press
				PoolCanvas.showServerWait(9);
			} else if (n == 7) {
				c.onRank(rank(Integer.parseInt(rest)));
			} else if (n == 8) {
				Vector v = new Vector();
				for (int i = 1; i < a.length; i++) {
					v.addElement(a[i]);
				}
				c.onBuddyList(v);
			} else if (n == 9) {
				c.onLogin(rest, a.length > 1 ? a[1] : "");
			} else if (n == 10) {
				c.onNameChanged(rest);
			} else {
				return false;
			}
		} catch (RuntimeException e) {
			return false;
		}
		return true;
	}

	/** A rank the points tables hold: 1 .. their length; unranked or lower gives the last. */
	static int rank(int rank) {
		int last = ScoreBoard.rankPoints.length;
		return rank < 1 || rank > last ? last : rank;
	}

	public static void closeConnection() {
		HttpConnection c = connection;
		connection = null;
		try {
			c.close();
		} catch (Exception e) {
		}
	}

	/** Ends the request: a late answer is dropped. */
	public static void resetConnection() {
		synchronized (WCP2008.class) {
			serial++;
			answered = false;
			netRequest = -1;
		}
	}
}
