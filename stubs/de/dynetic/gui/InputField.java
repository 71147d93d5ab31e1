/*
 * Replacement of the de.dynetic GUI toolkit, written for this program from what its screens call.
 */
package de.dynetic.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import de.dynetic.event.FieldListener;
import de.ixmevo.misc.AppConfig;

/**
 * A one-line text entry. Printable key codes insert their character at the
 * caret, AppConfig.keyClear deletes the character before it, LEFT and RIGHT
 * move it. Input modes 2, 5 and 8 take digits only; a decimal field also takes
 * '.' and ','. Text set by code is selected as a whole (unless the caret is
 * kept at the end), so the next key replaces or clears it.
 */
public class InputField extends Item
{
    private String text = "";
    private int caret;
    private int maxLength;
    private int inputMode;
    private boolean decimal, password, editing, focused, changed, allSelected, cursorAtEnd;
    private Font font = Font.getDefaultFont();
    private int textColor;
    private Label hintLabel;
    private FieldListener fieldListener;

    /**
     * Creates an empty field.
     * @param maxLen    Most characters, 0 or less for no limit
     * @param mode      Input mode: 0 text, 5 digits
     * @param w         Width
     * @param h         Height, -1 for one line
     */
    public InputField ( int maxLen, int mode, int w, int h )
    {
        maxLength = maxLen;
        inputMode = mode;
        width = w;
        height = h;
        focusable = true;
        background = 0xFFFFFF;
        borderColor = 0x808080;
    }

    /** @return The text */
    public String getText()
    {
        return text;
    }

    /**
     * Sets the text without telling the listener; the caret goes to the end.
     */
    public void setText ( String text )
    {
        this.text = text == null ? "" : text;
        caret = this.text.length();
        changed = false;
        allSelected = !cursorAtEnd && caret > 0;
        refresh();
    }

    /** @return The number of characters */
    public int getLength()
    {
        return text.length();
    }

    /** @return Whether a key changed the text since it was last set */
    public boolean isChanged()
    {
        return changed;
    }

    /** @return Whether the field is being edited */
    public boolean isEditing()
    {
        return editing;
    }

    /**
     * Starts or stops editing. The listener hears changeFieldCallback when
     * editing starts and onEditFocus when it stops.
     */
    public void setEditing ( boolean editing )
    {
        if ( this.editing == editing )
        {
            return;
        }
        this.editing = editing;
        if ( editing )
        {
            showMode();
        }
        refresh();
        if ( fieldListener != null )
        {
            if ( editing )
            {
                fieldListener.changeFieldCallback ( this );
            }
            else
            {
                fieldListener.onEditFocus ( this );
            }
        }
    }

    /**
     * Handles a key: inserts a printable character, deletes on keyClear,
     * moves the caret on LEFT and RIGHT.
     * @return Whether the key was used
     */
    public boolean handleKey ( int key, int gameAction )
    {
        if ( key >= 32 )
        {
            char c = ( char ) key;
            if ( ( decimal || isDigits() ) && ( c < '0' || c > '9' ) && !( decimal && ( c == '.' || c == ',' ) ) )
            {
                return false;
            }
            if ( allSelected )
            {
                text = "";
                caret = 0;
                allSelected = false;
            }
            if ( maxLength > 0 && text.length() >= maxLength )
            {
                return true;
            }
            text = text.substring ( 0, caret ) + c + text.substring ( caret );
            caret++;
            return edited();
        }
        if ( key == AppConfig.keyClear )
        {
            if ( allSelected )
            {
                text = "";
                caret = 0;
                allSelected = false;
                return edited();
            }
            if ( caret <= 0 )
            {
                return false;
            }
            text = text.substring ( 0, caret - 1 ) + text.substring ( caret );
            caret--;
            return edited();
        }
        if ( gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT )
        {
            allSelected = false;
            if ( gameAction == Canvas.LEFT && caret > 0 )
            {
                caret--;
            }
            else if ( gameAction == Canvas.RIGHT && caret < text.length() )
            {
                caret++;
            }
            refresh();
            if ( fieldListener != null )
            {
                fieldListener.onFieldValidate ( this );
            }
            return true;
        }
        return false;
    }

    private boolean edited()
    {
        changed = true;
        if ( !editing )
        {
            setEditing ( true );
        }
        refresh();
        if ( fieldListener != null )
        {
            fieldListener.onFieldChanged ( this );
            fieldListener.onFieldValidate ( this );
        }
        return true;
    }

    /** Key releases need no handling here. */
    public void handleKeyRelease ( int key )
    {
    }

    /** @return The caret position, 0 before the first character */
    public int getCaretPosition()
    {
        return caret;
    }

    /** Sets the input mode: 0 text; 2, 5, 8 digits. */
    public void setInputMode ( int mode )
    {
        inputMode = mode;
        showMode();
        refresh();
    }

    private boolean isDigits()
    {
        return inputMode == 2 || inputMode == 5 || inputMode == 8;
    }

    private void showMode()
    {
        if ( hintLabel != null )
        {
            hintLabel.setText ( decimal || isDigits() ? "123" : "abc" );
        }
    }

    /** Shows stars instead of the text. */
    public void setPassword ( boolean password )
    {
        this.password = password;
    }

    /** Names the field (kept for the callers). */
    public void setName ( String name )
    {
    }

    /** Sets the receiver of the field's changes. */
    public void setListener ( FieldListener listener )
    {
        fieldListener = listener;
    }

    /** Sets the label that shows the input mode ("abc" or "123") while editing. */
    public void setHintLabel ( Label label )
    {
        hintLabel = label;
        if ( editing )
        {
            showMode();
        }
    }

    /** Predictive input is not offered (kept for the callers). */
    public void setPredictive ( boolean predictive )
    {
    }

    /** The text always scrolls to keep the caret visible (kept for the callers). */
    public void setScrollable ( boolean scrollable )
    {
    }

    /**
     * With true, text set by code from now on is not selected.
     */
    public void setCursorAtEnd ( boolean atEnd )
    {
        cursorAtEnd = atEnd;
    }

    /** Sets the font. */
    public void setFont ( Font font )
    {
        this.font = font == null ? Font.getDefaultFont() : font;
    }

    /** Takes a price: digits, '.' and ','. */
    public void setDecimal ( boolean decimal )
    {
        this.decimal = decimal;
    }

    /** Sets the input filter (the decimal setting decides here; kept for the callers). */
    public void setInputType ( int type )
    {
    }

    /** Sets the text colour. */
    public void setTextColor ( int color )
    {
        textColor = color;
    }

    /** Sets the most characters. */
    public void setMaxLength ( int max )
    {
        maxLength = max;
    }

    /** Draws a white background, or none. */
    public void setBackgroundVisible ( boolean visible )
    {
        if ( !visible )
        {
            background = -1;
        }
        else if ( background == -1 )
        {
            background = 0xFFFFFF;
        }
    }

    /** @return Whether the whole text is selected */
    public boolean isAllSelected()
    {
        return allSelected;
    }

    /** @return Whether the field has the focus */
    public boolean isFocused()
    {
        return focused;
    }

    /** Sets the focus flag (the screen sets it as the focus moves). */
    public void setFocused ( boolean focused )
    {
        this.focused = focused;
        refresh();
    }

    int naturalWidth()
    {
        return font.stringWidth ( "MMMMMMMM" ) + 4;
    }

    int naturalHeight()
    {
        return font.getHeight() + 4 + 2 * pad();
    }

    /**
     * Draws box, text (scrolled to keep the caret visible) and, while editing, the caret.
     */
    public void paint ( CanvasScreen s, Graphics g, int x, int y, boolean focused )
    {
        place ( s, x, y );
        focused = focused || this.focused;
        int w = getWidth(), h = getHeight();
        paintBox ( g, x, y, w, h, focused );
        Font f = focused && focusFont != null ? focusFont : font;
        String shown = text;
        if ( password )
        {
            StringBuffer stars = new StringBuffer();
            for ( int i = 0; i < text.length(); i++ )
            {
                stars.append ( '*' );
            }
            shown = stars.toString();
        }
        int p = pad() + 2;
        int inner = w - 2 * p;
        int caretX = f.substringWidth ( shown, 0, Math.min ( caret, shown.length() ) );
        int tx = x + p - Math.max ( 0, caretX - inner + 1 );
        int ty = y + ( h - f.getHeight() ) / 2;
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect ( x + p, y, inner, h );
        if ( allSelected && editing )
        {
            g.setColor ( 0xA8C8F0 );
            g.fillRect ( tx, ty, f.stringWidth ( shown ), f.getHeight() );
        }
        g.setFont ( f );
        g.setColor ( textColor );
        g.drawString ( shown, tx, ty, Graphics.TOP | Graphics.LEFT );
        if ( editing )
        {
            g.drawLine ( tx + caretX, ty, tx + caretX, ty + f.getHeight() - 1 );
        }
        g.setClip ( cx, cy, cw, ch );
    }
}
