/**
 * Plain holder of an offset in three axes plus a width and height.
 */
public final class Placement {

    int offsetX;
    int offsetY;
    int offsetZ;
    int width;
    int height;

    public Placement(int x, int y, int z, int w, int h) {
        offsetX = x;
        offsetY = y;
        offsetZ = z;
        width = w;
        height = h;
    }
}
