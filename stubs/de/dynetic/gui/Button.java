/*
 * Replacement of the de.dynetic GUI toolkit, written for this program from what its screens call.
 */
package de.dynetic.gui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The label of a soft key. The screen draws it in the soft key bar, in the
 * bar's font and text colour.
 */
public class Button extends Item
{
    String label = "";
    Font font = Font.getDefaultFont();
    int color;

    Button()
    {
    }

    /** Sets the label and repaints. */
    public void setLabel ( String label )
    {
        this.label = label == null ? "" : label;
        refresh();
    }

    /** @return The label */
    public String getLabel()
    {
        return label;
    }

    /**
     * Draws the label, aligned in the button and centred in its height.
     */
    public void paint ( CanvasScreen s, Graphics g, int x, int y, boolean focused )
    {
        place ( s, x, y );
        int w = getWidth(), lw = font.stringWidth ( label );
        int lx = alignment == 1 ? 0 : ( alignment == 3 ? w - lw : ( w - lw ) / 2 );
        g.setFont ( font );
        g.setColor ( color );
        g.drawString ( label, x + lx, y + ( getHeight() - font.getHeight() ) / 2, Graphics.TOP | Graphics.LEFT );
    }
}
