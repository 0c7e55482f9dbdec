import java.util.Hashtable;

public final class AnimationCache {

    /** The animation cache */
    private static Hashtable cache = new Hashtable();

    /** The animations for each group, in pages of 50 */
    private static final int[][] animIds = {
        new int[] {
            0x20003, 0x20004, 0x20005, 0x20006, 0x20007, 0x20008, 0x20009, 0x2000A,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
        },
        new int[] {
            -1, -1
        },
        new int[] {
            -1, -1, -1, -1, 0x2005B, 0x20058, 0x20003, 0x20004, 0x20005, 0x20006, 0x20007,
            0x20008, 0x20009, 0x2000A, 0x2000B, 0x2000C, 0x2000D, 0x2000E, 0x2000F, 0x20010,
            0x20011, 0x20012, 0x20013, 0x20014, 0x20015, 0x20016, 0x20017, 0x20018, 0x20019,
            0x2001A, 0x2001B, 0x2001C, 0x2001D, 0x2001E, 0x2001F, 0x20020, 0x20021, 0x20022,
            0x20023, 0x20024, 0x20025, 0x20026, 0x20027, 0x20028, 0x20029, 0x2002A, 0x2002B,
            0x2002C, 0x2002D, 0x2005E, 0x2005F
        },
        new int[] {
            -1, -1, -1, -1, -1, -1, -1, -1, -1, 0x2002E, -1, -1, -1, -1, 0x20003, 0x20004,
            0x20005, 0x20006, 0x20007, 0x20008, 0x20009, 0x2000A, 0x2000B, 0x2000C, 0x2000D,
            0x2000E, 0x2000F, 0x20010, 0x20011, 0x20012, 0x20013, 0x20014, 0x20015, 0x20016,
            0x20017, 0x20018, 0x2002F, 0x20030, 0x20031, 0x20032, 0x20033, 0x20034, 0x20035,
            0x20036, 0x20037, 0x20038, 0x20039, 0x2003A, 0x2003B, 0x2003C, 0x2003D, 0x2003E,
            0x2003F, 0x20041, 0x20040, 0x20042, 0x20043, 0x20044, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1
        },
        new int[] {
            -1
        }
    };

    private static int[] typeCounts;


    public static void countByType(int id, int type) {
        // Records are triples; with a one-entry table the length is 0, so the loop never runs and
        // every count stays 0.
        int length = GameData.EMPTY_INTS.length / 3;
        typeCounts = new int[10 + 1];
        for (int i = 0; i < length; i++) {
            if (id < GameData.EMPTY_INTS[3 * i]) {
                continue;
            }
            // Values of 10000 or more are skipped; values from 11 to 9999 would overflow the
            // 11-slot array.
            if (GameData.EMPTY_INTS[3 * i + 1] < 10000) {
                typeCounts[ GameData.EMPTY_INTS[3 * i + 1] ]++;
            }
        }
    }


    /**
    * Retrieve the count of pages for a given group
    * @param id The group ID
    * @return The page count
    */
    public static int pageCount(int id) {
        int pageSize = 50;
        // Always at least one page; 50 entries still give 2 pages, the second empty.
        return 1 + animIds[id].length / pageSize;
    }


    /**
    * Load animations into the cache
    * @param type The group to load
    * @param page The page number
    * @param index Not used
    */
    public static void preload(int type, int page, int index) {
        int pageSize = 0x32;
        // Page 1 covers indices 50 to 99, cut off at the group length.
        for (int i = page * pageSize; i < (page + 1) * pageSize && i < animIds[type].length; i++) {
            int animId = -1;
            // -1 marks an empty slot and is never loaded.
            if ((i >= animIds[type].length) || ((animId = animIds[type][i]) == -1)) {
                continue;
            }
            // Group 4 only loads animations the first rule refers to
            if (type == 4 && !isInFirstRule(animId, animId, animId)) {
                continue;
            }
            Integer integer = new Integer( animId );
            Sprite animation = (Sprite) cache.get( integer );
            // Existing entries are kept, so preloading the same page twice loads nothing new.
            if (animation == null) {
                animation = new Sprite( Sprite.loadSet(animId), true );
                cache.put(integer, animation);
            }
        }
    }


    /**
    * Determine if the first rule refers to an animation
    * @param animId1 The animation ID
    * @param animId2 The animation ID
    * @param animId3 The animation ID
    * @return True if it is referred to, or if any ID is -1
    */
    private static boolean isInFirstRule(int animId1, int animId2, int animId3) {
        if (animId1 == -1 || animId2 == -1 || animId3 == -1) {
            return true;
        }
        // Scan display cycle
        int[] command = GameData.ruleTable[0];
        // Steps by the size of each command so that command[i] always lands on an opcode.
        for (int i = 1; i < command.length; i += CommandSize.sizeOf(i)) {
            switch (command[i]) {
                case 0:
                    // Opcode 0 names an animation in its next word.
                    if (command[i + 1] == animId1) {
                        return true;
                    }
                    break;
                case 1:
                    break;
                case 2:
                    if (animId2 == -1) {
                        return true;
                    }
                    break;
                case 3:
                case 4:
                    if (animId1 == -1) {
                        return true;
                    }
                    if (animId2 == -1 || animId3 == -1) {
                        return true;
                    }
                    break;
            }
        }
        return false;
    }


    /**
    * Unload any cached data
    * @param type The group to release
    */
    public static void unload(int type) {
        // Group 0 is never released; only group 4 frees its sprites.
        if (type == 0) {
            return;
        } else {
            switch (type) {
                case 1:
                case 2:
                case 3:
                default:
                    break;
                case 4:
                    for (int i = 0; i < animIds[type].length; i++) {
                        int animId = -1;
                        if ((animId = animIds[type][i]) != -1) {
                            // Removing before release keeps a released sprite from being handed
                            // out again.
                            Sprite res = (Sprite) cache.remove(new Integer( animId ));
                            if (res != null) {
                                res.dispose();
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * @param id Animation ID
     * @return The animation
     */
    public static Sprite getAnimation(int id) {
        if(id == -1) {
            return null;
        }
        Sprite animation = (Sprite) cache.get(new Integer(id));
        if (animation == null) {
            // The message is built and dropped; a missing ID just returns null.
            new StringBuffer().append(
                "Warning: Animation ").append(id).append(" has not been loaded").toString();
        }
        return animation;
    }


    /**
    * Combine several animations
    * @param ids The animation IDs
    * @return The combined animation
    */
    public static Sprite createAnimation(int[] ids) {
        FrameSet[] frames = new FrameSet[ ids.length ];
        for (int i = 0; i < ids.length; i++)
        {
            // Every ID must be cached; a -1 or unloaded ID gives null and throws here.
            frames[i] = getAnimation(ids[i]).getCurrentSet();
        }
        return new Sprite(frames);
    }

}
