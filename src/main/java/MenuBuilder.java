/*
 * Builds one single-item ListMenu page per non-null link, plus separate options and help menus,
 * and keeps them all in static fields. run is meant for its own thread: it asks the platform to
 * open link and sets page to -1 if that request is refused.
 */
import javax.microedition.lcdui.Image;

public final class MenuBuilder
  implements Runnable
{
  static ListMenu menu;
  /**
   * Parallel to links after buildMenus: pages[i] is the page for links[i].
   */
  static ListMenu[] pages;
  static String link;
  static int shownPage;
  static int page;
  static int returnPage;
  public static int arrowTime;
  static String[] links;
  static ListMenu helpMenu;
  static ListMenu optionsMenu;
  static Image leftArrow;
  static Image rightArrow;
  static int linkKey;
  static int[][] layoutTable;
  /**
   * Number of non-null links, and therefore of pages.
   */
  static int pageCount;

  /**
   * Runs on a separate thread; page -1 tells the polling code the request failed.
   */
  public final void run()
  {
    if (!AppControl.platformRequest(link)) {
      page = -1;
    }
  }

  /**
   * The five arrays are parallel and indexed by source position; allLinks may contain nulls, which
   * are dropped. titleIds must be at least as long as allLinks.
   */
  public static void buildMenus(int[] titleIds, int[] titleImageIds, int[] rightTextIds, int[] rightImageIds, String[] allLinks, int linkKeyCode, int backKeyCode)
  {
    int n = titleIds.length;
    String[] titles = new String[n];
    Image[] titleImages = new Image[n];
    String[] rightTexts = new String[n];
    Image[] rightImages = new Image[n];

    // Loads title and image resources for every index, including those whose link is null.
    for (int i = 0; i < n; i++) {
      titles[i] = GameView.loadString(titleIds[i]);
      titleImages[i] = GameView.loadImage(titleImageIds[i]);
      rightTexts[i] = GameView.loadString(rightTextIds[i]);
      rightImages[i] = GameView.loadImage(rightImageIds[i]);
    }
    links = allLinks;

    pageCount = 0;
    for (int i = 0; i < allLinks.length; i++) {
      if (allLinks[i] != null) {
        pageCount++;
      }
    }

    linkKey = 34;
    int arrowsWidth = 0;
    // Arrows load only when there is more than one page; their widths plus 10 pixels are taken
    // from each page's layout width.
    if (pageCount > 1) {
      leftArrow = GameView.loadImage(65538);
      rightArrow = GameView.loadImage(65539);
      arrowsWidth = leftArrow.getWidth() + rightArrow.getWidth() + 10;
    }

    // Replaces the unfiltered array assigned above with the compacted links, so links[idx]
    // matches pages[idx].
    links = new String[pageCount];
    pages = new ListMenu[pageCount];
    int idx = 0;
    for (int i = 0; i < allLinks.length; i++) {
      if (allLinks[i] != null)
      {
        links[idx] = allLinks[i];
        String title = null;
        if (titles[i] != null)
          title = titles[i];
        String item = null;
        if (rightTexts[i] != null)
          item = new StringBuffer().append(rightTexts[i]).append(GameView.getPromptText(2)).toString();
        ListMenu lm = new ListMenu();
        lm.initialize(1, 2, 0);
        lm.setTitle(title, titleImages[i], 1);
        lm.setItem(0, 1, item, rightImages[i] == null ? null : new Image[] { rightImages[i] }, 0);
        lm.setKeyCode(34, 0);
        lm.setKeyCode(5, 1);

        lm.layout(GameView.getScreenWidth() - arrowsWidth, GameView.getScreenHeight());
        pages[idx] = lm;
        idx++;
      }
    }

    // The options and help menus share title string 45 and differ only in their item text.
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
