/*
 * Replacement of the de.dynetic GUI toolkit, written for this program from what its screens call.
 */
package de.dynetic.gui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A box with a tick and a text beside it. FIRE or a tap hands it to its
 * listener, or toggles it when it has none.
 */
public class CheckBox extends Item
{
    private String text;
    private int textColor;
    private Font font;
    private boolean checked;

    /**
     * Creates the check box, not checked.
     * @param fg        Text colour
     * @param bg        Background colour, -1 for none
     * @param focusFont Font while focused
     * @param font      Font
     * @param w         Width
     */
    public CheckBox ( String text, int fg, int bg, Font focusFont, Font font, int w )
    {
        this.text = text == null ? "" : text;
        textColor = fg;
        background = bg;
        this.focusFont = focusFont;
        this.font = font == null ? Font.getDefaultFont() : font;
        width = w;
        focusable = true;
    }

    /** @return Whether the box is ticked */
    public boolean isChecked()
    {
        return checked;
    }

    /** Ticks or clears the box. */
    public void setChecked ( boolean checked )
    {
        this.checked = checked;
        refresh();
    }

    private int boxSize()
    {
        return Math.max ( 8, font.getHeight() - 4 );
    }

    int naturalHeight()
    {
        int w = Math.max ( 1, getWidth() - boxSize() - 8 );
        return Math.max ( boxSize(), Label.wrap ( text, font, w ).length * font.getHeight() ) + 4;
    }

    /**
     * Draws the box, the tick and the text.
     */
    public void paint ( CanvasScreen s, Graphics g, int x, int y, boolean focused )
    {
        super.paint ( s, g, x, y, focused );
        int b = boxSize(), h = getHeight();
        int bx = x + 2, by = y + ( h - b ) / 2;
        g.setColor ( 0xFFFFFF );
        g.fillRect ( bx, by, b, b );
        g.setColor ( focused ? 0 : 0x808080 );
        g.drawRect ( bx, by, b - 1, b - 1 );
        if ( checked )
        {
            g.setColor ( 0 );
            g.fillRect ( bx + 3, by + 3, b - 6, b - 6 );
        }
        Font f = focused && focusFont != null ? focusFont : font;
        String[] ls = Label.wrap ( text, font, Math.max ( 1, getWidth() - b - 8 ) );
        int ty = y + ( h - ls.length * f.getHeight() ) / 2;
        g.setFont ( f );
        g.setColor ( textColor );
        for ( int i = 0; i < ls.length; i++ )
        {
            g.drawString ( ls[i], bx + b + 4, ty, Graphics.TOP | Graphics.LEFT );
            ty += f.getHeight();
        }
    }
}
