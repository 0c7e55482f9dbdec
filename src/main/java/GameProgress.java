/*
 * Tracks per-level progress, persists it and draws one calendar page of levels at a time. Each
 * level has a levelStars value, where -1 means locked, and a best score. loadProgress and
 * saveProgress read and write these in one fixed field order. tick drives a state machine from
 * sprite completion and returns any command that onKey queued: -1 is idle, 0 plays an unlock, 1
 * plays a medium mark and 2 plays a gold mark. completeLevel and advanceLevel record results,
 * unlock the next level and move the cursor across pages of LEVEL_COUNT / 12 levels. paint and
 * tick use sprites that loadStage(0) and loadStage(1) assign, and an open popup takes every key
 * and tick.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameProgress
{
  /**
   * Number of level slots on one page, which sizes cellX and cellY and sets the level range paint
   * draws; paging code uses LEVEL_COUNT / 12 instead, so the two must agree.
   */
  private static final int visibleCellCount;
  private Sprite background;
  private Sprite cursor;
  private Sprite startCursor;
  private Sprite helpIcon;
  private Sprite normalNode;
  private Sprite plainNode;
  private Sprite bonusNode;
  private Sprite bonusLocked;
  private Sprite mediumMark;
  private Sprite goldMark;
  private Sprite dayIcon;
  private Sprite digitFont;
  private Sprite dashSprite;
  private Sprite connectorA;
  private Sprite connectorB;
  private Sprite starIcon;
  private Sprite counterIcon;
  /**
   * Level whose node is animating, set by beginAnimation and read by paint and by tick's state 0.
   */
  private int selectedIndex;
  /**
   * -1 idle, 0 unlock animation on selectedIndex, 1 medium-mark animation, 2 gold-mark animation;
   * tick leaves a state when that state's sprite reports finished.
   */
  private int state;
  /**
   * While true, the idle cursor is startCursor. tick clears it when startCursor finishes, and the
   * end of an unlock animation sets it again.
   */
  private boolean useStartCursor;
  /**
   * Half of the amount by which the background is taller than the screen (0 if it fits),
   * subtracted from vertical draw positions so the background stays centred.
   */
  private int scrollOffset;
  private AnimationPlayer leftButton;
  private AnimationPlayer rightButton;
  /**
   * Page index 0..11, also used as the month index for names and day counts.
   */
  private int currentPage;
  private int currentLevel;
  private String[] monthNames;
  /**
   * Per level: -1 locked, 0 unlocked with no result, otherwise the best result. Bonus levels use 1
   * for medium and 2 for gold, and normal levels compare it with per-kind thresholds.
   */
  private int[] levelStars;
  /**
   * Command returned once by tick, then reset to -1; onKey sets 3 to play a level and 4 for soft
   * key 13.
   */
  private int pendingCommand;
  /**
   * paint draws the calendar body only while this is true; the code here only ever sets it to
   * true.
   */
  private boolean needsRedraw;
  /**
   * Stepped by 50 on KEY_NUM3 and wrapped modulo 1000, giving 0, 50, ... 950.
   */
  private static int hintCounter = 50;
  private String lockedHint;
  private String unlockedHint;
  private PopupBox popup;
  /**
   * Set by showPopup so tick calls refresh exactly once, the first time the popup reports state 2.
   */
  private boolean popupPending;
  private int scoreTotal;
  private int timeTotal;
  /**
   * Best score per level, -1 until one is recorded; getTotalScore adds only the positive entries.
   */
  private int[] levelScores;
  /**
   * Screen positions of each slot on the current page, written by paint's node loop and read by
   * its connector loop.
   */
  private int[] cellX;
  private int[] cellY;
  private static final int[] daysInMonth;

  static
  {
    visibleCellCount = GameData.LEVELS_PER_PAGE;

    // February has 29 days, so its page always numbers days up to 29.
    daysInMonth = new int[] { 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

    int[][] layout = new int[4][];
    int[] row0 = new int[3];
    row0[0] = -1;
    row0[1] = 5;
    row0[2] = 6;
    layout[0] = row0;
    int[] row1 = new int[1];
    row1[0] = -1;
    layout[1] = row1;
    int[] row2 = new int[3];
    row2[0] = -1;
    row2[1] = 3;
    row2[2] = 4;
    layout[2] = row2;
    int[] row3 = new int[3];
    row3[0] = -1;
    row3[1] = 7;
    row3[2] = 8;
    layout[3] = row3;
  }

  GameProgress()
  {
    // Both arrays must exist before reset fills them with -1, and reset must run before
    // loadProgress so a missing record leaves every level locked.
    this.levelStars = new int[GameData.LEVEL_COUNT];
    this.levelScores = new int[GameData.LEVEL_COUNT];

    this.pendingCommand = -1;

    reset();

    this.cellX = new int[visibleCellCount];
    this.cellY = new int[visibleCellCount];

    this.monthNames = new String[12];
    // One name per page, from string ids 57 through 68.
    this.monthNames[0] = GameView.loadString(57);
    this.monthNames[1] = GameView.loadString(58);
    this.monthNames[2] = GameView.loadString(59);
    this.monthNames[3] = GameView.loadString(60);
    this.monthNames[4] = GameView.loadString(61);
    this.monthNames[5] = GameView.loadString(62);
    this.monthNames[6] = GameView.loadString(63);
    this.monthNames[7] = GameView.loadString(64);
    this.monthNames[8] = GameView.loadString(65);
    this.monthNames[9] = GameView.loadString(66);
    this.monthNames[10] = GameView.loadString(67);
    this.monthNames[11] = GameView.loadString(68);

    // The widths of these two strings set the length of the dash bar that paint draws at the
    // bottom. lockedHint is chosen when the current level's value is 0.
    this.lockedHint = GameView.loadString(21);
    this.unlockedHint = GameView.loadString(43);
    this.useStartCursor = true;

    loadProgress();

    // Set after loading, so the game starts idle whatever was saved.
    this.state = -1;

    this.popupPending = false;
  }

  /**
   * Locks every level and clears the shared Level hint and tutorial flags. It leaves scoreTotal
   * and timeTotal unchanged and does not save.
   */
  public final void reset()
  {
    this.currentLevel = 0;
    this.currentPage = 0;

    for (int i = 0; i < GameData.LEVEL_COUNT; i++)
    {
      this.levelStars[i] = -1;
      this.levelScores[i] = -1;
    }

    for (int i = 0; i < Level.hintShown.length; i++) {
      Level.hintShown[i] = false;
    }

    Level.tutorialDone = false;
  }

  /**
   * Reads fields in exactly the order saveProgress writes them: star and score int pairs per
   * level, level and page bytes, the SaveData block, one boolean per hint, the tutorial flag, then
   * score and time. Any format change must be made in both methods.
   */
  private void loadProgress()
  {
    // A null result means no record exists, and the defaults from reset stay in place.
    byte[] bytes = GameView.readRecord("Choco");
    if (bytes == null) {
      return;
    }
    try
    {
      // If a read throws partway through, the exception is swallowed, values already read are kept
      // and the rest keep their defaults.
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
      for (int i = 0; i < GameData.LEVEL_COUNT; i++)
      {
        this.levelStars[i] = dis.readInt();
        this.levelScores[i] = dis.readInt();
      }

      // Stored as a signed byte, so these indexes round-trip only within 0..127.
      this.currentLevel = dis.readByte();
      this.currentPage = dis.readByte();

      SaveData.getInstance().read(dis);

      for (int i = 0; i < Level.hintShown.length; i++) {
        Level.hintShown[i] = dis.readBoolean();
      }
      Level.tutorialDone = dis.readBoolean();
      this.scoreTotal = dis.readInt();
      this.timeTotal = dis.readInt();
      dis.close();
    }
    catch (IOException e)
    {
    }
  }

  /**
   * Writes nothing while the secretUnlocked flag is set, so unlocks made by KEY_NUM9 under that
   * flag are never stored.
   */
  public final void saveProgress()
  {
    if (DCPizza.secretUnlocked) {
      return;
    }
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);
    try
    {
      for (int i = 0; i < GameData.LEVEL_COUNT; i++)
      {
        dos.writeInt(this.levelStars[i]);
        dos.writeInt(this.levelScores[i]);
      }

      dos.writeByte(this.currentLevel);
      dos.writeByte(this.currentPage);

      SaveData.getInstance().write(dos);

      for (int i = 0; i < Level.hintShown.length; i++) {
        dos.writeBoolean(Level.hintShown[i]);
      }
      dos.writeBoolean(Level.tutorialDone);
      dos.writeInt(this.scoreTotal);
      dos.writeInt(this.timeTotal);
      dos.close();
    }
    catch (IOException e)
    {
    }
    // Runs after the try block, so whatever bytes were collected are stored.
    GameView.saveRecord("Choco", bos.toByteArray());
  }

  public final void paint(Graphics g)
  {
    int screenWidth = GameView.getScreenWidth();
    int screenHeight = GameView.getScreenHeight();

    g.setClip(0, 0, screenWidth, screenHeight);

    // Clears the whole screen to one solid colour before anything else is drawn.
    g.setColor(5050889);
    g.fillRect(0, 0, screenWidth, screenHeight);

    if (this.needsRedraw)
    {
      int month = this.currentPage;

      ListMenu.fillScreenBackground(g);
      // The background is centred on the screen and shifted up by scrollOffset.
      this.background.paint(g, screenWidth >> 1, (screenHeight >> 1) - this.scrollOffset);

      // Placement 5 of the background anchors the month name.
      int monthGridX = this.background.getPlacement(5).offsetX + screenWidth / 2;
      int monthGridY = this.background.getPlacement(5).offsetY + screenHeight / 2;
      g.setColor(0);
      g.drawString(this.monthNames[month], monthGridX, monthGridY, Graphics.TOP | Graphics.LEFT);

      // Centres a 7-column grid inside placement 1. Columns step by the day-icon width minus 1, so
      // neighbouring cells share a one-pixel border; with a 200-wide placement and a 25-wide icon,
      // the step is 24, the grid is 168 wide and the margin is 16.
      int baseX = screenWidth / 2 + this.background.getPlacement(1).offsetX + 
        (this.background.getPlacement(1).width - 7 * (this.dayIcon.getWidth() - 1)) / 2;
      int baseY = screenHeight / 2 - this.scrollOffset + this.background.getPlacement(2).offsetY;
      int dayNumX = this.dayIcon.getWidth() - 1;
      int dayNumY = this.dayIcon.getHeight() - 1;

      // Always draws 35 cells (5 rows of 7), whatever the month's length.
      for (int i = 0; i < 35; i++)
      {
        int cellX = baseX + i % 7 * dayNumX;
        int cellY = baseY + i / 7 * dayNumY;
        this.dayIcon.paint(g, cellX, cellY);
      }

      // Day 1 sits in the top-left cell, inset 3 pixels. Day 23 (i = 22) goes in column 1 of row
      // 3, drawing digit 2 and then digit 3 shifted right by the width of digit frame 0.
      for (int i = 0; (i < 31) && (i < daysInMonth[month]); i++)
      {
        int cellX = baseX + 3 + i % 7 * dayNumX;
        int cellY = baseY + 3 + i / 7 * dayNumY;
        if (i + 1 > 9)
        {
          this.digitFont.setFrameIndex((i + 1) / 10);
          this.digitFont.paint(g, cellX, cellY);
          cellX += this.digitFont.getPlacement(0).width;
        }
        this.digitFont.setFrameIndex((i + 1) % 10);
        this.digitFont.paint(g, cellX, cellY);
      }

      int levelDrawX = screenWidth / 2 + this.background.getPlacement(1).offsetX + this.starIcon.getWidth() / 2 + 2;
      boolean flip = false;
      int levelDrawY;
      // The level path starts at the grid's vertical middle (2.5 rows down), 40% of a node height
      // above it on odd pages and below it on even pages.
      if ((month & 0x1) == 1) {
        flip = true;
        levelDrawY = baseY + (dayNumY * 5 >> 1) - this.normalNode.getHeight() * 40 / 100;
      }
      else
      {
        levelDrawY = baseY + (dayNumY * 5 >> 1) + this.normalNode.getHeight() * 40 / 100;
      }

      // Placement 0 of plainNode gives the horizontal step between slots and one vertical step,
      // and placement 1 gives the other vertical step.
      Placement nodeStep = this.plainNode.getPlacement(0);
      int plainNodeX = nodeStep.offsetX;
      int plainNodeY = nodeStep.offsetY;
      int plainNodeY2 = this.plainNode.getPlacement(1).offsetY;

      int currentX = levelDrawX;
      int currentY = levelDrawY;
      int selectedX = 0;
      int selectedY = 0;

      // This page holds levels month*visibleCellCount up to the next page, limited by the level
      // count, since LEVEL_IDS stores two ints per level.
      for (int i = month * visibleCellCount; (i < month * visibleCellCount + visibleCellCount) && (i < GameData.LEVEL_IDS.length >> 1); i++)
      {
        int col = i - month * visibleCellCount;
        int cellX = currentX + col * plainNodeX;
        int cellY = currentY;

        if (this.currentLevel == i)
        {
          selectedX = cellX;
          selectedY = cellY;
        }
        this.cellX[col] = cellX;
        this.cellY[col] = cellY;

        // Slot parity XOR flip chooses the next vertical step, so the path zigzags between two
        // rows and odd pages mirror the pattern.
        boolean mid = (col & 0x1) == 0;
        if (flip ^ mid) {
          currentY += plainNodeY;
        }
        else {
          currentY += plainNodeY2;
        }
        // The second int of a level's LEVEL_IDS pair is its kind. Kinds of 1000 or more are bonus
        // levels, which use 0..2 stars instead of the cost and weight thresholds.
        int kind = GameData.LEVEL_IDS[((i << 1) + 1)];
        // While an animation runs, its level draws the last frame of its base node and then the
        // live sprite on top: the node itself for an unlock, otherwise the medium or gold mark.
        if ((this.state != -1) && (i == this.selectedIndex))
        {
          Sprite nd = this.normalNode;
          if (GameData.LEVEL_IDS[(2 * this.selectedIndex + 1)] >= 1000)
            nd = this.bonusNode;
          if (this.state == 2) {
            nd = this.goldMark;
          }
          else if (this.state == 1) {
            nd = this.mediumMark;
          }
          if (nd != null) {
            if (kind >= 1000) {
              this.bonusNode.paintFrame(g, cellX, cellY, this.bonusNode.getFrameCount() - 1);
            }
            else {
              this.normalNode.paintFrame(g, cellX, cellY, this.normalNode.getFrameCount() - 1);
            }
            nd.paint(g, cellX, cellY);
          }
        }
        else
        {
          // Idle nodes are drawn at their last frame, so they appear still; locked levels use
          // bonusLocked or plainNode.
          Sprite node = null;
          if (kind >= 1000) {
            if (this.levelStars[i] == -1) {
              node = this.bonusLocked;
            }
            else {
              node = this.bonusNode;
            }
          }
          else if (this.levelStars[i] == -1) {
            node = this.plainNode;
          }
          else {
            node = this.normalNode;
          }

          if (node != null) {
            node.paintFrame(g, cellX, cellY, node.getFrameCount() - 1);
          }
          if (kind >= 1000)
          {
            if (this.levelStars[i] == 2)
              this.goldMark.paintFrame(g, cellX, cellY, this.goldMark.getFrameCount() - 1);
            else if (this.levelStars[i] == 1)
              this.mediumMark.paintFrame(g, cellX, cellY, this.mediumMark.getFrameCount() - 1);
          }
          else {
            // For normal levels, reaching GOLD_THRESHOLDS[kind] earns gold and reaching
            // MEDIUM_THRESHOLDS[kind] earns medium, so the gold threshold must be at least the
            // medium one.
            if (this.levelStars[i] >= GameData.GOLD_THRESHOLDS[kind]) {
              this.goldMark.paintFrame(g, cellX, cellY, this.goldMark.getFrameCount() - 1);
            }
            else if (this.levelStars[i] >= GameData.MEDIUM_THRESHOLDS[kind]) {
              this.mediumMark.paintFrame(g, cellX, cellY, this.mediumMark.getFrameCount() - 1);
            }
          }
        }
      }
      // Runs over every slot. The last slot draws the next-page star (frame 2 if the following
      // level is locked, 1 if not) except on page 11. On pages after 0, the first slot also draws
      // the back star (frame 0). The other slots draw a connector, with frame 1 when the next
      // level is locked.
      for (int i = 0; i < this.cellX.length; i++)
      {
        int cx = this.cellX[i];
        int cy = this.cellY[i];
        if (i == visibleCellCount - 1)
        {
          if (month != 11) {
            // Reads the level just after this slot. On page 11 this index reaches past the last
            // level unless LEVEL_COUNT leaves room.
            boolean next = this.levelStars[(month * visibleCellCount + i + 1)] == -1;
            this.starIcon.paintFrame(g, cx, cy, next ? 2 : 1);
          }
        }
        else {
          if ((i == 0) && (month != 0)) {
            this.starIcon.paintFrame(g, cx, cy, 0);
          }
          boolean next = this.levelStars[(month * visibleCellCount + i + 1)] == -1;
          boolean midSlot = (i & 0x1) == 0;
          boolean altSlot = flip ^ midSlot;

          if (altSlot) {
            this.connectorA.paintFrame(g, cx, cy, next ? 1 : 0);
          }
          else {
            this.connectorB.paintFrame(g, cx, cy, next ? 1 : 0);
          }

        }

      }

      // The cursor is drawn only while idle. selectedX and selectedY stay 0 if currentLevel is not
      // on this page.
      if (isIdle())
      {
        if (this.useStartCursor) {
          this.startCursor.paint(g, selectedX, selectedY);
        } else {
          this.cursor.paint(g, selectedX, selectedY);
          // Help frames: on level 0, frame 1 if level 1 is unlocked and 0 if not; on any other
          // level, frame 3 if the next level is unlocked and frame 2 otherwise, including on the
          // last level.
          if ((this.currentLevel == 0) && (this.helpIcon != null))
          {
            if (this.levelStars[1] >= 0)
              this.helpIcon.setFrameIndex(1);
            else {
              this.helpIcon.setFrameIndex(0);
            }
          }
          else if ((this.helpIcon != null) && 
            (this.currentLevel < GameData.LEVEL_COUNT - 1) && 
            (this.levelStars[(this.currentLevel + 1)] >= 0)) {
            this.helpIcon.setFrameIndex(3);
          }
          else if (this.helpIcon != null) {
            this.helpIcon.setFrameIndex(2);
          }

          if (this.helpIcon != null) {
            this.helpIcon.paint(g, selectedX, selectedY);
          }

          // Only normal levels with a positive value show the counter. The icon and text row is
          // centred on the cursor: with a 10-wide icon and 14-wide text, the row is 27 wide, the
          // icon centre lands at selectedX - 8 and the text starts at selectedX.
          if ((GameData.LEVEL_IDS[(this.currentLevel * 2 + 1)] < 1000) && 
            (this.levelStars[this.currentLevel] > 0))
          {
            int textY = selectedY + this.cursor.getPlacement(0).offsetY;
            int textX = selectedX - (this.counterIcon.getWidth() + 3 + Font.getDefaultFont().stringWidth(new StringBuffer().append("").append(this.levelStars[this.currentLevel]).toString()) >> 1) + (this.counterIcon.getWidth() >> 1);
            this.counterIcon.paint(g, textX, textY);
            textX += 3 + (this.counterIcon.getWidth() >> 1);
            g.setColor(0);
            g.setFont(Font.getDefaultFont());
            // Raises the text by half a font height so it lines up with the icon's centre.
            textY -= Font.getDefaultFont().getHeight() / 2;
            g.drawString(new StringBuffer().append("").append(this.levelStars[this.currentLevel]).toString(), textX, textY, Graphics.TOP | Graphics.LEFT);
          }
        }
      }
      g.setClip(0, 0, screenWidth, screenHeight);
    }

    g.setColor(255, 255, 255);

    if (this.popup != null) {
      this.popup.paint(g);
    }
    // The bar runs from x = 0 to 1.5 times the hint width, advancing half a dash at a time, and
    // then frame 1 caps it. For 60-wide text and a 20-wide dash, dashes go at x = 0..80 and the
    // cap at 90.
    if ((this.state == -1) && (this.popup == null))
    {
      int width = 0;

      if (this.levelStars[this.currentLevel] == 0)
        width = Font.getDefaultFont().stringWidth(this.lockedHint);
      else
        width = Font.getDefaultFont().stringWidth(this.unlockedHint);
      this.dashSprite.setFrameIndex(0);
      int x = 0;
      for (; x < width * 3 / 2; x += this.dashSprite.getWidth() / 2) {
        this.dashSprite.paint(g, x, screenHeight - this.dashSprite.getHeight());
      }
      this.dashSprite.setFrameIndex(1);
      this.dashSprite.paint(g, x, screenHeight - this.dashSprite.getHeight());
    }
  }

  /**
   * Returns pendingCommand once and clears it, except while a popup is open: then only the popup
   * updates, -1 is returned and pendingCommand is left as it is.
   */
  public final int tick(int ticks)
  {
    if (this.popup != null)
    {
      this.popup.update(ticks);

      // Popup state 0 drops the popup. Its first state 2 after showPopup triggers a single
      // refresh.
      if (this.popup.getState() == 0)
        this.popup = null;
      else if ((this.popup.getState() == 2) && (this.popupPending))
      {
        this.popup.refresh();
        this.popupPending = false;
      }

      return -1;
    }

    if (isIdle())
    {
      if (this.useStartCursor)
      {
        // Finishing is checked before advancing, so the switch to the normal cursor happens one
        // tick after startCursor completes.
        if (this.startCursor.isFinished())
          this.useStartCursor = false;
        this.startCursor.advance(ticks);
      }
      else
      {
        this.cursor.advance(ticks);
        if (this.helpIcon != null) {
          this.helpIcon.advance(ticks);
        }
      }
    }
    // These sprites advance every tick even when idle, so the idle nodes and marks keep animating.
    this.normalNode.advance(ticks);
    this.bonusNode.advance(ticks);
    this.mediumMark.advance(ticks);
    this.goldMark.advance(ticks);
    switch (this.state)
    {
    default:
      break;
    case 0:
      // Waits on the same sprite paint animates for selectedIndex, the bonus node for kinds of
      // 1000 or more, and then returns to idle with the start cursor.
      Sprite node = this.normalNode;
      if (GameData.LEVEL_IDS[(2 * this.selectedIndex + 1)] >= 1000)
        node = this.bonusNode;
      if (node.isFinished())
      {
        this.state = -1;
        this.useStartCursor = true;
      }
      break;
    case 1:
      // If the stored value also reaches gold, the gold animation follows; with thresholds of 2
      // for medium and 3 for gold, a value of 3 plays medium and then gold. Otherwise advanceLevel
      // runs. It may start an unlock in state 0, so the state is reset to idle only if it is still
      // 1.
      if (this.mediumMark.isFinished())
      {
        int kind = GameData.LEVEL_IDS[(2 * this.currentLevel + 1)];
        if (((kind < 1000) && (this.levelStars[this.currentLevel] >= GameData.GOLD_THRESHOLDS[kind])) || (
          (kind >= 1000) && (this.levelStars[this.currentLevel] >= 2)))
        {
          beginAnimation(this.currentLevel, 2);
        }
        else {
          advanceLevel();
          if (this.state == 1)
            this.state = -1;
        }
      }
      break;
    case 2:
      if (this.goldMark.isFinished())
      {
        // advanceLevel may start an unlock animation, which must not be cleared.
        advanceLevel();
        if (this.state == 2)
          this.state = -1;
      }
      break;
    }
    // Soft keys are rebuilt each tick without a popup. Key 13 always shows, and when idle key 32
    // shows for a level valued 0 and key 37 otherwise; onKey maps 13 to command 4 and 32 or 37 to
    // command 3.
    if (this.popup == null)
    {
      GameView.clearSoftKeys();
      GameView.showSoftKey(13, 0);

      if (this.state == -1) {
        if (this.levelStars[this.currentLevel] == 0)
          GameView.showSoftKey(32, 0);
        else {
          GameView.showSoftKey(37, 0);
        }
      }
    }
    int result = this.pendingCommand;
    this.pendingCommand = -1;

    return result;
  }

  /**
   * perPage assumes LEVEL_COUNT divides into 12 pages. The level jumps to the first level of the new
   * page.
   */
  private void nextPage()
  {
    if (this.currentPage == 11) {
      return;
    }
    int perPage = GameData.LEVEL_COUNT / 12;

    this.currentPage += 1;
    this.currentLevel = (this.currentPage * perPage);
  }

  /**
   * Does nothing on page 0; otherwise lands on the first level of the previous page.
   */
  private void prevPage()
  {
    if (this.currentPage == 0) {
      return;
    }
    int perPage = GameData.LEVEL_COUNT / 12;

    this.currentPage -= 1;
    this.currentLevel = (this.currentPage * perPage);
  }

  public final void onKey(int keyCode, int keyState)
  {
    // While a popup is open it gets every key, and keyState 3 with code 1 dismisses it.
    if (this.popup != null)
    {
      this.popup.keyPressed(keyCode, keyState);

      if ((keyState == 3) && (keyCode == 1))
      {
        this.popup.dismiss();
      }
      return;
    }

    if (keyState == 0)
    {
      GameView.mapKeyCode(keyCode);
    }

    // Checked before the state test, so soft key 13 queues command 4 even during an animation.
    if ((keyState == 3) && (keyCode == 13))
    {
      this.pendingCommand = 4;
    }
    // All other input is ignored while an animation plays.
    if (this.state != -1) {
      return;
    }
    if ((keyState == 3) && ((keyCode == 32) || (keyCode == 37)))
    {
      this.pendingCommand = 3;
    }
    if (keyState == 0)
    {
      keyCode = GameView.mapKeyCode(keyCode);
      int perPage = GameData.LEVEL_COUNT / 12;

      switch (keyCode)
      {
      // Moves one slot left. From a page's first slot it goes to the previous page's last slot,
      // via prevPage's first level plus visibleCellCount - 1; with 6 per page, level 12 becomes
      // 11.
      case Canvas.KEY_NUM4:
        if (this.currentLevel % perPage == 0)
        {
          if (this.currentPage != 0) {
            prevPage();
            this.currentLevel += GameProgress.visibleCellCount - 1;
          }
        }
        else this.currentLevel -= 1;

        this.needsRedraw = true;
        break;
      case Canvas.KEY_NUM3:
        hintCounter = (hintCounter + 50) % 1000;
        break;
      case Canvas.KEY_NUM6:
        // Moves right only if the next level is unlocked. From a page's last slot this crosses to
        // the next page's first level, but not past page 11.
        if (this.currentLevel % perPage == perPage - 1)
        {
          if ((this.currentPage != 11) && (this.levelStars[(this.currentLevel + 1)] != -1))
          {
            nextPage();
          }
        }
        else if (this.levelStars[(this.currentLevel + 1)] != -1) {
          this.currentLevel += 1;
        }

        this.needsRedraw = true;
        break;
      case Canvas.KEY_NUM5:
        // Queues play only for an unlocked level.
        if (this.levelStars[this.currentLevel] != -1)
          this.pendingCommand = 3;
        break;
      }
    }
    // keyCode here is the mapped value from above. It turns every locked level into 0;
    // saveProgress does not store this while the flag is set.
    if ((keyState == 0) && (keyCode == Canvas.KEY_NUM9) && (DCPizza.secretUnlocked))
    {
      for (int i = 0; i < this.levelStars.length; i++)
      {
        if (this.levelStars[i] == -1)
        {
          this.levelStars[i] = 0;
        }
      }
      this.needsRedraw = true;
    }
  }

  /**
   * Stage 0 loads the background and the two page buttons, and stage 1 loads every other sprite.
   * Both must run before paint or tick.
   */
  public final void loadStage(int stage)
  {
    if (stage == 0)
    {
      int screenWidth = GameView.getScreenWidth();
      int screenHeight = GameView.getScreenHeight();

      this.background = AnimationCache.getAnimation(131125);

      if (this.background.getHeight() > screenHeight)
        this.scrollOffset = ((this.background.getHeight() - screenHeight) / 2);
      else {
        this.scrollOffset = 0;
      }
      this.leftButton = new AnimationPlayer(screenWidth >> 1, 2, 131122, 131123, 131124);

      this.rightButton = new AnimationPlayer(screenWidth >> 1, 3, 131119, 131120, 131121);
    }

    if (stage == 1)
    {
      this.cursor = AnimationCache.getAnimation(131126);
      this.helpIcon = AnimationCache.getAnimation(131127);
      this.startCursor = AnimationCache.getAnimation(131128);
      // beginAnimation uses the same select(0, 1, true) call to restart sprites.
      this.startCursor.select(0, 1, true);

      this.dayIcon = AnimationCache.getAnimation(131134);

      this.digitFont = AnimationCache.getAnimation(131118);
      this.normalNode = AnimationCache.getAnimation(131131);
      this.plainNode = AnimationCache.getAnimation(131132);
      this.bonusNode = AnimationCache.getAnimation(131136);
      this.bonusLocked = AnimationCache.getAnimation(131137);
      this.mediumMark = AnimationCache.getAnimation(131129);
      this.goldMark = AnimationCache.getAnimation(131130);
      this.normalNode.select(0, 1, true);
      this.mediumMark.select(0, 1, true);
      this.goldMark.select(0, 1, true);

      this.dashSprite = AnimationCache.getAnimation(131135);
      this.connectorA = AnimationCache.getAnimation(131139);
      this.connectorB = AnimationCache.getAnimation(131140);
      this.starIcon = AnimationCache.getAnimation(131138);
      this.counterIcon = AnimationCache.getAnimation(131133);

      // The first time, level 0 is still locked. It gets an unlock animation and popup text 72, is
      // marked unlocked and is saved, so this happens only once.
      if ((this.currentLevel == 0) && (this.levelStars[0] == -1))
      {
        beginAnimation(0, 0);
        showPopup(72);
        this.levelStars[0] = 0;
        saveProgress();
      }
      this.needsRedraw = true;
    }
  }

  public final int getLevelValue()
  {
    // The level's kind, the second int of its LEVEL_IDS pair; 1000 or more means a bonus level.
    return GameData.LEVEL_IDS[(2 * this.currentLevel + 1)];
  }

  public final int getLevelStars()
  {
    return this.levelStars[this.currentLevel];
  }

  /**
   * A result of 0 is ignored. -1 skips the mark logic and only advances when idle. The medium
   * check comes first, so a jump straight to gold plays medium, and tick then chains into gold
   * because the new value is stored below. With no mark animation started, advanceLevel runs at
   * once; otherwise tick calls it when the animation ends.
   */
  public final void completeLevel(int stars)
  {
    if (stars == 0)
      return;
    if (stars != -1)
    {
      int kind = 0;
      kind = GameData.LEVEL_IDS[(2 * this.currentLevel + 1)];

      if (kind >= 1000)
      {
        if ((this.levelStars[this.currentLevel] < 1) && (stars >= 1))
        {
          beginAnimation(this.currentLevel, 1);
        }
        else if ((this.levelStars[this.currentLevel] < 2) && (stars >= 2))
        {
          beginAnimation(this.currentLevel, 2);
        }
      }
      else {
        if ((this.levelStars[this.currentLevel] < GameData.MEDIUM_THRESHOLDS[kind]) && 
          (stars >= GameData.MEDIUM_THRESHOLDS[kind]))
        {
          beginAnimation(this.currentLevel, 1);
        }
        else if ((this.levelStars[this.currentLevel] < GameData.GOLD_THRESHOLDS[kind]) && 
          (stars >= GameData.GOLD_THRESHOLDS[kind]))
        {
          beginAnimation(this.currentLevel, 2);
        }
      }
    }

    if (stars > this.levelStars[this.currentLevel]) {
      this.levelStars[this.currentLevel] = stars;
    }

    if (this.state == -1)
      advanceLevel();
  }

  /**
   * On the last level, shows popup 70 and stays idle. Otherwise, if the next level is locked, it
   * unlocks it as 0, animates it and moves the cursor there; if the next level is already
   * unlocked, the cursor stays. It always saves.
   */
  private void advanceLevel()
  {
    boolean shouldAdvance = false;

    if (this.currentLevel >= this.levelStars.length - 1)
    {
      showPopup(70);
      this.state = -1;
    }
    else if (this.levelStars[(this.currentLevel + 1)] == -1)
    {
      shouldAdvance = true;
      this.levelStars[(this.currentLevel + 1)] = 0;
      beginAnimation(this.currentLevel + 1, 0);
    }

    if ((shouldAdvance) && (this.currentLevel != GameData.LEVEL_COUNT - 1))
    {
      int perPage = GameData.LEVEL_COUNT / 12;

      this.currentLevel += 1;

      // Crossing a page boundary hands the move to nextPage, which sets currentLevel to that
      // page's first level; with 6 per page, level 5 becomes 6 on page 1.
      if (this.currentLevel % perPage == 0)
      {
        this.currentLevel -= perPage;
        nextPage();
      }
    }
    saveProgress();
  }

  /**
   * Restarts all four node and mark sprites, so the isFinished checks in tick time this animation
   * from its start.
   */
  private void beginAnimation(int index, int targetState)
  {
    this.selectedIndex = index;
    this.state = targetState;

    this.normalNode.select(0, 1, true);
    this.bonusNode.select(0, 1, true);
    this.mediumMark.select(0, 1, true);
    this.goldMark.select(0, 1, true);
  }

  private boolean isIdle() {
    return this.state == -1;
  }

  public final int getTotalScore()
  {
    int totalStars = 0;

    // Skips -1 (no score yet) and 0 entries.
    for (int i = 0; i < this.levelScores.length; i++)
      if (this.levelScores[i] > 0)
        totalStars += this.levelScores[i];
    return totalStars;
  }

  private void showPopup(int textId)
  {
    // The box is 70% of the screen in each dimension and centred vertically.
    int boxWidth = GameView.getScreenWidth() * 70 / 100;
    int boxHeight = GameView.getScreenHeight() * 70 / 100;
    int boxTop = GameView.getScreenHeight() / 2 - boxHeight / 2;
    this.popup = new PopupBox(boxWidth, boxHeight, boxTop, textId);
    this.popupPending = true;
  }

  public final void setScore(int newScore)
  {
    this.scoreTotal = newScore;
  }

  public final void setTime(int seconds)
  {
    this.timeTotal = seconds;
  }

  public final int getScore()
  {
    return this.scoreTotal;
  }

  public final int getTime()
  {
    return this.timeTotal;
  }

  public final void updateLevelScore(int newScore)
  {
    // Keeps only the best score; the initial -1 means any score of 0 or more replaces it.
    if (newScore > this.levelScores[this.currentLevel])
      this.levelScores[this.currentLevel] = newScore;
  }
}
