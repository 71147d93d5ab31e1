/*
 * Replacement of the de.dynetic GUI toolkit, written for this program from what its screens call.
 */
package de.dynetic.gui;

import javax.microedition.lcdui.Font;

/**
 * A label used as an entry of a list: it has a least height and carries a
 * string of data, returned by getValue().
 */
public class ListItem extends Label
{
    private int minHeight;

    /**
     * Creates the entry.
     * @param fg        Text colour
     * @param bg        Background colour, -1 for none
     * @param border    Border colour, -1 for none
     * @param padding   Inner padding
     * @param focus     Border colour while focused, -1 for none
     */
    public ListItem ( String text, int fg, int bg, int border, int padding, int focus, Font font, int w )
    {
        super ( text, fg, bg, border, padding, font, w );
        focusColor = focus;
    }

    /** Sets the least height. */
    public void setMinHeight ( int h )
    {
        minHeight = h;
    }

    /** Stores the data string that getValue() returns. */
    public void setData ( String data )
    {
        value = data;
    }

    int naturalHeight()
    {
        return Math.max ( minHeight, super.naturalHeight() );
    }
}
