/*
 * Reads one animation definition from a resource stream in a fixed order: header, a link byte per
 * frame, frame durations, then vector data for unlinked frames only. Linked frames end up sharing
 * the VectorAnimation of the frame they name. Start times and the total time are worked out from
 * the durations while reading. paintFrame uses them to pick the frame showing at a given time,
 * wrapping past the end. Resource -1 builds a one-frame placeholder that holds forever and reads
 * no stream.
 */
import java.io.IOException;

public final class FrameSet {

    /** The animation origin, frame width and height */
    private int originX;
    private int originY;
    private int width;
    private int height;
    /** The animation frames */
    private VectorAnimation[] frames;
    /** The frame durations */
    private int[] durations;
    /** The frame start times */
    private int[] startTimes;
    /** Link indices */
    private int[] linkIndices;
    /** Total duration */
    private int totalTime = Integer.MAX_VALUE;
    private boolean looping;

    /**
     * A single zero, so the placeholder's one frame starts at time 0.
     */
    private static final int[] EMPTY_INTS = new int[1];
    private static final int[] MAX_TIME_ARRAY = { Integer.MAX_VALUE };
    /** Shared single empty frame */
    private static VectorAnimation[] EMPTY_FRAMES;

    /**
    * Read from sprite data
    * @param resourceID The resource ID
    * @param flag Not used
    */
    public FrameSet(int resourceID, boolean flag) throws IOException {
        // The empty frame is created once and shared by every placeholder. Its duration is
        // MAX_VALUE, so totalTime stays MAX_VALUE and frame 0 is always drawn.
        if (resourceID == -1) {
            if (EMPTY_FRAMES == null) {
                EMPTY_FRAMES = new VectorAnimation[1];
                EMPTY_FRAMES[0] = new VectorAnimation(true);
            }
            frames = EMPTY_FRAMES;
            durations = MAX_TIME_ARRAY;
            linkIndices = EMPTY_INTS;
            startTimes = EMPTY_INTS;
            return;
        }
        Sprite.resetQueue();
        int i;
        DataReader input = GameView.loadStream(resourceID);
        // Bit 1 of the flags byte sets the duration width: clear means one byte per frame, set
        // means an unsigned short.
        boolean singleByteDuration = (input.readUnsignedByte() & 2) == 0;
        int frameCount = input.readUnsignedByte();
        durations = new int[ frameCount ];
        startTimes = new int[ frameCount ];
        // The link table exists only for two or more frames; isLinked tests the frame count first,
        // so single-frame sets never read it.
        if (frameCount > 1) {
            linkIndices = new int[ frameCount ];
        }
        frames = new VectorAnimation[ frameCount ];
        looping = input.readBoolean();
        // This flag and the byte read at 460 are read only to keep the stream position in step.
        input.readBoolean();
        originX = input.readShort();
        originY = input.readShort();
        width = input.readUnsignedByte();
        height = input.readUnsignedByte();
        input.readUnsignedByte();
        // Read link indices
        for (i = 0; i < frameCount; i++) {
            // 255 marks a frame with its own data; any other value is the index of the frame whose
            // data it reuses.
            int index = input.readUnsignedByte();
            if (frameCount > 1) {
                linkIndices[i] = index;
            }
            // Create frames
            if (!isLinked( i )) {
                frames[i] = new VectorAnimation(false);
            }
        }
        // Read durations & calculate start and total times
        boolean holdsForever = false;
        int startVal = 0;
        for (i = 0; i < frameCount; i++)
        {
            int duration = (singleByteDuration ? input.readUnsignedByte() : (input.readUnsignedShort() & 0xffff));
            // A stored 0 means the frame holds forever.
            if (duration == 0) {
                duration = Integer.MAX_VALUE;
                holdsForever = true;
            }
            durations[i] = duration;
            // Start times sum earlier durations; 100, 50, 80 give 0, 100, 150 and a total of 230.
            // The sum stops at MAX_VALUE, so frames after one that holds forever are never reached.
            startTimes[i] = startVal;
            startVal = (int) Math.min((long) startVal + duration, Integer.MAX_VALUE);
        }
        // If any frame holds forever, totalTime keeps MAX_VALUE, so paintFrame never wraps.
        if (!holdsForever) {
            totalTime = (startTimes[ frameCount - 1 ] + durations[ frameCount - 1 ]);
        }
        // Read model data
        input.readBoolean();
        for (i = 0; i < frameCount; i++) {
            if (!isLinked( i )) {
                // Data is stored only for unlinked frames, in frame order, matching the objects
                // created in the first loop.
                frames[i].readFrom(input, false);
            }
        }
        // Finish up with links
        if (frameCount > 1) {
            for (i = 0; i < frameCount; i++) {
                int linkIndex = linkIndices[i];
                if (isLinked( i )) {
                    frames[i] = frames[linkIndex];
                }
            }
        }
    }

    public final int getOriginX() {
        return originX;
    }

    public final int getOriginY() {
        return originY;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final int getFrameCount() {
        return frames.length;
    }

    public final boolean isLooping() {
        return looping;
    }

    public final int getTotalTime() {
        return totalTime;
    }

    public final int getStartTime(int frame) {
        return startTimes[frame];
    }

    public final int getDuration(int frame) {
        return durations[frame];
    }

    /**
    * Draw
    * @param xPos x
    * @param yPos y
    * @param animationTime
    */
    public final void paintFrame(int xPos, int yPos, int animationTime) {
        int frameIndex = -1;
        // Time past the end wraps. With start times 0, 100 and 150 and a total of 230, time 390
        // becomes 160, and the backward scan picks frame 2, the last frame starting at or before
        // that time.
        if (animationTime >= totalTime) {
            animationTime %= totalTime;
        }
        int i = durations.length;
        while (--i >= 0)
        {
            if (animationTime >= startTimes[i])
            {
                frameIndex = i;
                break;
            }
        }
        frames[frameIndex].draw(xPos, yPos);
    }

    public final VectorAnimation getFrame(int frameIndex) {
        return frames[frameIndex];
    }

    public final boolean isLinked(int index) {
        return (frames.length > 1) && (linkIndices[index] != 255);
    }

    public final void release() {
        Sprite.addRefs(this, -1);
    }
}
