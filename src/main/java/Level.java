/*
 * Runs one timed match-three level on an 8x7 board. The constructor sizes the board and HUD from
 * the screen, and initLevel loads the level's time limit, goal time and tile-type count. setState
 * does the entry work for each state, and update advances timers, tile animation and state changes
 * each frame. A pool of 100 Actor objects holds the tiles; syncBoard copies their frames into the
 * board array, which findMatches, findSwap and refillBoard read and rewrite. handleKey moves a
 * cursor and feeds onCellTapped, which selects or swaps tiles or fires special tiles. Hint popups
 * are queued once per flag and shown one at a time before play resumes.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Both update and handleKey call the KeyHoldTimer versions first, before any of the level's own
 * logic runs.
 */
public final class Level extends KeyHoldTimer {
    private final static int BOARD_COLS = 8;
    private final static int BOARD_ROWS = 7;
    /**
     * Cells are numbered row * BOARD_COLS + col, so index 19 is row 2, column 3, and the last cell
     * is 55.
     */
    private final static int CELL_COUNT = BOARD_COLS * BOARD_ROWS;
    /**
     * Pixel pitch of one cell, so the board spans 120 by 105 pixels; colX, rowY and the layout
     * code in the constructor all use it.
     */
    private final static int TILE_STEP = 15;
    /**
     * Frames at or above this value are special tiles. findMatches never extends a run through
     * them, and onCellTapped fires them instead of selecting them.
     */
    private final static int TILE_BASE = 6;
    /**
     * Size of slotCounts. refillBoard indexes it by tile type below typeCount, so typeCount has to
     * stay at or below this.
     */
    private final static int SLOT_TOTAL = 6;
    /**
     * Size of the actor pool. It must hold the 56 board tiles plus tiles still exploding and newly
     * spawned ones; tileCursor walks it as a ring.
     */
    private final static int MAX_ACTORS = 100;
    /**
     * Number of run buckets in matchGroups; findMatches writes the n-th run it finds into bucket
     * n.
     */
    private final static int MAX_RUNS = 22;
    /**
     * State codes. setState runs each state's entry work, and the switch at the end of update runs
     * its per-frame checks and exits.
     */
    private static final int STATE_DEAL       = 0;
    private static final int STATE_REFILL     = 1;
    private static final int STATE_IDLE       = 2;
    private static final int STATE_SELECTED   = 3;
    private static final int STATE_SWAPPING   = 4;
    private static final int STATE_REVERTING  = 5;
    private static final int STATE_EXPLODING  = 6;
    private static final int STATE_NO_MOVES   = 7;
    private static final int STATE_ROUND_OVER = 8;
    private static final int STATE_LOST       = 9;
    private static final int STATE_WON        = 10;
    private static final int STATE_RESULT     = 11;
    private static final int STATE_GAME_OVER  = 12;
    private static final int STATE_CHAINING   = 13;
    private static final int STATE_SHUFFLING  = 14;
    private static final int STATE_EXITING    = 15;
    // special tile types (TILE_BASE and above)
    private final static int TILE_ROW     = 6;
    private final static int TILE_COLUMN  = 7;
    private final static int TILE_AREA    = 8;
    private final static int TILE_RANDOM  = 9;
    private final static int TILE_TIME    = 10;
    private final static int TILE_SHUFFLE = 11;
    /**
     * Compared with GameView.mapKeyCode results; the values are the character codes of the keypad
     * digits 2, 4, 5, 6, 8 and 9.
     */
    private final static int KEY_UP    = 50;
    private final static int KEY_LEFT  = 52;
    private final static int KEY_FIRE  = 53;
    private final static int KEY_RIGHT = 54;
    private final static int KEY_DOWN  = 56;
    private final static int KEY_CHEAT = 57;
    /**
     * Set when the screen is wider than tall. HUD then uses sprite 22 at the right edge with a
     * vertical timer; otherwise sprite 7 at the top with a horizontal one.
     */
    private boolean wideLayout;
    /**
     * Set when the level's type count is 0. Deal and refill then pick max(2, random % 6); with
     * nonnegative random values, results 0 and 1 both become 2, so type 2 comes up three times as
     * often as 3, 4 or 5.
     */
    private boolean freeMode;
    /**
     * Makes the next setState skip updateSoftKeys once; the constructor sets it just before its
     * setState(STATE_DEAL).
     */
    private boolean needsRefresh;
    private Actor[] tiles;
    /**
     * Ring position in tiles where the search for the next free actor starts; it wraps from
     * MAX_ACTORS back to 0.
     */
    private int tileCursor;
    /**
     * Shared scratch. findMatches fills it, and findSwap also runs findMatches into it, so after
     * findSwap succeeds it holds the runs made by the trial swap it found.
     */
    private Vector[] matchGroups;
    /**
     * Either empty or the two actors of the first move findSwap found; an empty vector in
     * STATE_IDLE means no move is left.
     */
    private Vector matchPairs;
    private int[] slotCounts;
    /**
     * Frame per cell. refillBoard uses -1 to mark a gap while it moves tiles down and spawns new
     * ones.
     */
    private final int[] board;
    /**
     * Per-cell progress. update turns a 1 into 2 when the tile there finishes exploding, paint
     * draws cells at 2 with sprite 9, and the round ends once no cell is 0.
     */
    public int[] cellStates;
    /**
     * Milliseconds not yet spent on shuffle swaps; STATE_SHUFFLING spends it in 20 ms steps.
     */
    private int shuffleTimer;
    private int typeCount;
    /**
     * Level time in milliseconds, from a table given in seconds.
     */
    private int timeLimit; 
    /**
     * Goal threshold in milliseconds; the meter and the star rating compare timeLeft against it.
     */
    private int goalTime; 
    /**
     * Counts down in update only once hasPlayed is set and no tutorial hint is running.
     */
    private int timeLeft;
    /**
     * Milliseconds since the last setState; the timeouts for NO_MOVES, GAME_OVER and SHUFFLING and
     * the highlight cycles in paint read it.
     */
    private int stateTicks;
    private int state;
    private int starRating;
    private int levelIndex;
    /**
     * Returned by every update call. It stays 0 until handleKey sets 101 or 102.
     */
    private int pendingResult; 
    /**
     * While positive, paint flashes the cell backgrounds. Queued hints 5, 6 and 7 set it to 1901.
     */
    private int blinkTimer;
    /**
     * Explosions since the last return to STATE_IDLE; each EXPLODING entry adds one.
     */
    private int cascadeCount; 
    private Actor firstTile;
    private Actor secondTile;
    /**
     * Tutorial mode: timer frozen, taps limited to hintFirst, then hintSecond, and no special
     * tiles are created from long runs.
     */
    private boolean hintActive;
    /**
     * Static, so once one tutorial move has been made, later levels skip it.
     */
    public static boolean tutorialDone = false;
    private Actor hintFirst;
    private Actor hintSecond;
    /**
     * Set when the first special tile appears, so that tile must be tapped next; cleared once a
     * special tile fires.
     */
    private boolean specialActive; 
    /**
     * Becomes true on the first tap made outside a hint; before that the timer does not run.
     */
    private boolean hasPlayed;     
    private Object[] levelData;
    private int cursorIndex;
    /**
     * Number of runs longer than three whose special tile refillBoard has yet to place.
     */
    private int pendingSpecials;
    /**
     * Cells of long runs from the last explosion; refillBoard draws the special tiles' positions
     * from it.
     */
    private Vector specialCells;
    /**
     * Runs from 0 to meterMax, the length of sprite 20's animation. paint passes meterMax - meter
     * as that sprite's animation time.
     */
    private int meter;
    private int meterMax;
    /**
     * Loaded in order into sprites, so the indexes used elsewhere (6 to 10, 12, 19 to 22) are
     * positions in this list.
     */
    private static final int[] SPRITE_IDS = new int[] {
        131097, 131098, 131099, 131100, 131101, 131102, 131107, 131110, 131103, 131104,
        131105, 131109, 131111, 131115, 131112, 131114, 131113, 131117, 131116, 131108, 131167, 131106, 131166
    };
    public final Sprite[] sprites;
    private boolean compactHud;
    /**
     * Static, so colX and rowY can be called without an instance. Both offsets are set in the
     * constructor.
     */
    public static int boardOffsetX;
    private static int boardOffsetY;
    /**
     * Cleared on each deal; set when the player leaves a lost level via the non-retry key.
     */
    public static boolean gameOver;
    /**
     * Static count of swaps in a row that made no match; reset by initLevel and by any swap that
     * matches.
     */
    private static int failedSwaps = 0;
    /**
     * Indexed by queueHint's argument. hintSpriteIds runs parallel, and both hold the 15 entries
     * that hintShown covers.
     */
    private final static int[] hintTextIds = new int[] {
        73, 74, 75, 76, 77, 78, 82, 83, 85, 86, 87, 88, 89, 90, 91
    };
    /**
     * A -1 entry is passed as startPopup's spriteId, as the LOST popup also does.
     */
    private final static int[] hintSpriteIds = new int[] {
        -1, -1, -1, -1, -1, -1, -1, -1, -1,
        131115, 131112, 131114, 131113, 131117, 131116
    };
    /**
     * Static across levels; initLevel re-arms only entry 0, and only on level index 0.
     */
    public static boolean[] hintShown = new boolean[15];
    /**
     * Static FIFO of hint numbers. update shows the head only when no popup is open, one per
     * frame.
     */
    private static Vector hintQueue = new Vector(15);
    /**
     * While non-null, update only advances the popup and returns, so the game pauses.
     */
    private PopupBox popup;

    /**
     * Records the new state, zeroes stateTicks so each state's timeouts start fresh, and runs the
     * entry work for that state. Unless needsRefresh asks to skip once, it then refreshes the soft
     * keys. All state changes go through here.
     */
    private final void setState(int newState) {
        int oldState = state;
        state = newState;
        stateTicks = 0;
        switch (state) {
        case STATE_DEAL: {
            gameOver = false;
            int i;
            // Resets the whole pool first, so tiles still exploding from the previous board are
            // dropped.
            for (i = 0; i < MAX_ACTORS; i++) {
                tiles[i].reset();
            }
            tileCursor = 0;
            for (i = 0; i < CELL_COUNT; i++) {
                Actor actor = tiles[tileCursor];
                actor.reset();
                actor.active = true;
                actor.index = i;
                // Each new tile takes the first 56 pool slots, one per cell in order, with a
                // random frame.
                actor.frame = freeMode ? Math.max(2, GfxUtil.nextRandom() % 6) : (GfxUtil.nextRandom() % typeCount);
                actor.state = 0;
                if (++tileCursor == MAX_ACTORS) {
                    tileCursor = 0;
                }
            }
            // reroll until the board holds no ready match but at least one possible move
            while (true) {
                // Synced on every pass because the previous pass rerolled frames.
                syncBoard();
                if (findMatches(board, matchGroups) == 0) {
                    syncBoard();
                    // findSwap runs findMatches into matchGroups, so a found move leaves the trial
                    // swap's runs there for STATE_IDLE to read.
                    findSwap(board, matchPairs);
                    if (matchPairs.size() != 0) {
                        break; 
                    }
                    // No move either: every tile gets a new type.
                    for (i = 0; i < MAX_ACTORS; i++) {
                        if (tiles[i].active) {
                            tiles[i].frame = freeMode ? Math.max(2, GfxUtil.nextRandom() % 6) : (GfxUtil.nextRandom() % typeCount);
                        }
                    }
                }
                else {
                    // Only tiles in a ready match get new frames; the loop repeats until a board
                    // has no match and has a move.
                    for (i = 0; i < MAX_RUNS; i++) {
                        Vector run = matchGroups[i];
                        if (run.size() > 0) {
                            for (int j = 0; j < run.size(); j++) {
                                Actor actor = (Actor) run.elementAt(j);
                                actor.frame = freeMode ? Math.max(2, GfxUtil.nextRandom() % 6) : (GfxUtil.nextRandom() % typeCount);
                            }
                        }
                    }
                }
            }
            // every tile starts above the board and drops into its cell
            for (i = 0; i < MAX_ACTORS; i++) {
                Actor actor = tiles[i];
                if (actor.active) {
                    actor.target = actor.index;
                    actor.state = 1;
                    // index temporarily holds a row above the board: target row minus 7. For
                    // target 19 (row 2) it is -5, so every row starts seven rows above its cell.
                    actor.index = (actor.target / BOARD_COLS) - BOARD_ROWS;
                    actor.time = 0;
                }
            }
            break;
        }
        case STATE_REFILL:
            refillBoard();
            break;
        case STATE_IDLE: {
            // Hints 0 and 1 appear only on the first idle, since queueHint queues each flag once.
            queueHint(0);
            queueHint(1);
            // Reaching idle with hintActive set means the tutorial swap has just finished, so the
            // tutorial ends here.
            if (hintActive) {
                hintActive = false;
                tutorialDone = true;
                if (queueHint(5)) {
                    blinkTimer = 1901;
                }
            }
            // Uses the move findSwap stored in matchPairs at the deal or the last refill.
            if (tutorialDone == false) {
                queueHint(3);
                hintActive = true;
                hintFirst = (Actor) matchPairs.elementAt(0);
                hintSecond = (Actor) matchPairs.elementAt(1);
                // the tile to tap first must be the one outside the resulting match
                outer: for (int run = 0; run < matchGroups.length; run++) {
                    for (int j = 0; j < matchGroups[run].size(); j++) {
                        if (hintFirst.index == ((Actor) matchGroups[run].elementAt(j)).index) {
                            Actor tmp = hintSecond;
                            hintSecond = hintFirst;
                            hintFirst = tmp;
                            break outer;
                        }
                    }
                }
            }
            cascadeCount = 0;
            // The deal already ran findSwap. After a revert the board is unchanged, so the stored
            // move is still valid.
            if (oldState == STATE_REFILL) {
                syncBoard();
                findSwap(board, matchPairs);
            }
            // Each special tile on the board queues its explanation once. Frame minus TILE_BASE
            // plus 9 maps TILE_ROW to index 9 and TILE_SHUFFLE to 14, the entries of hintSpriteIds
            // that are not -1.
            for (int i = 0; i < board.length; i++) {
                int special = board[i] - TILE_BASE;
                if (special >= 0) {
                    queueHint(special + 9);
                }
            }
            break;
        }
        case STATE_SWAPPING:
        case STATE_REVERTING: {
            // Directions come from the tiles' current cells, so each moves toward the other.
            // REVERTING runs the same code to play the swap back.
            int direction = compareTiles(secondTile, firstTile);
            int reverse = compareTiles(firstTile, secondTile);
            firstTile.move(direction);
            secondTile.move(reverse);
            break;
        }
        case STATE_EXPLODING: {
            // Rebuilt on every explosion, so only cells of the current runs can receive a special
            // tile.
            specialCells.removeAllElements();
            for (int i = 0; i < MAX_RUNS; i++) {
                boolean marked = false;
                Vector run = matchGroups[i];
                if (run.size() > 0) {
                    for (int j = 0; j < run.size(); j++) {
                        Actor actor = (Actor) run.elementAt(j);
                        // A tile in both a row run and a column run sits in two buckets; the state
                        // 4 check stops it exploding twice.
                        if (actor.state != 4) {
                            // runs longer than three leave a special tile behind
                            if (run.size() > 3 && !hintActive) {
                                if (marked == false) {
                                    pendingSpecials++;
                                    marked = true;
                                }
                                specialCells.addElement(new Integer(actor.index));
                            }
                            actor.explode(true);
                        }
                    }
                }
            }
            cascadeCount++;
            break;
        }
        case STATE_LOST:
            startPopup(52, -1);
            break;
        case STATE_WON:
            startPopup(-2, -1);
            break;
        case STATE_RESULT: {
            // 80 percent of the screen width, via shift-and-divide: 240 gives 1920 / 10 = 192.
            int popupWidth = (GameView.getScreenWidth() << 3) / 10;
            int popupHeight = GameView.getScreenHeight() * 6 / 10;
            String template = GameView.loadString(93);
            StringBuffer used = new StringBuffer();
            // Whole seconds, truncated: a limit of 120000 with 45500 left gives 74 used and 45
            // left.
            used.append((timeLimit - timeLeft) / 1000);
            StringBuffer left = new StringBuffer();
            left.append(timeLeft / 1000);
            StringBuffer message = new StringBuffer(GameView.formatMessage(template, new String[] { used.toString(), left.toString() }));
            // The goal is reached when the seconds left reach the level's goal time.
            if (timeLeft / 1000 >= GameData.goalTimes[((int[]) levelData[1])[3]]) {
                message.append(GameView.loadString(71));
            }
            String title = GameView.loadString(80);
            GameView.loadString(-1);
            popup = new PopupBox(popupWidth, popupHeight, 2, -1, title, message.toString(), -1);
            popup.requestRedraw();
            popup.refresh();
            // The final rating is 2 when the time left still reaches goalTime, else 1.
            if (timeLeft < goalTime) {
                starRating = 1;
            }
            else {
                starRating = 2;
            }
            break;
        }
        case STATE_SHUFFLING:
            shuffleTimer = 0;
            break;
        default:
            break;
        }
        // Consumes the one-time skip set by the constructor.
        if (!needsRefresh) {
            updateSoftKeys();
        }
        else {
            needsRefresh = false;
        }
    }

    /**
     * Left pixel of a cell: index 19 sits in column 3, so boardOffsetX + 45.
     */
    public static final int colX(int index) {
        return boardOffsetX + (index % BOARD_COLS) * TILE_STEP;
    }

    /**
     * Top pixel of a cell: index 19 sits in row 2, so boardOffsetY + 30.
     */
    public static final int rowY(int index) {
        return boardOffsetY + (index / BOARD_COLS) * TILE_STEP;
    }

    public final int getStarRating() {
        return starRating;
    }

    /**
     * Only cells that have an active actor are written. Cells without one keep their old value,
     * and exploding actors still write their frames until refillBoard overwrites those with -1.
     */
    private final void syncBoard() {
        int boardIndex;
        for (int actorIndex = 0; actorIndex < MAX_ACTORS; actorIndex++) {
            Actor a = tiles[actorIndex];
            if (a.active) {
                boardIndex = a.index;
                board[boardIndex] = a.frame;
            }
        }
    }

    /**
     * True when every active actor is in state 0, and also when no actor is active.
     */
    private final boolean allSettled() {
        for (int i = 0; i < MAX_ACTORS; i++) {
            Actor a = tiles[i];
            if (a.active && a.state != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns 1 when a is just right of b, 0 when just left, 3 when just below, 2 when just above,
     * and 4 otherwise or when either is inactive. For a at 20 and b at 19: same row and column 4 =
     * 3 + 1, so 1.
     */
    private static final int compareTiles(Actor a, Actor b) {
        if (a.active && b.active) {
            int colA = a.index % BOARD_COLS;
            int colB = b.index % BOARD_COLS;
            int rowA = a.index / BOARD_COLS;
            int rowB = b.index / BOARD_COLS;
            if ((rowA == rowB) && (colA == (colB + 1))) {
                return 1; 
            }
            if ((rowA == rowB) && (colA == (colB - 1))) {
                return 0; 
            }
            if ((colA == colB) && (rowA == (rowB + 1))) {
                return 3; 
            }
            if ((colA == colB) && (rowA == (rowB - 1))) {
                return 2; 
            }
        }
        // not neighbours
        return 4; 
    }

    /**
     * Linear scan of the pool. Exploding actors (state 4) are skipped, so a cell whose tile is
     * exploding yields null.
     */
    private final Actor tileAt(int index) {
        for (int i = 0; i < MAX_ACTORS; i++) {
            Actor actor = tiles[i];
            if (actor.active && actor.state != 4 && actor.index == index) {
                return actor;
            }
        }
        return null;
    }

    /**
     * Sprites load before the layout code because the offsets use sprite 7 and 22 sizes. initLevel
     * needs meterMax, and setState(STATE_DEAL) comes last because it uses the pool initLevel
     * creates.
     */
    public Level(Object[] level) {
        this.wideLayout = false;
        this.tiles = new Actor[MAX_ACTORS];
        this.tileCursor = 0;
        this.matchGroups = new Vector[MAX_RUNS];
        this.matchPairs = new Vector(4);
        this.board = new int[CELL_COUNT];
        this.timeLeft = 0;
        this.stateTicks = 0;
        this.state = 0;
        this.starRating = 0;
        this.levelIndex = 0;
        this.blinkTimer = 0;
        this.cascadeCount = 0;
        this.firstTile = null;
        this.secondTile = null;
        this.hintActive = false;
        this.hintFirst = null;
        this.hintSecond = null;
        this.specialActive = false;
        this.hasPlayed = false;
        this.specialCells = new Vector(10);
        this.levelData = level;
        GfxUtil.pointerBelow = AnimationCache.getAnimation(131163);
        GfxUtil.pointerAbove = AnimationCache.getAnimation(131160);
        sprites = new Sprite[SPRITE_IDS.length];
        for (int spriteIndex = 0; spriteIndex < sprites.length; spriteIndex++) {
            sprites[spriteIndex] = AnimationCache.getAnimation(SPRITE_IDS[spriteIndex]);
        }
        int width = GameView.getScreenWidth();
        int height = GameView.getScreenHeight();
        this.compactHud = false;
        if (width > height) {
            this.wideLayout = true;
        }
        else {
            this.wideLayout = false;
        }
        if (this.wideLayout) {
            // Centred in the width left beside HUD sprite 22, with one text line reserved below.
            // On 320x240 with a 60 px HUD and 16 px lines: x = (320 - 120 - 60) >> 1 = 70, y =
            // (240 - 105 - 16) >> 1 = 59.
            boardOffsetX = (width - (BOARD_COLS * TILE_STEP) - this.sprites[22].getWidth()) >> 1; 
            boardOffsetY = (height - (BOARD_ROWS * TILE_STEP) - GameView.getLineHeight()) >> 1; 
            if (boardOffsetY < 0) {
                boardOffsetY = 2;
            }
        }
        else {
            boardOffsetX = (width - (BOARD_COLS * TILE_STEP)) >> 1; 
            // Portrait: centred horizontally and placed below the top HUD sprite 7.
            boardOffsetY = this.sprites[7].getHeight() + ((height - (BOARD_ROWS * TILE_STEP) - GameView.getLineHeight()) >> 1); 
            // On screens at least 176 wide, if the board's bottom would cover the reserved text
            // line, it moves up by a third of a line.
            if ((width >= 176) && ((boardOffsetY + (BOARD_ROWS * TILE_STEP)) > (height - GameView.getLineHeight()))) {
                boardOffsetY -= GameView.getLineHeight() / 3;
            }
        }
        // Wide but short screens get the compact HUD above the board, with the board pinned one
        // pixel above the text line. At height 120 with 12 px lines, boardOffsetY = 120 - 105 - 12
        // - 1 = 2.
        if ((width >= 176) && (120 >= height)) {
            boardOffsetY = height - (BOARD_ROWS * TILE_STEP) - GameView.getLineHeight() - 1;
            this.compactHud = true;
        }
        this.sprites[6].select(0, 1, false);
        this.sprites[19].select(0, 1, false);
        this.sprites[20].select(0, 1, false);
        // The meter is measured in sprite 20's animation time.
        this.meterMax = this.sprites[20].getDuration();
        initLevel();
        needsRefresh = true;
        setState(STATE_DEAL);
    }

    /**
     * Loads the level's numbers and builds a fresh actor pool and run buckets. Called once from
     * the constructor before the first deal.
     */
    private void initLevel() {
        pendingResult = 0;
        levelIndex = ((int[]) levelData[1])[3];
        cursorIndex = 0;
        // Table row: [0] is the time limit in seconds and [1] the number of tile types, where 0
        // selects freeMode.
        timeLimit = GameData.levelTimesAndTypes[levelIndex][0] * 1000;
        goalTime = GameData.goalTimes[levelIndex] * 1000;
        typeCount = GameData.levelTimesAndTypes[levelIndex][1];
        if (typeCount == 0) {
            // typeCount still becomes 4 in freeMode, because refillBoard's slot counting divides
            // by it even though the frames come from the free-mode formula.
            typeCount = 4;
            freeMode = true; 
        }
        else {
            freeMode = false;
        }
        hintActive = false;
        specialActive = false;
        for (int i = 0; i < MAX_ACTORS; i++) {
            tiles[i] = new Actor();
            tiles[i].stage = this;
        }
        for (int i = 0; i < MAX_RUNS; i++) {
            matchGroups[i] = new Vector(5);
        }
        if (levelIndex == 0) {
            hintShown[0] = false;
        }
        hintQueue.removeAllElements();
        timeLeft = timeLimit;
        meter = meterMax;
        starRating = 0;
        failedSwaps = 0;
        hasPlayed = false;
        blinkTimer = 0;
        pendingSpecials = 0;
        // All cells start at 0, so the round cannot count as clear until every cell has moved on.
        cellStates = new int[CELL_COUNT];
    }

    /**
     * Per-frame order: popup, then one queued hint, then timers, end-of-round checks, actor ticks
     * and the state switch. Any of the first two returns early, pausing the rest. The result is
     * pendingResult.
     */
    public final int update(int delta) {
        super.update(delta);
        if (popup != null) {
            popup.update(delta);
            // A popup in state 0 is dropped; play resumes on the next frame.
            if (popup.getState() == 0) {
                popup = null;
            }
            return pendingResult;
        }
        updateSoftKeys();
        if (hintQueue.size() > 0) {
            int hint = ((Integer) hintQueue.elementAt(0)).intValue();
            hintQueue.removeElementAt(0);
            startPopup(hintTextIds[hint], hintSpriteIds[hint]);
            return pendingResult;
        }
        blinkTimer -= delta;
        // The clock is frozen while dealing, on result or exit screens, during the tutorial and
        // before the first tap.
        if ((state != STATE_DEAL) && (state != STATE_WON) && (state != STATE_RESULT) && (state != STATE_LOST) && (state != STATE_EXITING) && !hintActive && hasPlayed) {
            timeLeft -= delta;
            // On the first level, hint 7 is queued once 15 seconds have been used.
            if (((int[]) levelData[1])[3] == 0 && timeLeft < (timeLimit - 15000) && queueHint(7)) {
                blinkTimer = 1901;
            }
            // Hint 6 is queued once fewer than 20 seconds remain, and sets the cells flashing.
            if ((timeLeft < 20000) && queueHint(6)) {
                blinkTimer = 1901;
            }
            // The meter drains while the time left is below goalTime and refills otherwise,
            // clamped to 0..meterMax.
            if (timeLeft < goalTime) {
                meter = Math.max(meter - delta, 0);
            }
            else {
                meter = Math.min(meter + delta, meterMax);
            }
        }
        stateTicks += delta;
        boolean boardClear = true;
        for (int i = 0; i < CELL_COUNT; i++) {
            if (cellStates[i] == 0) {
                boardClear = false;
                break;
            }
        }
        // Only IDLE and SELECTED enter ROUND_OVER, so a swap or cascade in progress finishes
        // before the round ends. A clear board then shows the result; otherwise every tile
        // explodes and GAME_OVER starts.
        if ((timeLeft <= 0) || boardClear) {
            timeLeft = Math.max(timeLeft, 0);
            if ((state == STATE_IDLE) || (state == STATE_SELECTED)) {
                setState(STATE_ROUND_OVER);
            }
            if (state == STATE_ROUND_OVER) {
                if (boardClear) {
                    setState(STATE_RESULT);
                }
                else {
                    explodeAll();
                    setState(STATE_GAME_OVER);
                }
            }
        }
        for (int i = 0; i < MAX_ACTORS; i++) {
            Actor a = tiles[i];
            if (a.active) {
                a.time += delta;
                if (a.pendingAnim >= 0) {
                    a.pendingAnim += delta;
                }
                switch (a.state) {
                case 4: {
                    // An exploding tile is freed after 600 ms, and its cell advances from 1 to 2.
                    if (a.time >= 600) {
                        if (a.stage.cellStates[a.index] == 1) {
                            a.stage.cellStates[a.index] = 2;
                        }
                        a.active = false;
                    }
                    break;
                }
                default:
                    break;
                }
                // Arrival commits target into index and settles the tile to state 0, which
                // allSettled waits for.
                if (a.reachedTarget == true) {
                    a.reachedTarget = false;
                    a.time = 0;
                    a.state = 0;
                    a.index = a.target;
                    a.pendingAnim = -1;
                }
            }
        }
        switch (state) {
        case STATE_DEAL:
            if (allSettled()) {
                setState(STATE_IDLE);
            }
            break;

        case STATE_REFILL:
            // Once refilled tiles settle, new matches cascade into another explosion; otherwise
            // play returns to idle.
            if (allSettled()) {
                syncBoard();
                if (findMatches(board, matchGroups) != 0) {
                    setState(STATE_EXPLODING);
                    break;
                }
                setState(STATE_IDLE);
            }
            break;

        case STATE_IDLE:
            // With no move left, every tile explodes and a new board is dealt after 700 ms in
            // STATE_NO_MOVES.
            if (matchPairs.size() == 0) {
                explodeAll();
                setState(STATE_NO_MOVES);
            }
            break;

        // A failed swap counts in failedSwaps and plays back; a successful one resets it.
        case STATE_SWAPPING:
            if (allSettled()) {
                syncBoard();
                if (findMatches(board, matchGroups) != 0) {
                    failedSwaps = 0;
                    firstTile = null;
                    secondTile = null;
                    setState(STATE_EXPLODING);
                    break;
                }
                failedSwaps++;
                setState(STATE_REVERTING);
            }
            break;

        case STATE_REVERTING:
            if (allSettled()) {
                firstTile = null;
                secondTile = null;
                setState(STATE_IDLE);
            }
            break;

        // Explosions last one frame as a state: refillBoard runs on the next frame and turns the
        // exploding tiles' cells into gaps.
        case STATE_EXPLODING:
        case STATE_CHAINING:
            setState(STATE_REFILL);
            break;

        case STATE_NO_MOVES:
            if (stateTicks >= 700) {
                setState(STATE_DEAL);
            }
            break;

        case STATE_GAME_OVER:
            // Waits 2.1 seconds, during which paint animates the HUD sprite, before the loss
            // popup.
            if (stateTicks >= 2100) {
                System.out.println("Match3.update");
                setState(STATE_LOST);
            }
            break;

        case STATE_SHUFFLING:
            shuffleTimer += delta;
            // swap two random tiles every 20 ms
            while (shuffleTimer > 20) {
                int index;
                do {
                    index = GfxUtil.nextRandom() % tiles.length;
                } while (!tiles[index].active);
                int index2;
                do {
                    index2 = GfxUtil.nextRandom() % tiles.length;
                } while (!tiles[index2].active || index2 == index);
                Actor actor1 = tiles[index];
                Actor actor2 = tiles[index2];
                int frame = actor1.frame;
                actor1.frame = actor2.frame;
                actor2.frame = frame;
                int cell = board[actor1.index];
                board[actor1.index] = board[actor2.index];
                board[actor2.index] = cell;
                shuffleTimer -= 20;
            }
            // After one second, the first shuffle tile found on the board explodes, and CHAINING
            // hands over to the refill.
            if (stateTicks >= 1000) {
                for (int i = 0; i < board.length; i++) {
                    if (board[i] == TILE_SHUFFLE) {
                        tileAt(i).explode(true);
                        break;
                    }
                }
                setState(STATE_CHAINING);
            }
            break;

        default:
            break;
        }
        return pendingResult;
    }

    /**
     * With a popup open, STATE_LOST shows keys 2 and 7 and other states key 1. With no popup, key
     * 1 appears in WON, RESULT and EXITING, and key 9 always.
     */
    public final void updateSoftKeys() {
        GameView.clearSoftKeys();
        if (popup != null) {
            if (state == STATE_LOST) {
                System.out.println("Match3.updateSoftKeys");
                GameView.showSoftKey(2, 0);
                GameView.showSoftKey(7, 0);
                return;
            }
            GameView.showSoftKey(1, 0);
            return;
        }
        if ((state == STATE_WON) || (state == STATE_RESULT) || (state == STATE_EXITING)) {
            GameView.showSoftKey(1, 0);
        }
        GameView.showSoftKey(9, 0);
    }

    /**
     * Draws back to front: tiled background, cell backgrounds, timer HUD, swap targets, exploding
     * tiles, other tiles, cursor, hint pointer, then any popup.
     */
    public final void paint(Graphics g) {
        int x;
        int y;
        for (x = 0; x < DCPizza.canvasWidth; x += this.sprites[12].getWidth()) {
            for (y = 0; y < DCPizza.canvasHeight; y += this.sprites[12].getHeight()) {
                this.sprites[12].paint(g, x, y);
            }
        }

        for (int i = 0; i < CELL_COUNT; i++) {
            // Flashes while blinkTimer % 800 < 300; starting at 1901 that gives three flashes,
            // near 1899-1600, 1099-800 and 299-1.
            boolean blink = blinkTimer > 0 && blinkTimer % 800 < 300;
            boolean highlight = false;
            if (hintActive || specialActive) {
                if (state == STATE_IDLE) {
                    // The hinted cell is lit for 700 ms of every second.
                    highlight = hintFirst.index == i && (stateTicks % 1000) < 700;
                }
                else if (state == STATE_SELECTED) {
                    // While a hinted or special move is selected, the cells in matchGroups' runs
                    // flash instead.
                    outer: for (int run = 0; run < matchGroups.length; run++) {
                        for (int j = 0; j < matchGroups[run].size(); j++) {
                            if (i == ((Actor) matchGroups[run].elementAt(j)).index) {
                                highlight = (stateTicks % 1000) < 700;
                                break outer;
                            }
                        }
                    }
                }
            }
            // Sprite 9 marks cleared, flashing or highlighted cells; sprite 8 every other cell.
            this.sprites[cellStates[i] != 2 && !blink && !highlight ? 8 : 9].paint(g, colX(i), rowY(i));
        }

        // Clamped so the bar never gets a negative width after time runs out.
        int shownTime = Math.max(timeLeft, 0);
        if (compactHud) {
            int cw = GameView.getScreenWidth() * 3 / 4;
            int cx = (GameView.getScreenWidth() - cw) / 2;
            int ch = boardOffsetY - 4;
            // timeLimit must be nonzero. The bar shrinks toward its right end. Above half it
            // blends from yellow toward green, below half from red toward yellow: 90 px of 120
            // gives weight 255 * 30 / 60 = 127. The sprite 20 marker sits at goalTime's share.
            int timerWidth = cw * shownTime / timeLimit;
            int goalOffset = cw * goalTime / timeLimit;
            int threshold = cw >> 1;
            int color;
            if (timerWidth >= threshold) {
                color = GfxUtil.blendColor(0xFFFF00, 0x00FF00, 255 * (timerWidth - threshold) / threshold);
            }
            else {
                color = GfxUtil.blendColor(0xFF0000, 0xFFFF00, timerWidth * 255 / threshold);
            }
            g.setColor(color);
            g.fillRect(cx + (cw - timerWidth), 2, timerWidth, ch);
            g.setColor(0x000000);
            g.drawRect(cx + (cw - timerWidth), 2, timerWidth, ch);
            this.sprites[20].paintAdvanced(g, cx + (cw - goalOffset), 2 + (ch >> 1), meterMax - meter);
        }
        else 
        if (wideLayout) {
            // Wide HUD: the bar fills the sprite 22 placement rectangle from the bottom up, moved
            // right to where sprite 22 is drawn. The colour thresholds use its height.
            Placement p = this.sprites[22].getPlacement(0);
            int cx = p.offsetX;
            int cy = p.offsetY;
            int cw = p.width;
            int ch = p.height;
            int timerWidth = ch * shownTime / timeLimit;
            int goalOffset = ch * goalTime / timeLimit;
            int threshold = ch >> 1;
            int color;
            if (timerWidth >= threshold) {
                color = GfxUtil.blendColor(0xFFFF00, 0x00FF00, 255 * (timerWidth - threshold) / threshold);
            }
            else {
                color = GfxUtil.blendColor(0xFF0000, 0xFFFF00, timerWidth * 255 / threshold);
            }

            // Sprite 22 animates only in GAME_OVER, driven by stateTicks; otherwise it shows time
            // 0.
            this.sprites[22].paintAdvanced(g, GameView.getScreenWidth() - this.sprites[22].getWidth() + this.sprites[22].getOriginX(), 0, state == STATE_GAME_OVER ? stateTicks : 0);
            g.setColor(color);
            g.fillRect(cx + GameView.getScreenWidth() - this.sprites[22].getWidth() + this.sprites[22].getOriginX(), cy + (ch - timerWidth), cw, timerWidth);
            this.sprites[20].paintAdvanced(g, cx + (cw >> 1) + GameView.getScreenWidth() - this.sprites[22].getWidth() + this.sprites[22].getOriginX(), cy + (ch - goalOffset), meterMax - meter);
        }
        else {
            // Portrait HUD: a horizontal bar inside sprite 7's placement rectangle, shrinking
            // toward its right end, with sprite 20 at goalTime's share of the width.
            Placement p = this.sprites[7].getPlacement(0);
            int cx = p.offsetX;
            int cy = p.offsetY;
            int cw = p.width;
            int ch = p.height;
            int timerWidth = cw * shownTime / timeLimit;
            int goalOffset = cw * goalTime / timeLimit;
            int threshold = cw >> 1;
            int color;
            if (timerWidth >= threshold) {
                color = GfxUtil.blendColor(0xFFFF00, 0x00FF00, 255 * (timerWidth - threshold) / threshold);
            }
            else {
                color = GfxUtil.blendColor(0xFF0000, 0xFFFF00, timerWidth * 255 / threshold);
            }

            this.sprites[7].paintAdvanced(g, 0, 0, state == STATE_GAME_OVER ? stateTicks : 0);
            g.setColor(color);
            g.fillRect(cx + (cw - timerWidth), cy, timerWidth, ch);
            this.sprites[20].paintAdvanced(g, cx + (cw - goalOffset), cy + (ch >> 1), meterMax - meter);
        }

        if (firstTile != null) {
            firstTile.paintTarget(g);
        }
        if (secondTile != null) {
            secondTile.paintTarget(g);
        }
        // exploding tiles go underneath the others
        for (int i = 0; i < MAX_ACTORS; i++) {
            if (tiles[i].state == 4) {
                tiles[i].paint(g);
            }
        }
        for (int i = 0; i < MAX_ACTORS; i++) {
            if (tiles[i].state != 4) {
                tiles[i].paint(g);
            }
        }
        // The cursor uses sprite 21 over a tile whose pendingAnim is running (set to 0 on
        // selection) and sprite 10 elsewhere.
        Actor hover = tileAt(cursorIndex);
        int c = hover != null && hover.pendingAnim >= 0 ? 21 : 10;
        this.sprites[c].paint(g, colX(cursorIndex), rowY(cursorIndex));
        // The pointer sits on hintFirst while idle and on hintSecond once the first tile is
        // selected; +7 is about half the 15 px cell.
        if ((hintActive || specialActive) && (state == STATE_IDLE || state == STATE_SELECTED)) {
            int cell = state == STATE_IDLE ? hintFirst.index : hintSecond.index;
            GfxUtil.drawHintPointer(g, colX(cell) + 7, rowY(cell), stateTicks);
        }
        else if ((state == STATE_IDLE) && stateTicks >= 20000) {
            Actor hint = (Actor) matchPairs.elementAt(0);
            GfxUtil.drawHintPointer(g, colX(hint.index) + 7, rowY(hint.index), stateTicks);
        }
        if (popup != null) {
            popup.paint(g);
        }
    }

    /**
     * Three phases: cells of exploding tiles become -1 gaps, pending special tiles are placed in
     * gaps from specialCells, then each column lets tiles fall and spawns new ones above for the
     * gaps left.
     */
    private final void refillBoard() {
        Actor a;
        int slot;
        syncBoard();
        for (int i = 0; i < MAX_ACTORS; i++) {
            a = tiles[i];
            if (a.active && a.state == 4) {
                board[a.index] = -1;
            }
        }
        // Specials fill their gap before gravity runs, so they take part in the fall like any
        // other tile.
        while (pendingSpecials > 0) {
            slot = GfxUtil.nextRandom() % specialCells.size();
            int index = ((Integer) specialCells.elementAt(slot)).intValue();
            // Skips pool slots still in use, starting at tileCursor.
            while (tiles[tileCursor].active) {
                if (++tileCursor == MAX_ACTORS) {
                    tileCursor = 0;
                }
            }
            a = tiles[tileCursor];
            a.reset();
            a.active = true;
            a.index = index;
            a.target = index;
            // weighted pick of the special tile type for this level
            int[] family = GameData.specialTileWeights[levelIndex];
            int total = 0;
            for (int i = 0; i < family.length; i++) {
                total += family[i];
            }
            int roll = GfxUtil.nextRandom() % total;
            int sum = 0;
            int i;
            // For weights {3, 1, 2} the total is 6. With roll 3, the sum 3 is not above 3, so it
            // moves on; the sum 4 exceeds it and stops at i = 1, so the frame is TILE_COLUMN.
            for (i = 0; i < family.length && (sum += family[i]) <= roll; i++) {
            }
            a.frame = i + TILE_BASE;
            a.state = 0;
            board[a.index] = a.frame;
            if (++tileCursor == MAX_ACTORS) {
                tileCursor = 0;
            }
            specialCells.removeElementAt(slot);
            pendingSpecials--;
            // The first special tile ever placed starts hint 8 and becomes the tile the player
            // must tap.
            if (queueHint(8) == true) {
                specialActive = true;
                hintFirst = a;
            }
        }
        
        if (slotCounts == null) {
            slotCounts = new int[SLOT_TOTAL];
        }
        int gapTotal = 0;
        for (int i = 0; i < board.length; i++) {
            if (board[i] == -1) {
                gapTotal++;
            }
        }
        // spread the new tiles evenly over the tile types
        int minPerSlot = gapTotal / typeCount;
        for (int s = 0; s < typeCount; s++) {
            slotCounts[s] = minPerSlot;
        }
        for (int k = 0; k < (gapTotal - (typeCount * minPerSlot)); k++) {
            do {
                slot = GfxUtil.nextRandom() % typeCount;
            } while (slotCounts[slot] != minPerSlot);
            slotCounts[slot]++;
        }

        int col;
        int row;
        int spawnRow;
        for (col = 0; col < BOARD_COLS; col++) {
            int spawnIndex = 0;
            // let the tiles above each gap fall down
            for (row = BOARD_ROWS - 1; row >= 0; row--) {
                int index = (row * BOARD_COLS) + col;
                if (board[index] == -1) {
                    boolean filled = false;
                    for (spawnRow = row - 1; spawnRow >= 0; spawnRow--) {
                        int src = (spawnRow * BOARD_COLS) + col;
                        if (board[src] != -1) {
                            a = tileAt(src);
                            a.target = index;
                            a.state = 2;
                            a.time = 0;
                            board[index] = a.frame;
                            board[src] = -1;
                            filled = true;
                            break;
                        }
                    }
                    if (!filled) {
                        spawnIndex++;
                    }
                }
            }

            // New tiles start at indexes -1, -2 and so on above the board. Each takes the lowest
            // gap left in its column, so the first spawned lands lowest.
            for (int i = 0; i < spawnIndex; i++) {
                while (tiles[tileCursor].active) {
                    if (++tileCursor == MAX_ACTORS) {
                        tileCursor = 0;
                    }
                }
                a = tiles[tileCursor];
                a.reset();
                a.active = true;
                a.index = -(i + 1);
                do {
                    slot = GfxUtil.nextRandom() % typeCount;
                } while (!(slotCounts[slot] > 0));
                slotCounts[slot]--;
                if (freeMode) {
                    slot = Math.max(2, GfxUtil.nextRandom() % 6);
                }
                a.frame = slot;
                // Spawned tiles use state 3 and falling tiles state 2; both count as unsettled
                // until they arrive.
                a.state = 3;
                for (spawnRow = BOARD_ROWS - 1; spawnRow >= 0; spawnRow--) {
                    int dst = (spawnRow * BOARD_COLS) + col;
                    if (board[dst] == -1) {
                        a.target = dst;
                        board[dst] = a.frame;
                        break;
                    }
                }
                if (++tileCursor == MAX_ACTORS) {
                    tileCursor = 0;
                }
            }
        }
    }

    /**
     * Scans rows, then columns, for runs of three or more equal normal tiles and returns how many
     * runs it found. With buckets, run n's actors go into bucket n, so a tile in a row and a
     * column run appears twice. With null buckets it only counts.
     */
    private final int findMatches(int[] grid, Vector[] runBuckets) {
        int groupCount = 0;
        if (runBuckets != null) {
            for (int i = 0; i < runBuckets.length; i++) {
                runBuckets[i].removeAllElements();
            }
        }

        int col;
        int row;
        for (row = 0; row < BOARD_ROWS; row++) {
            int run = 0;
            int prevType = -1;
            int firstIndex = row * BOARD_COLS;
            for (col = 0; col < BOARD_COLS; col++) {
                int index = (row * BOARD_COLS) + col;
                // Runs only grow through equal values below TILE_BASE; a special tile breaks the
                // run and starts a new one that can never grow.
                if (grid[index] == prevType && grid[index] < TILE_BASE) {
                    run++;
                }
                else {
                    // A run is recorded when the type changes; for A A A A B it records one run of
                    // 4 starting at the row's first cell.
                    if (run >= 3) {
                        if (runBuckets != null) {
                            collectRun(firstIndex, run, true, runBuckets, groupCount);
                        }
                        groupCount++;
                    }
                    run = 1;
                    prevType = grid[index];
                    firstIndex = index;
                }
            }
            // Flushes a run that reaches the row's last cell, which the change-of-type branch
            // never sees.
            if (run >= 3) {
                if (runBuckets != null) {
                    collectRun(firstIndex, run, true, runBuckets, groupCount);
                }
                groupCount++;
            }
        }

        for (col = 0; col < BOARD_COLS; col++) {
            int run = 0;
            int prevType = -1;
            int firstIndex = col;
            for (row = 0; row < BOARD_ROWS; row++) {
                int index = (row * BOARD_COLS) + col;
                if (grid[index] == prevType && grid[index] < TILE_BASE) {
                    run++;
                }
                else {
                    if (run >= 3) {
                        if (runBuckets != null) {
                            collectRun(firstIndex, run, false, runBuckets, groupCount);
                        }
                        groupCount++;
                    }
                    run = 1;
                    prevType = grid[index];
                    firstIndex = index;
                }
            }
            if (run >= 3) {
                if (runBuckets != null) {
                    collectRun(firstIndex, run, false, runBuckets, groupCount);
                }
                groupCount++;
            }
        }
        return groupCount;
    }

    /**
     * Tries each horizontal pair, then each vertical pair: swaps the two cells in grid, counts
     * matches, swaps them back, and stores the first pair that makes a match. grid is left as it
     * was, but matchGroups holds the last trial's runs.
     */
    private final void findSwap(int[] grid, Vector swapTiles) {
        swapTiles.removeAllElements();
        for (int row = 0; row < BOARD_ROWS; row++) {
            for (int col = 0; col < BOARD_COLS - 1; col++) {
                int index1 = (row * BOARD_COLS) + col;
                int index2 = (row * BOARD_COLS) + (col + 1);
                // Swapping two equal tiles changes nothing, so such pairs are skipped.
                if (grid[index1] != grid[index2]) {
                    int temp = grid[index1];
                    grid[index1] = grid[index2];
                    grid[index2] = temp;
                    int groups = findMatches(grid, matchGroups);
                    temp = grid[index1];
                    grid[index1] = grid[index2];
                    grid[index2] = temp;
                    if (groups > 0) {
                        swapTiles.addElement(tileAt(index1));
                        swapTiles.addElement(tileAt(index2));
                        return;
                    }
                }
            }
        }

        for (int col = 0; col < BOARD_COLS; col++) {
            for (int row = 0; row < BOARD_ROWS - 1; row++) {
                int index1 = (row * BOARD_COLS) + col;
                int index2 = ((row + 1) * BOARD_COLS) + col;
                int temp = grid[index1];
                grid[index1] = grid[index2];
                grid[index2] = temp;
                int groups = findMatches(grid, matchGroups);
                temp = grid[index1];
                grid[index1] = grid[index2];
                grid[index2] = temp;
                if (groups > 0) {
                    swapTiles.addElement(tileAt(index1));
                    swapTiles.addElement(tileAt(index2));
                    return;
                }
            }
        }
    }

    /**
     * Steps 1 along a row or BOARD_COLS down a column: first 3, count 3, vertical gives cells 3,
     * 11 and 19.
     */
    private final void collectRun(int first, int count, boolean horizontal, Vector[] buckets, int bucketIndex) {
        if (horizontal) {
            for (int i = 0; i < count; i++) {
                Actor actor = tileAt(first + i);
                buckets[bucketIndex].addElement(actor);
            }
        }
        else {
            for (int i = 0; i < count; i++) {
                Actor actor = tileAt(first + (i * BOARD_COLS));
                buckets[bucketIndex].addElement(actor);
            }
        }
    }

    /**
     * Used at time-out and when no move is left; it passes false where match explosions pass true.
     */
    private final void explodeAll() {
        for (int i = 0; i < MAX_ACTORS; i++) {
            Actor a = tiles[i];
            if (a.active && a.state != 4) {
                a.explode(false);
            }
        }
    }

    /**
     * In STATE_LOST, fire is turned into key code 2 and skips popup handling. Otherwise an open
     * popup takes the key. Then cursor movement and fire handling run. Returns false only when the
     * cursor moved without a tile selected.
     */
    public final synchronized boolean handleKey(int keyCode, int type) {
        super.handleKey(keyCode, type);
        boolean consumed = true;
        int keyGame = GameView.mapKeyCode(keyCode);
        boolean fire = type == 0 && keyGame == KEY_FIRE;
        if (state == STATE_LOST && fire) {
            keyCode = 2;
        }
        else {
            boolean handled;
            if (popup != null) {
                if (type == 3) {
                    if (keyCode == 1) {
                        popup.dismiss();
                        handled = true;
                    }
                    else {
                        handled = false;
                    }
                }
                else {
                    popup.keyPressed(keyCode, type);
                    handled = true;
                }
            }
            else {
                handled = false;
            }
            if (handled) {
                // Fire or soft key 1 on a popup advances WON to RESULT, or leaves RESULT or the
                // last level's exit screen with result 101.
                if (fire || (type == 3 && keyCode == 1)) {
                    if (state == STATE_WON) {
                        setState(STATE_RESULT);
                    }
                    else if (state == STATE_RESULT) {
                        popup.clearProgress();
                        pendingResult = 101;
                    }
                    else if (state == STATE_EXITING && levelIndex == GameData.LEVEL_COUNT - 1) {
                        popup.clearProgress();
                        pendingResult = 101;
                    }
                }
                return true;
            }
        }
        // For type 3 events, code 1 always counts as fire, and codes 2 and 7 do too in STATE_LOST.
        if (type == 3) {
            if (state == STATE_LOST && (keyCode == 2 || keyCode == 7)) {
                fire = true;
            }
            fire |= (keyCode == 1);
        }
        if ((type == 0) && (state != STATE_WON) && (state != STATE_LOST)) {
            int newX = cursorIndex % BOARD_COLS;
            int newY = cursorIndex / BOARD_COLS;
            boolean moved = true;
            switch (keyGame) {
            case KEY_UP:
                newY--;
                break;

            case KEY_LEFT:
                newX--;
                break;

            case KEY_FIRE:
                onCellTapped(cursorIndex);
                moved = false;
                break;

            case KEY_RIGHT:
                newX++;
                break;

            case KEY_DOWN:
                newY++;
                break;

            default:
                moved = false;
                break;
            }
            if (moved) {
                // Moves off the board are ignored but still reported as consumed.
                if ((newX < 0) || (newX >= BOARD_COLS) || (newY < 0) || (newY >= BOARD_ROWS)) {
                    return true; 
                }
                cursorIndex = (newY * BOARD_COLS) + newX;
                // with a tile selected, moving the cursor picks the swap partner
                if (state == STATE_SELECTED) {
                    onCellTapped(cursorIndex);
                }
                else {
                    consumed = false; 
                }
            }
        }
        // Closing the loss popup yields 102 for code 2; any other key sets gameOver, zeroes the
        // rating and yields 101.
        if (fire == true) {
            if (popup != null) {
                popup.dismiss();
                if (state == STATE_LOST) {
                    popup.clearProgress();
                    if (keyCode == 2) {
                        pendingResult = 102;
                    }
                    else {
                        gameOver = true;
                        starRating = 0;
                        pendingResult = 101;
                    }                    
                }
            }
        }
        else if (DCPizza.secretUnlocked == true && type == 0 && GameView.mapKeyCode(keyCode) == KEY_CHEAT) {
            for (int i = 0; i < cellStates.length; i++) {
                cellStates[i] = 2;
            }
        }
        return consumed;
    }

    /**
     * In IDLE a tap selects a normal tile or fires a special one. In SELECTED, a neighbour of the
     * first tile starts a swap, and any other tile, including the first one, cancels the
     * selection.
     */
    private void onCellTapped(int index) {
        Actor target;
        if (index < 0 || index >= CELL_COUNT) {
            return;
        }
        cursorIndex = index;
        if (state == STATE_IDLE) {
            for (int i = 0; i < MAX_ACTORS; i++) {
                target = tiles[i];
                if (target.active && (target.index == index)) {
                    // The first tap made outside a hint sets hasPlayed, which starts the clock.
                    if (!hintActive && !specialActive) {
                        hasPlayed = true;
                    }
                    else {
                        // during a hint only the hinted tile may be tapped
                        if (target.index != hintFirst.index) {
                            return;
                        }
                        if (hintActive) {
                            queueHint(4);
                        }
                    }
                    // Normal tiles wait in SELECTED for a neighbour; pendingAnim 0 starts their
                    // selected animation.
                    if (target.frame < TILE_BASE) {
                        target.pendingAnim = 0;
                        firstTile = target;
                        setState(STATE_SELECTED);
                        return;
                    }
                    int special = 0;
                    switch (target.frame) {
                    case TILE_ROW:
                        // Clears the tile's whole row: for index 19 that is row 2, cells 16 to 23.
                        special = target.index;
                        int effectRow = special / BOARD_COLS;
                        for (int col = 0; col < BOARD_COLS; col++) {
                            explodeCell(col, effectRow);
                        }
                        setState(STATE_CHAINING);
                        break;

                    case TILE_COLUMN:
                        // Clears the tile's whole column: for index 19 that is column 3, cells 3,
                        // 11, 19 and so on down to 51.
                        special = target.index;
                        int effectCol = special % BOARD_COLS;
                        for (int row = 0; row < BOARD_ROWS; row++) {
                            explodeCell(effectCol, row);
                        }
                        setState(STATE_CHAINING);
                        break;

                    // A 3x3 block around the tile. explodeCell skips cells off the board, so a corner
                    // tile clears only 4.
                    case TILE_AREA:
                        special = target.index;
                        int effectCols = special % BOARD_COLS;
                        int effectRows = target.index / BOARD_COLS;
                        for (int col = effectCols - 1; col <= effectCols + 1; col++) {
                            explodeCell(col, effectRows - 1);
                            explodeCell(col, effectRows);
                            explodeCell(col, effectRows + 1);
                        }
                        setState(STATE_CHAINING);
                        break;

                    case TILE_RANDOM:
                        // also clears one random tile on a cell not cleared yet
                        int options = 0;
                        for (int m = 0; m < cellStates.length; m++) {
                            if (cellStates[m] == 0 && m != target.index) {
                                options++;
                            }
                        }
                        // Picks the chosen-th uncleared cell in order: with 5 options and chosen
                        // 2, the third such cell explodes.
                        if (options > 0) {
                            int chosen = GfxUtil.nextRandom() % options;
                            int seen = 0;
                            for (int m = 0; m < cellStates.length; m++) {
                                if (cellStates[m] == 0 && m != target.index) {
                                    if (seen == chosen) {
                                        Actor moveTile = tileAt(m);
                                        moveTile.explode(true);
                                        break;
                                    }
                                    seen++;
                                }
                            }
                        }
                        target.explode(true);
                        setState(STATE_CHAINING);
                        break;

                    case TILE_TIME:
                        // Adds 20 seconds, capped at the limit: 110 s left of 120 gives 120.
                        timeLeft = Math.min(timeLeft + 20000, timeLimit);
                        target.explode(true);
                        setState(STATE_CHAINING);
                        break;
                        
                    case TILE_SHUFFLE:
                        // The shuffle tile is not exploded here; update explodes it when the
                        // one-second shuffle ends.
                        setState(STATE_SHUFFLING);
                        break;
                        
                    default:
                        setState(STATE_CHAINING);
                        break;
                    }
                    if (specialActive) {
                        specialActive = false;
                    }
                    return;
                }
            }
        }
        else if (state == STATE_SELECTED) {
            for (int i = 0; i < MAX_ACTORS; i++) {
                target = tiles[i];
                if (target.active && (target.index == index)) {
                    if (hintActive && target.index != hintSecond.index) {
                        return;
                    }
                    // Tapping the selected tile itself gives 4, since a tile is not its own
                    // neighbour, and so cancels the selection.
                    int compareResult = compareTiles(firstTile, target);
                    if (compareResult != 4) {
                        secondTile = target;
                        secondTile.pendingAnim = 0;
                        setState(STATE_SWAPPING);
                    }
                    else {
                        firstTile.pendingAnim = -1;
                        firstTile = null;
                        setState(STATE_IDLE);
                    }
                }
            }
        }
    }

    /**
     * Cells off the board are ignored, which lets the area blast run its full 3x3 loop at edges.
     */
    private void explodeCell(int x, int y) {
        if (x >= 0 && x < BOARD_COLS && y >= 0 && y < BOARD_ROWS) {
            Actor s = tileAt((y * BOARD_COLS) + x);
            s.explode(true);
        }
    }

    // queues the hint popup with the given index into hintTextIds, once per flag
    private static final boolean queueHint(int hint) {
        // Returns true only on the first call for a flag; callers use that to start the blink or
        // to point at a new special tile.
        if (hintShown[hint] == false) {
            hintShown[hint] = true;
            hintQueue.addElement(new Integer(hint));
            return true;
        }
        return false;
    }

    private void startPopup(int textId, int spriteId) {
            // The popup gets 70 percent of the screen width, half the screen height and a twelfth
            // of the height; it replaces any current popup.
            int width = GameView.getScreenWidth() * 7 / 10;
            int y = GameView.getScreenHeight() >> 1;
            int padding = GameView.getScreenHeight() / 12;
            popup = new PopupBox(width, y, padding, textId, spriteId);
            popup.refresh();
    }

    /**
     * Whole seconds, truncated: 45999 ms gives 45.
     */
    public final int getSecondsLeft() {
        return timeLeft / 1000;
    }
}
