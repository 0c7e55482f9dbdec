/*
 * A single board piece drawn either resting on a cell or moving toward another cell. move and
 * explode set state and target and restart time at 0. paint then works out the screen position
 * from state, index, target and time, and sets reachedTarget once a moving position meets or
 * passes the target cell. Nothing here advances time. Cells are numbered so that horizontal
 * neighbours differ by 1 and vertical neighbours by 8.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor {

    public int      frame;
    /**
     * Set by paint once a falling or sliding position meets or passes the target cell; of the
     * methods here only reset clears it.
     */
    boolean         reachedTarget;
    public boolean  active = false;
    public int      index;
    /**
     * -1 means nothing is pending; paintTarget draws its marker only for values of 0 or more, and
     * explode sets it back to -1.
     */
    public int      pendingAnim = -1;
    public int      target;
    /**
     * Elapsed-time input to paint's position formulas; move and explode restart it at 0.
     */
    public int      time;
    public int      state;

    Level           stage;

    /** Initialisation */
    public final void reset()
    {
        active = false;
        reachedTarget = false;
        pendingAnim = -1;
        index = 0;
        state = 0;
        frame = 0;
        time = 0;
        target = 0;
    }

    /**
     * The state chooses the position rule. States 1 to 3 fall by time squared over 4500, states 5
     * to 8 slide by time over 10, and the fall or slide stops at the target cell. At time 300 a
     * fall has dropped 20 pixels; at time 250 a slide has moved 25.
     */
    public final void paint(Graphics g) {
        int xpos;
        int ypos;
        if (!active) return;
        switch (state) {
            case 1:
                xpos = Level.colX(target);
                // State 1 starts higher the further the column lies right of the board origin: 105
                // pixels per 120 of horizontal distance, multiplied before the integer division.
                int startY = (index * 2 + 1) * 15 - 105 * (xpos - Level.boardOffsetX) / 120;
                ypos = startY + (time * time / 4500);
                if (ypos >= Level.rowY(target)) {
                    ypos = Level.rowY(target);
                    reachedTarget = true;
                }
                break;
            case 2:
                xpos = Level.colX(target);
                // State 2 starts at the screen row of cell index but in the column of target.
                ypos = Level.rowY(index) + (time * time / 4500);
                if (ypos >= Level.rowY(target)) {
                    ypos = Level.rowY(target);
                    reachedTarget = true;
                }
                break;
            case 3:
                xpos = Level.colX(target);
                // State 3 starts at a y derived from index alone: 15 for index 0 and 45 for index
                // 1.
                ypos = (index * 2 + 1) * 15 + (time * time / 4500);
                if (ypos >= Level.rowY(target)) {
                    ypos = Level.rowY(target);
                    reachedTarget = true;
                }
                break;
            case 4:
                xpos = Level.colX(index);
                ypos = Level.rowY(index);
                break;
            case 5: // move left
                xpos = Level.colX(index) - (time / 10);
                ypos = Level.rowY(index);
                if (xpos <= Level.colX(target)) {
                    xpos = Level.colX(target);
                    reachedTarget = true;
                }
                break;
            case 6: // move right
                xpos = Level.colX(index) + (time / 10);
                ypos = Level.rowY(index);
                if (xpos >= Level.colX(target)) {
                    xpos = Level.colX(target);
                    reachedTarget = true;
                }
                break;
            case 7: // move up
                xpos = Level.colX(index);
                ypos = Level.rowY(index) - (time / 10);
                if (ypos <= Level.rowY(target)) {
                    ypos = Level.rowY(target);
                    reachedTarget = true;
                }
                break;
            case 8: // move down
                xpos = Level.colX(index);
                ypos = Level.rowY(index) + (time / 10);
                if (ypos >= Level.rowY(target)) {
                    ypos = Level.rowY(target);
                    reachedTarget = true;
                }
                break;
            default: // stationary
                xpos = Level.colX(index);
                ypos = Level.rowY(index);
                break;
        }
        if (state != 4) {
            // Frames 0 to 5 draw sprites 0 to 5, and frames from 6 upward draw sprites from 13, so
            // frame 7 draws sprite 14.
            if (frame < 6) {
                stage.sprites[0 + frame].paint(g, xpos, ypos);
            } else {
                stage.sprites[13 + frame - 6].paint(g, xpos, ypos);
            }
        } else {
            // An exploding tile draws sprite 6 when the cell state is 2, else sprite 19, passing
            // time for its own animation.
            stage.sprites[(stage.cellStates[ index ] == 2) ? 6 : 19].paintAdvanced(g, xpos, ypos, time);
        }
    }

    public final void paintTarget(Graphics g) {
        if (pendingAnim >= 0) {
            stage.sprites[11].paint(g, Level.colX(index), Level.rowY(index));
        }
    }

    /**
     * Directions 0 to 3 become states 5 to 8 (left, right, up, down). A direction outside 0 to 3
     * leaves target unchanged but still sets state to direction plus 5.
     */
    public final void move(int direction) {
        time = 0;
        state = direction + 5;
        switch (direction) {
            case 0:
                target = index - 1;
                break;
            case 1:
                target = index + 1;
                break;
            case 2:
                target = index - 8;
                break;
            case 3:
                target = index + 8;
                break;
        }
    }

    /**
     * Switches to the exploding state at the current cell. With clearCell, a cell state of 0
     * becomes 1 and other values stay, so paint shows sprite 6 only for a cell already in state 2.
     */
    public final void explode(boolean clearCell) {
        time = 0;
        pendingAnim = -1;
        state = 4;
        if (clearCell) {
            if (stage.cellStates[ index ] == 0) {
                stage.cellStates[ index ] = 1;
            }
        }
    }

}
