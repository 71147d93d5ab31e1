/*
 * Replacement of the de.dynetic GUI toolkit, written for this program from what its screens call.
 */
package de.dynetic.gui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text wrapped to the width of the label, drawn in its font, colour and
 * alignment. Without a width the label is as wide as its longest line.
 */
public class Label extends Item
{
    String text;
    int textColor;
    Font font;

    private String[] lines;
    private String linesText;
    private Font linesFont;
    private int linesWidth;

    /**
     * A black label in the default font.
     */
    public Label ( String text )
    {
        this ( text, 0, -1, null, -1 );
    }

    /**
     * A label as wide as its text.
     * @param fg    Text colour
     * @param bg    Background colour, -1 for none
     */
    public Label ( String text, int fg, int bg, Font font )
    {
        this ( text, fg, bg, font, -1 );
    }

    /**
     * A label of the given width; the text wraps to it.
     */
    public Label ( String text, int fg, int bg, Font font, int w )
    {
        this.text = text == null ? "" : text;
        textColor = fg;
        background = bg;
        this.font = font == null ? Font.getDefaultFont() : font;
        width = w;
    }

    /**
     * A label with a border colour (-1 none) and a padding.
     */
    public Label ( String text, int fg, int bg, int border, int padding, Font font, int w )
    {
        this ( text, fg, bg, font, w );
        borderColor = border;
        this.padding = padding;
    }

    /** Sets the text and repaints. */
    public void setText ( String text )
    {
        this.text = text == null ? "" : text;
        refresh();
    }

    /** @return The text */
    public String getText()
    {
        return text;
    }

    /** Sets the text colour. */
    public void setTextColor ( int color )
    {
        textColor = color;
        refresh();
    }

    /** @return The font */
    public Font getFont()
    {
        return font;
    }

    /** Keeps the label at its given width (labels here always keep it). */
    public void setFixedWidth ( boolean fixed )
    {
    }

    /** Sets the wrap mode (labels here always wrap at word ends). */
    public void setWrapMode ( int mode )
    {
    }

    int naturalWidth()
    {
        int w = 0;
        String[] ls = wrap ( text, font, 0 );
        for ( int i = 0; i < ls.length; i++ )
        {
            w = Math.max ( w, font.stringWidth ( ls[i] ) );
        }
        return w + 2 * pad() + indent;
    }

    int naturalHeight()
    {
        return textLines().length * font.getHeight() + 2 * pad();
    }

    /** The text broken into lines for the current width. */
    String[] textLines()
    {
        int w = width < 0 ? 0 : Math.max ( 1, width - 2 * pad() - indent );
        if ( lines == null || linesText != text || linesFont != font || linesWidth != w )
        {
            lines = wrap ( text, font, w );
            linesText = text;
            linesFont = font;
            linesWidth = w;
        }
        return lines;
    }

    Font currentFont ( boolean focused )
    {
        Font f = focused && focusFont != null ? focusFont : font;
        if ( emphasized )
        {
            f = Font.getFont ( f.getFace(), f.getStyle() | Font.STYLE_BOLD, f.getSize() );
        }
        return f;
    }

    /**
     * Paints background, border and the lines of text.
     */
    public void paint ( CanvasScreen s, Graphics g, int x, int y, boolean focused )
    {
        place ( s, x, y );
        int w = getWidth();
        paintBox ( g, x, y, w, getHeight(), focused );
        if ( textColor == -1 )
        {
            return;
        }
        Font f = currentFont ( focused );
        String[] ls = textLines();
        int p = pad();
        int inner = w - 2 * p - indent;
        int ty = y + p;
        g.setFont ( f );
        g.setColor ( textColor );
        for ( int i = 0; i < ls.length; i++ )
        {
            int lw = f.stringWidth ( ls[i] );
            int lx = alignment == 1 ? 0 : ( alignment == 3 ? inner - lw : ( inner - lw ) / 2 );
            g.drawString ( ls[i], x + p + indent + Math.max ( 0, lx ), ty, Graphics.TOP | Graphics.LEFT );
            ty += f.getHeight();
        }
    }

    /**
     * Breaks a text into lines no wider than the width, at spaces where
     * possible; '\n' always breaks. A width of 0 breaks only at '\n'.
     */
    static String[] wrap ( String text, Font f, int maxWidth )
    {
        Vector out = new Vector();
        int pos = 0;
        while ( true )
        {
            int nl = text.indexOf ( '\n', pos );
            String para = text.substring ( pos, nl < 0 ? text.length() : nl );
            if ( para.endsWith ( "\r" ) )
            {
                para = para.substring ( 0, para.length() - 1 );
            }
            int start = 0, len = para.length();
            while ( maxWidth > 0 && len - start > 0 && f.substringWidth ( para, start, len - start ) > maxWidth )
            {
                int end = start, space = -1;
                while ( end < len && f.substringWidth ( para, start, end - start + 1 ) <= maxWidth )
                {
                    if ( para.charAt ( end ) == ' ' )
                    {
                        space = end;
                    }
                    end++;
                }
                if ( end < len && para.charAt ( end ) == ' ' )
                {
                    space = end;
                }
                if ( space > start )
                {
                    end = space;
                }
                else if ( end == start )
                {
                    end = start + 1;
                }
                out.addElement ( para.substring ( start, end ) );
                start = end;
                while ( start < len && para.charAt ( start ) == ' ' )
                {
                    start++;
                }
            }
            if ( start < len || start == 0 )
            {
                out.addElement ( para.substring ( start ) );
            }
            if ( nl < 0 )
            {
                break;
            }
            pos = nl + 1;
        }
        String[] result = new String[out.size()];
        out.copyInto ( result );
        return result;
    }
}
