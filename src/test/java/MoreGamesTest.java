import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** More games from its operator settings: the menu item, the pages, the link key. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoreGamesTest {

	@BeforeClass
	public static void start() throws Exception {
		// Settings come in name, value pairs; the DCHOC-5 links are split on !.!, with nolink and
		// an ftp link among them.
		GameHarness.start("DCHOC-5", "http://127.0.0.1:8080/one!.!nolink!.!ftp://127.0.0.1/three",
				"DCHOC-GMG-0", "http://127.0.0.1:8080/first", "DCHOC-2", "carrier");
		GameHarness.toMainMenu();
	}

	@Test
	public void a_pagesWrapAndNolinkShowsTheOptionsPage() throws Exception {
		// Under these settings, item 1 of the main menu is More games.
		assertEquals("More games", GameHarness.menuLabel(GameHarness.menu(), 1));
		GameHarness.choose(1);
		GameHarness.reach(20);
		GameHarness.playFrames(2);
		assertEquals(3, MenuBuilder.pages.length);
		// The DCHOC-GMG-0 link is expected as the first page's link, and the DCHOC-2 carrier is
		// added to the third link with the language.
		assertEquals("http://127.0.0.1:8080/first", MenuBuilder.links[0]);
		assertTrue(MenuBuilder.links[2].endsWith("&car=carrier&lng=en"));
		// key 4 wraps from the first page to the last, key 6 back to the first and on
		GameHarness.press('4');
		// One frame lets the page change take effect.
		GameHarness.playFrames(1);
		assertSame(MenuBuilder.pages[2], MenuBuilder.menu);
		GameHarness.press('6');
		GameHarness.press('6');
		GameHarness.playFrames(1);
		assertSame(MenuBuilder.pages[1], MenuBuilder.menu);
		// the nolink page's link key shows the options page, whose key returns to the page
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.playFrames(2);
		assertSame(MenuBuilder.optionsMenu, MenuBuilder.menu);
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.playFrames(2);
		assertSame(MenuBuilder.pages[1], MenuBuilder.menu);
		// an invalid link shows the help page; its key goes back
		GameHarness.press('6');
		GameHarness.playFrames(1);
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.playFrames(2);
		assertSame(MenuBuilder.helpMenu, MenuBuilder.menu);
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.reach(0);
		// the visit is kept in the settings record
		assertEquals(1, GameView.readRecord("settings")[3]);
	}

	@Test
	public void b_theLinkKeyOpensTheLinkAndReturns() throws Exception {
		GameHarness.choose(1);
		GameHarness.reach(20);
		GameHarness.playFrames(2);
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.reach(0);
		assertEquals("http://127.0.0.1:8080/first", MenuBuilder.link);
		// the request ran on MenuBuilder's thread and did not fail
		Thread.sleep(200);
		assertEquals(0, MenuBuilder.page);
	}

	@Test
	public void c_eachPageShowsItsTitleAndLinkImages() throws Exception {
		synchronized (GameHarness.game) {
			// A single page with one link is built directly, and painting it must not throw.
			MenuBuilder.buildMenus(new int[] { 45 }, new int[] { 65538 }, new int[] { 148 }, new int[] { 65539 },
					new String[] { "http://127.0.0.1:8080/one" }, 34, 5);
			ListMenu page = MenuBuilder.pages[0];
			assertNotNull(GameHarness.get(page, "titleIcon"));
			assertNotNull(((Image[][]) GameHarness.get(page, "itemImages"))[0]);
			page.paint(Image.createImage(176, 220).getGraphics());
		}
	}
}
