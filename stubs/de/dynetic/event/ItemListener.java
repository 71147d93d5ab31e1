/*
 * Replacement of the de.dynetic GUI toolkit, written for this program from what its screens call.
 */
package de.dynetic.event;

import de.dynetic.gui.Item;

/**
 * Receives the command of an item that was chosen with FIRE or a tap.
 */
public interface ItemListener
{
    /**
     * Called when the item is chosen.
     * @param item  The chosen item; its id tells the command
     */
    void handleCommand ( Item item );
}
