package de.ixmevo.misc;

import de.dynetic.gui.Panel;
import de.ixmevo.objects.SearchItem;

/**
 * A panel used as a card: a listing row of the result lists, a feedback row
 * or a page of the item details. It carries the id of the item it shows.
 */
public class ScrollPanel extends Panel
{
    /** Text colour of the card when it is selected */
    public int selectedTextColor;

    /** The listing this card shows, if any */
    private SearchItem record;

    /**
     * Creates an empty card.
     * @param w     The width
     * @param h     The height, -1 to fit the content
     * @param bg    The background colour, -1 for none
     */
    public ScrollPanel ( int w, int h, int bg )
    {
        super ( w, h, bg );
    }

    /**
     * Sets the listing this card shows.
     */
    public void setRecord ( SearchItem record )
    {
        this.record = record;
    }

    /**
     * Sets the item id that getValue() returns.
     */
    public void setItemId ( String id )
    {
        value = id;
    }

    /**
     * Sets the space around the content, in the units of setPadding.
     */
    public void setLeftMargin ( int margin )
    {
        setPadding ( margin );
    }

    /**
     * Kept for the callers: the left margin gives the padding on both sides.
     */
    public void setRightMargin ( int margin )
    {
    }

    /**
     * Kept for the callers: a card draws no scroll bar of its own.
     */
    public void setScrollbarVisible ( boolean visible )
    {
    }
}
