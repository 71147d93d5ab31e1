/*
 * Replacement of the de.dynetic GUI toolkit, written for this program from what its screens call.
 */
package de.dynetic.event;

import de.dynetic.gui.Item;

/**
 * Receives the entry chosen in an options menu.
 */
public interface MenuListener
{
    /**
     * Called when an entry is chosen; the menu is closed already.
     * @param entry The entry; its id is its index, or parent * 100 + index in a second layer
     */
    void onItemClicked ( Item entry );
}
