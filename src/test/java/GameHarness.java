import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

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
	}

	static Object field(String name) throws Exception {
		if (AppControl.game == null) {
			return null;
		}
		Field f = DCPizza.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(AppControl.game);
	}

	/** The node shown now, or the one being loaded. */
	static int node() throws Exception {
		int[] counters = (int[]) ((Object[]) field("activeState"))[13];
		return counters[1] != -1 ? counters[1] : counters[0];
	}
}
