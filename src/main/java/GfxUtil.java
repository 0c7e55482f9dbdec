/*
 * Shared drawing helpers: a 48-bit linear congruential random generator, a 256-entry fixed-point
 * sine table, RGB blending, a bobbing hint pointer with a clamped caption, and a yellow-to-orange
 * bar. initSineTable must run before drawHintPointer reads the table, and each call to it also
 * reseeds the generator.
 */
import javax.microedition.lcdui.Graphics;

public final class GfxUtil {
    private static long seed;
    private static short[] sineTable = null;
    public static Sprite pointerBelow;
    public static Sprite pointerAbove;

    public static void initSineTable() {
        // Mixes the clock with the same constant nextRandom multiplies by, and keeps the 48 bits
        // that generator works in.
        seed = (System.currentTimeMillis() ^ 0x5DEECE66DL) & 0xFFFFFFFFFFFFL;
        if (sineTable == null) {
            sineTable = new short[256];
            int sine = 0;
            int cosine = 1024;
            for (int i = 0; i < 256; i++) {
                sineTable[i] = (short) sine;
                // Rotates a vector of length 1024 by 25/1024 rad a step, so 256 steps span 6.25
                // rad, about one turn. Using the new cosine in the sine step keeps the amplitude
                // steady.
                cosine -= (sine * 25) >> 10;
                sine += (cosine * 25) >> 10;
            }
        }
    }

    public static final int nextRandom() {
        seed = (seed * 25214903917L + 11L) & 281474976710655L;
        // Bits 16 to 39 of the state, a value in 0..16777215.
        return (int) (seed >>> 16) & 16777215;
    }

    public static final int blendColor(int from, int to, int factor) {
        // Red and blue blend together under 0xFF00FF, and green blends alone. The weights sum to
        // 255 before the shift by 8, so 0xFF0000 to 0x0000FF at 128 gives 0x7E007F.
        return ((((from >> 8) & 255) * (255 - factor)) + (((to >> 8) & 255) * factor)) & 65280 | ((((from & 16711935) * (255 - factor)) + ((to & 16711935) * factor)) >> 8) & 16711935;
    }

    public static final void drawHintPointer(Graphics graphics, int cx, int top, int ticks) {
        // One table cycle takes 1000 ticks, and the bob of 5*sine>>10 is about 5 px either way.
        int angle = (ticks << 8) / 1000;
        int pointerY = top + ((5 * sineTable[angle & 255]) >> 10);
        Sprite sprite = pointerAbove;
        int textY;
        if ((textY = pointerY - sprite.getHeight()) - ListMenu.measureHeight(DCPizza.sharedHighlightFonts) <= 0) {
            // no room for the text above the bobbing sprite: use the other sprite and put the text below
            sprite = pointerBelow;
            pointerY += 15;
            textY = pointerY + sprite.getHeight() + ListMenu.measureHeight(DCPizza.sharedHighlightFonts);
        }
        sprite.paint(graphics, cx, pointerY);
        int textWidth = 0;
        if ((cx = Math.max(0, cx - ((textWidth = ListMenu.measureWidth(DCPizza.sharedHighlightFonts, DCPizza.pointerText)) >> 1))) + textWidth >= DCPizza.canvasWidth) {
            cx = DCPizza.canvasWidth - textWidth;
        }
        ListMenu.drawText(DCPizza.sharedHighlightFonts, graphics, DCPizza.pointerText, cx, textY, Graphics.BOTTOM | Graphics.LEFT);
    }

    public static void drawGradientBar(Graphics graphics, int x, int y, int width, int height, int maxValue, int blockSize) {
        if (width <= 1) {
            return;
        }
        for (int i = 0; i < width; i += blockSize) {
            if (i + blockSize > width) {
                blockSize = width - i;
            }
            // Green falls from 255 to 114, e.g. 185 at i=50 of width 101. The width<=1 guard keeps
            // the width-1 divisor nonzero.
            graphics.setColor(255 + ((-i) / (width - 1)), 255 + ((i * -141) / (width - 1)), 0);
            graphics.fillRect(x + i, y, blockSize, height);
        }
    }
}
