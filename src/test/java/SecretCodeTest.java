import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The secret code, switched on by DCHOC-16: typed on the main menu, then key 9. */
public class SecretCodeTest {

	@Test
	public void theCodeOpensEveryLevelClearsTheBoardAndSavesNothing() throws Exception {
		// The code works only while DCHOC-16 is on.
		GameHarness.start("DCHOC-16", "on");
		GameHarness.toMainMenu();
		for (char key : "74992".toCharArray()) {
			GameHarness.press(key);
		}
		// Typing the code on the main menu sets the flag.
		assertTrue(DCPizza.secretUnlocked);
		assertNotNull(GameHarness.locals()[13]);
		// What the code showed is gone once two seconds pass.
		GameHarness.frame(2001);
		assertNull(GameHarness.locals()[13]);
		GameHarness.choose(2);
		GameHarness.reach(29);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.mapIdle();
		// the first visit's unlock is not saved while the code is on
		assertNull(GameView.readRecord("Choco"));
		// On the map, key 9 opens every level.
		GameHarness.press('9');
		for (int stars : (int[]) GameHarness.get(GameHarness.map(), "levelStars")) {
			assertTrue(stars >= 0);
		}
		GameHarness.press(GameHarness.FIRE);
		GameHarness.reach(24);
		GameHarness.settleLevel();
		// In a level, key 9 leaves it in state 11 with a popup open.
		GameHarness.press('9');
		GameHarness.playFrames(3);
		assertEquals(11, GameHarness.get(GameHarness.level(), "state"));
		assertFalse(GameHarness.get(GameHarness.level(), "popup") == null);
	}
}
