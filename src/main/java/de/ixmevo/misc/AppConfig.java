package de.ixmevo.misc;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import de.ixmevo.Strings;
import de.ixmevo.objects.AlertRecord;
import de.ixmevo.objects.ItemNote;
import de.ixmevo.objects.SearchItem;

/**
 * The app's settings and state, all static. The constants get their values
 * from the JAD when the MIDlet starts; the defaults here are safe ones.
 */
public class AppConfig
{
    // ---- constants (set at start-up) ----

    /** Left soft key: confirm */
    public static int       keyConfirm      = -6;

    /** Right soft key: back */
    public static int       keyBack         = -7;

    /** Delete code passed to an input field */
    public static int       keyClear        = -8;

    /** The device's clear key */
    public static int       keyClearDevice  = -8;

    /** Key that leaves the Getting Started guide for the home screen */
    public static int       homeKey         = -7;

    /** Longest text of an input field */
    public static int       fieldMaxLength  = 64;

    /** Size of the text fonts (a Font.SIZE_* value) */
    public static int       fontSize        = Font.SIZE_SMALL;

    /** Size of the price font in listing rows (a Font.SIZE_* value) */
    public static int       priceFontSize   = Font.SIZE_MEDIUM;

    /** Icon size used when a listing has no picture */
    public static int       defaultIconSize = 16;

    /** Number of popular keywords asked for */
    public static int       keywordLimit    = 10;

    /** Listings per result page */
    public static int       pageSize        = 10;

    /** Id of this installation, sent with the requests */
    public static String    appId           = "0";

    /** Address of the gateway, ending with '/' */
    public static String    baseUrl         = "http://localhost:8080/";

    /** Version of the MIDlet */
    public static String    version         = "1.0";

    /** Kind of help texts asked for */
    public static String    helpType        = "0";

    /** "1" for operator branding */
    public static String    branded         = "0";

    /** Currency symbol of the examples */
    public static String    currencySymbol  = "$";

    /** Index into LanguageTable.languageCodes */
    public static int       languageIndex   = 0;

    /** Index into LanguageTable.picLimits */
    public static int       picLimitIndex   = 0;

    /** Whether the app runs without the network */
    public static boolean   offline         = false;

    /** Lock held while a request is started */
    public static final Object requestLock  = new Object();

    // ---- settings (record 7) ----

    public static short     siteId          = 0;
    public static String    localeName      = "en";
    public static short     currencyId      = 0;
    public static boolean   showImages      = true;
    public static boolean   autoSync        = false;
    public static boolean   usePin          = false;
    public static boolean   pinOffered      = false;

    // ---- session ----

    /** User name (record 1), password and PIN; null when not given */
    public static String    userName        = null;
    public static String    password        = null;
    public static String    pin             = null;
    public static boolean   loggedIn        = false;

    /** What the login dialog is for */
    public static int       loginPurpose    = 0;

    /** Screen to return to after the settings */
    public static int       returnScreenId  = 0;

    /** Whether to offer setting a PIN */
    public static boolean   offerPin        = true;

    public static boolean   requestActive   = false;
    public static boolean   busy            = false;
    public static boolean   exitRequested   = false;

    // ---- counters ----

    /** Alert counter (record 9) */
    public static int       alertCounter    = 0;

    /** Counters of record 16 */
    public static int       bidCount        = 0;
    public static int       watchCount      = 0;
    public static int       alertCount      = 0;
    public static int       noteCount       = 0;

    /** Largest item count seen in an answer */
    public static short     maxItems        = 0;

    // ---- lists ----

    /** Watch list: SearchItem (record 4) */
    public static Vector    favorites       = new Vector();

    /** SearchItem (record 5) */
    public static Vector    alerts          = new Vector();

    /** SearchItem (record 13) */
    public static Vector    searches        = new Vector();

    /** SearchItem (record 14) */
    public static Vector    allowList       = new Vector();

    /** Booked alerts: AlertRecord (record 12) */
    public static Vector    history         = new Vector();

    /** Notes on watched items: ItemNote (record 16) */
    public static Vector    notes           = new Vector();

    // ---- search ----

    /** The listings of the current result page, null when not loaded */
    public static SearchItem[] searchResults = null;
    public static int       searchOffset    = 0;
    public static int       searchTotal     = 0;
    public static int       searchPage      = 0;
    public static int       lastSelectedIndex = 0;
    public static int       lastScrollOffset  = 0;

    // ---- advanced search ("0" = unset) ----

    /** Minimum price */
    public static String    minPrice        = "0";

    /** Maximum price */
    public static String    maxPrice        = "0";

    /** Ends within this many hours */
    public static String    endsIn          = "0";

    /** Index of the sort row */
    public static short     defaultSort     = 2;

    /** Index of the show-only row */
    public static short     defaultRange    = 4;

    /** Locales whose position is the value of getLocale() */
    private static final String[] LOCALES = { "en_US", "en_GB", "de_DE", "fr_FR", "en_AU" };

    /**
     * Returns the booked alerts of an item, or null.
     */
    public static AlertRecord findAlert ( String itemId )
    {
        for ( int i = 0; i < history.size(); i++ )
        {
            AlertRecord alert = ( AlertRecord ) history.elementAt ( i );
            if ( alert.getItemId().equals ( itemId ) )
            {
                return alert;
            }
        }
        return null;
    }

    /**
     * Returns the watch list entry of an item, or null.
     */
    public static SearchItem findWatchItem ( String itemId )
    {
        return find ( favorites, itemId );
    }

    /**
     * Returns whether the item is on the watch list.
     */
    public static boolean isWatched ( String itemId )
    {
        return findWatchItem ( itemId ) != null;
    }

    /**
     * Returns whether the item is in the list of items bid on (record 13).
     */
    public static boolean hasBid ( String itemId )
    {
        return find ( searches, itemId ) != null;
    }

    /**
     * Drops the booked alerts of an item.
     */
    public static void removeAlert ( String itemId )
    {
        AlertRecord alert = findAlert ( itemId );
        if ( alert != null )
        {
            history.removeElement ( alert );
        }
    }

    /**
     * Drops an item from the watch list, with its note.
     */
    public static void removeWatchItem ( String itemId )
    {
        SearchItem item = findWatchItem ( itemId );
        if ( item != null )
        {
            favorites.removeElement ( item );
        }
        for ( int i = notes.size() - 1; i >= 0; i-- )
        {
            if ( ( ( ItemNote ) notes.elementAt ( i ) ).getItemId().equals ( itemId ) )
            {
                notes.removeElementAt ( i );
            }
        }
    }

    /**
     * Drops the cached picture of an item.
     */
    public static void removeCachedImage ( String itemId )
    {
        if ( itemId != null )
        {
            RecordStore.pictureCache.remove ( itemId );
        }
    }

    /**
     * Puts the alerts of an item in place of its old ones (or adds them).
     */
    public static void updateAlert ( AlertRecord alert, String itemId )
    {
        AlertRecord old = findAlert ( itemId );
        if ( old == null )
        {
            history.addElement ( alert );
        }
        else
        {
            history.setElementAt ( alert, history.indexOf ( old ) );
        }
    }

    /**
     * Returns the locale number of localeName: 0 en_US (and any unknown
     * locale), 1 en_GB, 2 de_DE, 3 fr_FR, 4 en_AU. A bare language matches
     * its first locale.
     */
    public static short getLocale()
    {
        if ( localeName == null )
        {
            return 0;
        }
        String name = localeName.replace ( '-', '_' );
        for ( int i = 0; i < LOCALES.length; i++ )
        {
            if ( LOCALES[i].equalsIgnoreCase ( name ) )
            {
                return ( short ) i;
            }
        }
        for ( int i = 0; i < LOCALES.length; i++ )
        {
            if ( name.length() >= 2 && LOCALES[i].startsWith ( name.substring ( 0, 2 ).toLowerCase() ) )
            {
                return ( short ) i;
            }
        }
        return 0;
    }

    /**
     * Returns the end date shown in a listing row, e.g. "Ends 2026-12-24",
     * or null when the parts are missing.
     * @param date  year, month, day
     */
    public static String formatDate ( String[] date )
    {
        if ( date == null || date.length < 3 )
        {
            return null;
        }
        for ( int i = 0; i < 3; i++ )
        {
            if ( date[i] == null || date[i].length() == 0 )
            {
                return null;
            }
        }
        return Strings.get ( "TEXT_ENDS" ) + " " + date[0] + "-" + date[1] + "-" + date[2];
    }

    /**
     * Returns the time left, e.g. "2d 3h 15m" (leading zero parts left out),
     * or null when it has ended or the parts are not numbers.
     * @param time  days, hours, minutes
     */
    public static String formatTimeLeft ( String[] time )
    {
        int days, hours, minutes;
        try
        {
            days    = Integer.parseInt ( time[0].trim() );
            hours   = Integer.parseInt ( time[1].trim() );
            minutes = Integer.parseInt ( time[2].trim() );
        }
        catch ( Exception e )
        {
            return null;
        }

        if ( days <= 0 && hours <= 0 && minutes <= 0 )
        {
            return null;
        }

        StringBuffer text = new StringBuffer();
        if ( days > 0 )
        {
            text.append ( days ).append ( "d " );
        }
        if ( days > 0 || hours > 0 )
        {
            text.append ( hours ).append ( "h " );
        }
        text.append ( minutes ).append ( 'm' );
        return text.toString();
    }

    /**
     * Replaces every occurrence of the tag in the text by the value.
     */
    public static String replace ( String text, String tag, String value )
    {
        if ( text == null || tag == null || tag.length() == 0 )
        {
            return text;
        }
        if ( value == null )
        {
            value = "";
        }

        StringBuffer out = new StringBuffer();
        int from = 0;
        int at;
        while ( ( at = text.indexOf ( tag, from ) ) >= 0 )
        {
            out.append ( text.substring ( from, at ) ).append ( value );
            from = at + tag.length();
        }
        out.append ( text.substring ( from ) );
        return out.toString();
    }

    /**
     * Returns the index of the chosen currency in LanguageTable.currencyNames.
     */
    public static int currencyIndex()
    {
        if ( currencyId < 0 || currencyId >= LanguageTable.currencyNames.length )
        {
            return 0;
        }
        return currencyId;
    }

    /**
     * Returns the decimal separator the price fields take: '.' or ','
     * (as the locale writes prices).
     */
    public static int decimalSeparator()
    {
        short locale = getLocale();
        return ( locale == 0 || locale == 1 || locale == 4 ) ? '.' : ',';
    }

    /**
     * Returns whether the text is an item number (digits only).
     */
    public static boolean isItemNumber ( String text )
    {
        if ( text == null || text.length() == 0 )
        {
            return false;
        }
        for ( int i = 0; i < text.length(); i++ )
        {
            char c = text.charAt ( i );
            if ( c < '0' || c > '9' )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the listing with the item id from a list of SearchItems, or null.
     */
    private static SearchItem find ( Vector list, String itemId )
    {
        for ( int i = 0; i < list.size(); i++ )
        {
            SearchItem item = ( SearchItem ) list.elementAt ( i );
            if ( item.getItemId().equals ( itemId ) )
            {
                return item;
            }
        }
        return null;
    }
}
