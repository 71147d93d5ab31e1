/*
 * Runs the item detail tests against one MIDlet started at the home screen. Before each test, the
 * picture setting is reset and the app returns to home. Each test reaches an item by a search
 * results row or by typing its number in advanced search, and detail() waits out the PIN offer.
 * The helpers walk the screen's Label and Panel tree, either to find a label and check its
 * position, to tell whether a caption and its value share a row, or to read the options menu's
 * second layer through reflection.
 */
package de.ixmevo;

import static de.ixmevo.MidletHarness.*;
import static org.junit.Assert.*;

import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import de.dynetic.gui.Item;
import de.dynetic.gui.OptionsMenu;
import de.dynetic.gui.Panel;
import de.ixmevo.misc.AppConfig;

/**
 * Item details: a listing row or an item number opens the item with its summary, description,
 * shipping and payment; the menu offers what the listing allows; pictures page left and right.
 */
@FixMethodOrder ( MethodSorters.NAME_ASCENDING )
public class ItemDetailTest
{
    @BeforeClass
    public static void startMidlet() throws Exception
    {
        // Started once for the class. All tests share this MIDlet and its state.
        startHome();
    }

    /** Every test starts at the home search screen */
    @Before
    public void home() throws Exception
    {
        // Test b raises this static config value to 1. Resetting it here keeps the other tests on
        // 0, since the setting lives on across tests in the one MIDlet.
        AppConfig.picLimitIndex = 0;
        if ( !( current() instanceof SearchScreen ) )
        {
            // Opens a fresh home screen only when another screen is current, so a test that
            // already ended at home is not reloaded.
            goHome();
        }
    }

    @Test
    public void a_listingRowOpensTheItemAndBackKeepsTheSelection() throws Exception
    {
        type ( "camera" );
        press ( FIRE );
        ActionScreen results = screen ( SearchResultsScreen.class );
        // Moves down at most 12 times until the focused row's value is the wanted item number,
        // then opens that row.
        for ( int i = 0; i < 12 && !"110000000001".equals ( results.getFocusedItem().getValue() ); i++ )
        {
            press ( DOWN );
        }
        press ( FIRE );
        detail();
        String t = texts();
        // The first line is the time left, for example "3d 4h 5m", so only its format is checked.
        assertTrue ( t, t.substring ( 0, t.indexOf ( '\n' ) ).matches ( "\\d+d \\d+h \\d+m" ) );
        String[] shown = { "Vintage camera lens 50mm", "Item number:\n110000000001", "Current bid:\nEUR 31.00",
                           "Bids:\n3", "High bidder:\ncarol", "Shipping:\nEUR 4.90", "Seller:\ncamera_shop",
                           "Feedback:\n49", "Ships to:\nEurope", "Description\nA fast standard lens", "modern cameras with an adapter.",
                           "Shipping and handling\n1.50 insurance up to 200.00\nPayment\nBank transfer, Credit card" };
        for ( int i = 0; i < shown.length; i++ )
        {
            assertTrue ( shown[i] + " in " + t, t.contains ( shown[i] ) );
        }
        assertFalse ( t, t.contains ( "Buy it now:" ) );
        assertTrue ( sideBySide ( "Ships to:" ) );
        // Entry 1's sub-layer holds the actions. Without a Buy it now price, only bidding, alert
        // and watch list are offered.
        assertEquals ( "[Place bid, Add alert, Add to watch list]", entries ( 1 ) );

        menu ( 2, 0 );
        shows ( "Picture 1/3" );
        press ( RIGHT );
        shows ( "Picture 2/3" );

        press ( RIGHT_SOFT );
        results = screen ( SearchResultsScreen.class );
        // Back returns to the results with the same row still focused.
        assertEquals ( "110000000001", results.getFocusedItem().getValue() );
    }

    @Test
    public void b_itemNumberOpensTheItemAndPicturesLoadBlockByBlock() throws Exception
    {
        // Set to 1 so this test's pictures load in blocks rather than all at once.
        AppConfig.picLimitIndex = 1;
        open ( "110000000003" );
        String t = texts();
        assertTrue ( t, t.contains ( "Buy it now:\nEUR 89.00" ) && t.contains ( "Current bid:\nEUR 49.00" )
                        && t.contains ( "Bids:\n0" ) && !t.contains ( "High bidder:" ) );
        assertEquals ( "[Place bid, Buy it now, Add alert, Add to watch list]", entries ( 1 ) );

        // DOWN until the pictures bar has the focus in view, DOWN again loads the first block of three
        ActionScreen detail = ( ActionScreen ) current();
        // Pressing DOWN moves the focus until the pictures bar, the item with id keyRight, has
        // focus and lies between the title bar and the soft key bar. The loop stops after 20
        // presses.
        for ( int i = 0; i < 20 && !( detail.getFocusedItem().getId() == ActionScreen.keyRight
                && detail.getFocusedItem().isVisibleIn ( 0, detail.titleBar.getHeight(), detail.getWidth(),
                                                         detail.getHeight() - detail.softKeyBar.getHeight() ) ); i++ )
        {
            press ( DOWN );
        }
        // Once the bar is in view, one more DOWN loads the first block of pictures.
        press ( DOWN );
        shows ( "Picture 1/4" );
        press ( RIGHT );
        shows ( "Picture 2/4" );
        press ( RIGHT );
        shows ( "Picture 3/4" );
        press ( RIGHT );
        // With four pictures and blocks of three, the fourth one comes from the next block.
        shows ( "Picture 4/4" );
        press ( LEFT );
        shows ( "Picture 3/4" );

        // the view entries move to description, shipping and summary
        menu ( 2, 1 );
        focused ( "Description" );
        menu ( 2, 2 );
        focused ( "Shipping and handling" );
        menu ( 2, 3 );
        atTop ( "Digital camera 12MP silver" );

        // a bid placed elsewhere shows after Update
        URLConnection bid = new URL ( "http://localhost:" + server.getPort() + "/placebid.do" ).openConnection();
        bid.setDoOutput ( true );
        bid.getOutputStream().write ( "appid=0&itemid=110000000003&bid=52.00&pin=0&username=bob&password=secret2&buyitnow=0".getBytes() );
        // Requesting the input stream sends the request and waits for the response. Closing it
        // ends the exchange before Update.
        bid.getInputStream().close();
        menu ( 0 );
        shows ( "High bidder:\nbob" );
        t = texts();
        assertTrue ( t, t.contains ( "Current bid:\nEUR 52.00" ) && t.contains ( "Bids:\n1" ) );
        // the rebuilt panels replace the old ones
        assertTrue ( t, t.indexOf ( "Item number:" ) == t.lastIndexOf ( "Item number:" )
                        && t.indexOf ( "Picture " ) == t.lastIndexOf ( "Picture " ) );
    }

    @Test
    public void c_longValuesGoBelowTheirLabelsAndReserveNotMetShows() throws Exception
    {
        open ( "110000000004" );
        String t = texts();
        atTop ( "Film camera 35mm with case" );
        assertTrue ( t, t.contains ( "Ships to:\nEurope, United States, Canada and Australia" ) );
        assertTrue ( t, t.contains ( "Current bid:\nEUR 40.00\nReserve not met" ) );
        // The long Ships to value does not fit beside its caption, so it is placed below it.
        assertFalse ( sideBySide ( "Ships to:" ) );
    }

    @Test
    public void d_menuOffersOnlyWhatTheListingAllows() throws Exception
    {
        open ( "110000000002" );
        assertEquals ( "[Buy it now, Add alert, Add to watch list]", entries ( 1 ) );

        // Calls the setup directly, because @Before runs only once per test and this test opens
        // three items.
        home();
        open ( "110000000007" );
        // This listing has no pictures, so the view sub menu has no Pictures entry and there is no
        // page control.
        assertFalse ( entries ( 2 ), entries ( 2 ).contains ( "Pictures" ) );
        assertFalse ( texts(), texts().contains ( "Next page" ) );

        home();
        open ( "110000000006" );
        assertTrue ( texts(), texts().startsWith ( "Listing has ended\n" ) );
        assertFalse ( entries ( 1 ), entries ( 1 ).contains ( "Place bid" ) );
        assertTrue ( entries ( 2 ), entries ( 2 ).startsWith ( "[Pictures" ) );
    }

    @Test
    public void e_unknownItemNumberShowsTheGatewayErrorAndOkReturns() throws Exception
    {
        // Uses openNumber, not open, because no detail screen loads for an unknown number.
        openNumber ( "110000000999" );
        waitFor ( "the error", new Condition()
        {
            public boolean holds()
            {
                return current() instanceof LoadingScreen && texts().contains ( "Item not found" );
            }
        } );
        // FIRE dismisses the error and returns to the advanced search it came from.
        press ( FIRE );
        screen ( AdvSearchScreen.class );
    }

    /** Types the item number into the advanced search and submits it */
    private static void openNumber ( String number ) throws Exception
    {
        menu ( 1 );
        screen ( AdvSearchScreen.class );
        // The number is typed into the field one step below the initial focus, and left soft
        // submits it.
        press ( DOWN );
        type ( number );
        press ( LEFT_SOFT );
    }

    private static void open ( String number ) throws Exception
    {
        openNumber ( number );
        detail();
    }

    /** Waits for the loaded detail screen, declining the PIN offer that shows with the first item */
    private static ActionScreen detail() throws Exception
    {
        waitFor ( "the item", new Condition()
        {
            public boolean holds()
            {
                // Either outcome ends the wait: the PIN offer shows before the detail screen with
                // the first item opened.
                return current() instanceof PopupScreen
                       || current() instanceof ItemDetailScreen && ( ( ActionScreen ) current() ).contentLoaded;
            }
        } );
        if ( current() instanceof PopupScreen )
        {
            // Right soft declines the offer. The wait below then picks up the loaded detail
            // screen.
            press ( RIGHT_SOFT );
        }
        return screen ( ItemDetailScreen.class );
    }

    private static void shows ( final String text ) throws Exception
    {
        waitFor ( text, new Condition()
        {
            public boolean holds()
            {
                // Pictures and Update load in the background, so the text must be present on a
                // loaded detail screen.
                return current() instanceof ItemDetailScreen && ( ( ActionScreen ) current() ).contentLoaded
                       && texts().contains ( text );
            }
        } );
    }

    private static void focused ( final String text ) throws Exception
    {
        waitFor ( "focus on " + text, new Condition()
        {
            public boolean holds()
            {
                ActionScreen s = ( ActionScreen ) current();
                // labelText of a panel yields its first label, so a focused row is matched by its
                // caption.
                return s.contentLoaded && text.equals ( labelText ( s.getFocusedItem() ) );
            }
        } );
    }

    /** Waits until the label with the text shows right below the header */
    private static void atTop ( final String text ) throws Exception
    {
        waitFor ( text + " at the top", new Condition()
        {
            public boolean holds()
            {
                Vector items = ( ( ActionScreen ) current() ).getItems();
                for ( int i = 0; i < items.size(); i++ )
                {
                    // Searches each top-level item's tree. The first label found decides the
                    // result, and a label found too low only retries.
                    Item label = find ( ( Item ) items.elementAt ( i ), text );
                    if ( label != null )
                    {
                        // "Right below the header" means the label's y lies from 16 up to 39.
                        return label.getY() >= 16 && label.getY() < 40;
                    }
                }
                return false;
            }
        } );
    }

    private static Item find ( Item item, String text )
    {
        // Panels are excluded because labelText of a Panel returns its first child's text.
        // Excluding them means the match is the label itself, whose y is the one checked.
        if ( text.equals ( labelText ( item ) ) && !( item instanceof Panel ) )
        {
            return item;
        }
        Item found = null;
        // Depth-first over the children in order, until one holds a match or child returns null
        // past the last.
        for ( int i = 0; found == null && child ( item, i ) != null; i++ )
        {
            found = find ( child ( item, i ), text );
        }
        return found;
    }

    /** Whether the value stands in the same row as its caption */
    private static boolean sideBySide ( String caption )
    {
        Vector items = ( ( ActionScreen ) current() ).getItems();
        for ( int i = 0; i < items.size(); i++ )
        {
            Item row;
            // Rows are the Panel children of each top-level Panel. The assignment in the condition
            // stops the loop at the first missing child.
            for ( int r = 0; items.elementAt ( i ) instanceof Panel && ( row = child ( items.elementAt ( i ), r ) ) != null; r++ )
            {
                if ( row instanceof Panel && caption.equals ( labelText ( row ) ) )
                {
                    // The caption is the row's first child. A second child means the value sits in
                    // the same row.
                    return child ( row, 1 ) != null;
                }
            }
        }
        // Throws when no row has the caption, so a missing caption fails the test rather than
        // reading as stacked.
        throw new AssertionError ( caption + " not shown" );
    }

    private static Item child ( Object panel, int index )
    {
        try
        {
            // Anything but a Panel has no children. Any RuntimeException from getItem, such as an
            // index past the end, also gives null, so callers can loop until null.
            return panel instanceof Panel ? ( ( Panel ) panel ).getItem ( index ) : null;
        }
        catch ( RuntimeException none )
        {
            return null;
        }
    }

    /** The texts of the second menu layer under the entry */
    private static String entries ( int parent ) throws Exception
    {
        OptionsMenu menu = ( ( ActionScreen ) current() ).optionsMenu;
        // The sub-entries are held in a private field, so it is read through reflection.
        java.lang.reflect.Field field = OptionsMenu.class.getDeclaredField ( "subItems" );
        field.setAccessible ( true );
        // The table maps each top-level entry index, as an Integer, to the vector of its sub-entry
        // items.
        Vector v = ( Vector ) ( ( Hashtable ) field.get ( menu ) ).get ( new Integer ( parent ) );
        Vector texts = new Vector();
        for ( int i = 0; i < v.size(); i++ )
        {
            texts.addElement ( labelText ( ( Item ) v.elementAt ( i ) ) );
        }
        // Vector.toString gives the "[a, b, c]" form the tests compare against.
        return texts.toString();
    }
}
