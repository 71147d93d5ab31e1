package de.ixmevo;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import de.dynetic.gui.CheckBox;
import de.dynetic.gui.InputField;
import de.dynetic.gui.Item;
import de.dynetic.gui.Panel;
import de.ixmevo.misc.AppConfig;

/**
 * A dialog box over a plain background, at the bottom of the screen above the
 * soft key bar of its parent screen. The parent keeps the dialog's logic: the
 * soft keys, FIRE (unless it ticks a check box of the dialog) and UP or DOWN
 * with no further item to go to are passed on to the parent's keyPressed;
 * other keys go to the input field that has the focus.
 */
public class PopupScreen extends BaseScreen
{
    /** Space between the box edge and the items */
    private static final int MARGIN = 3;

    /** Width available to the items of the dialog */
    public int innerWidth;

    /** Height of the dialog including the soft key bar; the box grows to fit the items */
    public int dialogHeight;

    /** Set for the PIN prompt */
    public boolean pinMode;

    /** The screen the dialog belongs to */
    private ActionScreen parent;

    /**
     * Creates an empty dialog for the screen; it shows the screen's soft keys.
     * @param parent    The screen that handles the dialog's keys
     * @param style     The dialog style
     */
    public PopupScreen ( ActionScreen parent, int style )
    {
        super ( style );
        this.parent = parent;
        setBackground ( -1 );
        softKeyBar = parent.softKeyBar;
        softKeyBarHeight = parent.softKeyBarHeight;
        leftSoftKey = parent.leftSoftKey;
        rightSoftKey = parent.rightSoftKey;
        contentLoaded = true;
        setFullWidth ( false );
    }

    /**
     * Lets the dialog take nearly the whole width of the screen, or a bit less.
     */
    public void setFullWidth ( boolean full )
    {
        innerWidth = getWidth() - ( full ? 2 * MARGIN : 16 );
    }

    /**
     * @return The height of the items with the gaps between them
     */
    public int measureHeight()
    {
        return measureContent();
    }

    /**
     * The box: centred, above the soft key bar, as high as dialogHeight asks
     * or the items need, at most nearly the screen height.
     */
    protected int[] getViewArea()
    {
        int bar = softKeyBar == null ? 0 : softKeyBar.getHeight();
        int h = Math.max ( dialogHeight - bar, measureHeight() ) + 2;
        h = Math.min ( h, getHeight() - bar - 2 * MARGIN - 10 );
        return new int[] { ( getWidth() - innerWidth ) / 2, getHeight() - bar - MARGIN - h, innerWidth, h };
    }

    /**
     * Paints the background and the box, then the items and the soft key bar.
     */
    protected void paint ( Graphics g )
    {
        int[] a = getViewArea();
        g.setClip ( 0, 0, getWidth(), getHeight() );
        g.setColor ( 0xE0E0E0 );
        g.fillRect ( 0, 0, getWidth(), getHeight() );
        g.setColor ( 0xFFFFFF );
        g.fillRect ( a[0] - MARGIN, a[1] - MARGIN, a[2] + 2 * MARGIN, a[3] + 2 * MARGIN );
        g.setColor ( 0x808080 );
        g.drawRect ( a[0] - MARGIN, a[1] - MARGIN, a[2] + 2 * MARGIN - 1, a[3] + 2 * MARGIN - 1 );
        super.paint ( g );
    }

    /**
     * Starts with the focus on the first focusable item.
     */
    public void showNotify()
    {
        if ( getFocusedItem() == null )
        {
            focusFirst();
        }
        super.showNotify();
    }

    /**
     * Passes the soft keys, FIRE and UP or DOWN at the ends to the parent;
     * FIRE on a check box ticks it; other keys go to the focused input field.
     */
    public void keyPressed ( int keyCode )
    {
        if ( keyCode == AppConfig.keyConfirm || keyCode == AppConfig.keyBack )
        {
            parent.keyPressed ( keyCode );
            return;
        }
        int action = 0;
        try
        {
            action = getGameAction ( keyCode );
        }
        catch ( Throwable e )
        {
        }
        Item focused = getFocusedItem();
        Item child = focused instanceof Panel ? ( ( Panel ) focused ).getFocusedChild() : focused;
        InputField field = child instanceof InputField ? ( InputField ) child : null;
        if ( field != null && keyCode >= 32 && field.handleKey ( keyCode, action ) )
        {
            return;
        }
        if ( action == Canvas.UP || action == Canvas.DOWN )
        {
            int scroll = scrollOffset;
            super.keyPressed ( keyCode );
            if ( getFocusedItem() == focused && scrollOffset == scroll )
            {
                parent.keyPressed ( keyCode );
            }
        }
        else if ( action == Canvas.FIRE )
        {
            if ( focused instanceof CheckBox )
            {
                super.keyPressed ( keyCode );
            }
            else
            {
                parent.keyPressed ( keyCode );
            }
        }
        else if ( field != null && keyCode < 32 )
        {
            field.handleKey ( keyCode, action );
        }
    }
}
