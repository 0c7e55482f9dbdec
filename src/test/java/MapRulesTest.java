import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The map's page and lock rules with the arrow keys, and its mark thresholds. */
public class MapRulesTest {

	private static GameProgress map;

	/**
	 * No order is fixed here, so each test sets the stars it needs.
	 */
	@BeforeClass
	public static void start() throws Exception {
		GameHarness.start();
		GameHarness.toMainMenu();
		GameHarness.choose(2);
		GameHarness.reach(29);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.mapIdle();
		map = GameHarness.map();
	}

	@Test
	public void arrowsMoveFourToAPageAndStopAtLockedLevels() throws Exception {
		int[] stars = (int[]) GameHarness.get(map, "levelStars");
		Arrays.fill(stars, -1);
		// Levels 0-5 are open and all later ones locked.
		Arrays.fill(stars, 0, 6, 0);
		select(0);
		// There are four levels to a page: level 4 starts page 1, and RIGHT stops at 5 because 6
		// is locked.
		int[] expected = { 1, 2, 3, 4, 5, 5 };
		for (int level : expected) {
			GameHarness.press(GameHarness.RIGHT);
			assertEquals(level, GameHarness.get(map, "currentLevel"));
		}
		assertEquals(1, GameHarness.get(map, "currentPage"));
		// left from a page's first level lands on the last level of the page before
		GameHarness.press(GameHarness.LEFT);
		GameHarness.press(GameHarness.LEFT);
		assertEquals(3, GameHarness.get(map, "currentLevel"));
		assertEquals(0, GameHarness.get(map, "currentPage"));
		// a locked first level keeps the next page out of reach
		stars[4] = -1;
		GameHarness.press(GameHarness.RIGHT);
		assertEquals(3, GameHarness.get(map, "currentLevel"));
		// Three presses reach level 0; the fourth shows that LEFT stops there.
		for (int i = 0; i < 4; i++) {
			GameHarness.press(GameHarness.LEFT);
		}
		assertEquals(0, GameHarness.get(map, "currentLevel"));
	}

	@Test
	public void marksFollowTheStarsAndOnlyTheBestIsKept() throws Exception {
		int[] stars = (int[]) GameHarness.get(map, "levelStars");
		stars[0] = 0;
		stars[1] = -1;
		select(0);
		synchronized (GameHarness.game) {
			map.completeLevel(0);
			// Zero stars shows no mark.
			assertEquals(-1, GameHarness.get(map, "state"));
			map.completeLevel(1);
			// medium mark
			assertEquals(1, GameHarness.get(map, "state"));
		}
		GameHarness.mapIdle();
		// A completion with a mark opens the next level.
		assertEquals(0, stars[1]);
		// The cursor is put back on level 0, because a completion may move it on.
		select(0);
		synchronized (GameHarness.game) {
			map.completeLevel(2);
			// gold mark
			assertEquals(2, GameHarness.get(map, "state"));
		}
		GameHarness.mapIdle();
		select(0);
		synchronized (GameHarness.game) {
			map.completeLevel(1);
			// A rating lower than the kept one shows no mark and leaves 2 stored.
			assertEquals(-1, GameHarness.get(map, "state"));
		}
		assertEquals(2, stars[0]);
	}

	/** Puts the map's cursor on a level of page 0, as the arrow keys would. */
	private static void select(int level) throws Exception {
		// Both fields are set directly; the page must match the level, and level 0 is on page 0.
		java.lang.reflect.Field f = GameProgress.class.getDeclaredField("currentLevel");
		f.setAccessible(true);
		f.setInt(map, level);
		f = GameProgress.class.getDeclaredField("currentPage");
		f.setAccessible(true);
		f.setInt(map, 0);
	}
}
