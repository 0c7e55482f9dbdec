import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Runs the game for the MIDlet: start-up, the frame loop, pausing and leaving. Key events and
 * frames are serialised on this object, so a key never runs during update or paint.
 */
public abstract class AppControl implements Runnable {

	/** The running MIDlet. */
	public static MIDlet app;
	/** The game, under its two names. */
	public static AppControl midlet;
	public static DCPizza game;
	/** Set by a frame that loaded data; the time it took is not counted as play. */
	public static boolean busy;
	public static boolean working;
	public static boolean dirty;

	/** Set to leave the program; the loop then ends and the MIDlet is destroyed. */
	public boolean exitRequested;

	private Thread loop;
	private boolean paused;
	private boolean destroyed;
	private long lastFrame;

	protected AppControl() {
		midlet = this;
		// Only DCPizza may extend this class; any other subclass fails this cast.
		game = (DCPizza) this;
	}

	public abstract void update(int elapsed);

	public abstract void paint(Graphics g);

	public abstract void handleKey(int keyCode, int eventType);

	public abstract void handleCommand(int type);

	/** The next frame counts its time from now. */
	public final void flush() {
		lastFrame = System.currentTimeMillis();
	}

	public final void startApp() {
		if (loop == null) {
			GameView.setGame(this);
			GameView.initResources();
			GameView.showGame(false);
			// Starting the clock here keeps the first frame's elapsed time small.
			flush();
			loop = new Thread(this);
			loop.start();
		} else {
			synchronized (this) {
				paused = false;
				// The next frame does not count the paused time. notifyAll wakes the loop waiting
				// in run.
				flush();
				notifyAll();
			}
		}
	}

	public final void pauseApp() {
		synchronized (this) {
			paused = true;
			// Runs under the lock, so the pause command never overlaps update or paint.
			handleCommand(1);
			GameView.releaseHeldKeys(0);
		}
		GameView.releasePlayer();
	}

	public final void destroyApp(boolean unconditional) {
		synchronized (this) {
			// run calls destroyApp when the loop ends, and the platform may call it too. The
			// second call returns here.
			if (destroyed) {
				return;
			}
			destroyed = true;
			exitRequested = true;
			// Wakes a paused loop so it sees exitRequested and ends.
			notifyAll();
		}
		GameView.stopCurrentPlayer();
		app.notifyDestroyed();
	}

	public final void dispatchKey(int key, int type) {
		synchronized (this) {
			handleKey(key, type);
		}
	}

	public final void paintScreen(Graphics g) {
		synchronized (this) {
			paint(g);
		}
	}

	public final void run() {
		while (true) {
			long frameStart;
			synchronized (this) {
				while (paused && !exitRequested) {
					try {
						wait();
					} catch (InterruptedException e) {
					}
				}
				if (exitRequested) {
					break;
				}
				frameStart = System.currentTimeMillis();
				int elapsed = (int) (frameStart - lastFrame);
				lastFrame = frameStart;
				// Cleared before update so that busy reflects only this frame.
				busy = false;
				update(elapsed);
				if (exitRequested) {
					break;
				}
			}
			// Called outside the lock, because paintScreen takes the lock itself.
			GameView.repaintNow();
			if (busy) {
				flush();
			}
			// Aims at one frame per 26 ms, about 38 a second. A frame that overran still sleeps 1
			// ms.
			long wait = 26 - (System.currentTimeMillis() - frameStart);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
		destroyApp(true);
	}

	/** False unless an http or https link; else the request runs on its own thread. */
	public static boolean isValidLink(String url) {
		if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
			return false;
		}
		// true means only that the request thread has started.
		new Thread(new MenuBuilder()).start();
		return true;
	}

	/** Asks the phone to open the link; false when it cannot. */
	public static boolean platformRequest(String url) {
		try {
			// The boolean MIDlet.platformRequest returns is not passed on. true here means only
			// that no exception was thrown.
			app.platformRequest(url);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
