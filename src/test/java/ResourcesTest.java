import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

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
			// -1 gives null and -2 an empty string, not an error.
			assertNull(GameView.loadString(-1));
			assertEquals("", GameView.loadString(-2));
			// an arrow PNG from r1, then the soft-key table from r3, the last entry but one
			assertTrue(GameView.loadImage(65538).getWidth() > 0);
			DataReader keys = GameView.loadStream(196688);
			int count = keys.readUnsignedByte();
			// The table holds one count byte, then ten bytes per key; for example, 5 keys make 51
			// bytes.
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
			assertEquals(104, set.getFrame(0).findPlacement(0).height);
			int[] command = set.getFrame(0).getCommands()[0];
			assertEquals(1, command[0]);
			// The image is queued rather than decoded, so its slot stays empty until the queue is
			// drained.
			assertNull(Sprite.getSlotImage(command[3]));
			assertTrue(Sprite.getPendingCount() > 0);
			// The queue is drained in a loop until nothing is pending.
			while (Sprite.getPendingCount() > 0) {
				Sprite.processQueue();
			}
			ImageHolder image = Sprite.getSlotImage(command[3]);
			assertNotNull(image);
			assertEquals(32, image.image.getWidth());
			assertEquals(120, image.image.getHeight());
		}
	}

	@Test
	public void aFrameThatHoldsForeverStaysShownWithFramesAfterIt() throws Exception {
		// one archive entry: frames of 100 ms, forever and 50 ms, each a rectangle of its colour
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// This first int holds the archive's length and is patched once all bytes are known.
		out.writeInt(0);
		out.writeInt(1);
		out.writeInt(12);
		out.write(new byte[] { 0, 3, 0, 0, 0, 0, 0, 0, 10, 10, 0, -1, -1, -1, 100, 0, 50, 0 });
		for (int colour : new int[] { 0xFF0000, 0x00FF00, 0x0000FF }) {
			out.write(new byte[] { 0, 0, 0, 0, 1, 2 });
			out.writeInt(colour);
			out.write(new byte[] { 0, 0, 10, 10 });
		}
		byte[] archive = bytes.toByteArray();
		// 12 header bytes, 18 frame bytes and three 14-byte rectangles make 72, small enough for
		// this one byte.
		archive[3] = (byte) archive.length;
		// The archive is put in place as if r9 were loaded, so the FrameSet for id 9 << 16 reads
		// these bytes.
		Field name = GameView.class.getDeclaredField("loadedName");
		Field data = GameView.class.getDeclaredField("archiveData");
		name.setAccessible(true);
		data.setAccessible(true);
		synchronized (GameHarness.game) {
			name.set(null, "r9");
			data.set(null, archive);
			Sprite sprite = new Sprite(new FrameSet(9 << 16, false), false);
			// Cleared right away so that no later load takes the injected bytes as r9.
			name.set(null, null);
			// 150 ms passes the 100 ms first frame and stops in the frame that holds forever.
			sprite.advance(150);
			Image image = Image.createImage(10, 10);
			sprite.paint(image.getGraphics(), 0, 0);
			int[] rgb = new int[1];
			image.getRGB(rgb, 0, 1, 5, 5, 1, 1);
			// Alpha is masked off; the centre pixel must be the held frame's green.
			assertEquals(0x00FF00, rgb[0] & 0xFFFFFF);
		}
	}
}
