import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless host (RMS in memory) and drives it: frames
 * with fixed elapsed times through DCPizza.update and keys through GameView's key handlers. Each
 * test class runs in its own JVM, so each starts a fresh game.
 */
final class GameHarness {

	static final int FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54;
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static DCPizza game;
	static GameView view;

	/** Starts the game with the given application properties (name, value pairs). */
	static void start(String... properties) throws Exception {
		String[] args;
		if (properties.length > 0) {
			File jad = File.createTempFile("game", ".jad");
			jad.deleteOnExit();
			try (FileWriter w = new FileWriter(jad)) {
				for (int i = 0; i < properties.length; i += 2) {
					w.write(properties[i] + ": " + properties[i + 1] + "\n");
				}
			}
			args = new String[] { "--usesystemclassloader", "--propertiesjad", jad.getPath(), "GameMidlet" };
		} else {
			args = new String[] { "--usesystemclassloader", "GameMidlet" };
		}
		Headless.main(args);
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end && (AppControl.game == null || field("activeState") == null)) {
			Thread.sleep(20);
		}
		game = AppControl.game;
		view = (GameView) Display.getDisplay(AppControl.app).getCurrent();
		// The tests run the frames from here on: the loop waits as it does while the game is hidden.
		game.pauseApp();
		frame(0);
	}

	/** From the start: both splashes, sound on, the main menu. */
	static void toMainMenu() throws Exception {
		reach(16);
		frame(3001);
		reach(17);
		frame(5001);
		reach(6);
		choose(1);
		reach(0);
	}

	/** Moves down the shown menu to the item, then fires. */
	static void choose(int item) throws Exception {
		for (int i = 0; i < 12 && menu().getSelected() != item; i++) {
			press(DOWN);
		}
		assertEquals(item, menu().getSelected());
		press(FIRE);
	}

	static ListMenu menu() throws Exception {
		return (ListMenu) ((Object[]) field("activeState"))[16];
	}

	static Object field(String name) throws Exception {
		if (AppControl.game == null) {
			return null;
		}
		Field f = DCPizza.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(AppControl.game);
	}

	/** One frame with a fixed elapsed time, painted into an off-screen image. */
	static void frame(int elapsed) throws Exception {
		synchronized (game) {
			if (canvas == null) {
				canvas = Image.createImage(176, 220);
			}
			game.update(elapsed);
			game.paint(canvas.getGraphics());
		}
	}

	private static Image canvas;

	/** Runs frames of about 30 ms until the node is shown and settled. */
	static void reach(int node) throws Exception {
		for (int i = 0; i < 300 && !(node() == node && settled()); i++) {
			Thread.sleep(30);
			frame(30);
		}
		assertEquals(node, node());
		assertTrue("settled on " + node, settled());
		frame(30);
	}

	static boolean settled() throws Exception {
		Field f = DCPizza.class.getDeclaredField("inTransition");
		f.setAccessible(true);
		int[] counters = (int[]) ((Object[]) field("activeState"))[13];
		return !f.getBoolean(null) && counters[1] == -1;
	}

	/** Presses and releases a key (a game key code, or SOFT_LEFT / SOFT_RIGHT), then one frame. */
	static void press(int key) throws Exception {
		synchronized (game) {
			view.keyPressed(key);
			view.keyReleased(key);
		}
		frame(30);
	}

	/** The node shown now, or the one being loaded. */
	static int node() throws Exception {
		int[] counters = (int[]) ((Object[]) field("activeState"))[13];
		return counters[1] != -1 ? counters[1] : counters[0];
	}
}
