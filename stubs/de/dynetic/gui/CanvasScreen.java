/*
 * Replacement of the de.dynetic GUI toolkit, written for this program from what its screens call.
 */
package de.dynetic.gui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import de.ixmevo.misc.AppConfig;

/**
 * A full-screen canvas that shows a list of items: the fixed header items
 * (added with a gap of -1) and the header layout at the top, the other items
 * below them from top to bottom, scrolled to keep the focused item in view,
 * and the soft key bar with the labels of the two soft keys at the bottom.
 * UP and DOWN move the focus among the focusable items (a panel takes the
 * focus when it or one of its children is focusable); FIRE or a tap hands the
 * focused item to its listener. Items may be added and removed from any thread.
 */
public abstract class CanvasScreen extends Canvas
{
    /** Width of the screen; set by every screen, 240 until the first is made */
    public static int screenWidth = 240;

    /** Grey used for lines */
    public static int defaultItemColor = 0xA0A0A0;

    /** Bold font for focused entries */
    public static Font menuFont = Font.getFont ( Font.getDefaultFont().getFace(), Font.STYLE_BOLD,
                                  Font.getDefaultFont().getSize() );

    /** The item that has the focus, or null */
    public Item activeItem;

    /** The options menu, drawn over the screen while open */
    public OptionsMenu optionsMenu;

    /** The bar at the bottom behind the soft key labels */
    public Label softKeyBar;

    /** Height of the soft key bar */
    public int softKeyBarHeight;

    /** Label of the left soft key (AppConfig.keyConfirm) */
    public Button leftSoftKey = new Button();

    /** Label of the right soft key (AppConfig.keyBack) */
    public Button rightSoftKey = new Button();

    /** The item above the visible area: the fixed header once one is added */
    public Item titleBar = new Item();

    /** An empty bar kept for the screens that measure it */
    public Item menuBar = new Item();

    /** A panel fixed below the header, e.g. a search box */
    public Panel headerLayout;

    /** Height a screen keeps for its header layout */
    public int headerHeight;

    /** The header panel a screen builds */
    public Panel headerPanel;

    /** Index of the focused item in getItems(), -1 if none */
    public int selectedIndex = -1;

    /** How far the items are scrolled up, in pixels */
    public int scrollOffset;

    /** Set while a load of the screen is being cancelled */
    public boolean closing;

    /** A cache the screens keep */
    public Object cache;

    private final Vector items = new Vector();
    private int background;
    private boolean scrollable = true;
    private boolean dragging, reveal;
    private int pressX, pressY, dragY;
    private int contentHeight;

    /**
     * Creates the screen in full-screen mode.
     * @param bg    Background colour, -1 for none
     */
    public CanvasScreen ( int bg )
    {
        background = bg;
        setFullScreenMode ( true );
        int w = 0;
        try
        {
            w = getWidth();
        }
        catch ( Throwable e )
        {
        }
        if ( w > 0 )
        {
            screenWidth = w;
        }
        rightSoftKey.setAlignment ( 3 );
    }

    /**
     * Adds an item below the others.
     * @param item  The item
     * @param x     Its left edge, -1 to centre it
     * @param gap   The space above it; -1 makes it part of the fixed header
     */
    public void addItem ( Item item, int x, int gap )
    {
        if ( item == null )
        {
            return;
        }
        synchronized ( items )
        {
            items.removeElement ( item );
            item.offsetX = x;
            item.fixed = gap < 0;
            item.spacing = Math.max ( 0, gap );
            items.addElement ( item );
            if ( item.fixed )
            {
                titleBar = item;
            }
        }
        repaint();
    }

    /**
     * Adds an item below the others, centred, with a small gap.
     */
    public void append ( Item item )
    {
        addItem ( item, -1, 2 );
    }

    /**
     * Removes an item; it loses the focus.
     */
    public void removeItem ( Item item )
    {
        synchronized ( items )
        {
            items.removeElement ( item );
        }
        if ( item != null && item == activeItem )
        {
            changeFocus ( null );
        }
        repaint();
    }

    /**
     * Removes all items with the id.
     */
    public void removeItems ( int id )
    {
        Vector gone = new Vector();
        synchronized ( items )
        {
            for ( int i = 0; i < items.size(); i++ )
            {
                if ( ( ( Item ) items.elementAt ( i ) ).getId() == id )
                {
                    gone.addElement ( items.elementAt ( i ) );
                }
            }
        }
        for ( int i = 0; i < gone.size(); i++ )
        {
            removeItem ( ( Item ) gone.elementAt ( i ) );
        }
    }

    /** @return The items, in order (the live list) */
    public Vector getItems()
    {
        return items;
    }

    /** Repaints the screen. */
    public void refresh()
    {
        repaint();
    }

    /**
     * Lays the items out now (sizes and positions are current afterwards) and repaints.
     */
    public void layoutItems()
    {
        Item auto;
        synchronized ( items )
        {
            auto = prepare();
        }
        if ( auto != null )
        {
            changeFocus ( auto );
        }
        repaint();
    }

    /** Scrolls the focused item into view at the next paint. */
    public void updateScroll()
    {
        reveal = true;
        repaint();
    }

    /** @return Whether the pointer moved since it was pressed last */
    public boolean isDragging()
    {
        return dragging;
    }

    /** Allows or forbids scrolling. */
    public void setScrollable ( boolean scrollable )
    {
        this.scrollable = scrollable;
    }

    /** Tells the screen that the options menu opened or closed. */
    public void setMenuOpen ( boolean open )
    {
        repaint();
    }

    /** Number keys have no function of their own here. */
    public void handleNumberKey()
    {
    }

    /** @return The focused item, or null */
    public Item getFocusedItem()
    {
        return activeItem;
    }

    /**
     * Gives the item the focus and scrolls it into view.
     */
    public void focus ( Item item )
    {
        changeFocus ( item );
        reveal = true;
        repaint();
    }

    /**
     * Shows the top of the content and gives the first focusable item the
     * focus without scrolling to it.
     */
    public void focusFirst()
    {
        scrollOffset = 0;
        reveal = false;
        Item first = null;
        synchronized ( items )
        {
            for ( int i = 0; i < items.size() && first == null; i++ )
            {
                Item it = ( Item ) items.elementAt ( i );
                if ( !it.fixed && it.canFocus() )
                {
                    first = it;
                }
            }
        }
        if ( first != null )
        {
            changeFocus ( first );
        }
        repaint();
    }

    /**
     * Gives the item the focus without scrolling; null takes the focus away.
     */
    public void setSelected ( Item item )
    {
        changeFocus ( item );
    }

    /** Closes the options menu if it is open. */
    public void hideMenu()
    {
        OptionsMenu menu = optionsMenu;
        if ( menu != null && menu.isOpen() )
        {
            menu.close();
        }
    }

    /**
     * Scrolls the item to the top of the visible area.
     */
    public void scrollTo ( Item item )
    {
        synchronized ( items )
        {
            prepare();
            if ( items.contains ( item ) )
            {
                scrollOffset = item.contentY - item.spacing;
                clampScroll ( getViewArea()[3] );
            }
        }
        repaint();
    }

    /** Scrolls back to the top. */
    public void scrollToTop()
    {
        scrollOffset = 0;
        repaint();
    }

    /** Sets the background colour, -1 for none. */
    public void setBackground ( int color )
    {
        background = color;
        repaint();
    }

    /** @return This canvas */
    public Canvas getCanvas()
    {
        return this;
    }

    /**
     * Reads the screen width again.
     */
    public void updateSize()
    {
        if ( getWidth() > 0 )
        {
            screenWidth = getWidth();
        }
        repaint();
    }

    /**
     * The area the items are laid out and scrolled in, as x, y, width and
     * height: below the fixed header and above the soft key bar. Dialogs
     * override it with their box.
     */
    protected int[] getViewArea()
    {
        int top = 0;
        synchronized ( items )
        {
            for ( int i = 0; i < items.size(); i++ )
            {
                Item it = ( Item ) items.elementAt ( i );
                if ( it.fixed && it.visible )
                {
                    top += it.getHeight();
                }
            }
        }
        Panel layout = headerLayout;
        if ( layout != null )
        {
            top += layout.getHeight();
        }
        Label bar = softKeyBar;
        int bottom = getHeight() - ( bar == null ? 0 : bar.getHeight() );
        return new int[] { 0, top, getWidth(), Math.max ( 0, bottom - top ) };
    }

    /**
     * Paints background, items, fixed header, soft key bar and the open menu.
     */
    protected void paint ( Graphics g )
    {
        int w = getWidth(), h = getHeight();
        Item auto;
        synchronized ( items )
        {
            auto = prepare();
            int[] a = getViewArea();
            g.setClip ( 0, 0, w, h );
            if ( background != -1 )
            {
                g.setColor ( background );
                g.fillRect ( 0, 0, w, h );
            }
            g.setClip ( a[0], a[1], a[2], a[3] );
            for ( int i = 0; i < items.size(); i++ )
            {
                Item it = ( Item ) items.elementAt ( i );
                if ( it.visible && !it.fixed && it.y + it.getHeight() > a[1] && it.y < a[1] + a[3] )
                {
                    it.paint ( this, g, it.x, it.y, it == activeItem );
                }
            }
            int top = 0;
            for ( int i = 0; i < items.size(); i++ )
            {
                Item it = ( Item ) items.elementAt ( i );
                if ( it.visible && it.fixed )
                {
                    g.setClip ( 0, top, w, it.getHeight() );
                    it.paint ( this, g, 0, top, false );
                    top += it.getHeight();
                }
            }
            Panel layout = headerLayout;
            if ( layout != null )
            {
                g.setClip ( 0, top, w, layout.getHeight() );
                layout.paint ( this, g, ( w - layout.getWidth() ) / 2, top, false );
            }
        }
        g.setClip ( 0, 0, w, h );
        Label bar = softKeyBar;
        if ( bar != null )
        {
            int by = h - bar.getHeight();
            bar.paint ( this, g, 0, by, false );
            paintKey ( g, leftSoftKey, bar, 4, by, w / 2 - 4 );
            paintKey ( g, rightSoftKey, bar, w / 2, by, w / 2 - 4 );
        }
        OptionsMenu menu = optionsMenu;
        if ( menu != null && menu.isOpen() )
        {
            menu.paint ( this, g, 0, h - ( bar == null ? 0 : bar.getHeight() ), false );
        }
        if ( auto != null )
        {
            changeFocus ( auto );
        }
    }

    private void paintKey ( Graphics g, Button key, Label bar, int x, int y, int w )
    {
        key.font = bar.font;
        key.color = bar.textColor;
        key.width = w;
        key.height = bar.getHeight();
        key.paint ( this, g, x, y, false );
    }

    /**
     * Default keys: UP and DOWN move the focus or scroll, FIRE hands the
     * focused item to its listener.
     */
    public void keyPressed ( int keyCode )
    {
        if ( keyCode == AppConfig.keyConfirm || keyCode == AppConfig.keyBack )
        {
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
        if ( action == UP || action == DOWN )
        {
            move ( action == DOWN );
        }
        else if ( action == FIRE && activeItem != null )
        {
            fire ( activeItem );
        }
    }

    /** A held UP or DOWN repeats. */
    public void keyRepeated ( int keyCode )
    {
        int action = 0;
        try
        {
            action = getGameAction ( keyCode );
        }
        catch ( Throwable e )
        {
        }
        if ( action == UP || action == DOWN )
        {
            keyPressed ( keyCode );
        }
    }

    /** Releases need no handling. */
    public void keyReleased ( int keyCode )
    {
    }

    /** Remembers where the pointer went down. */
    public void pointerPressed ( int x, int y )
    {
        pressX = x;
        pressY = y;
        dragY = y;
        dragging = false;
    }

    /** Scrolls with the pointer. */
    protected void pointerDragged ( int x, int y )
    {
        if ( !dragging && Math.abs ( x - pressX ) + Math.abs ( y - pressY ) > 6 )
        {
            dragging = true;
        }
        if ( dragging )
        {
            synchronized ( items )
            {
                scrollOffset += dragY - y;
                clampScroll ( getViewArea()[3] );
            }
            dragY = y;
            repaint();
        }
    }

    /**
     * A tap: in the soft key bar it presses the soft key under it, in an open
     * menu it picks the entry, on an item it focuses the item and hands it
     * to its listener.
     */
    public void pointerReleased ( int x, int y )
    {
        if ( dragging )
        {
            return;
        }
        OptionsMenu menu = optionsMenu;
        if ( menu != null && menu.isOpen() )
        {
            menu.pointer ( x, y );
            return;
        }
        Label bar = softKeyBar;
        if ( bar != null && y >= getHeight() - bar.getHeight() )
        {
            keyPressed ( x < getWidth() / 2 ? AppConfig.keyConfirm : AppConfig.keyBack );
            return;
        }
        Item hit = null;
        synchronized ( items )
        {
            int[] a = getViewArea();
            for ( int i = 0; i < items.size() && hit == null && y >= a[1] && y < a[1] + a[3]; i++ )
            {
                Item it = ( Item ) items.elementAt ( i );
                if ( !it.fixed && it.canFocus() && inside ( it, x, y ) )
                {
                    hit = it;
                }
            }
            if ( hit instanceof Panel )
            {
                Panel p = ( Panel ) hit;
                for ( int j = 0; j < p.children.size(); j++ )
                {
                    Item c = p.getItem ( j );
                    if ( c.canFocus() && inside ( c, x, y ) )
                    {
                        p.setFocusIndex ( j );
                    }
                }
            }
        }
        if ( hit != null )
        {
            changeFocus ( hit );
            fire ( hit );
        }
    }

    private static boolean inside ( Item it, int x, int y )
    {
        return x >= it.x && y >= it.y && x < it.x + it.getWidth() && y < it.y + it.getHeight();
    }

    /** Repaints when shown. */
    public void showNotify()
    {
        repaint();
    }

    /** Ends a drag when hidden. */
    public void hideNotify()
    {
        dragging = false;
    }

    protected void sizeChanged ( int w, int h )
    {
        updateSize();
    }

    /**
     * Lays the items out (the caller holds the item lock): their place in the
     * content and on screen. Returns the item to focus when none has the focus:
     * the first focusable one in view.
     */
    private Item prepare()
    {
        int[] a = getViewArea();
        contentHeight = measureContent() + 2;
        selectedIndex = items.indexOf ( activeItem );
        if ( reveal && selectedIndex >= 0 )
        {
            reveal = false;
            revealItem ( activeItem, a[3] );
        }
        clampScroll ( a[3] );
        Item auto = null;
        for ( int i = 0; i < items.size(); i++ )
        {
            Item it = ( Item ) items.elementAt ( i );
            if ( !it.visible || it.fixed )
            {
                continue;
            }
            it.place ( null, a[0] + ( it.offsetX < 0 ? ( a[2] - it.getWidth() ) / 2 : it.offsetX ),
                       a[1] + it.contentY - scrollOffset );
            if ( activeItem == null && auto == null && it.canFocus()
                    && it.contentY < scrollOffset + a[3] && it.contentY + it.getHeight() > scrollOffset )
            {
                auto = it;
            }
        }
        return auto;
    }

    /**
     * Places the visible items below the header one under the other in the
     * content, each after the gap it was added with.
     * @return The height they take together
     */
    protected int measureContent()
    {
        int cy = 0;
        synchronized ( items )
        {
            for ( int i = 0; i < items.size(); i++ )
            {
                Item it = ( Item ) items.elementAt ( i );
                if ( it.visible && !it.fixed )
                {
                    cy += it.spacing;
                    it.contentY = cy;
                    cy += it.getHeight();
                }
            }
        }
        return cy;
    }

    private void clampScroll ( int viewHeight )
    {
        int max = Math.max ( 0, contentHeight - viewHeight );
        scrollOffset = scrollable ? Math.max ( 0, Math.min ( max, scrollOffset ) ) : 0;
    }

    private void revealItem ( Item it, int viewHeight )
    {
        int y = it.contentY, h = it.getHeight();
        if ( y < scrollOffset )
        {
            scrollOffset = y + h <= viewHeight ? 0 : y;
        }
        else if ( y + h > scrollOffset + viewHeight )
        {
            scrollOffset = h > viewHeight ? y : y + h - viewHeight;
        }
    }

    /**
     * Moves the focus to the next focusable item in the direction if it is
     * near enough, otherwise scrolls by a third of the view.
     */
    private void move ( boolean down )
    {
        Item target = null;
        synchronized ( items )
        {
            prepare();
            int view = getViewArea()[3];
            int top = scrollOffset, bottom = top + view, step = Math.max ( 10, view / 3 );
            Item cur = activeItem;
            int idx = items.indexOf ( cur );
            if ( idx >= 0 && ( !cur.visible || cur.contentY >= bottom || cur.contentY + cur.getHeight() <= top ) )
            {
                idx = -1;
            }
            if ( idx >= 0 && down && cur.contentY + cur.getHeight() > bottom )
            {
                scrollOffset += step;
            }
            else if ( idx >= 0 && !down && cur.contentY < top )
            {
                scrollOffset -= step;
            }
            else
            {
                int n = items.size();
                for ( int i = down ? idx + 1 : ( idx < 0 ? n - 1 : idx - 1 ); i >= 0 && i < n && target == null; i += down ? 1 : -1 )
                {
                    Item it = ( Item ) items.elementAt ( i );
                    if ( it.fixed || !it.canFocus() )
                    {
                        continue;
                    }
                    if ( idx < 0 && ( down ? it.contentY + it.getHeight() <= top : it.contentY >= bottom ) )
                    {
                        continue;
                    }
                    target = it;
                }
                if ( target != null && ( down ? target.contentY >= bottom + step
                                         : target.contentY + target.getHeight() <= top - step ) )
                {
                    target = null;
                }
                if ( target == null )
                {
                    scrollOffset += down ? step : -step;
                }
                else
                {
                    revealItem ( target, view );
                }
            }
            clampScroll ( view );
        }
        if ( target != null )
        {
            changeFocus ( target );
        }
        repaint();
    }

    /**
     * Hands the item (or the focused child of a panel, when that has a
     * listener) to its listener; a check box without one toggles.
     */
    private void fire ( Item it )
    {
        Item target = it;
        if ( it instanceof Panel )
        {
            Item c = ( ( Panel ) it ).getFocusedChild();
            if ( c != null && ( c.listener != null || it.listener == null ) )
            {
                target = c;
            }
        }
        if ( target.listener != null )
        {
            target.listener.handleCommand ( target );
        }
        else if ( target instanceof CheckBox )
        {
            ( ( CheckBox ) target ).setChecked ( !( ( CheckBox ) target ).isChecked() );
        }
    }

    /**
     * Moves the focus; an input field that gets it starts editing, one that
     * loses it stops.
     */
    private void changeFocus ( Item item )
    {
        Item old = activeItem;
        activeItem = item;
        selectedIndex = items.indexOf ( item );
        InputField before = fieldOf ( old ), after = fieldOf ( item );
        if ( before != null && before != after )
        {
            before.setFocused ( false );
            before.setEditing ( false );
        }
        if ( after != null )
        {
            after.setFocused ( true );
            after.setEditing ( true );
        }
        repaint();
    }

    private static InputField fieldOf ( Item item )
    {
        if ( item instanceof Panel )
        {
            item = ( ( Panel ) item ).getFocusedChild();
        }
        return item instanceof InputField ? ( InputField ) item : null;
    }
}
