package unnamed;

import java.util.Random;

/**
 * Fixed-capacity queue of the live entries held at slots[0..count-1]. It also tracks the entry
 * currently being played out, whose child entries are picked by the flag bits 27 to 30.
 */
public final class EventQueue
{
	private static QueueEntry[] slots;
	private static QueueEntry current;
	private static int count = 0;
	private static final int CAPACITY = 55;
	public static final int[][] TRIPLES = {{3, 2, 1}, {2, 1, -1}, {0, 2, 1}, {3, 4, 5}, {4, 5, -1}, {0, 4, 5}};

	public static final void initialize()
	{
		int index = 0;
		// The pool is allocated once and reused. Later calls only reset count, so old entries stay
		// in place until they are reconfigured.
		if (slots == null)
		{
			slots = new QueueEntry[55];

			for (int slot = 0; slot < CAPACITY; slot++)
			{
				slots[slot] = new QueueEntry(1);
			}
		}

		count = 0;
	}

	public static void reset()
	{
		count = 0;
	}

	public static QueueEntry getSlot(int index)
	{
		return slots[index];
	}

	/**
	 * When the queue is full, this first tries to evict an entry with a kind from 0 up to
	 * priority. If nothing can go, the new event is silently dropped.
	 */
	private static void addEntry(int kind, int first, int second, int third, int priority, Position pos)
	{
		if (count >= CAPACITY)
		{
			if (!evictOne(priority))
			{
				return;
			}
		}

		int index = count;
		// Reconfigures the pooled object in place. This relies on every slot being non-null, which
		// removeAt keeps true.
		slots[index].configure(1, kind, first, second, third, priority, pos);
		count++;
	}

	/**
	 * Unlike addEntry, this stores the caller's object itself and uses the entry's kind as the
	 * eviction limit.
	 */
	private static void pushEntry(QueueEntry entry)
	{
		if (count >= CAPACITY)
		{
			if (!evictOne(entry.kind))
			{
				return;
			}
		}

		slots[count] = entry;
		count++;
	}

	public static void buildAction(int kind, int target, int value, Position pos)
	{
		QueueEntry entry = new QueueEntry(1);
		entry.addFlag(1024);

		// Bit target of targetMask chooses between flag 64 (bit clear) and flag 32 (bit set).
		if ((PoolCanvas.targetMask & 1 << target) == 0)
		{
			entry.addFlag(64);
		}
		else
		{
			entry.addFlag(32);
		}

		entry.setKind(2);
		entry.setX(pos.x);
		entry.setY(pos.y);
		entry.setSlot(0, target);
		entry.setSlot(1, kind);
		entry.setSlot(2, value);

		// kind is used as a row of TRIPLES, so it must be 0 to 5 here.
		if (target != 0)
		{
			int idx = count - 1;
			int found;

			// Scans backward, so the entries that removeAt shifts down are ones already visited.
			while (idx >= 0)
			{
				found = findPartner(idx, target, 512);

				idx = found - 1;

				if ((found != -1) && (!tableContains(kind, getTarget(found))))
				{
					removeAt(found);
				}
			}

			idx = count - 1;

			int side = target;
			int steps = 0;

			// Follows at most five matches back through the queue. side may switch to the partner
			// of a paired (0x100) entry.
			while ((idx >= 0) && (steps < 5))
			{
				found = findPartner(idx, side, 0);

				idx = found - 1;
				steps++;

				if (found != -1)
				{
					QueueEntry other = slots[found];

					if ((other.flags & 0x200) != 0)
					{
						if (side != 0)
						{
							other.addFlag(1);
							entry.addFlag(1);
							PoolCanvas.scorePot(other);
						}

						if (findPartner(idx, side, 0) != -1)
						{
							continue;
						}

						break;
					}

					if ((other.flags & 0x100) != 0)
					{
						int partner = getPartner(found, target);

						if ((partner != 0) && (target != 0))
						{
							if (findPartner(idx, target, 0) == -1)
							{
								other.addFlag(2);

								if ((entry.flags & 0x2) != 0)
								{
									PoolCanvas.queueSound(1, 1, value);
								}

								entry.addFlag(2);
								PoolCanvas.scorePot(other);
							}
							else
							{
								other.addFlag(16);

								if ((entry.flags & 0x10) != 0)
								{
									PoolCanvas.queueSound(2, 1, value);
								}

								entry.addFlag(16);
								PoolCanvas.scorePot(other);
							}

							if (findPartner(idx, side, 0) == -1)
							{
								side = partner;
							}

							continue;
						}
						else
						{
							found = findPartner(idx, 0, 0);

							if (found != -1)
							{
								slots[found].target = 0;

								if ((slots[found].flags & 0x200) != 0)
								{
									slots[found].addFlag(4);
									entry.addFlag(4);
									PoolCanvas.scorePot(slots[found]);

									break;
								}

								if ((slots[found].flags & 0x100) != 0)
								{
									slots[found].addFlag(8);
									entry.addFlag(8);
									PoolCanvas.scorePot(slots[found]);
								}
							}
						}
						break;
					}
				}
			}
		}

		pushEntry(entry);
		PoolCanvas.scorePot(entry);
	}

	public static void addEvent(int kind, int target, int value, Position pos)
	{
		// target and kind are stored swapped here: first is target, second is kind.
		addEntry(640, target, kind, value, 1, pos);
	}

	public static void addSpecialEvent(int kind, int target, int value, Position pos)
	{
		int flagBits = 0;
		int priority = 2;

		// Once any 384-type entry is queued, a new one gets priority 0 and can only evict kind-0
		// entries when the queue is full.
		if (countMatchingFrom(384, 0, 0) > 0)
		{
			priority = 0;
		}
		else
		{
			int side = kind;

			if (kind == 0)
			{
				side = target;
			}

			if ((PoolCanvas.targetMask & 1 << side) == 0)
			{
				flagBits = 64;
			}
		}

		addEntry(0x180 | flagBits, kind, target, value, priority, pos);
	}

	private static int countMatching(int mask, int code)
	{
		int matches = 0;

		for (int idx = code; idx < count; idx++)
		{
			if (!slots[idx].matchesCode(mask)) continue;
			matches++;
		}
		return matches;
	}

	private static int countMatchingFrom(int mask, int excluded, int from)
	{
		int matches = 0;

		for (int idx = from; idx < count; idx++)
		{
			if ((!slots[idx].matchesTarget(mask)) || ((slots[idx].flags & excluded) != 0)) continue;
			matches++;
		}
		return matches;
	}

	private static void removeAt(int index)
	{
		for (int idx = index; idx < count - 1; idx++)
		{
			slots[idx] = slots[idx + 1];
		}

		// Refills the vacated last slot so that slots never holds null inside the pool.
		slots[(count - 1)] = new QueueEntry(1);

		count -= 1;
	}

	// Removes the first entry without payload, trying the lowest kinds first.
	private static boolean evictOne(int limit)
	{
		boolean evicted = false;
		int level = 0;

		while ((!evicted) && (level <= limit))
		{
			// Stops before count - 1, so the newest entry is never evicted. Entries that carry a
			// payload are never evicted either.
			for (int idx = 0; idx < count - 1; idx++)
			{
				if ((slots[idx].kind != level) || (slots[idx].payload != null)) continue;
				removeAt(idx);

				evicted = true;

				break;
			}

			level++;
		}

		return evicted;
	}

	private static int findFrom(int index, int code)
	{
		for (int idx = code; idx < count; idx++)
		{
			if (!slots[idx].matchesCode(index)) continue;
			return idx;
		}

		return -1;
	}

	public static int findIndex(int mask, int excluded, int from)
	{
		for (int idx = from; idx < count; idx++)
		{
			if ((!slots[idx].matchesTarget(mask)) || ((slots[idx].flags & excluded) != 0)) continue;
			return idx;
		}

		return -1;
	}

	public static int findIndexWith(int mask, int excluded, int from, int slot, int expected)
	{
		for (int idx = from; idx < count; idx++)
		{
			if ((!slots[idx].matchesTarget(mask)) || ((slots[idx].flags & excluded) != 0) || (slots[idx].getSlot(slot) != expected)) continue;
			return idx;
		}

		return -1;
	}

	public static int findLast(int index, int mask, int excluded)
	{
		// -5, or any index past the end, means searching backward from the newest entry.
		if ((index >= count) || (index == -5))
		{
			index = count - 1;
		}

		for (int idx = index; idx >= 0; idx--)
		{
			if ((!slots[idx].matchesTarget(mask)) || ((slots[idx].flags & excluded) != 0)) continue;
			return idx;
		}

		return -1;
	}

	public static int findOwned(int kind, int target)
	{
		return findIndexWith(1088, 2048, kind, 0, target);
	}

	public static int findFirstFlag(int kind, int target)
	{
		return findIndexWith(1024, 2048, kind, 0, target);
	}

	public static int findByCode(int kind)
	{
		return findIndex(3072, 0, kind);
	}

	public static int findAt(int kind)
	{
		return findIndexWith(4096, 0, 0, 0, kind);
	}

	public static boolean hasPending()
	{
		if (findIndex(448, 0, 0) != -1)
		{
			return true;
		}

		return false;
	}

	public static boolean noneQueued()
	{
		if (findIndex(384, 0, 0) == -1)
		{
			return true;
		}

		return false;
	}

	/**
	 * Backward search for the newest entry that refers to target. Paired (0x100) entries match on
	 * slot 0 or 1, single (0x200) entries only on slot 0. An index of -5 starts at the end.
	 */
	private static int findPartner(int index, int target, int excluded)
	{
		if (index == -5) index = count;

		while (index > -1)
		{
			int found = findLast(index, 0x80 | excluded, 0);

			index = found - 1;

			if (found != -1)
			{
				if ((slots[found].flags & 0x100) != 0)
				{
					if ((target == slots[found].getSlot(0)) || (target == slots[found].getSlot(1)))
					{
						return found;
					}
				}
				else if (((slots[found].flags & 0x200) != 0) &&
					(target == slots[found].getSlot(0)))
				{
					return found;
				}
			}
		}

		return -1;
	}

	/**
	 * Forward counterpart of findPartner, returning the oldest match at or after index.
	 */
	public static final int findPartnerFrom(int index, int target, int excluded)
	{
		if (index == -5) index = count;

		while (index > -1)
		{
			int found = findIndex(0x80 | excluded, 0, index);

			if (found == -1)
			{
				break;
			}

			index = found + 1;

			if (found != -1)
			{
				if ((slots[found].flags & 0x100) != 0)
				{
					if ((target == slots[found].getSlot(0)) || (target == slots[found].getSlot(1)))
					{
						return found;
					}
				}
				else if (((slots[found].flags & 0x200) != 0) &&
					(target == slots[found].getSlot(0)))
				{
					return found;
				}
			}
		}

		return -1;
	}

	/**
	 * Returns the other side of a pair. Given slots (3, 5) and target 3 it returns 5, and for any
	 * other target it returns slot 0. Index -1 gives -1.
	 */
	private static int getPartner(int index, int target)
	{
		if (index != -1)
		{
			int first = slots[index].getSlot(0);

			if (first == target)
			{
				return slots[index].getSlot(1);
			}
			return first;
		}

		return -1;
	}

	public static final int getTarget(int index)
	{
		return slots[index].getSlot(1);
	}

	public static int findNextReady()
	{
		return countMatchingFrom(1024, 2112, 0);
	}

	public static int findNextOwned()
	{
		return countMatchingFrom(1024, 2048, 0);
	}

	/**
	 * Builds a bitmask from slot 0 of every 1024 entry not flagged 2048. For slot values 1 and 3
	 * the result is 0b1010 = 10. Values must be 0 to 31, because Java masks the shift count.
	 */
	public static final int collectBits()
	{
		int index = 0;
		int bits = 0;

		while (index > -1)
		{
			index = findIndex(1024, 2048, index);

			if (index == -1)
			{
				break;
			}

			bits |= 1 << slots[index].getSlot(0);

			index++;
		}

		return bits;
	}

	/**
	 * Counts the 640 entries from the first 384 entry onward, with that entry included if it
	 * matches.
	 */
	public static int countAfter()
	{
		int found = findFrom(384, 0);

		if (found != -1)
		{
			return countMatching(640, found);
		}

		return 0;
	}

	public static final int getCurrentKind()
	{
		if (current == null)
		{
			return -1;
		}

		return current.getSlot(0);
	}

	public static final int getCurrentTarget()
	{
		if (current == null)
		{
			return -1;
		}

		return current.getSlot(2);
	}

	/**
	 * Returns a copy, whereas peekCurrent hands out the live entry.
	 */
	public static final QueueEntry getCurrent()
	{
		if (current != null)
		{
			return current.copy();
		}

		return null;
	}

	public static final QueueEntry peekCurrent()
	{
		return current;
	}

	/**
	 * The event where play is now, or null before the first game.
	 */
	public static final QueueEntry currentEvent()
	{
		if (current == null)
		{
			return null;
		}

		return current.getQueue();
	}

	/**
	 * Requires a current entry. Only getActive checks for null. The event the frames hang from:
	 * the match, or the game itself in survival, which has none.
	 */
	public static final QueueEntry getPrimary()
	{
		QueueEntry match = current.childWith(1073741824);

		return match != null ? match : current;
	}

	public static final QueueEntry getSecondary()
	{
		return current.childWith(536870912);
	}

	public static final QueueEntry getActive()
	{
		if (current != null)
		{
			return current.childWith(268435456);
		}

		return null;
	}

	public static final QueueEntry getTertiary()
	{
		return current.childWith(134217728);
	}

	public static final void setCurrent(QueueEntry entry)
	{
		current = entry;
		PoolCanvas.skipRequested = false;
		// entry must not be null.
		PoolCanvas.humanPlayers = current.getSlot(1);
	}

	public static final QueueEntry createStart(int value)
	{
		QueueEntry entry = new QueueEntry(2);

		entry.flags = -2147483648;
		entry.setSlot(0, 0);
		entry.setSlot(1, 1);
		entry.setSlot(2, value);
		entry.setSlot(3, League.round());

		PoolCanvas.gameType = 0;
		PoolCanvas.humanPlayers = 1;
		PoolCanvas.playerFaces[0] = 31;

		return entry;
	}

	public static final QueueEntry createRandom(int kind, int target)
	{
		QueueEntry entry = new QueueEntry(2);
		entry.flags = -2147483648;
		entry.setSlot(0, 1);
		entry.setSlot(1, kind);
		entry.setSlot(2, target);

		PoolCanvas.gameType = 1;
		PoolCanvas.framesInMatch = 1;
		PoolCanvas.humanPlayers = kind;

		Random random = new Random();
		// nextInt() % 16 lies in -15..15, so about half the rolls take the fixed 0/1 values. Roll
		// 5 gives 11 and 5.
		int roll = (random.nextInt() % 16);

		if (roll < 0)
		{
			PoolCanvas.playerFaces[0] = 0;
			PoolCanvas.playerFaces[1] = 1;
		}
		else
		{
			PoolCanvas.playerFaces[0] = (roll * 2 + 1);
			PoolCanvas.playerFaces[1] = roll;
		}

		return entry;
	}

	public static final QueueEntry createFromWeight(int index)
	{
		QueueEntry entry = new QueueEntry(2);
		entry.flags = -2147483648;
		entry.setSlot(0, 2);
		entry.setSlot(1, 1);
		entry.setSlot(2, ChallengeData.modes[index]);
		entry.setSlot(3, index);

		PoolCanvas.playerFaces[0] = 31;
		PoolCanvas.playerFaces[1] = 0;

		return entry;
	}

	public static final QueueEntry createBlank()
	{
		QueueEntry entry = new QueueEntry(2);
		entry.flags = -2147483648;
		entry.setSlot(0, 3);
		entry.setSlot(1, 1);
		entry.setSlot(2, 122);

		PoolCanvas.playerFaces[0] = 31;
		PoolCanvas.playerFaces[1] = 0;

		return entry;
	}

	public static final QueueEntry createBy(int kind, int target, int value)
	{
		QueueEntry entry = new QueueEntry(2);
		entry.flags = 1073741824;
		entry.setSlot(0, -1);
		entry.setSlot(1, kind);
		entry.setSlot(2, target);
		entry.setSlot(3, value);
		return entry;
	}

	public static final QueueEntry createTimed(int kind)
	{
		QueueEntry entry = new QueueEntry(2);

		entry.flags = 536870912;
		entry.setSlot(1, kind);
		entry.setSlot(0, -1);

		return entry;
	}

	public static final QueueEntry createDefault()
	{
		QueueEntry entry = new QueueEntry(2);

		entry.flags = 134217728;
		entry.setSlot(0, -1);

		return entry;
	}

	public static final QueueEntry createFor(int kind)
	{
		QueueEntry entry = new QueueEntry(2);

		// Bit 28 (active child) plus bit 20.
		entry.flags = 269484032;
		entry.setSlot(0, kind);

		return entry;
	}

	public static final int getPlayer()
	{
		return current.getSlot(3);
	}

	public static final int getFirstCount()
	{
		return current.indexWith(134217728, 0);
	}

	public static final int countKindAt(int offset)
	{
		return current.indexWith(134217728, 1 + offset);
	}

	public static final int countFlagged()
	{
		return current.indexWith(536870912, 0);
	}

	public static final int countTagged()
	{
		return current.indexWith(1073741824, 0);
	}

	public static final int getActiveOwner()
	{
		if (getActive() != null)
		{
			return getActive().getSlot(0);
		}

		return 0;
	}

	public static final int countSecondary()
	{
		return current.indexWith(536870912, 1);
	}

	public static final void setTarget(int value)
	{
		QueueEntry entry = getTertiary();

		if (entry != null)
		{
			entry.setSlot(0,  value);

			if (value != -1)
			{
				entry.markChanged();
			}
		}
	}

	public static final void setValue(int offset, int value)
	{
		current.setChild(134217728, 1 + offset, value);
	}

	public static final void setSecondaryTarget(int value)
	{
		QueueEntry entry = getSecondary();

		if (entry != null)
		{
			entry.setSlot(0, value);

			if (value != -1)
			{
				entry.markChanged();
			}

			if ((PoolCanvas.scoreCounters[1].value == 0) && (value == 0) && (getCurrentKind() == 0))
			{
				PoolCanvas.playTrack(10, 0);
			}
		}
	}

	public static final void setFirstTarget(int value)
	{
		QueueEntry entry = getPrimary();

		if (entry != null)
		{
			entry.setSlot(0, value);
		}
	}

	public static boolean isHeld()
	{
		return current.hasFlag(64);
	}

	public static boolean isCharged()
	{
		return current.hasFlag(4096);
	}

	public static boolean isLocked()
	{
		return current.hasFlag(131072);
	}

	public static boolean isMarked()
	{
		return current.hasFlag(65536);
	}

	public static boolean isBlocked()
	{
		return current.hasFlag(8192);
	}

	public static boolean isStunned()
	{
		return current.hasFlag(16384);
	}

	public static boolean isSilenced()
	{
		return current.hasFlag(32768);
	}

	public static boolean isRooted()
	{
		return current.hasFlag(262144);
	}

	public static boolean isFrozen()
	{
		return current.hasFlag(134217728);
	}

	public static boolean isHidden()
	{
		return current.hasFlag(524288);
	}

	public static boolean isDisarmed()
	{
		return current.hasFlag(262144);
	}

	public static final void startTurn(int player)
	{
		QueueEntry entry = getActive();

		if (entry == null)
		{
			entry = new QueueEntry(2);
			// A new active child gets bit 28 and bit 20, the same as createFor(player).
			entry.configure(2, 269484032, player, 0, 0, 0, null);
			current.getQueue().setNext(entry);
		}
		else
		{
			entry.addFlag(1048576);
			entry.clearFlag(2097152);
			// 12582912 covers bits 22 and 23.
			entry.clearFlag(12582912);

			if (isHidden())
			{
				// XOR with 1 swaps player 0 and player 1.
				int copy = entry.getSlot(0) ^ 1;
				new StringBuffer().append("Changing player: ").append(copy).toString();
				entry.setSlot(0, copy);
			}
		}
	}

	public static final void endTurn()
	{
		QueueEntry entry = getActive();

		if (entry == null)
		{
			entry = new QueueEntry(2);
			// Bit 28 plus bit 21, the end-of-turn counterpart of startTurn.
			entry.configure(2, 270532608, 0, 0, 0, 0, null);
			current.getQueue().setNext(entry);
		}
		else
		{
			entry.addFlag(2097152);
			entry.clearFlag(1048576);
			entry.clearFlag(12582912);
		}
	}

	/**
	 * row must be 0 to 5. The -1 entries never match a valid target.
	 */
	private static boolean tableContains(int row, int value)
	{
		for (int col = 0; col < 3; col++)
		{
			if (TRIPLES[row][col] == value)
			{
				return true;
			}
		}

		return false;
	}
}
