/*
 * Plays the menu jobs in name order on one running game, each through keys from the main menu: the
 * sound question and Options set the music and save the settings, a won level's seconds left enter
 * the high scores and survive a reload, Reset clears progress, hints and scores, hiding the game
 * in a level opens the pause menu, and Exit ends the loop. The tests share state: test b depends
 * on the main menu left by test a, and test e starts from the level that test d resumes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Sound, high scores, reset, hiding the game and Exit, each from the start as a player would. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {

	@BeforeClass
	public static void start() throws Exception {
		// Unlike toMainMenu, this start passes both splashes by advancing frames past their
		// timers, then answers the sound question.
		GameHarness.start();
		GameHarness.reach(16);
		GameHarness.frame(3001);
		GameHarness.reach(17);
		GameHarness.frame(5001);
		GameHarness.reach(6);
		// Yes: sound on
		GameHarness.choose(0);
		GameHarness.reach(0);
	}

	@Test
	public void a_soundQuestionAndOptionsSetTheMusic() throws Exception {
		assertTrue(GameView.getPlayState() != 0);
		// Answering Yes starts a track; after Sound Off the current track reads -1.
		assertEquals(65540, GameHarness.get(GameHarness.view, "currentTrack"));
		GameHarness.choose(4);
		GameHarness.reach(4);
		// The first Options item shows 1 while the sound is on.
		assertEquals(1, GameHarness.menu().getItemOption(0));
		// Sound: On -> Off
		GameHarness.choose(0);
		GameHarness.playFrames(1);
		assertEquals(0, GameView.getPlayState());
		assertEquals(-1, GameHarness.get(GameHarness.view, "currentTrack"));
		// leaving Options writes the settings record
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.reach(0);
		assertNotNull(GameView.readRecord("settings"));
	}

	@Test
	public void b_aWonLevelEntersTheHighScoresWhichAreKept() throws Exception {
		GameHarness.toLevel();
		GameHarness.settleLevel();
		GameHarness.toResult();
		// The score is the seconds left, read while the result is still shown.
		int score = GameHarness.level().getSecondsLeft();
		GameHarness.press(GameHarness.FIRE);
		GameHarness.reach(25);
		assertEquals(score, highScores()[0][0][0]);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.reach(29);
		GameHarness.mapIdle();
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.reach(0);
		// the table under High scores, and the record read back
		GameHarness.choose(3);
		GameHarness.reach(18);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.reach(0);
		// Reloading overwrites the static table from the stored record, so an equal score
		// afterwards shows it was saved.
		DCPizza.loadHighScores(new Object[4]);
		assertEquals(score, highScores()[0][0][0]);
	}

	@Test
	public void c_resetClearsProgressHintsAndScoresAndSaves() throws Exception {
		GameHarness.choose(4);
		GameHarness.reach(4);
		// Options item 4 asks first; choose(0) here confirms, while ScreensTest declines with
		// choose(1).
		GameHarness.choose(4);
		GameHarness.reach(5);
		// the box under its title bar has its own background, not the white screen
		ListMenu box = GameHarness.menu();
		// The sample point is 4 pixels inside the box's origin, on the last row of its inner
		// height.
		int x = (Integer) GameHarness.get(box, "originX") + 4;
		int y = (Integer) GameHarness.get(box, "originY") + 4 + (Integer) GameHarness.get(box, "innerHeight") - 1;
		assertTrue(GameHarness.pixel(x, y) != 0xFFFFFF);
		GameHarness.choose(0);
		GameHarness.reach(4);
		// A new GameProgress reads the saved record, so level one locked again at -1 shows the
		// reset was written out.
		GameProgress saved = new GameProgress();
		assertEquals(-1, ((int[]) GameHarness.get(saved, "levelStars"))[0]);
		assertFalse(Level.tutorialDone);
		assertFalse(Level.hintShown[0]);
		DCPizza.loadHighScores(new Object[4]);
		assertEquals(0, highScores()[0][0][0]);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.reach(0);
	}

	@Test
	public void d_hidingTheGameInALevelPausesIt() throws Exception {
		GameHarness.toLevel();
		GameHarness.settleLevel();
		synchronized (GameHarness.game) {
			// Called under the game lock, like every direct call into the game here.
			GameHarness.view.hideNotify();
		}
		GameHarness.reach(11);
		synchronized (GameHarness.game) {
			GameHarness.view.showNotify();
		}
		assertFalse((Boolean) GameHarness.appControl("paused"));
		// the loop runs the frames again
		synchronized (GameHarness.game) {
			GameHarness.game.pauseApp();
		}
		// Choosing the first item of the pause menu returns to the level for test e.
		GameHarness.choose(0);
		GameHarness.reach(24);
	}

	@Test
	public void e_exitEndsTheLoopAndDestroysTheMidlet() throws Exception {
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.reach(11);
		GameHarness.choose(3);
		GameHarness.reach(29);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.exit();
	}

	/**
	 * Reads the private static score table by reflection; the tests only check its first entry.
	 */
	private static int[][][] highScores() throws Exception {
		Field f = DCPizza.class.getDeclaredField("highScores");
		f.setAccessible(true);
		return (int[][][]) f.get(null);
	}
}
