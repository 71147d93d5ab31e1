/*
 * Replacement of the de.dynetic GUI toolkit, written for this program from what its screens call.
 */
package de.dynetic.gui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import de.dynetic.event.ItemListener;

/**
 * Base of all widgets: an id, a size, colours, a border and the focus state.
 * A width or height of -1 means the natural size of the widget.
 */
public class Item
{
    /** Stored by subclasses for getValue(), e.g. the item id of a listing card */
    protected String value;

    int id;
    int width = -1;
    int height = -1;
    boolean focusable;
    boolean selectable = true;
    boolean visible = true;
    boolean active;
    int state;
    int alignment = 1;
    int indent;
    int padding;
    int cornerRadius;
    int background = -1;
    int borderColor = -1;
    boolean bordered = true;
    int focusColor = -1;
    int gradientFrom = -1;
    int gradientTo = -1;
    int focusFrom = -1;
    int focusTo = -1;
    Font focusFont;
    boolean emphasized;
    ItemListener listener;

    /** Gap above the item in a screen, and its x offset there (-1 centres it) */
    int spacing = 2;
    int offsetX;
    /** Part of the fixed header of a screen */
    boolean fixed;
    /** Position in the content of the screen, set by its layout */
    int contentY;
    /** Last position on screen */
    int x, y;
    boolean placed;
    /** The screen that painted the item last */
    CanvasScreen screen;

    /**
     * Creates an empty item of size 0 x 0.
     */
    public Item()
    {
    }

    /** @return The command id */
    public int getId()
    {
        return id;
    }

    /** Sets the command id handed to the listeners. */
    public void setId ( int id )
    {
        this.id = id;
    }

    /** @return The last x position on screen */
    public int getX()
    {
        return x;
    }

    /** @return The last y position on screen */
    public int getY()
    {
        return y;
    }

    /** @return The width, the natural one unless set */
    public int getWidth()
    {
        return width >= 0 ? width : naturalWidth();
    }

    /** @return The height, the natural one unless set */
    public int getHeight()
    {
        return height >= 0 ? height : naturalHeight();
    }

    /** Sets the width; -1 returns to the natural width. */
    public void setWidth ( int w )
    {
        width = w;
    }

    /** Sets the height; -1 returns to the natural height. */
    public void setHeight ( int h )
    {
        height = h;
    }

    /** Sets whether the item takes the focus. */
    public void setFocusable ( boolean focusable )
    {
        this.focusable = focusable;
    }

    /** Sets whether the item can be picked (kept for the callers; menus pick all their entries). */
    public void setSelectable ( boolean selectable )
    {
        this.selectable = selectable;
    }

    /** @return Whether the item is shown */
    public boolean isVisible()
    {
        return visible;
    }

    /** Shows or hides the item; a hidden item takes no space. */
    public void setVisible ( boolean visible )
    {
        this.visible = visible;
    }

    /**
     * Tells whether the item, where it was placed last, lies wholly inside the area.
     */
    public boolean isVisibleIn ( int ax, int ay, int aw, int ah )
    {
        return visible && placed && x >= ax && y >= ay
               && x + getWidth() <= ax + aw && y + getHeight() <= ay + ah;
    }

    /** Sets the gap above the item in a screen. */
    public void setSpacing ( int spacing )
    {
        this.spacing = spacing;
    }

    /** Sets a display state (kept for the callers). */
    public void setState ( int state )
    {
        this.state = state;
    }

    /** Marks the item active (kept for the callers). */
    public void setActive ( boolean active )
    {
        this.active = active;
    }

    /** Sets the alignment: 1 left, 2 centre, 3 right; other values centre. */
    public void setAlignment ( int alignment )
    {
        this.alignment = alignment;
    }

    /** Sets the space left of the content. */
    public void setIndent ( int indent )
    {
        this.indent = indent;
    }

    /** Sets the inner padding; the value is read in tenths of a pixel (20 gives 2). */
    public void setPadding ( int padding )
    {
        this.padding = padding;
    }

    /** Sets the corner rounding (the arc diameter). */
    public void setCornerRadius ( int radius )
    {
        cornerRadius = radius;
    }

    /** Sets the background colour, -1 for none. */
    public void setBackground ( int color )
    {
        background = color;
    }

    /** Sets the border colour, -1 for none. */
    public void setBorderColor ( int color )
    {
        borderColor = color;
    }

    /** Turns the border on or off. */
    public void setBordered ( boolean bordered )
    {
        this.bordered = bordered;
    }

    /** Sets the border colour used while the item has the focus. */
    public void setFocusColor ( int color )
    {
        focusColor = color;
    }

    /** Sets a vertical colour blend as background. */
    public void setGradient ( int from, int to, int steps )
    {
        gradientFrom = from;
        gradientTo = to;
    }

    /** Sets the colour blend used while the item has the focus. */
    public void setFocusGradient ( int from, int to, int steps )
    {
        focusFrom = from;
        focusTo = to;
    }

    /** Sets the font used while the item has the focus. */
    public void setFocusFont ( Font font )
    {
        focusFont = font;
    }

    /** Draws the text in bold, for captions. */
    public void setEmphasized ( boolean emphasized )
    {
        this.emphasized = emphasized;
    }

    /** Sets the receiver of the item's command. */
    public void setCommandListener ( ItemListener listener )
    {
        this.listener = listener;
    }

    /** @return The value a subclass stored */
    public String getValue()
    {
        return value;
    }

    /**
     * Repaints the screen that shows the item.
     */
    public void refresh()
    {
        CanvasScreen s = screen;
        if ( s != null )
        {
            s.repaint();
        }
    }

    /**
     * Paints the item: by default its background and border.
     * @param s         The screen, may be null
     * @param g         The graphics
     * @param x         Left edge
     * @param y         Top edge
     * @param focused   Whether the item has the focus
     */
    public void paint ( CanvasScreen s, Graphics g, int x, int y, boolean focused )
    {
        place ( s, x, y );
        paintBox ( g, x, y, getWidth(), getHeight(), focused );
    }

    int naturalWidth()
    {
        return 0;
    }

    int naturalHeight()
    {
        return 0;
    }

    /** Whether the focus can rest on the item. */
    boolean canFocus()
    {
        return visible && focusable;
    }

    int pad()
    {
        return padding / 10;
    }

    void place ( CanvasScreen s, int px, int py )
    {
        if ( s != null )
        {
            screen = s;
        }
        x = px;
        y = py;
        placed = true;
    }

    /**
     * Draws background, blend and border of the given box.
     */
    void paintBox ( Graphics g, int x, int y, int w, int h, boolean focused )
    {
        if ( w <= 0 || h <= 0 )
        {
            return;
        }
        int r = Math.min ( cornerRadius / 2, Math.min ( w, h ) / 2 );
        int from = gradientFrom, to = gradientTo;
        if ( focused && focusFrom != -1 )
        {
            from = focusFrom;
            to = focusTo;
        }
        if ( from != -1 )
        {
            fillGradient ( g, x, y, w, h, from, to == -1 ? from : to, r );
        }
        else if ( background != -1 )
        {
            g.setColor ( background );
            if ( r > 0 )
            {
                g.fillRoundRect ( x, y, w, h, r * 2, r * 2 );
            }
            else
            {
                g.fillRect ( x, y, w, h );
            }
        }
        int line = bordered ? borderColor : -1;
        if ( focused && focusColor != -1 )
        {
            line = focusColor;
        }
        // the focus border is drawn twice as thick
        for ( int i = 0; line != -1 && i < ( line == focusColor && focused ? 2 : 1 ); i++ )
        {
            g.setColor ( line );
            if ( r > 0 )
            {
                g.drawRoundRect ( x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i, r * 2, r * 2 );
            }
            else
            {
                g.drawRect ( x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i );
            }
        }
    }

    /**
     * Fills the box line by line with colours from the first to the second,
     * leaving the rounded corners out.
     */
    static void fillGradient ( Graphics g, int x, int y, int w, int h, int from, int to, int r )
    {
        int n = Math.max ( 1, h - 1 );
        for ( int i = 0; i < h; i++ )
        {
            int c = 0;
            for ( int shift = 0; shift <= 16; shift += 8 )
            {
                int a = ( from >> shift ) & 255, b = ( to >> shift ) & 255;
                c |= ( a + ( b - a ) * i / n ) << shift;
            }
            int inset = 0;
            int d = i < r ? r - i : ( i > h - 1 - r ? i - ( h - 1 - r ) : 0 );
            if ( d > 0 )
            {
                inset = r - ( int ) Math.sqrt ( r * r - d * d );
            }
            g.setColor ( c );
            g.fillRect ( x + inset, y + i, w - 2 * inset, 1 );
        }
    }
}
