import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet named in the manifest: hands its life cycle to the game.
 */
public final class GameMidlet extends MIDlet {

	private final DCPizza game;

	public GameMidlet() {
		// Set before DCPizza is built, so app is already in place while its constructor runs.
		AppControl.app = this;
		game = new DCPizza();
	}

	protected void startApp() {
		game.startApp();
	}

	protected void pauseApp() {
		game.pauseApp();
	}

	protected void destroyApp(boolean unconditional) {
		game.destroyApp(unconditional);
	}
}
