/*
 * Records the events of one shot in a fixed array of 55 reusable entries and answers rule
 * questions about them. It also keeps a current game entry, whose chain of match, frame, lag and
 * turn events the getters and setters below read and change. addPot, addCushionHit and addContact
 * append through addEntry or pushEntry, which evict low-priority entries once the array is full.
 * addPot also walks backward through earlier 0x80 entries to flag and score the chain of hits that
 * led to the pot. initialize must run before any add, and every find or count scans only indices
 * below count.
 */
package unnamed;

import java.util.Random;

public final class EventQueue
{
	/**
	 * Allocated once by initialize; elements stay non-null because removeAt refills the vacated
	 * tail with a fresh entry.
	 */
	private static QueueEntry[] slots;
	private static QueueEntry current;
	/**
	 * Number of live entries; indices 0 to count-1 keep insertion order, oldest first, since
	 * removeAt shifts rather than swaps.
	 */
	private static int count = 0;
	private static final int CAPACITY = 55;
	/**
	 * Row p lists the up to three cushion numbers that pocketHasCushion accepts for pocket p; -1
	 * pads the rows that have only two.
	 */
	public static final int[][] POCKET_CUSHIONS = {{3, 2, 1}, {2, 1, -1}, {0, 2, 1}, {3, 4, 5}, {4, 5, -1}, {0, 4, 5}};

	public static final void initialize()
	{
		// Slots are allocated only on the first call, so later calls keep the existing entry
		// objects and just empty the queue.
		if (slots == null)
		{
			slots = new QueueEntry[CAPACITY];

			for (int slot = 0; slot < CAPACITY; slot++)
			{
				slots[slot] = new QueueEntry(1);
			}
		}

		count = 0;
	}

	public static void reset()
	{
		// Entries past count keep their old contents, but no scan reads beyond count.
		count = 0;
	}

	/**
	 * Indexes the array directly, so an index at or beyond count returns a leftover entry instead
	 * of failing.
	 */
	public static QueueEntry getEntry(int index)
	{
		return slots[index];
	}

	/**
	 * When the queue is full, this first tries to evict an entry whose priority is at most
	 * priority. If nothing can go, the new event is silently dropped.
	 */
	private static void addEntry(int flags, int first, int second, int third, int priority, Position pos)
	{
		if (count >= CAPACITY)
		{
			if (!evictOne(priority))
			{
				return;
			}
		}

		// Reuses the preallocated object at the tail through configure instead of allocating, so
		// the caller holds no reference to the stored entry.
		slots[count].configure(1, flags, first, second, third, priority, pos);
		count++;
	}

	/**
	 * Unlike addEntry, this stores the caller's object itself and uses the entry's priority as
	 * the eviction limit.
	 */
	private static void pushEntry(QueueEntry entry)
	{
		if (count >= CAPACITY)
		{
			if (!evictOne(entry.priority))
			{
				return;
			}
		}

		// Replaces the slot reference, so the caller's object itself becomes part of the queue and
		// the preallocated one there is dropped.
		slots[count] = entry;
		count++;
	}

	public static void addPot(int pocket, int target, int time, Position pos)
	{
		// A fresh entry is needed because pushEntry stores this object rather than configuring a
		// slot.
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

		entry.setPriority(2);
		entry.setX(pos.x);
		entry.setY(pos.y);
		entry.setSlot(0, target);
		entry.setSlot(1, pocket);
		entry.setSlot(2, time);

		// pocket is used as a row of POCKET_CUSHIONS, so it must be 0 to 5 here.
		if (target != 0)
		{
			// Removes each earlier 0x280 entry for this ball whose cushion (slot 1, read by
			// getTarget) is not one of the pocket's cushions; pocket 1 keeps hits on cushions 2
			// and 1 but drops one on cushion 4. Moving idx to found-1 keeps the walk valid,
			// because removeAt only shifts entries above found.
			int idx = count - 1;
			int found;

			while (idx >= 0)
			{
				found = findLastHit(idx, target, 512);

				idx = found - 1;

				if ((found != -1) && (!pocketHasCushion(pocket, getTarget(found))))
				{
					removeAt(found);
				}
			}

			idx = count - 1;

			int traced = target;
			int steps = 0;

			// Follows at most five matches back through the queue. traced may switch to the partner
			// of a paired (0x100) entry.
			while ((idx >= 0) && (steps < 5))
			{
				// A miss sets idx to -2 and ends the loop; misses count as steps too.
				found = findLastHit(idx, traced, 0);

				idx = found - 1;
				steps++;

				if (found != -1)
				{
					QueueEntry other = slots[found];

					// A 0x280 hit by the traced ball: for a nonzero ball, both entries get flag 1
					// and the older one is scored. The walk goes on only while an even older hit
					// for that ball exists.
					if ((other.flags & 0x200) != 0)
					{
						if (traced != 0)
						{
							other.addFlag(1);
							entry.addFlag(1);
							PoolCanvas.scorePot(other);
						}

						if (findLastHit(idx, traced, 0) != -1)
						{
							continue;
						}

						break;
					}

					if ((other.flags & 0x100) != 0)
					{
						int partner = getOtherBall(found, target);

						// target is nonzero in this branch, so the test turns on partner. With no
						// older hit for the pocketed ball the contact gets flag 2, otherwise flag
						// 16, and the new entry takes the same flag. The sound plays only when the
						// new entry already carried that flag from an earlier step.
						if ((partner != 0) && (target != 0))
						{
							if (findLastHit(idx, target, 0) == -1)
							{
								other.addFlag(2);

								if ((entry.flags & 0x2) != 0)
								{
									PoolCanvas.queueSound(1, 1, time);
								}

								entry.addFlag(2);
								PoolCanvas.scorePot(other);
							}
							else
							{
								other.addFlag(16);

								if ((entry.flags & 0x10) != 0)
								{
									PoolCanvas.queueSound(2, 1, time);
								}

								entry.addFlag(16);
								PoolCanvas.scorePot(other);
							}

							// Tracing moves to the partner once the traced ball has no older hits,
							// so a pot of 5 after a contact between 5 and 3 goes on tracing ball
							// 3.
							if (findLastHit(idx, traced, 0) == -1)
							{
								traced = partner;
							}

							continue;
						}
						else
						{
							// With partner 0, the newest older 0x80 entry involving ball 0 has its
							// target field cleared. It then gets flag 4 if it is a 0x200 entry, or
							// flag 8 if it is a 0x100 entry, the new entry gets the same flag, the
							// older one is scored, and the walk ends either way.
							found = findLastHit(idx, 0, 0);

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

		// The pot is scored even when pushEntry drops it because a full queue had nothing it could
		// evict.
		pushEntry(entry);
		PoolCanvas.scorePot(entry);
	}

	/**
	 * 640 is 0x280, the single-ball pattern that findLastHit matches on slot 0; priority 1 lets
	 * these go before priority-2 entries when the queue fills.
	 */
	public static void addCushionHit(int cushion, int target, int time, Position pos)
	{
		// The ball comes first here: slot 0 is the ball, slot 1 the cushion.
		addEntry(640, target, cushion, time, 1, pos);
	}

	public static void addContact(int ball, int other, int time, Position pos)
	{
		int flagBits = 0;
		int priority = 2;

		// Once any 384-type entry is queued, a new one gets priority 0 and can only evict priority-0
		// entries when the queue is full.
		if (countMatchingFrom(384, 0, 0) > 0)
		{
			priority = 0;
		}
		else
		{
			// The ball tested against targetMask is ball, or other when ball is 0. A contact of 0
			// with 5 while bit 5 is clear gives flags 0x1C0, which hasWrongFirstHit reports, and
			// only the first 0x180 entry in the queue can get flag 64.
			int hit = ball;

			if (ball == 0)
			{
				hit = other;
			}

			if ((PoolCanvas.targetMask & 1 << hit) == 0)
			{
				flagBits = 64;
			}
		}

		addEntry(0x180 | flagBits, ball, other, time, priority, pos);
	}

	/**
	 * Counts entries from index from up to count for which matchesCode(code) holds.
	 */
	private static int countMatching(int code, int from)
	{
		int matches = 0;

		for (int idx = from; idx < count; idx++)
		{
			if (!slots[idx].matchesCode(code)) continue;
			matches++;
		}
		return matches;
	}

	/**
	 * Uses the same mask and excluded test as findIndex, but counts matches instead of stopping at
	 * the first.
	 */
	private static int countMatchingFrom(int mask, int excluded, int from)
	{
		int matches = 0;

		for (int idx = from; idx < count; idx++)
		{
			if ((!slots[idx].hasAllBits(mask)) || ((slots[idx].flags & excluded) != 0)) continue;
			matches++;
		}
		return matches;
	}

	/**
	 * Shifts later entries down one place, then puts a fresh entry in the freed tail slot so that
	 * addEntry can configure it later.
	 */
	private static void removeAt(int index)
	{
		for (int idx = index; idx < count - 1; idx++)
		{
			slots[idx] = slots[idx + 1];
		}

		slots[(count - 1)] = new QueueEntry(1);

		count -= 1;
	}

	// Removes the first entry without payload, trying the lowest priorities first.
	private static boolean evictOne(int limit)
	{
		boolean evicted = false;
		int level = 0;

		while ((!evicted) && (level <= limit))
		{
			// The scan stops before count-1, so the newest entry is never removed, and entries
			// with a payload are skipped. The level rises from 0 to limit: with limit 1,
			// priority-0 entries are tried first, then priority-1 entries, and priority-2 entries
			// stay.
			for (int idx = 0; idx < count - 1; idx++)
			{
				if ((slots[idx].priority != level) || (slots[idx].payload != null)) continue;
				removeAt(idx);

				evicted = true;

				break;
			}

			level++;
		}

		return evicted;
	}

	private static int findFrom(int code, int from)
	{
		for (int idx = from; idx < count; idx++)
		{
			if (!slots[idx].matchesCode(code)) continue;
			return idx;
		}

		return -1;
	}

	/**
	 * Returns the oldest index at or after from whose flags hold every bit of mask and none of
	 * excluded, or -1.
	 */
	public static int findIndex(int mask, int excluded, int from)
	{
		for (int idx = from; idx < count; idx++)
		{
			if ((!slots[idx].hasAllBits(mask)) || ((slots[idx].flags & excluded) != 0)) continue;
			return idx;
		}

		return -1;
	}

	/**
	 * Adds a third test to findIndex: slot number slot must equal expected.
	 */
	public static int findIndexWith(int mask, int excluded, int from, int slot, int expected)
	{
		for (int idx = from; idx < count; idx++)
		{
			if ((!slots[idx].hasAllBits(mask)) || ((slots[idx].flags & excluded) != 0) || (slots[idx].getSlot(slot) != expected)) continue;
			return idx;
		}

		return -1;
	}

	public static int findLast(int index, int mask, int excluded)
	{
		// -5, or any index at or beyond count, starts the backward scan at the newest entry.
		if ((index >= count) || (index == -5))
		{
			index = count - 1;
		}

		for (int idx = index; idx >= 0; idx--)
		{
			if ((!slots[idx].hasAllBits(mask)) || ((slots[idx].flags & excluded) != 0)) continue;
			return idx;
		}

		return -1;
	}

	/**
	 * 1088 is 1024|64, a pot that addPot flagged 64 for a ball outside targetMask; entries with
	 * 2048 are skipped.
	 */
	public static int findNonTargetPot(int from, int target)
	{
		return findIndexWith(1088, 2048, from, 0, target);
	}

	public static int findPot(int from, int target)
	{
		return findIndexWith(1024, 2048, from, 0, target);
	}

	/**
	 * 3072 requires both 2048 and 1024 to be set.
	 */
	public static int findByCode(int from)
	{
		return findIndex(3072, 0, from);
	}

	public static int findAt(int value)
	{
		return findIndexWith(4096, 0, 0, 0, value);
	}

	public static boolean hasWrongFirstHit()
	{
		// 448 is 0x1C0, a 0x180 contact that addContact flagged 64.
		if (findIndex(448, 0, 0) != -1)
		{
			return true;
		}

		return false;
	}

	public static boolean hasNoContact()
	{
		if (findIndex(384, 0, 0) == -1)
		{
			return true;
		}

		return false;
	}

	private static int findLastHit(int index, int target, int required)
	{
		// -5 searches from the newest entry, and -1 or lower returns -1 at once. A 0x100 entry
		// matches target in slot 0 or 1, a 0x200 entry only in slot 0.
		if (index == -5) index = count;

		while (index > -1)
		{
			int found = findLast(index, 0x80 | required, 0);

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
	 * Forward counterpart of findLastHit, returning the oldest match at or after index.
	 */
	public static final int findFirstHit(int index, int target, int required)
	{
		if (index == -5) index = count;

		while (index > -1)
		{
			int found = findIndex(0x80 | required, 0, index);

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
	 * Returns the other ball of a pair. Given slots (3, 5) and target 3 it returns 5, and for any
	 * other target it returns slot 0. Index -1 gives -1.
	 */
	private static int getOtherBall(int index, int target)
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

	public static int countTargetPots()
	{
		// 2112 is 2048|64, so unlike countPots this leaves out pots flagged 64.
		return countMatchingFrom(1024, 2112, 0);
	}

	public static int countPots()
	{
		return countMatchingFrom(1024, 2048, 0);
	}

	public static final int getPottedMask()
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

			// Sets bit n for each pot entry whose slot 0 is n; pots of balls 3 and 8 give 0x108.
			bits |= 1 << slots[index].getSlot(0);

			index++;
		}

		return bits;
	}

	public static int countCushionHits()
	{
		// Counts the entries matching 640 from the first entry matching 384 onward; if there is
		// none, the result is 0.
		int found = findFrom(384, 0);

		if (found != -1)
		{
			return countMatching(640, found);
		}

		return 0;
	}

	public static final int getGameType()
	{
		if (current == null)
		{
			return -1;
		}

		// Slot 0 is set to 0 by createLeagueGame, 1 by createQuickGame, 2 by createChallenge and 3
		// by createSurvival.
		return current.getSlot(0);
	}

	public static final int getGameMode()
	{
		if (current == null)
		{
			return -1;
		}

		return current.getSlot(2);
	}

	public static final QueueEntry getCurrent()
	{
		if (current != null)
		{
			// Returns current.copy() rather than current itself; peekCurrent hands out the shared
			// object, so writes through it change the game state.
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

		return current.getPlayingEvent();
	}

	/**
	 * Requires a current entry. Only getTurn checks for null. The event the frames hang from:
	 * the match, or the game itself in survival, which has none.
	 */
	public static final QueueEntry getMatch()
	{
		QueueEntry match = current.eventWith(1073741824);

		return match != null ? match : current;
	}

	public static final QueueEntry getFrame()
	{
		return current.eventWith(536870912);
	}

	public static final QueueEntry getTurn()
	{
		if (current != null)
		{
			return current.eventWith(268435456);
		}

		return null;
	}

	public static final QueueEntry getLag()
	{
		return current.eventWith(134217728);
	}

	public static final void setCurrent(QueueEntry entry)
	{
		// entry must be non-null, because its slot 1 is read at once for the human player count.
		current = entry;
		PoolCanvas.skipRequested = false;
		PoolCanvas.humanPlayers = current.getSlot(1);
	}

	public static final QueueEntry createLeagueGame(int mode)
	{
		QueueEntry entry = new QueueEntry(2);

		// -2147483648 is bit 31 alone, which all four game constructors give the root entry.
		entry.flags = -2147483648;
		entry.setSlot(0, 0);
		entry.setSlot(1, 1);
		entry.setSlot(2, mode);
		entry.setSlot(3, League.round());

		PoolCanvas.gameType = 0;
		PoolCanvas.humanPlayers = 1;
		PoolCanvas.playerFaces[0] = 31;

		return entry;
	}

	public static final QueueEntry createQuickGame(int players, int mode)
	{
		QueueEntry entry = new QueueEntry(2);
		entry.flags = -2147483648;
		entry.setSlot(0, 1);
		entry.setSlot(1, players);
		entry.setSlot(2, mode);

		PoolCanvas.gameType = 1;
		PoolCanvas.framesInMatch = 1;
		PoolCanvas.humanPlayers = players;

		Random random = new Random();
		// nextInt() % 16 lies between -15 and 15. A negative roll gives faces 0 and 1, and roll 5
		// gives faces 11 and 5.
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

	public static final QueueEntry createChallenge(int index)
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

	public static final QueueEntry createSurvival()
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

	public static final QueueEntry createMatch(int player0, int player1, int frames)
	{
		QueueEntry entry = new QueueEntry(2);
		// Bit 30 is the bit getMatch looks for; slot 0 starts at -1 and stays there until
		// setMatchWinner writes a player.
		entry.flags = 1073741824;
		entry.setSlot(0, -1);
		entry.setSlot(1, player0);
		entry.setSlot(2, player1);
		entry.setSlot(3, frames);
		return entry;
	}

	public static final QueueEntry createFrame(int breaker)
	{
		QueueEntry entry = new QueueEntry(2);

		entry.flags = 536870912;
		entry.setSlot(1, breaker);
		entry.setSlot(0, -1);

		return entry;
	}

	public static final QueueEntry createLag()
	{
		QueueEntry entry = new QueueEntry(2);

		entry.flags = 134217728;
		entry.setSlot(0, -1);

		return entry;
	}

	public static final QueueEntry createTurn(int player)
	{
		QueueEntry entry = new QueueEntry(2);

		// Bit 28 (turn) plus bit 20.
		entry.flags = 269484032;
		entry.setSlot(0, player);

		return entry;
	}

	public static final int getChallengeIndex()
	{
		return current.getSlot(3);
	}

	public static final int getLagWinner()
	{
		return current.slotOf(134217728, 0);
	}

	public static final int getLagDistance(int player)
	{
		// Slot 0 holds the lag winner, so player 0's distance is in slot 1 and player 1's in slot
		// 2.
		return current.slotOf(134217728, 1 + player);
	}

	public static final int getFrameWinner()
	{
		return current.slotOf(536870912, 0);
	}

	public static final int getMatchWinner()
	{
		return current.slotOf(1073741824, 0);
	}

	public static final int getTurnPlayer()
	{
		if (getTurn() != null)
		{
			return getTurn().getSlot(0);
		}

		return 0;
	}

	public static final int getFrameBreaker()
	{
		return current.slotOf(536870912, 1);
	}

	public static final void setLagWinner(int player)
	{
		QueueEntry entry = getLag();

		if (entry != null)
		{
			entry.setSlot(0, player);

			// Passing -1 clears the winner without calling markDecided.
			if (player != -1)
			{
				entry.markDecided();
			}
		}
	}

	public static final void setLagDistance(int player, int distance)
	{
		current.setSlotOf(134217728, 1 + player, distance);
	}

	public static final void setFrameWinner(int player)
	{
		QueueEntry entry = getFrame();

		if (entry != null)
		{
			entry.setSlot(0, player);

			if (player != -1)
			{
				entry.markDecided();
			}

			// Track 10 plays only when score counter 1 is zero, player 0 wins the frame and the
			// game type is 0.
			if ((PoolCanvas.scoreCounters[1].value == 0) && (player == 0) && (getGameType() == 0))
			{
				PoolCanvas.playTrack(10, 0);
			}
		}
	}

	public static final void setMatchWinner(int player)
	{
		QueueEntry entry = getMatch();

		if (entry != null)
		{
			entry.setSlot(0, player);
		}
	}

	public static boolean isFoul()
	{
		return current.hasFlag(64);
	}

	public static boolean isPushOut()
	{
		return current.hasFlag(4096);
	}

	public static boolean isCuePotted()
	{
		return current.hasFlag(131072);
	}

	public static boolean isBlackPotted()
	{
		return current.hasFlag(65536);
	}

	public static boolean isNinePotted()
	{
		return current.hasFlag(8192);
	}

	public static boolean isNoCushion()
	{
		return current.hasFlag(16384);
	}

	public static boolean isFirstHitFoul()
	{
		return current.hasFlag(32768);
	}

	/**
	 * isBreak and isOpeningShot test the same bit, 262144.
	 */
	public static boolean isBreak()
	{
		return current.hasFlag(262144);
	}

	public static boolean isLag()
	{
		return current.hasFlag(134217728);
	}

	public static boolean isTurnPassed()
	{
		// Reads bit 19 of the game entry, not of the turn entry; startTurn relies on it to swap
		// players.
		return current.hasFlag(524288);
	}

	public static boolean isOpeningShot()
	{
		return current.hasFlag(262144);
	}

	public static final void startTurn(int player)
	{
		QueueEntry entry = getTurn();

		if (entry == null)
		{
			entry = new QueueEntry(2);
			// A new turn gets bit 28 and bit 20, the same as createTurn(player).
			entry.configure(2, 269484032, player, 0, 0, 0, null);
			// The new turn is linked after the event now in play, so current must be set.
			current.getPlayingEvent().setNext(entry);
		}
		else
		{
			// Sets bit 20, clears bit 21 set by endTurn, and clears bits 22 and 23 (12582912).
			// When the pass bit is set, slot 0 toggles between 0 and 1.
			entry.addFlag(1048576);
			entry.clearFlag(2097152);
			entry.clearFlag(12582912);

			if (isTurnPassed())
			{
				entry.setSlot(0, entry.getSlot(0) ^ 1);
			}
		}
	}

	public static final void endTurn()
	{
		QueueEntry entry = getTurn();

		if (entry == null)
		{
			entry = new QueueEntry(2);
			// 270532608 is bit 28 plus bit 21, the bit startTurn clears, with player 0 in slot 0.
			entry.configure(2, 270532608, 0, 0, 0, 0, null);
			current.getPlayingEvent().setNext(entry);
		}
		else
		{
			entry.addFlag(2097152);
			entry.clearFlag(1048576);
			entry.clearFlag(12582912);
		}
	}

	/**
	 * pocket must be 0 to 5. The -1 entries never match a valid cushion.
	 */
	private static boolean pocketHasCushion(int pocket, int cushion)
	{
		for (int col = 0; col < 3; col++)
		{
			if (POCKET_CUSHIONS[pocket][col] == cushion)
			{
				return true;
			}
		}

		return false;
	}
}
