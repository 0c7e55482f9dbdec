/*
 * Walks each screen path from the main menu with keys and checks that it returns. The class start
 * passes both splashes with FIRE and answers the sound question with its second choice; after
 * every test the @After method waits until the main menu is back, so each test must end by leaving
 * its screen.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Each screen path from the main menu, driven with keys, and back to the main menu. */
public class ScreensTest {

	@BeforeClass
	public static void start() throws Exception {
		GameHarness.start();
		// both splashes end on a key as well as on their timers
		GameHarness.reach(16);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.reach(17);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.reach(6);
		GameHarness.choose(1);
		GameHarness.reach(0);
	}

	@Test
	public void softKeysShowTheirLabels() throws Exception {
		assertEquals("Select", GameHarness.get(GameHarness.view, "leftLabel"));
		assertEquals("Exit", GameHarness.get(GameHarness.view, "rightLabel"));
	}

	@After
	public void backAtMainMenu() throws Exception {
		// Each test only presses its way back; this wait proves the path returns, and the next
		// test relies on it.
		GameHarness.reach(0);
	}

	@Test
	public void playLeadsThroughThePairToTheMap() throws Exception {
		GameHarness.choose(2);
		GameHarness.reach(29);
		// the first visit's welcome popup, then Back
		GameHarness.press(GameHarness.FIRE);
		// Time passes after closing the welcome popup so Back is taken by the map itself.
		GameHarness.frame(30);
		GameHarness.press(GameHarness.SOFT_RIGHT);
	}

	@Test
	public void highScoresShowAndBackReturns() throws Exception {
		GameHarness.choose(3);
		GameHarness.reach(18);
		GameHarness.press(GameHarness.SOFT_RIGHT);
	}

	@Test
	public void optionsResetAsksFirst() throws Exception {
		GameHarness.choose(4);
		GameHarness.reach(4);
		GameHarness.choose(4);
		GameHarness.reach(5);
		// The second choice declines, so Options returns unchanged.
		GameHarness.choose(1);
		GameHarness.reach(4);
		GameHarness.press(GameHarness.SOFT_RIGHT);
	}

	@Test
	public void aScrollingListLaysOutASelectableItemTallerThanItsView() throws Exception {
		synchronized (GameHarness.game) {
			ListMenu list = new ListMenu();
			list.initialize(1, 1, 0);
			list.setItem(0, 0, GameView.loadString(133), null, 0);
			// The 60-pixel view is lower than the item's text, yet the only item must stay
			// selected.
			list.layout(GameView.getScreenWidth(), 60);
			assertEquals(0, list.getSelected());
		}
	}

	@Test
	public void helpAndAboutShowTheirTexts() throws Exception {
		// Item 8 opens help and item 9 about, each left with the right soft key.
		GameHarness.choose(8);
		GameHarness.reach(1);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.reach(0);
		GameHarness.choose(9);
		GameHarness.reach(7);
		GameHarness.press(GameHarness.SOFT_RIGHT);
	}
}
