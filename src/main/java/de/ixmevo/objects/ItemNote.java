package de.ixmevo.objects;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A note kept for a watched item: whether it is new in the list.
 */
public class ItemNote
{
    private String  itemId;
    private boolean isNew;

    /**
     * Creates the note for an item.
     */
    public ItemNote ( String itemId )
    {
        this.itemId = itemId == null ? "" : itemId;
    }

    /**
     * Reads a note written by toBytes().
     */
    public static ItemNote read ( DataInputStream in ) throws IOException
    {
        ItemNote note = new ItemNote ( in.readUTF() );
        note.isNew = in.readBoolean();
        return note;
    }

    /**
     * Returns the item id.
     */
    public String getItemId()
    {
        return itemId;
    }

    /**
     * Marks the item as new in the list.
     */
    public void markNew()
    {
        isNew = true;
    }

    /**
     * Writes the note: item id, new flag.
     */
    public byte[] toBytes() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream ( bytes );
        out.writeUTF ( itemId );
        out.writeBoolean ( isNew );
        out.flush();
        return bytes.toByteArray();
    }
}
