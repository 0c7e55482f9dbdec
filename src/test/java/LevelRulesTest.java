import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The level's rules on laid-out boards, played with keys in the running game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelRulesTest {

	/**
	 * Refetched before each test, since a restart or the next level puts a new Level in the game.
	 */
	private static Level level;

	@BeforeClass
	public static void start() throws Exception {
		GameHarness.start();
		GameHarness.toMainMenu();
		// every hint already shown, so no popup interrupts the rules
		Arrays.fill(Level.hintShown, true);
		// With the tutorial also marked done, toLevel lands straight on a playable board.
		Level.tutorialDone = true;
		GameHarness.toLevel();
	}

	@Before
	public void idle() throws Exception {
		level = GameHarness.level();
		GameHarness.settleLevel();
	}

	@Test
	public void runsAreFoundInRowsAndColumnsButSpecialTilesNeverMatch() throws Exception {
		// a row of four, a column of three, and three row tiles in a line
		lay(0, 5, 1, 5, 2, 5, 3, 5, 23, 4, 31, 4, 39, 4, 48, 6, 49, 6, 50, 6);
		// findMatches fills these vectors and returns how many groups it found; cells 48-50 carry
		// type 6, a special tile, so they make no third group.
		Vector[] groups = (Vector[]) GameHarness.get(level, "matchGroups");
		assertEquals(2, call("findMatches", board(), groups));
		// The row of four is expected first and the column of three second.
		assertEquals(4, groups[0].size());
		assertEquals(3, groups[1].size());
	}

	@Test
	public void aSwapClearsItsRunAndTheFallingTilesCascade() throws Exception {
		// swapping cells 50 and 42 lines up row 6; the fall then lines up 41-43
		lay(48, 5, 49, 5, 42, 5, 33, 4, 34, 4, 43, 4);
		GameHarness.tap(50);
		GameHarness.tap(42);
		waitIdle();
		for (int cell : new int[] { 48, 49, 50, 41, 42, 43 }) {
			assertEquals("cell " + cell, 2, level.cellStates[cell]);
		}
		// Passing null for the groups only counts; after the cascade no run may be left.
		assertEquals(0, call("findMatches", board(), null));
	}

	@Test
	public void aRunOfFourLeavesASpecialTileInItsPlace() throws Exception {
		// swapping cells 50 and 42 lines up four in row 6
		lay(48, 5, 49, 5, 51, 5, 42, 5);
		GameHarness.tap(50);
		GameHarness.tap(42);
		waitIdle();
		// Tiles may have moved since the last sync, so the board is rebuilt from them before it is
		// read.
		call("syncBoard");
		int specials = 0;
		for (int cell = 48; cell <= 51; cell++) {
			// Types 6 and up are the special tiles lay uses; exactly one of the four cells must
			// hold one.
			specials += board()[cell] >= 6 ? 1 : 0;
		}
		assertEquals(1, specials);
	}

	@Test
	public void aSwapThatMakesNothingSwapsBack() throws Exception {
		// With the base pattern only, swapping cells 0 and 1 makes no run, so the board must come
		// back unchanged.
		lay();
		int[] before = board().clone();
		GameHarness.tap(0);
		GameHarness.tap(1);
		waitIdle();
		call("syncBoard");
		assertTrue(Arrays.equals(before, board()));
		assertEquals(0, count(1) + count(2));
	}

	@Test
	public void eachSpecialTileSetsOffItsCells() throws Exception {
		// row, column, 3x3 area, itself and one random cell
		int[] cleared = { 8, 7, 9, 2 };
		for (int type = 0; type < 4; type++) {
			// Cell 19 is row 2, column 3, far enough from the edges for the whole 3x3 area.
			lay(19, 6 + type);
			GameHarness.tap(19);
			// Counted right after the tap, while the set-off cells are still marked and before the
			// level moves on.
			assertEquals(cleared[type], count(1));
			assertEquals(1, level.cellStates[19]);
			waitIdle();
		}
		// time: 20 s more, up to the limit
		lay(19, 10);
		// 5000 ms plus 20 s gives 25000 ms, which is under the limit, so no capping shows.
		setTimeLeft(5000);
		GameHarness.tap(19);
		assertEquals(25000, GameHarness.get(level, "timeLeft"));
		waitIdle();
		// shuffle: the tiles are mixed for a second, then the shuffle tile is set off
		lay(19, 11);
		int[] sorted = board().clone();
		Arrays.sort(sorted);
		GameHarness.tap(19);
		// The tap puts the level in state 14; one update of 1000 ms then runs the whole mixing
		// second.
		assertEquals(14, GameHarness.get(level, "state"));
		// Held under the game lock so the game loop can't update the level at the same time.
		synchronized (GameHarness.game) {
			level.update(1000);
		}
		int[] shuffled = board().clone();
		Arrays.sort(shuffled);
		// Sorted copies compare the tiles as multisets: the shuffle only moves tiles and never
		// changes their types.
		assertTrue(Arrays.equals(sorted, shuffled));
		assertEquals(1, count(1));
		waitIdle();
	}

	@Test
	public void aBoardWithNoMoveIsDealtAgainWithoutAReadyMatch() throws Exception {
		lay();
		Vector pairs = (Vector) GameHarness.get(level, "matchPairs");
		// findSwap fills matchPairs with the possible moves, and the base pattern has none.
		call("findSwap", board(), pairs);
		assertEquals(0, pairs.size());
		// The level gets up to ten frames to notice and enter state 7.
		for (int i = 0; i < 10 && (Integer) GameHarness.get(level, "state") != 7; i++) {
			GameHarness.playFrames(1);
		}
		assertEquals(7, GameHarness.get(level, "state"));
		// with six types this seed first deals a board with no ready match and no move either
		java.lang.reflect.Field types = Level.class.getDeclaredField("typeCount");
		types.setAccessible(true);
		types.setInt(level, 6);
		java.lang.reflect.Field seed = GfxUtil.class.getDeclaredField("seed");
		seed.setAccessible(true);
		seed.setLong(null, 13069);
		// A daemon thread joined for at most 10 s turns an endless redeal into a failure rather
		// than a hang, and can't keep the JVM alive.
		Thread deal = new Thread(() -> level.update(700));
		deal.setDaemon(true);
		// The lock is held through the join so the game loop can't step the level during the deal.
		synchronized (GameHarness.game) {
			deal.start();
			deal.join(10000);
		}
		// Four types are restored before the assertion, so a failed deal doesn't leave six for
		// later tests.
		types.setInt(level, 4);
		assertFalse("the deal never ends", deal.isAlive());
		waitIdle();
		assertEquals(0, call("findMatches", board(), null));
		// The new deal has no ready run but exactly two possible swaps.
		assertEquals(2, pairs.size());
	}

	@Test
	public void z_theRatingAndGoalLineFollowTheTimeLeft() throws Exception {
		int goal = (Integer) GameHarness.get(level, "goalTime");
		for (int rating = 1; rating <= 2; rating++) {
			// One second short of the goal time rates 1; five seconds over rates 2 and shows the
			// goal line.
			setTimeLeft(rating == 1 ? goal - 1000 : goal + 5000);
			GameHarness.toResult();
			assertEquals(rating, level.getStarRating());
			ListMenu text = (ListMenu) GameHarness.get(GameHarness.get(level, "popup"), "form");
			assertEquals(rating == 2, GameHarness.menuLabel(text, 0).indexOf("Goal reached!") >= 0);
			// on through the score table and the map to the next level
			GameHarness.press(GameHarness.FIRE);
			GameHarness.reach(25);
			GameHarness.press(GameHarness.SOFT_RIGHT);
			GameHarness.reach(29);
			GameHarness.mapIdle();
			GameHarness.press(GameHarness.FIRE);
			GameHarness.reach(24);
			// The next level is a new Level, so the field is refetched for the next round.
			level = GameHarness.level();
			GameHarness.settleLevel();
		}
	}

	/** Base pattern (2 * row + col) % 4 has no run and no move; then cell, type pairs. */
	private static void lay(int... cellTypes) throws Exception {
		synchronized (GameHarness.game) {
			for (Actor actor : (Actor[]) GameHarness.get(level, "tiles")) {
				if (actor.active) {
					// Rows cycle through types 0-3 and columns alternate two types, so no three
					// line up; laid types 4 and 5 can only match each other.
					actor.frame = (2 * (actor.index / 8) + actor.index % 8) % 4;
					for (int i = 0; i < cellTypes.length; i += 2) {
						if (cellTypes[i] == actor.index) {
							actor.frame = cellTypes[i + 1];
						}
					}
				}
			}
			call("syncBoard");
			// Cleared after the sync so that states left by an earlier test don't count.
			Arrays.fill(level.cellStates, 0);
		}
	}

	private static void waitIdle() throws Exception {
		// State 2 is where the level waits for input; 200 frames bound the wait.
		for (int i = 0; i < 200 && (Integer) GameHarness.get(level, "state") != 2; i++) {
			GameHarness.playFrames(1);
		}
		assertEquals(2, GameHarness.get(level, "state"));
	}

	private static void setTimeLeft(int ms) throws Exception {
		java.lang.reflect.Field f = Level.class.getDeclaredField("timeLeft");
		f.setAccessible(true);
		f.setInt(level, ms);
	}

	private static int[] board() throws Exception {
		return (int[]) GameHarness.get(level, "board");
	}

	private static int count(int cellState) {
		int n = 0;
		for (int s : level.cellStates) {
			n += s == cellState ? 1 : 0;
		}
		return n;
	}

	/**
	 * Takes the first declared method with the name, so overloads aren't told apart; any result
	 * that isn't an Integer gives 0.
	 */
	private static int call(String name, Object... args) throws Exception {
		for (Method m : Level.class.getDeclaredMethods()) {
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				Object result = m.invoke(level, args);
				return result instanceof Integer ? (Integer) result : 0;
			}
		}
		throw new NoSuchMethodException(name);
	}
}
