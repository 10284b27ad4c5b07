package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import org.junit.Before;
import org.junit.Test;

/**
 * The shot log the rule judges read, and the chain of game events PoolCanvas.updateEvent runs.
 */
public class EventQueueTest {
	private static final Position AT = new Position(0, 0, 0);

	@Before
	public void setUp() {
		EventQueue.initialize();
		PoolCanvas.targetMask = 0xfe;
		PoolCanvas.scoreCounters = new Counter[] { new Counter(5, true), new Counter(5, true) };
	}

	@Test
	public void potAfterLegalContactAndCushion() {
		EventQueue.addSpecialEvent(0, 3, 100, AT);
		EventQueue.addEvent(1, 3, 200, AT);
		EventQueue.buildAction(0, 3, 300, AT);
		assertFalse(EventQueue.hasPending());
		assertFalse(EventQueue.noneQueued());
		assertEquals(1, EventQueue.countAfter());
		assertEquals(1 << 3, EventQueue.collectBits());
		assertEquals(1, EventQueue.findNextOwned());
		assertEquals(1, EventQueue.findNextReady());
		assertEquals(-1, EventQueue.findOwned(0, 3));
		int pot = EventQueue.findFirstFlag(0, 3);
		assertEquals(300, EventQueue.getSlot(pot).getTime());
		// cushion 1 counts for pocket 0 (TRIPLES[0]): pot and cushion hit get bit 1
		assertTrue(EventQueue.getSlot(pot).isLongPot());
		assertTrue(EventQueue.getSlot(1).isLongPot());
		assertEquals(3, EventQueue.getSlot(EventQueue.findPartnerFrom(0, 0, 256)).getBall());
	}

	@Test
	public void cushionOfAnotherPocketIsDropped() {
		EventQueue.addSpecialEvent(0, 3, 100, AT);
		EventQueue.addEvent(4, 3, 200, AT);
		EventQueue.buildAction(0, 3, 300, AT);
		assertEquals(0, EventQueue.countAfter());
		assertFalse(EventQueue.getSlot(EventQueue.findFirstFlag(0, 3)).isLongPot());
	}

	@Test
	public void wrongFirstHitAndIllegalPot() {
		assertTrue(EventQueue.noneQueued());
		assertFalse(EventQueue.hasPending());
		EventQueue.addSpecialEvent(0, 9, 100, AT);
		EventQueue.addSpecialEvent(9, 3, 150, AT);
		assertTrue(EventQueue.hasPending());
		assertEquals(0, EventQueue.findIndex(448, 0, 0));
		EventQueue.buildAction(2, 9, 300, AT);
		assertEquals(2, EventQueue.findOwned(0, 9));
		assertEquals(1, EventQueue.findNextOwned());
		assertEquals(0, EventQueue.findNextReady());
		assertEquals(0, EventQueue.countAfter());
	}

	@Test
	public void gameChainPlaysAtTheDeepestOpenEvent() {
		EventQueue.setCurrent(EventQueue.createRandom(1, 124));
		QueueEntry game = EventQueue.peekCurrent();
		assertEquals(1, EventQueue.getCurrentKind());
		assertEquals(124, EventQueue.getCurrentTarget());
		assertEquals(1, PoolCanvas.humanPlayers);
		assertSame(game, game.getQueue());
		assertNull(EventQueue.getActive());
		game.setNext(EventQueue.createBy(0, 1, 1));
		game.nextPhase();
		QueueEntry match = EventQueue.getPrimary();
		assertSame(match, game.getQueue());
		assertEquals(-1, EventQueue.countTagged());
		// the lag: its turn is pushed below it
		match.setNext(EventQueue.createDefault());
		match.nextPhase();
		QueueEntry lag = EventQueue.getTertiary();
		EventQueue.startTurn(0);
		lag.nextPhase();
		assertSame(EventQueue.getActive(), game.getQueue());
		assertTrue(EventQueue.isFrozen());
		EventQueue.setValue(0, 900);
		EventQueue.setValue(1, 400);
		assertEquals(400, EventQueue.countKindAt(1));
		EventQueue.setTarget(1);
		assertSame(lag, game.getQueue());
		// the frame replaces the lag; its breaker is the lag's winner
		match.setNext(EventQueue.createTimed(EventQueue.getFirstCount()));
		assertFalse(EventQueue.isFrozen());
		QueueEntry frame = EventQueue.getSecondary();
		frame.setNext(EventQueue.createFor(EventQueue.countSecondary()));
		EventQueue.getActive().addFlag(262144);
		frame.nextPhase();
		QueueEntry turn = EventQueue.getActive();
		assertTrue(EventQueue.isRooted());
		assertEquals(1, EventQueue.getActiveOwner());
		// aim, shot, and the turn passes
		turn.nextPhase();
		turn.finish();
		EventQueue.endTurn();
		assertTrue((turn.flags & 0x200000) != 0);
		assertFalse(turn.isStarted());
		turn.finish();
		turn.addFlag(524288);
		EventQueue.startTurn(EventQueue.getActiveOwner());
		assertEquals(0, EventQueue.getActiveOwner());
		assertFalse(turn.isEnding());
		// a decided frame takes play back, and once closed the match reads it
		EventQueue.setSecondaryTarget(1);
		assertSame(frame, game.getQueue());
		assertEquals(1, EventQueue.countFlagged());
		frame.close();
		assertSame(match, game.getQueue());
		assertEquals(1, EventQueue.countSecondary());
		EventQueue.setFirstTarget(0);
		match.finish();
		match.close();
		assertSame(game, game.getQueue());
		assertEquals(0, EventQueue.countTagged());
	}

	@Test
	public void doneAndLocksStayApartFromRuleBits() {
		QueueEntry e = EventQueue.createFor(0);
		e.setDone(32);
		e.lock(24576);
		assertEquals(269484032, e.flags);
		e.addFlag(8192);
		e.clearFlag(8192);
		assertTrue(e.isLocked(8192));
		e.unlock(8192);
		assertTrue(e.isLocked(16384));
		assertTrue(e.isDone(32));
		e.nextPhase();
		assertFalse(e.isDone(32));
		e.finish();
		e.setDone(16);
		e.finish();
		assertTrue(e.isDone(16));
	}

	/** Black potted on a UK break: only the foul bits go, not the shot event's type and phase. */
	@Test
	public void ukBreakBlackKeepsTheShotEvent() throws Exception {
		PoolCanvas.ballsC = new Ball[17];
		for (int i = 0; i < 17; i++) {
			PoolCanvas.ballsC[i] = new Ball(0);
		}
		PoolCanvas.ballsC[8].state = 6;
		PoolCanvas.ballCount = 16;
		PoolCanvas.gameMode = 124;
		PoolCanvas.targetMask = 1610678014;
		EventQueue.setCurrent(EventQueue.createRandom(1, 124));
		EventQueue.peekCurrent().setNext(EventQueue.createFor(0));
		EventQueue.getActive().addFlag(262144);
		EventQueue.addSpecialEvent(0, 1, 10, AT);
		EventQueue.buildAction(0, 8, 30, AT);
		Method judge = PoolCanvas.class.getDeclaredMethod("judgeUkEightBall");
		judge.setAccessible(true);
		judge.invoke(null);
		assertNotNull(EventQueue.getActive());
		assertTrue(EventQueue.isMarked());
		assertFalse(EventQueue.isHeld());
		assertFalse(EventQueue.isHidden());
	}

	/**
	 * A re-rack sets up a frame in place of the running one: it racks before any turn, in survival
	 * (frames hung from the game) too.
	 */
	@Test
	public void reRackPlaysTheNewFrameFromItsStart() {
		EventQueue.setCurrent(EventQueue.createBlank());
		QueueEntry game = EventQueue.peekCurrent();
		game.setNext(EventQueue.createTimed(0));
		game.nextPhase();
		EventQueue.getSecondary().setNext(EventQueue.createFor(0));
		EventQueue.getSecondary().nextPhase();
		EventQueue.getActive().finish();
		// processShotResult's re-rack (UK break, black potted), then handleShotEvent's next turn
		EventQueue.getPrimary().setNext(EventQueue.createTimed(0));
		QueueEntry frame = EventQueue.getSecondary();
		EventQueue.startTurn(EventQueue.getActiveOwner());
		assertSame(frame, game.getQueue());
	}
}
