package unnamed;

/**
 * One ball. Positions are table units (radius 850, resting z -850); vel is in 1/16 unit per
 * 256-unit simulation step, so a ball moves vel * dt >> 12 in dt time units. state bit 1 is
 * moving, 4 falling into a pocket, 6 out of play (parked at z 4250).
 *
 * Spin: spin.x/y is the velocity the ball's roll gives its cloth contact (equal to vel when it
 * rolls naturally); while they differ the ball slides and friction pulls both together, which
 * gives screw, follow and, with the cue raised, a curving (masse) path. spin.z is side spin,
 * positive anticlockwise seen from above (right side of the ball struck), which throws the ball
 * off cushions.
 */
public final class Ball {

	// cushion number of each outline segment i (point i to i + 1), as EventQueue.POCKET_CUSHIONS counts them
	private static final byte[] CUSHIONS = { 3, 3, 2, 2, 2, 2, 1, 1, 1, 1, 0, 0, 0, 0, 5, 5, 5, 5, 4, 4, 4, 4, 3, 3 };
	// sliding and rolling friction, vel units per step
	private static final int SLIDE = 160;
	private static final int ROLL = 20;
	// a centre this close to a pocket target drops
	private static final int DROP = 1500;
	private static Position[] points;
	private static Position[] normals;
	private static Position[] pockets;
	private static int wallSegment;
	private static int wallPocket;

	public Position pos = new Position();
	public Position vel = new Position();
	public Position spin = new Position();
	public int state;
	public BallTrack track = new BallTrack();
	// 1: drawn from a sprite strip, whose frame updateSprite picks
	public int type;
	public int frame;
	// how far the ball has risen above its resting height; negative as it sinks into a pocket
	public int depth;
	public int homeX;
	public int homeY;
	// slot of the last ball this one touched, -1 for none
	public int lastHit = -1;
	// the cue ball of the aim preview: it sweeps in a straight line and logs nothing
	public boolean aimOnly;
	public int radius = 850;
	public int colour;
	public int group;
	// earliest contact with a lower slot found by collide in this part of the step, its closing
	// speed and that slot; the time of the last contact, and the lower slots touched then (bits)
	int hitTime = Integer.MAX_VALUE;
	int hitClosing;
	int hitWith;
	int hitAt = -1;
	int touched;

	public Ball(int type) {
		this.type = type;
	}

	/**
	 * The 25-point closed outline the ball centres stay inside, and the pocket targets. The
	 * normals are derived from the points (PoolCanvas never fills its array): 256 long, inwards.
	 */
	public static void setCushions(Position[] outline, Position[] unused, Position[] targets) {
		points = outline;
		pockets = targets;
		normals = new Position[outline.length - 1];
		for (int i = 0; i < normals.length; i++) {
			Position n = normals[i] = new Position(outline[i + 1].y - outline[i].y, outline[i].x - outline[i + 1].x, 0);
			n.normalize();
		}
	}

	public void setPosition(int x, int y, int z) {
		pos.set(x, y, z);
		homeX = x;
		homeY = y;
		depth = 0;
	}

	public void placeAt(Position p) {
		pos.copy(p);
	}

	public void setVelocity(int x, int y, int z) {
		vel.set(x, y, z);
	}

	// roll velocity (see the class comment); side spin is cleared
	public void setSpin(int x, int y) {
		spin.set(x, y, 0);
	}

	public void setRadius(int r) {
		radius = r;
	}

	// index into PoolCanvas.ballColours
	public void setColour(int c) {
		colour = c;
	}

	// 0 plain, 1 stripe, 2 solid
	public void setGroup(int g) {
		group = g;
	}

	/**
	 * Cue strike: power 0..2250 (a full 1500 sends the ball about four table lengths), angle as
	 * FixedMath, spinX side and spinY top (+) or screw (-) within the 768 circle, elevation in
	 * 24ths of the 4096 turn (the spin screen gives 0 or 6).
	 */
	public void strike(int power, int angle, int spinX, int spinY, int elevation) {
		int dx = FixedMath.dirX(angle);
		int dy = FixedMath.dirY(angle);
		int v = power * 17 >> 1;
		int h = v * FixedMath.cos(elevation * 24) >> 8;
		// off-centre hits give up to 1.25 times the speed as spin
		int top = v * spinY / 614;
		int side = v * spinX / 614;
		// a raised cue tilts the side spin into the roll, to the side struck
		int curve = side * FixedMath.sin(elevation * 24) >> 8;
		vel.set(dx * h >> 8, dy * h >> 8, 0);
		spin.set(dx * top + dy * curve >> 8, dy * top - dx * curve >> 8, side);
		state |= 1;
	}

	// clears the spin; position, velocity and state stay
	public void resetMotion() {
		spin.set(0, 0, 0);
		hitAt = -1;
		depth = 0;
	}

	// start of a 256-unit step: the count of contacts resolved in it starts again
	public void beginStep() {
		CollisionSolver.beginStep();
	}

	public boolean isMoving() {
		return (state & 1) != 0;
	}

	/**
	 * One step of cloth friction: sliding pulls vel and spin together (spin 5/2 as fast), then a
	 * rolling ball slows by ROLL a step and stops below it.
	 */
	public void roll() {
		int ux = vel.x - spin.x;
		int uy = vel.y - spin.y;
		int slip = length(ux, uy);
		if (slip * 2 > SLIDE * 7) {
			ux = ux * SLIDE / slip;
			uy = uy * SLIDE / slip;
			vel.x -= ux;
			vel.y -= uy;
			spin.x += ux * 5 >> 1;
			spin.y += uy * 5 >> 1;
		} else {
			int x = (5 * vel.x + 2 * spin.x) / 7;
			int y = (5 * vel.y + 2 * spin.y) / 7;
			int speed = length(x, y);
			if (speed <= ROLL) {
				vel.set(0, 0, 0);
				spin.set(0, 0, 0);
				state &= ~1;
				track.add(TableView.simTime, this);
				return;
			}
			x -= x * ROLL / speed;
			y -= y * ROLL / speed;
			vel.set(x, y, 0);
			spin.set(x, y, spin.z);
		}
		spin.z -= spin.z >> 6;
	}

	static int length(int x, int y) {
		return (int) FixedMath.isqrt((long) x * x + (long) y * y);
	}

	// depth of a ball at height z: 0 at rest, down to -850 as it sinks into a pocket
	static int depthAt(int z) {
		return z > 0 ? -850 : -850 - z;
	}

	/**
	 * Finds this ball's earliest contact within remaining with the balls below index, for
	 * CollisionSolver. The aim-only ball sweeps instead: its track gets the first ball(s) it would
	 * touch and the time it stops (at that contact, or at a cushion or pocket).
	 */
	public void collide(Ball[] balls, int index, int remaining) {
		hitTime = Integer.MAX_VALUE;
		if (aimOnly) {
			int best = nextWall(remaining);
			track.swept = index;
			track.hits = 0;
			track.firstHit = -1;
			for (int j = index - 1; j >= 0; j--) {
				Ball b = balls[j];
				int t;
				if (b != this && (b.state & 6) == 0 && (t = CollisionSolver.contactTime(this, b, best + 2)) != Integer.MAX_VALUE) {
					if (track.hits > 0 && t >= best - 2 && t <= best + 2) {
						track.hits++;
					} else if (t <= best) {
						best = t;
						track.hits = 1;
						track.firstHit = j;
						track.hitBall = b;
					}
				}
			}
			track.stopTime = best;
			return;
		}
		if ((state & 6) != 0) {
			return;
		}
		for (int j = index - 1; j >= 0; j--) {
			Ball b = balls[j];
			if ((b.state & 6) == 0 && ((state | b.state) & 1) != 0) {
				int t = CollisionSolver.contactTime(this, b, remaining);
				if (t < hitTime || t == hitTime && CollisionSolver.closing < hitClosing) {
					hitTime = t;
					hitClosing = CollisionSolver.closing;
					hitWith = j;
				}
			}
		}
	}

	/**
	 * Moves dt time units on from TableView.simTime. Off cushions it rebounds; at a pocket target
	 * it starts to fall (state 5) and then parks out of play (state 6). The aim-only ball just moves
	 * straight. Pots and cushion hits go to the shot log and the sound queue.
	 */
	public void move(int dt) {
		if ((state & 1) == 0 || dt <= 0) {
			return;
		}
		if (aimOnly) {
			advance(dt);
			return;
		}
		int used = 0;
		for (int n = 0; n < 8 && used < dt; n++) {
			if ((state & 4) != 0) {
				pos.x += vel.x * (dt - used) >> 12;
				pos.y += vel.y * (dt - used) >> 12;
				pos.z += (dt - used) * 10;
				if (pos.z >= 4250) {
					pos.z = 4250;
					vel.set(0, 0, 0);
					state = 6;
					track.add(TableView.simTime + dt, this);
				}
				depth = depthAt(pos.z);
				return;
			}
			int left = dt - used;
			int t = nextWall(left);
			advance(t);
			used += t;
			if (t == left) {
				return;
			}
			int time = TableView.simTime + used;
			if (wallPocket >= 0) {
				Position target = pockets[wallPocket];
				// reaches the target in 512 time units while it falls
				vel.set(target.x - pos.x << 3, target.y - pos.y << 3, 0);
				spin.set(0, 0, 0);
				state |= 5;
				EventQueue.addPot(wallPocket, track.index, time, pos);
			} else {
				rebound(wallSegment, time);
			}
			track.add(time, this);
		}
	}

	private void advance(int dt) {
		pos.x += (int) ((long) vel.x * dt >> 12);
		pos.y += (int) ((long) vel.y * dt >> 12);
	}

	/**
	 * Time until the centre, moving straight, crosses a cushion segment from inside or comes within
	 * DROP of a pocket target; left if neither happens within left. Sets wallSegment or wallPocket.
	 */
	private int nextWall(int left) {
		int best = left;
		wallSegment = -1;
		wallPocket = -1;
		for (int i = normals.length - 1; i >= 0; i--) {
			Position n = normals[i];
			Position p = points[i];
			long vn = (long) vel.x * n.x + (long) vel.y * n.y;
			long d = (long) (pos.x - p.x) * n.x + (long) (pos.y - p.y) * n.y;
			// the -512 lets a centre that rounding left just outside still rebound
			if (vn < 0 && d >= -512) {
				long t = d <= 0 ? 0 : (d << 12) / -vn;
				if (t <= best) {
					Position q = points[i + 1];
					long cx = pos.x + (vel.x * t >> 12) - p.x;
					long cy = pos.y + (vel.y * t >> 12) - p.y;
					long along = cx * (q.x - p.x) + cy * (q.y - p.y);
					if (along >= 0 && along <= (long) (q.x - p.x) * (q.x - p.x) + (long) (q.y - p.y) * (q.y - p.y)) {
						best = (int) t;
						wallSegment = i;
					}
				}
			}
		}
		for (int i = pockets.length - 1; i >= 0; i--) {
			int t = CollisionSolver.hitTime(pockets[i].x - pos.x, pockets[i].y - pos.y, -vel.x, -vel.y, DROP, best);
			if (t <= best) {
				best = t;
				wallPocket = i;
			}
		}
		return best;
	}

	/**
	 * Off segment i: the part of vel into the cushion comes back at 4/5, the cushion grips the
	 * ball's sliding across it (side spin throws it), and the roll into the cushion is lost.
	 */
	private void rebound(int i, int time) {
		Position n = normals[i];
		int vn = vel.x * n.x + vel.y * n.y >> 8;
		int u = (vel.x * -n.y + vel.y * n.x >> 8) - spin.z;
		vel.x += ((-vn * 461 >> 8) * n.x >> 8) + (u * n.y >> 11);
		vel.y += ((-vn * 461 >> 8) * n.y >> 8) - (u * n.x >> 11);
		spin.z += u * 5 >> 4;
		int wn = spin.x * n.x + spin.y * n.y >> 8;
		spin.x -= wn * n.x >> 8;
		spin.y -= wn * n.y >> 8;
		// back inside the line by a few units
		int d = (pos.x - points[i].x) * n.x + (pos.y - points[i].y) * n.y >> 8;
		if (d < 2) {
			pos.x += n.x * (3 - d) >> 8;
			pos.y += n.y * (3 - d) >> 8;
		}
		if (vn < -32) {
			EventQueue.addCushionHit(CUSHIONS[i], track.index, time, pos);
			PoolCanvas.queueSound(4, vn < -4000 ? 1 : 0, time);
		}
	}

	// touching (centres closer than the radii): by how much, else 0
	public int touches(Ball other) {
		int overlap = radius + other.radius - length(pos.x - other.pos.x, pos.y - other.pos.y);
		return overlap > 0 ? overlap : 0;
	}

	// frame of the 8-frame rolling strip, one per 1/8 turn rolled (about 668 units)
	public void updateSprite() {
		frame = (pos.x + pos.y) / 668 & 7;
	}
}
