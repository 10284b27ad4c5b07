package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Top-down view of the table, fitted to the screen with the long axis vertical, +y up and +x
 * left, and the replay of a simulated shot. No table art ships, so everything is drawn with Graphics
 * primitives.
 */
public final class TableView {

	/**
	 * Simulation time. The simulation adds 256 per step; the replay moves it on with real time.
	 */
	public static int simTime;
	public static boolean hudValid;
	public static boolean hudEnabled;
	/**
	 * Simulation time replayed per millisecond: a 256-unit step takes about 11 ms, so a shot at
	 * power 750 (some 320 steps to rest) replays in about 3.4 s.
	 */
	static final int SPEED = 24;
	// rail around the cushion noses, in table units
	private static final int RAIL = 3900;
	private static final int RADIUS = 850;
	private static Ball[] balls;
	private static final Position target = new Position();
	private static final Position aim = new Position();
	private static final Position cueOnScreen = new Position();
	private static final Position q = new Position();
	// pixels per table unit in 16.16, and the screen point of the table centre
	private static int scale;
	private static int centreX;
	private static int centreY;
	private static QueueEntry shot;
	private static int replayEnd;
	static int nextSound;

	public static void setBalls(Ball[] shown) {
		balls = shown;
	}

	public static void init() {
		layout();
	}

	/**
	 * Once per game frame (not while paused): refits the table to the screen.
	 */
	public static void update() {
		layout();
	}

	private static void layout() {
		int w = PoolCanvas.screenWidth;
		int h = PoolCanvas.screenHeight;
		scale = (w << 15) / (10125 + RAIL);
		if ((h << 15) / (20647 + RAIL) < scale) {
			scale = (h << 15) / (20647 + RAIL);
		}
		centreX = w >> 1;
		centreY = h >> 1;
	}

	/**
	 * Table units to screen pixels; out.z is the radius in pixels of a ball at that depth (Ball.depth:
	 * 0 at rest, -850 sunk).
	 */
	public static void project(Position pos, Position out, int depth) {
		out.x = centreX - (pos.x * scale >> 16);
		out.y = centreY - (pos.y * scale >> 16);
		out.z = ((RADIUS + depth) * scale + 32768) >> 16;
	}

	// table x and y to screen pixels: +y is up and +x left, as the ball in hand moves (Left adds x)
	private static int sx(int x) {
		return centreX - (x * scale >> 16);
	}

	private static int sy(int y) {
		return centreY - (y * scale >> 16);
	}

	public static void draw(Graphics g, boolean showAim, int gameState) {
		int w = PoolCanvas.screenWidth;
		int h = PoolCanvas.screenHeight;
		int[] dims = PoolCanvas.tableDims;
		Position[] cushion = PoolCanvas.cushionPoints;
		g.setClip(0, 0, w, h);
		g.setColor(0x101010);
		g.fillRect(0, 0, w, h);
		g.setColor(0x5c3317);
		fillBox(g, dims[0] + RAIL, dims[1] + RAIL);
		g.setColor(0x0b7a3b);
		fillBox(g, dims[0], dims[1]);
		// The outline leaves the nose lines at each pocket; those mouths are fanned from the
		// last point on a nose line.
		g.setColor(0);
		int start = 0;
		for (int i = 0; i < 24; i++) {
			Position a = cushion[i];
			if (Math.abs(a.x) == dims[0] || Math.abs(a.y) == dims[1]) {
				start = i;
			} else {
				Position s = cushion[start];
				Position b = cushion[i + 1];
				g.fillTriangle(sx(s.x), sy(s.y), sx(a.x), sy(a.y), sx(b.x), sy(b.y));
			}
		}
		int hole = (1200 * scale) >> 16;
		for (int i = 0; i < 6; i++) {
			Position a = PoolCanvas.pocketPositions[i];
			g.fillArc(sx(a.x) - hole, sy(a.y) - hole, hole * 2, hole * 2, 0, 360);
		}
		g.setColor(0x2fa35a);
		drawOutline(g);
		Ball cue = balls[0];
		project(cue.pos, cueOnScreen, 0);
		if (PoolCanvas.previewReady) {
			project(PoolCanvas.previewPos, q, 0);
			int r = ((RADIUS + (RADIUS * PoolCanvas.previewScale >> 8)) * scale) >> 16;
			g.setColor(0xc0ffc0);
			g.drawArc(q.x - r, q.y - r, r * 2, r * 2, 0, 360);
		}
		if (showAim) {
			drawAim(g, cue, dims);
		}
		for (int i = 0; i < PoolCanvas.ballCount; i++) {
			drawBall(g, balls[i]);
		}
		if (gameState == 6) {
			int size = PoolCanvas.arrowSize;
			int gap = cueOnScreen.z + 2 + size;
			PoolCanvas.drawArrow(g, cueOnScreen.x, cueOnScreen.y - gap, 0, size, 0xffffff);
			PoolCanvas.drawArrow(g, cueOnScreen.x, cueOnScreen.y + gap, 4, size, 0xffffff);
			PoolCanvas.drawArrow(g, cueOnScreen.x - gap, cueOnScreen.y, 1, size, 0xffffff);
			PoolCanvas.drawArrow(g, cueOnScreen.x + gap, cueOnScreen.y, 3, size, 0xffffff);
		}
		// The table under it is new, so the HUD that updateSoftKeys and menus invalidate can be
		// drawn again; update() is skipped while paused, and the pause menu is part of the HUD.
		hudValid = true;
		hudEnabled = true;
	}

	private static void fillBox(Graphics g, int x, int y) {
		g.fillRect(sx(x), sy(y), sx(-x) - sx(x), sy(-y) - sy(y));
	}

	private static void drawOutline(Graphics g) {
		Position[] c = PoolCanvas.cushionPoints;
		for (int i = 0; i < 24; i++) {
			g.drawLine(sx(c[i].x), sy(c[i].y), sx(c[i + 1].x), sy(c[i + 1].y));
		}
	}

	/**
	 * The dotted aim line from the cue ball to where it meets the ball aimHitBall, with the
	 * ghost ball there and the object ball's path; with no ball hit, to the cushion.
	 */
	private static void drawAim(Graphics g, Ball cue, int[] dims) {
		int ux = PoolCanvas.aimDirX;
		int uy = PoolCanvas.aimDirY;
		int len = (ux * ux + uy * uy) >> 11;
		int t = 100000;
		Ball hit = null;
		if (PoolCanvas.aimHitBall > 0) {
			hit = balls[PoolCanvas.aimHitBall];
			int dx = hit.pos.x - cue.pos.x;
			int dy = hit.pos.y - cue.pos.y;
			int along = (dx * ux + dy * uy) / len;
			int side = (dx * uy - dy * ux) / len;
			int gap = 4 * RADIUS * RADIUS - side * side;
			t = along - (FixedMath.sqrt(gap > 0 ? gap : 0) >> 4);
		} else {
			if (ux != 0) {
				t = ((ux > 0 ? dims[0] : -dims[0]) - (ux > 0 ? RADIUS : -RADIUS) - cue.pos.x) * len / ux;
			}
			if (uy != 0) {
				int ty = ((uy > 0 ? dims[1] : -dims[1]) - (uy > 0 ? RADIUS : -RADIUS) - cue.pos.y) * len / uy;
				if (ty < t) {
					t = ty;
				}
			}
		}
		q.set(cue.pos.x + ux * t / len, cue.pos.y + uy * t / len, 0);
		int gx = sx(q.x);
		int gy = sy(q.y);
		g.setColor(0xffffff);
		g.setStrokeStyle(Graphics.DOTTED);
		g.drawLine(cueOnScreen.x, cueOnScreen.y, gx, gy);
		g.setStrokeStyle(Graphics.SOLID);
		if (hit != null) {
			g.drawArc(gx - cueOnScreen.z, gy - cueOnScreen.z, cueOnScreen.z * 2, cueOnScreen.z * 2, 0, 360);
			int bx = hit.pos.x;
			int by = hit.pos.y;
			g.drawLine(sx(bx), sy(by), sx(bx + (bx - q.x) * 2), sy(by + (by - q.y) * 2));
		}
	}

	/**
	 * A solid ball in its colour; group 1 (stripes) shows the colour as a band on white. Balls out
	 * of play (state bits 6) are not drawn, and a falling one shrinks.
	 */
	private static void drawBall(Graphics g, Ball ball) {
		if ((ball.state & 6) == 6) {
			return;
		}
		project(ball.pos, q, Ball.depthAt(ball.pos.z));
		int r = q.z;
		if (r <= 0) {
			return;
		}
		int colour = PoolCanvas.ballColours[ball.colour];
		g.setColor(ball.group == 1 ? 0xffffff : colour);
		g.fillArc(q.x - r, q.y - r, r * 2, r * 2, 0, 360);
		if (ball.group == 1) {
			g.setClip(q.x - r, q.y - (r >> 1), r * 2, r);
			g.setColor(colour);
			g.fillArc(q.x - r, q.y - r, r * 2, r * 2, 0, 360);
			g.setClip(0, 0, PoolCanvas.screenWidth, PoolCanvas.screenHeight);
		}
	}

	/**
	 * Debug code 5 (table tuning): the cushion outline and the pocket targets it builds.
	 */
	public static void drawTuning(Graphics g) {
		g.setColor(0xffffff);
		drawOutline(g);
		for (int i = 0; i < 6; i++) {
			Position a = PoolCanvas.pocketTargets[i];
			g.drawLine(sx(a.x) - 3, sy(a.y), sx(a.x) + 3, sy(a.y));
			g.drawLine(sx(a.x), sy(a.y) - 3, sx(a.x), sy(a.y) + 3);
		}
	}

	/**
	 * After simulateShot: the replay runs from 0 up to the time the simulation ended at.
	 */
	public static void onShotEvent(QueueEntry event) {
		shot = event;
		replayEnd = simTime;
		nextSound = 0;
	}

	/**
	 * One frame of replay: the shown balls go where the simulated ones were, each queued sound
	 * plays when its time comes (its high byte, the priority, picks the variant), and once the
	 * balls have come to rest the shot event is released (8192). A skip jumps to the end, silent.
	 */
	public static void stepReplay() {
		if (PoolCanvas.skipRequested) {
			simTime = replayEnd;
			nextSound = PoolCanvas.soundCount;
		} else {
			simTime += PoolCanvas.frameDelta * SPEED;
			if (simTime > replayEnd) {
				simTime = replayEnd;
			}
		}
		Ball[] sim = PoolCanvas.ballsC;
		for (int i = 0; i < PoolCanvas.ballCount; i++) {
			balls[i].state = sim[i].track.sample(simTime, balls[i].pos);
		}
		int sound = -1;
		while (nextSound < PoolCanvas.soundCount && PoolCanvas.soundTimes[nextSound] <= simTime) {
			sound = PoolCanvas.soundCodes[nextSound++];
		}
		// Sounds due in the same frame would cut each other off, so only the latest plays.
		if (sound != -1) {
			PoolCanvas.playTrack(sound & 0xff, sound >> 8);
		}
		if (simTime >= replayEnd) {
			shot.unlock(8192);
		}
	}

	/**
	 * Start of a turn: the aim group is picked and the aim pointed at a legal ball, once per turn
	 * (handleShotEvent sets done bit 8 right after).
	 */
	public static void onTurnEvent(QueueEntry event) {
		if (!event.isDone(8)) {
			PoolCanvas.nominateTarget(-1);
		}
	}

	/**
	 * Where AiPlayer.aimAt leaves the chosen target ball's position.
	 */
	public static Position aiTarget() {
		return target;
	}

	/**
	 * Where AiPlayer.aimAt leaves the aim vector from the cue ball to the contact point.
	 */
	public static Position aiAim() {
		return aim;
	}
}
