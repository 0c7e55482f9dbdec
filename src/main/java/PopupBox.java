/*
 * A popup box grows from nothing to full size, shows a ListMenu with an optional icon, an optional
 * title and one text item, and shrinks away when dismissed. update raises progress toward 20 while
 * opening (state 1) and lowers it toward 0 while closing (state 3), switching to shown (2) or
 * closed (0) at the ends. dismiss starts the closing. paint scales the filled, framed box by
 * progress, except for type 5, and keyPressed forwards keys only while the box is shown. The size
 * comes from the screen: four fifths of its width, and four fifths of its height less one line.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PopupBox {
    /**
     * 0 closed, 1 opening, 2 shown, 3 closing, as driven by update, dismiss and setState.
     */
    private int state;
    /**
     * Animation step from 0 to 20. paint draws nothing below 5 and scales the box by progress/20.
     */
    private int progress;
    private int elapsed;
    private int maxWidth;
    private int maxHeight;
    private int frame;
    private int topY;
    private int redrawFlag;
    /**
     * Static, so the last box constructed sets the frame and fill color that every box paints
     * with.
     */
    private static int type;
    private static final int[] barColors = new int[]{16777215, 16777215, 16777215, 16777215, 16777215};
    /**
     * One row of border sprite ids per type 0..4. paint uses entries 0 and 4 as top and bottom
     * edge tiles, 2 and 6 as right and left edges, and 1, 3, 5, 7 as the top-right, bottom-right,
     * bottom-left and top-left corners.
     */
    private static final int[][] borderIds = new int[][]{{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, {131080, 131082, 131079, 131077, 131075, 131076, 131078, 131081}, {131083, 131085, 131079, 131077, 131075, 131076, 131078, 131084}, {131091, 131095, 131090, 131088, 131086, 131087, 131089, 131093}, {131092, 131096, 131090, 131088, 131086, 131087, 131089, 131094}};
    private ListMenu form;
    private boolean hasTitle;
    private Sprite icon;
    private Sprite[] borders;

    PopupBox(int x, int y, int width, int stringId) {
        this(x, y, 1, width, stringId, -1);
    }

    PopupBox(int x, int y, int width, int stringId, int spriteId) {
        this(x, y, 1, width, stringId, spriteId);
    }

    private PopupBox(int x, int y, int width, int height, int stringId, int spriteId) {
        this(x, y, 1);
        int maxWidth = (GameView.getScreenWidth() << 2) / 5;
        int maxHeight = ((GameView.getScreenHeight() << 2) / 5) - GameView.getLineHeight();
        int top;
        // The shift applies after the subtraction, giving (screenHeight - maxHeight) / 2. On a
        // 240x320 screen with a 20 px line, maxHeight is 256 - 20 = 236 and topY is 42.
        if ((top = GameView.getScreenHeight() - maxHeight >> 1) != -1) {
            this.topY = top;
        }
        this.form = new ListMenu();
        this.form.initialize(1, 4, 3);
        this.form.setStyle(2);
        this.form.setFonts(DCPizza.sharedNormalFonts, DCPizza.textFonts, null);
        byte index = 0;
        this.icon = AnimationCache.getAnimation(spriteId);
        if (this.icon != null) {
            this.form.setItemSprite(0, 1, null, this.icon, -1);
            ++index;
        }
        this.form.setItem(index, 1, GameView.loadString(stringId), null, -1);
        // The local height is -1 only when four fifths of the screen height less a line is -1.
        // Then the menu picks its preferred height, capped at half the screen, and the box takes
        // the menu's content height. Otherwise the menu is laid out 20 px taller than the box.
        if (maxHeight == -1) {
            spriteId = this.form.preferredHeight(maxWidth, GameView.getScreenHeight() / 2);
            this.form.layout(maxWidth, spriteId);
            this.maxHeight = this.form.getContentHeight();
        } else {
            this.form.layout(maxWidth, maxHeight + 20);
        }
        this.form.reset();
        this.resetProgress();
    }

    PopupBox(int x, int y, int width, int height, String title, String text, int spriteId) {
        this(x, y, 2);
        int maxWidth = (GameView.getScreenWidth() << 2) / 5;
        int maxHeight = ((GameView.getScreenHeight() << 2) / 5) - GameView.getLineHeight();
        int top;
        if ((top = GameView.getScreenHeight() - maxHeight >> 1) != -1) {
            this.topY = top;
        }
        this.form = new ListMenu();
        this.form.initialize(1, 4, 3);
        this.form.setStyle(2);
        this.form.setFonts(DCPizza.sharedNormalFonts, DCPizza.textFonts, null);
        byte index = 0;
        if (title != null) {
            this.hasTitle = true;
            if (this.hasTitle) {
                // center the title on the top border of the box
                int titleTop;
                // Borders are loaded in the delegated constructor only when the type is not 5. With
                // no borders, the title sits at the screen top.
                if (this.borders != null && this.borders[0] != null) {
                    titleTop = this.topY - this.borders[0].getHeight();
                } else {
                    titleTop = 0;
                }
                int borderHeight = this.borders != null && this.borders[0] != null ? this.borders[0].getHeight() : 0;
                // Example: topY 42, border 8 px high, highlight font 12 px, so the title y is 34 +
                // 4 - 6 = 32.
                this.form.setLayout(titleTop + (borderHeight >> 1) - (ListMenu.measureHeight(DCPizza.sharedHighlightFonts) >> 1), GameView.getScreenWidth(), GameView.getScreenHeight());
            }
            this.form.setTitleSprite(title, null, 1);
        }
        this.icon = AnimationCache.getAnimation(spriteId);
        if (this.icon != null) {
            this.form.setItemSprite(0, 1, null, this.icon, -1);
            ++index;
        }
        this.form.setItem(index, 1, text, null, -1);
        if (maxHeight == -1) {
            int preferred = this.form.preferredHeight(maxWidth, GameView.getScreenHeight() / 2);
            this.form.layout(maxWidth, preferred);
            this.maxHeight = this.form.getContentHeight();
        } else {
            this.form.layout(maxWidth, maxHeight + 20);
        }
        this.form.reset();
        this.resetProgress();
    }

    private PopupBox(int x, int y, int type) {
        int maxWidth = (GameView.getScreenWidth() << 2) / 5;
        int maxHeight = ((GameView.getScreenHeight() << 2) / 5) - GameView.getLineHeight();
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        PopupBox.type = type;
        // The delegating constructors overwrite this with (screenHeight - maxHeight) >> 1, which
        // can differ by one pixel when the screen height is even and maxHeight odd.
        this.topY = (GameView.getScreenHeight() >> 1) - (maxHeight >> 1);
        this.progress = 0;
        this.state = 1;
        this.form = null;
        this.frame = 0;
        this.hasTitle = false;
        this.redrawFlag = -1;
        // Type 5 has no border row. paint skips borders for it, and borderIds has no row at that
        // index.
        if (PopupBox.type != 5) {
            this.borders = new Sprite[borderIds[type].length];
            for (int i = 0; i < this.borders.length; ++i) {
                this.borders[i] = AnimationCache.getAnimation(borderIds[type][i]);
            }
        }
        AnimationCache.getAnimation(-1);
        AnimationCache.getAnimation(-1);
        AnimationCache.getAnimation(-1);
    }

    private void resetProgress() {
        this.frame = 0;
        AnimationCache.getAnimation(-1);
        AnimationCache.getAnimation(-1);
        AnimationCache.getAnimation(-1);
        AnimationCache.getAnimation(-1);
        AnimationCache.getAnimation(-1);
    }

    public final void paint(Graphics graphics) {
        int screenWidth = GameView.getScreenWidth();
        GameView.getScreenHeight();
        // Below progress 5 nothing is drawn, not even the menu.
        if (this.progress >= 5) {
            int i;
            if (type != 5) {
                int x = GameView.getScreenWidth();
                // With maxWidth 192 on a 240 px screen, progress 10 gives width 96 and x = 120 -
                // 48 = 72.
                int width = Math.min(this.maxWidth, (this.maxWidth * Math.abs(this.progress)) / 20);
                int height = Math.min(this.maxHeight, (this.maxHeight * Math.abs(this.progress)) / 20);
                x = (x >> 1) - (width >> 1);
                int y = this.topY;
                graphics.setColor(barColors[type]);
                graphics.fillRect(x, y, width, height);
                // Clipping to the box columns keeps the last top and bottom tiles from spilling
                // past the box when its width is not a multiple of the tile width. The side tiles
                // get the same clip along the box rows.
                graphics.setClip(x, 0, width, GameView.getScreenHeight());
                for (i = x; i < x + width; i += this.borders[0].getWidth()) {
                    this.borders[0].paint(graphics, i, y);
                    this.borders[4].paint(graphics, i, y + height);
                }
                graphics.setClip(0, y, GameView.getScreenWidth(), height);
                for (i = y; i < y + height; i += this.borders[2].getHeight()) {
                    this.borders[2].paint(graphics, x + width, i);
                    this.borders[6].paint(graphics, x, i);
                }
                // The clip is reset to the whole screen, not to any clip the caller had, before
                // the corners are drawn.
                graphics.setClip(0, 0, GameView.getScreenWidth(), GameView.getScreenHeight());
                this.borders[1].paint(graphics, x + width, y);
                this.borders[3].paint(graphics, x + width, y + height);
                this.borders[5].paint(graphics, x, y + height);
                this.borders[7].paint(graphics, x, y);
            }
        } else {
            return;
        }
        // The menu appears only while fully shown, 10 px above topY and aligned with the left of
        // the full-width box.
        if (this.form != null && this.state == 2) {
            int y = this.topY - 10;
            this.form.paintAt(graphics, (screenWidth / 2) - (this.maxWidth / 2), y);
        }
    }

    public final void update(int ticks) {
        switch (this.state) {
            case 1: {
                this.progress = Math.min(this.progress + ticks, 20);
                if (this.progress != 20) break;
                this.setState(2);
                break;
            }
            case 2: {
                this.elapsed += ticks;
                if (this.form == null) break;
                this.form.tick(ticks);
                break;
            }
            case 3: {
                // Closing ends in state 0, though paint has already stopped drawing once progress
                // dropped below 5.
                this.progress = Math.max(this.progress - ticks, 0);
                if (this.progress != 0) break;
                this.setState(0);
            }
        }
    }

    public final void keyPressed(int keyCode, int action) {
        // Keys are ignored while opening, closing or closed, and for actions other than 0 and 1.
        if (this.state == 2) {
            switch (action) {
                case 0:
                case 1:
                    switch (GameView.mapKeyCode(keyCode)) {
                        // Mapped key 5 dismisses only on action 0. Any other key, including 5
                        // with action 1, goes to the form.
                        case Canvas.KEY_NUM5: {
                            if (action != 0) break;
                            this.dismiss();
                            break;
                        }
                        default: {
                            if (this.form == null) break;
                            this.form.onKey(keyCode, action);
                            break;
                        }
                    }
            }
        }
    }

    /**
     * Calls in any other state, including repeated calls, do nothing.
     */
    public final void dismiss() {
        if (this.state == 2) {
            this.setState(3);
        }
    }

    private void setState(int newState) {
        // Pins progress at 20, so the box is full size even if it reached state 2 without
        // finishing the opening.
        if (newState == 2) {
            this.progress = 20;
        }
        this.state = newState;
    }

    public final int getState() {
        return this.state;
    }

    /**
     * Relies on form, which every non-private constructor creates.
     */
    public final void refresh() {
        this.form.setKeyCode(1, 0);
        this.form.reset();
    }

    /**
     * In state 2 nothing raises progress again, so the box stays hidden though still shown. In
     * state 1 the opening restarts, and in state 3 the next update closes the box.
     */
    public final void clearProgress() {
        this.progress = 0;
    }

    public final void requestRedraw() {
        this.redrawFlag = 1;
        if (this.redrawFlag == 0) {
            this.maxHeight += ((Sprite) null).getHeight() / 2;
        }
    }
}
