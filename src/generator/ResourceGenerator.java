/*
 * Builds each archive entry in memory as bytes keyed by id, in three binary maps and one string
 * map, then writes each map as an offset-indexed archive. main fixes the order: every builder runs
 * first and the archives are written last, because building frame sets also adds image streams to
 * r3. The state the builders share is the image cache: imageIds maps an image's size, colour and
 * border to an r3 id taken from nextImage, so equal images are stored once. Every multi-byte value
 * goes through the big-endian Bytes builder.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Writes the archives the game reads (r1, r2, r3, l0_0) into the build's classes, in the formats
 * of shared/RESOURCES.md and shared/SCREENS.md: plain English strings, solid-colour placeholder
 * frame sets, one-note music, the soft-key table and the screen data.
 * Run by the build: java src/generator/ResourceGenerator.java OUTPUT_DIR
 */
public final class ResourceGenerator {

	/**
	 * Entries per archive, keyed by entry id. These must be TreeMaps because writeArchive casts to
	 * TreeMap to find the highest id.
	 */
	private final Map<Integer, byte[]> r1 = new TreeMap<>();
	private final Map<Integer, byte[]> r2 = new TreeMap<>();
	private final Map<Integer, byte[]> r3 = new TreeMap<>();
	/**
	 * Text per string id; it is turned into writeUTF bytes only at the end of main.
	 */
	private final Map<Integer, String> strings = new TreeMap<>();
	/**
	 * Maps the cache key "WxH:colour:border" to the r3 id that holds that image.
	 */
	private final Map<String, Integer> imageIds = new HashMap<>();
	/**
	 * Next free r3 id for generated images; it starts above the fixed r3 entries 80 and 81.
	 */
	private int nextImage = 82;

	public static void main(String[] args) throws IOException {
		File out = new File(args[0]);
		out.mkdirs();
		ResourceGenerator g = new ResourceGenerator();
		g.strings();
		g.screenData();
		g.softKeys();
		g.music();
		g.arrows();
		g.moreGamesLayout();
		g.frameSets();
		// r3 entry 81 is stored with zero bytes, so its offset equals that of the next entry.
		g.r3.put(81, new byte[0]);
		// The archives are written only after frameSets has run, since imageId fills r3 while
		// frame sets are built.
		writeArchive(new File(out, "r1"), g.r1);
		writeArchive(new File(out, "r2"), g.r2);
		writeArchive(new File(out, "r3"), g.r3);
		Map<Integer, byte[]> text = new TreeMap<>();
		for (Map.Entry<Integer, String> e : g.strings.entrySet()) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			// writeUTF writes a two-byte length and then modified UTF-8, so each text entry
			// carries its own length; text over 65535 encoded bytes throws.
			new DataOutputStream(b).writeUTF(e.getValue());
			text.put(e.getKey(), b.toByteArray());
		}
		writeArchive(new File(out, "l0_0"), text);
	}

	/** int total size, int entry count, one absolute offset per entry, then the entries. */
	static void writeArchive(File file, Map<Integer, byte[]> entries) throws IOException {
		// The count is the highest id plus one, so ids with no entry still get an index slot.
		// Example: ids {0, 2} with lengths 5 and 3 give count 3, header 20, offsets 20, 25, 25 and
		// total 28.
		int count = entries.isEmpty() ? 0 : ((TreeMap<Integer, byte[]>) entries).lastKey() + 1;
		// Two ints (total and count), plus one int offset per slot.
		int header = 8 + 4 * count;
		int total = header;
		int[] offsets = new int[count];
		for (int i = 0; i < count; i++) {
			offsets[i] = total;
			byte[] e = entries.get(i);
			// A missing id adds nothing, so its offset equals the next one and it reads as zero
			// length.
			total += e == null ? 0 : e.length;
		}
		try (DataOutputStream d = new DataOutputStream(new FileOutputStream(file))) {
			// The total counts the header as well as the entry data.
			d.writeInt(total);
			d.writeInt(count);
			for (int o : offsets) {
				d.writeInt(o);
			}
			for (int i = 0; i < count; i++) {
				byte[] e = entries.get(i);
				if (e != null) {
					d.write(e);
				}
			}
		}
	}

	// ---- strings (l0_0) ----

	private void strings() {
		// Ids are sparse; in l0_0 each unused id below the highest one becomes a zero-length
		// entry.
		s(1, "Match Three");
		s(16, "Unlock the full game");
		s(17, "Secret code accepted");
		s(21, "Press Play to start this level");
		s(36, "High scores");
		s(43, "Press Play to play this level again");
		s(44, "Buy the full game");
		s(45, "More games");
		// The doubled backslash puts a backslash and an n into the text, not a newline character.
		s(47, "Match three or more pieces.\\nClear every cell before the time runs out.");
		s(49, "High scores");
		s(52, "Time is up! Retry the level?");
		s(56, "Loading...");
		String[] months = { "January", "February", "March", "April", "May", "June", "July", "August",
				"September", "October", "November", "December" };
		for (int i = 0; i < 12; i++) {
			// Months take ids 57 to 68.
			s(57 + i, months[i]);
		}
		s(70, "Every level is done. Well played!");
		s(71, "\\nGoal reached!");
		s(72, "Welcome! Level 1 is open: choose it to start.");
		s(73, "Swap two neighbouring pieces to line up three or more of a kind.");
		s(74, "Matched pieces clear the cells under them. Clear every cell before the time runs out.");
		s(75, "Lines longer than three leave a special piece behind.");
		s(76, "Select the blinking piece.");
		s(77, "Now select its neighbour to swap them.");
		s(78, "Well done! Keep matching until every cell is clear.");
		s(79, "Here");
		s(80, "Level complete");
		s(82, "Hurry, less than 20 seconds left!");
		s(83, "Look for lines of four or five: they leave special pieces.");
		s(85, "A special piece! Select it to set it off.");
		s(86, "Row piece: clears its whole row.");
		s(87, "Column piece: clears its whole column.");
		s(88, "Area piece: clears the pieces around it.");
		s(89, "Random piece: clears itself and one more cell.");
		s(90, "Time piece: adds 20 seconds.");
		s(91, "Shuffle piece: mixes up the board.");
		s(93, "Time used: %0U s\\nTime left: %1U s");
		s(99, "Free of charge");
		s(100, "Charges may apply");
		s(101, "Data charges may apply");
		s(104, "Go");
		s(105, "en");
		s(106, "This page has no link.");
		s(107, "The link could not be opened.");
		s(108, "This is the demo version.");
		s(109, "Plays left: %U");
		s(110, "No plays left.");
		s(111, "Enjoy the demo!");
		s(112, "Buy");
		s(113, "Get the full game now?");
		s(114, "Get the full game to keep playing.");
		s(115, "Thank you for playing the demo.");
		s(116, "Demo");
		s(120, "Enable sound?");
		s(121, "Yes");
		s(122, "No");
		s(123, "Play");
		s(124, "Options");
		s(125, "More games");
		s(126, "Help");
		s(127, "About");
		s(128, "Sound");
		s(129, "Off");
		s(130, "On");
		s(131, "Reset progress");
		s(132, "Reset progress?");
		s(133, "Swap two neighbouring pieces to line up three or more of a kind. Matched pieces clear "
				+ "the cells under them; clear every cell before the timer runs out.\\nLines of four or "
				+ "more leave a special piece: select it to set it off.\\nEach level won opens the next "
				+ "one on the calendar.");
		s(134, "A match-three puzzle");
		s(135, "Version 1.0");
		s(136, "Resume");
		s(137, "Restart level");
		s(138, "Quit to map");
		s(139, "Paused");
		s(140, "Main menu");
		s(141, "Select");
		s(142, "OK");
		s(143, "Retry");
		s(144, "Back");
		s(145, "Exit");
		s(146, "Quit");
		s(147, "Menu");
		s(148, "More games");
	}

	/**
	 * A repeated id replaces the earlier text.
	 */
	private void s(int id, String text) {
		strings.put(id, text);
	}

	// ---- soft keys (r3/80) ----

	private void softKeys() {
		// The middle column holds ids that are defined in strings().
		int[][] keys = { { 0, 141, 0 }, { 1, 142, 0 }, { 2, 143, 0 }, { 5, 144, 2 }, { 6, 145, 3 },
				{ 7, 146, 3 }, { 9, 147, 3 }, { 13, 144, 2 }, { 32, 123, 0 }, { 37, 123, 0 } };
		Bytes b = new Bytes();
		// A count byte, then for each row: a byte, an int, the int -1 (four 0xFF bytes) and a
		// byte. Ten 10-byte rows make a 101-byte entry.
		b.b(keys.length);
		for (int[] k : keys) {
			b.b(k[0]).i(k[1]).i(-1).b(k[2]);
		}
		r3.put(80, b.get());
	}

	// ---- screen data (r1/0) ----

	private static final int NONE = 255;
	private static final int SELECT = 0, BACK = 5, EXIT = 6;

	/**
	 * Lays out r1 entry 0 in this order: the target shorts, the node counts, one group byte per
	 * node, one short offset per record, and then the records themselves.
	 */
	private void screenData() {
		// A level's end (7) goes through pair 34, which prepares the score table, to 25 (28).
		int[] targets = { 0, 17, -1, 24, 0, 11, 6, 34, 24, 24, -1, 32, 18, 24, 4, 1, -1, 7, 20, 29, 4, 0, 0,
				5, 10, 30, 23, 21, 25 };
		// There are 40 nodes: 0 to 15 are menus, 16 to 31 are lists, and 32 to 39 are two-byte
		// pairs. This split decides which default record fills each slot.
		int menus = 16, lists = 16, pairs = 8, nodes = menus + lists + pairs;
		byte[][] records = new byte[nodes][];
		int[] groups = new int[nodes];
		// Nodes not set below keep group 9.
		java.util.Arrays.fill(groups, 9);
		for (int n = 0; n < menus; n++) {
			// The default menu has no items, no title (-1) and no soft keys.
			records[n] = menu(0, 0, 3, -1, -1, NONE, -1, NONE);
		}
		for (int n = menus; n < menus + lists; n++) {
			records[n] = list();
		}
		for (int n = menus + lists; n < nodes; n++) {
			// The default pair has both bytes set to NONE.
			records[n] = new byte[] { (byte) NONE, (byte) NONE };
		}
		// main menu
		groups[0] = 0;
		// Eleven items; the items with text -1 and transition NONE fill slots with nothing in
		// them.
		records[0] = menu(0, 2, 3, 140, SELECT, NONE, EXIT, 2,
				item(44, 26), item(148, 18), item(123, 11), item(36, 12), item(124, 14), item(148, 18),
				item(-1, NONE), item(-1, NONE), item(126, 15), item(127, 17), item(-1, NONE));
		// help: scrolling text
		groups[1] = 0;
		records[1] = menu(1, 0, 3, 126, BACK, NONE, -1, NONE, text(133));
		// options
		groups[4] = 0;
		records[4] = menu(0, 2, 3, 124, SELECT, NONE, BACK, NONE,
				options(128, 16, 129, 130), item(-1, NONE), item(-1, NONE), item(-1, NONE), item(131, 23));
		// reset confirmation
		groups[5] = 0;
		records[5] = menu(0, 2, 5, 132, SELECT, NONE, BACK, NONE, item(121, 20), item(122, 14));
		// sound question
		groups[6] = 0;
		records[6] = menu(0, 2, 3, 120, SELECT, NONE, -1, NONE, item(121, 21), item(122, 22));
		// about
		groups[7] = 0;
		records[7] = menu(0, 2, 5, 127, -1, NONE, BACK, NONE, text(1), text(134), text(135));
		// in-game options
		groups[10] = 2;
		records[10] = menu(0, 2, 3, 124, SELECT, NONE, BACK, NONE,
				item(136, 9), options(128, 10, 129, 130), item(-1, NONE), item(-1, NONE));
		// pause menu: Back resumes through shortcut 9
		groups[11] = 2;
		records[11] = menu(0, 2, 3, 139, SELECT, NONE, BACK, 9,
				item(136, 9), item(137, 13), item(124, 24), item(138, 19));
		// Each row gives the node, its group, and then that list's transition bytes. A row with
		// only two numbers gives an empty list.
		int[][] listData = { { 16, 5, 1 }, { 17, 5, 6 }, { 18, 0 }, { 20, 0 }, { 21, 0, 19 }, { 23, 0 },
				{ 24, 2 }, { 25, 0, 25 }, { 29, 6 }, { 30, 6, 19 } };
		for (int[] l : listData) {
			groups[l[0]] = l[1];
			// The transitions are everything after the first two numbers of the row.
			int[] entries = new int[l.length - 2];
			System.arraycopy(l, 2, entries, 0, entries.length);
			records[l[0]] = list(entries);
		}
		groups[32] = 0;
		// Nodes 32 and 34 fall in the pair range, so they stay two bytes like the default pairs.
		records[32] = new byte[] { 27, 19 };
		groups[34] = 0;
		records[34] = new byte[] { (byte) NONE, 28 };

		Bytes b = new Bytes();
		// The count is one byte, so there must be fewer than 256 targets. Each target is a short,
		// so -1 becomes 0xFFFF.
		b.b(targets.length).b(0);
		for (int t : targets) {
			b.s(t);
		}
		b.b(0).b(menus).b(lists).b(pairs);
		for (int g : groups) {
			b.b(g);
		}
		// Offsets count from the start of the entry: the bytes so far, plus two per offset still
		// to write, plus the one byte written after the offsets. Here 2 + 58 + 4 + 40 = 104 bytes
		// are already written, so the first record starts at 104 + 80 + 1 = 185.
		int offset = b.size() + 2 * nodes + 1;
		for (byte[] r : records) {
			// Offsets are shorts, so the whole entry must stay under 64 KiB.
			b.s(offset);
			offset += r.length;
		}
		b.b(16);
		for (byte[] r : records) {
			b.raw(r);
		}
		r1.put(0, b.get());
	}

	/**
	 * Writes the item count, orientation, align, style, title id, one empty image, a constant 1,
	 * and the left and right soft keys with their shortcut bytes. The items follow back to back
	 * with no length fields.
	 */
	private static byte[] menu(int orientation, int align, int style, int title, int left, int leftShortcut,
			int right, int rightShortcut, byte[]... items) {
		Bytes b = new Bytes();
		b.b(items.length).b(orientation).b(align).b(style).i(title);
		images(b, 1);
		b.b(1).b(left).b(leftShortcut).b(right).b(rightShortcut);
		for (byte[] item : items) {
			b.raw(item);
		}
		return b.get();
	}

	/**
	 * Each empty image reference is an int -1 followed by a zero byte, five bytes in all.
	 */
	private static void images(Bytes b, int n) {
		for (int i = 0; i < n; i++) {
			b.i(-1).b(0);
		}
	}

	/**
	 * Kind 0: a text id, three empty images and a transition byte, 21 bytes in all.
	 */
	private static byte[] item(int text, int transition) {
		Bytes b = new Bytes().b(0).i(text);
		images(b, 3);
		return b.b(transition).get();
	}

	/**
	 * Kind 1: a text id, four empty images, the label count, the label ids, one empty image per
	 * label, then a transition byte. For options(128, 16, 129, 130): 1 + 4 + 20 + 1 + 8 + 10 + 1 =
	 * 45 bytes.
	 */
	private static byte[] options(int text, int transition, int... labels) {
		Bytes b = new Bytes().b(1).i(text);
		images(b, 4);
		b.b(labels.length);
		for (int l : labels) {
			b.i(l);
		}
		images(b, labels.length);
		return b.b(transition).get();
	}

	/**
	 * Kind 4: a text id and one empty image, with no transition byte.
	 */
	private static byte[] text(int text) {
		Bytes b = new Bytes().b(4).i(text);
		images(b, 1);
		return b.get();
	}

	/**
	 * A count byte, then one byte per transition.
	 */
	private static byte[] list(int... transitions) {
		Bytes b = new Bytes().b(transitions.length);
		for (int t : transitions) {
			b.b(t);
		}
		return b.get();
	}

	// ---- sound, arrows, more-games layout ----

	private void music() {
		// One array backs all six entries, so they hold identical bytes.
		byte[] midi = oneNote();
		for (int entry = 4; entry <= 7; entry++) {
			r1.put(entry, midi);
		}
		r2.put(0, midi);
		r2.put(1, midi);
	}

	/** A format-0 MIDI file holding one quarter note. */
	private static byte[] oneNote() {
		// At delta 0 a note-on for key 60 at velocity 80, at delta 96 a note-off, then at delta 0
		// the end-of-track meta event.
		byte[] track = { 0, (byte) 0x90, 60, 80, 96, (byte) 0x80, 60, 0, 0, (byte) 0xFF, 0x2F, 0 };
		Bytes b = new Bytes();
		// Header chunk: length 6, format 0, one track, 96 ticks per quarter note.
		b.raw("MThd".getBytes()).i(6).s(0).s(1).s(96);
		b.raw("MTrk".getBytes()).i(track.length).raw(track);
		return b.get();
	}

	private void arrows() throws IOException {
		// r1 entry 2 points left and entry 3 points right.
		r1.put(2, arrowPng(true));
		r1.put(3, arrowPng(false));
	}

	private static byte[] arrowPng(boolean left) throws IOException {
		BufferedImage image = new BufferedImage(7, 12, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 12; y++) {
			// Row widths grow from 1 to 6 and then shrink from 6 to 1 (rows 5 and 6 are both 6
			// wide). No row reaches all seven columns, so one edge column stays empty.
			int reach = y < 6 ? y + 1 : 12 - y;
			for (int x = 0; x < reach; x++) {
				// Mirroring fills from column 6 leftward, which gives a full-height edge on the
				// right and a tip pointing left. The colour is opaque yellow in ARGB.
				image.setRGB(left ? 6 - x : x, y, 0xFFFFFF00);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The ARGB image starts fully transparent, and the PNG keeps the alpha of pixels that were
		// never set.
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** Rows of: right text id, title id, right image id, left image id. */
	private void moreGamesLayout() {
		Bytes b = new Bytes();
		// Each row is four ints, so five rows make 1 + 80 = 81 bytes.
		int rows = 5;
		b.b(rows);
		for (int i = 0; i < rows; i++) {
			b.i(148).i(45).i(-1).i(-1);
		}
		r2.put(2, b.get());
	}

	// ---- frame sets (r2) and their image streams (r3) ----

	private static final int BROWN = 0x6B3E1E, DARK = 0x3B2010, LIGHT = 0xE8D5A8;

	private void frameSets() {
		// popup borders: edges and corners of two styles
		for (int entry = 3; entry <= 24; entry++) {
			// Entries 3 to 13 are DARK and entries 14 to 24 are BROWN.
			solid(entry, 4, 4, 0, 0, entry < 14 ? DARK : BROWN);
		}
		// the six tiles, a 11x11 piece inside a 15x15 cell
		int[] tiles = { 0xE02020, 0x20B020, 0x2050E0, 0xF0D020, 0xA030C0, 0x20C0C0 };
		for (int i = 0; i < 6; i++) {
			// The tiles fill entries 25 to 30.
			piece(25 + i, tiles[i]);
		}
		solid(31, 15, 15, 0, 0, DARK);
		solid(32, 15, 15, 0, 0, LIGHT);
		ring(33, 0xFFFFFF, 2);
		ring(34, 0xFF3030, 2);
		frames(35, 15, 15, 0, 0, false, new int[] { 0xFFFFFF, 0xC0C0C0, 0x808080 }, new int[] { 200, 200, 200 });
		frames(36, 15, 15, 0, 0, false, new int[] { 0xFFFF80, 0xC0C060, 0x808040 }, new int[] { 200, 200, 200 });
		ring(37, 0x40FFFF, 1);
		// top panel with the timer bar rectangle as placement 0
		set(38, 176, 18, 0, 0, false, new int[] { BROWN }, new int[] { 0 }, new int[][] { { 0, 8, 5, 160, 8 } });
		solid(39, 16, 16, 0, 0, 0x4D1309);
		// special tiles: column, random, area, row, shuffle, time
		int[] specials = { 0xFFFFFF, 0x000000, 0x808080, 0xFF80C0, 0xFF8000, 0x006000 };
		for (int i = 0; i < 6; i++) {
			piece(40 + i, specials[i]);
		}
		// digits, placement 0 width is the advance
		int[] digits = new int[10];
		for (int i = 0; i < 10; i++) {
			// The greys run from 0x202020 up to 0xB0B0B0 for i = 9, so no channel carries into the
			// next one.
			digits[i] = 0x202020 + i * 0x101010;
		}
		set(46, 4, 6, 0, 0, false, digits, new int[10], new int[][] { { 0, 0, 0, 5, 7 } });
		for (int entry = 47; entry <= 52; entry++) {
			solid(entry, 8, 8, 4, 4, BROWN);
		}
		// map background at the screen centre: 1 grid x and width, 2 grid y, 5 month name
		set(53, 160, 200, 80, 100, false, new int[] { LIGHT }, new int[] { 0 },
				new int[][] { { 1, -70, -60, 140, 70 }, { 2, -70, -60, 140, 70 }, { 5, -70, -88, 100, 14 } });
		// Durations of 300 do not fit in a byte, so this set is written with two-byte durations.
		rings(54, 22, 22, 11, 11, true, new int[] { 0xFFFFFF, 0xFFFF00 }, new int[] { 300, 300 },
				new int[][] { { 0, 0, 16, 0, 0 } });
		set(55, 8, 8, -6, 18, false, new int[] { 0x40A040, 0x40C040, 0x4040A0, 0x4040C0 }, new int[4], null);
		rings(56, 22, 22, 11, 11, false, new int[] { 0x808080, 0xC0C0C0, 0xFFFFFF }, new int[] { 100, 100, 100 }, null);
		frames(57, 12, 12, 6, 6, false, new int[] { 0x606060, 0x909090, 0xC0C0C0 }, new int[] { 150, 150, 150 });
		frames(58, 12, 12, 6, 6, false, new int[] { 0x806000, 0xC09000, 0xFFD700 }, new int[] { 150, 150, 150 });
		frames(59, 16, 16, 8, 8, false, new int[] { 0x4060A0, 0x5070C0, 0x6080FF }, new int[] { 100, 100, 100 });
		set(60, 16, 16, 8, 8, false, new int[] { 0x505050 }, new int[] { 0 },
				new int[][] { { 0, 32, 12, 0, 0 }, { 1, 0, -12, 0, 0 } });
		solid(61, 8, 8, 4, 4, 0xFFD700);
		solid(62, 20, 14, 0, 0, 0xF8F0D8);
		set(63, 16, 12, 0, 0, false, new int[] { BROWN, DARK }, new int[2], null);
		frames(64, 16, 16, 8, 8, false, new int[] { 0xA04060, 0xC05070, 0xFF6080 }, new int[] { 100, 100, 100 });
		solid(65, 16, 16, 8, 8, 0x505050);
		set(66, 10, 10, 5, 5, false, new int[] { 0xFFFF80, 0xFFD700, 0x808080 }, new int[3], null);
		set(67, 8, 4, -8, 6, false, new int[] { 0xFFD700, 0x808080 }, new int[2], null);
		set(68, 8, 4, -8, -10, false, new int[] { 0xFFD700, 0x808080 }, new int[2], null);
		solid(70, 60, 40, 30, 20, BROWN);
		solid(79, 4, 4, 0, 0, BROWN);
		// scroll arrows: normal, scrolling, pressed (played once); also the hint pointers
		solid(88, 10, 6, 0, 0, 0xFFFF00);
		frames(89, 10, 6, 0, 0, true, new int[] { 0xFFFF00, 0xFFFFC0 }, new int[] { 150, 150 });
		frames(90, 10, 6, 0, 0, false, new int[] { 0xFFFFFF, 0xFFFF00 }, new int[] { 100, 100 });
		solid(91, 10, 6, 0, 0, 0xFFFF00);
		frames(92, 10, 6, 0, 0, true, new int[] { 0xFFFF00, 0xFFFFC0 }, new int[] { 150, 150 });
		frames(93, 10, 6, 0, 0, false, new int[] { 0xFFFFFF, 0xFFFF00 }, new int[] { 100, 100 });
		// side panel for landscape screens, placement 0 the vertical timer bar
		set(94, 32, 120, 0, 0, false, new int[] { BROWN }, new int[] { 0 }, new int[][] { { 0, 8, 8, 16, 104 } });
		// goal marker: its total duration is the meter length
		frames(95, 6, 10, 3, 5, false, new int[] { 0x00FF00, 0xFFFF00, 0xFF8000, 0xFF0000 },
				new int[] { 2500, 2500, 2500, 2500 });
	}

	/**
	 * One frame of duration 0, no placements, filled with a single colour.
	 */
	private void solid(int entry, int w, int h, int ox, int oy, int colour) {
		set(entry, w, h, ox, oy, false, new int[] { colour }, new int[] { 0 }, null);
	}

	private void frames(int entry, int w, int h, int ox, int oy, boolean loop, int[] colours, int[] durations) {
		set(entry, w, h, ox, oy, loop, colours, durations, null);
	}

	/**
	 * An 11x11 RGB image placed at (2, 2) in a 15x15 cell leaves a two-pixel margin on every side.
	 * The image has no alpha, so the default image type 0xFE applies.
	 */
	private void piece(int entry, int colour) {
		byte[] image = image(11, 11, colour, 0);
		r2.put(entry, frameSet(15, 15, 0, 0, false, new int[] { 0 }, null, new int[][] { { 2, 2, imageId(image, 11, 11, colour, 0) } }));
	}

	/** A 15x15 cell frame: a coloured border, transparent inside. */
	private void ring(int entry, int colour, int border) {
		ringsOf(entry, 15, 15, 0, 0, false, new int[] { colour }, new int[] { 0 }, null, border);
	}

	private void rings(int entry, int w, int h, int ox, int oy, boolean loop, int[] colours, int[] durations, int[][] placements) {
		ringsOf(entry, w, h, ox, oy, loop, colours, durations, placements, 2);
	}

	/** Frames drawn by one RGBA image each: a coloured border, transparent inside. */
	private void ringsOf(int entry, int w, int h, int ox, int oy, boolean loop, int[] colours, int[] durations,
			int[][] placements, int border) {
		int[][] commands = new int[colours.length][];
		for (int f = 0; f < colours.length; f++) {
			byte[] image = image(w, h, colours[f], border);
			// The draw offset is the origin negated. For entry 54 (22x22, origin 11, 11) each
			// image is drawn at (-11, -11).
			commands[f] = new int[] { -ox, -oy, imageId(image, w, h, colours[f], border) };
		}
		// Image type 0xFF goes with these RGBA streams, while set() keeps 0xFE for its RGB
		// streams.
		r2.put(entry, frameSet(w, h, ox, oy, loop, durations, placements, commands, 0xFF));
	}

	/** One solid image per frame, filling the sprite's box. */
	private void set(int entry, int w, int h, int ox, int oy, boolean loop, int[] colours, int[] durations,
			int[][] placements) {
		int scale = 1;
		// Picks the largest factor from 16 down to 2 that divides both sides, so a solid box is
		// stored small and drawn scaled. 15x15 gives scale 15 and a 1x1 image; 176x18 gives 2 and
		// 88x9; 160x200 gives 10 and 16x20. With the cap of 16, scale minus one fits in four bits.
		for (int s = 16; s > 1; s--) {
			if (w % s == 0 && h % s == 0) {
				scale = s;
				break;
			}
		}
		int[][] commands = new int[colours.length][];
		for (int f = 0; f < colours.length; f++) {
			byte[] image = image(w / scale, h / scale, colours[f], 0);
			// The fourth command value is the scale; ringsOf and piece leave it out and get scale
			// 1.
			commands[f] = new int[] { -ox, -oy, imageId(image, w / scale, h / scale, colours[f], 0), scale };
		}
		r2.put(entry, frameSet(w, h, ox, oy, loop, durations, placements, commands));
	}

	private byte[] frameSet(int w, int h, int ox, int oy, boolean loop, int[] durations, int[][] placements,
			int[][] commands) {
		return frameSet(w, h, ox, oy, loop, durations, placements, commands, 0xFE);
	}

	private byte[] frameSet(int w, int h, int ox, int oy, boolean loop, int[] durations, int[][] placements,
			int[][] commands, int imageType) {
		// The frame count comes from durations. If there are fewer commands than frames, they
		// repeat by index modulo their count.
		int count = durations.length;
		boolean wide = false;
		for (int d : durations) {
			// Any duration above 255 switches the whole set to short durations, marked by 2 in the
			// first byte.
			wide |= d > 255;
		}
		Bytes b = new Bytes();
		// The origin is written as shorts but width and height as single bytes, so both must stay
		// below 256.
		b.b(wide ? 2 : 0).b(count).b(loop ? 1 : 0).b(0).s(ox).s(oy).b(w).b(h).b(0);
		for (int f = 0; f < count; f++) {
			b.b(255);
		}
		for (int d : durations) {
			if (wide) {
				b.s(d);
			} else {
				b.b(d);
			}
		}
		b.b(0);
		for (int f = 0; f < count; f++) {
			int[] c = commands[f % commands.length];
			// Every frame repeats the same placements, five single bytes each, so a value like -70
			// is written as its low eight bits.
			b.b(0).b(0).b(placements == null ? 0 : placements.length);
			if (placements != null) {
				for (int[] p : placements) {
					b.b(p[0]).b(p[1]).b(p[2]).b(p[3]).b(p[4]);
				}
			}
			int scale = c.length > 3 ? c[3] : 1;
			// One draw command per frame: x and y as bytes, scale minus one in the high four bits,
			// the image id ORed with 0x30000, and the image type.
			b.s(1).b(1).b(c[0]).b(c[1]).b((scale - 1) << 4).i(0x30000 | c[2]).b(imageType);
		}
		return b.get();
	}

	/** Image stream: ushort width, then RGB (border 0) or RGBA rows. */
	private static byte[] image(int w, int h, int colour, int border) {
		// Only the width is written; the height is not stored.
		Bytes b = new Bytes().s(w);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Bytes.b keeps only the low eight bits, so these shifts give red, green and blue.
				b.b(colour >> 16).b(colour >> 8).b(colour);
				if (border > 0) {
					// Pixels within border of any edge are opaque and the rest have alpha 0. A
					// 15x15 image with border 2 has an 11x11 transparent middle.
					boolean edge = x < border || y < border || x >= w - border || y >= h - border;
					b.b(edge ? 255 : 0);
				}
			}
		}
		return b.get();
	}

	private int imageId(byte[] image, int w, int h, int colour, int border) {
		// Equal size, colour and border give equal pixels, so the key stands for the image. The
		// passed bytes are used only the first time a key is seen.
		String key = w + "x" + h + ":" + colour + ":" + border;
		Integer id = imageIds.get(key);
		if (id == null) {
			// Ids are handed out in call order from 82, so reordering frameSets changes which r3
			// id each image gets.
			id = nextImage++;
			imageIds.put(key, id);
			r3.put(id, image);
		}
		return id;
	}

	/** Big-endian byte builder. */
	private static final class Bytes {
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();

		/**
		 * ByteArrayOutputStream.write keeps only the low eight bits, so -1 and 255 both write
		 * 0xFF.
		 */
		Bytes b(int v) {
			out.write(v);
			return this;
		}

		Bytes s(int v) {
			// High byte first, giving big-endian order.
			return b(v >> 8).b(v);
		}

		Bytes i(int v) {
			return s(v >> 16).s(v);
		}

		Bytes raw(byte[] data) {
			out.write(data, 0, data.length);
			return this;
		}

		int size() {
			return out.size();
		}

		byte[] get() {
			return out.toByteArray();
		}
	}
}
