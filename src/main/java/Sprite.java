/*
 * Plays frame-set animations and manages the shared image slots that their frames draw from. A
 * Sprite holds one FrameSet or an array of them. advance moves a fixed-point clock through the
 * current set's frame durations and loop count, and paint draws the frame at that time, either as
 * one slot image through the shared renderer or through the set's own painting. Image commands
 * name slots in static tables: allocSlot finds or reserves a slot per resource, scale and flip,
 * addRefs and evictUnused count and free them, and processQueue fills queued slots later.
 * encodePng turns raw pixel resources into uncompressed PNG bytes and takes indexed colours from
 * palettes, so loadPalettes must run before any indexed image is built.
 */
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instances keep only per-animation playback state; every image-slot, queue and palette table is
 * static and shared by all instances.
 */
public final class Sprite
{
    /**
     * Null when the sprite was built with a single set; currentSet is then the only set.
     */
    private FrameSet[]      sets;
    private FrameSet        currentSet;
    private int             frameIndex;
    /**
     * Time spent in the current frame, in 1/1024 ticks (fixedShift bits of fraction).
     */
    private int             tickAccum;
    /**
     * When true, leftover time is dropped on each frame change, so every frame shows from its
     * start.
     */
    private boolean            holdAtEnd;
    /**
     * Loop count requested at selection: -2 takes it from the set's isLooping, -1 loops forever, a
     * positive n plays n passes.
     */
    private int             loopSetting;
    /**
     * Passes remaining; 0 means finished with the last frame held, and a negative value never
     * reaches 0.
     */
    private int             loopsLeft;
    private static int      fixedShift                  = 10;
    private static int      fixedOne                    = 1 << fixedShift;
    /**
     * Playback rate in 1/1024: fixedOne plays at normal speed and 512 at half speed.
     */
    private int             speed                       = fixedOne;
    /**
     * Wraps back to frame 0 since the last setFrameIndex.
     */
    private int             cycles;
    private static int[]    crcTable;
    /**
     * Images built by loadCachedImage, keyed by a string that ends in the resource id.
     */
    private static Hashtable imageCache;
    
    /**
     * Pending slot loads, five ints per entry, kept sorted by resource id.
     */
    private static int[] loadQueue;
    /**
     * Entries written since the queue was last emptied.
     */
    private static int   queueLength;
    /**
     * Next entry that processQueue will handle.
     */
    private static int   queueIndex;
    
    /** Slots d'images : éléments de type ImageHolder */
    private static Vector   imageSlots = new Vector(121, 121);
    
    /** Compteur de références de chaque slot */
    private static short[]  slotRefs = new short[121];
    
    /** Identifiant de ressource de chaque slot, -1 pour un slot libre. */
    private static int[]    slotKeys  = new int[121];
    /**
     * One ARGB colour table per palette, indexed by the image type of indexed resources.
     */
    private static int[][]  palettes;
    /**
     * With -2, the set's own isLooping decides whether it repeats.
     */
    public Sprite(final FrameSet frameSet)
    {
        assign(null, frameSet, -2);
    }
    
    
    /**
     * A one-element array is kept as a single set, so sets stays null; with more elements every
     * set loops forever.
     */
    public Sprite(final FrameSet[] frameSets)
    {
        if(frameSets.length == 1)
        {
            assign(null, frameSets[0], -1);
            return;
        }
        assign(frameSets, null, -1);
    }
    
    
    /**
     * With loop false the set plays once and then holds its last frame.
     */
    public Sprite(final FrameSet frameSet, final boolean loop)
    {
        assign(null, frameSet, loop ? -1 : 1);
    }
    
    
    public Sprite()
    {
    }
    
    
    /**
     * Old sets go through dispose, which also evicts unused images, while a single old set is only
     * released. Every slot used by the new sets then gains one reference, and the first set starts
     * at frame 0 with holdAtEnd on.
     */
    private void assign(final FrameSet[] frameSets, final FrameSet frameSet, final int loops)
    {
        if(sets != null)
            dispose();
        else if(currentSet != null)
            currentSet.release();
        
        sets = frameSets;
        if(frameSets != null)
        {
            int i = frameSets.length;
            while(--i >= 0)
                addRefs(frameSets[i], 1);
        }
        else
        {
            addRefs(frameSet, 1);
            currentSet = frameSet;
        }
        // Index 0 is ignored when sets is null, so both forms start on their first set.
        select(0, loops, true);
    }
    
    
    public final int getFrameCount()
    {
        return currentSet.getFrameCount();
    }
    
    
    public final int getDuration()
    {
        return currentSet.getTotalTime();
    }
    
    
    public final FrameSet getCurrentSet()
    {
        return currentSet;
    }
    
    
    /**
     * Looks up the placement with the given id in the frame currently shown.
     */
    public final Placement getPlacement(int id)
    {
        return currentSet.getFrame(frameIndex).findPlacement(id);
    }
    
    
    /**
     * Moves the clock forward by ticks whole ticks scaled by speed, stepping through as many
     * frames as the elapsed time covers.
     */
    public final void advance(int ticks)
    {
        if(ticks > 0 && (ticks *= speed) == 0 && speed > 0)
            ticks = 1;
        // tickAccum is the time spent in the current frame, in 1/1024 ticks. fixedDuration is the
        // frame duration in the same units, e.g. 3 ticks give 3072.
        int duration = currentSet.getDuration(frameIndex);
        int fixedDuration = duration << fixedShift;
        tickAccum += ticks;
        // Example at normal speed: a 3-tick frame and advance(4) give tickAccum 4096; 4096 >> 10 =
        // 4 >= 3, so 3072 is removed and 1024 carries into the next frame.
        while(tickAccum >> fixedShift >= duration)
        {
            tickAccum -= fixedDuration;
            if(holdAtEnd)
                tickAccum = 0;
            
            final int frameCount = currentSet.getFrameCount();
            ++frameIndex;
            if(frameIndex >= frameCount)
            {
                // A negative count is never decremented, so it loops without end.
                if(loopsLeft > 0)
                    --loopsLeft;
                if(loopsLeft == 0)
                {
                    frameIndex = frameCount - 1;
                    // Parks the clock one unit before the end of the last frame: 3071 >> 10 = 2 <
                    // 3, so the last frame stays shown, and later calls that cross the end come
                    // back here.
                    tickAccum = fixedDuration - 1;
                    break;
                }
                frameIndex = 0;
                // Counts each wrap to frame 0.
                ++cycles;
            }
            duration = currentSet.getDuration(frameIndex);
            fixedDuration = duration << fixedShift;
        }
    }
    
    
    /**
     * Draws the current frame relative to (x, y); a frame with no commands draws nothing.
     */
    public final void paint(final Graphics graphics, final int x, final int y)
    {
        final ImageRenderer renderer = GameView.getRenderer();
        renderer.graphics = graphics;
        final VectorAnimation frame = currentSet.getFrame(frameIndex);
        final int[][] commands = frame.getCommands();

        if(commands.length != 0)
        {
            // Position within the whole set in whole ticks, used only when the set paints the
            // frame itself.
            int time = currentSet.getStartTime(frameIndex) + (tickAccum >> fixedShift);
            int imageX = 0;
            int imageY = 0;
            ImageHolder image = null;
            int singleImage = 0;
            // Une seule commande d'image : dessin direct par le renderer partagé
            if(commands.length == 1 && commands[0][0] == 1)
            {
                singleImage = 1;
                imageX = -commands[0][1];
                imageY = -commands[0][2];
                image = getSlotImage(commands[0][3]);
            }
            
            // Any other command list, including a lone non-image command, is drawn by the set
            // itself at the computed time.
            if(singleImage == 0)
            {
                currentSet.paintFrame(x, y, time);
                return;
            }
            // The shared renderer's offset is moved to (x, y) for this draw and then restored.
            final int offsetX = renderer.offsetX;
            final int offsetY = renderer.offsetY;
            renderer.setOffset(x, y);
            // imageX and imageY hold the command's offsets negated, so this draws the image at the
            // command's own offsets from (x, y).
            renderer.draw(image, -imageX, -imageY, 0);
            renderer.setOffset(offsetX, offsetY);
        }
    }
    
    
    public final void paintAdvanced(final Graphics graphics, final int x, final int y, final int ticks)
    {
        final int frameIndex = this.frameIndex;
        final int tickAccum = this.tickAccum;
        // Draws the state ticks ahead, then restores frame and time. loopsLeft and cycles keep
        // whatever advance changed.
        advance(ticks);
        paint(graphics, x, y);
        this.tickAccum = tickAccum;
        this.frameIndex = frameIndex;
    }
    
    
    public final void paintFrame(final Graphics graphics, final int x, final int y, final int frame)
    {
        final int frameIndex = this.frameIndex;
        // Shows the frame at the current tickAccum; it must be a valid frame index.
        this.frameIndex = frame;
        paint(graphics, x, y);
        this.frameIndex = frameIndex;
    }
    
    
    /**
     * Switches to index set and restarts it from frame 0 with the given loop count; hold true
     * drops leftover time at each frame change.
     */
    public final void select(final int set, final int loops, final boolean hold)
    {
        // With a single set, set is ignored.
        if(sets != null)
            currentSet = sets[set];
        loopSetting = loops;
        holdAtEnd = hold;
        setFrameIndex(0);
    }
    
    
    /**
     * Finds the current set by identity, which requires currentSet to be one of the elements of
     * sets.
     */
    public final int getSetIndex()
    {
        if(sets == null)
            return 0;
        int index;
        for(index = 0; currentSet != sets[index]; ++index)
        {
        }
        return index;
    }
    
    
    /**
     * Returns 0 after dispose or on an empty sprite, and 1 for a single set.
     */
    public final int getSetCount()
    {
        if(sets == null)
        {
            if(currentSet != null)
            {
                return 1;
            }
            return 0;
        }
        else
        {
            return sets.length;
        }
    }
    
    
    /**
     * Restarts the current set at index with a fresh loop count, zero elapsed time and cycles
     * reset to 0.
     */
    public final void setFrameIndex(final int index)
    {
        frameIndex = index;
        cycles=0;
        // -2 is resolved here, so each restart rereads isLooping from the set that is current now.
        if(loopSetting == -2)
        {
            if(currentSet.isLooping())
                loopsLeft = -1;
            else
                loopsLeft = 1;
        }
        else
            loopsLeft = loopSetting;
        tickAccum = 0;
    }
    
    
    /**
     * True once a finite loop count has run out, and always false for endless looping.
     */
    public final boolean isFinished()
    {
        return loopsLeft == 0;
    }
    
    
    public final int getOriginX()
    {
        return currentSet.getOriginX();
    }
    
    
    public final int getOriginY()
    {
        return currentSet.getOriginY();
    }
    
    
    public final int getWidth()
    {
        return currentSet.getWidth();
    }
    
    
    public final int getHeight()
    {
        return currentSet.getHeight();
    }
    
    
    /**
     * Releases every held set, then frees images whose slot count is zero; afterwards the sprite
     * holds nothing and getSetCount returns 0.
     */
    public final void dispose()
    {
        if(sets != null)
        {
            int i = sets.length;
            while(--i >= 0)
                sets[i].release();
            evictUnused();
            sets = null;
        }
        else if(currentSet != null)
        {
            currentSet.release();
            evictUnused();
        }
        currentSet = null;
    }
    
    
    /**
     * Reads an index stream of 4-byte stream ids, one per palette, and builds each palette from
     * 3-byte RGB entries.
     */
    public static void loadPalettes()
    {
        DataReader dataReader = GameView.loadStream(196689);
        // Four bytes per entry, so a 12-byte index gives three palettes.
        palettes = new int[dataReader.size() >> 2][];
        for(int i = 0; i < palettes.length; ++i)
        {
            try
            {
                int index = dataReader.readInt();
                // flux des couleurs de la palette
                DataReader colors = GameView.loadStream(index);
                // Trailing bytes short of a full triple are ignored.
                palettes[i] = new int[colors.size()/3];
                for(int j = 0; j < palettes[i].length; ++j)
                {
                    int red = colors.readByte();
                    int green = colors.readByte();
                    int blue = colors.readByte();
                    // Each colour is packed as 0xAARRGGBB with full alpha.
                    palettes[i][j] = (red<<16)|(green << 8)|blue|0xFF000000;
                }
                // Entry 0 becomes fully transparent, matching the tRNS chunk that encodePng writes
                // for indexed images.
                palettes[i][0]=0;
            }
            catch(IOException ex)
            {
            }
        }
    }
    
    
    /**
     * Rewinds processQueue to the first queued entry without dropping any entries.
     */
    public static void resetQueue()
    {
        queueIndex = 0;
    }
    
    
    /**
     * Resets queueIndex and returns null if the set cannot be read.
     */
    private static FrameSet openSet(int id, boolean draft)
    {
        queueIndex = 0;
        FrameSet set = null;
        try
        {
            set = new FrameSet(id, false);
        } catch(IOException e){};
        return set;
    }
    
    
    public static FrameSet loadSet(int id)
    {
        return openSet(id, false);
    }
    
    
    /**
     * An element is null wherever its set failed to load.
     */
    public static FrameSet[] loadSets(int[] ids, boolean draft)
    {
        FrameSet[] sets = new FrameSet[ids.length];
        for(int i = 0; i < ids.length; i++)
        {
            sets[i] = openSet(ids[i], false);
        }
        return sets;
    }

    /**
     * Loads the image at the scale stored in its resource header, unflipped.
     */
    public static Image loadImage(int id)
    {
        return loadCachedImage(id, 0, 1024).image;
    }

    /**
     * Reads a header of one scale byte, a pixel stream id and an image type, then builds the image
     * and records it in imageCache; id -1 returns null without reading anything.
     */
    private static ImageHolder loadCachedImage(int id, int mode, int detail)
    {
        ImageHolder imageHolder = null;
        if(id != -1)
        {
            DataReader dataReader = GameView.loadStream(id);
            try
            {
                int scale = dataReader.readByte();
                // The high nibble plus one is the scale factor: a byte 0x20 gives 3, passed on as
                // 3072 in 1/1024 units.
                scale = (scale >> 4) + 1;
                int streamId = dataReader.readInt();
                int imageType = dataReader.readByte();
                imageHolder = encodePng(streamId, imageType, 0, scale << 10);
            }
            catch(IOException ex)
            {
            }
            String key = (new StringBuffer()).append(0).append(".").append(1024).append(".").append(1024).append(".").append(id).toString();
            ImageHolder image = imageHolder;
            if(imageCache == null)
                imageCache = new Hashtable();
            // A later call for the same id replaces the earlier entry.
            imageCache.put(key, image);
        }
        return imageHolder;
    }
    
    
    /**
     * Finds or creates the slot for (id, imageType, scale, flip), writes its index to out[0] and 0
     * to out[1]. Counts are not raised here; addRefs does that.
     */
    public static void allocSlot(int id, int imageType, int flipMode, int scale,
            boolean specialIndexed, int[] out)
    {
        out[1] = 0;
        int flipFlag = 0;
        // Type 0xFD images are never flipped, so their flip mode is left out of the key.
        if(imageType != 0xFD)
            flipFlag = flipMode;
        // The key packs scale - 1 above the flip flag in the low byte.
        int key = (scale - 1) << 8|flipFlag;
        // For scale 2 and flip 1 the key is 0x101; an exact match returns the existing slot
        // unchanged.
        int slot=findSlot(id, imageType, key);
        if(slot == -1)
        {
            // With no match, a slot freed by evictUnused (key -1) is reused before a new one is
            // appended.
            slot = findSlot(-1, 0, 0);
            if(slot == -1)
            {
                slot = imageSlots.size();
                // When the parallel arrays are full they all double, for example from 121 to 242
                // entries, keeping their contents.
                if(slot == slotKeys.length)
                {
                    int[] resourceId = new int[slot<<1];
                    byte[] type=new byte[slot<<1];
                    short[] refs=new short[slot<<1];
                    short[] flip=new short[slot<<1];
                    System.arraycopy(slotKeys, 0, resourceId, 0, slot);
                    System.arraycopy(slotTypes, 0, type,0, slot);
                    System.arraycopy(slotRefs, 0, refs,0, slot);
                    System.arraycopy(slotFlags, 0, flip,0, slot);
                    slotKeys = resourceId;
                    slotTypes = type;
                    slotRefs = refs;
                    slotFlags = flip;
                }
                // Only appended slots are set to a zero count here; a reused slot keeps its count.
                slotRefs[slot] = 0;
            }
            slotKeys[slot] = id;
            slotTypes[slot] = (byte)imageType;
            slotFlags[slot] = (short) key;
            // Appending a null element makes index slot valid for setElementAt.
            if(slot == imageSlots.size())
                imageSlots.addElement(null);
            // specialIndexed builds the image at once; otherwise the slot stays null until
            // processQueue reaches its entry.
            if(specialIndexed)
            {
                ImageHolder image = encodePng(id, imageType, flipFlag, scale << 10);
                imageSlots.setElementAt(image, slot);
            }
            else
            {
                enqueue(slot, id, imageType, flipFlag, scale);
            }
            out[0] = slot;
        }
        else
        {
            out[0] = slot;
        }
    }
    
    
    private static void enqueue(int slot, int id, int type, int flip, int scale)
    {
        // Five ints per entry: slot, id, type, flip, scale; 605 holds 121 entries.
        if(loadQueue == null)
            loadQueue = new int[605];
        int pos = queueLength * 5;
        // Doubles the buffer when it is full, for example from 605 to 1210 ints.
        if(pos == loadQueue.length)
        {
            int[] grown = new int[loadQueue.length << 1];
            System.arraycopy(loadQueue, 0, grown, 0, pos);
            loadQueue = grown;
        }
        loadQueue[pos] = slot;
        loadQueue[pos + 1] = id;
        loadQueue[pos + 2] = type;
        loadQueue[pos + 3] = flip;
        loadQueue[pos + 4] = scale;
        ++queueLength;
        // tri par insertion de la file selon l'identifiant de ressource
        for(; pos > 0 && loadQueue[pos + 1] < loadQueue[pos + 1 - 5]; pos -= 5)
        {
            // Swaps the new entry one entry (five ints) back while its id is smaller; with queued
            // ids 7 and 9, adding 8 swaps once, giving 7, 8, 9.
            int k = 5;
            int dst = pos - 5;
            int src = pos;
            while(--k >= 0)
            {
                int tmp = loadQueue[src];
                loadQueue[src] = loadQueue[dst];
                loadQueue[dst] = tmp;
                ++src;
                ++dst;
            }
        }
    }
    
    
    /**
     * Counts every entry since the queue was last emptied, processed ones included.
     */
    public static int getPendingCount()
    {
        return queueLength;
    }
    
    
    /**
     * Builds the image for one queued entry per call, so loading can be spread over time; at least
     * one entry must be pending.
     */
    public static void processQueue()
    {
        int queuePtr = queueIndex * 5;
        int slot=loadQueue[queuePtr++];
        // A slot that already has an image, for example from a duplicate entry, is skipped.
        if(getSlotImage(slot) == null)
        {
            int id=loadQueue[queuePtr++]
                    ,type=loadQueue[queuePtr++]
                    ,flip=loadQueue[queuePtr++]
                    ,scale=loadQueue[queuePtr];
            ImageHolder f = encodePng(
                   id
                  ,type
                  ,flip
                  ,scale << 10);
            imageSlots.setElementAt(f, slot);
        }
        ++queueIndex;
        // After the last entry the queue is emptied, so later allocSlot calls start a new one.
        if(queueIndex == queueLength)
        {
            loadQueue = null;
            queueIndex = 0;
            queueLength = 0;
        }
    }

    /**
     * Type 0xFD is loaded by ImageHolder, 0xFE and 0xFF are raw RGB and RGBA pixels, and any other
     * type is 8-bit indices into palettes[imageType]. Pixels are scaled by srcScale/1024 with
     * nearest-neighbour sampling and flipped by mode. They are then wrapped in a PNG whose IDAT
     * holds stored, uncompressed deflate blocks, which Image.createImage decodes.
     */
    private static ImageHolder encodePng(int streamId, int imageType, int mode,
            int srcScale)
    {
        // Type 253 : image chargée directement par ImageHolder
        if(imageType==0xFD)
        {
            return new ImageHolder(streamId);
        }

        byte[] d = GameView.readResource(streamId);

        // The first two bytes hold the width, big-endian, and the height follows from the data
        // length.
        int srcWidth = (d[0]<<8)|(d[1]&0xFF);
        int[] table=null;
        int dstMode;
        int off;
        int srcHeight;
        if(imageType==0xFE||imageType==0xFF)
        {
            dstMode=imageType;
            off=2;
            // rows is bytes per width, so RGB height is rows/3 and RGBA height is rows/4: 30 bytes
            // after the header at width 2 give 15 rows, which is a height of 5 in RGB.
            int rows=(d.length-2)/srcWidth;
            if(imageType==0xFE)
                srcHeight = rows/3;
            else
                srcHeight = rows>>2;
        }
        else
        {
            // Indexed pixels start after 10 header bytes; bytes 2 to 9 are copied out unchanged
            // further down when the image is neither scaled nor flipped.
            off=10;
            srcHeight=(d.length-10)/srcWidth;
            table = palettes[imageType];
            dstMode=-1;
        }
        byte[] input=d;

        // modes: 1=flip X, 2=flip Y, 3=flip X & Y
        boolean flipX = (mode & 1) != 0;
        boolean flipY = (mode & 2) != 0;
        // dstMode : 255 = RGBA 32 bits
        //           254 = RGB 24 bits
        //            -1 = indexé 8 bits avec palette
        boolean zeroFilter = dstMode == -1 && off != 0;
        int dstIndexedBytesPerPixel = 4;
        int srcBytesPerPixel = 4;
        int tableDefSize = 0;
        if(dstMode == -1)
        {
            dstIndexedBytesPerPixel = srcBytesPerPixel = 1;
            // chunks PLTE et tRNS
            tableDefSize = table.length*3 + 25;
        }
        else
        if(dstMode == 0xFE)
        {
            dstIndexedBytesPerPixel = 4;
            srcBytesPerPixel = 3;
            tableDefSize = 0;
        }

        // calculate output image dimensions after scaling
        int dstEffectiveWidth = srcWidth*srcScale >> 10;
        // Sizes use 1/1024 units: width 10 at 2048 gives 20, and a result of 0 is raised to 1.
        if(dstEffectiveWidth <= 0) dstEffectiveWidth = 1;
        int dstEffectiveHeight = srcHeight*srcScale >> 10;
        if(dstEffectiveHeight <= 0) dstEffectiveHeight = 1;
        int dstRowStride = dstEffectiveWidth*dstIndexedBytesPerPixel;
        // Each PNG row starts with one filter byte.
        int dstRowStrideWithFilter = dstRowStride + 1;

        // 65531 = (2^16 - 1) - 4
        int maxCmpRowsPerBlock = 65531/dstRowStrideWithFilter;
        // Blocks hold whole rows and stay within the 65535-byte limit of a stored block. Example:
        // indexed width 100 gives 101-byte rows, 648 rows and 65448 bytes per block, and height
        // 1000 needs 101000 bytes, which is two blocks.
        int maxCmpBytesPerBlock = maxCmpRowsPerBlock*dstRowStrideWithFilter;
        int dstRawImgSize = dstEffectiveHeight*dstRowStrideWithFilter;
        int numDeflateBlocks =
                (dstRawImgSize - 1)
                /maxCmpBytesPerBlock + 1;
        int deflateBlockDefSize = 5;    // BFINAL, LEN, NLEN
        // données IDAT : en-tête zlib (2) + blocs + adler32 (4)
        int idatLen = dstRawImgSize + 6 + numDeflateBlocks*deflateBlockDefSize;

        //  calculate the source image dimensions before scaling
        int srcRowStride = srcWidth*srcBytesPerPixel;
        // The 57 bytes cover the signature, IHDR, the IDAT length, type and CRC, and IEND;
        // tableDefSize adds PLTE and tRNS. The array starts zeroed, so bytes that are only skipped
        // with p += below stay 0.
        byte[] png = new byte[idatLen + 57 + tableDefSize];

        //  header
        int p = 0;
        png[p++] = (byte)0x89;
        png[p++] = (byte)0x50;  // P
        png[p++] = (byte)0x4E;  // N
        png[p++] = (byte)0x47;  // G
        png[p++] = (byte)0x0D;
        png[p++] = (byte)0x0A;
        png[p++] = (byte)0x1A;
        png[p++] = (byte)0x0A;

        //  IHDR chunk
        png[p+3] = 13;
        // Skips the length field, whose high bytes stay 0; the CRC covers the chunk type and data
        // but not the length.
        p += 4;
        final int crcStart = p;
        png[p++] = (byte)0x49;  // I
        png[p++] = (byte)0x48;  // H
        png[p++] = (byte)0x44;  // D
        png[p++] = (byte)0x52;  // R
        // width & height
        png[p+2] = (byte)(dstEffectiveWidth >> 8);
        // Only the low two bytes of each 4-byte dimension are written, so width and height must
        // stay below 65536.
        png[p+3] = (byte)dstEffectiveWidth;
        p += 4;
        png[p+2] = (byte)(dstEffectiveHeight >> 8);
        png[p+3] = (byte)dstEffectiveHeight;
        p += 4;
        png[p++] = 8;   // bits per sample
        // Colour type 6 is also used for RGB input, with alpha filled as 0xFF below.
        png[p++] = (byte)(dstMode == -1?3:6); // colour type (indexed or RGBA)
        p += 3; // compression, filter & interlace methods
        final int crc = crc32(png, crcStart, p-crcStart);
        png[p++] = (byte)(crc >> 24);
        png[p++] = (byte)(crc >> 16);
        png[p++] = (byte)(crc >> 8);
        png[p++] = (byte)crc;

        if(dstMode == -1)
        {
            // add palette
            final int tableLen = table.length * 3;
            // The two high bytes of the PLTE length stay 0.
            p += 2;
            png[p++] = (byte)(tableLen >> 8);
            png[p++] = (byte)tableLen;
            png[p++] = (byte)0x50;  // P
            png[p++] = (byte)0x4C;  // L
            png[p++] = (byte)0x54;  // T
            png[p++] = (byte)0x45;  // E
            for (int i = 0; i < table.length; i++) {
                png[p++] = (byte)(table[i]>>16);
                png[p++] = (byte)(table[i]>>8);
                png[p++] = (byte)(table[i]);
            }
            // The CRC spans the 4-byte type and the palette bytes just written.
            int crc2 = crc32(png, p - tableLen - 4, tableLen + 4);
            png[p++] = (byte)(crc2>>24);
            png[p++] = (byte)(crc2>>>16);
            png[p++] = (byte)(crc2>>>8);
            png[p++] = (byte)crc2;
            // add transparency table (couleur 0 transparente)
            p += 3;
            // Skipping 3 bytes leaves the length as 1; the single tRNS byte is skipped too, so
            // entry 0 gets alpha 0 and all other entries stay opaque.
            png[p++] = 1;
            png[p++] = 116; // t
            png[p++] = 82;  // R
            png[p++] = 78;  // N
            png[p++] = 83;  // S
            ++p;

            // Covers the type and the one alpha byte.
            crc2 = crc32(png, p-5, 5);
            png[p++] = (byte)(crc2>>24);
            png[p++] = (byte)(crc2>>>16);
            png[p++] = (byte)(crc2>>>8);
            png[p++] = (byte)crc2;
        }

        //  IDAT chunk
        png[p++] = (byte)(idatLen >> 24);
        png[p++] = (byte)(idatLen >> 16);
        png[p++] = (byte)(idatLen >> 8);
        png[p++] = (byte)idatLen;
        // The IDAT CRC starts here, at the chunk type.
        final int idatStart = p;
        png[p++] = (byte)0x49;  // I
        png[p++] = (byte)0x44;  // D
        png[p++] = (byte)0x41;  // A
        png[p++] = (byte)0x54;  // T

        //  zlib header
        png[p++] = 0x78;
        png[p++] = 1;

        int adler = 1;  // adler32
        int blockLen = maxCmpBytesPerBlock;
        int row = 0;
        // With no scaling, no flip and indexed data, the rows are the source bytes unchanged, so
        // the checksums stored in the resource header apply and are not computed.
        boolean fastIndexed = srcScale==1024&&mode==0&&zeroFilter;

        //  write the image data as stored deflate blocks
        for(int block = 0; block < numDeflateBlocks; block++)
        {
            // Only the last block gets BFINAL = 1 and the remaining length, while earlier block
            // headers stay 0 as non-final stored blocks; in the example above the second block
            // holds 35552 bytes.
            if(block == numDeflateBlocks - 1)
            {
                // last block
                png[p] = 1;
                blockLen = (dstRawImgSize - 1) % maxCmpBytesPerBlock + 1;
            }
            p++;
            png[p++] = (byte)blockLen;
            png[p++] = (byte)(blockLen >> 8);

            // NLEN is the ones' complement of LEN, as stored blocks require.
            int len = blockLen^65535;
            png[p++] = (byte)len;
            png[p++] = (byte)(len >> 8);

            // written counts the filter byte and the row bytes, so a full block ends on a row
            // boundary.
            for(int written = 0; row < dstEffectiveHeight && written < blockLen; written += dstRowStride, row++)
            {
                written++;
                p++;    // filter byte: none
                // scale the source y coordinate
                int srcY = flipY ? dstEffectiveHeight - row - 1 : row;
                // Nearest neighbour: destination row 5 at scale 2048 reads source row 5120/2048 =
                // 2.
                if(srcScale != 1024)
                    srcY = (srcY << 10)/srcScale;
                final int baseLinePos = srcY*srcRowStride + off;
                if(dstMode == -1 && srcScale == 1024)
                {
                    // transfer the whole line at once (no scaling)
                    if(flipX)
                    {
                        // Reads the line right to left for a horizontal flip.
                        int pos = baseLinePos + dstEffectiveWidth - 1;
                        for(int i = dstEffectiveWidth; --i >= 0;)
                            png[p++] = input[pos--];
                    }
                    else
                    {
                        int pos = baseLinePos;
                        for(int i = dstEffectiveWidth; --i >= 0;)
                            png[p++] = input[pos++];
                    }
                }
                else
                {
                    for(int x=0; x < dstEffectiveWidth; x++)
                    {
                        // scale the source x coordinate
                        int srcX = flipX ? dstEffectiveWidth - x - 1 : x;
                        if(srcScale != 1024)
                            srcX = (srcX << 10)/srcScale;
                        // srcBytesPerPixel is 1, 3 or 4 by type, and only the first byte is
                        // written for indexed data.
                        int pp = baseLinePos + srcX*srcBytesPerPixel;

                        // read one pixel
                        png[p++] = input[pp];
                        if(dstMode!=-1)
                        {
                            png[p++] = input[++pp];
                            png[p++] = input[++pp];
                            // RGB input has no alpha byte, so an opaque 0xFF is written instead.
                            png[p++] = dstMode==0xFF ? input[++pp] : (byte)-1;
                        }
                    }
                }
            }
            if(!fastIndexed)
            {
                // adler32 of the block
                int high = adler >>> 16;
                int low = adler & 0xFFFF;
                // p - blockLen is the block's start because exactly blockLen bytes were written
                // for it; 65521 is the Adler-32 modulus.
                for(int i = p - blockLen; i < p; i++)
                {
                    low = (low + (png[i]&0xFF)) % 65521;
                    high = (high + low) % 65521;
                }
                adler = (high << 16) + low;
            }
        }
        if(fastIndexed)
        {
            // adler32 et CRC de l'IDAT fournis par la ressource
            png[p++] = input[2];
            png[p++] = input[3];
            png[p++] = input[4];
            png[p++] = input[5];
            png[p++] = input[6];
            png[p++] = input[7];
            png[p++] = input[8];
            png[p] = input[9];
        }
        else
        {
            // write adler32 checksum
            png[p++] = (byte)(adler>> 24);
            png[p++] = (byte)(adler>>> 16);
            png[p++] = (byte)(adler >>> 8);
            png[p++] = (byte)adler;

            // CRC over the IDAT type and all its data, including the Adler-32 just written.
            final int crc1=crc32(png, idatStart, p - idatStart);
            png[p++] = (byte)(crc1>> 24);
            png[p++] = (byte)(crc1 >>> 16);
            png[p++] = (byte)(crc1 >>> 8);
            png[p] = (byte)crc1;
        }

        //  write IEND chunk
        p += 5;
        // p += 5 steps past the last IDAT CRC byte and the zero length; IEND has no data, so its
        // CRC is a fixed value written as the last four bytes.
        png[p++] = 73;
        png[p++] = 69;
        png[p++] = 78;
        png[p++] = 68;
        png[p++] = -82;
        png[p++] = 66;
        png[p++] = 96;
        png[p] = -126;

        return new ImageHolder(
                Image.createImage(
                        png
                        ,0
                        ,png.length
                        )
                      );
    }
    
    /**
     * Adds delta to the count of each slot used by an image command (type 1, slot in element 3) of
     * every non-linked frame. Counts never go below 0.
     */
    public static void addRefs(final FrameSet frameSet, final int delta)
    {
        if(frameSet != null)
        {
            int i = frameSet.getFrameCount();
            while(--i >= 0)
            {
                if(!frameSet.isLinked(i))
                {
                    final VectorAnimation frame = frameSet.getFrame(i);
                    final int[][] commands = frame.getCommands();
                    int j = commands.length;
                    while(--j >= 0)
                    {
                        final int[] command = commands[j];
                        if(command[0] == 1)
                        {
                            final int slot = command[3];
                            int refs;
                            // Counts are shorts; each reference adds one per image command, so a
                            // frame that uses a slot twice counts it twice.
                            if((refs = slotRefs[slot] + delta) < 0)
                                refs = 0;
                            slotRefs[slot] = (short)refs;
                        }
                    }
                }
            }
        }
    }

    private static byte[] slotTypes = new byte[121];
    private static short[] slotFlags = new short[121];

    /**
     * Scans from the highest slot down and returns the first match, or -1. With id -1 any free
     * slot matches whatever its type and key. The stored type is masked with 0xFF because values
     * such as 0xFD become negative once stored as a byte.
     */
    private static int findSlot(int id, int type, int mode)
    {
            for(int i=imageSlots.size(); --i>=0; )
            {
                    if(slotKeys[i] == id && (id == -1 || (type == (slotTypes[i]&0xFF) && mode == slotFlags[i])))
                    {
                            return i;
                    }
            }
            return -1;
    }

	/**
	 * Computes the CRC-32 that PNG chunks use: reflected polynomial 0xEDB88320, with the start
	 * value and final XOR all ones; the 256-entry table is built on the first call.
	 */
	private static int crc32(byte[] data, int dataPos, int len)
	{
		//  generate CRC table
		if (crcTable == null)
		{
			crcTable = new int[256];
			for (int n = 0; n < 256; ++n)
			{
				int c = n;
				for (int k = 0; k < 8; ++k)
				{
					if ((c&1) != 0)
						c = 0xEDB88320^(c>>>1);
					else
						c >>>= 1;
					crcTable[n] = c;
				}
			}
		}

		int crc = 0xFFFFFFFF;
		for (int i = dataPos, end = dataPos+len; i < end; ++i)
			crc = crcTable[(crc^data[i])&0xFF]^(crc>>>8);
		return crc^0xFFFFFFFF;
	}


    /**
     * Frees each slot with a zero count and a loaded image, setting its key to -1 so allocSlot can
     * reuse it; slots still waiting in the load queue keep their key.
     */
    private static void evictUnused()
    {
        for(int i=imageSlots.size(); --i>=0; )
        {
            if(slotRefs[i] == 0 && getSlotImage(i) != null)
            {
                imageSlots.setElementAt(null, i);
                slotKeys[i] = -1;
            }
        }
    }
    
    
    /**
     * Returns null while a slot's load is pending or after it was freed.
     */
    public static ImageHolder getSlotImage(int slot)
    {
        return (ImageHolder)imageSlots.elementAt(slot);
    }
}
