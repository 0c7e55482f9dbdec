/*
 * Starts the game through the harness, then checks that a game exists, its view is the display's
 * current screen, and node() returns 16.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {

	@Test
	public void theMidletStartsTheGameAndShowsItsCanvas() throws Exception {
		GameHarness.start();
		assertNotNull(GameHarness.game);
		assertSame(GameHarness.view, Display.getDisplay(AppControl.app).getCurrent());
		// Reads node() while holding the game object's monitor, so the read excludes any other
		// code synchronized on that same game.
		synchronized (GameHarness.game) {
			assertEquals(16, GameHarness.node());
		}
	}
}
