import java.io.File;
import java.io.FileWriter;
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

	/**
	 * The MIDP key codes of the keys 5, 2, 8, 4 and 6.
	 */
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
		// Waits up to 20 s for the game and its activeState to exist.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end && (AppControl.game == null || field("activeState") == null)) {
			Thread.sleep(20);
		}
		game = AppControl.game;
		view = (GameView) Display.getDisplay(AppControl.app).getCurrent();
		// The tests run the frames from here on: the loop waits as it does while the game is hidden.
		game.pauseApp();
		// Paints a first frame without moving time on.
		frame(0);
	}

	/** From the start: both splashes on their timers, no sound, the main menu. */
	static void toMainMenu() throws Exception {
		reach(16);
		// Elapsed times of 3001 and 5001 ms each run out a splash's timer in a single frame.
		frame(3001);
		reach(17);
		frame(5001);
		reach(6);
		// Item 1 of the sound question is No.
		choose(1);
		reach(0);
	}

	/** Moves down the shown menu to the item, then fires. */
	static void choose(int item) throws Exception {
		// Gives up after 12 presses, and the assert then reports the wrong item.
		for (int i = 0; i < 12 && menu().getSelected() != item; i++) {
			press(DOWN);
		}
		assertEquals(item, menu().getSelected());
		press(FIRE);
	}

	/** Main menu, Play, the map's first-visit popup, then the first level. */
	static void toLevel() throws Exception {
		choose(2);
		reach(29);
		press(FIRE);
		mapIdle();
		press(FIRE);
		reach(24);
	}

	/** Plays frames until the map's unlock and mark animations are over. */
	static void mapIdle() throws Exception {
		// State -1 is the idle map. Gives up after 200 frames.
		for (int i = 0; i < 200 && (Integer) get(map(), "state") != -1; i++) {
			playFrames(1);
		}
		assertEquals(-1, get(map(), "state"));
	}

	/** Frames about 30 ms apart, as the level times itself by the clock. */
	static void playFrames(int count) throws Exception {
		for (int i = 0; i < count; i++) {
			// The real sleep matters as well as the 30 ms passed, because the level reads the
			// clock.
			Thread.sleep(30);
			frame(30);
		}
	}

	static Object[] locals() throws Exception {
		return (Object[]) ((Object[]) field("activeState"))[14];
	}

	static Level level() throws Exception {
		return (Level) ((Object[]) locals()[5])[0];
	}

	static GameProgress map() throws Exception {
		return (GameProgress) locals()[9];
	}

	/** A private field of the level or the map. */
	static Object get(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** Plays frames until the level is idle with no popup, closing popups and following hints. */
	static void settleLevel() throws Exception {
		Level level = level();
		for (int i = 0; i < 200; i++) {
			playFrames(2);
			Object popup = get(level, "popup");
			if (popup != null) {
				if (((PopupBox) popup).getState() == 2) {
					press(FIRE);
				}
			} else if ((Integer) get(level, "state") == 2) {
				if (!(Boolean) get(level, "hintActive")) {
					// Idle with no hint running: returns once no hints are queued, otherwise plays
					// on until the next one starts.
					if (((java.util.Vector) get(level, "hintQueue")).isEmpty()) {
						return;
					}
					continue;
				}
				// Follows the hint by selecting both of its pieces.
				tap(((Actor) get(level, "hintFirst")).index);
				tap(((Actor) get(level, "hintSecond")).index);
			}
		}
		throw new AssertionError("the level did not settle");
	}

	/**
	 * Marks every cell cleared, as the last run would, and plays on, closing any hint, until the
	 * result popup is open.
	 */
	static void toResult() throws Exception {
		Level level = level();
		// Holds the game lock, as the frame loop would.
		synchronized (game) {
			java.util.Arrays.fill(level.cellStates, 2);
		}
		for (int i = 0; i < 100; i++) {
			playFrames(1);
			PopupBox popup = (PopupBox) get(level, "popup");
			if (popup != null && popup.getState() == 2) {
				// A popup open while the level is in state 11 is the result popup. Any other popup
				// is closed with fire.
				if ((Integer) get(level, "state") == 11) {
					return;
				}
				press(FIRE);
			}
		}
		throw new AssertionError("no result popup");
	}

	/** Moves the level's cursor to the cell with the arrow keys and fires. */
	static void tap(int cell) throws Exception {
		Level level = level();
		for (int i = 0; i < 20; i++) {
			int at = (Integer) get(level, "cursorIndex");
			if (at == cell) {
				break;
			}
			// Treats the board as 8 cells wide and moves across columns first, then along rows.
			press(at % 8 < cell % 8 ? RIGHT : at % 8 > cell % 8 ? LEFT : at < cell ? DOWN : UP);
			// Stops pressing once the level leaves states 2 and 3.
			if ((Integer) get(level, "state") != 2 && (Integer) get(level, "state") != 3) {
				return;
			}
		}
		press(FIRE);
	}

	/** The text of an item of a menu, as laid out in lines. */
	static String menuLabel(ListMenu menu, int item) throws Exception {
		String[] lines = ((String[][]) get(menu, "itemWrappedLines"))[item];
		StringBuffer text = new StringBuffer();
		for (int i = 0; lines != null && i < lines.length; i++) {
			text.append(i > 0 ? " " : "").append(lines[i]);
		}
		return text.toString();
	}

	static Object appControl(String name) throws Exception {
		Field f = AppControl.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(game);
	}

	/** Exit from the main menu: the loop ends and destroys the MIDlet. */
	static void exit() throws Exception {
		reach(0);
		press(SOFT_RIGHT);
		assertTrue(game.exitRequested);
		// startApp wakes the paused loop, which sees exitRequested, ends and destroys the MIDlet.
		game.startApp();
		Thread loop = (Thread) appControl("loop");
		loop.join(5000);
		assertTrue(!loop.isAlive() && (Boolean) appControl("destroyed"));
		// Cleared so that field() returns null from here on.
		AppControl.game = null;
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
				// 176x220 is the size every frame is painted at.
				canvas = Image.createImage(176, 220);
			}
			game.update(elapsed);
			game.paint(canvas.getGraphics());
		}
	}

	private static Image canvas;

	/** The colour (0xRRGGBB) of a point of the last frame painted. */
	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		canvas.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Drops the alpha byte.
		return rgb[0] & 0xFFFFFF;
	}

	/** Plays frames until the node is shown and settled. */
	static void reach(int node) throws Exception {
		// two frames first: a level reports its result on its next timed frame
		for (int i = 0; i < 300 && (i < 2 || !(node() == node && settled())); i++) {
			playFrames(1);
		}
		assertEquals(node, node());
		assertTrue("settled on " + node, settled());
		// Plays one more frame after the node has settled.
		frame(30);
	}

	static boolean settled() throws Exception {
		Field f = DCPizza.class.getDeclaredField("inTransition");
		f.setAccessible(true);
		int[] counters = (int[]) ((Object[]) field("activeState"))[13];
		// Settled means no transition is running and nothing is being loaded.
		return !f.getBoolean(null) && counters[1] == -1;
	}

	/** Presses and releases a key (a game key code, or SOFT_LEFT / SOFT_RIGHT), then one frame. */
	static void press(int key) throws Exception {
		synchronized (game) {
			// Presses and releases under the lock, as dispatchKey does.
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
