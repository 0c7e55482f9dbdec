/**
 * Plain holder of a placement of a frame: its offset, width and height, and the id it is found by.
 */
public final class Placement {

    int offsetX;
    int offsetY;
    int width;
    int height;
    int id;

    public Placement(int x, int y, int w, int h, int id) {
        offsetX = x;
        offsetY = y;
        width = w;
        height = h;
        this.id = id;
    }
}
