/*
 * Replacement of the de.dynetic GUI toolkit, written for this program from what its screens call.
 */
package de.dynetic.gui;

import javax.microedition.lcdui.Graphics;

/**
 * A horizontal line.
 */
public class Separator extends Item
{
    private int thickness;
    private int color;

    /**
     * Creates the line.
     * @param thickness Line thickness
     * @param w         Width
     * @param h         Height of the item
     * @param margin    Space above and below the line
     * @param color     Line colour
     * @param bg        Background colour, -1 for none
     */
    public Separator ( int thickness, int w, int h, int margin, int color, int bg )
    {
        this.thickness = Math.max ( 1, thickness );
        width = w;
        height = Math.max ( h, this.thickness ) + 2 * margin;
        this.color = color;
        background = bg;
    }

    /**
     * Draws the line in the middle of the item.
     */
    public void paint ( CanvasScreen s, Graphics g, int x, int y, boolean focused )
    {
        super.paint ( s, g, x, y, focused );
        g.setColor ( color );
        g.fillRect ( x, y + ( getHeight() - thickness ) / 2, getWidth(), thickness );
    }
}
