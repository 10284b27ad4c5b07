package unnamed;

/**
 * Integer maths. A full turn is 4096 and 256 stands for 1.0. Angles run from +y (0) towards +x
 * (1024), so (sin(a), cos(a)) is the direction of angle a.
 */
public final class FixedMath {

	// 256 * sin of each 16th step of a quarter turn
	private static final short[] SINES = { 0, 6, 13, 19, 25, 31, 38, 44, 50, 56, 62, 68, 74, 80, 86, 92, 98, 104, 109, 115, 121,
			126, 132, 137, 142, 147, 152, 157, 162, 167, 172, 177, 181, 185, 190, 194, 198, 202, 206, 209, 213, 216, 220, 223, 226,
			229, 231, 234, 237, 239, 241, 243, 245, 247, 248, 250, 251, 252, 253, 254, 255, 255, 256, 256, 256 };

	private FixedMath() {
	}

	/**
	 * Root of a value with 256 as 1.0, also with 256 as 1.0: sqrt(v) is the integer root of v * 256
	 * (sqrt(589824 >> 8) = 768). The plain integer root of v is sqrt(v) >> 4.
	 */
	public static int sqrt(int v) {
		return (int) isqrt((long) v << 8);
	}

	// integer square root
	static long isqrt(long n) {
		long root = 0;
		long bit = 1L << 62;
		while (bit > n) {
			bit >>= 2;
		}
		while (bit != 0) {
			if (n >= root + bit) {
				n -= root + bit;
				root = (root >> 1) + bit;
			} else {
				root >>= 1;
			}
			bit >>= 2;
		}
		return root;
	}

	public static int sin(int angle) {
		angle &= 4095;
		int r = angle & 1023;
		if ((angle & 1024) != 0) {
			r = 1024 - r;
		}
		int i = r >> 4;
		int s = SINES[i];
		if (i < 64) {
			s += (SINES[i + 1] - s) * (r & 15) >> 4;
		}
		return angle < 2048 ? s : -s;
	}

	public static int cos(int angle) {
		return sin(angle + 1024);
	}

	// x part of the unit direction of angle
	public static int dirX(int angle) {
		return sin(angle);
	}

	public static int dirY(int angle) {
		return cos(angle);
	}

	/**
	 * The angle of the vector (x, y), so that (dirX, dirY) of the result points along it. It turns
	 * the vector into the first quarter, then halves the quarter ten times on the sign of the
	 * cross product with the direction tried.
	 */
	public static int atan2(int x, int y) {
		int base = 0;
		while (base < 4096 && (x < 0 || y <= 0)) {
			int t = x;
			x = -y;
			y = t;
			base += 1024;
		}
		int lo = 0;
		int hi = 1024;
		while (hi - lo > 1) {
			int mid = lo + hi >> 1;
			if ((long) sin(mid) * y - (long) cos(mid) * x < 0) {
				lo = mid;
			} else {
				hi = mid;
			}
		}
		long crossLo = (long) sin(lo) * y - (long) cos(lo) * x;
		long crossHi = (long) sin(hi) * y - (long) cos(hi) * x;
		return base + (-crossLo <= crossHi ? lo : hi) & 4095;
	}
}
