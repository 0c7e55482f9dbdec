/*
 * Runs a game as a graph of numbered screen nodes that are decoded from a packed byte resource.
 * update first performs six start-up steps, one per call. After that it applies pending screen
 * changes, spreading each screen's loading over frames of about 50 ms while paint shows progress.
 * Nodes are menus, lists or two-way branch pairs. runTransition only records a target node and
 * keeps a history stack for going back; the loop in update then applies it. Per-screen logic in
 * updateScreen, paint and handleKey shares the locals array held in slot 14 of the state array,
 * and high scores live in static tables saved to the "hs" record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCPizza extends AppControl {

	/**
	 * Node table built in start-up step 3: slot 0 raw screen data, 1 group id per node, 2 last
	 * selection per menu, 3 built menus, 4 shortcut pairs per menu, 5 list nodes, 6 branch pairs,
	 * 7 transition targets, 8 data offsets per node, 9 current list, 10 current pair, 11 history
	 * stack, 12 menus queued for building, 13 counters, 14 shared locals, 15 flags, 16 shown menu.
	 */
	private Object[] state;
	/**
	 * Read by update, paint and handleKey; it is swapped to pendingState only at the start of a
	 * running update, so a single state array is used for the whole frame.
	 */
	private Object[] activeState;
	/**
	 * Set from state once every start-up step has run; until then activeState stays null and the
	 * running branch of update does nothing.
	 */
	private Object[] pendingState;

	/**
	 * Set when start-up finishes and never cleared here.
	 */
	private boolean loadDone;
	/**
	 * True only while start-up steps run; it makes paint draw the start-up bar and makes handleKey
	 * and handleCommand ignore input.
	 */
	private boolean started;

	/**
	 * stepCount is 6 and stepIndex runs from 0 to 6; paint maps them onto the first half of the
	 * progress bar.
	 */
	private int stepCount;
	private int stepIndex;

	/**
	 * Starts at 0, so the first screen load after start-up is drawn as the second half of the same
	 * bar. Once a frame sees no transition it becomes -1 and stays there.
	 */
	private int progressPercent;

	/**
	 * Bundles filled by ListMenu.setFont in start-up step 1; initState later publishes the
	 * highlight and normal ones through the static fields.
	 */
	private Object[] normalFonts;
	private Object[] selectedFonts;
	private Object[] highlightFonts;

	/**
	 * Key codes compared, oldest first, with the last five mapped key presses on screen 0.
	 */
	private static int[] secretKeys = {55, 52, 57, 57, 50};
	/**
	 * Set when that sequence is typed; while it is true, finished games are not entered in the
	 * high-score table.
	 */
	public static boolean secretUnlocked = false;
	public static String pointerText;
	/**
	 * Screen size captured just before a Level is built in the screen-24 set-up step.
	 */
	public static int canvasHeight;
	public static int canvasWidth;
	public static Object[] sharedHighlightFonts;
	public static Object[] sharedNormalFonts;
	public static Object[] textFonts;
	private static long frameTimeNow;
	/**
	 * Timing baseline for gameplay frames. recordTime resets it after loading, screen changes and
	 * commands, so time spent there is not fed into the game.
	 */
	private static long lastTickTime;
	private static String[][] scoreTableNames;
	/**
	 * Indexed [table][row][value] with 6 rows; only the first 5 are saved, and row 5 just receives
	 * the entry pushed down by an insert.
	 */
	private static int[][][] highScores;
	/**
	 * [0] table count, [1] values per row, [2] selected table, [3] which score menu is shown (0
	 * chooser, 1 table, -7 leave), [4] rank of the last recorded score or -1.
	 */
	private static int[] scoreState;
	/**
	 * True while a screen change is being loaded across frames; it blocks key input and forces a
	 * redraw every frame.
	 */
	private static boolean inTransition;
	/**
	 * Time when a transition into group 2 first began; that loading screen stays up for at least
	 * 3000 ms from it. Only a transition into another group resets it to 0.
	 */
	private static long waitStart;

	/**
	 * Takes the elapsed milliseconds. Before start-up ends it runs at most one step per call and
	 * returns. Afterwards it either advances a pending screen change or, when none is pending,
	 * runs the current screen's logic and menu.
	 */
	public final void update(int elapsed) {
		if (!this.loadDone) {
			// Start-up runs one step per call
			if (!this.started) {
				// The first call only arms the sequence, so paint can show an empty bar before any
				// blocking load runs.
				this.stepCount = 6;
				this.stepIndex = 0;
				this.started = true;
				return;
			}
			if (this.stepIndex < this.stepCount) {
				switch (this.stepIndex) {
					case 0:
						Sprite.loadPalettes();
						GfxUtil.initSineTable();
						break;

					case 1: // Fonts
						// All three fonts load before any bundle is assigned, so an IOException
						// from any of them leaves all three bundle fields null.
						try {
							Font plainFont = GameView.loadFont(Font.STYLE_PLAIN, Font.SIZE_SMALL);
							Font boldFont = GameView.loadFont(Font.STYLE_BOLD, Font.SIZE_SMALL);
							Font largeBoldFont = GameView.loadFont(Font.STYLE_BOLD, Font.SIZE_MEDIUM);
							Object[] normal = new Object[3];
							ListMenu.setFont(normal, plainFont, 13612104, -1);
							this.normalFonts = normal;
							Object[] selected = new Object[3];
							ListMenu.setFont(selected, boldFont, 16777215, 0);
							this.selectedFonts = selected;
							Object[] highlight = new Object[3];
							ListMenu.setFont(highlight, largeBoldFont, 16776960, 0);
							this.highlightFonts = highlight;
							ListMenu.setFontBundles(this.highlightFonts, this.normalFonts, this.highlightFonts);
						} catch (IOException e) { }
						break;

					case 2: // Scroll arrows
						// Two three-frame sprites registered with ListMenu as its scroll
						// indicators.
						ListMenu.setScrollSprites(new Sprite(Sprite.loadSets(new int[]{131160, 131162, 131161}, false)),
								new Sprite(Sprite.loadSets(new int[]{131163, 131165, 131164}, false)));
						new Sprite(Sprite.loadSets(new int[]{-1, -1}, false));
						new Sprite(Sprite.loadSets(new int[]{-1, -1}, false));
						break;

					case 3: { // State init
						// built becomes the node table described at the state field; locals holds
						// the per-game data that the screen handlers share.
						Object[] built = new Object[17];
						Object[] locals = new Object[14];
						initState(locals, this, this.highlightFonts, this.normalFonts, this.selectedFonts);
						// Counters: [0] current node, [1] pending target, [2] menu count, [3]
						// first list node, [4] list count, [5] first pair node, [6] history depth,
						// [7] load steps, [8] steps done, [9] preload steps, [10] extra steps,
						// [12] key gate. A -1 in [0] or [1] means none.
						built[13] = new int[13];
						// Flags: [0] the move is forward, so the target menu opens on item 0; [1]
						// the current node is pushed on the history when it is left; [2] the
						// transition is in its sprite-queue phase.
						built[15] = new boolean[3];
						((int[]) built[13])[0] = -1;
						((int[]) built[13])[1] = -1;
						((int[]) built[13])[12] = -1;
						built[14] = locals;
						// Layout: transition count byte, one skipped byte, that many big-endian
						// shorts, another skipped byte, then menu, list and pair counts, one group
						// byte per node, one offset short per node, and finally the initial target
						// node.
						byte[] data = GameView.readResource(65536);
						built[0] = data;
						int transitionCount = data[0] & 0xff;
						int pos = 2;
						built[7] = new short[transitionCount];
						for (int i = 0; i < transitionCount; i++) {
							((short[]) built[7])[i] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
						}
						pos++;
						((int[]) built[13])[2] = data[pos++] & 0xff;
						((int[]) built[13])[3] = ((int[]) built[13])[2];
						((int[]) built[13])[4] = data[pos++] & 0xff;
						((int[]) built[13])[5] = ((int[]) built[13])[3] + ((int[]) built[13])[4];
						int pairCount = data[pos++] & 0xff;
						// Nodes are numbered menus first, then lists, then pairs. With 3 menus, 2
						// lists and 1 pair, nodes 0-2 are menus, 3-4 are lists and 5 is the pair,
						// so [3] is 3 and [5] is 5.
						int nodeCount = ((int[]) built[13])[2] + ((int[]) built[13])[4] + pairCount;
						built[1] = new byte[nodeCount];
						for (int i = 0; i < nodeCount; i++) {
							((byte[]) built[1])[i] = data[pos++];
						}
						built[8] = new short[nodeCount];
						for (int i = 0; i < nodeCount; i++) {
							((short[]) built[8])[i] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
						}
						((int[]) built[13])[1] = data[pos] & 0xff;
						// Menus are built lazily during transitions, while every list and branch
						// node is decoded right here, starting at the first list node.
						built[3] = new ListMenu[((int[]) built[13])[2]];
						built[4] = new short[((int[]) built[13])[2]][];
						built[5] = new short[((int[]) built[13])[4]][];
						built[6] = new short[pairCount][];
						built[2] = new byte[((int[]) built[13])[2]];
						int node = ((int[]) built[13])[2];
						for (int i = 0; i < ((int[]) built[13])[4]; i++) {
							readShortArray(built, node);
							node++;
						}
						for (int i = 0; i < pairCount; i++) {
							readPair(built, node);
							node++;
						}
						built[11] = new short[((int[]) built[13])[2] + pairCount + ((int[]) built[13])[4]];
						((int[]) built[13])[6] = 0;
						((boolean[]) built[15])[1] = false;
						// Only now does the table become reachable; pendingState picks it up when
						// start-up completes.
						this.state = built;
						break;
					}

					case 4: { // Resources
						// A count byte comes first, then 10-byte records: a type byte, two
						// big-endian ints (key and image id) and an extra byte. An id of -1 stores
						// no image, and an image that Sprite cannot supply is tried through
						// GameView.
						byte[] resData = GameView.readResource(196688);
						int offset = 1;
						// resData[0] is a signed byte, so a count above 127 reads as negative and
						// the loop body never runs.
						for (int i = resData[0]; i > 0; i--) {
							byte type = resData[offset++];
							int key = (resData[offset++] & 0xff) << 24 | (resData[offset++] & 0xff) << 16 | (resData[offset++] & 0xff) << 8 | resData[offset++] & 0xff;
							int imgId = (resData[offset++] & 0xff) << 24 | (resData[offset++] & 0xff) << 16 | (resData[offset++] & 0xff) << 8 | resData[offset++] & 0xff;
							byte extra = resData[offset++];

							Image img = null;
							if (imgId != -1) {
								img = Sprite.loadImage(imgId);
								if (img == null) {
									img = GameView.loadImage(imgId);
								}
							}
							GameView.putResource(type, key, img, extra);
						}
						break;
					}

					case 5: // Flush sprite frames
						// getPendingCount is evaluated before each pass, so the number of passes
						// follows the queue as processQueue changes it.
						for (int i = 0; i < Sprite.getPendingCount(); i++) {
							Sprite.processQueue();
						}
						break;

					default: break;
				}
				this.stepIndex++;
				return;
			}
			// All steps complete
			this.loadDone = true;
			// Clearing started ends the start-up bar in paint; recordTime then restarts the
			// gameplay clock so that the loading time is not counted.
			this.started = false;
			this.pendingState = this.state;
			recordTime();
			return;
		}

		// Game running
		if (this.pendingState != this.activeState) {
			this.activeState = this.pendingState;
		}

		if (this.activeState != null) {
			Object[] s = this.activeState;

			// Every frame of a transition is marked for repaint so that the loading bar advances.
			if (inTransition) {
				dirty = true;
			}

			// The labelled block lets each loading path end the frame early with break transition,
			// which skips the menu tick below.
			transition: {
				if (((int[]) s[13])[1] != -1) {
					// Process pending screen changes
					while (((int[]) s[13])[1] != -1) {
						if (!inTransition) {
							// Group of the screen being left, or -1 when no screen has been shown
							// yet.
							byte oldGroup = ((int[]) s[13])[0] != -1 ? ((byte[]) s[1])[((int[]) s[13])[0]] : (byte) -1;
							byte newGroup = ((byte[]) s[1])[((int[]) s[13])[1]];

							// Exit actions for the old screen
							if (((int[]) s[13])[0] != -1) {
								if (oldGroup != -1) {
									// Resources stay loaded when the group is unchanged, and also
									// when moving from group 0 to group 1, the one case isAdvance
									// accepts.
									if (oldGroup != newGroup && !isAdvance(oldGroup, newGroup)) {
										// Leaving the old group: free its resources
										Object[] locals = (Object[]) s[14];
										switch (oldGroup) {
											case 0: AnimationCache.unload(1); break;
											case 2: AnimationCache.unload(2); break;
											// Frees the sprite and wrapped text that group 5 built
											// in its preload steps 0 and 1.
											case 5:
												((Sprite) locals[7]).dispose();
												locals[7] = null;
												locals[6] = null;
												AnimationCache.unload(0);
												break;
											case 6: AnimationCache.unload(3); break;
											default: break;
										}
										// Release menus belonging to the old group
										int i = ((byte[]) s[1]).length;
										while (--i >= 0) {
											if (((byte[]) s[1])[i] == oldGroup && isMenu(s, i)) {
												releaseMenu(s, i);
											}
										}
									}
								} else if (isMenu(s, ((int[]) s[13])[0])) {
									// A node without a group drops only its own menu.
									releaseMenu(s, ((int[]) s[13])[0]);
								}
								// The shown menu, list and pair are cleared before the switch
								// below picks the new ones.
								s[16] = null;
								s[9] = null;
								s[10] = null;
								GameView.clearSoftKeys();
							}

							// Calculate loading progress estimate
							((int[]) s[13])[9] = 0;
							// Preload steps are counted only when the group changes. Going from
							// group 1 back to group 0 skips them, because leaving 0 for 1 kept
							// those pages.
							if (newGroup != -1 && newGroup != oldGroup) {
								if (!isAdvance(newGroup, oldGroup)) {
									Object[] locals = (Object[]) s[14];
									int loadEstimate;
									switch (newGroup) {
										// One more step than the page count; the preload for that
										// last index does nothing.
										case 0: loadEstimate = AnimationCache.pageCount(1) + 1; break;
										case 2:
											// Group 2 pages depend on the level value and star
											// count kept in play[1][3] and play[1][4].
											AnimationCache.countByType(((int[]) ((Object[]) locals[5])[1])[3], ((int[]) ((Object[]) locals[5])[1])[4]);
											loadEstimate = AnimationCache.pageCount(2);
											break;
										// Two extra steps for the sprite and wrapped text that are
										// built before the pages.
										case 5: loadEstimate = AnimationCache.pageCount(0) + 2; break;
										case 6: loadEstimate = AnimationCache.pageCount(3); break;
										default: loadEstimate = 0; break;
									}
									((int[]) s[13])[9] = loadEstimate;
								}

								// Build list of menu indices for the new group to preload
								int count = 0;
								// Every menu of the new group that is not yet built is queued.
								// Counting first lets the array be sized exactly.
								for (int i = 0; i < ((byte[]) s[1]).length; i++) {
									if ((((byte[]) s[1])[i] == newGroup) && (isMenu(s, i)) && (((ListMenu[]) s[3])[i] == null)) {
										count++;
									}
								}
								s[12] = new short[count];
								int fill = 0;
								for (int i = 0; i < ((byte[]) s[1]).length; i++) {
									if ((((byte[]) s[1])[i] == newGroup) && (isMenu(s, i)) && (((ListMenu[]) s[3])[i] == null)) {
										((short[]) s[12])[fill++] = (short) i;
									}
								}
							} else {
								// Same group: only the target menu may need building
								int cur = ((int[]) s[13])[1];
								// Inside the same group, only the target itself may need a menu
								// built.
								if (isMenu(s, cur) && (((ListMenu[]) s[3])[cur] == null)) {
									s[12] = new short[]{(short) cur};
								} else {
									s[12] = new short[0];
								}
							}

							// Add extra loading steps based on target
							int extraResources;
							// Extra set-up steps per target node; node 29 needs two of them, one
							// for each loadStage call.
							switch (((int[]) s[13])[1]) {
								case 18: case 19: case 20: case 21: case 23:
								case 25: extraResources = 1; break;
								case 24: extraResources = 1; break;
								case 29: extraResources = 2; break;
								case 30: extraResources = 0; break;
								default: extraResources = 0; break;
							}
							((int[]) s[13])[10] = extraResources;

							// With 3 preload steps, 1 extra step and 2 menus, [7] is 6: steps 0-2
							// preload, step 3 runs the extra set-up, and steps 4-5 build s[12][0]
							// and s[12][1].
							int loadTotal = ((int[]) s[13])[9] + ((int[]) s[13])[10] + ((short[]) s[12]).length;
							((int[]) s[13])[7] = loadTotal;
							((int[]) s[13])[11] = 0;

							// With nothing to load, control falls through to the screen switch
							// below in this same frame.
							if (((int[]) s[13])[7] > 0) {
								// Stops the music and forgets the current track, so the new
								// screen's track always starts again.
								initTrack((Object[]) s[14], true);
								((int[]) s[13])[8] = 0;
								inTransition = true;
								// Only group-2 targets keep a start time; any other target clears
								// it so that no minimum wait applies.
								if (((byte[]) s[1])[((int[]) s[13])[1]] == 2) {
									if (waitStart == 0L) {
										waitStart = System.currentTimeMillis();
									}
								} else {
									waitStart = 0L;
								}
								((boolean[]) s[15])[2] = false;
								// Soft keys are cleared so that nothing stale is drawn during
								// loading.
								GameView.clearSoftKeys();
								break transition;
							}
						} else {
							// When waitStart is 0, the elapsed time equals the whole clock value,
							// so only the step count decides.
							if (((int[]) s[13])[8] < ((int[]) s[13])[7]
									|| System.currentTimeMillis() - waitStart < 3000L) {
								// Load in slices of about 50 ms per frame
								long startTime = System.currentTimeMillis();
								// Steps run until the slice passes 50 ms, which spreads slow loads
								// over several frames; at least one step runs per frame.
								if (((int[]) s[13])[8] < ((int[]) s[13])[7]) {
									int elapsedMs;
									do {
										// In the sprite phase [7] counts queued sprite jobs rather
										// than the load steps.
										if (((boolean[]) s[15])[2]) {
											// Loading sprite frames
											Sprite.processQueue();
										} else if (((int[]) s[13])[8] < ((int[]) s[13])[9]) {
											// Preload resources for the target group
											int loadIdx = ((int[]) s[13])[8];
											byte group = ((byte[]) s[1])[((int[]) s[13])[1]];
											Object[] locals = (Object[]) s[14];
											AppControl.busy = true;
											switch (group) {
												case 0:
													if (loadIdx < AnimationCache.pageCount(1)) {
														AnimationCache.preload(1, loadIdx, 0);
													}
													break;
												case 2: {
													Object[] play = (Object[]) locals[5];
													// A level value of 1000 or more was split in
													// updateScreen case 29 into the value and the flag
													// play[1][5]; adding 1000 back gives the cache the
													// original number.
													int loadMode = ((int[]) play[1])[5] == 0
															? ((int[]) play[1])[3]
															: ((int[]) play[1])[3] + 1000;
													AnimationCache.preload(2, loadIdx, loadMode);
													break;
												}
												case 5:
													if (loadIdx == 0) {
														// Group 5 step 0 builds the sprite drawn on screen
														// 16, and step 1 wraps text 47 for screen 17; later
														// steps load animation pages from index 0.
														locals[7] = new Sprite(Sprite.loadSet(131142), false);
														break;
													}
													if (loadIdx == 1) {
														AppControl.busy = true;
														// Wrapped to the screen width minus 8 pixels using
														// the highlight font bundle.
														locals[6] = ListMenu.wrapTextWithFonts(GameView.loadString(47), (Object[]) locals[3], GameView.getScreenWidth() - 8);
														break;
													}
													AnimationCache.preload(0, loadIdx - 2, 0);
													break;
												case 6: AnimationCache.preload(3, loadIdx, 0); break;
												default: break;
											}
										} else if (((int[]) s[13])[8] < ((int[]) s[13])[10] + ((int[]) s[13])[9]) {
											// Extra set-up steps for the target screen
											int extraIdx = ((int[]) s[13])[8] - ((int[]) s[13])[9];
											// extraIdx counts from 0 within the extra steps, so
											// node 29 passes stage 0 and then stage 1.
											Object[] locals = (Object[]) s[14];
											int targetNode = ((int[]) s[13])[1];
											AppControl.busy = true;
											switch (targetNode) {
												case 18:
													// Mode 0 picks the table view when there is a single
													// table, and then the score menus are built.
													selectMode((Object[]) locals[4], 0);
													buildScoreMenus((Object[]) locals[4]);
													break;
												case 20: {
													((boolean[]) locals[11])[2] = true;
													// The flag set just before is written immediately,
													// so settings byte 3 becomes 1.
													saveSettings(locals);
													// Layout resource: a rows byte, then four big-endian
													// ints per row, stored column-first as
													// layoutTable[col][row].
													byte[] layoutBytes = GameView.readResource(131074);
													ByteArrayInputStream bais = new ByteArrayInputStream(layoutBytes);
													DataInputStream dis = new DataInputStream(bais);
													try {
														byte rows = dis.readByte();
														MenuBuilder.layoutTable = new int[4][rows];
														for (int r = 0; r < rows; r++) {
															for (int col = 0; col < 4; col++) {
																MenuBuilder.layoutTable[col][r] = dis.readInt();
															}
														}
														dis.close();
														bais.close();
													} catch (IOException e) { }
													GameView.putResource(34, 104, null, 0);
													// Property 5 holds links separated by !.!; each one
													// becomes a page for MenuBuilder.
													String rawLinks = GameView.loadProperty(5);
													String[] linkArr;
													if (rawLinks != null) {
														// Parse !.! delimited links
														int linkCount = 0;
														int end;
														// Counts the segments: "a!.!b" gives 2, and "a!.!"
														// gives 1, because the loop stops once pos reaches
														// the end.
														for (int pos = 0; pos < rawLinks.length(); pos = end + "!.!".length()) {
															linkCount++;
															if ((end = rawLinks.indexOf("!.!", pos)) == -1) {
																break;
															}
														}
														String[] parsed = new String[linkCount];
														int pos = 0;
														// Language code appended as lng to links that lack
														// it.
														String lang = GameView.loadString(105);
														for (int idx = 0; idx < linkCount; idx++) {
															int segEnd = rawLinks.indexOf("!.!", pos);
															if (segEnd == -1) segEnd = rawLinks.length();
															// An empty segment, such as one between two adjacent
															// separators, becomes nolink.
															if (pos < segEnd) {
																String raw = rawLinks.substring(pos, segEnd);
																if ("none".equals(raw)) {
																	parsed[idx] = null;
																} else if (!"nolink".equals(raw)) {
																	// Each of the aid, clk, car and lng parameters is
																	// appended only when the link does not already
																	// contain it; car comes from property 2.
																	if (raw.indexOf("aid=") == -1) {
																		raw = new StringBuffer().append(raw)
																			.append("&aid=YOUR_AID").toString();
																	}
																	if (raw.indexOf("clk=") == -1) {
																		raw = new StringBuffer().append(raw)
																			.append("&clk=0").toString();
																	}
																	if (raw.indexOf("car=") == -1) {
																		raw = new StringBuffer().append(raw)
																			.append("&car=")
																			.append(GameView.loadProperty(2))
																			.toString();
																	}
																	if (raw.indexOf("lng") == -1) {
																		raw = new StringBuffer().append(raw)
																			.append("&lng=")
																			.append(lang).toString();
																	}
																	parsed[idx] = raw;
																} else {
																	parsed[idx] = "nolink";
																}
															} else {
																parsed[idx] = "nolink";
															}
															// An application property named by a fixed prefix
															// plus the index overrides the parsed link. A value
															// of "none", or one equal to property 25, becomes
															// null.
															String prop = GameView.getAppProperty(new StringBuffer()
																.append("DCHOC-GMG-").append(idx).toString());
															if (prop != null && !prop.equals("")) {
																String trimmed = prop.trim();
																if (trimmed.equals("none") || trimmed.equals(GameView.loadProperty(25))) {
																	trimmed = null;
																}
																parsed[idx] = trimmed;
															}
															// Moves past the separator; on the last segment pos
															// goes beyond the end, which is harmless because the
															// loop ends.
															pos = segEnd + "!.!".length();
														}
														linkArr = parsed;
													} else {
														// Without the property there is a single "none"
														// entry.
														linkArr = new String[]{"none"};
													}
													// MenuBuilder receives the layout columns in the
													// order 1, 3, 0, 2 along with the parsed links.
													MenuBuilder.buildMenus(
														MenuBuilder.layoutTable[1],
														MenuBuilder.layoutTable[3],
														MenuBuilder.layoutTable[0],
														MenuBuilder.layoutTable[2],
														linkArr, 34, 5);
													break;
												}
												// Nodes 21 and 23 rebuild the GameMenu's menus; 23
												// first sends command 4.
												case 21:
													((GameMenu) locals[0]).buildMenus();
													break;
												case 23:
													((GameMenu) locals[0]).handleCommand(4);
													((GameMenu) locals[0]).buildMenus();
													break;
												case 24:
													// Skipped when transition 9 has set flag 7, which
													// keeps the existing play object; otherwise a new
													// Level replaces play[0].
													if (!((boolean[]) locals[11])[7]) {
														Object[] play = (Object[]) locals[5];
														canvasHeight = GameView.getScreenHeight();
														canvasWidth = GameView.getScreenWidth();
														play[0] = new Level(play);
													}
													break;
												case 25: buildScoreMenus((Object[]) locals[4]); break;
												// Runs with extraIdx 0 and then 1.
												case 29: ((GameProgress) locals[9]).loadStage(extraIdx); break;
												default: break;
											}
										} else {
											// Build one menu from the screen data
											int menuIdx = ((int[]) s[13])[8]
												- ((int[]) s[13])[9]
												- ((int[]) s[13])[10];
											// The remaining steps index s[12] from 0, after the
											// preload and extra steps.
											short menuOrdinal = ((short[]) s[12])[menuIdx];
											// Screens 8 and 9 are skipped
											if (menuOrdinal != 8 && menuOrdinal != 9) {
												// The node's bytes start at its offset in s[8]: item
												// count, orientation, align, style, a title string
												// id, one image entry, title align, then two key and
												// shortcut byte pairs before the items.
												byte[] menuData = (byte[]) s[0];
												int mIndex = ((short[]) s[8])[menuOrdinal];
												byte itemCount = menuData[mIndex++];
												Vector shortcuts = new Vector();
												Image[][] imgArr = new Image[1][];
												Sprite[] spriteArr = new Sprite[1];
												byte orientation = menuData[mIndex++];
												byte align = menuData[mIndex++];
												ListMenu menu = new ListMenu();
												applyAction((Object[]) s[14], menuOrdinal, menu, 0);
												// Orientation, item count and align come from the
												// first three bytes.
												menu.initialize(orientation, itemCount, align);
												if (menuOrdinal == 0) {
													menu.showHighlight();
												}
												byte style = menuData[mIndex++];
												menu.setStyle(style);
												// Big-endian 4-byte string id, the same encoding
												// used for every id below.
												int titleId = (menuData[mIndex++] & 0xff) << 24 |
														(menuData[mIndex++] & 0xff) << 16 |
														(menuData[mIndex++] & 0xff) << 8 |
														menuData[mIndex++] & 0xff;
												// Item -1 keeps labelFor's per-item overrides from
												// applying to the title.
												String titleText = labelFor((Object[]) s[14], menuOrdinal, titleId, -1);
												// Reads one 5-byte image entry; readImages returns
												// the offset just after it.
												mIndex = readImages(menuData, mIndex, 1, imgArr, spriteArr);
												Image titleImg = imgArr[0] == null ? null : imgArr[0][0];
												Sprite titleSprite = spriteArr[0];
												byte titleAlign = menuData[mIndex++];
												// A title is set only when there is text, a sprite
												// or an image. With a sprite the text is dropped;
												// with an image the image replaces the text.
												if ((titleText != null && titleText.length() != 0) ||
														titleSprite != null || titleImg != null) {
													if (titleSprite != null) {
														menu.setTitleSprite(titleSprite == null ? titleText : null, titleSprite, titleAlign);
													} else {
														menu.setTitle(titleImg == null ? titleText : null, titleImg, titleAlign);
													}
												}
												byte leftKey = menuData[mIndex++];
												int leftShortcut = menuData[mIndex++] & 0xff;
												// A shortcut of 255 marks a soft key with no
												// shortcut target; other pairs are stored as key
												// code then target.
												if (leftShortcut != 255) {
													shortcuts.addElement(new Integer(leftKey));
													shortcuts.addElement(new Integer(leftShortcut));
												}
												// Soft key codes are given to the menu whatever the
												// shortcut byte holds.
												menu.setKeyCode(leftKey, 0);
												byte rightKey = menuData[mIndex++];
												int rightShortcut = menuData[mIndex++] & 0xff;
												if (rightShortcut != 255) {
													shortcuts.addElement(new Integer(rightKey));
													shortcuts.addElement(new Integer(rightShortcut));
												}
												menu.setKeyCode(rightKey, 1);
												// Parse menu items by item type
												for (int i = 0; i < itemCount; i++) {
													// Each item type has its own fixed byte layout, so
													// every case must consume exactly its bytes, even
													// for hidden or unused items; otherwise the next
													// item would be read from the wrong offset.
													byte itemType = menuData[mIndex++];
													switch (itemType) {
														// Type 0: a string id, three image entries (15
														// bytes) and a transition byte, where 255 becomes -1
														// for no transition.
														case 0: { // Icon item
															int strId = (menuData[mIndex++] & 0xff) << 24 |
																(menuData[mIndex++] & 0xff) << 16 |
																(menuData[mIndex++] & 0xff) << 8 |
																menuData[mIndex++] & 0xff;
															String itemText = labelFor((Object[]) s[14],
																menuOrdinal, strId, i);
															mIndex = readImages(menuData, mIndex, 3, imgArr, spriteArr);
															Image[] iconArr = imgArr[0];
															Sprite iconSprite = spriteArr[0];
															int transitionIndex = menuData[mIndex++] & 0xff;
															if (transitionIndex == 255) {
																transitionIndex = -1;
															}
															setVisibleItem((Object[]) s[14], menuOrdinal,
																menu, i, itemType, itemText, iconSprite, iconArr, transitionIndex);
															break;
														}
														// Type 1: a string id, four image entries, an option
														// count, that many option string ids, one image
														// entry per option, and a transition byte.
														case 1: { // Options item
															int strId = (menuData[mIndex++] & 0xff) << 24 |
																(menuData[mIndex++] & 0xff) << 16 |
																(menuData[mIndex++] & 0xff) << 8 |
																menuData[mIndex++] & 0xff;
															String itemText = labelFor((Object[]) s[14],
																menuOrdinal, strId, i);
															mIndex = readImages(menuData, mIndex, 4, imgArr, spriteArr);
															Image[] itemImages = imgArr[0];
															Sprite itemSprite = spriteArr[0];
															byte optCount = menuData[mIndex++];
															String[] options = new String[optCount];
															for (int o = 0; o < optCount; o++) {
																int optStrId = (menuData[mIndex++] & 0xff) << 24 |
																	(menuData[mIndex++] & 0xff) << 16 |
																	(menuData[mIndex++] & 0xff) << 8 |
																	menuData[mIndex++] & 0xff;
																options[o] = labelFor((Object[]) s[14],
																	menuOrdinal, optStrId, i);
															}
															mIndex = readImages(menuData, mIndex, optCount, imgArr, spriteArr);
															Image[] optionImages = imgArr[0];
															Sprite optionSprite = spriteArr[0];
															int transitionIndex = menuData[mIndex++] & 0xff;
															if (transitionIndex == 255) {
																transitionIndex = -1;
															}
															// Hidden items are parsed but not added, so their
															// slots in the menu stay empty.
															if (isVisible((Object[]) s[14], menuOrdinal, i)) {
																if (itemSprite == null && optionSprite == null) {
																	menu.setItemWithOptions(i, itemText, itemImages, options, optionImages, transitionIndex);
																} else {
																	menu.setItemWithOptionSprites(i, itemText, itemSprite, options, optionSprite, transitionIndex);
																}
															}
															break;
														}
														// Type 2: a string id, four image entries and three
														// trailing bytes, 27 bytes read and dropped.
														case 2: { // Field item, skipped
															int strId = (menuData[mIndex++] & 0xff) << 24 |
																(menuData[mIndex++] & 0xff) << 16 |
																(menuData[mIndex++] & 0xff) << 8 |
																menuData[mIndex++] & 0xff;
															labelFor((Object[]) s[14], menuOrdinal, strId, i);
															mIndex = readImages(menuData, mIndex, 4, imgArr, spriteArr);
															mIndex++;
															mIndex++;
															mIndex++;
															isVisible((Object[]) s[14], menuOrdinal, i);
															break;
														}
														// Type 3: one leading byte, two string ids, three
														// image entries and two trailing bytes, 26 bytes
														// read and dropped.
														case 3: { // Heading item, skipped
															mIndex++;
															int strId = (menuData[mIndex++] & 0xff) << 24 |
																(menuData[mIndex++] & 0xff) << 16 |
																(menuData[mIndex++] & 0xff) << 8 |
																menuData[mIndex++] & 0xff;
															labelFor((Object[]) s[14], menuOrdinal, strId, i);
															int optVal = (menuData[mIndex++] & 0xff) << 24 |
																(menuData[mIndex++] & 0xff) << 16 |
																(menuData[mIndex++] & 0xff) << 8 |
																menuData[mIndex++] & 0xff;
															labelFor((Object[]) s[14], menuOrdinal, optVal, i);
															mIndex = readImages(menuData, mIndex, 3, imgArr, spriteArr);
															mIndex++;
															mIndex++;
															break;
														}
														// Type 4: a string id and one image entry, added as
														// a type-1 item with no transition.
														case 4: { // Single-image item
															int strId = (menuData[mIndex++] & 0xff) << 24 |
																(menuData[mIndex++] & 0xff) << 16 |
																(menuData[mIndex++] & 0xff) << 8 |
																menuData[mIndex++] & 0xff;
															String itemText = labelFor((Object[]) s[14],
																menuOrdinal, strId, i);
															mIndex = readImages(menuData, mIndex, 1, imgArr, spriteArr);
															Image[] iconArr = imgArr[0];
															Sprite iconSprite = spriteArr[0];
															setVisibleItem((Object[]) s[14], menuOrdinal, menu, i, 1, itemText, iconSprite, iconArr, -1);
															break;
														}
														// An unknown type consumes no bytes.
														default: break;
													}
												}
												// Action 1 gives node 7 the plain font bundle.
												applyAction((Object[]) s[14], menuOrdinal, menu, 1);
												int menuW = GameView.getScreenWidth();
												int menuH = GameView.getScreenHeight();
												int offX = 0;
												int offY = 0;
												// Box menus take their preferred size and are
												// centred in the screen minus one line: a
												// 180-pixel-wide menu on a 240-pixel screen gets
												// offX 30.
												if (isBox(menu)) {
													int screenW = GameView.getScreenWidth();
													int layoutH = GameView.getScreenHeight() - GameView.getLineHeight();
													menuW = menu.preferredWidth(screenW);
													menuH = menu.preferredHeight(menuW, layoutH);
													offX = screenW - menuW >> 1;
													offY = layoutH - menuH >> 1;
												}
												menu.setPosition(offX, offY, menuW, menuH);
												menu.selectItem(0);
												((ListMenu[]) s[3])[menuOrdinal] = menu;
												// Shortcuts are stored as flat key-code and target
												// pairs, which the menu tick reads back two at a
												// time.
												if (shortcuts.size() > 0) {
													short[] shortcutData = new short[shortcuts.size()];
													for (int i = 0; i < shortcuts.size(); i++) {
														shortcutData[i] = (short) ((Integer) shortcuts.elementAt(i)).intValue();
													}
													((short[][]) s[4])[menuOrdinal] = shortcutData;
												}
											}
										}
										((int[]) s[13])[8]++;
										// The elapsed time is measured from the start of this
										// frame's slice.
										elapsedMs = (int) (System.currentTimeMillis() - startTime);
									} while (((int[]) s[13])[8] < ((int[]) s[13])[7] && elapsedMs < 50);
								}
								break transition;
							}
							// Once loading finishes, queued sprite jobs are run as a second phase
							// with a fresh count; if that phase is already done, this is skipped.
							if (!((boolean[]) s[15])[2]) {
								((int[]) s[13])[7] = Sprite.getPendingCount();
								if (((int[]) s[13])[7] > 0) {
									((int[]) s[13])[8] = 0;
									((boolean[]) s[15])[2] = true;
									break transition;
								}
							}
							// Loading complete
							initTrack((Object[]) s[14], false);
							// inTransition is cleared only after both phases finish; recordTime
							// keeps the loading time out of gameplay timing.
							inTransition = false;
							recordTime();
						}

						// Switch to the target screen
						int prevScreen = ((int[]) s[13])[0];
						((int[]) s[13])[0] = ((int[]) s[13])[1];
						((int[]) s[13])[1] = -1;
						// Cut the history back to the target if it is already in it
						int depth = ((int[]) s[13])[6];
						// The target becomes current and the pending slot is cleared. If the
						// target is already in the history, the stack is cut back to it: with
						// history [0,3,5] and target 3, the depth becomes 1, dropping 3 and 5.
						while (--depth >= 0) {
							if (((short[]) s[11])[depth] == ((int[]) s[13])[0]) {
								((int[]) s[13])[6] = depth;
								break;
							}
						}
						int screen = ((int[]) s[13])[0];
						// Menu node: a forward move opens item 0; going back restores the
						// selection saved in s[2].
						if (screen < ((int[]) s[13])[2]) {
							s[16] = ((ListMenu[]) s[3])[screen];
							if (((boolean[]) s[15])[0]) {
								((ListMenu) s[16]).selectItem(0);
							} else {
								((ListMenu) s[16]).selectItem(((byte[]) s[2])[((int[]) s[13])[0]] & 0xff);
							}
							// Action 2 sets the on/off option of nodes 4 and 10 from the current
							// play state.
							applyAction((Object[]) s[14], screen, (ListMenu) s[16], 2);
							((ListMenu) s[16]).reset();
							applyAction((Object[]) s[14], screen, (ListMenu) s[16], 3);
							((boolean[]) s[15])[1] = isKeptInHistory(screen);
						} else if (screen < ((int[]) s[13])[2] + ((int[]) s[13])[4]) {
							// List node: its entries are decoded on first use if they are not
							// already present.
							if (((short[][]) s[5])[screen - ((int[]) s[13])[3]] == null) {
								readShortArray(s, screen);
							}
							s[9] = ((short[][]) s[5])[screen - ((int[]) s[13])[3]];
							((boolean[]) s[15])[1] = isKeptInHistory(screen);
						} else {
							// Pair node: it is never kept in the history, so going back skips it.
							if (((short[][]) s[6])[screen - ((int[]) s[13])[5]] == null) {
								readPair(s, screen);
							}
							s[10] = ((short[][]) s[6])[screen - ((int[]) s[13])[5]];
							((boolean[]) s[15])[1] = false;
						}
						Object[] gameState = (Object[]) s[14];
						ListMenu shownMenu = (ListMenu) s[16];
						// Side effects on entering specific screens, run before the music choice.
						switch (screen) {
							case 0:
								((boolean[]) gameState[11])[5] = false;
								// Settings are saved when node 0 is reached from node 4 or node
								// 20.
								if (prevScreen == 4 || prevScreen == 20) {
									saveSettings(gameState);
								}
								break;
							case 10:
								GameView.getGameMenu().handleCommand(6);
								((boolean[]) gameState[11])[5] = false;
								break;
							// Node 17 gets a 5000 ms countdown, counted down in updateScreen.
							case 17:
								((int[]) gameState[10])[0] = 5000;
								break;
							case 24:
								((boolean[]) gameState[11])[5] = true;
								GameView.getGameMenu().handleCommand(7);
								break;
							default: break;
						}
						// Flag 1 skips the music change once, after which it is cleared.
						if (((boolean[]) gameState[11])[1]) {
							((boolean[]) gameState[11])[1] = false;
						} else {
							// Pick the music for the new screen
							int music;
							// Node 24 chooses its track by whether play[0] is the intro or a
							// level; with neither it uses -1 and stops the music.
							switch (screen) {
								case 0: case 1: case 2: case 3: case 5:
								case 13: case 14: case 17: case 18:
									music = 65540;
									break;
								case 24: {
									Object[] playLoc = (Object[]) gameState[5];
									music = -1;
									if (playLoc[0] instanceof IntroScreen) {
										music = 131072;
									} else if (hasLevel(playLoc)) {
										music = 131073;
									}
									break;
								}
								case 29: music = 65542; break;
								case 30: music = 65541; break;
								default: music = -1; break;
							}
							// A track that is already playing is not restarted.
							if (music == -1) {
								GameView.stopMusic();
							} else if (music != ((int[]) gameState[10])[1]) {
								GameView.playMusic(music, -1);
							}
							((int[]) gameState[10])[1] = music;
						}
						// Kept so that transitions 10 and 16 can read the last menu's options.
						gameState[12] = shownMenu;
						// A branch chooses one of its two targets; runTransition sets a new
						// pending target, so the while loop goes on within this frame.
						if (s[10] != null) {
							// Branch screens pick one of two targets
							boolean takeFirst;
							switch (((int[]) s[13])[0]) {
								case 32: takeFirst = ((GameMenu) gameState[0]).handleCommand(2); break;
								case 33: takeFirst = true; break;
								case 34: takeFirst = selectMode((Object[]) gameState[4], 2); break;
								case 35: takeFirst = ((GameMenu) gameState[0]).handleCommand(3); break;
								case 36: takeFirst = ((GameMenu) gameState[0]).handleCommand(5); break;
								default: takeFirst = false; break;
							}
							if (takeFirst) {
								runTransition(s, ((short[]) s[10])[0]);
							} else {
								runTransition(s, ((short[]) s[10])[1]);
							}
						}
					}
					// Restarts the gameplay clock after the screen change.
					recordTime();
				} else {
					// -1 from updateScreen means no change; other values go through runTransition.
					runTransition(s, updateScreen((Object[]) s[14], ((int[]) s[13])[0], elapsed));
					if (s[16] != null) {
						// The menu selection is saved every frame, so going back can restore it.
						int[] result = ((ListMenu) s[16]).tick(elapsed);
						((byte[]) s[2])[((int[]) s[13])[0]] = (byte) ((ListMenu) s[16]).getSelected();
						if (result != null) {
							// result[0] 1 carries a transition index, and 0 carries a key code.
							if (result[0] == 1) {
								runTransition(s, result[1]);
							} else if (result[0] == 0) {
								boolean handled = false;
								short[] shortcutData = ((short[][]) s[4])[((int[]) s[13])[0]];
								if (shortcutData != null) {
									int k = 0;
									// Pairs are key code and target; every matching pair fires,
									// not just the first.
									while (k < shortcutData.length) {
										short code = shortcutData[k++];
										short target = shortcutData[k++];
										if (code == result[1]) {
											runTransition(s, target);
											handled = true;
										}
									}
								}
								// An unmatched key whose resource parameter is 2 goes back.
								if (!handled && GameView.getResourceParam(result[1]) == 2) {
									runTransition(s, -3);
								}
							}
						}
					}
				}
			}
			if (this.progressPercent != -1) {
				Object[] cur = this.activeState;
				// 6 of 12 steps gives 50, which paint draws as 75 percent of the bar.
				this.progressPercent = inTransition ? ((int[]) cur[13])[8] * 100 / ((int[]) cur[13])[7] : -1;
			}
		}
	}

	/**
	 * Draws one of these: the start-up bar, the post-start-up bar, a transition loading screen, or
	 * the current screen with its menu on top.
	 */
	public final void paint(Graphics g) {
		if (this.started) {
			// Step 3 of 6 draws 25 percent.
			drawProgressBar(g, (this.stepIndex * 50) / this.stepCount);
			return;
		}
		if (this.activeState != null) {
			if (progressPercent != -1) {
				// Maps the first load after start-up onto 50-100 percent.
				drawProgressBar(g, 50 + progressPercent / 2);
				return;
			}
			Object[] curState = this.activeState;
			if (inTransition) {
				// The sprite-queue phase shows a full bar.
				if (((boolean[]) curState[15])[2]) {
					drawLoadingScreen((Object[]) curState[14], g, 100, ((byte[]) curState[1])[((int[]) curState[13])[1]]);
					return;
				}
				// [7] is always positive during a transition, because one starts only when the
				// count is above 0 and the sprite phase starts only with a positive count.
				int loadPercent = ((int[]) curState[13])[8] * 100 / ((int[]) curState[13])[7];
				// Targets 37, 38 and 39 draw an empty bar.
				if (((int[]) curState[13])[1] == 38 ||
				    ((int[]) curState[13])[1] == 39 ||
				    ((int[]) curState[13])[1] == 37) {
					loadPercent = 0;
				}
				drawLoadingScreen((Object[]) curState[14], g, loadPercent, ((byte[]) curState[1])[((int[]) curState[13])[1]]);
				return;
			}
			Object[] locals = (Object[]) curState[14];
			switch (((int[]) curState[13])[0]) {
				// Screen 16: a white screen with the sprite from group 5 near the centre, 10
				// pixels to the left.
				case 16:
					g.setColor(16777215);
					g.fillRect(0, 0, GameView.getScreenWidth(), GameView.getScreenHeight());
					((Sprite) locals[7]).paint(g, (GameView.getScreenWidth() >> 1) - 10, GameView.getScreenHeight() >> 1);
					break;
				case 17: {
					g.setColor(16777215);
					g.fillRect(0, 0, GameView.getScreenWidth(), GameView.getScreenHeight());
					int lineH = ListMenu.measureHeight((Object[]) locals[3]);
					// The lines are lineH+1 apart, and the block is centred by subtracting length
					// times lineH from the height and halving.
					for (int i = 0; i < ((String[]) locals[6]).length; i++) {
						ListMenu.drawText((Object[]) locals[3], g, ((String[]) locals[6])[i],
							GameView.getScreenWidth() >> 1,
							(GameView.getScreenHeight() - ((String[]) locals[6]).length * lineH >> 1) + i * (lineH + 1), Graphics.TOP | Graphics.HCENTER);
					}
					break;
				}
				// Score screens draw whichever score menu updateScoreMenus has made current.
				case 18:
				case 25: {
					Object[] menuLoc = (Object[]) locals[4];
					if (menuLoc[2] != null) {
						((ListMenu) menuLoc[2]).paintAt(g, 0, 0);
					}
					break;
				}
				// Link pages: a negative shownPage shows the help page (-1) or the options page
				// (-2) instead of a link page.
				case 20: {
					clearBackground(g);
					if (MenuBuilder.shownPage < 0) {
						if (MenuBuilder.shownPage == -1) {
							MenuBuilder.helpMenu.paintAt(g, 0, 0);
						}
						if (MenuBuilder.shownPage == -2) {
							MenuBuilder.optionsMenu.paintAt(g, 0, 0);
						}
						break;
					}
					if (MenuBuilder.menu != null) {
						int menuX = 0;
						// With more than one page the menu starts right of an arrow's width plus 5
						// pixels, leaving room for the left arrow.
						if (MenuBuilder.pageCount > 1) {
							menuX = MenuBuilder.rightArrow.getWidth() + 5;
						}
						MenuBuilder.menu.paintAt(g, menuX, 0);
						if (MenuBuilder.shownPage > -1 && MenuBuilder.pageCount > 1) {
							// The arrows shift by up to 4 pixels, one step per 120 ms, from the
							// time counted in arrowTime.
							int shift = MenuBuilder.arrowTime / 120 % 5;
							g.drawImage(MenuBuilder.leftArrow, 5 - shift, GameView.getScreenHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
							g.drawImage(MenuBuilder.rightArrow, GameView.getScreenWidth() - 5 + shift, GameView.getScreenHeight() / 2, Graphics.VCENTER | Graphics.RIGHT);
						}
					}
					break;
				}
				// GameMenu screens draw their menu only when the GameMenu has a link.
				case 21: case 22: case 23:
				case 26: case 27: {
					GameMenu gm = (GameMenu) locals[0];
					if (gm.hasLink && gm.menu != null) {
						gm.menu.paintAt(g, 0, 0);
					}
					break;
				}
				// Gameplay draws play[0] when it exists.
				case 24: {
					Object[] gpLoc = (Object[]) locals[5];
					if (gpLoc[0] != null) {
						((KeyHoldTimer) gpLoc[0]).paint(g);
					}
					break;
				}
				case 29:
					((GameProgress) locals[9]).paint(g);
					break;
				default: break;
			}
			// The shown menu is drawn over the screen content: box menus on white, others on the
			// clearBackground colour.
			if (curState[16] != null && ((int[]) curState[13])[0] != -1) {
				int stateId = ((int[]) curState[13])[0];
				ListMenu activeMenu = (ListMenu) curState[16];
				if (isBox(activeMenu)) {
					g.setColor(16777215);
					g.fillRect(0, 0, GameView.getScreenWidth(), GameView.getScreenHeight());
				} else {
					clearBackground(g);
				}
				activeMenu.paint(g);
				// The notice popup is drawn only on node 0.
				if (stateId == 0 && locals[13] != null) {
					((ListMenu) locals[13]).paint(g);
				}
			}
		}
	}

	/**
	 * The shown menu receives every key first, then the current screen's own handling runs.
	 */
	public final void handleKey(int keyCode, int eventType) {
		if (inTransition) return;
		if (started) return;
		if (this.activeState != null) {
			Object[] s = this.activeState;
			// s[13][12] is set to -1 at start-up; a value of 0 or more would block all keys here.
			if (!inTransition && ((int[]) s[13])[12] < 0) {
				if (s[16] != null) {
					((ListMenu) s[16]).onKey(keyCode, eventType);
				}
				if (s[14] != null) {
					Object[] locals = (Object[]) s[14];
					int stateId = ((int[]) s[13])[0];
					int mappedKey = GameView.mapKeyCode(keyCode);
					// Confirm is NUM5 on a type-0 event, or a type-3 event whose resource
					// parameter is 0.
					boolean isConfirm = eventType == 0 && mappedKey == Canvas.KEY_NUM5 ||
						eventType == 3 && GameView.getResourceParam(keyCode) == 0;
					switch (stateId) {
						case 0:
							// Typing the secretKeys sequence here shows a hidden notice
							if (eventType == 0 && GameView.loadProperty(16) != null) {
								// Needs property 16. Each type-0 key goes into a ring buffer of
								// five, at the press count modulo five.
								if (locals[8] == null) {
									locals[8] = new int[secretKeys.length];
								}
								((int[]) locals[8])[((int[]) locals[10])[2] % secretKeys.length] = mappedKey;
								// Compares from the oldest slot: with a count of 7 the key lands
								// in slot 2, and slots 3, 4, 0, 1, 2 are checked against
								// secretKeys 0 to 4.
								boolean mismatch = false;
								for (int i = 0; i < secretKeys.length && !mismatch; i++) {
									int secretIdx = (((int[]) locals[10])[2] + i + 1) % secretKeys.length;
									if (((int[]) locals[8])[secretIdx] != secretKeys[i]) {
										mismatch = true;
									}
								}
								if (!mismatch) {
									secretUnlocked = true;
									// The popup takes three quarters of the screen, minus one line
									// of height, and is centred.
									int menuW = GameView.getScreenWidth() - (GameView.getScreenWidth() >> 2);
									int menuH = GameView.getScreenHeight() - (GameView.getScreenHeight() >> 2) - GameView.getLineHeight();
									int offX = GameView.getScreenWidth() - menuW >> 1;
									int offY = GameView.getScreenHeight() - menuH >> 1;
									((int[]) locals[10])[3] = 2000;
									// The popup closes after 2000 ms, counted down at the end of
									// updateScreen.
									locals[13] = new ListMenu();
									((ListMenu) locals[13]).initialize(1, 1, 3);
									((ListMenu) locals[13]).setItem(0, 1, GameView.loadString(17), null, -1);
									((ListMenu) locals[13]).setKeyCode(1, 0);
									((ListMenu) locals[13]).setStyle(4);
									((ListMenu) locals[13]).setPosition(offX, offY, menuW, menuH);
								}
								((int[]) locals[10])[2]++;
							}
							break;
						case 8:
							return;
						case 16:
						case 17:
							// Zeroing the timer ends the splash: the next update subtracts elapsed
							// and sees a negative value.
							if (isConfirm) {
								((int[]) locals[10])[0] = 0;
								return;
							}
							break;
						case 18:
						case 25: {
							// Score screens pass keys only to the current score menu.
							Object[] menuLoc = (Object[]) locals[4];
							if (menuLoc[2] != null) {
								((ListMenu) menuLoc[2]).onKey(keyCode, eventType);
							}
							return;
						}
						case 19:
							return;
						case 20: {
							if (MenuBuilder.menu != null) {
								if (MenuBuilder.pages != null) {
									int mapped = 0;
									if (eventType == 0) {
										mapped = GameView.mapKeyCode(keyCode);
									}
									// Paging happens only while a link page is shown. NUM4 and
									// NUM6 wrap around, so going left from page 0 reaches the last
									// page.
									if (MenuBuilder.shownPage >= 0) {
										if (mapped == Canvas.KEY_NUM4) {
											if (--MenuBuilder.page < 0) {
												MenuBuilder.page = MenuBuilder.pages.length - 1;
											}
										} else if (mapped == Canvas.KEY_NUM6 && ++MenuBuilder.page > MenuBuilder.pages.length - 1) {
											MenuBuilder.page = 0;
										}
									}
								}
								MenuBuilder.menu.onKey(keyCode, eventType);
							}
							return;
						}
						case 21: case 22: case 23:
						case 26: case 27: {
							// The GameMenu gets keys only while it has a link and has not exited.
							GameMenu gm = (GameMenu) locals[0];
							if (gm.hasLink && !gm.exited) {
								if (gm.menu != null) {
									gm.menu.onKey(keyCode, eventType);
								}
								return;
							}
							return;
						}
						case 24: {
							Object[] playLoc = (Object[]) locals[5];
							// Type-2 events are ignored. A type-3 event's key is stored in
							// play[1][0] for updatePlay, and a key the timer consumes resets it.
							if (eventType != 2) {
								if (playLoc[0] != null && ((KeyHoldTimer) playLoc[0]).handleKey(keyCode, eventType)) {
									((KeyHoldTimer) playLoc[0]).reset();
								}
								if (eventType == 3) {
									((int[]) playLoc[1])[0] = keyCode;
								}
							}
							return;
						}
						case 29:
							((GameProgress) locals[9]).onKey(keyCode, eventType);
							return;
						case 30:
							return;
						default: break;
					}
				}
			}
		}
	}

	/**
	 * Type 1 sets a flag that updateScreen clears on any screen but acts on only on node 24,
	 * returning transition 5. Type 5 makes updateScreen return transition 0. Both are ignored
	 * during start-up.
	 */
	public final void handleCommand(int type) {
		if (started) return;
		if (activeState != null) {
			if (type == 1) {
				Object[] locals = (Object[]) activeState[14];
				((boolean[]) locals[11])[0] = true;
				((int[]) locals[10])[1] = -1;
			} else if (type == 5) {
				((boolean[]) ((Object[]) activeState[14])[11])[6] = true;
			}
		}
		// Restarts the gameplay clock even when no state exists.
		recordTime();
	}

	public final String[][] getScoreTableNames() {
		// A single table, titled by string 49.
		return new String[][]{ { GameView.loadString(49) } };
	}

	public final String numberToString(int value) {
		return "" + value;
	}

	private static void drawProgressBar(Graphics g, int percent) {
		g.setColor(16777215);
		g.fillRect(0, 0, GameView.getScreenWidth(), GameView.getScreenHeight());
		// The bar is half the screen wide and 8/208 of its height, at least 5 pixels. On 240x320
		// that gives 120x12, and 50 percent fills 58 pixels.
		int barW = GameView.getScreenWidth() * 88 / 176;
		int barH = (GameView.getScreenHeight() << 3) / 208;
		if (barH < 5) barH = 5;
		int barX = GameView.getScreenWidth() - barW >> 1;
		int barY = GameView.getScreenHeight() - barH >> 1;
		int fillW = (barW - 4) * percent / 100;
		g.setColor(0);
		g.drawRect(barX, barY, barW - 1, barH - 1);
		g.fillRect(barX + 2, barY + 2, fillW, barH - 4);
	}

	/**
	 * Fills locals: 0 GameMenu, 1 loading text, 2 plain fonts, 3 highlight fonts, 4 score state, 5
	 * play data, 6 wrapped text, 7 sprite, 8 key ring, 9 GameProgress, 10 counters, 11 flags, 12
	 * last menu, 13 notice popup.
	 */
	private static void initState(Object[] locals, DCPizza game, Object[] highlightFonts, Object[] normalFonts, Object[] selectedFonts) {
		// Counters: [0] splash countdown in ms, [1] current music id, [2] key press count, [3]
		// notice countdown. Flags: [0] command 1, [1] skip the music change once, [2] settings
		// flag, [3] links exist, [4] link state, [5] gameplay, [6] command 5, [7] keep level.
		locals[10] = new int[4];
		locals[11] = new boolean[8];
		((int[]) locals[10])[0] = 3000;
		((int[]) locals[10])[1] = -1;
		((boolean[]) locals[11])[2] = false;
		((boolean[]) locals[11])[4] = false;
		// play[0] holds the screen object, play[1] holds [0] pending key, [1] soft-key mode, [2]
		// pending mode, [3] level value, [4] stars, [5] level flag, and play[2][0] requests a
		// soft-key refresh.
		Object[] play = new Object[3];
		play[1] = new int[6];
		play[2] = new boolean[1];
		((int[]) play[1])[0] = -1;
		new Vector(10);
		locals[5] = play;
		try {
			Object[] fonts = new Object[3];
			// If loading fails, locals[2] stays null, and so does textFonts below.
			ListMenu.setFont(fonts, GameView.loadFont(Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
			locals[2] = fonts;
		} catch (IOException e) { }
		sharedHighlightFonts = highlightFonts;
		sharedNormalFonts = normalFonts;
		textFonts = (Object[]) locals[2];
		locals[3] = highlightFonts;
		boolean hasLinks = GameView.loadProperty(5) != null;
		((boolean[]) locals[11])[3] = hasLinks;
		locals[4] = GameView.createScoreState();
		locals[0] = GameView.getGameMenu();
		// Flag 4 records whether the GameMenu has a link; it also makes labelFor swap item 0 of
		// node 3 to string 16.
		int linkState = ((GameMenu) locals[0]).hasLink ? 4 : 2;
		((boolean[]) locals[11])[4] = linkState == 4;
		((GameMenu) locals[0]).handleCommand(2);
		AppControl.busy = true;
		byte[] record = GameView.readRecord("gamedata");
		if (record != null) {
			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(record);
				new DataInputStream(bais).read();
			} catch (IOException e1) { }
		}
		((int[]) locals[10])[1] = -1;
		AppControl.busy = true;
		// Byte 3 of the settings record holds the flag that saveSettings writes.
		record = GameView.readRecord("settings");
		if (record != null) {
			boolean audioFlag = record[3] == 1;
			((boolean[]) locals[11])[2] = audioFlag;
		}
		locals[1] = GameView.loadString(56);
		pointerText = GameView.loadString(79);
		locals[9] = new GameProgress();
		((boolean[]) locals[11])[7] = false;
		new Sprite(Sprite.loadSet(131151));
	}

	/**
	 * Returns -1 for no change, -2 to follow the first entry of the current list, -3 to go back,
	 * or a transition index of 0 or more.
	 */
	private static int updateScreen(Object[] locals, int screen, int elapsed) {
		// Outside gameplay every frame is repainted.
		if (!((boolean[]) locals[11])[5]) {
			dirty = true;
		}
		// Command flags take priority over the screen's own logic.
		if (((boolean[]) locals[11])[6]) {
			((boolean[]) locals[11])[6] = false;
			return 0;
		}
		if (((boolean[]) locals[11])[0]) {
			((boolean[]) locals[11])[0] = false;
			if (screen == 24) {
				return 5;
			}
		}
		switch (screen) {
			// Splash screens count down locals[10][0] and leave once it is below zero.
			case 16:
			case 17:
				((int[]) locals[10])[0] = ((int[]) locals[10])[0] - elapsed;
				if (((int[]) locals[10])[0] < 0) {
					return -2;
				}
				break;

			case 18:
				if (updateScoreMenus((Object[]) locals[4], elapsed) != 0) {
					return -3;
				}
				break;

			case 20: {
				// Node 20 always repaints, because its arrows move with arrowTime.
				dirty = true;
				int linkResult = 0;
				MenuBuilder.arrowTime += elapsed;
				int menuIdx;
				// With no links the screen goes straight back.
				if (MenuBuilder.links.length == 0) {
					menuIdx = 2;
				} else {
					ListMenu currentMenu = null;
					if (MenuBuilder.page >= 0) {
						currentMenu = MenuBuilder.pages[MenuBuilder.page];
					} else if (MenuBuilder.page == -1) {
						currentMenu = MenuBuilder.helpMenu;
					} else if (MenuBuilder.page == -2) {
						currentMenu = MenuBuilder.optionsMenu;
					}
					// A new menu is swapped in only when it differs from the requested page's
					// menu. That frame just shows and resets it, and ticking starts on the next
					// frame.
					if (MenuBuilder.menu != null && MenuBuilder.menu == currentMenu) {
						int[] tickResult = MenuBuilder.menu.tick(elapsed);
						if (tickResult != null) {
							// Leaving the options page returns to the saved page; leaving the help
							// page ends the screen.
							if (MenuBuilder.shownPage < 0) {
								if (MenuBuilder.shownPage == -2) {
									MenuBuilder.page = MenuBuilder.returnPage;
								} else {
									linkResult = 2;
								}
							} else if (tickResult[1] == MenuBuilder.linkKey) {
								// Only the item matching linkKey opens a link; nolink shows the
								// options page, an invalid link the help page.
								MenuBuilder.link = MenuBuilder.links[MenuBuilder.shownPage];
								if (MenuBuilder.link.equals("nolink")) {
									MenuBuilder.returnPage = MenuBuilder.shownPage;
									MenuBuilder.page = -2;
								} else {
									// A link that passes isValidLink ends the screen with result
									// 1; any other link shows the help page.
									boolean validLink = AppControl.isValidLink(MenuBuilder.link);
									if (validLink) {
										linkResult = 1;
									} else {
										MenuBuilder.page = -1;
									}
								}
							} else {
								linkResult = 2;
							}
						}
					} else {
						MenuBuilder.shownPage = MenuBuilder.page;
						MenuBuilder.menu = currentMenu;
						currentMenu.reset();
					}
					// Any result tears down all MenuBuilder menus and arrows, so node 20 must be
					// rebuilt by its set-up step.
					if (linkResult != 0) {
						MenuBuilder.shownPage = 0;
						MenuBuilder.page = 0;
						GameView.clearSoftKeys();
						MenuBuilder.menu = null;
						MenuBuilder.pages = null;
						MenuBuilder.helpMenu = null;
						MenuBuilder.optionsMenu = null;
						MenuBuilder.leftArrow = null;
						MenuBuilder.rightArrow = null;
					}
					menuIdx = linkResult;
				}
				// Result 1 also skips the next music change, and every non-zero result goes back.
				if (menuIdx != 0) {
					if (menuIdx == 1) {
						((boolean[]) locals[11])[1] = true;
					}
					return -3;
				}
				break;
			}

			case 21:
			case 22:
			case 23:
			case 26:
			case 27: {
				// A non-zero return ends the screen, and a return of 4 sets the link state flag.
				int ret = ((GameMenu) locals[0]).update(elapsed);
				if (ret != 0) {
					((boolean[]) locals[11])[4] = ret == 4;
					if (screen == 23) {
						return -3;
					}
					return -2;
				}
				break;
			}

			case 24: { // gameplay
				((boolean[]) locals[11])[7] = false;
				// updatePlay results: 1 gives transition 5, 101 finishes the level, 102 gives
				// transition 8, and 4 gives transition 4.
				int ret = updatePlay((Object[]) locals[5], elapsed);
				if (ret == 1) return 5;
				if (ret == 101) {
					Object[] popupState = (Object[]) locals[5];
					((GameProgress) locals[9]).completeLevel((popupState[0] != null) ?
						((KeyHoldTimer) popupState[0]).getStarRating() : 0);
					popupState = (Object[]) locals[5];
					((GameProgress) locals[9]).updateLevelScore((popupState[0] != null) ?
						((KeyHoldTimer) popupState[0]).getSecondsLeft() : 0);

					// The star rating and seconds left come from play[0], or 0 when there is none.
					if (!secretUnlocked) {
						int total = 0;
						// A game over records a score of 0.
						if (!Level.gameOver) {
							total = ((GameProgress) locals[9]).getTotalScore();
						}
						int[] score = {total};
						scoreState[2] = 0;
						int rank = 6;
						int[] temp = new int[1];
						for (int a = 0; a < score.length; a++) {
							temp[a] = score[a];
						}
						int rankResult;
						// The loop counts the entries the new score beats. With [90,80,70,60,50]
						// and 75, rows 4, 3 and 2 shift down, row 2 takes 75 and the rank is 3.
						if (temp[0] > highScores[0][4][0]) {
							// Insert the new score and shift lower entries down
							for (int a = 4; a >= 0; a--) {
								if (temp[0] > highScores[0][a][0]) {
									highScores[0][a + 1] = highScores[0][a];
									rank--;
									if (a == 0) {
										highScores[0][a] = temp;
										break;
									}
								}
								if (temp[0] <= highScores[0][a][0]) {
									highScores[0][a + 1] = temp;
									break;
								}
							}
							// Saved only when the score makes the table; a score of 50 or below in
							// that example gives rank -1.
							saveHighScores();
							rankResult = rank;
						} else {
							rankResult = -1;
						}
						scoreState[4] = rankResult;
					}
					return 7;
				}
				if (ret == 102) {
					return 8;
				}
				if (ret == 4) {
					return 4;
				}
				if (hasLevel((Object[]) locals[5])) {
					((GameProgress) locals[9]).setTime(((GameProgress) locals[9]).getTime() + elapsed);
				}
				((GameProgress) locals[9]).setScore(((GameProgress) locals[9]).getScore() + elapsed);
				break;
			}

			case 25:
			case 28:
				if (updateScoreMenus((Object[]) locals[4], elapsed) != 0) {
					return -2;
				}
				break;

			case 29: {
				// A level value of 1003 becomes 3 with play[1][5] set to 1; a value below 1000
				// clears the flag.
				int updateRes = ((GameProgress) locals[9]).tick(elapsed);
				int levelValue = ((GameProgress) locals[9]).getLevelValue();
				if (levelValue >= 1000) {
					levelValue -= 1000;
					((int[]) ((Object[]) locals[5])[1])[5] = 1;
				} else {
					((int[]) ((Object[]) locals[5])[1])[5] = 0;
				}
				Object[] displayData = (Object[]) locals[5];
				int stars = ((GameProgress) locals[9]).getLevelStars();
				((int[]) displayData[1])[3] = levelValue;
				((int[]) displayData[1])[4] = stars;
				((boolean[]) locals[11])[5] = false;
				// GameProgress's own tick result is returned as the transition.
				return updateRes;
			}

			// Node 30 leaves on its first frame.
			case 30:
				return -2;

			default:
				break;
		}
		// The notice popup countdown runs only on screens that did not return early above.
		if (((int[]) locals[10])[3] > 0) {
			((int[]) locals[10])[3] = ((int[]) locals[10])[3] - elapsed;
			if (((int[]) locals[10])[3] <= 0) {
				if (locals[13] != null) {
					((ListMenu) locals[13]).dispose();
					locals[13] = null;
				}
			}
		}
		return -1;
	}

	private static void clearBackground(Graphics g) {
		g.setColor(5050889);
		g.fillRect(0, 0, GameView.getScreenWidth(), GameView.getScreenHeight());
	}

	/**
	 * Node 3 swaps its item 0 label while the link state flag is set. Node 0 uses the GameMenu
	 * link label for item 0, string 36 for item 3 and no text for item 10.
	 */
	private static String labelFor(Object[] locals, int screen, int stringId, int item) {
		if (screen == 3) {
			if (item == 0 && ((boolean[]) locals[11])[4]) {
				stringId = 16;
			}
		} else if (screen == 0) {
			if (item == 0) {
				return ((GameMenu) locals[0]).getLinkLabel();
			}
			if (item == 3) {
				return GameView.loadString(36);
			}
			if (item == 10) {
				return null;
			}
		}
		return GameView.loadString(stringId);
	}

	/**
	 * Action 0 and action 3 do nothing. Action 1 sets fonts on node 7, and action 2 sets the
	 * on/off option of nodes 4 and 10 from the play state.
	 */
	private static void applyAction(Object[] locals, int screen, ListMenu menu, int action) {
		if (action != 0) {
			if (action == 1) {
				switch (screen) {
					case 7: menu.setFonts(null, (Object[]) locals[2], (Object[]) locals[2]); break;
					case 8: return;
					default: break;
				}
			} else if (action == 2) {
				int mode = GameView.getPlayState();
				int showLabel = mode != 0 ? 1 : 0;
				switch (screen) {
					case 4: menu.setItemOption(0, showLabel); break;
					case 10: menu.setItemOption(1, showLabel); return;
					default: break;
				}
			}
		}
	}

	/**
	 * Only the move from group 0 to group 1 counts; it keeps group 0 loaded.
	 */
	private static boolean isAdvance(int oldGroup, int newGroup) {
		if (oldGroup == 0) {
			if (newGroup == 1) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * With false nothing happens; with true the music stops and the stored track id becomes -1.
	 */
	private static void initTrack(Object[] locals, boolean forceReset) {
		if (forceReset) {
			GameView.stopMusic();
			((int[]) locals[10])[1] = -1;
		}
	}

	private static void setSound(boolean on) {
		// Play state 3 means on and 0 means off; applyAction reads any non-zero state as on.
		GameView.setPlayState(on ? 3 : 0);
	}

	private static void saveSettings(Object[] locals) {
		AppControl.busy = true;
		// A 4-byte record in which only byte 3 is set, matching what initState reads back.
		byte[] save = new byte[4];
		save[3] = ((boolean[]) locals[11])[2] ? (byte) 1 : (byte) 0;
		GameView.saveRecord("settings", save);
	}

	/**
	 * Styles 4 and 5 are drawn as centred boxes on white.
	 */
	private static boolean isBox(ListMenu menu) {
		if (menu.getStyle() != 4 && menu.getStyle() != 5) {
			return false;
		}
		return true;
	}

	/**
	 * Only nodes 0, 4 and 10 hide items. Node 0 shows item 1 when links exist and the settings
	 * flag is off, and item 5 when both are on.
	 */
	private static boolean isVisible(Object[] locals, int screen, int item) {
		switch (screen) {
			case 0:
				if (item == 6) {
					return false;
				}
				if (item == 5) {
					if (((boolean[]) locals[11])[3]) {
						if (((boolean[]) locals[11])[2]) {
							return true;
						}
					}
					return false;
				}
				if (item == 7) {
					return false;
				}
				if (item == 1) {
					if (((boolean[]) locals[11])[3]) {
						if (!((boolean[]) locals[11])[2]) {
							return true;
						}
					}
					return false;
				}
				if (item == 3) {
					return true;
				}
				if (item == 0) {
					if (((GameMenu) locals[0]).getLinkLabel() != null) {
						return true;
					}
					return false;
				}
				if (item == 10) {
					return false;
				}
				break;
			case 4:
				if (item == 0) {
					return true;
				}
				if (item == 1) {
					return false;
				}
				if (item == 2) {
					return false;
				}
				if (item == 3) {
					return false;
				}
				break;
			case 10:
				if (item == 1) {
					return true;
				}
				if (item == 2) {
					return false;
				}
				if (item == 3) {
					return false;
				}
				break;
		}
		return true;
	}

	/**
	 * Hidden items are skipped, and a sprite takes precedence over images.
	 */
	private static void setVisibleItem(Object[] locals, int screen, ListMenu menu, int item, int type, String text, Sprite sprite, Image[] images, int value) {
		if (isVisible(locals, screen, item)) {
			if (sprite != null) {
				menu.setItemSprite(item, type, text, sprite, value);
			} else {
				menu.setItem(item, type, text, images, value);
			}
		}
	}

	/**
	 * Nodes 7, 8, 16 and 17 are never pushed, so going back skips them.
	 */
	private static boolean isKeptInHistory(int screen) {
		switch (screen) {
			case 7:
			case 8:
			case 16:
			case 17:
				return false;
		}
		return true;
	}

	/**
	 * Groups 2 and 6 use ListMenu's background, and the other groups use black.
	 */
	private static void drawLoadingScreen(Object[] locals, Graphics g, int percent, int group) {
		int scrW = GameView.getScreenWidth();
		int scrH = GameView.getScreenHeight();
		if (group != 6 && group != 2) {
			g.setColor(0);
			g.fillRect(0, 0, scrW, scrH);
		} else {
			ListMenu.fillScreenBackground(g);
		}
		int barW = scrW >> 1;
		// On 240x320 the bar is 120x10 and sits at y 279, nine tenths of the height left below it.
		int barH = Math.max(scrH >> 6, 10);
		int barX = scrW - barW >> 1;
		int barY = scrH - barH;
		barY *= 9;
		barY /= 10;
		int fillW = (barW - 4) * percent / 100;
		g.setColor(16777215);
		g.setFont(Font.getDefaultFont());
		String loadText = (String) locals[1];
		String[] wrapped = ListMenu.wrapText(loadText, Font.getDefaultFont(), scrW);
		if (wrapped.length == 1) {
			g.drawString(wrapped[0], scrW >> 1, barY - 5, Graphics.BOTTOM | Graphics.HCENTER);
		} else {
			// Multi-line text is stacked upward, so its last line still ends 5 pixels above the
			// bar.
			int lineH = Font.getDefaultFont().getHeight() + 3;
			int baseY = barY - 5;
			int offsetY = baseY - (wrapped.length - 1) * lineH;
			for (int i = 0; i < wrapped.length; i++) {
				g.drawString(wrapped[i], scrW >> 1, offsetY, Graphics.BOTTOM | Graphics.HCENTER);
				offsetY += 3;
				offsetY += Font.getDefaultFont().getHeight();
			}
		}
		g.setColor(16777215);
		g.drawRect(barX, barY, barW - 1, barH - 1);
		g.drawRect(barX - 1, barY - 1, barW + 1, barH + 1);
		GfxUtil.drawGradientBar(g, barX + 2, barY + 2, fillW, barH - 4, 16776960, 2);
	}

	/**
	 * Flushes the game and restarts the gameplay clock from now.
	 */
	private static void recordTime() {
		AppControl.game.flush();
		lastTickTime = System.currentTimeMillis();
	}

	/**
	 * Returns 0 when nothing happens, 1 when key 9 is pending, or whatever play[0] returns.
	 */
	private static int updatePlay(Object[] play, int elapsed) {
		// A pending mode change takes a whole frame: it is applied, the pending key is dropped and
		// the soft keys are redrawn.
		if (((int[]) play[1])[2] != -1) {
			((int[]) play[1])[1] = ((int[]) play[1])[2];
			((int[]) play[1])[2] = -1;
			clearPendingKey(play);
			refreshSoftKeys(play);
			return 0;
		}
		// A requested soft-key refresh runs once and then clears its flag.
		if (((boolean[]) play[2])[0]) {
			refreshSoftKeys(play);
			((boolean[]) play[2])[0] = false;
		}
		// Any pending key is cleared; only key 9 has an effect here.
		if (((int[]) play[1])[0] != -1) {
			int keyHandler = ((int[]) play[1])[0];
			clearPendingKey(play);
			if (keyHandler == 9) return 1;
		}
		// Frame time is capped at 200 ms; very short frames just yield
		frameTimeNow = System.currentTimeMillis();
		// Frames of 25 ms or less sleep and keep the old baseline, so time accumulates: after 10
		// ms it sleeps, and at 30 ms dt is 30. A long stall gives at most 200.
		int dt = Math.min((int) (frameTimeNow - lastTickTime), 200);
		if (dt <= 25) {
			try { Thread.sleep(1L); } catch (Exception e) { }
			return 0;
		}
		lastTickTime = frameTimeNow;
		if (play[0] != null) {
			return ((KeyHoldTimer) play[0]).update(dt);
		}
		return 0;
	}

	/**
	 * Drops the pending key and resets the timer object, if there is one.
	 */
	private static void clearPendingKey(Object[] play) {
		((int[]) play[1])[0] = -1;
		if (play[0] != null) {
			((KeyHoldTimer) play[0]).reset();
		}
	}

	/**
	 * Only soft-key mode 0 adds keys, through play[0].
	 */
	private static void refreshSoftKeys(Object[] play) {
		GameView.clearSoftKeys();
		switch (((int[]) play[1])[1]) {
			case 0:
				if (play[0] != null) {
					((KeyHoldTimer) play[0]).updateSoftKeys();
				}
				break;
			default: break;
		}
	}

	private static boolean hasLevel(Object[] play) {
		if (play[0] == null) {
			return false;
		}
		return play[0] instanceof Level;
	}

	/**
	 * Sizes the tables from getScoreTableNames, with one value per row. A missing or short record
	 * leaves zeros, because errors are swallowed.
	 */
	public static void loadHighScores(Object[] scores) {
		scores[3] = new boolean[1];
		scoreState = new int[5];
		String[][] names = AppControl.game.getScoreTableNames();
		scoreState[0] = names.length;
		scoreState[1] = 1;
		highScores = new int[scoreState[0]][6][scoreState[1]];
		try {
			byte[] record = GameView.readRecord("hs");
			if (record != null) {
				ByteArrayInputStream bais = new ByteArrayInputStream(record);
				DataInputStream dis = new DataInputStream(bais);
				for (int r = 0; r < scoreState[0]; r++) {
					for (int row = 0; row < 5; row++) {
						for (int i = 0; i < scoreState[1]; i++) {
							highScores[r][row][i] = dis.readInt();
						}
					}
				}
				dis.close();
				bais.close();
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Mode 1 sets the menu-mode flag. The chooser (0) is used only with several tables outside
	 * menu mode. Returns false for modes 1 and 2 and true otherwise.
	 */
	private static boolean selectMode(Object[] scores, int mode) {
		boolean menuMode = mode == 1;
		((boolean[]) scores[3])[0] = menuMode;
		if (scoreState[0] != 1 && !((boolean[]) scores[3])[0]) {
			scoreState[3] = 0;
		} else {
			scoreState[3] = 1;
		}
		if (mode == 2 || mode == 1) {
			return false;
		}
		return true;
	}

	/**
	 * Returns 1 once the player leaves the score screens, and 0 otherwise.
	 */
	private static int updateScoreMenus(Object[] scores, int elapsed) {
		dirty = true;
		int result = 0;
		if (scores[0] == null) {
			buildScoreMenus(scores);
		}
		// When the wanted menu differs from the shown one, it is set up this frame and ticking
		// starts on the next.
		if ((ListMenu) scores[2] != ((ListMenu[]) scores[0])[scoreState[3]]) {
			scores[2] = ((ListMenu[]) scores[0])[scoreState[3]];
			if (scoreState[3] == 1) {
				// The table view's back target is -7 (leave) in menu mode or with a single table,
				// and the chooser otherwise.
				if (((boolean[]) scores[3])[0] || scoreState[0] <= 1) {
					((int[]) scores[1])[1] = -7;
				} else {
					((int[]) scores[1])[1] = 0;
				}
				((ListMenu) scores[2]).setTitle(scoreTableNames[scoreState[2]][0], null, 1);
				String scoreText = "";
				for (int i = 1; i <= 5; i++) {
					scoreText = scoreText + formatScoreLine(scoreState[2], i);
					if (i < 5) {
						scoreText = scoreText + "\\n";
					}
				}
				((ListMenu) scores[2]).setItem(0, 1, scoreText, null, -1);
				((ListMenu) scores[2]).layout(GameView.getScreenWidth(), GameView.getScreenHeight());
			}
			((ListMenu) scores[2]).reset();
		} else {
			int[] tickResult = ((ListMenu) scores[2]).tick(elapsed);
			if (tickResult != null) {
				result = 0;
				if (tickResult[0] == 0) {
					// Key 5 moves to the current menu's back target, and -7 clears the menus and
					// leaves.
					if (tickResult[1] == 5) {
						scoreState[3] = ((int[]) scores[1])[scoreState[3]];
						if (scoreState[3] == -7) {
							result = 1;
							scores[2] = null;
							scores[0] = null;
						}
					}
				} else if (tickResult[0] == 1 && scoreState[3] == 0) {
					scoreState[2] = tickResult[1];
					scoreState[3] = 1;
				}
			}
		}
		return result;
	}

	/**
	 * Always reads the table selected in scoreState, whatever table is passed.
	 */
	private static String formatScoreLine(int table, int rank) {
		// rank is 1-based: rank 3 gives "3. " followed by the score in row 2 and a space.
		String line = rank + ". ";
		for (int i = 0; i < 1; i++) {
			line = line + AppControl.game.numberToString(highScores[scoreState[2]][rank - 1][0]);
			if (rank != 0) {
				line = line + " ";
			}
		}
		return line;
	}

	/**
	 * Writes 5 rows per table, so row 5 is never saved. Failures are ignored.
	 */
	private static void saveHighScores() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			for (int r = 0; r < scoreState[0]; r++) {
				for (int row = 0; row < 5; row++) {
					for (int i = 0; i < scoreState[1]; i++) {
						dos.writeInt(highScores[r][row][i]);
					}
				}
			}
			GameView.writeRecord("hs", baos.toByteArray());
			dos.close();
			baos.close();
			return;
		} catch (Exception e) {
			return;
		}
	}

	private static void buildScoreMenus(Object[] scores) {
		scoreTableNames = AppControl.game.getScoreTableNames();
		scores[0] = new ListMenu[2];
		scores[1] = new int[2];
		// The chooser is built only when there are several tables; its back target -7 leaves.
		if (scoreState[0] != 1) {
			((ListMenu[]) scores[0])[0] = new ListMenu();
			((int[]) scores[1])[0] = -7;
			((ListMenu[]) scores[0])[0].initialize(0, scoreState[0], 0);
			((ListMenu[]) scores[0])[0].setTitle(GameView.loadString(36), null, 1);
			for (int i = 0; i < scoreState[0]; i++) {
				((ListMenu[]) scores[0])[0].setItem(i, 0, scoreTableNames[i][0], null, i);
			}
			((ListMenu[]) scores[0])[0].setKeyCode(0, 0);
			((ListMenu[]) scores[0])[0].setKeyCode(5, 1);
			((ListMenu[]) scores[0])[0].layout(GameView.getScreenWidth(), GameView.getScreenHeight());
		}
		((ListMenu[]) scores[0])[1] = new ListMenu();
		((ListMenu[]) scores[0])[1].initialize(1, 1, 0);
		((ListMenu[]) scores[0])[1].setKeyCode(5, 1);
	}

	/**
	 * Nodes below the menu count are menus.
	 */
	private static boolean isMenu(Object[] s, int node) {
		if (node < ((int[]) s[13])[2]) {
			return true;
		}
		return false;
	}

	/**
	 * Reads count entries of a big-endian id and a type byte, 5 bytes each, so count 3 consumes 15
	 * bytes. Nothing is loaded when every id is -1.
	 */
	private static int readImages(byte data[], int offset, int count, Image[][] imagesOut, Sprite[] spriteOut) {
		imagesOut[0] = null;
		spriteOut[0] = null;
		int[] id = new int[count];
		byte[] type = new byte[count];
		int spriteFlag = 0;
		int imgFlag = 0;
		for (int i = 0; i < count; i++) {
			id[i] = (data[offset++] & 0xff) << 24 |
				(data[offset++] & 0xff) << 16 |
				(data[offset++] & 0xff) << 8 |
				data[offset++] & 0xff;
			imgFlag = imgFlag | (id[i] != -1 ? 1 : 0);
			type[i] = data[offset++];
			spriteFlag = spriteFlag | (type[i] == 2 || type[i] == 3 ? 1 : 0);
		}
		// Any type 2 or 3 entry makes one Sprite from all the ids. Otherwise each entry loads an
		// image by type, 0 through GameView and 1 through Sprite, and other types give null.
		if (imgFlag != 0) {
			if (spriteFlag != 0) {
				spriteOut[0] = new Sprite(Sprite.loadSets(id, false));
			} else {
				imagesOut[0] = new Image[count];
				for (int i = 0; i < count; i++) {
					Image img = null;
					if (type[i] == 0) {
						img = GameView.loadImage(id[i]);
					} else if (type[i] == 1) {
						img = Sprite.loadImage(id[i]);
					}
					imagesOut[0][i] = img;
				}
			}
		}
		return offset;
	}

	/**
	 * A count byte followed by one byte per entry; 255 becomes -1.
	 */
	private static void readShortArray(Object[] s, int arrIdx) {
		byte[] rawData = (byte[]) s[0];
		// s[13][3] equals the menu count, so this offset is s[8][arrIdx].
		int offset = ((short[]) s[8])[((int[]) s[13])[2] + (arrIdx - ((int[]) s[13])[3])];
		int count = rawData[offset++] & 0xFF;
		short[] values = new short[count];
		for (int loop = 0; loop < count; loop++) {
			values[loop] = (short) (rawData[offset++] & 0xFF);
			if (values[loop] == 255) {
				values[loop] = -1;
			}
		}
		((short[][]) s[5])[arrIdx - ((int[]) s[13])[3]] = values;
	}

	private static void readPair(Object[] s, int pairIdx) {
		byte data[] = (byte[]) s[0];
		// Likewise this offset is s[8][pairIdx]; both bytes use 255 for -1.
		int offset = ((short[]) s[8])[((int[]) s[13])[2] + ((int[]) s[13])[4] + (pairIdx - ((int[]) s[13])[5])];
		short[] pair = new short[2];
		pair[0] = (short) (data[offset++] & 0xff);
		pair[1] = (short) (data[offset] & 0xff);
		if (pair[0] == 255) {
			pair[0] = -1;
		}
		if (pair[1] == 255) {
			pair[1] = -1;
		}
		((short[][]) s[6])[pairIdx - ((int[]) s[13])[5]] = pair;
	}

	/**
	 * Records a target in s[13][1] and does not switch screens; update does that. -1 does nothing,
	 * -2 follows the current list's first entry, -3 pops the history, and an index of 0 or more
	 * looks up s[7].
	 */
	private static void runTransition(Object[] s, int index) {
		short menuId = -1;
		if (((int[]) s[13])[6] > 0) {
			// menuId is the node on top of the history, or -1 when it is empty.
			menuId = ((short[]) s[11])[((int[]) s[13])[6] - 1];
		}
		if (index != -1) {
			if (index == -2) {
				// With no list, or an empty one, -2 does nothing.
				if (s[9] != null && ((short[]) s[9]).length > 0) {
					runTransition(s, ((short[]) s[9])[0]);
					return;
				}
			} else {
				// Going back leaves the forward flag false, so the menu reopens on its saved
				// selection.
				if (index == -3) {
					// Go back one step in the history
					((boolean[]) s[15])[0] = false;
					((int[]) s[13])[1] = menuId;
					((int[]) s[13])[6]--;
					return;
				}
				if (index >= 0) {
					// A target of -1 changes no screen, but the index's side effect below still
					// runs.
					short target = ((short[]) s[7])[index];
					if (target != -1) {
						((boolean[]) s[15])[0] = true;
						((int[]) s[13])[1] = target;
						// The current menu's selection is saved before leaving it.
						if (isMenu(s, ((int[]) s[13])[0])) {
							((byte[]) s[2])[((int[]) s[13])[0]] = (byte) ((ListMenu) s[16]).getSelected();
						}
						// Going to the node on top of the history counts as going back: it is
						// popped instead of pushing the current node, so A to B to A leaves the
						// stack as it was.
						if (menuId == target) {
							((boolean[]) s[15])[0] = false;
							((int[]) s[13])[6]--;
						} else if (((boolean[]) s[15])[1]) {
							((short[]) s[11])[((int[]) s[13])[6]++] = (short) ((int[]) s[13])[0];
						}
					}
					Object[] gameState = (Object[]) s[14];

					// Side effects keyed by transition index, not by target node.
					switch (index) {
						case 2:
							AppControl.game.exitRequested = true;
							break;
						case 3:
						// Requests soft-key mode 0 and a soft-key refresh, which updatePlay
						// applies on its next call.
						case 8:
						case 13: {
							Object[] popupState = (Object[]) gameState[5];
							((boolean[]) popupState[2])[0] = true;
							((int[]) popupState[1])[2] = 0;
							break;
						}
						// Flag 7 keeps the current level when node 24 is entered again.
						case 9: {
							((boolean[]) gameState[11])[7] = true;
							Object[] popupState = (Object[]) gameState[5];
							clearPendingKey(popupState);
							((boolean[]) popupState[2])[0] = true;
							recordTime();
							break;
						}
						case 10:
						// Reads option 0 of the last shown menu for index 16 and option 1 for
						// index 10.
						case 16: {
							ListMenu menuResult = (ListMenu) gameState[12];
							setSound(menuResult.getItemOption(index == 16 ? 0 : 1) != 0);
							GameView.playMusic(65543, 1);
							break;
						}
						// Resets the progress, zeroes every high score and saves both.
						case 20:
							((GameProgress) gameState[9]).reset();
							for (int r = 0; r < scoreState[0]; r++) {
								for (int row = 0; row < 5; row++) {
									for (int i = 0; i < scoreState[1]; i++) {
										highScores[r][row][i] = 0;
									}
								}
							}
							saveHighScores();
							((GameProgress) gameState[9]).saveProgress();
							break;
						case 21:
							setSound(true);
							gameState[2] = null;
							break;
						case 22:
							setSound(false);
							gameState[2] = null;
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Disposes and forgets a built menu; an unbuilt one is left alone.
	 */
	private static void releaseMenu(Object[] s, int index) {
		if (((ListMenu[]) s[3])[index] != null) {
			((ListMenu[]) s[3])[index].dispose();
			((ListMenu[]) s[3])[index] = null;
		}
	}
}
