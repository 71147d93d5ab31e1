package de.ixmevo.objects;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The alerts booked for one item: outbid, end of auction, and a number of
 * minutes before the end.
 */
public class AlertRecord
{
    private String  itemId;
    private int     outbid;
    private int     endOfAuction;
    private int     beforeEnd;
    private int     beforeEndLimit;
    private boolean active;

    /**
     * Creates the record.
     * @param itemId    The item the alerts are for
     * @param outbid    1 when the outbid alert is booked
     * @param eoa       1 when the end-of-auction alert is booked
     * @param beoa      1 when the before-end alert is booked
     * @param beoaLimit Minutes before the end for that alert
     * @param active    Whether the alerts are active
     */
    public AlertRecord ( String itemId, int outbid, int eoa, int beoa, int beoaLimit, boolean active )
    {
        this.itemId         = itemId == null ? "" : itemId;
        this.outbid         = outbid;
        this.endOfAuction   = eoa;
        this.beforeEnd      = beoa;
        this.beforeEndLimit = beoaLimit;
        this.active         = active;
    }

    /**
     * Reads a record written by toBytes().
     */
    public static AlertRecord read ( DataInputStream in ) throws IOException
    {
        String id   = in.readUTF();
        int outbid  = in.readInt();
        int eoa     = in.readInt();
        int beoa    = in.readInt();
        int limit   = in.readInt();
        return new AlertRecord ( id, outbid, eoa, beoa, limit, in.readBoolean() );
    }

    /**
     * Returns the item id.
     */
    public String getItemId()
    {
        return itemId;
    }

    /**
     * Returns whether the alerts are active.
     */
    public boolean isActive()
    {
        return active;
    }

    /**
     * Returns the outbid flag.
     */
    public int getOutbid()
    {
        return outbid;
    }

    /**
     * Returns the end-of-auction flag.
     */
    public int getEndOfAuction()
    {
        return endOfAuction;
    }

    /**
     * Returns the before-end flag.
     */
    public int getBeforeEnd()
    {
        return beforeEnd;
    }

    /**
     * Returns the minutes before the end for the before-end alert.
     */
    public int getBeforeEndLimit()
    {
        return beforeEndLimit;
    }

    /**
     * Writes the record: item id, the four numbers, the active flag.
     */
    public byte[] toBytes() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream ( bytes );
        out.writeUTF ( itemId );
        out.writeInt ( outbid );
        out.writeInt ( endOfAuction );
        out.writeInt ( beforeEnd );
        out.writeInt ( beforeEndLimit );
        out.writeBoolean ( active );
        out.flush();
        return bytes.toByteArray();
    }
}
