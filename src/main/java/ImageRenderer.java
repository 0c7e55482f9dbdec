import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageRenderer {

    Graphics graphics;

    int offsetX;
    int offsetY;

    /**
    * Draw an image
    * @param imageHolder The image to draw
    * @param x The x position
    * @param y The y position
    * @param anchor Ignored; the image is always anchored at its top left
    */
    public final void draw(ImageHolder imageHolder, int x, int y, int anchor) {
        Image image = imageHolder.image;
        int posX = x + offsetX;
        int posY = y + offsetY;
        // Anchor is always top left, whatever anchor was passed.
        graphics.drawImage(image, posX, posY, Graphics.TOP | Graphics.LEFT);
    }

    /**
    * Set the display offsets for components.
    * @param x The x offset
    * @param y The y offset
    */
    public final void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }
}
