import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The generated archives, read back through GameView and Sprite as the game reads them. */
public class ResourcesTest {

	@BeforeClass
	public static void start() throws Exception {
		GameHarness.start();
	}

	@Test
	public void stringsEntriesAndStreamsReadBack() throws Exception {
		synchronized (GameHarness.game) {
			assertEquals("Loading...", GameView.loadString(56));
			assertNull(GameView.loadString(-1));
			assertEquals("", GameView.loadString(-2));
			// an arrow PNG from r1, then the soft-key table from r3, the last entry but one
			assertTrue(GameView.loadImage(65538).getWidth() > 0);
			DataReader keys = GameView.loadStream(196688);
			int count = keys.readValue();
			assertEquals(1 + count * 10, keys.size());
			// r3 entry 81, the palette index, is empty
			assertEquals(0, GameView.loadStream(196689).size());
		}
	}

	@Test
	public void aFrameSetLoadsAndItsImagesDecodeThroughTheQueue() throws Exception {
		synchronized (GameHarness.game) {
			// the landscape side panel: nothing loads it in portrait, so its image is new
			FrameSet set = Sprite.loadSet(131166);
			assertEquals(32, set.getWidth());
			assertEquals(104, set.getFrame(0).findFrame(0).width);
			int[] command = set.getFrame(0).getCommands()[0];
			assertEquals(1, command[0]);
			assertNull(Sprite.getSlotImage(command[3]));
			assertTrue(Sprite.getPendingCount() > 0);
			while (Sprite.getPendingCount() > 0) {
				Sprite.processQueue();
			}
			ImageHolder image = Sprite.getSlotImage(command[3]);
			assertNotNull(image);
			assertEquals(32, image.image.getWidth());
			assertEquals(120, image.image.getHeight());
		}
	}
}
