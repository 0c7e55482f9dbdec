/*
 * Implements a list menu drawn on an MIDP Graphics context. Items are registered by slot index
 * with a type, a label, images or sprites and an integer value. layoutContent wraps labels and
 * measures icons into a four-ints-per-item table of x, y, width and height, and decides whether
 * space is reserved for scroll arrows. tick advances timers, scrolling and sprite animations and
 * hands back at most one queued event. onKey moves the selection, cycles options or queues that
 * event, and paintAt draws title, background, rows and arrows from the layout table. The static
 * font bundles and arrow sprites must be set before initialize, and items before layout, because a
 * real layout turns labels into wrapped lines; the arrows, highlightGroup, blinkCounter and the
 * wrap-font scratch fields are static and shared by every instance.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListMenu
{
	
	/**
	 * Static, so it is shared by all menus and reset to -1 by every initialize; while it is 0, 1
	 * or 2, drawItemText fills a band behind orientation-1 lines starting with "A.", "B." or "C."
	 * respectively.
	 */
	private static int highlightGroup;
	
	/**
	 * Set by selectItem so that the next showSoftKeys keeps the selectedLineTimer value just
	 * chosen instead of zeroing it; showSoftKeys clears it again.
	 */
	private boolean pendingReset;
	/**
	 * Shared by all menus; reset, tick and paintAt call them without a null check, so
	 * setScrollSprites must run before any of those.
	 */
	private static Sprite upArrow, downArrow;
	/**
	 * Tallest frame over all sets of each arrow sprite plus 2 pixels; layoutContent reserves this
	 * much above and below the content when arrows are shown.
	 */
	private static int upArrowSpan, downArrowSpan;
	
	/**
	 * 0 means no continuous scroll, 1 moves content down (offset grows) and 2 moves it up; only
	 * onKey in orientation 1 sets a nonzero value.
	 */
	private int scrollDirection;
	
	/**
	 * Pixels the content is shifted up inside the viewport; tick clamps it to the range 0 to
	 * contentHeight - viewportHeight.
	 */
	private int scrollOffset;
	
	/**
	 * Milliseconds of scrolling not yet turned into whole pixels, carried between ticks so slow
	 * frame rates do not lose movement.
	 */
	private int scrollRemainder;
	
	/**
	 * Bottom edge (y + height) of the last item in itemLayout, i.e. the total scrollable height.
	 */
	private int contentHeight;
	
	/**
	 * Arrow centre points relative to the paint origin, computed only on the layout pass that
	 * reserves arrow space.
	 */
	private int arrowX, upArrowY, downArrowY;
	
	/**
	 * 0 right after a scroll key press, 1 once tick has moved at least once, 2 when the key was
	 * released before that first tick so tick moves once and then stops.
	 */
	private int scrollPhase;
	/**
	 * Scratch pair for tickAnimation: callers load a timer and index into them, call it, then
	 * store them back, so the title and the selected item can share one routine.
	 */
	private int animCounter;
	private int animIndex;
	
	/**
	 * Static font bundles (three-slot arrays as built by setFont) copied into each menu by
	 * initialize.
	 */
	private static Object[] defaultTitleFonts;
	private static Object[] defaultItemFonts;
	private static Object[] defaultTextFonts;
	/**
	 * Per-instance bundles; each height field holds measureHeight of its bundle, i.e. font height
	 * plus 2 when outlined.
	 */
	private Object[] titleFonts;
	private int titleFontHeight;
	private Object[] itemFonts;
	private int itemFontHeight;
	private Object[] textFonts;
	private int textFontHeight;
	
	/**
	 * Static inputs to wrapLines, set right before each call and nulled by wrapLines when it
	 * returns.
	 */
	private static Font wrapFont;
	private static Object[] wrapFonts;
	

	/**
	 * Last value passed to setStyle; a value outside 1 to 5 changes no flags but still updates the
	 * margins and this field.
	 */
	private int style;
	private boolean drawBackground;
	private boolean padded;
	private boolean titleBottom;
	private boolean drawTitleBar;
	/**
	 * Gradient endpoints for the body background, top colour first, as passed to fillGradient.
	 */
	private int bgColor, borderColor;
	/**
	 * Gradient endpoints for the title bar when drawTitleBar is set.
	 */
	private int highlightStart, highlightEnd;
	private int selectColor;
	/**
	 * When true, a real layout also reserves arrow space for content that fits, provided at least
	 * three rows fit into the arrow viewport.
	 */
	private boolean scrollable;

	/**
	 * 1 pixel each for padded styles, otherwise 4 horizontally and 6 vertically, around the item
	 * area.
	 */
	private int marginX, marginY;

	/**
	 * Screen-space band used for a bottom title (x 0, y titleY, width titleWidth) and as the lower
	 * bound for content: nothing goes below titleY + layoutHeight - bottomReserve.
	 */
	private int titleY;
	private int titleWidth;
	private int layoutHeight;
	private int bottomReserve;

	/**
	 * 0 lays items out as uniform rows that show one text line at a time; 1 lays out multi-line
	 * text on a grid of itemFontHeight + 3 pixels that scrolls continuously.
	 */
	private int orientation;
	private int originX, originY;
	/**
	 * Size left after removing the 4-pixel padding on each side in padded styles.
	 */
	private int innerWidth, innerHeight;

	private int itemCount;

	
	/**
	 * Bit 1 centres the title horizontally; initialize copies the item align flags into it.
	 */
	private int titleAlign;
	
	/**
	 * Milliseconds left before the title shows its next wrapped line; titleLineIndex is the line
	 * shown.
	 */
	private int titleLineTimer;
	
	private int titleLineIndex;
	/**
	 * Horizontal shift of the title block when centred.
	 */
	private int titleOffsetX;
	private int titleHeight;
	/**
	 * Measured width of the widest title line plus 6, capped to the space beside the icon.
	 */
	private int subtitleWidth;
	/**
	 * Icon or sprite width plus 6, or 0 when the title has neither.
	 */
	private int titleIconWidth;

	/**
	 * Left edge of the item area inside the menu, equal to marginX.
	 */
	private int contentInsetX;
	
	/**
	 * Top of the item area: title height or margin, plus arrow space and the orientation-1 inset
	 * when those apply.
	 */
	private int contentInsetY;
	
	private int contentWidth;
	
	/**
	 * Height available for items; in orientation 1 after a real layout it is a whole multiple of
	 * the line pitch.
	 */
	private int viewportHeight;
	/**
	 * Bit 1 centres items horizontally, bit 2 centres the whole content vertically when it is
	 * shorter than the viewport.
	 */
	private int alignFlags;
	/**
	 * -1 when nothing is selectable.
	 */
	private int selectedIndex;
	/**
	 * Rows of rowHeight that fit into the viewport; computed only for orientation 0.
	 */
	private int visibleRows;
	private int rowHeight;
	/**
	 * Which wrapped line of the selected item is shown, and milliseconds until the next one, in
	 * orientation 0.
	 */
	private int selectedLineTimer, selectedLineIndex;
	/**
	 * Item whose image and text blink; -1 disables blinking.
	 */
	private int drawHighlightIndex = -1;
	/**
	 * Static blink clock in milliseconds, advanced by tick only while drawHighlightIndex names an
	 * existing item.
	 */
	private static int blinkCounter;
	/**
	 * Millisecond clock wrapping at 2000 that drives the colour pulse of the selected row.
	 */
	private int timer;
	/**
	 * Event returned by tick: [0] is the type and [1] the payload, the selected item's value for
	 * type 1 or a key code for type 0. The same array object is returned each time.
	 */
	private final int[] pendingEvent = new int[2];
	/**
	 * Slot 0 is handled like the fire action and drives the first soft key, slot 1 yields a type-0
	 * event; -1 means no key.
	 */
	private final int[] keyCodes = new int[2];

	private boolean hasTitle;
	private String[] titleLines;
	private String title;
	private Image titleIcon;
	private Sprite titleSprite;
	/**
	 * -1 marks an empty slot; types 0, 3, 4, 5 and 7 are selectable, 4 and 5 cycle options, and 5
	 * also draws an option column.
	 */
	private int[] itemTypes;
	/**
	 * itemLayout holds x, y, width and height at indices i*4 to i*4+3; itemLineCounts is the
	 * number of text lines the icon sits beside in orientation 1.
	 */
	private int[] itemLayout, itemLineCounts;
	/**
	 * itemTextWidths is the text box width including 6 pixels of padding, itemLeftX the icon
	 * column width.
	 */
	private int[] itemTextWidths, itemLeftX;
	private Image[][] itemImages;
	private Sprite[] itemSprites;
	private String[] itemLabels;
	private String[][] itemWrappedLines;
	/**
	 * itemEnabled value 1 blocks actions and option changes for that item and hides soft key 0
	 * while it is selected; itemValues is the payload of type-1 events.
	 */
	private int[] itemEnabled, itemValues;
	/**
	 * Widths of the option text column and option icon column of type-5 items.
	 */
	private int[] itemTrailerWidths, itemIconWidths;
	/**
	 * Current and total option counts; these and the other option arrays are allocated lazily by
	 * setItemWithOptions.
	 */
	private int[] itemOptionIndex, itemOptionCount;
	private String[][] itemOptions;
	private Image[][] itemOptionImages;
	private Sprite[] itemOptionSprites;
	/**
	 * While set, onKey queues nothing new; tick clears it when it returns the event.
	 */
	private boolean eventPending;

	/**
	 * Static defaults picked up by every later initialize; each argument is a three-slot bundle as
	 * built by setFont.
	 */
	public static void setFontBundles(Object[] titleDefault, Object[] itemDefault, Object[] textDefault)
	{
		defaultTitleFonts = titleDefault;
		defaultItemFonts = itemDefault;
		defaultTextFonts = textDefault;
	}

	/**
	 * Measures the tallest frame over every set of each sprite, which leaves each sprite on its
	 * last set; reset selects set 0 again.
	 */
	public static void setScrollSprites(Sprite up, Sprite down)
	{
		upArrow = up;
		downArrow = down;
		
        {
            upArrowSpan = 0;
            for(int i = 0; i < up.getSetCount(); ++i)
            {
                up.select(i, -1, true);
                upArrowSpan = Math.max(upArrowSpan, up.getHeight() + 2);
            }
        }
        {
            downArrowSpan = 0;
            for(int i = 0; i < down.getSetCount(); ++i)
            {
                down.select(i, -1, true);
                downArrowSpan = Math.max(downArrowSpan, down.getHeight() + 2);
            }
        }
	}

	/**
	 * Starts a menu with itemCount empty slots: it clears selection and scrolling, loads the
	 * default fonts and style 3, and sizes the layout band to the screen. Item, title and layout
	 * calls must come after it.
	 */
	public final void initialize(int orientation, int itemCount, int align)
	{
		this.orientation = orientation;
		selectedIndex = -1;
		scrollDirection = 0;
		scrollOffset = 0;
		alignFlags = align;
		scrollRemainder = 0;
		// highlightGroup is static, so initializing any menu turns group highlighting off for all
		// of them.
		highlightGroup = -1;
		titleAlign = align;

		itemTypes = new int[itemCount];
		for(int i = 0; i < itemCount; i++)
			itemTypes[i] = -1;

		itemLabels = new String[itemCount];
		itemWrappedLines = new String[itemCount][];
		itemValues = new int[itemCount];
		itemEnabled = new int[itemCount];
		itemImages = new Image[itemCount][];
		itemSprites = new Sprite[itemCount];
		this.itemCount = itemCount;
		hasTitle = false;
		// Both soft keys start unassigned until setKeyCode.
		keyCodes[0] = -1;
		keyCodes[1] = -1;
		// Null defaults are skipped by setFonts, so the bundles from a previous initialize stay.
		setFonts(defaultTitleFonts, defaultItemFonts, defaultTextFonts);
		setStyle(3);
		titleWidth = GameView.getScreenWidth();
		layoutHeight = GameView.getScreenHeight();
		bottomReserve = GameView.getLineHeight();
	}

	/**
	 * slot must be 0 or 1.
	 */
	public final void setKeyCode(int keyCode, int slot)
	{
		keyCodes[slot] = keyCode;
	}

	/**
	 * Styles 4 and 5 are padded (an 8-pixel frame per axis) and do not reserve arrows for content
	 * that fits; style 2 keeps the colours of the previous style.
	 */
	public final void setStyle(int style)
	{
		switch(style)
		{
		case 1:
			drawBackground = true;
			bgColor = 16777215;
			borderColor = 16777215;
			titleBottom = false;
			drawTitleBar = false;
			selectColor = 9486550;
			padded = false;
			scrollable = true;
			break;

		case 2:
			drawBackground = false;
			titleBottom = true;
			selectColor = 16776960;
			padded = false;
			scrollable = true;
			break;

		case 3:
			drawBackground = true;
			bgColor = 5050889;
			borderColor = 6427914;
			titleBottom = false;
			drawTitleBar = false;
			highlightStart = 13421823;
			highlightEnd = 10066431;
			selectColor = 16776960;
			padded = false;
			scrollable = true;
			break;

		case 4:
			drawBackground = true;
			bgColor = 5050889;
			borderColor = 6427914;
			titleBottom = true;
			drawTitleBar = true;
			highlightStart = 13421823;
			highlightEnd = 10066431;
			selectColor = 16776960;
			padded = true;
			scrollable = false;
			break;
		
		case 5:
			drawBackground = true;
			bgColor = 5050889;
			borderColor = 6427914;
			titleBottom = false;
			drawTitleBar = true;
			selectColor = 16776960;
			padded = true;
			scrollable = false;
			break;
		}

		// Margins are recomputed on every call, including unknown style numbers.
		if(padded)
		{
			marginX = marginY = 1;
		}
		else
		{
			marginX = 4;
			marginY = 6;
		}
		this.style = style;
	}

	public final int getStyle()
	{
		return style;
	}

	/**
	 * Takes effect at the next layout; a null text and null icon turn the title off.
	 */
	public final void setTitle(String text, Image icon, int align)
	{
		hasTitle = (text != null || icon != null);
		this.title = text;
		titleIcon = icon;
		titleAlign = align;
	}

	/**
	 * setTitle clears the icon and recomputes hasTitle from the text alone, so the sprite is then
	 * ORed in.
	 */
	public final void setTitleSprite(String text, Sprite sprite, int align)
	{
		setTitle(text, null, align);
		hasTitle = hasTitle | sprite != null;
		titleSprite = sprite;
	}

	/**
	 * An occupied slot is cleared first, which disposes its sprites and may move the selection. In
	 * orientation 0 images is indexed by draw state 0 to 3; orientation 1 uses only entry 0.
	 */
	public final void setItem(int index, int type, String label, Image[] images, int value)
	{
		if(itemTypes[index] != -1)
			clearItem(index);
		itemTypes[index] = type;
		itemValues[index] = value;
		itemImages[index] = images;
		itemLabels[index] = label;
	}

	public final void setItemSprite(int index, int type, String label, Sprite sprite, int value)
	{
		setItem(index, type, label, null, value);
		itemSprites[index] = sprite;
	}

	/**
	 * Builds a type-5 item whose option count is the larger of the option text and option image
	 * array lengths; the current option restarts at 0. The option arrays are sized by itemCount on
	 * first use.
	 */
	public final void setItemWithOptions(int index, String label, Image[] images, String[] options, Image[] optionImages, int value)
	{
		setItem(index, 5, label, images, value);

		if(itemOptionIndex == null)
		{
			itemOptionIndex = new int[itemCount];
			itemOptionCount = new int[itemCount];
		}
		itemOptionIndex[index] = 0;
		itemOptionCount[index] = options != null ? options.length : 0;

		if(itemOptions == null)
			itemOptions = new String[itemCount][];
		itemOptions[index] = options;

		itemOptionCount[index] = Math.max(itemOptionCount[index], optionImages != null ? optionImages.length : 0);

		if(itemOptionImages == null)
			itemOptionImages = new Image[itemCount][];
		itemOptionImages[index] = optionImages;

		if(itemOptionSprites == null)
			itemOptionSprites = new Sprite[itemCount];
	}

	/**
	 * The count grows to the number of sets in optionSprite, since drawRow selects the set
	 * matching the current option index.
	 */
	public final void setItemWithOptionSprites(int index, String label, Sprite sprite, String[] options, Sprite optionSprite, int value)
	{
		setItemWithOptions(index, label, null, options, null, value);
		itemOptionCount[index] = Math.max(itemOptionCount[index], optionSprite != null ? optionSprite.getSetCount() : 0);
		itemSprites[index] = sprite;
		itemOptionSprites[index] = optionSprite;
	}

	/**
	 * If the cleared slot was selected, selection moves to the next selectable item after it, or
	 * when that wraps to a lower index, to the previous one. Example: items 0 to 3 selectable,
	 * clearing 3: next wraps to 0, which is below 3, so prevSelectable(3) gives 2.
	 */
	private void clearItem(int index)
	{
		if(itemTypes[index] != -1 && selectedIndex == index)
		{
			selectedIndex = nextSelectable(index);
			if(selectedIndex < index)
				selectedIndex = prevSelectable(index);
		}

		if(itemImages != null)
			itemImages[index] = null;
		if(itemOptionImages != null)
			itemOptionImages[index] = null;

		if(itemSprites != null && itemSprites[index] != null)
		{
			itemSprites[index].dispose();
			itemSprites[index] = null;
		}

		if(itemOptionSprites != null && itemOptionSprites[index] != null)
		{
			itemOptionSprites[index].dispose();
			itemOptionSprites[index] = null;
		}
		itemLabels[index] = null;
		itemWrappedLines[index] = null;
		itemTypes[index] = -1;

		if(itemOptions != null)
			itemOptions[index] = null;
	}

	/**
	 * Unlike initialize, this fixes the bottom reserve at 30 pixels.
	 */
	public final void setLayout(int titleY, int titleWidth, int layoutHeight)
	{
		this.titleY = titleY;
		this.titleWidth = titleWidth;
		this.layoutHeight = layoutHeight;
		bottomReserve = 30;
	}

	/**
	 * A null argument keeps the bundle already in place.
	 */
	public final void setFonts(Object[] titleFonts, Object[] itemFonts, Object[] textFonts)
	{
		if(titleFonts != null)
		{
			this.titleFonts = titleFonts;
			titleFontHeight = measureHeight(titleFonts);
		}
		if(itemFonts != null)
		{
			this.itemFonts = itemFonts;
			itemFontHeight = measureHeight(itemFonts);
		}
		if(textFonts != null)
		{
			this.textFonts = textFonts;
			textFontHeight = measureHeight(textFonts);
		}
	}

	/**
	 * Runs a dry-run layout, which keeps labels, then takes the widest of the title (only when it
	 * sits inside the box) and the items. innerWidth - (contentWidth - widest) equals widest +
	 * 2*marginX. Example: maxWidth 176, marginX 4, widest item 100 gives 176 - (168 - 100) = 108,
	 * plus 8 when padded.
	 */
	public final int preferredWidth(int maxWidth)
	{
		layoutContent(maxWidth, Integer.MAX_VALUE, true);
		int contentMaxWidth = 0;
		if(!titleBottom)
			contentMaxWidth = Math.max(0, subtitleWidth + titleIconWidth);

		int contentBaseWidth = 0;
        {
            for(int i = 0; i < itemCount; ++i)
                contentBaseWidth = Math.max(contentBaseWidth, itemLayout[2 + (i << 2)]);
        }

		int totalWidth = Math.max(contentMaxWidth, innerWidth - (contentWidth - contentBaseWidth));
		if(padded)
			totalWidth += 8;
		return totalWidth;
	}

	/**
	 * Clamps the content to the viewport, rounds down to whole rows, then adds back the title,
	 * margins and arrow space. Example: viewport 120, content 200, rowHeight 22 gives 110; with
	 * innerHeight 160 the result is 160 - (120 - 110) = 150.
	 */
	public final int preferredHeight(int width, int maxHeight)
	{
		layoutContent(width, maxHeight, true);
		int height = Math.min(viewportHeight, contentHeight);
		if(orientation == 1)
		{
			int rowH = itemFontHeight + 3;
			height = height / rowH * rowH;
		}
		else if(orientation == 0)
		{
			int rowH = rowHeight;
			height = height / rowH * rowH;
		}

		height = innerHeight - (viewportHeight - height);
		if(padded)
			height += 8;
		return height;
	}

	public final int getContentHeight()
	{
		return contentHeight;
	}

	/**
	 * Real layout: wraps and then drops labels and title text, and fixes the selection and scroll
	 * position.
	 */
	public final void layout(int width, int height)
	{
		layoutContent(width, height, false);
	}

	/**
	 * Measures title and items, fills itemLayout, then decides on arrow space in a two-pass loop;
	 * dryRun skips every step that consumes labels or changes selection, so preferredWidth and
	 * preferredHeight can call it repeatedly.
	 */
	private void layoutContent(int width, int height, boolean dryRun)
	{
		// Restarts the selected-row colour pulse.
		timer = 0;

		if(padded)
		{
			width -= 8;
			height -= 8;
		}

		innerWidth = width;
		innerHeight = height;
		contentInsetX = marginX;
		contentWidth = width - (marginX << 1);

		if(hasTitle)
		{
			int titleIconW = 0, iconHeight = 0;
			if(titleIcon != null)
			{
				titleIconW = 6 + titleIcon.getWidth();
				iconHeight = titleIcon.getHeight();
			}
			if(titleSprite != null)
			{
				titleIconW = 6 + titleSprite.getWidth();
				iconHeight = titleSprite.getHeight();
			}
			titleIconWidth = titleIconW;
			titleHeight = Math.max(titleFontHeight, iconHeight) + 6;
			int areaX = titleIconW;
			int areaW;
			if(titleBottom)
				areaW = titleWidth;
			else
				areaW = innerWidth;
			// Text width left after the 6-pixel gap and the icon column.
			int titleTextW = areaW - 6 - titleIconW;
			boolean hasSubtitle = false;
			if(title != null)
				titleLines = wrapTextWithFonts(title, titleFonts, titleTextW);
			int subtitleWidth = 0;
			if(titleLines != null)
			{
                {
                    for(int i = 0; i < titleLines.length; ++i)
                    {
                        String titleLine = titleLines[i];
                        subtitleWidth = Math.max(subtitleWidth, measureWidth(titleFonts, titleLine));
                    } 
                }
				hasSubtitle = true;
				// After a real layout the title text is dropped and later layouts reuse
				// titleLines, so a new title needs setTitle again.
				if(!dryRun)
					title = null;
			}
			if(hasSubtitle)
			{
				this.subtitleWidth = Math.min(subtitleWidth, areaW - areaX - 6);
				this.subtitleWidth += 6;
				areaX += this.subtitleWidth;
			}
			else
			{
				this.subtitleWidth = 0;
			}
			titleOffsetX = 0;
			// Centres the icon-plus-text block: with areaW 176, icon 22 and text 106, areaX is 128
			// and the shift is (176 - 128) / 2 = 24.
			if((titleAlign & 1) != 0)
				titleOffsetX = areaW - areaX >> 1;
		}
		else
		{
			titleHeight = 0;
		}

		// Top offset of the items: the title height (plus marginY when the title is drawn in the
		// bottom band) or just marginY.
		int msgHeight;
		if(hasTitle)
		{
			msgHeight = titleHeight;
			if(titleBottom)
				msgHeight += marginY;
		}
		else
		{
			msgHeight = marginY;
		}
		contentInsetY = msgHeight;

		// limitY is the lowest screen y allowed for content; the viewport is whichever is smaller,
		// the box bottom or this limit, measured from the content top.
		int limitY = titleY + layoutHeight - bottomReserve;
		int regionBottom = originY + innerHeight;
		int contentViewport = Math.min(regionBottom - contentInsetY - marginY, limitY - contentInsetY);
		// Same bound but leaving room for both arrows, used when arrows are shown.
		int arrowViewport = Math.min(regionBottom - marginY - downArrowSpan, limitY) - contentInsetY - upArrowSpan;
		int sliceMaxW = 0, sliceMaxH = 0;
		boolean hasExtraLine = false;

		// Orientation 0 uses one slot size for every row: the largest frame of any item image or
		// sprite set, plus 6, and option icons count toward the height.
		if(orientation == 0)
		{
            for(int i = 0; i < itemCount; ++i)
			{
				Image[] images;
				if((images = itemImages[i]) != null)
				{
                    {
                        for(int j = 0; j < images.length; ++j)
                        {
                            Image tinyImage = images[j];
                            if(tinyImage != null)
                            {
                                sliceMaxW = Math.max(sliceMaxW, tinyImage.getWidth() + 6);
                                sliceMaxH = Math.max(sliceMaxH, tinyImage.getHeight() + 6);
                            }
                        }
                    }
				}

				Sprite miniSprite;
				if((miniSprite = itemSprites[i]) != null)
                {
                    {
                        for(int j = 0; j < miniSprite.getSetCount(); ++j)
                        {
                            miniSprite.select(j, -1, true);
                            sliceMaxW = Math.max(sliceMaxW, miniSprite.getWidth() + 6);
                            sliceMaxH = Math.max(sliceMaxH, miniSprite.getHeight() + 6);
                        }
                    }
				}
				// Any type-4 or type-5 item makes the option column width arrays necessary.
				hasExtraLine |= (itemTypes[i] == 4 || itemTypes[i] == 5);

				if(itemTypes[i] == 5)
				{
					Image[] optionImages;
					if((optionImages = itemOptionImages[i]) != null)
					{
                        {
                            for(int j = 0; j < optionImages.length; ++j)
                            {
                                Image tinyImage = optionImages[j];
                                if(tinyImage != null)
                                    sliceMaxH = Math.max(sliceMaxH, tinyImage.getHeight() + 6);
                            } 
                        }
					}

					Sprite optionSprite;
					if((optionSprite = itemOptionSprites[i]) != null)
                    {
                        {
                            for(int j = 0; j < optionSprite.getSetCount(); ++j)
                            {
                                optionSprite.select(j, -1, true);
                                sliceMaxH = Math.max(sliceMaxH, optionSprite.getHeight() + 6);
                            }
                        }
					}
				}
            }
		}

		itemLayout = new int[itemCount << 2];
		itemLeftX = new int[itemCount];
		itemTextWidths = new int[itemCount];
		if(orientation == 1)
			itemLineCounts = new int[itemCount];
		if(hasExtraLine)
		{
			itemIconWidths = new int[itemCount];
			itemTrailerWidths = new int[itemCount];
		}
		// Orientation 0 rows are at least one text line plus 6; orientation 1 uses the line pitch.
		if(orientation == 0)
			rowHeight = Math.max(sliceMaxH, textFontHeight + 6);
		else
			rowHeight = itemFontHeight + 3;

        {
            // For each item, accumulates occupied width from the icon column, option columns and
            // text box, and takes the height from icon or text.
            for(int i = 0; i < itemCount; ++i)
            {
                int itemW = 0, itemH = 0;
                if(orientation == 0)
                {
                    itemW = sliceMaxW;
                    itemH = sliceMaxH;
                }
                else
                {
                    // Orientation 1 measures image 0 or the sprite's current frame; a sprite
                    // overrides an image.
                    if(itemImages[i] != null)
                    {
                        itemW = 6 + itemImages[i][0].getWidth();
                        itemH = itemImages[i][0].getHeight();
                    }

                    if(itemSprites[i] != null)
                    {
                        itemW = 6 + itemSprites[i].getWidth();
                        itemH = itemSprites[i].getHeight();
                    }
                }
                itemLeftX[i] = itemW;
                int occupiedWidth = 0;
                // Option column widths: widest option icon plus 6 and widest option text plus 6,
                // the latter only when option texts exist.
                if(itemTypes[i] == 5)
                {
                    int indentMax = 0;
                    Image[] tinyImages;
                    if((tinyImages = itemOptionImages[i]) != null)
                    {
                        for(int j = 0; j < tinyImages.length; ++j)
                        {
                            Image tinyImage = tinyImages[j];
                            if(tinyImage != null)
                                indentMax = Math.max(indentMax, 6 + tinyImage.getWidth());
                        }
                    }

                    Sprite miniSprite;
                    if((miniSprite = itemOptionSprites[i]) != null)
                    {
                        for(int j = 0; j < miniSprite.getSetCount(); ++j)
                        {
                            miniSprite.select(j, -1, true);
                            indentMax = Math.max(indentMax, 6 + miniSprite.getWidth());
                        }
                    }
                    itemIconWidths[i] = indentMax;
                    int commentMax = 0;
                    if(itemOptions[i] != null)
                    {
                        for(int j = 0; j < itemOptions[i].length; ++j)
                        {
                            String option;
                            if((option = itemOptions[i][j]) != null)
                                commentMax = Math.max(commentMax, measureWidth(textFonts, option));
                        }
                        commentMax += 6;
                    }
                    itemTrailerWidths[i] = commentMax;
                    occupiedWidth += indentMax + commentMax;
                }
                int vLineIndentFactor = 0;
                int vLineNumber = 0;

                // The icon sits beside the first lines of text; the count is the icon height
                // rounded up to whole lines. Example: icon 30 high, line pitch 15: (29 / 15) + 1 =
                // 2 lines.
                if(orientation == 1)
                {
                    if(itemImages[i] != null)
                    {
                        vLineIndentFactor = 6 + itemImages[i][0].getWidth();
                        int iconHeight = itemImages[i][0].getHeight();
                        vLineNumber = (iconHeight - 1) / (itemFontHeight + 3) + 1;
                    }

                    if(itemSprites[i] != null)
                    {
                        vLineIndentFactor = 6 + itemSprites[i].getWidth();
                        int iconHeight = itemSprites[i].getHeight();
                        vLineNumber = (iconHeight - 1) / (itemFontHeight + 3) + 1;
                    }
                    itemLineCounts[i] = vLineNumber;
                }
                if(orientation == 0)
                    occupiedWidth += itemW;
                String[] hLines = itemWrappedLines[i];
                String label;
                if((label = itemLabels[i]) != null)
                {
                    int textSpaceWidth = contentWidth - 6 - occupiedWidth;

                    // wrapLines reads its font bundle from this static field.
                    wrapFonts = orientation == 0 ? textFonts : itemFonts;
                    // The first vLineNumber lines are wrapped narrower by the icon width so they
                    // fit beside it.
                    hLines = wrapLines(label, textSpaceWidth, vLineIndentFactor, vLineNumber, true);
                }

                if(hLines != null)
                {
                    int maxTextWidth = 0;
                    for(int j = 0; j < hLines.length; ++j)
                    {
                        String hLine = hLines[j];
                        int textWidth;
                        if(orientation == 0)
                            textWidth = measureWidth(textFonts, hLine);
                        else
                            textWidth = measureWidth(itemFonts, hLine);
                        if(j < vLineNumber)
                            textWidth += vLineIndentFactor;
                        maxTextWidth = Math.max(maxTextWidth, textWidth);
                    }

                    // Text width is capped to the space left after icon and option columns.
                    int boxWidth = Math.min(maxTextWidth, contentWidth - occupiedWidth - 6);
                    itemTextWidths[i] = 6 + boxWidth;
                    occupiedWidth += itemTextWidths[i];
                    int textHeightTotal;
                    // Orientation 0 shows a single line at a time, so the height is one line;
                    // orientation 1 stacks every wrapped line at the line pitch.
                    if(orientation == 0)
                        textHeightTotal = 6 + textFontHeight;
                    else
                        textHeightTotal = itemFontHeight * hLines.length + 3 * hLines.length;
                    itemH = Math.max(itemH, textHeightTotal);
                    // Only a real layout drops the label; later layouts fall back to the wrapped
                    // lines kept from before.
                    if(!dryRun)
                        itemLabels[i] = null;
                    itemWrappedLines[i] = hLines;
                }
                else if(itemImages[i] == null && itemSprites[i] == null)
                {
                    itemH = 0;
                }

                if(orientation == 1 && hLines == null)
                    occupiedWidth += itemW;
                // On a real layout option items span the full content width so drawRow puts their
                // option column at the right edge.
                if(!dryRun && (itemTypes[i] == 5 || itemTypes[i] == 4))
                    occupiedWidth = contentWidth;
                // Every non-empty row in orientation 0 has the same height.
                if(orientation == 0 && itemH > 0)
                    itemH = rowHeight;
                itemLayout[2 + (i << 2)] = occupiedWidth;
                itemLayout[3 + (i << 2)] = itemH;
            } 
        }

		// With bit 1 set, x = (contentWidth - width) / 2; otherwise x keeps the 0 of the new
		// array.
		for(int i = 0; i < itemCount; ++i)
			if((alignFlags & 1) != 0)
				itemLayout[i << 2] = contentWidth - itemLayout[2 + (i << 2)] >> 1;

		int regionY;
		boolean scrollHint = false;
		// The first pass assumes no arrows. If content overflows, or a scrollable menu has room
		// for three rows, it runs once more with arrow space reserved; the second pass always ends
		// the loop.
		do
		{
			if(scrollHint)
			{
				contentInsetY = msgHeight + upArrowSpan;
				regionY = arrowViewport;
				arrowX = innerWidth >> 1;
				// Arrow centres sit in the middle of the spans reserved above and below the
				// viewport.
				upArrowY = contentInsetY - upArrowSpan + (upArrowSpan >> 1);
				downArrowY = contentInsetY + regionY + (downArrowSpan >> 1);
			}
			else
			{
				regionY = contentViewport;
			}

			viewportHeight = regionY;
			// Orientation 1 keeps 3 pixels above and below the text; a real layout trims the
			// viewport to whole lines and splits the leftover above. Example: 100 - 6 = 94, pitch
			// 15: remainder 4, inset +2, viewport 90.
			if(orientation == 1)
			{
				contentInsetY += 3;
				viewportHeight -= 6;
				if(!dryRun)
				{
					int div = itemFontHeight + 3;
					int mod = viewportHeight % div;
					contentInsetY += mod >> 1;
					viewportHeight = viewportHeight / div * div;
				}
			}

			// Stacks items top to bottom; in orientation 1 the cursor is rounded up to the next
			// line boundary. Example: cursor 20, pitch 15 gives ((19 / 15) + 1) * 15 = 30.
			int layoutCursor = 0;
            {
                for(int i = 0; i < itemCount; ++i)
                {
                    itemLayout[1 + (i << 2)] = layoutCursor;
                    layoutCursor += itemLayout[3 + (i << 2)];
                    if(orientation == 1 && layoutCursor != 0)
                        layoutCursor = ((layoutCursor - 1) / (itemFontHeight + 3) + 1) * (itemFontHeight + 3);
                } 
            }

			// With zero items contentHeight keeps its previous value.
			if(itemCount > 0)
				contentHeight = itemLayout[1 + ((itemCount - 1) << 2)] + itemLayout[3 + ((itemCount - 1) << 2)];

			if(scrollHint)
			{
				scrollHint = false;
			}
			else if(contentHeight > viewportHeight)
			{
				scrollHint = true;
			}
			else if(!dryRun && scrollable)
			{
				if(orientation == 0 && arrowViewport / rowHeight >= 3)
				{
					scrollHint = true;
				}
				else if(orientation == 1 && arrowViewport / (itemFontHeight + 3) >= 3)
				{
					scrollHint = true;
				}
			}
		} while(scrollHint);

		if(dryRun)
			return;

		if(orientation == 0)
			visibleRows = viewportHeight / rowHeight;
		// Keeps the current selection when it is selectable, otherwise moves to the nearest
		// selectable item before it, wrapping; -1 ends up there only when nothing is selectable.
		if(selectedIndex == -1)
			selectedIndex = 0;
		selectedIndex = nextSelectable(selectedIndex);
		if(selectedIndex != -1)
			selectedIndex = prevSelectable(selectedIndex);
		// Scrolling restarts from the top, then selectItem scrolls the selection into view.
		scrollOffset = 0;
		if(selectedIndex != -1)
			selectItem(selectedIndex);
	}

	/**
	 * Lays out at the given size, then stores the origin that paint uses.
	 */
	public final void setPosition(int x, int y, int width, int height)
	{
		layoutContent(width, height, false);

		originX = x;
		originY = y;
	}

	/**
	 * Refreshes soft keys, stops scrolling, restarts the title line cycle and the blink clock, and
	 * puts both arrows back on set 0.
	 */
	public final void reset()
	{
		showSoftKeys();
		scrollDirection = 0;
		titleLineTimer = 0;
		blinkCounter = 0;
		upArrow.select(0, -1, true);
		downArrow.select(0, -1, true);
	}

	/**
	 * Advances every clock by dt milliseconds and returns the queued event once, otherwise null.
	 */
	public final int[] tick(int dt)
	{
		timer += dt;
		if(timer >= 2000)
			timer -= 2000;

		// Scrolls at one line per 300 ms; the unused milliseconds carry over. Example: pitch 15,
		// remainder 50: delta 50*15/300 = 2 pixels, remainder 50 - 2*300/15 = 10.
		if(scrollDirection != 0 && contentHeight > viewportHeight)
		{
			scrollRemainder += dt;
			int scrollRate = 300;
			int scrollDelta = scrollRemainder * (itemFontHeight + 3) / scrollRate;
			scrollRemainder -= scrollDelta * scrollRate / (itemFontHeight + 3);
			if(scrollDirection == 2)
				scrollOffset -= scrollDelta;
			else if(scrollDirection == 1)
				scrollOffset += scrollDelta;
			// A release that came before this first movement ends the scroll now.
			if(scrollPhase == 2)
				scrollDirection = 0;
			else
				scrollPhase = 1;
			scrollOffset = Math.max(scrollOffset, 0);
			scrollOffset = Math.min(scrollOffset, contentHeight - viewportHeight);
		}

		// Cycles through the title's wrapped lines every 2000 ms.
		if(hasTitle)
		{
			if(titleSprite != null)
				titleSprite.advance(dt);
			String[] lines = null;

			if(titleLines != null)
				lines = titleLines;

			if(lines != null)
			{
				animCounter = titleLineTimer;
				animIndex = titleLineIndex;
				tickAnimation(dt, lines.length);
				titleLineIndex = animIndex;
				titleLineTimer = animCounter;
			}
			else
			{
				titleLineTimer += dt;
			}
		}

        int i = 0;
        while(i < itemCount)
        {
            if(itemSprites[i] != null)
                itemSprites[i].advance(dt);
            if(itemOptionSprites != null && itemOptionSprites[i] != null)
            {
                itemOptionSprites[i].advance(dt);
            }
            // Only the selected item cycles its wrapped lines.
            if(i == selectedIndex && itemWrappedLines[i] != null)
            {
                animCounter = selectedLineTimer;
                animIndex = selectedLineIndex;
                tickAnimation(dt, itemWrappedLines[i].length);
                selectedLineIndex = animIndex;
                selectedLineTimer = animCounter;
            }
            if(i == drawHighlightIndex)
                blinkCounter += dt;
            i++;
        } 

		upArrow.advance(dt);
		downArrow.advance(dt);

		// Orientation 1 shows arrow set 2 while scrolling that way and set 0 otherwise;
		// orientation 0 returns an arrow to set 0 once the set-1 play started by onKey finishes.
		if(orientation == 1)
		{
			int newSeqNo;

			newSeqNo = scrollDirection == 2 ? 2 : 0;
			if(newSeqNo != upArrow.getSetIndex())
				upArrow.select(newSeqNo, -1, true);
			newSeqNo = scrollDirection == 1 ? 2 : 0;
			if(newSeqNo != downArrow.getSetIndex())
				downArrow.select(newSeqNo, -1, true);
		}
		else
		{
			if(upArrow.isFinished())
				upArrow.select(0, -1, true);
			if(downArrow.isFinished())
				downArrow.select(0, -1, true);
		}

		if(eventPending)
		{
			eventPending = false;
			return pendingEvent;
		}

		return null;
	}

	public final void paint(Graphics gc)
	{
		paintAt(gc, originX, originY);
	}

	/**
	 * Draws, in order, the title bar gradient, the body gradient, the padded frame, title icon and
	 * text, the visible rows and the arrows; the caller's clip is restored at the end.
	 */
	public final void paintAt(Graphics gc, int offsetX, int offsetY)
	{
		if(padded)
		{
			offsetX += 4;
			offsetY += 4;
		}

		int savedClipX = gc.getClipX();
		int savedClipY = gc.getClipY();
		int savedClipW = gc.getClipWidth();
		int savedClipH = gc.getClipHeight();

		int titleRectX = 0, titleRectY = 0, titleRectW = 0, titleRectH = 0;
		int bodyRectX = offsetX, bodyRectY = offsetY, bodyRectW = innerWidth, bodyRectH = innerHeight;

		if(hasTitle)
		{
			// A bottom title is drawn in the screen band from setLayout, not inside the box.
			if(titleBottom)
			{
				titleRectX = 0;
				titleRectY = titleY;
				titleRectW = titleWidth;
			}
			else
			{
				titleRectX = offsetX;
				titleRectY = offsetY;
				titleRectW = innerWidth;
			}
			titleRectH = titleHeight;
		}

		// The body gradient starts below the title bar.
		if(hasTitle && drawTitleBar)
		{
			gc.setClip(titleRectX, titleRectY, titleRectW, titleRectH);
			fillGradient(gc, titleRectX, titleRectY, titleRectW, titleRectH, highlightStart, highlightEnd, 2);
			gc.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
			bodyRectY += titleRectH;
			bodyRectH -= titleRectH;
		}

		if(drawBackground)
		{
			fillGradient(gc, bodyRectX, bodyRectY, bodyRectW, bodyRectH, bgColor, borderColor, 3);
		}

		// Grows the rectangle back over the 4-pixel padding, and over a top title bar, then draws
		// a frame of three lines in one colour with a bgColor line between.
		if(padded)
		{
			if(!titleBottom && drawTitleBar)
			{
				bodyRectY -= titleRectH;
				bodyRectH += titleRectH;
			}
			bodyRectX -= 4;
			bodyRectY -= 4;
			bodyRectW += 8;
			bodyRectH += 8;
			int clipX = gc.getClipX();
			int clipY = gc.getClipY();
			int clipW = gc.getClipWidth();
			int clipH = gc.getClipHeight();
			gc.setClip(bodyRectX, bodyRectY, bodyRectW, bodyRectH);

			gc.setColor(255);
			gc.drawRect(bodyRectX, bodyRectY, bodyRectW - 1, bodyRectH - 1);
			gc.drawRect(bodyRectX + 1, bodyRectY + 1, bodyRectW - 3, bodyRectH - 3);
			gc.drawRect(bodyRectX + 3, bodyRectY + 3, bodyRectW - 7, bodyRectH - 7);
			gc.setColor(bgColor);
			gc.drawRect(bodyRectX + 2, bodyRectY + 2, bodyRectW - 5, bodyRectH - 5);
			gc.setClip(clipX, clipY, clipW, clipH);
		}

		int currentY = offsetY;
		if(hasTitle)
		{
			int ix = titleRectX + titleOffsetX;
			gc.setClip(ix, titleRectY, titleRectW, titleHeight);
			drawItemImage(gc, -2, ix, titleRectY, titleIconWidth, titleRectH);
			drawItemText(gc, -2, ix + titleIconWidth, titleRectY, subtitleWidth, titleRectH);
			currentY += titleHeight;
		}

		
		gc.setClip(offsetX, currentY, innerWidth, innerHeight - titleHeight);

		
		// Vertical centring shifts everything by half the unused viewport height.
		if((alignFlags & 2) != 0 && contentHeight < viewportHeight)
			offsetY += viewportHeight - contentHeight >> 1;
		// Orientation 0 skips any row not wholly inside the viewport, so rows never show cut off.
		if(orientation == 0)
		{
            for(int i = 0; i < itemCount; ++i)
			{
				int ix = offsetX + contentInsetX + itemLayout[i << 2];
				int iy = itemLayout[1 + (i << 2)] - scrollOffset;
				int iw = itemLayout[2 + (i << 2)];
				int ih = itemLayout[3 + (i << 2)];

				if(iy < 0 || iy + ih > viewportHeight)
					continue; 

				int py = iy + (offsetY + contentInsetY);
				gc.setClip(offsetX + contentInsetX, offsetY + contentInsetY, contentWidth, viewportHeight);
				drawRow(gc, i, ix, py, iw, ih, offsetX);
            } 
		}
		else if(orientation == 1)
		{
            // Orientation 1 draws every item overlapping the viewport and lets the clip cut
            // partial lines.
            for(int i = 0; i < itemCount; ++i)
			{
				int ix = contentInsetX + itemLayout[i << 2];
				int iy = contentInsetY + itemLayout[1 + (i << 2)] - scrollOffset;
				int iw = itemLayout[2 + (i << 2)];
				int ih = itemLayout[3 + (i << 2)];

				if(iy + ih < contentInsetY || iy >= contentInsetY + viewportHeight)
					continue; 

				gc.setClip(offsetX + contentInsetX, offsetY + contentInsetY, contentWidth, viewportHeight);
				drawRow(gc, i, offsetX + ix, offsetY + iy, iw, ih, offsetX);
            } 
		}

		// An arrow shows when more content lies that way, or while it plays set 1 as key feedback.
		boolean scrollableUp = scrollOffset > 0;
		boolean scrollableDown = scrollOffset + viewportHeight < contentHeight;

		scrollableUp |= upArrow.getSetIndex() == 1;
		scrollableDown |= downArrow.getSetIndex() == 1;

		if(scrollableUp)
		{
			int dx = offsetX + arrowX;
			int dy = offsetY + upArrowY;
			int spriteX = dx - (upArrow.getWidth() >> 1);
			int spriteY = dy - (upArrow.getHeight() >> 1);
			gc.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
			upArrow.paint(gc, spriteX + upArrow.getOriginX(), spriteY + upArrow.getOriginY());
		}

		if(scrollableDown)
		{
			int dx = offsetX + arrowX;
			int dy = offsetY + downArrowY;
			int spriteX = dx - (downArrow.getWidth() >> 1);
			int spriteY = dy - (downArrow.getHeight() >> 1);
			gc.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
			downArrow.paint(gc, spriteX + downArrow.getOriginX(), spriteY + downArrow.getOriginY());
		}

		gc.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
	}

	/**
	 * Event type 0 is a press, 1 a release, and 3 compares the raw key code with the two
	 * configured soft keys; no event is queued while one is pending.
	 */
	public final void onKey(int keyCode, int eventType)
	{
		int type = -1;

		if(!eventPending)
		{
			int action;
			switch(eventType)
			{
			case 0:
				action = GameView.mapKeyCode(keyCode);
				int oldOptionIndex;
				// Left and right cycle the options of the selected option item; adding the count
				// before the modulo wraps -1 around. Example: count 3, index 0, left: (-1 + 3) % 3
				// = 2. An event is queued only if the index changed.
				if(orientation == 0 && selectedIndex != -1 && (itemTypes[selectedIndex] == 4 || itemTypes[selectedIndex] == 5) && itemEnabled[selectedIndex] != 1)
				{
					oldOptionIndex = itemOptionIndex[selectedIndex];
					if(action == Canvas.KEY_NUM4)
						itemOptionIndex[selectedIndex]--;
					else
					if(action == Canvas.KEY_NUM6)
						itemOptionIndex[selectedIndex]++;
					itemOptionIndex[selectedIndex] = (itemOptionIndex[selectedIndex] + itemOptionCount[selectedIndex]) % itemOptionCount[selectedIndex];
					if(itemOptionIndex[selectedIndex] != oldOptionIndex)
						type = 1;
				}
				// In orientation 0, fire emits the value of a type-0 item or advances an option
				// item; in orientation 1 it emits a type-0 event carrying keyCodes[0].
				if(action == Canvas.KEY_NUM5)
				{
					if(orientation == 0)
					{
						if(selectedIndex != -1 && itemEnabled[selectedIndex] != 1)
						{
							if(itemTypes[selectedIndex] == 0)
							{
								type = 1;
							}
							else
							if(itemTypes[selectedIndex] == 5 || itemTypes[selectedIndex] == 4)
							{
								itemOptionIndex[selectedIndex] = (itemOptionIndex[selectedIndex] + 1) % itemOptionCount[selectedIndex];
								type = 1;
							}
						}
					}
					else
					{
						keyCode = keyCodes[0];
						type = 0;
					}
				}
				else
				if(action == Canvas.KEY_NUM2)
				{
					if(orientation == 0)
					{
						action = prevSelectable(selectedIndex);
						if(action != -1)
						{
							selectItem(action);
							boolean moreUp = scrollOffset > 0;
							if(moreUp)
								upArrow.select(1, 1, true);
							showSoftKeys();
						}
					}
					else
					if(orientation == 1)
					{
						scrollDirection = 2;
						scrollPhase = 0;
					}
				}
				else
				if(action == Canvas.KEY_NUM8)
					if(orientation == 0)
					{
						action = nextSelectable(selectedIndex);
						if(action != -1)
						{
							selectItem(action);
							boolean moreDown = scrollOffset + viewportHeight < contentHeight;
							if(moreDown)
								downArrow.select(1, 1, true);
							showSoftKeys();
						}
					}
					else
					if(orientation == 1)
					{
						scrollDirection = 1;
						scrollPhase = 0;
					}
				break;

			// A release after scrolling has moved stops it now; otherwise phase 2 lets tick move
			// once before stopping.
			case 1:
				if(scrollPhase == 1)
				{
					scrollDirection = 0;
				}
				else
				{
					scrollPhase = 2;
				}
				break;

			// Soft key 1 always yields a type-0 event; soft key 0 acts on the selected item like
			// fire.
			case 3:
				if(orientation == 0)
				{
					if(keyCode == keyCodes[1])
						type = 0;
					if(selectedIndex != -1 && itemEnabled[selectedIndex] != 1)
						if(keyCode == keyCodes[0])
						{
							if(itemTypes[selectedIndex] == 4 || itemTypes[selectedIndex] == 5)
								itemOptionIndex[selectedIndex] = (itemOptionIndex[selectedIndex] + 1) % itemOptionCount[selectedIndex];
							type = 1;
						}
				}
				else
				{
					type = 0;
				}
				break;
			}
		}
		// The payload is the selected item's value for type 1, otherwise the key code.
		if(type != -1)
		{
			eventPending = true;
			pendingEvent[0] = type;
			if(type == 1)
				pendingEvent[1] = itemValues[selectedIndex];
			else
				pendingEvent[1] = keyCode;
		}
	}

	/**
	 * nextSelectable(index - 1) returns index itself when it is selectable, else the next
	 * selectable one; index 0 gives (-1 + 1) % n = 0 first.
	 */
	public final void selectItem(int selectedIndex)
	{
		this.selectedIndex = nextSelectable(selectedIndex - 1);
		if(this.selectedIndex == -1)
			return;
		// Tells the next showSoftKeys call not to zero the cycling counter just set here.
		pendingReset |= true;
		// Starting at 2000 gives the first line a full period before the text starts cycling.
		selectedLineIndex = 0;
		selectedLineTimer = 2000;

		// Keeps the selected row near the middle, then within content bounds. Example: visibleRows
		// 5, row 7, top 0: clamp between 7 - 2 and 7 - 2 gives 5, and with contentEnd 10 the cap
		// 10 - 5 keeps 5, so offset is 5 * rowHeight.
		if(contentHeight > viewportHeight)
		{
			int top = scrollOffset / rowHeight;
			int contentEnd = contentHeight / rowHeight;
			int bottom = itemLayout[1 + (selectedIndex << 2)] / rowHeight;
			top = Math.min(Math.max(top, bottom - (visibleRows >> 1)), bottom - (visibleRows - 1 >> 1));
			top = Math.min(Math.max(top, 0), contentEnd - visibleRows);
			scrollOffset = top * rowHeight;
		}
		else
		{
			scrollOffset = 0;
		}
	}

	public final int getSelected()
	{
		return selectedIndex;
	}

	/**
	 * The value is used directly as an index into the option arrays when the row is drawn.
	 */
	public final void setItemOption(int itemIndex, int optionIndex)
	{
		itemOptionIndex[itemIndex] = optionIndex;
	}

	public final int getItemOption(int itemIndex)
	{
		return itemOptionIndex[itemIndex];
	}

	/**
	 * Fills the whole screen with the same gradient as the body of styles 3 to 5.
	 */
	public static void fillScreenBackground(Graphics gc)
	{
		fillGradient(gc, 0, 0, GameView.getScreenWidth(), GameView.getScreenHeight(), 5050889, 6427914, 3);
	}

	/**
	 * itemIndex -2 draws the title lines with the title font.
	 */
	private void drawItemText(Graphics gc, int itemIndex, int x, int y, int w, int h)
	{
		String[] lines;
		if(itemIndex == -2)
			lines = titleLines;
		else
			lines = itemWrappedLines[itemIndex];
		if(lines != null)
		{
			x += 3;
			Object[] activeFonts;
			int fontHeight;
			if(itemIndex == -2)
			{
				fontHeight = titleFontHeight;
				activeFonts = titleFonts;
			}
			else
			{
				if(orientation == 0)
				{
					fontHeight = textFontHeight;
					activeFonts = textFonts;
				}
				else
				{
					fontHeight = itemFontHeight;
					activeFonts = itemFonts;
				}
			}
			// Orientation 1 draws only the lines that overlap the clip. Example: clip top 50, y
			// 20, pitch 15: startLine 2, and lines are drawn until the clip bottom or the last
			// line.
			if(itemIndex != -2 && orientation == 1)
			{
				int lineHeightWithPadding = fontHeight + 3;
				int clipTop = gc.getClipY();
				int clipHeight = gc.getClipHeight();
				int startLine = 0;
				if(y < clipTop)
					startLine = (clipTop - y) / lineHeightWithPadding;
				int remainingHeight = clipTop + clipHeight - (y + startLine * lineHeightWithPadding);
				int linesToDraw = remainingHeight == 0 ? 0 : (remainingHeight - 1) / lineHeightWithPadding + 1;
				int endLine = Math.min(startLine + linesToDraw, itemWrappedLines[itemIndex].length);
				int iconExtraLeft = 0;
				int iconExtraLines = 0;
				if(orientation == 1)
				{
					iconExtraLeft = itemLeftX[itemIndex];
					iconExtraLines = itemLineCounts[itemIndex];
				}
                for(int lineIndex = startLine; lineIndex < endLine; ++lineIndex)
                {
                    String line = itemWrappedLines[itemIndex][lineIndex];
                    int lineX = x;
                    int lineY = y + lineHeightWithPadding * lineIndex;
                    // Lines beside the icon start after it; other lines are centred when alignment
                    // bit 1 is set.
                    if(lineIndex < iconExtraLines)
                        lineX += iconExtraLeft;
                    else if((alignFlags & 1) != 0)
                        lineX += (w - measureWidth(activeFonts, line) >> 1) - 3;
                    if(highlightGroup != -1)
                    {
                        gc.setColor(8180202);
                        if(highlightGroup == 0 && line.startsWith("A."))
                            gc.fillRect(lineX, lineY, w, lineHeightWithPadding);
                        else if(highlightGroup == 1 && line.startsWith("B."))
                            gc.fillRect(lineX, lineY, w, lineHeightWithPadding);
                        else if(highlightGroup == 2 && line.startsWith("C."))
                            gc.fillRect(lineX, lineY, w, lineHeightWithPadding);
                    }
                    drawText(activeFonts, gc, line, lineX, lineY, Graphics.TOP | Graphics.LEFT);
                }
			}
			else
			{
				int lineY = y + (h - fontHeight >> 1);
				int animOffset = 0;
				if(itemIndex == -2)
					animOffset = titleLineIndex;
				else
				if(itemIndex == selectedIndex)
					animOffset = selectedLineIndex;
				String text = lines[animOffset];
				drawText(activeFonts, gc, text, x, lineY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Picks state 0 normally, 1 when selected, 2 when itemEnabled is nonzero, and 3 for option
	 * items whose option index is 0; title and orientation-1 items always use 0. The image array
	 * must have an entry for the chosen state.
	 */
	private void drawItemImage(Graphics gc, int itemIndex, int x, int y, int w, int h)
	{
		boolean isTitle = itemIndex == -2;
		int state;
		if(isTitle || orientation == 1)
		{
			state = 0;
		}
		else
		{
			if(itemEnabled[itemIndex] == 0)
				state = selectedIndex != itemIndex ? 0 : 1;
			else
				state = 2;

			if((itemTypes[itemIndex] == 5 || itemTypes[itemIndex] == 4) && itemOptionIndex[itemIndex] == 0)
				state = 3;
		}

		Image rawImage = null;

		if(isTitle)
			rawImage = titleIcon;
		else if(itemImages[itemIndex] != null)
			rawImage = itemImages[itemIndex][state];

		if(rawImage != null)
		{
			int dx = x + (w - rawImage.getWidth() >> 1);
			int dy = y;

			// In orientation 1, when text continues below the icon, the icon is centred on the
			// lines it sits beside. Example: 2 lines at pitch 15: 30 - 3 = 27; an image 30 high
			// raises it to 30, so dy gains 0.
			if(isTitle || orientation == 0)
			{
				dy += h - rawImage.getHeight() >> 1;
			}
			else if(itemWrappedLines[itemIndex] != null && itemWrappedLines[itemIndex].length > itemLineCounts[itemIndex])
			{
				int iconH = itemLineCounts[itemIndex] * (itemFontHeight + 3) - 3;
				if(rawImage.getHeight() > iconH)
					iconH += 3;
				dy += iconH - rawImage.getHeight() >> 1;
			}

			gc.drawImage(rawImage, dx, dy, Graphics.TOP | Graphics.LEFT);
		}

		Sprite s = null;

		if(isTitle)
		{
			s = titleSprite;
		}
		else
		{
			s = itemSprites[itemIndex];
		}

		if(s != null)
		{
			// The sprite set number equals the state.
			if(state != s.getSetIndex())
				s.select(state, -1, true);

			int dx = x + (w - s.getWidth() >> 1);
			int dy = y;

			if(isTitle || orientation == 0)
			{
				dy += h - s.getHeight() >> 1;
			}
			else if(itemWrappedLines[itemIndex] != null && itemWrappedLines[itemIndex].length > itemLineCounts[itemIndex])
			{
				int iconH = itemLineCounts[itemIndex] * (itemFontHeight + 3) - 3;
				if(s.getHeight() > iconH)
					iconH += 3;
				dy += iconH - s.getHeight() >> 1;
			}

			s.paint(gc, dx + s.getOriginX(), dy + s.getOriginY());
		}
	}

	private void drawRow(Graphics gc, int itemIndex, int x, int y, int w, int h, int originX)
	{
		int textWidth = itemTextWidths[itemIndex];
		int textOffsetX = itemLeftX[itemIndex];

		// Orientation-1 text starts at the row's left because wrapped lines beside the icon
		// already shift themselves.
		if(orientation == 1 && textWidth > 0)
			textOffsetX = 0;

		// The selected row pulses over 2000 ms: green rises from 114 to 254 with red 254, then
		// falls from 255 to 115 with red 255, blue 0.
		if(itemIndex == selectedIndex && orientation == 0)
		{
			gc.setColor(selectColor);
			int gradientStart;
			int gradientEnd;
			int color = gradientStart = gradientEnd = 0;

			if(timer < 1000)
			{
				gradientEnd = (timer * 141) / 1000;
				color = (254 + timer / 1000 << 16) + (114 + gradientEnd << 8);
			}
			else
			{
				int t = timer - 1000;
				gradientEnd = (t * 141) / 1000;
				color = (255 - t / 1000 << 16) + (255 - gradientEnd << 8);
			}

			gc.setColor(color);
			gc.fillRect(originX + contentInsetX, y, contentWidth, h);
		}

		// Blink cycle of 3500 ms: during the first 1500 ms visible 300 ms of each 500, then
		// visible for 2000 ms. Example: 1200 % 500 = 200 visible, 1350 % 500 = 350 hidden.
		int blinkCycle = blinkCounter % 3500;
		boolean blinkOn = (blinkCycle >= 1500 || blinkCycle % 500 < 300); 

		if(drawHighlightIndex != itemIndex || blinkOn)
		{
			
			drawItemImage(gc, itemIndex, x, y, itemLeftX[itemIndex], h);
			drawItemText(gc, itemIndex, x + textOffsetX, y, textWidth, h);
		}

		// The option icon and text sit at the right end of the row.
		if(itemTypes[itemIndex] == 5)
		{
			int dx = x + w - itemTrailerWidths[itemIndex] - itemIconWidths[itemIndex];
			int activeOption = itemOptionIndex[itemIndex];
			Image optionImage;

			if(itemOptionImages[itemIndex] != null && (optionImage = itemOptionImages[itemIndex][activeOption]) != null)
				gc.drawImage(optionImage, dx + (itemIconWidths[itemIndex] >> 1), y + (h >> 1), Graphics.VCENTER | Graphics.HCENTER);

			if(itemOptionSprites[itemIndex] != null)
			{
				Sprite s = itemOptionSprites[itemIndex];
				if(activeOption != s.getSetIndex())
					s.select(activeOption, -1, true);
				int modx = dx + s.getOriginX() + (itemIconWidths[itemIndex] - s.getWidth() >> 1);
				int mody = y + s.getOriginY() + (h - s.getHeight() >> 1);
				s.paint(gc, modx, mody);
			}

			String optionText;
			if(itemOptions[itemIndex] != null && (optionText = itemOptions[itemIndex][activeOption]) != null)
				drawText(textFonts, gc, optionText, dx + itemIconWidths[itemIndex] + 3, y + (h - textFontHeight >> 1), Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Fills horizontal bands of step pixels, each coloured by linear interpolation at its top
	 * offset over height - 1; the last band shrinks to fit, and equal colours give one plain
	 * rectangle.
	 */
	private static void fillGradient(Graphics gc, int startX, int startY, int width, int height, int startColor, int endColor, int step)
	{
		if(startColor != endColor)
		{
			int startR = startColor >> 16 & 255;
			int startG = startColor >> 8 & 255;
			int startB = startColor & 255;
			int endR = endColor >> 16 & 255;
			int endG = endColor >> 8 & 255;
			int endB = endColor & 255;
			int deltaR = endR - startR;
			int deltaG = endG - startG;
			int deltaB = endB - startB;
			for(int offset = 0; offset < height; offset += step)
			{
				if(offset + step > height)
					step = height - offset;
				gc.setColor(startR + offset * deltaR / (height - 1), startG + offset * deltaG / (height - 1), startB + offset * deltaB / (height - 1));
				gc.fillRect(startX, startY + offset, width, step);
			}
		}
		else
		{
			gc.setColor(startColor);
			gc.fillRect(startX, startY, width, height);
		}
	}

	/**
	 * wrapLines reads the font from a static field, set here.
	 */
	public static String[] wrapText(String text, Font font, int maxWidth)
	{
		wrapFont = font;
		return wrapLines(text, maxWidth, 0, 0, false);
	}

	public static String[] wrapTextWithFonts(String text, Object[] fonts, int maxWidth)
	{
		wrapFonts = fonts;
		return wrapLines(text, maxWidth, 0, 0, true);
	}

	/**
	 * Counts down by ticks; when it drops below 0 it advances the index, wrapping at lineCount,
	 * and adds 2000, so one call advances at most one line. Example: counter 100, ticks 150: -50,
	 * next line, counter 1950.
	 */
	private void tickAnimation(int ticks, int lineCount)
	{
		animCounter -= ticks;
		if(animCounter < 0)
		{
			animIndex++;
			if(animIndex >= lineCount)
				animIndex = 0;
			animCounter += 2000;
		}
	}

	/**
	 * Shows soft key 0 unless the selected item has itemEnabled 1, and soft key 1 when assigned;
	 * orientation 1 also returns to the top.
	 */
	private void showSoftKeys()
	{
		GameView.clearSoftKeys();

		int itemQuiet = 0;
		if(itemEnabled != null && selectedIndex < itemEnabled.length && selectedIndex != -1)
			itemQuiet = itemEnabled[selectedIndex];

		if(keyCodes[0] != -1 && itemQuiet != 1)
			GameView.showSoftKey(keyCodes[0], 0);

		if(keyCodes[1] != -1)
			GameView.showSoftKey(keyCodes[1], 0);

		if(orientation == 1)
			scrollOffset = 0;

		if(pendingReset)
			pendingReset = false;
		else
			selectedLineTimer = 0;
	}

	/**
	 * Scans backwards up to itemCount slots, wrapping, starting just before index; the start slot
	 * itself is checked last, and -1 is treated as 0 so the scan begins at the last item.
	 */
	private int prevSelectable(int selectedIndex)
	{
		if(itemCount == 0)
			return -1;
		if(selectedIndex == -1)
			selectedIndex = 0;
		int actualIndex = selectedIndex;
		for(int i = itemCount; --i >= 0;)
		{
			actualIndex = (actualIndex + itemCount - 1) % itemCount;
			if(isSelectable(actualIndex))
				return actualIndex;
		}

		return -1;
	}

	/**
	 * Scans forward up to itemCount slots, wrapping; -1 makes slot 0 the first candidate, and the
	 * start slot is checked last.
	 */
	private int nextSelectable(int selectedIndex)
	{
		if(itemCount == 0)
			return -1;
		int actualIndex = selectedIndex;
		for(int i = itemCount; --i >= 0;)
		{
			actualIndex = (actualIndex + 1) % itemCount;
			if(isSelectable(actualIndex))
				return actualIndex;
		}

		return -1;
	}

	private boolean isSelectable(int selectedIndex)
	{
		if(itemTypes[selectedIndex] == 0 || itemTypes[selectedIndex] == 3 || itemTypes[selectedIndex] == 4 || itemTypes[selectedIndex] == 5 || itemTypes[selectedIndex] == 7)
			return true;
		else
			return false;
	}

	// Lines are split at the literal two-character sequence backslash + 'n'.
	private static String[] wrapLines(String text, int maxWidth, int iconWidth, int wrapToLineCount, boolean withFontBundle)
	{
		// Fallback break points: with no space in the overflowing run, the line is broken just
		// after the last '.' or '/'.
		char[] wrapChars = {
			'.', // 0002e
			'/'	 // 0002f
		};

		// Outlined bundles lose 2 pixels, matching the extra width measureWidth adds.
		if(withFontBundle)
			maxWidth -= ((boolean[])wrapFonts[2])[0] ? 2 : 0;

		int startIndex = 0;
		int endIndex = 0;
		int length = text.length();
		Vector vector = new Vector();

		int lineIndex = 0;
		// Empty text yields one empty line, since the loop below does not run.
		if(text.length() == 0)
			vector.addElement(text);

		while(endIndex < length)
		{
			int stopScan;
			// Each segment ends at the next literal backslash-n, or at the end of the text.
			if((endIndex = text.indexOf("\\n", startIndex)) == -1) 
				endIndex = length;
			stopScan = 0;
			while(stopScan == 0)
			{
				int accumulatedWidth = 0;
				int charIndex = startIndex;
				int lastSpacer = -1;
				int breakLimit = maxWidth;
				// The first wrapToLineCount lines lose iconWidth so they fit beside an icon.
				if(lineIndex < wrapToLineCount)
					breakLimit -= iconWidth; 

				// Adds character widths until the limit is exceeded, so charIndex ends one past
				// the character that overflowed.
				while(accumulatedWidth <= breakLimit && charIndex < endIndex)
				{
					char currentChar = text.charAt(charIndex);
					if(!withFontBundle)
					{
						accumulatedWidth += wrapFont.charWidth(currentChar);
					}
					else
					{
						accumulatedWidth += ((Font) wrapFonts[0]).charWidth(currentChar);
					}
					charIndex++;
					if(currentChar == ' ')
						lastSpacer = charIndex;
				}
				// The rest of the segment fits, so it becomes the last line of this segment.
				if(charIndex == endIndex && accumulatedWidth <= breakLimit) 
				{
					stopScan = 1; 
				}
				else if(lastSpacer != -1)
				{
					// Break at the last space; the space is left out of this line and skipped
					// below.
					charIndex = lastSpacer - 1;
				}
				else
				{
					// Steps back over the overflowing character, then searches back for '.' or
					// '/'. Example: "abc/defgh" overflowing at 'g' (index 7): charIndex 6, '/'
					// found at 3, line "abc/".
					charIndex--;
					int divider = 0;
					int k = charIndex;
					for(; k > startIndex && divider == 0; k--)
					{
						char ch = text.charAt(k);
						for(int n = wrapChars.length; --n >= 0 && divider == 0;)
							if(ch == wrapChars[n])
							{
								charIndex = k + 1;
								divider = 1;
							}
					}
				}
				vector.addElement(text.substring(startIndex, charIndex));
				lineIndex++;
				// After a whole segment, skips the two-character separator.
				if(stopScan != 0 && charIndex < length)
					charIndex += 2; 
				else if(lastSpacer != -1)
					charIndex++;
				startIndex = charIndex;
			}
		}
		String lines[] = new String[vector.size()];
        {
            for(int i = 0; i < lines.length; ++i)
                lines[i] = (String)vector.elementAt(i);
        }
		// Clears the static font input so the next caller must set it again.
		if(withFontBundle)
			wrapFonts = null;
		else
			wrapFont = null;
		return lines;
	}

	/**
	 * Clears every slot, disposing item and option sprites, then the title sprite; the static
	 * arrow sprites are left alone.
	 */
	public final void dispose()
	{
		if(itemTypes != null)
            for(int i = 0; i < itemCount; ++i)
                clearItem(i);

		if(titleSprite != null)
			titleSprite.dispose();
	}

	/**
	 * Starts blinking the item in slot 1.
	 */
	public final void showHighlight()
	{
		drawHighlightIndex = 1;
	}

	// Font bundle layout: [0] Font, [1] {text color, outline color}, [2] {outlined}
	public static void setFont(Object[] target, Font font, int textColor, int outlineColor) throws IOException
	{
		// target needs at least three slots; an outline colour of -1 marks the bundle as not
		// outlined.
		target[1] = new int[2];
		target[2] = new boolean[1];
		target[0] = font;
		((int[])target[1])[0] = textColor;
		((int[])target[1])[1] = outlineColor;
		((boolean[])target[2])[0] = outlineColor != -1;
	}

	public static final int measureWidth(Object[] m, String text)
	{
		// An outline adds one pixel on each side, hence 2.
		return (((Font)m[0]).stringWidth(text) + (((boolean[])m[2])[0] ? 2 : 0));
	}

	public static final int measureHeight(Object[] m)
	{
		return (((Font)m[0]).getHeight() + (((boolean[])m[2])[0] ? 2 : 0));
	}

	public static final void drawText(Object[] m, Graphics gc, String text, int x, int y, int anchor)
	{
		// The outline is the text drawn in the outline colour at one-pixel offsets up, left, right
		// and down, then the text on top; x and y move one pixel inward from the anchored edge so
		// the outline stays inside the measured box. The colour is restored, but the font is left
		// set.
		gc.setFont((Font)m[0]);
		int savedColor = gc.getColor();
		if(((boolean[])m[2])[0])
		{
			if((anchor & Graphics.LEFT) != 0) 
				x++;
			else if((anchor & Graphics.RIGHT) != 0) 
				x--;

			if((anchor & Graphics.TOP) != 0) 
				y++;
			else if((anchor & Graphics.BOTTOM) != 0) 
				y--;

			gc.setColor(((int[])m[1])[1]);
			gc.drawString(text, x, y - 1, anchor);
			gc.drawString(text, x - 1, y, anchor);
			gc.drawString(text, x + 1, y, anchor);
			gc.drawString(text, x, y + 1, anchor);
		}
		gc.setColor(((int[])m[1])[0]);
		gc.drawString(text, x, y, anchor);
		gc.setColor(savedColor);
	}
}
