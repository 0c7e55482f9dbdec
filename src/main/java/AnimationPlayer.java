public final class AnimationPlayer {

    /** The combined animation */
    private Sprite animation = null;
    /** Largest frame size of the animation */
    private int maxWidth;
    private int maxHeight;
    private int duration;

    public AnimationPlayer(int x, int y, int animID1, int animID2, int animID3) {
         // Remove animation
         animation = null;
         // init reads frames from the cache, so the three IDs must already be loaded or
         // createAnimation fails.
         init(animID1, animID2, animID3);
         if (animation.getSetCount() == 2) {
             animation.select(0, -1, false);
         }
    }

    /**
    * Initialise the object
    * @param animID1 First sub-animation
    * @param animID2 Second sub-animation
    * @param animID3 Third sub-animation
    */
    private void init(int animID1, int animID2, int animID3) {
        if (animation == null) {
            animation = AnimationCache.createAnimation( new int[] { animID1, animID2, animID3 } );
        }
        // Calculate extents
        int nFrames = animation.getFrameCount();
        // Sets every frame in turn to find the largest width and height over all frames.
        for (int i = 0; i < nFrames; i++) {
            animation.setFrameIndex(i);
            int width = animation.getWidth();
            int height = animation.getHeight();
            if (width > maxWidth) {
                maxWidth = width;
            }
            if (height > maxHeight) {
                maxHeight = height;
            }
        }
        // Play animation
        animation.select( 0, -1, false );
        duration = 0;
        // Always true, so duration ends up as the current frame width after play.
        if (duration == 0) {
            duration = animation.getWidth();
        }
    }

}
