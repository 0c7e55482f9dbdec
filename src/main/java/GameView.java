/*
 * Serves as the single full-screen canvas and the static service layer for the game. It forwards
 * key, show and hide events to the AppControl given to setGame, and reads packed resource archives
 * from the jar to load text, images and data streams. It also plays one music Player at a time,
 * keeps soft-key labels and draws them over the game screen, and reads and writes record stores.
 * setGame must run first because most static methods go through the shared instance, and
 * initResources must run before the string, property and soft-key calls. Archive bytes live in one
 * cached buffer that readResource, loadString and loadStream share.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameView extends GameCanvas implements PlayerListener {
	/**
	 * Receives every forwarded key event, the show and hide callbacks and the paint call.
	 */
	private static AppControl game;
	/**
	 * Set by showGame so that the next showNotify does not call startApp; showNotify clears it
	 * again.
	 */
	private static boolean skipResume;
	/**
	 * Key code sent with action 3 when the left soft key (-6) is pressed; -1 means the left side
	 * is empty.
	 */
	private static int leftKeyCode;
	private static String leftLabel;
	private static Image leftIcon;
	private static int leftPriority;
	/**
	 * Same as leftKeyCode, for the right soft key (-7).
	 */
	private static int rightKeyCode;
	private static String rightLabel;
	private static Image rightIcon;
	private static int rightPriority;
	/**
	 * Per-slot soft-key data keyed by the slot OR'ed with a kind tag: 0 for the text id, 0x1000000
	 * for the label, 0x2000000 for the icon and 0x3000000 for the priority.
	 */
	private static Hashtable resources;
	private static Font font;
	/**
	 * True only inside repaintNow; at any other time paint draws nothing.
	 */
	private static boolean repainting;
	private static GameView instance;
	/**
	 * Keys currently held, in press order; heldKeyCount is the index of the last one, so -1 means
	 * none are held.
	 */
	private static int[] heldKeys;
	private static int heldKeyCount;
	private static int lineHeight;

	private static final String[] audioMimeTypes = { "audio/midi", "audio/wav", "audio/amr", "audio/mpeg" };

	private static Player player;
	private static int currentTrack;
	/**
	 * 0 means music is off: playMusic does nothing and setPlayState(0) drops the current track.
	 */
	private static int playState;
	private static int currentLoops;

	/**
	 * Name of the archive held in archiveData, or null when none is loaded or the last load
	 * failed.
	 */
	private static String loadedName;
	private static byte[] archiveData;

	/**
	 * Property values numbered from 1, taken from the bundled file p and from app properties;
	 * value n sits at index n-1.
	 */
	private static String[] strings;
	private static String resourcePrefix = "";

	/**
	 * Once lockRecords sets this, writeRecord no longer changes any store; saveRecord ignores it.
	 */
	private static boolean recordsLocked;

	private static GameMenu gameMenu;

	private static ImageRenderer renderer;

	public GameView() {
		// false keeps key events flowing to keyPressed and keyReleased.
		super(false);
		setFullScreenMode(true);
		// Starts with room for five held keys; keyPressed grows the array by one slot when it is
		// full.
		heldKeys = new int[5];
		heldKeyCount = -1;
	}

	public static void stopMusic() {
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Removes every copy of the key from the held list by shifting later entries down, then
	 * reports a release (action 1). For example, [5, 7, 5] with key 5 becomes [7], and
	 * heldKeyCount drops from 2 to 0.
	 */
	protected final void keyReleased(int key) {
		int skip = 0;
		for (int i = 0; i <= heldKeyCount; i++) {
			if (heldKeys[i] == key) {
				skip++;
			}
			else {
				heldKeys[i - skip] = heldKeys[i];
			}
		}
		heldKeyCount -= skip;
		// -6 and -7 are the soft keys, handled in keyPressed only
		if (key != -6 && key != -7) {
			game.dispatchKey(key, 1);
		}
	}

	/**
	 * Pauses the game when the canvas is hidden; any Throwable from pauseApp is swallowed so that
	 * the system callback returns normally.
	 */
	protected final void hideNotify() {
		try {
			game.pauseApp();
		} catch (Throwable th) {
		}
	}

	// A resource id holds the archive index in the high 16 bits and the entry index in the low 16 bits.
	public static byte[] readResource(int resourceId) {
		byte[] result = null;
		if (resourceId != -1) {
			int archiveIndex = resourceId >>> 16;
			int entryIndex = resourceId & 0xFFFF;
			// For example, id 0x00020005 loads archive r2 and returns a copy of its entry 5.
			String name = "r" + archiveIndex;
			loadArchive(name);
			result = readArchiveEntry(entryIndex);
		}
		return result;
	}

	/**
	 * Auto-repeat reaches the game as action 2; soft keys are not repeated.
	 */
	protected final void keyRepeated(int key) {
		if (key != -6 && key != -7) {
			game.dispatchKey(key, 2);
		}
	}

	/**
	 * Keeps one archive in memory: asking again for the loaded name costs nothing, while a
	 * different name discards the old buffer. The first four bytes give the total archive size
	 * with the header included, so the buffer has that size and filling starts at offset 4. Entry
	 * offsets therefore count from the start of the archive. Returns false when the resource is
	 * missing or reading fails.
	 */
	private static boolean loadArchive(String name) {
		boolean ok = false;
		if (name.equals(loadedName)) {
			ok = true;
		} else {
			AppControl.busy = true;
			AppControl.working = true;
			// Cleared before reading so that a failed load is not taken as cached on the next
			// call.
			loadedName = null;
			archiveData = null;
			try {
				byte[] header = new byte[4];
				// Points archiveData at the header so that readInt(0) can decode the size.
				archiveData = header;
				InputStream in = instance.getClass().getResourceAsStream(resourcePrefix + name);
				if (in != null) {
					in.read(header, 0, 4);
					int totalSize = readInt(0);
					int offset = 4;
					byte[] buf = new byte[totalSize];
					archiveData = buf;
					while (offset < totalSize) {
						offset += in.read(buf, offset, totalSize - offset);
					}
					in.close();
					loadedName = name;
					ok = true;
				}
			} catch (Exception e) {
			}
		}
		return ok;
	}

	/**
	 * Returns the priority that putResource stored for the slot; a slot that was never put throws
	 * NullPointerException when the value is unboxed.
	 */
	public static int getResourceParam(int slot) {
		return ((Integer) resources.get(new Integer(0x3000000 | slot))).intValue();
	}

	/** Closes the player but keeps it and its track, so setPlayState can build it again. */
	public static void releasePlayer() {
		closePlayer(player);
	}

	public static void showGame(boolean suppressNextResume) {
		// The next showNotify is skipped, so switching back to this canvas does not restart the
		// game through startApp.
		skipResume = true;
		Display.getDisplay(AppControl.app).setCurrent(instance);
	}

	public static void setGame(AppControl game) {
		// Creates the canvas only once; later calls just change the game it reports to.
		if (instance == null) {
			instance = new GameView();
		}
		GameView.game = game;
	}

	public static int getScreenWidth() {
		return instance.getWidth();
	}

	/**
	 * Reads p as repeated pairs of an index byte counted from 1 and a UTF string until end of
	 * file, then lets app properties DCHOC-1 to DCHOC-25 replace them. It also loads archive l0_0
	 * through loadString(1) and empties the soft keys. lineHeight is the font height plus 6
	 * pixels, for example 20 for a 14-pixel font.
	 */
	public static void initResources() {
		AppControl.busy = true;
		AppControl.working = true;
		strings = new String[25];
		if (!"null".equals("null")) {
			resourcePrefix = "null";
		}
		try {
			InputStream in = instance.getClass().getResourceAsStream(resourcePrefix + "p");
			if (in != null) {
				DataInputStream dis = new DataInputStream(in);
				try {
					while (true) {
						byte idx = dis.readByte();
						strings[idx - 1] = dis.readUTF();
					}
				} catch (EOFException eofe) {
					dis.close();
				}
			}
		} catch (Exception e) {
		}
		// JAD properties override the bundled values
		for (int i = 1; i <= 25; i++) {
			String override = AppControl.app.getAppProperty("DCHOC-" + i);
			if (override != null) {
				strings[i - 1] = override;
			}
		}
		loadString(1);
		resources = new Hashtable();
		leftKeyCode = -1;
		rightKeyCode = -1;
		font = loadFont(Font.STYLE_BOLD, Font.SIZE_SMALL);
		int fh = font.getHeight();
		lineHeight = 2 + 2 + 2 + fh;
	}

	/**
	 * Any nonzero state first closes the player and then restarts it. A closed Player reports
	 * CLOSED, so the track is normally rebuilt from currentTrack and currentLoops. Errors while
	 * restarting are ignored and leave nothing playing.
	 */
	public static void setPlayState(int state) {
		playState = state;
		if (state == 0) {
			stopCurrentPlayer();
		} else {
			closePlayer(player);
			if (playState != 0 && player != null) {
				try {
					// A player closed by releasePlayer is rebuilt from currentTrack.
					if (player.getState() == Player.CLOSED) {
						player = createAndStartPlayer(currentTrack, currentLoops);
					} else {
						player.start();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Returns the player even when a later step fails, and null when creation fails; the volume is
	 * set to 50 only when the player offers a VolumeControl.
	 */
	private static Player createAndStartPlayer(int resourceId, int loopCount) {
		Player p = null;
		try {
			p = createPlayer(resourceId);
			// Prefetching first keeps start from doing the loading.
			if (p.getState() != Player.PREFETCHED) {
				p.prefetch();
			}
			p.setLoopCount(loopCount);
			VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
			if (vc != null) {
				vc.setLevel(50);
			}
			p.start();
		} catch (Exception e) {
		}
		return p;
	}

	/**
	 * Records the key as held, then dispatches it. -6 and -7 send the soft-key code assigned to
	 * that side with action 3, or nothing when that side is empty; any other key goes out as a
	 * press (action 0). releaseHeldKeys acts only for mode 0, so the call with 3 leaves the held
	 * keys as they are.
	 */
	protected final void keyPressed(int key) {
		releaseHeldKeys(3);
		heldKeyCount++;
		if (heldKeyCount >= heldKeys.length) {
			int[] bigger = new int[heldKeys.length + 1];
			System.arraycopy(heldKeys, 0, bigger, 0, heldKeys.length);
			heldKeys = bigger;
		}
		heldKeys[heldKeyCount] = key;
		if (key != -6) {
			if (key != -7) {
				game.dispatchKey(key, 0);
			} else if (rightKeyCode != -1) {
				game.dispatchKey(rightKeyCode, 3);
			}
		} else if (leftKeyCode != -1) {
			game.dispatchKey(leftKeyCode, 3);
		}
	}

	/**
	 * Reads property 22 as an index into the last table row and loads that string id; -2 gives an
	 * empty string. For example, property value 3 selects id 100, which is entry 100 of archive
	 * l0_0. A one-character result counts as none, and any missing value yields an empty string.
	 */
	public static String getPromptText(int kind) {
		String s = null;
		int[][] table = { { -1, -2, -2, -2, -2 }, { -1, -2, -2, -2, -1 }, { -1, 99, -2, 100, 101 } };
		String typeStr = loadProperty(22);
		if (typeStr != null) {
			int typeIdx = Integer.parseInt(typeStr);
			int strId = table[2][typeIdx];
			s = loadString(strId);
			if (s != null && s.length() == 1) {
				s = null;
			}
		}
		return s != null ? s : "";
	}

	/**
	 * A single argument fills %U; several arguments fill %0U, %1U and so on, by position. Only the
	 * first occurrence of each token is replaced, and an exception returns the replacements made
	 * up to that point.
	 */
	public static String formatMessage(String template, String[] args) {
		try {
			if (args.length == 1) {
				template = replaceToken(template, "%U", args[0]);
			} else {
				for (int i = 0; i < args.length; i++) {
					template = replaceToken(template, "%" + i + "U", args[i]);
				}
			}
		} catch (Exception e) {
		}
		return template;
	}

	public static int getLineHeight() {
		return lineHeight;
	}

	/**
	 * -1 yields null and -2 an empty string. Other ids load archive l0_ followed by the high 16
	 * bits and decode the entry named by the low 16 bits with readUTF, so each entry begins with a
	 * two-byte length. Any failure returns null.
	 */
	public static String loadString(int resourceId) {
		String result = null;
		if (resourceId == -1) {
			result = null;
		} else if (resourceId == -2) {
			result = "";
		} else {
			try {
				int archiveIndex = resourceId >>> 16;
				int entryIndex = resourceId & 0xFFFF;
				String name = "l" + 0 + "_" + archiveIndex;
				loadArchive(name);
				byte[] entry = readArchiveEntry(entryIndex);
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(entry));
				result = dis.readUTF();
				dis.close();
			} catch (Exception ex) {
			}
		}
		return result;
	}

	/**
	 * Deleting the store first leaves the new store with the data as its only record, record id 1,
	 * which readRecord reads back; null data just deletes the store.
	 */
	public static void saveRecord(String recordName, byte[] data) {
		AppControl.busy = true;
		AppControl.working = true;
		try {
			RecordStore.deleteRecordStore(recordName);
		} catch (Exception e) {
		}
		if (data != null) {
			try {
				RecordStore rs = RecordStore.openRecordStore(recordName, true);
				rs.addRecord(data, 0, data.length);
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Anchor 1 places the key on the left, anchor 0 decides by priority, and any other value
	 * places it on the right. Under anchor 0, priority 0 or 1 takes the left side if it is free; a
	 * priority lower than the current left key moves that key right, otherwise the new key goes
	 * right. Other priorities take the right side if it is free; a priority higher than the
	 * current right key moves that key left, otherwise the new key goes left. For example, a left
	 * key at priority 1 and a new key at 0 end with the old key on the right.
	 */
	public static void showSoftKey(int keyCode, int anchor) {
		String labelText = (String) resources.get(new Integer(0x1000000 | keyCode));
		Image icon = (Image) resources.get(new Integer(0x2000000 | keyCode));
		int priority = ((Integer) resources.get(new Integer(0x3000000 | keyCode))).intValue();
		int targetSide = -1;
		boolean placeLeft = true;
		if (anchor == 0) {
			if (priority == 0 || priority == 1) {
				if (leftKeyCode != -1) {
					if (priority < leftPriority) {
						targetSide = leftKeyCode;
					} else {
						placeLeft = false;
					}
				} else if (rightKeyCode != -1) {
				}
			} else if (rightKeyCode == -1) {
				placeLeft = false;
			} else if (priority > rightPriority) {
				targetSide = rightKeyCode;
				placeLeft = false;
			}
			if (targetSide != -1) {
				// Clearing both sides drops any key on the other side before the displaced key is
				// placed there.
				clearSoftKeys();
				if (placeLeft) {
					showSoftKey(targetSide, 3);
				} else {
					showSoftKey(targetSide, 1);
				}
			}
		} else if (anchor != 1) {
			placeLeft = false;
		}
		if (placeLeft) {
			leftKeyCode = keyCode;
			leftIcon = icon;
			leftLabel = labelText;
			leftPriority = priority;
		} else {
			rightKeyCode = keyCode;
			rightIcon = icon;
			rightLabel = labelText;
			rightPriority = priority;
		}
	}

	/**
	 * Registered as the listener of every player that is created; no events are acted on.
	 */
	public final void playerUpdate(Player player, String event, Object data) {
	}

	public static int getScreenHeight() {
		return instance.getHeight();
	}

	/**
	 * Returns the raw value, except for index 5. That value is split on !.! and rebuilt, with each
	 * part i replaced by a non-empty DCHOC-GMG-i property, and a property equal to value 25
	 * becomes none. For example, a!.!b with DCHOC-GMG-1 equal to value 25 returns a!.!none. Null
	 * is returned when every part is none.
	 */
	public static String loadProperty(int index) {
		String result = strings[index - 1];
		if (index == 5) {
			// "!.!"-separated list; each part may be overridden by a DCHOC-GMG-n property
			String raw = result;
			result = null;
			if (raw != null) {
				String sep = "!.!";
				String disabledValue = strings[24];
				boolean allNone = true;
				int count = 0;
				int p;
				// Counts the parts: each pass steps past one separator, so a!.!b gives 2.
				for (int start = 0; start < raw.length(); start = p + sep.length()) {
					count++;
					p = raw.indexOf(sep, start);
					if (p == -1) {
						p = raw.length();
					}
				}
				String[] parts = new String[count];
				int pos = 0;
				for (int i = 0; i < parts.length; i++) {
					int end = raw.indexOf(sep, pos);
					if (end == -1) {
						end = raw.length();
					}
					String part = raw.substring(pos, end);
					String key = "DCHOC-GMG-" + i;
					String prop = AppControl.app.getAppProperty(key);
					if (prop != null && !prop.equals("")) {
						if (prop.equals(disabledValue)) {
							prop = "none";
						}
						part = prop;
					}
					if (!part.equals("none") && allNone) {
						allNone = false;
					}
					parts[i] = part;
					pos = end + sep.length();
				}
				if (!allNone) {
					result = parts[0];
					for (int i = 1; i < parts.length; i++) {
						result = result + sep + parts[i];
					}
				}
			}
		}
		return result;
	}

	/**
	 * Forgets the track as well, so a later setPlayState cannot bring it back.
	 */
	public static void stopCurrentPlayer() {
		closePlayer(player);
		currentTrack = -1;
		player = null;
	}

	public static void releaseHeldKeys(int mode) {
		if (mode == 0) {
			// Sends a release (action 1) for every held key before emptying the list.
			for (int i = 0; i <= heldKeyCount; i++) {
				game.dispatchKey(heldKeys[i], 1);
			}
			heldKeyCount = -1;
		}
	}

	public static String getAppProperty(String propName) {
		return AppControl.app.getAppProperty(propName);
	}

	/**
	 * Uses the same offset table as readArchiveEntry but wraps the cached buffer instead of
	 * copying the entry. A later loadArchive allocates a new buffer, so a reader that is still
	 * open keeps reading the old bytes.
	 */
	public static DataReader loadStream(int resourceId) {
		DataReader result = null;
		if (resourceId != -1) {
			int archiveIndex = resourceId >>> 16;
			int entryIndex = resourceId & 0xFFFF;
			String name = "r" + archiveIndex;
			loadArchive(name);
			int totalLen = archiveData.length;
			int entryCount = readInt(4);
			int entryOffset = readInt(8 + (entryIndex << 2));
			int entryLen;
			if (entryIndex == entryCount - 1) {
				entryLen = totalLen - entryOffset;
			} else {
				entryLen = readInt(8 + (entryIndex << 2) + 4) - entryOffset;
			}
			DataReader reader = new DataReader();
			reader.ownsStream = true;
			reader.size = entryLen;
			reader.stream = new DataInputStream(new ByteArrayInputStream(archiveData, entryOffset, entryLen));
			result = reader;
		}
		return result;
	}

	public static void clearSoftKeys() {
		leftKeyCode = -1;
		leftIcon = null;
		leftLabel = null;
		rightKeyCode = -1;
		rightIcon = null;
		rightLabel = null;
	}

	/**
	 * Replaces any current track: the old player is closed and cleared before the new one starts,
	 * and the loop count is kept so that setPlayState can rebuild the player.
	 */
	public static void playMusic(int resourceId, int loopCount) {
		if (playState != 0 && resourceId != -1) {
			closePlayer(null);
			stopCurrentPlayer();
			currentLoops = loopCount;
			player = createAndStartPlayer(resourceId, loopCount);
			currentTrack = resourceId;
		}
	}

	/**
	 * Big-endian: the bytes 00 00 01 02 read as 258.
	 */
	private static int readInt(int off) {
		return (archiveData[off] & 0xFF) << 24 | (archiveData[off + 1] & 0xFF) << 16
				| (archiveData[off + 2] & 0xFF) << 8 | archiveData[off + 3] & 0xFF;
	}

	// Maps a raw key code to a digit key code ('2','4','5','6','8'), or 0 if none applies.
	public static int mapKeyCode(int raw) {
		int gameAction = 0;
		// Digit, star and pound codes pass through unchanged; other codes go through the canvas
		// game-action mapping.
		if ((raw < KEY_NUM0 || raw > KEY_NUM9) && raw != KEY_STAR && raw != KEY_POUND) {
			try {
				gameAction = raw != -11111 ? instance.getGameAction(raw) : 0;
			} catch (Exception e) {
			}
			if (gameAction != 0) {
				if (gameAction == FIRE) {
					raw = KEY_NUM5;
				} else if (gameAction == UP) {
					raw = KEY_NUM2;
				} else if (gameAction == DOWN) {
					raw = KEY_NUM8;
				} else if (gameAction == LEFT) {
					raw = KEY_NUM4;
				} else if (gameAction == RIGHT) {
					raw = KEY_NUM6;
				} else {
					raw = 0;
				}
			} else {
				raw = 0;
			}
		}
		return raw;
	}

	/**
	 * Always treats the data as the first MIME type in audioMimeTypes; any failure, including a
	 * missing resource, returns null.
	 */
	private static Player createPlayer(int resourceId) {
		Player created;
		try {
			created = Manager.createPlayer(new ByteArrayInputStream(readResource(resourceId)), audioMimeTypes[0]);
			created.addPlayerListener(instance);
		} catch (Exception e) {
			return null;
		}
		return created;
	}

	/**
	 * Sets the repainting flag around a forced, synchronous repaint, so paint draws only the
	 * frames requested here.
	 */
	public static void repaintNow() {
		repainting = true;
		instance.repaint();
		instance.serviceRepaints();
		repainting = false;
	}

	public static void lockRecords() {
		recordsLocked = true;
	}

	/**
	 * Returns record 1 of the store, or null when the store is missing or empty.
	 */
	public static byte[] readRecord(String name) {
		AppControl.busy = true;
		AppControl.working = true;
		byte[] result = null;
		try {
			RecordStore rs = RecordStore.openRecordStore(name, false);
			result = rs.getRecord(1);
			rs.closeRecordStore();
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Stores the text id, its loaded label, the icon if there is one, and the priority under the
	 * slot's tagged keys; showSoftKey needs the label and priority entries for its slot.
	 */
	public static void putResource(int slot, int textId, Image icon, int priority) {
		resources.put(new Integer(0 | slot), new Integer(textId));
		resources.put(new Integer(0x1000000 | slot), loadString(textId));
		if (icon != null) {
			resources.put(new Integer(0x2000000 | slot), icon);
		}
		resources.put(new Integer(0x3000000 | slot), new Integer(priority));
	}

	// Archive layout: total size, entry count, then a table of entry offsets.
	private static byte[] readArchiveEntry(int index) {
		int totalLen = archiveData.length;
		int entryCount = readInt(4);
		int entryOffset = readInt(8 + (index << 2));
		int entryLen;
		// The last entry runs to the end of the archive, and each other entry ends where the next
		// one begins. Offsets 20, 50 and 90 in a 120-byte archive give lengths 30, 40 and 30.
		if (index == entryCount - 1) {
			entryLen = totalLen - entryOffset;
		} else {
			entryLen = readInt(8 + (index << 2) + 4) - entryOffset;
		}
		byte[] result = new byte[entryLen];
		System.arraycopy(archiveData, entryOffset, result, 0, entryLen);
		return result;
	}

	/**
	 * Paints the game, then restores the full-screen clip that the game may have narrowed. Each
	 * soft key is then drawn in its bottom corner, 2 pixels from the edges: as an icon when one is
	 * set, otherwise as outlined label text.
	 */
	public final void paint(Graphics g) {
		if (repainting) {
			game.paintScreen(g);
			g.setClip(0, 0, instance.getWidth(), instance.getHeight());
			int w = instance.getWidth();
			int h = instance.getHeight();
			int y = h - 2;
			g.setFont(font);
			int x;
			if (leftKeyCode != -1) {
				if (leftIcon != null) {
					g.drawImage(leftIcon, 2, y - leftIcon.getHeight(), Graphics.TOP | Graphics.LEFT);
				} else {
					x = 3;
					int textY = y - 1;
					// black outline, then white text
					g.setColor(0);
					g.drawString(leftLabel, x - 1, textY, Graphics.BOTTOM | Graphics.LEFT);
					g.drawString(leftLabel, x, textY - 1, Graphics.BOTTOM | Graphics.LEFT);
					g.drawString(leftLabel, x + 1, textY, Graphics.BOTTOM | Graphics.LEFT);
					g.drawString(leftLabel, x, textY + 1, Graphics.BOTTOM | Graphics.LEFT);
					g.setColor(16777215);
					g.drawString(leftLabel, x, textY, Graphics.BOTTOM | Graphics.LEFT);
				}
			}
			if (rightKeyCode != -1) {
				if (rightIcon != null) {
					g.drawImage(rightIcon, w - 2 - rightIcon.getWidth(), y - rightIcon.getHeight(), Graphics.TOP | Graphics.LEFT);
				} else {
					x = w - 2;
					int textY = y - 1;
					g.setColor(0);
					g.drawString(rightLabel, x - 1, textY, Graphics.BOTTOM | Graphics.RIGHT);
					g.drawString(rightLabel, x, textY - 1, Graphics.BOTTOM | Graphics.RIGHT);
					g.drawString(rightLabel, x + 1, textY, Graphics.BOTTOM | Graphics.RIGHT);
					g.drawString(rightLabel, x, textY + 1, Graphics.BOTTOM | Graphics.RIGHT);
					g.setColor(16777215);
					g.drawString(rightLabel, x, textY, Graphics.BOTTOM | Graphics.RIGHT);
				}
			}
		}
	}

	/**
	 * Same as saveRecord, except that nothing is deleted or written after lockRecords.
	 */
	public static void writeRecord(String recordName, byte[] data) {
		AppControl.busy = true;
		AppControl.working = true;
		if (recordsLocked) {
		} else {
			try {
				RecordStore.deleteRecordStore(recordName);
			} catch (Exception e) {
			}
			if (data != null) {
				try {
					RecordStore rs = RecordStore.openRecordStore(recordName, true);
					rs.addRecord(data, 0, data.length);
					rs.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
	}

	public static int getPlayState() {
		return playState;
	}

	public static Image loadImage(int resourceId) {
		Image result = null;
		if (resourceId != -1) {
			byte[] raw = readResource(resourceId);
			result = Image.createImage(raw, 0, raw.length);
		}
		return result;
	}

	/**
	 * Replaces only the first occurrence; a missing token leaves the string unchanged.
	 */
	private static String replaceToken(String str, String from, String to) {
		int idx = str.indexOf(from);
		if (idx >= 0) {
			str = str.substring(0, idx) + to + str.substring(idx + from.length());
		}
		return str;
	}

	/**
	 * Stops, deallocates and closes, in that order; the first step that fails skips the rest.
	 */
	private static void closePlayer(Player p) {
		if (p != null) {
			try {
				p.stop();
				p.deallocate();
				p.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Resumes the game through startApp each time the canvas is shown, except once after showGame.
	 */
	protected final void showNotify() {
		if (skipResume) {
			skipResume = false;
		} else {
			try {
				game.startApp();
			} catch (Throwable th) {
			}
		}
	}

	/**
	 * Small requests are raised to medium, and every font is monospace.
	 */
	public static Font loadFont(int style, int size) {
		if (size == Font.SIZE_SMALL) {
			size = Font.SIZE_MEDIUM;
		}
		return Font.getFont(Font.FACE_MONOSPACE, style, size);
	}

	/**
	 * Created on first use and shared after that.
	 */
	public static GameMenu getGameMenu() {
		if (gameMenu == null) {
			gameMenu = new GameMenu();
		}
		return gameMenu;
	}

	public static ImageRenderer getRenderer() {
		if (renderer == null) {
			renderer = new ImageRenderer();
		}
		return renderer;
	}

	/**
	 * Returns a new four-slot array filled by DCPizza.loadHighScores.
	 */
	public static Object[] createScoreState() {
		Object[] s = new Object[4];
		DCPizza.loadHighScores(s);
		return s;
	}
}
