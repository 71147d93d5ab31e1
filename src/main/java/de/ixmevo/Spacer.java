package de.ixmevo;

import de.dynetic.gui.Item;

/**
 * A thin empty item that keeps a small gap, e.g. below a screen's header.
 */
public class Spacer extends Item
{
    /**
     * Creates the gap.
     * @param width     Its width in pixels
     */
    public Spacer ( int width )
    {
        setWidth ( width );
        setHeight ( 3 );
    }
}
