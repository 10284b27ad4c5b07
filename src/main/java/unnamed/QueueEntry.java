package unnamed;

/**
 * One entry of EventQueue: type 1 is a shot-log entry (a pot 1024, a cushion hit 640, a ball
 * contact 384), type 2 a game event (game 0x80000000, match 0x40000000, frame 0x20000000, turn
 * 0x10000000, lag 0x08000000). Slots of a log entry: 0 ball, 1 pocket, cushion or other ball,
 * 2 simulation time.
 *
 * An event has one child, the next level down (setNext). Play goes on at the deepest child
 * (getPlayingEvent) that is not closed, unless an event on the way is ending or not yet started:
 * then that event has it (a frame set up in place of a running one racks before its turns).
 * Its phase lives in bits 22 (started) and 23 (ending) of flags; the judges' rule bits are
 * flags too. The once-only steps done in the current phase and the locks that messages and
 * menus hold are kept apart, because their values overlap the rule bits.
 */
public class QueueEntry {
	private static final int STARTED = 0x400000;
	private static final int ENDING = 0x800000;

	public int flags;
	/** Eviction priority: a full queue drops low priorities first. */
	public int priority;
	/** An entry holding a payload is never evicted. */
	public Object payload;
	public int target;
	public int x;
	public int y;
	private int type;
	private int[] slots;
	private int done;
	private int locks;
	private boolean closed;
	private QueueEntry child;

	public QueueEntry(int type) {
		this.type = type;
		slots = new int[4];
	}

	public void configure(int type, int flags, int s0, int s1, int s2, int priority, Position pos) {
		this.type = type;
		this.flags = flags;
		slots[0] = s0;
		slots[1] = s1;
		slots[2] = s2;
		slots[3] = 0;
		this.priority = priority;
		if (pos != null) {
			x = pos.x;
			y = pos.y;
		}
		payload = null;
		target = 0;
		done = 0;
		locks = 0;
		closed = false;
		child = null;
	}

	public int getSlot(int slot) {
		return slots[slot];
	}

	public void setSlot(int slot, int value) {
		slots[slot] = value;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setX(int x) {
		this.x = x;
	}

	public void setY(int y) {
		this.y = y;
	}

	public void addFlag(int bits) {
		flags |= bits;
	}

	public void clearFlag(int bits) {
		flags &= ~bits;
	}

	/**
	 * True when this event or one below it has any of the bits.
	 */
	public boolean hasFlag(int bits) {
		return eventWith(bits) != null;
	}

	/**
	 * The first of this event and the events below it that has any of the bits, or null.
	 */
	public QueueEntry eventWith(int bits) {
		for (QueueEntry e = this; e != null; e = e.child) {
			if ((e.flags & bits) != 0) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Slot of the event eventWith(bits) finds, -1 without one.
	 */
	public int slotOf(int bits, int slot) {
		QueueEntry e = eventWith(bits);
		return e == null ? -1 : e.slots[slot];
	}

	public void setSlotOf(int bits, int slot, int value) {
		eventWith(bits).slots[slot] = value;
	}

	/**
	 * Makes entry the next level below this event, replacing what was there.
	 */
	public void setNext(QueueEntry entry) {
		child = entry;
	}

	/**
	 * The event where play goes on: the deepest open child, stopping at an ending event or at
	 * one that has not started.
	 */
	public QueueEntry getPlayingEvent() {
		QueueEntry e = this;
		while ((e.flags & (STARTED | ENDING)) == STARTED && e.child != null && !e.child.closed) {
			e = e.child;
		}
		return e;
	}

	public boolean isStarted() {
		return (flags & STARTED) != 0;
	}

	public boolean isEnding() {
		return (flags & ENDING) != 0;
	}

	public void nextPhase() {
		flags |= STARTED;
		done = 0;
	}

	/**
	 * Ends one pass of the running phase: its once-only steps run again next time.
	 */
	public void endPhase() {
		done = 0;
	}

	/**
	 * Moves to the ending phase, taking play back from the events below.
	 */
	public void finish() {
		if ((flags & ENDING) == 0) {
			flags |= STARTED | ENDING;
			done = 0;
		}
	}

	/**
	 * The event's result (slot 0) is decided, so it ends.
	 */
	public void markDecided() {
		finish();
	}

	/**
	 * Hands play back to the event above, which can still read this one.
	 */
	public void close() {
		closed = true;
	}

	public boolean isDone(int step) {
		return (done & step) != 0;
	}

	public void setDone(int step) {
		done |= step;
	}

	public void lock(int bits) {
		locks |= bits;
	}

	public void unlock(int bits) {
		locks &= ~bits;
	}

	public boolean isLocked(int bits) {
		return (locks & bits) != 0;
	}

	public int getTime() {
		return slots[2];
	}

	public void setTime(int time) {
		slots[2] = time;
	}

	/**
	 * The ball of the entry other than the cue ball, when it has one.
	 */
	public int getBall() {
		return slots[0] == 0 ? slots[1] : slots[0];
	}

	/**
	 * True when the entry's type bits (cushion 640, contact 384, pot 1024) are code.
	 */
	public boolean matchesCode(int code) {
		return (flags & 0x780) == code;
	}

	/**
	 * True when the entry has every bit of mask.
	 */
	public boolean hasAllBits(int mask) {
		return (flags & mask) == mask;
	}

	public QueueEntry copy() {
		QueueEntry e = new QueueEntry(type);
		e.copyFrom(this);
		return e;
	}

	public void copyFrom(QueueEntry other) {
		type = other.type;
		flags = other.flags;
		priority = other.priority;
		payload = other.payload;
		target = other.target;
		x = other.x;
		y = other.y;
		System.arraycopy(other.slots, 0, slots, 0, 4);
		done = other.done;
		locks = other.locks;
		closed = other.closed;
		child = other.child;
	}

	// Pot bits as addPot sets them and scorePot copies them to the shot event.
	public boolean isDoublePot() {
		return (flags & 1) != 0;
	}

	public boolean isComboPot() {
		return (flags & 2) != 0;
	}

	public boolean isBankPot() {
		return (flags & 4) != 0;
	}

	public boolean isCannonPot() {
		return (flags & 8) != 0;
	}

	public boolean isKissPot() {
		return (flags & 16) != 0;
	}

	/**
	 * A pot with any of the bonus bits that scorePot carries over (0xf).
	 */
	public boolean isBonusPot() {
		return (flags & 0xf) != 0;
	}
}
