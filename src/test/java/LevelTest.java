/*
 * Drives the running game through GameHarness from the main menu, one test per path, in name order
 * because each test starts where the one before left off. The map opens only level one, the pause
 * menu either resumes the same level or restarts it, the pause options toggle sound and quit leads
 * to the map, a lost level is retried and then quit, and a won level unlocks the next level and is
 * saved. Tests a to c end by settling a freshly started level, so the next test finds one ready.
 * The game's private fields are read by reflection through GameHarness.get.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Playing from the main menu: the map, a level, its pause menu and its two endings. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {

	@BeforeClass
	public static void start() throws Exception {
		// Runs once for the class; the level itself is reached later, through the map in test a.
		GameHarness.start();
		GameHarness.toMainMenu();
	}

	@Test
	public void a_mapOpensLevelOneOnlyAndStartsIt() throws Exception {
		GameHarness.choose(2);
		GameHarness.reach(29);
		// From the asserts here and in test d, -1 marks a locked level and 0 an open level without
		// a mark.
		int[] stars = (int[]) GameHarness.get(GameHarness.map(), "levelStars");
		assertEquals(0, stars[0]);
		assertEquals(-1, stars[1]);
		// FIRE first closes the first visit's welcome popup, as in ScreensTest; mapIdle then waits
		// before arrow keys are sent.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.mapIdle();
		// level 2 is locked: the cursor stays
		GameHarness.press(GameHarness.RIGHT);
		// The cursor index is zero-based, so 0 is still level one.
		assertEquals(0, GameHarness.get(GameHarness.map(), "currentLevel"));
		GameHarness.press(GameHarness.FIRE);
		GameHarness.reach(24);
		GameHarness.settleLevel();
	}

	@Test
	public void b_pauseMenuResumesTheSameBoardAndRestartDealsANewOne() throws Exception {
		Level level = GameHarness.level();
		// A copy is kept because the reflected field is the level's live array.
		int[] board = ((int[]) GameHarness.get(level, "board")).clone();
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.reach(11);
		GameHarness.choose(0);
		GameHarness.reach(24);
		// Resume keeps the very Level object, while Restart in the same menu builds a new one, so
		// assertSame and assertNotSame tell the two choices apart.
		assertSame(level, GameHarness.level());
		assertTrue(Arrays.equals(board, (int[]) GameHarness.get(level, "board")));
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.reach(11);
		GameHarness.choose(1);
		GameHarness.reach(24);
		assertNotSame(level, GameHarness.level());
		GameHarness.settleLevel();
	}

	@Test
	public void bb_pauseOptionsSetTheSoundAndQuitLeadsToTheMap() throws Exception {
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.reach(11);
		GameHarness.choose(2);
		GameHarness.reach(10);
		// A play state of 0 means no music; each choose(1) flips the sound, and two frames let the
		// change reach the player.
		assertEquals(0, GameView.getPlayState());
		GameHarness.choose(1);
		GameHarness.playFrames(2);
		assertTrue(GameView.getPlayState() != 0);
		GameHarness.choose(1);
		GameHarness.playFrames(2);
		assertEquals(0, GameView.getPlayState());
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.reach(11);
		GameHarness.choose(3);
		GameHarness.reach(29);
		// FIRE on the map starts level one again, so the next test begins in a level.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.reach(24);
		GameHarness.settleLevel();
	}

	@Test
	public void c_lostLevelRetriesThenQuitsToTheMap() throws Exception {
		loseLevel();
		Level lost = GameHarness.level();
		GameHarness.press(GameHarness.FIRE);
		GameHarness.reach(24);
		assertNotSame(lost, GameHarness.level());
		GameHarness.settleLevel();
		loseLevel();
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.reach(25);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.reach(29);
		// Losing leaves the level's mark at 0, so it stays open but unmarked.
		assertEquals(0, ((int[]) GameHarness.get(GameHarness.map(), "levelStars"))[0]);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.reach(24);
		GameHarness.settleLevel();
	}

	@Test
	public void d_wonLevelUnlocksTheNextAndIsSaved() throws Exception {
		// toResult ends the current level as won.
		GameHarness.toResult();
		// a titled popup shows the sprite it is given beside its text
		synchronized (GameHarness.game) {
			// Built directly under the game lock, outside any level, only to check that its form
			// got an item sprite.
			PopupBox titled = new PopupBox(140, 130, 2, -1, "Title", "Text", 131097);
			Sprite[] items = (Sprite[]) GameHarness.get(GameHarness.get(titled, "form"), "itemSprites");
			assertNotNull(items[0]);
		}
		GameHarness.press(GameHarness.FIRE);
		GameHarness.reach(25);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.reach(29);
		GameHarness.mapIdle();
		int[] stars = (int[]) GameHarness.get(GameHarness.map(), "levelStars");
		assertTrue(stars[0] >= 1);
		assertEquals(0, stars[1]);
		assertEquals(1, GameHarness.get(GameHarness.map(), "currentLevel"));
		// A new GameProgress reads the saved record, so matching values show the win and the
		// unlock were written out.
		int[] saved = (int[]) GameHarness.get(new GameProgress(), "levelStars");
		assertEquals(stars[0], saved[0]);
		assertEquals(0, saved[1]);
	}

	/** A first free tap starts the clock; then the time runs out and the lost popup opens. */
	private static void loseLevel() throws Exception {
		Level level = GameHarness.level();
		// A tap can fall before play begins, so the level is settled again before each tap until
		// hasPlayed turns true.
		while (!(Boolean) GameHarness.get(level, "hasPlayed")) {
			GameHarness.settleLevel();
			GameHarness.tap(0);
		}
		GameHarness.tap(0);
		synchronized (GameHarness.game) {
			// One large time step empties the clock at once.
			level.update(300000);
		}
		// Up to 50 rounds: a popup in state 2 is closed with FIRE, and with no popup more time is
		// pushed so the ending can go on.
		for (int i = 0; i < 50 && (Integer) GameHarness.get(level, "state") != 9; i++) {
			GameHarness.playFrames(2);
			PopupBox popup = (PopupBox) GameHarness.get(level, "popup");
			if (popup != null && popup.getState() == 2) {
				// the hint that time runs short
				GameHarness.press(GameHarness.FIRE);
			} else if (popup == null) {
				synchronized (GameHarness.game) {
					level.update(2200);
				}
			}
		}
		assertEquals(9, GameHarness.get(level, "state"));
		GameHarness.playFrames(3);
	}
}
