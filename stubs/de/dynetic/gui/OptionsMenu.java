/*
 * Replacement of the de.dynetic GUI toolkit, written for this program from what its screens call.
 */
package de.dynetic.gui;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import de.dynetic.event.MenuListener;
import de.ixmevo.misc.AppConfig;

/**
 * The options menu of a screen: a box of entries above the soft key bar.
 * An entry with sub-entries opens a second box beside it. UP and DOWN move,
 * FIRE, RIGHT or the left soft key open or choose, LEFT or the right soft key
 * close a second box or the menu. Choosing closes the menu, gives the soft keys
 * their labels from before it opened and calls the listener.
 */
public class OptionsMenu extends Panel
{
    private CanvasScreen owner;
    private MenuListener menuListener;
    private Hashtable subItems = new Hashtable();
    private Vector disabled = new Vector();
    private boolean open, wrap;
    private int selected, subSelected;
    private int openParent = -1;
    private int margin;
    private String savedLeft, savedRight;

    /**
     * Creates the menu.
     * @param entries   First entries (Items), may be empty
     * @param screen    The screen that shows the menu
     */
    public OptionsMenu ( Vector entries, CanvasScreen screen )
    {
        super ( -1, -1, 0xFFFFFF, 1 );
        owner = screen;
        for ( int i = 0; i < entries.size(); i++ )
        {
            add ( ( Item ) entries.elementAt ( i ), 1 );
        }
    }

    /**
     * Replaces all entries; second layers are dropped.
     */
    public void setItems ( Panel[] entries )
    {
        clear();
        subItems.clear();
        disabled.removeAllElements();
        for ( int i = 0; i < entries.length; i++ )
        {
            add ( style ( entries[i] ), 1 );
        }
    }

    /** Replaces the entry at the index. */
    public void setItem ( Panel entry, int index )
    {
        children.setElementAt ( style ( entry ), index );
    }

    /**
     * Sets the second layer of an entry; its ids are parent * 100 + index.
     */
    public void setSubItems ( Panel[] entries, int parent )
    {
        Vector v = new Vector();
        for ( int i = 0; i < entries.length; i++ )
        {
            v.addElement ( style ( entries[i] ) );
        }
        subItems.put ( new Integer ( parent ), v );
    }

    /** @return Whether the menu is shown */
    public boolean isOpen()
    {
        return open;
    }

    /**
     * Shows or hides the menu. Opening selects the first entry and remembers
     * the soft key labels, which closing the menu from within restores.
     */
    public void setOpen ( boolean open )
    {
        if ( open && !this.open )
        {
            selected = 0;
            openParent = -1;
            savedLeft = owner.leftSoftKey.getLabel();
            savedRight = owner.rightSoftKey.getLabel();
        }
        this.open = open;
        owner.repaint();
    }

    /**
     * Handles a key while the menu is open.
     */
    public void handleKey ( int keyCode )
    {
        int action = 0;
        try
        {
            action = owner.getGameAction ( keyCode );
        }
        catch ( Throwable e )
        {
        }
        Vector layer = layer();
        int n = layer.size();
        if ( keyCode == AppConfig.keyBack || ( action == Canvas.LEFT && openParent >= 0 ) )
        {
            if ( openParent >= 0 )
            {
                openParent = -1;
            }
            else if ( keyCode == AppConfig.keyBack )
            {
                close();
            }
        }
        else if ( keyCode == AppConfig.keyConfirm || action == Canvas.FIRE || action == Canvas.RIGHT )
        {
            choose ( keyCode != AppConfig.keyConfirm && action == Canvas.RIGHT );
        }
        else if ( ( action == Canvas.UP || action == Canvas.DOWN ) && n > 0 )
        {
            int s = ( openParent >= 0 ? subSelected : selected ) + ( action == Canvas.UP ? -1 : 1 );
            s = wrap ? ( s + n ) % n : Math.max ( 0, Math.min ( n - 1, s ) );
            if ( openParent >= 0 )
            {
                subSelected = s;
            }
            else
            {
                selected = s;
            }
        }
        owner.repaint();
    }

    /** Kept for the callers: the layers are drawn side by side. */
    public void setColumns ( int columns )
    {
    }

    /** Kept for the callers: the screen places the menu above its soft key bar. */
    public void setSoftKeyBar ( Label bar )
    {
    }

    /** Sets the receiver of the chosen entries. */
    public void setListener ( MenuListener listener )
    {
        menuListener = listener;
    }

    /** Lets UP and DOWN wrap around at the ends. */
    public void setWrap ( boolean wrap )
    {
        this.wrap = wrap;
    }

    /** Sets the space between the screen's left edge and the menu. */
    public void setMargin ( int margin )
    {
        this.margin = margin;
    }

    /**
     * Drops the entry with the id from the second layer of the entry.
     */
    public void removeItem ( int menu, int id )
    {
        Vector v = ( Vector ) subItems.get ( new Integer ( menu ) );
        if ( v == null )
        {
            return;
        }
        for ( int i = v.size() - 1; i >= 0; i-- )
        {
            if ( ( ( Item ) v.elementAt ( i ) ).getId() == id )
            {
                v.removeElementAt ( i );
            }
        }
        subSelected = 0;
    }

    /**
     * Greys out the second layer of the entry; its entries can't be chosen.
     */
    public void disableMenu ( int menu )
    {
        disabled.addElement ( new Integer ( menu ) );
        Vector v = ( Vector ) subItems.get ( new Integer ( menu ) );
        for ( int i = 0; v != null && i < v.size(); i++ )
        {
            Panel entry = ( Panel ) v.elementAt ( i );
            for ( int j = 0; j < entry.children.size(); j++ )
            {
                if ( entry.children.elementAt ( j ) instanceof Label )
                {
                    ( ( Label ) entry.children.elementAt ( j ) ).textColor = 0xA0A0A0;
                }
            }
        }
    }

    /** Kept for the callers: the menu has one look. */
    public void setMode ( int mode )
    {
    }

    /**
     * Closes the menu and gives the soft keys back their labels.
     */
    void close()
    {
        setOpen ( false );
        openParent = -1;
        owner.setMenuOpen ( false );
        if ( savedLeft != null )
        {
            owner.leftSoftKey.setLabel ( savedLeft );
            owner.rightSoftKey.setLabel ( savedRight );
        }
    }

    /**
     * Opens the second layer of the selected entry, or chooses the entry.
     */
    private void choose ( boolean openOnly )
    {
        Vector layer = layer();
        int s = openParent >= 0 ? subSelected : selected;
        if ( s >= layer.size() )
        {
            return;
        }
        if ( openParent < 0 )
        {
            Vector sub = ( Vector ) subItems.get ( new Integer ( s ) );
            if ( sub != null )
            {
                if ( !sub.isEmpty() )
                {
                    openParent = s;
                    subSelected = 0;
                }
                return;
            }
        }
        else if ( disabled.contains ( new Integer ( openParent ) ) )
        {
            return;
        }
        if ( !openOnly )
        {
            Item entry = ( Item ) layer.elementAt ( s );
            close();
            if ( menuListener != null )
            {
                menuListener.onItemClicked ( entry );
            }
        }
    }

    private Vector layer()
    {
        if ( openParent >= 0 )
        {
            Vector v = ( Vector ) subItems.get ( new Integer ( openParent ) );
            if ( v != null )
            {
                return v;
            }
            openParent = -1;
        }
        return children;
    }

    /**
     * Entries take the menu's focus blend unless they have their own.
     */
    private Panel style ( Panel entry )
    {
        if ( entry.focusFrom == -1 )
        {
            entry.focusFrom = focusFrom == -1 ? 0xC8DCF0 : focusFrom;
            entry.focusTo = focusFrom == -1 ? 0xC8DCF0 : focusTo;
        }
        return entry;
    }

    int layerWidth ( Vector v )
    {
        int w = 0;
        for ( int i = 0; i < v.size(); i++ )
        {
            w = Math.max ( w, ( ( Item ) v.elementAt ( i ) ).getWidth() );
        }
        return w + 2 * pad();
    }

    int layerHeight ( Vector v )
    {
        int h = 0;
        for ( int i = 0; i < v.size(); i++ )
        {
            h += ( ( Item ) v.elementAt ( i ) ).getHeight();
        }
        return h + 2 * pad();
    }

    /**
     * Paints the menu with its bottom at y, and the open second layer beside it.
     */
    public void paint ( CanvasScreen s, Graphics g, int x, int y, boolean focused )
    {
        x += margin;
        y = Math.max ( 0, y - layerHeight ( children ) );
        place ( s, x, y );
        paintLayer ( s, g, children, x, y, selected, false );
        Vector sub = openParent >= 0 ? ( Vector ) subItems.get ( new Integer ( openParent ) ) : null;
        if ( sub != null && openParent < children.size() )
        {
            int w = layerWidth ( sub ), h = layerHeight ( sub );
            Item parent = ( Item ) children.elementAt ( openParent );
            int sx = Math.max ( 0, Math.min ( x + layerWidth ( children ) - 10, s.getWidth() - w ) );
            int sy = Math.max ( 0, Math.min ( parent.getY(), y + layerHeight ( children ) - h ) );
            paintLayer ( s, g, sub, sx, sy, subSelected, disabled.contains ( new Integer ( openParent ) ) );
        }
    }

    private void paintLayer ( CanvasScreen s, Graphics g, Vector v, int x, int y, int sel, boolean off )
    {
        int w = layerWidth ( v ), p = pad();
        int h = layerHeight ( v );
        g.setColor ( background == -1 ? 0xFFFFFF : background );
        g.fillRect ( x, y, w, h );
        g.setColor ( borderColor == -1 ? 0x808080 : borderColor );
        g.drawRect ( x, y, w - 1, h - 1 );
        int yy = y + p;
        for ( int i = 0; i < v.size(); i++ )
        {
            Item entry = ( Item ) v.elementAt ( i );
            entry.setWidth ( w - 2 * p );
            entry.paint ( s, g, x + p, yy, i == sel && !off );
            yy += entry.getHeight();
        }
    }

    /**
     * A tap while the menu is open: on an entry it selects and chooses it,
     * elsewhere it closes the menu.
     */
    void pointer ( int px, int py )
    {
        if ( openParent >= 0 && hit ( layer(), px, py, true ) )
        {
            return;
        }
        openParent = -1;
        if ( !hit ( children, px, py, false ) )
        {
            close();
        }
        owner.repaint();
    }

    private boolean hit ( Vector v, int px, int py, boolean sub )
    {
        for ( int i = 0; i < v.size(); i++ )
        {
            Item e = ( Item ) v.elementAt ( i );
            if ( px >= e.x && py >= e.y && px < e.x + e.getWidth() && py < e.y + e.getHeight() )
            {
                if ( sub )
                {
                    subSelected = i;
                }
                else
                {
                    selected = i;
                }
                choose ( false );
                return true;
            }
        }
        return false;
    }
}
