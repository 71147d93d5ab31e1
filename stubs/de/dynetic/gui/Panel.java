/*
 * Replacement of the de.dynetic GUI toolkit, written for this program from what its screens call.
 */
package de.dynetic.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A container that places its children in rows of a given number of cells
 * (1 stacks them). In a row of several cells the children follow each other
 * from the left, those aligned right (3) sit at the right edge; a child alone
 * in its row is aligned left (1), right (3) or centred (other values).
 * Children are centred in the height of their row.
 */
public class Panel extends Item
{
    Vector children = new Vector();
    private Vector aligns = new Vector();
    private int columns;
    private int focusIndex = -1;

    /**
     * A panel as large as its children.
     * @param cols  Cells per row
     */
    public Panel ( int cols )
    {
        this ( -1, -1, -1, cols );
    }

    /**
     * A panel that stacks its children.
     * @param w     Width, -1 to fit
     * @param h     Height, -1 to fit
     * @param bg    Background colour, -1 for none
     */
    public Panel ( int w, int h, int bg )
    {
        this ( w, h, bg, 1 );
    }

    /**
     * A panel with the given cells per row.
     */
    public Panel ( int w, int h, int bg, int cols )
    {
        width = w;
        height = h;
        background = bg;
        columns = Math.max ( 1, cols );
    }

    /**
     * Puts the item in the next cell.
     * @param align 1 left, 2 centre, 3 right
     */
    public void add ( Item item, int align )
    {
        synchronized ( children )
        {
            children.addElement ( item );
            aligns.addElement ( new Integer ( align ) );
        }
    }

    /**
     * Puts the item in the next cell, aligned left; in a stacking panel it is a new row.
     */
    public void add ( Item row )
    {
        add ( row, 1 );
    }

    /**
     * Puts the item in the next cell (both layout values are always 1 here).
     */
    public void addCell ( Item item, int a, int b )
    {
        add ( item, 1 );
    }

    /** Removes all children. */
    void clear()
    {
        synchronized ( children )
        {
            children.removeAllElements();
            aligns.removeAllElements();
        }
    }

    /** @return The child at the index */
    public Item getItem ( int index )
    {
        return ( Item ) children.elementAt ( index );
    }

    /**
     * @return The child that has the focus when the panel has it: the one set
     * by setFocusIndex, else the first focusable child; null if none
     */
    public Item getFocusedChild()
    {
        synchronized ( children )
        {
            if ( focusIndex >= 0 && focusIndex < children.size() && getItem ( focusIndex ).canFocus() )
            {
                return getItem ( focusIndex );
            }
            for ( int i = 0; i < children.size(); i++ )
            {
                if ( getItem ( i ).canFocus() )
                {
                    return getItem ( i );
                }
            }
        }
        return null;
    }

    /** @return Cells per row */
    public int getOrientation()
    {
        return columns;
    }

    /** @return The background colour */
    public int getBackground()
    {
        return background;
    }

    /** Sets the child that takes the focus. */
    public void setFocusIndex ( int index )
    {
        focusIndex = index;
    }

    /**
     * Fixes the size, or with false lets the panel fit its children again.
     */
    public void setFixedSize ( boolean fixed, int w, int h )
    {
        width = fixed ? w : -1;
        height = fixed ? h : -1;
    }

    boolean canFocus()
    {
        return visible && ( focusable || getFocusedChild() != null );
    }

    int naturalWidth()
    {
        int max = 0;
        synchronized ( children )
        {
            int n = children.size();
            for ( int r = 0; r < n; r += columns )
            {
                int w = 0;
                for ( int j = r; j < Math.min ( n, r + columns ); j++ )
                {
                    if ( getItem ( j ).visible )
                    {
                        w += getItem ( j ).getWidth();
                    }
                }
                max = Math.max ( max, w );
            }
        }
        return max + indent + 2 * pad();
    }

    int naturalHeight()
    {
        return arrange ( null, null );
    }

    /**
     * Places the children: fills their positions in the panel into the
     * arrays when given, and returns the height the children take.
     */
    int arrange ( int[] xs, int[] ys )
    {
        synchronized ( children )
        {
            int n = children.size(), p = pad();
            int avail = getWidth() - indent - 2 * p;
            int[] ws = new int[n], hs = new int[n];
            int yy = p;
            for ( int r = 0; r < n; r += columns )
            {
                int end = Math.min ( n, r + columns );
                int rowH = 0, rightW = 0, count = 0;
                for ( int j = r; j < end; j++ )
                {
                    Item c = getItem ( j );
                    if ( c.visible )
                    {
                        ws[j] = c.getWidth();
                        hs[j] = c.getHeight();
                        rowH = Math.max ( rowH, hs[j] );
                        count++;
                        if ( align ( j ) == 3 )
                        {
                            rightW += ws[j];
                        }
                    }
                }
                int lx = 0, rx = avail - rightW;
                for ( int j = r; j < end; j++ )
                {
                    Item c = getItem ( j );
                    if ( !c.visible )
                    {
                        continue;
                    }
                    int a = align ( j ), cx;
                    if ( count == 1 )
                    {
                        cx = a == 1 ? 0 : ( a == 3 ? avail - ws[j] : ( avail - ws[j] ) / 2 );
                    }
                    else if ( a == 3 )
                    {
                        cx = rx;
                        rx += ws[j];
                    }
                    else
                    {
                        cx = lx;
                        lx += ws[j];
                    }
                    if ( xs != null && j < xs.length )
                    {
                        xs[j] = indent + p + Math.max ( 0, cx );
                        ys[j] = yy + ( rowH - hs[j] ) / 2;
                    }
                }
                yy += rowH;
            }
            return yy + p;
        }
    }

    private int align ( int index )
    {
        return ( ( Integer ) aligns.elementAt ( index ) ).intValue();
    }

    /**
     * Paints background, blend, border and the children.
     */
    public void paint ( CanvasScreen s, Graphics g, int x, int y, boolean focused )
    {
        place ( s, x, y );
        paintBox ( g, x, y, getWidth(), getHeight(), focused );
        Item fc = focused ? getFocusedChild() : null;
        synchronized ( children )
        {
            int n = children.size();
            int[] xs = new int[n], ys = new int[n];
            arrange ( xs, ys );
            for ( int i = 0; i < n; i++ )
            {
                Item c = getItem ( i );
                if ( c.visible )
                {
                    c.paint ( s, g, x + xs[i], y + ys[i], c == fc );
                }
            }
        }
    }
}
