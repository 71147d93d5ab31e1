package de.ixmevo.objects;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import de.ixmevo.Strings;
import de.ixmevo.misc.AppConfig;
import de.ixmevo.misc.StringUtil;

/**
 * A listing: the data of one result row or watch list entry. The block
 * layout read by setData() and written by toBytes() is the listing block
 * of the gateway protocol.
 */
public class SearchItem
{
    private String  itemId      = "";
    private String  title       = "";
    private String  currentBid  = "";
    private String  buyNowPrice = "";
    private String  currency    = "";
    private String  timeLeft    = "";
    private String  shipping    = "";
    private String  endDate     = "";

    /** 0 when the reserve is not met, 1 otherwise */
    private short   status      = 1;

    /** bit 0 restricted, bit 1 picture hidden */
    private byte    flags       = 0;

    /** Thumbnail PNG bytes, or null */
    private byte[]  thumbnail   = null;

    /** Stamp set by the item screen */
    private byte[]  stamp       = null;

    /**
     * Creates a listing from the item screen's fields.
     * @param id        The item id
     * @param title     The title
     * @param bid       The current bid, "0" for none
     * @param buyNow    The buy-it-now price, "0" for none
     * @param currency  The currency, e.g. "USD"
     * @param timeLeft  The time left as days-hours-minutes
     * @param shipping  The shipping cost
     * @param status    The initial status (1: no reserve warning)
     */
    public SearchItem ( String id, String title, String bid, String buyNow, String currency,
                        String timeLeft, String shipping, short status )
    {
        this.itemId      = text ( id );
        this.title       = text ( title );
        this.currentBid  = text ( bid );
        this.buyNowPrice = text ( buyNow );
        this.currency    = text ( currency );
        this.timeLeft    = text ( timeLeft );
        this.shipping    = text ( shipping );
        this.status      = status;
    }

    /**
     * Creates an empty listing, filled later by setData().
     * @param id        The item id
     * @param status    The initial status (1: no reserve warning)
     */
    public SearchItem ( String id, short status )
    {
        this.itemId = text ( id );
        this.status = status;
    }

    /**
     * Reads one listing block written by toBytes() (or sent by the gateway).
     */
    public static SearchItem read ( DataInputStream in ) throws IOException
    {
        SearchItem item = new SearchItem ( "", ( short ) 1 );
        item.readFrom ( in );
        return item;
    }

    /**
     * Fills this listing from a listing block of the gateway.
     */
    public void setData ( byte[] block ) throws IOException
    {
        readFrom ( new DataInputStream ( new ByteArrayInputStream ( block ) ) );
    }

    /**
     * Sets the stamp.
     */
    public void setStamp ( byte[] stamp )
    {
        this.stamp = stamp;
    }

    /**
     * Writes this listing as a listing block.
     */
    public byte[] toBytes() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream ( bytes );
        out.writeUTF ( itemId );
        out.writeUTF ( title );
        out.writeUTF ( currentBid );
        out.writeUTF ( buyNowPrice );
        out.writeUTF ( currency );
        out.writeUTF ( timeLeft );
        out.writeUTF ( shipping );
        out.writeUTF ( endDate );
        out.writeShort ( status );
        out.writeByte ( flags );
        if ( thumbnail == null )
        {
            out.writeInt ( 0 );
        }
        else
        {
            out.writeInt ( thumbnail.length );
            out.write ( thumbnail );
        }
        out.flush();
        return bytes.toByteArray();
    }

    /**
     * Returns the item id.
     */
    public String getItemId()
    {
        return itemId;
    }

    /**
     * Returns the title.
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * Returns the price shown: the current bid, else the buy-it-now price,
     * after the currency, e.g. "USD 12.50".
     */
    public String getPrice()
    {
        String price = isZero ( currentBid ) ? buyNowPrice : currentBid;
        return currency.length() > 0 ? currency + " " + price : price;
    }

    /**
     * Returns whether there is a bid or a buy-it-now price.
     */
    public boolean hasPrice()
    {
        return !isZero ( currentBid ) || !isZero ( buyNowPrice );
    }

    /**
     * Returns the font style of the price.
     */
    public int getPriceStyle()
    {
        return Font.STYLE_BOLD;
    }

    /**
     * Returns the colour of the price: black for a bid, blue for a buy-it-now price.
     */
    public int getPriceColor()
    {
        return isZero ( currentBid ) ? 0x0033cc : 0x000000;
    }

    /**
     * Returns the time left, e.g. "2d 3h 15m", or the ended text.
     */
    public String getTimeLeft()
    {
        String left = AppConfig.formatTimeLeft ( StringUtil.split ( timeLeft, '-' ) );
        return left == null ? Strings.get ( "TEXT_HAS_ENDED" ) : left;
    }

    /**
     * Returns whether the time left is known.
     */
    public boolean hasTimeLeft()
    {
        return timeLeft.length() > 0;
    }

    /**
     * Returns 1 when less than an hour is left, else 0.
     */
    public int getTimeState()
    {
        String[] parts = StringUtil.split ( timeLeft, '-' );
        try
        {
            int minutes = Integer.parseInt ( parts[0] ) * 24 * 60
                          + Integer.parseInt ( parts[1] ) * 60
                          + Integer.parseInt ( parts[2] );
            return minutes < 60 ? 1 : 0;
        }
        catch ( Exception e )
        {
            return 0;
        }
    }

    /**
     * Returns the end date as year-month-day ("" when unknown).
     */
    public String getEndDate()
    {
        return endDate;
    }

    /**
     * Returns 0 when the reserve is not met, 1 otherwise.
     */
    public short getStatus()
    {
        return status;
    }

    /**
     * Returns the thumbnail, or null when there is none.
     */
    public Image getImage()
    {
        if ( thumbnail == null || thumbnail.length == 0 )
        {
            return null;
        }
        try
        {
            return Image.createImage ( thumbnail, 0, thumbnail.length );
        }
        catch ( Exception e )
        {
            return null;
        }
    }

    /**
     * Returns whether the listing is restricted.
     */
    public boolean isRestricted()
    {
        return ( flags & 1 ) != 0;
    }

    /**
     * Returns whether the picture is hidden.
     */
    public boolean isImageHidden()
    {
        return ( flags & 2 ) != 0;
    }

    /**
     * Reads the fields of a listing block.
     */
    private void readFrom ( DataInputStream in ) throws IOException
    {
        String id   = in.readUTF();
        if ( id.length() > 0 )
        {
            itemId = id;
        }
        title       = in.readUTF();
        currentBid  = in.readUTF();
        buyNowPrice = in.readUTF();
        currency    = in.readUTF();
        timeLeft    = in.readUTF();
        shipping    = in.readUTF();
        endDate     = in.readUTF();
        status      = in.readShort();
        flags       = in.readByte();
        int length  = in.readInt();
        thumbnail   = null;
        if ( length > 0 )
        {
            thumbnail = new byte[length];
            in.readFully ( thumbnail );
        }
    }

    /**
     * Returns whether a price is missing or zero ("", "0", "0.00").
     */
    private static boolean isZero ( String price )
    {
        for ( int i = 0; i < price.length(); i++ )
        {
            char c = price.charAt ( i );
            if ( c != '0' && c != '.' && c != ',' )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the text, or "" for null.
     */
    private static String text ( String s )
    {
        return s == null ? "" : s;
    }
}
