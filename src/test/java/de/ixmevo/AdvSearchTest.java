package de.ixmevo;

import static de.ixmevo.MidletHarness.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import de.dynetic.gui.ImageItem;
import de.dynetic.gui.InputField;
import de.dynetic.gui.Item;
import de.dynetic.gui.Panel;
import de.ixmevo.misc.AppConfig;

/**
 * Advanced search: the filters set on screen 82 reach the search, the results screen reopens it
 * with them, an item number opens the item, Back goes to the opener and home clears the filters.
 */
public class AdvSearchTest
{
    @BeforeClass
    public static void startMidlet() throws Exception
    {
        startHome();
    }

    /** Each test starts at the home screen with an empty search box */
    @Before
    public void home() throws Exception
    {
        goHome();
    }

    @Test
    public void filtersFromHomeAndFromTheResultsReachTheSearch() throws Exception
    {
        type ( "camera" );
        menu ( 1 );
        screen ( AdvSearchScreen.class );
        assertEquals ( "camera", field ( 500 ).getText() );
        assertKeys ( "Search", "Back" );
        assertTrue ( chosen ( 202 ) );
        fill ( 300, "10" );
        fill ( 400, "50" );
        fill ( 600, "100" );
        choose ( 203 );
        choose ( 101 );
        assertFalse ( chosen ( 202 ) );
        press ( LEFT_SOFT );
        screen ( SearchResultsScreen.class );
        // auctions priced 10 to 50 that end within 100 hours, highest price first
        assertPrices ( "EUR 49.00|EUR 40.00|USD 36.00|EUR 31.00|EUR 20.00|EUR 18.00|" );

        menu ( 2 );
        screen ( AdvSearchScreen.class );
        assertEquals ( "camera", field ( 500 ).getText() );
        assertEquals ( "10", field ( 300 ).getText() );
        assertEquals ( "100", field ( 600 ).getText() );
        assertTrue ( chosen ( 203 ) && chosen ( 101 ) );
        focus ( 600 );
        press ( CLEAR );
        choose ( 202 );
        choose ( 102 );
        press ( LEFT_SOFT );
        screen ( SearchResultsScreen.class );
        // buy-it-now listings priced 10 to 50 with any end, lowest price first
        assertPrices ( "EUR 12.99|EUR 20.00|EUR 24.50|EUR 49.00|" );
    }

    @Test
    public void backReturnsToTheOpenerAndHomeStartsWithClearedFilters() throws Exception
    {
        menu ( 1 );
        screen ( AdvSearchScreen.class );
        fill ( 500, "camera" );
        fill ( 300, "30" );
        // FIRE in a text row submits too
        press ( FIRE );
        screen ( SearchResultsScreen.class );
        String rows = texts();
        assertTrue ( rows, rows.contains ( "EUR 31.00" ) && !rows.contains ( "EUR 20.00" ) );

        menu ( 2 );
        screen ( AdvSearchScreen.class );
        // a choice counts at once, even when left with Back
        choose ( 204 );
        press ( RIGHT_SOFT );
        screen ( SearchResultsScreen.class );
        assertEquals ( rows, texts() );
        press ( RIGHT_SOFT );
        screen ( AdvSearchScreen.class );
        assertEquals ( "30", field ( 300 ).getText() );
        assertTrue ( chosen ( 204 ) );
        press ( RIGHT_SOFT );
        screen ( SearchScreen.class );

        menu ( 1 );
        screen ( AdvSearchScreen.class );
        assertEquals ( "", field ( 300 ).getText() );
        assertTrue ( chosen ( 202 ) && !chosen ( 204 ) );
    }

    @Test
    public void itemNumberOpensTheItemAndBackFindsTheResults() throws Exception
    {
        type ( "camera" );
        press ( FIRE );
        screen ( SearchResultsScreen.class );
        menu ( 2 );
        screen ( AdvSearchScreen.class );
        // the item-number box: digits only, the sort choice stays shown
        press ( FIRE );
        assertTrue ( texts().contains ( "123" ) );
        assertTrue ( chosen ( 202 ) );
        focus ( 500 );
        press ( CLEAR );
        type ( "ab1100000000x03" );
        assertEquals ( "110000000003", field ( 500 ).getText() );
        press ( LEFT_SOFT );
        waitFor ( "the item or the offer to set a PIN", new Condition()
        {
            public boolean holds()
            {
                return current() instanceof PopupScreen || current() instanceof ItemDetailScreen
                       && ( ( ActionScreen ) current() ).contentLoaded && !AppConfig.offerPin;
            }
        } );
        if ( current() instanceof PopupScreen )
        {
            // not now
            press ( RIGHT_SOFT );
        }
        screen ( ItemDetailScreen.class );
        assertTrue ( texts(), texts().contains ( "Digital camera 12MP silver" ) );
        press ( RIGHT_SOFT );
        screen ( AdvSearchScreen.class );
        press ( RIGHT_SOFT );
        screen ( SearchResultsScreen.class );
        assertTrue ( texts(), texts().contains ( "Leather camera strap brown" ) );
    }

    @Test
    public void emptyKeywordDoesNotSubmitAndTheKeysDoWhatTheirLabelsSay() throws Exception
    {
        menu ( 1 );
        AdvSearchScreen adv = ( AdvSearchScreen ) screen ( AdvSearchScreen.class );
        assertKeys ( "", "Back" );
        press ( LEFT_SOFT );
        focus ( 500 );
        press ( FIRE );
        Thread.sleep ( 300 );
        assertSame ( adv, current() );
        type ( "x" );
        assertKeys ( "Search", "Clear" );
        press ( RIGHT_SOFT );
        assertEquals ( "", field ( 500 ).getText() );
        assertKeys ( "", "Back" );
        press ( LEFT_SOFT );
        Thread.sleep ( 300 );
        assertSame ( adv, current() );
        press ( RIGHT_SOFT );
        screen ( SearchScreen.class );

        // opened without arguments: the empty form
        BaseScreen.mainApp.showScreen ( 82, null );
        screen ( AdvSearchScreen.class );
        assertEquals ( "", field ( 500 ).getText() );
        assertKeys ( "", "Back" );
    }

    private static void assertKeys ( String left, String right )
    {
        ActionScreen s = ( ActionScreen ) current();
        assertEquals ( left, s.leftSoftKey.getLabel() );
        assertEquals ( right, s.rightSoftKey.getLabel() );
    }

    /** The prices of the listing rows, in order, each followed by '|' */
    private static void assertPrices ( String expected )
    {
        StringBuffer prices = new StringBuffer();
        String[] lines = texts().split ( "\n" );
        for ( int i = 0; i < lines.length; i++ )
        {
            if ( lines[i].matches ( "[A-Z]{3} [0-9]+\\.[0-9]{2}" ) )
            {
                prices.append ( lines[i] ).append ( '|' );
            }
        }
        assertEquals ( expected, prices.toString() );
    }

    /** The row of the id on the advanced search screen */
    private static Panel row ( int id )
    {
        java.util.Vector items = ( ( ActionScreen ) current() ).getItems();
        for ( int i = 0; i < items.size(); i++ )
        {
            Item item = ( Item ) items.elementAt ( i );
            if ( item.getId() == id && item instanceof Panel )
            {
                return ( Panel ) item;
            }
        }
        throw new AssertionError ( "no row " + id );
    }

    /** The text box of the search row (500) or of a price or ends-in row */
    private static InputField field ( int id )
    {
        Panel row = row ( id );
        return ( InputField ) row.getItem ( id == 500 ? 0 : 1 );
    }

    /** Whether the sort or show-only row shows the chosen icon */
    private static boolean chosen ( int id )
    {
        return ( ( ImageItem ) row ( id ).getItem ( 0 ) ).getImage() == BaseScreen.mainApp.selectedIcon;
    }

    /** Moves the focus down to the row of the id */
    private static void focus ( int id ) throws Exception
    {
        for ( int i = 0; i < 20; i++ )
        {
            Item focused = ( ( ActionScreen ) current() ).getFocusedItem();
            if ( focused != null && focused.getId() == id )
            {
                return;
            }
            press ( DOWN );
        }
        fail ( "row " + id + " not reached" );
    }

    private static void fill ( int id, String text ) throws Exception
    {
        focus ( id );
        type ( text );
    }

    private static void choose ( int id ) throws Exception
    {
        focus ( id );
        press ( FIRE );
        assertTrue ( chosen ( id ) );
    }
}
