import javax.microedition.lcdui.Image;

public final class MenuBuilder
  implements Runnable
{
  static ListMenu menu;
  static ListMenu[] levelMenus;
  static String statusText;
  static int pendingIndex;
  static int connectState;
  static int retryCount;
  public static int selection;
  static String[] labels;
  static ListMenu helpMenu;
  static ListMenu optionsMenu;
  static Image leftArrow;
  static Image rightArrow;
  static int itemHeight;
  static int[][] layoutTable;
  static int itemCount;

  /**
   * Runs on a separate thread; connectState -1 tells the polling code the request failed.
   */
  public final void run()
  {
    if (!AppControl.platformRequest(statusText)) {
      connectState = -1;
    }
  }

  /**
   * The five arrays are parallel and indexed by source position; labelArr may contain nulls, which
   * are dropped. titleIds must be at least as long as labelArr.
   */
  public static void buildMenus(int[] titleIds, int[] leftImageIds, int[] rightTextIds, int[] rightImageIds, String[] labelArr, int labelWidth, int labelHeight)
  {
    int n = titleIds.length;
    String[] leftTexts = new String[n];
    Image[] leftImages = new Image[n];
    String[] rightTexts = new String[n];
    Image[] rightImages = new Image[n];

    for (int i = 0; i < n; i++) {
      leftTexts[i] = GameView.loadString(titleIds[i]);
      leftImages[i] = GameView.loadImage(leftImageIds[i]);
      rightTexts[i] = GameView.loadString(rightTextIds[i]);
      rightImages[i] = GameView.loadImage(rightImageIds[i]);
    }
    String[] sourceLabels = labelArr;
    String[] rightTexts2 = rightTexts;
    String[] leftTexts2 = leftTexts;
    labels = sourceLabels;

    itemCount = 0;
    for (int i = 0; i < sourceLabels.length; i++) {
      if (sourceLabels[i] != null) {
        itemCount++;
      }
    }

    itemHeight = 34;
    int marginRight = 0;
    // Arrows are only loaded when there is more than one page to scroll between. Their widths plus
    // 10 pixels are reserved from each menu's layout width.
    if (itemCount > 1) {
      leftArrow = GameView.loadImage(65538);
      rightArrow = GameView.loadImage(65539);
      marginRight = leftArrow.getWidth() + rightArrow.getWidth() + 10;
    }

    // Replaces the unfiltered array assigned above with the compacted labels, so labels[idx]
    // matches levelMenus[idx].
    labels = new String[itemCount];
    levelMenus = new ListMenu[itemCount];
    int idx = 0;
    for (int i = 0; i < sourceLabels.length; i++) {
      if (sourceLabels[i] != null)
      {
        labels[idx] = sourceLabels[i];
        String title = null;
        if (leftTexts2[i] != null)
          title = leftTexts2[i];
        String item = null;
        if (rightTexts2[i] != null)
          item = new StringBuffer().append(rightTexts2[i]).append(GameView.getPromptText(2)).toString();
        ListMenu lm = new ListMenu();
        lm.initialize(1, 2, 0);
        lm.setTitle(title, leftImages[i], 1);
        lm.setItem(0, 1, item, rightImages[i] == null ? null : new Image[] { rightImages[i] }, 0);
        lm.setKeyCode(34, 0);
        lm.setKeyCode(5, 1);

        lm.layout(GameView.getScreenWidth() - marginRight, GameView.getScreenHeight());
        levelMenus[idx] = lm;
        idx++;
      }
    }

    String title = GameView.loadString(45);

    optionsMenu = new ListMenu();
    optionsMenu.initialize(1, 1, 0);
    optionsMenu.setTitle(title, null, 1);
    optionsMenu.setItem(0, 1, GameView.loadString(106), null, 0);
    optionsMenu.setKeyCode(1, 0);
    optionsMenu.layout(GameView.getScreenWidth(), GameView.getScreenHeight());

    helpMenu = new ListMenu();
    helpMenu.initialize(1, 1, 0);
    helpMenu.setTitle(title, null, 1);
    helpMenu.setItem(0, 1, GameView.loadString(107), null, 0);
    helpMenu.setKeyCode(1, 0);
    helpMenu.layout(GameView.getScreenWidth(), GameView.getScreenHeight());
  }
}
