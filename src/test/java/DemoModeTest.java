import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Demo mode from its operator settings: plays counted per start, the buy page, the limit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoModeTest {

	/**
	 * Name, value pairs written into the JAD that GameHarness.start hands to the emulator.
	 */
	private static final String[] DEMO = { "DCHOC-10", "http://127.0.0.1:8080/buy", "DCHOC-11", "30", "DCHOC-12", "1" };

	/**
	 * Tests run in name order, because b_ continues from the game state and records that a_ leaves
	 * behind.
	 */
	@Test
	public void a_playShowsThePlaysLeftThenTheMapAndNoScoreIsWritten() throws Exception {
		GameHarness.start(DEMO);
		GameHarness.toMainMenu();
		// the Buy item shows the buy page, Back returns
		assertEquals("Buy the full game", GameHarness.menuLabel(GameHarness.menu(), 0));
		GameHarness.choose(0);
		GameHarness.reach(23);
		GameHarness.playFrames(2);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.reach(0);
		GameHarness.choose(2);
		GameHarness.reach(21);
		GameHarness.playFrames(2);
		GameMenu demo = (GameMenu) GameHarness.locals()[0];
		// Once this start's play is counted, the demo menu reports one play left.
		assertTrue(GameHarness.menuLabel(demo.menu, 1).indexOf("Plays left: 1") >= 0);
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.reach(29);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.mapIdle();
		GameHarness.press(GameHarness.FIRE);
		GameHarness.reach(24);
		GameHarness.settleLevel();
		GameHarness.toResult();
		GameHarness.press(GameHarness.FIRE);
		GameHarness.reach(25);
		// A demo level's result writes no high-score record.
		assertNull(GameView.readRecord("hs"));
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.reach(29);
		GameHarness.mapIdle();
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.reach(0);
	}

	@Test
	public void b_pastTheLimitOnlyTheBuyLinkOrExitRemain() throws Exception {
		// The next start counts its play in record pc when it builds its GameMenu; RMS in memory
		// lives as long as this MIDlet, so that start's menu is built here, as GameView does.
		GameMenu next = new GameMenu();
		// Replaces GameView's cached menu by reflection, so the game uses the menu built here.
		Field cached = GameView.class.getDeclaredField("gameMenu");
		cached.setAccessible(true);
		cached.set(null, next);
		GameHarness.locals()[0] = next;
		GameHarness.choose(2);
		GameHarness.reach(21);
		GameHarness.playFrames(2);
		assertEquals(1, next.state);
		assertEquals("Buy", GameHarness.get(GameHarness.view, "leftLabel"));
		assertEquals("Exit", GameHarness.get(GameHarness.view, "rightLabel"));
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.playFrames(2);
		// After Buy, the menu has exited, the MIDlet is destroyed and the game has asked to leave.
		assertTrue(next.exited);
		assertTrue((Boolean) GameHarness.appControl("destroyed"));
		assertTrue(GameHarness.game.exitRequested);
	}
}
