/*
 * Wraps an Image, given directly or loaded by resource id, calling getGraphics on mutable images.
 */
import javax.microedition.lcdui.Image;

public final class ImageHolder {

    Image image;

    public ImageHolder(Image image) {
        this.image = image;
        if (image.isMutable()) {
            image.getGraphics();
        }
    }

    public ImageHolder(int resourceID) {
        this(GameView.loadImage(resourceID));
    }

}
