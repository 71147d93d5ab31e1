package de.ixmevo;

import javax.microedition.lcdui.Font;

import de.dynetic.gui.CanvasScreen;

/**
 * base class for all app screens
 */
public abstract class BaseScreen extends CanvasScreen
{
/** some global predefined fonts ... */
private static final int fontFace = Font.getDefaultFont().getFace();
/**
 * Size values passed to Font.getFont must be SIZE_SMALL, SIZE_MEDIUM or SIZE_LARGE (16). Any other
 * value makes it throw IllegalArgumentException, so AppConfig.fontSize must be one of these.
 */
private static final int fontSize = Font.getDefaultFont().getSize();
public static
  Font baseFont = Font.getFont(fontFace, Font.STYLE_PLAIN,
  de.ixmevo.misc.AppConfig.fontSize),
  fixedSizeFont = Font.getFont(fontFace, Font.STYLE_PLAIN,
  Font.SIZE_LARGE),
  underlinedFont = Font.getFont(fontFace, Font.STYLE_UNDERLINED,
  de.ixmevo.misc.AppConfig.fontSize),
  boldFont = Font.getFont(fontFace, Font.STYLE_BOLD,
  de.ixmevo.misc.AppConfig.fontSize),
  boldUnderlinedFont =
  Font.getFont(fontFace, Font.STYLE_UNDERLINED | Font.STYLE_BOLD,
               de.ixmevo.misc.AppConfig.fontSize),
  fallbackFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
  de.ixmevo.misc.AppConfig.fontSize);

/** if true, content has been loaded */
public boolean contentLoaded = false;
public boolean needsRefresh;

public int contentWidth;
/** set default space among items */
public int itemSpacing = CanvasScreen.screenWidth * 3 / 100;
public static EbayMain mainApp;

/** pre-defined default colors */
public static int
  greenColor = 192784672,
  /**
   * standard gray color
   */
  grayColor = 0x00808080,
  defaultColor = CanvasScreen.defaultItemColor;


/**
 * Call after AppConfig.fontSize changes. The static fonts are otherwise fixed at class load.
 */
public static void reloadFonts()
{
  baseFont = Font.getFont(fontFace, Font.STYLE_PLAIN,
                          de.ixmevo.misc.AppConfig.fontSize);
  fixedSizeFont = Font.getFont(fontFace, Font.STYLE_PLAIN, Font.SIZE_LARGE);
  underlinedFont = Font.getFont(fontFace, Font.STYLE_UNDERLINED,
                                de.ixmevo.misc.AppConfig.fontSize);
  boldFont = Font.getFont(fontFace, Font.STYLE_BOLD,
                          de.ixmevo.misc.AppConfig.fontSize);
  boldUnderlinedFont =
    Font.getFont(fontFace, Font.STYLE_UNDERLINED | Font.STYLE_BOLD,
                 de.ixmevo.misc.AppConfig.fontSize);
  fallbackFont =
    Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
                 de.ixmevo.misc.AppConfig.fontSize);
}


public BaseScreen(int style)
{
  super(style);
  // 94% of the screen width. For example, 240 gives 225 (integer division).
  contentWidth = CanvasScreen.screenWidth * 94 / 100;
}

/**
 * update the subitems width & positioning.
 */
public void updateSize()
{
  // Width-based constants are recomputed here, because they are set only once in the constructor
  // and field initializer.
  super.updateSize();

  // update the layout constants
  contentWidth = CanvasScreen.screenWidth * 94 / 100;
  itemSpacing = CanvasScreen.screenWidth * 3 / 100;
}

public void showNotify()
{
  super.showNotify();
}

/** load API data to display (to be overridden) */
public void loadContent()
{

}
}
