/*
 * Runs a notice screen flow set up by loaded properties 10 to 12: a link, a time limit in seconds
 * and a play limit. The constructor counts plays in the record "pc" and starts on the limit screen
 * once the count passes the limit. update builds the three menus on first use, shows the menu for
 * state and maps key events to results or exits. handleCommand moves between screens. Without
 * property 10, none of this runs.
 */
import javax.microedition.lcdui.Image;

public final class GameMenu implements Runnable {

    ListMenu menu;
    private ListMenu[] menus;
    private String link;

    /**
     * Index into menus: 0 is the plain message, 1 the play-limit screen, 2 the final screen.
     */
    int state = 0;

    int bonus;
    int timeLimitMs;
    boolean finished;

    private int playCount;
    private int maxPlays;
    private boolean linkEnabled;
    boolean hasLink;
    boolean exited;


    public GameMenu() {
        // Without property 10, update returns 2, handleCommand returns false and getLinkLabel
        // returns null. The value nolink keeps the screens but leaves out the link key.
        hasLink = (link = GameView.loadProperty(10)) != null;
        linkEnabled = !"nolink".equals(link);
        String timeout = GameView.loadProperty(11);
        if (timeout != null) {
            // The property is in seconds, so 30 becomes 30000.
            timeLimitMs = ((Integer.parseInt(timeout)) * 1000);
        }
        String playsInfo = GameView.loadProperty(12);
        if (playsInfo != null) {
            maxPlays = Integer.parseInt(playsInfo);
            // A limit of 0 turns play counting off.
            if (maxPlays != 0) {
                byte[] bytes = GameView.readRecord("pc");
                if (bytes != null) {
                    // The count is kept in one signed byte, so only its low 8 bits survive a save.
                    playCount = bytes[0];
                } else {
                    bytes = new byte[1];
                }
                // Each construction counts one play before the check, so with a limit of 3 the
                // fourth run starts on screen 1.
                playCount++;
                bytes[0] = (byte)playCount;
                GameView.saveRecord("pc", bytes);
                if (playCount > maxPlays) {
                    state = 1;
                }
            }
        }
    }

    public final boolean handleCommand(int cmd) {
        if (!hasLink) {
            return false;
        }
        // Command 2 returns to screen 1 or 0 depending on the limit; command 4 opens screen 2 and
        // clears finished.
        if (cmd == 2) {
            GameView.lockRecords();
            if (playCount > maxPlays) {
                state = 1;
            } else {
                state = 0;
            }
            return true;
        } else if (cmd == 4) {
            finished = false;
            state = 2;
            return true;
        } else {
            return false;
        }
    }


    public final int update(int dt) {
        if (!hasLink) {
            return 2;
        } else {
            if (exited) {
                return 0;
            }
            int result = 0;
            if (menus == null) {
                buildMenus();
            }
            // A new or changed screen is only reset on this call; its input is ticked from the
            // next call on.
            if ((menu == null) || (menu != menus[ state ])) {
                menu = menus[ state ];
                menu.reset();
            } else {
                int[] event = menu.tick(dt);
                if (event != null) {
                    // event[1] is the key code given through setKeyCode. Codes 1 and 5 finish with
                    // result 4, 24 opens the link and exits, and 6 exits.
                    if (event[1] == 1) {
                        finished = true;
                        result = 4;
                    } else if (event[1] == 24) {
                        AppControl.platformRequest(link);
                        exited = true;
                    } else if (event[1] == 5) {
                        finished = true;
                        result = 4;
                    } else if (event[1] == 6) {
                        exited = true;
                    }
                }
            }
            // Finishing resets to screen 0 and drops the menus, so the next call rebuilds them
            // with the current counts.
            if (result != 0) {
                state = 0;
                GameView.clearSoftKeys();
                menu = null;
                menus = null;
            }
            if (exited) {
                try {
                    // Exceptions from destroyApp are ignored, and result is returned either way.
                    AppControl.midlet.destroyApp(false);
                    return result;
                } catch (Exception e) { }
            }
            return result;
        }
    }

    public final void run() { }


    /** Initialise */
    public final void buildMenus() {
        String message = GameView.loadString(108);
        StringBuffer sb = new StringBuffer();
        sb.append(message);
        String shortMessge;
        if (maxPlays > 0) {
            // This literal is the two characters backslash and n, not a newline character.
            sb.append("\\n");
            String[] args = new String[1];
            // The remaining plays include the current run: a limit of 5 and a count of 2 show 4.
            args[0] = "" + (maxPlays - playCount + 1);
            sb.append(GameView.formatMessage(GameView.loadString(109), args));
            if (playCount > maxPlays) {
                shortMessge = GameView.loadString(110);
            } else {
                shortMessge = GameView.loadString(111);
            }
        } else {
            shortMessge = GameView.loadString(111);
        }
        message = sb.toString();
        String linkMessage;
        String finalMessage;
        if (linkEnabled) {
            GameView.putResource(24, 112, null, 0);
            linkMessage = shortMessge + "\\n" + GameView.loadString(113);
            finalMessage = GameView.loadString(114);
        } else {
            finalMessage = GameView.loadString(115);
            linkMessage = shortMessge + "\\n" + finalMessage;
        }
        menus = new ListMenu[ 3 ];
        String title = GameView.loadString(116);
        // Initialise menus
        menus[ 0 ] = new ListMenu();
        menus[0].initialize(1, 2, 0);
        menus[0].setTitle(title, (Image) null, 1);
        menus[0].setItem(1, 1, message, (Image[]) null, 0);
        menus[0].setKeyCode(1, 0);
        menus[0].layout(GameView.getScreenWidth(), GameView.getScreenHeight());

        menus[1] = new ListMenu();
        menus[1].initialize(1, 2, 0);
        menus[1].setTitle(title, (Image) null, 1);
        menus[1].setItem(1, 1, linkMessage, (Image[]) null, 0);
        if (linkEnabled) {
            menus[1].setKeyCode(24, 0);
        }
        menus[1].setKeyCode(6, 1);
        menus[1].layout(GameView.getScreenWidth(), GameView.getScreenHeight());

        menus[2] = new ListMenu();
        menus[2].initialize(1, 2, 0);
        menus[2].setTitle(title, (Image) null, 1);
        menus[2].setItem(1, 1, finalMessage, (Image[]) null, 0);
        if (linkEnabled) {
            menus[2].setKeyCode(24, 0);
        }
        // Past the limit, screen 2 offers key 6, which exits; otherwise it offers key 5, which
        // finishes with result 4.
        if (playCount > maxPlays) {
            menus[2].setKeyCode(6, 1);
        } else {
            menus[2].setKeyCode(5, 1);
        }
        menus[2].layout(GameView.getScreenWidth(), GameView.getScreenHeight());
    }

    /**
    * Retrieve the other link label.
    * @return The other link label
    */
    public final String getLinkLabel() {
        if (!hasLink) {
            return null;
        } else {
            return GameView.loadString( 44 );
        }
    }

}
