package unnamed;

/**
 * A point or vector in table units (x across, y along the table, z down; a resting ball has z
 * -850). Also a pool of temporaries: mark() takes one, release(p) gives back p and every one taken
 * after it.
 */
public final class Position {

	public int x;
	public int y;
	public int z;
	private int slot = -1;
	private static Position[] pool;
	private static int used;

	public Position() {
	}

	public Position(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public static void initPool() {
		pool = new Position[16];
		used = 0;
	}

	// takes a zeroed temporary from the pool, growing it when all are taken
	public static Position mark() {
		if (used == pool.length) {
			Position[] grown = new Position[used * 2];
			System.arraycopy(pool, 0, grown, 0, used);
			pool = grown;
		}
		Position p = pool[used];
		if (p == null) {
			p = pool[used] = new Position();
			p.slot = used;
		}
		used++;
		p.set(0, 0, 0);
		return p;
	}

	public static void release(Position mark) {
		used = mark.slot;
	}

	public void copy(Position p) {
		x = p.x;
		y = p.y;
		z = p.z;
	}

	public void set(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	// out = this - other
	public void subtract(Position other, Position out) {
		out.set(x - other.x, y - other.y, z - other.z);
	}

	// multiplies by s / 256
	public void scale(int s) {
		x = x * s >> 8;
		y = y * s >> 8;
		z = z * s >> 8;
	}

	int length() {
		return (int) FixedMath.isqrt((long) x * x + (long) y * y + (long) z * z);
	}

	// to length 256; a zero vector stays zero
	public void normalize() {
		int len = length();
		if (len != 0) {
			x = (int) (((long) x << 8) / len);
			y = (int) (((long) y << 8) / len);
			z = (int) (((long) z << 8) / len);
		}
	}

	// dot product / 256, so two unit vectors give 256 when parallel
	public int dot(Position p) {
		return (int) ((long) x * p.x + (long) y * p.y + (long) z * p.z >> 8);
	}
}
