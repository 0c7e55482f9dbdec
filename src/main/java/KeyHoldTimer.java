/*
 * Lets a screen auto-repeat a held direction key. handleKey remembers a press of any key that maps
 * to 2, 4, 6 or 8. update, given the elapsed milliseconds, sends it again as a press once the
 * delay passes, and any other press or action clears the hold.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class KeyHoldTimer {
	private int pressedKey;
	private int elapsed;
	private boolean longPress;
	private int noKey = -9999;

	public int getStarRating() {
		return 0;
	}

	public abstract void updateSoftKeys();

	public abstract void paint(Graphics g);

	public int getSecondsLeft() {
		return 0;
	}

	// Repeats a held direction key: first after 700 ms, then every 100 ms.
	public int update(int dt) {
		if (pressedKey != noKey) {
			elapsed += dt;
			// With a dt of 50, the first repeat fires on the 15th call (750 > 700), and later
			// repeats fire on every third call (150 > 100).
			boolean fire = elapsed > (longPress ? 100 : 700);
			if (fire) {
				elapsed = 0;
				longPress = true;
				handleKey(pressedKey, 0);
			}
		}
		return 0;
	}

	protected final void reset() {
		elapsed = 0;
		pressedKey = noKey;
		longPress = false;
	}

	public boolean handleKey(int code, int action) {
		if (action == 0) {
			int gameAction = GameView.mapKeyCode(code);
			boolean accept = false;
			if (gameAction == Canvas.KEY_NUM8 || gameAction == Canvas.KEY_NUM2 || gameAction == Canvas.KEY_NUM4 || gameAction == Canvas.KEY_NUM6) {
				accept = true;
			}
			if (!accept) {
				reset();
				return false;
			}
			pressedKey = code;
			elapsed = 0;
			return false;
		}
		reset();
		return false;
	}
}
