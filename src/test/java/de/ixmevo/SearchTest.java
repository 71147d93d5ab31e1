package de.ixmevo;

import static de.ixmevo.MidletHarness.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import de.dynetic.gui.Item;
import de.ixmevo.misc.AppConfig;
import de.ixmevo.misc.RecordStore;
import de.ixmevo.misc.ScrollPanel;
import de.ixmevo.objects.SearchItem;
import server.GatewayServer;

/**
 * Popular keywords, the keyword filter, keyword search with paging: the home search screen
 * and the results screen against the gateway stand-in.
 */
@FixMethodOrder ( MethodSorters.NAME_ASCENDING )
public class SearchTest
{
    /** The stand-in's ten most searched keywords, as it is started */
    private static final String TOP = "camera|watch|guitar|vintage|bike|book|phone|lens|lamp|records";

    @BeforeClass
    public static void startApp() throws Exception
    {
        startHome();
    }

    /** Every test starts on a fresh home screen */
    @Before
    public void home() throws Exception
    {
        goHome();
    }

    @Test
    public void a_keywordsAreListedCachedAndUpdated() throws Exception
    {
        assertEquals ( TOP, keywords ( false ) );
        assertEquals ( TOP, record10() );

        // a search appends its keyword to the cached list
        type ( "tripod" );
        press ( FIRE );
        screen ( SearchResultsScreen.class );
        assertEquals ( TOP + "|tripod", record10() );

        // a new home screen reads the cache: the gateway is not there to ask
        int port = stopGateway();
        menu ( 1 );
        screen ( SearchScreen.class );
        assertEquals ( TOP + "|tripod", keywords ( false ) );

        // "Update most popular" asks the gateway again (restarted with its seeded counts)
        server = GatewayServer.start ( port );
        menu ( 2 );
        waitFor ( "the gateway's keywords", new Condition()
        {
            public boolean holds() throws Exception
            {
                return keywords ( false ).equals ( TOP ) && TOP.equals ( record10() );
            }
        } );
    }

    @Test
    public void b_typingFiltersTheKeywordsByPrefix() throws Exception
    {
        type ( "B" );
        waitForKeywords ( "bike|book" );
        type ( "o" );
        waitForKeywords ( "book" );
        press ( CLEAR, CLEAR );
        waitForKeywords ( keywords ( false ) );
        assertTrue ( keywords ( true ).startsWith ( "camera|watch|" ) );
    }

    @Test
    public void c_keywordItemSearchPagesThroughTheResults() throws Exception
    {
        // FIRE on the focused keyword puts it in the box, FIRE again searches
        assertEquals ( "camera", labelText ( ( ( SearchScreen ) current() ).getFocusedItem() ).trim() );
        press ( FIRE, FIRE );
        screen ( SearchResultsScreen.class );
        assertEquals ( 10, rows() );
        String page1 = texts();
        assertTrue ( page1, page1.contains ( "Camera lens cap 52mm set\nEUR 4.99\n" ) );
        assertTrue ( page1, page1.contains ( "\nEnds 20" ) && page1.contains ( "Next page" ) );
        assertFalse ( page1, page1.contains ( "Previous page" ) );

        // DOWN onto the next-page bar and DOWN again loads page 2
        focusBar ( DOWN, ActionScreen.keyRight );
        SearchItem[] cached = AppConfig.searchResults;
        press ( DOWN );
        waitForPage ( cached, 2 );
        assertTrue ( texts(), texts().contains ( "Previous page" ) && texts().contains ( "Digital camera 12MP silver" ) );
        assertFalse ( texts(), texts().contains ( "Next page" ) );

        // UP onto the previous-page bar and UP again goes back to page 1
        focusBar ( UP, ActionScreen.keyLeft );
        cached = AppConfig.searchResults;
        press ( UP );
        waitForPage ( cached, 10 );
        assertTrue ( texts(), texts().contains ( "Camera lens cap 52mm set\nEUR 4.99\n" ) && texts().contains ( "Next page" ) );

        // the bar's own command (FIRE on it) pages too
        focusBar ( DOWN, ActionScreen.keyRight );
        cached = AppConfig.searchResults;
        press ( FIRE );
        waitForPage ( cached, 2 );

        // "Search again" asks the gateway again for the same page
        cached = AppConfig.searchResults;
        menu ( 0 );
        waitForPage ( cached, 2 );

        // Back goes home
        press ( RIGHT_SOFT );
        screen ( SearchScreen.class );
    }

    @Test
    public void d_newSearchFromTheResultsMenuGoesHome() throws Exception
    {
        type ( "watch" );
        press ( FIRE );
        screen ( SearchResultsScreen.class );
        assertTrue ( texts(), texts().contains ( "Diver watch 200m" ) );
        menu ( 1 );
        screen ( SearchScreen.class );
        assertNull ( AppConfig.searchResults );
    }

    @Test
    public void e_emptyBoxDoesNothingAndNoHitsGoBack() throws Exception
    {
        ActionScreen home = ( ActionScreen ) current();
        type ( "x" );
        press ( CLEAR, FIRE );
        Thread.sleep ( 1000 );
        assertSame ( home, current() );

        type ( "qqqq" );
        press ( FIRE );
        waitFor ( "the nothing found dialog", new Condition()
        {
            public boolean holds()
            {
                return current() instanceof LoadingScreen && texts().contains ( "Nothing found" );
            }
        } );
        assertEquals ( "OK", ( ( LoadingScreen ) current() ).rightSoftKey.getLabel() );
        press ( RIGHT_SOFT );
        screen ( SearchScreen.class );
    }

    @Test
    public void f_updateWithoutGatewayKeepsTheList() throws Exception
    {
        String before = keywords ( false );
        int port = stopGateway();
        menu ( 2 );
        waitFor ( "the error dialog", new Condition()
        {
            public boolean holds()
            {
                return current() instanceof LoadingScreen && ( ( LoadingScreen ) current() ).rightSoftKey.getLabel().equals ( "OK" );
            }
        } );
        String dialog = texts();
        assertTrue ( dialog, dialog.contains ( "cannot be reached" ) );
        press ( RIGHT_SOFT );
        screen ( SearchScreen.class );
        server = GatewayServer.start ( port );
        assertEquals ( dialog, before, keywords ( false ) );
    }

    @Test
    public void g_firstKeywordStartsTheCachedList() throws Exception
    {
        RecordStore store = new RecordStore();
        store.open ( false );
        store.delete ( ( byte ) 10 );
        store.close();
        type ( "tripod" );
        press ( FIRE );
        screen ( SearchResultsScreen.class );
        assertEquals ( "tripod", record10() );
    }

    // ---------------------------------------------------------------- helpers

    /** Stops the gateway and returns its port */
    private static int stopGateway()
    {
        int port = server.getPort();
        server.stop();
        return port;
    }

    /** The keyword items of the home screen, joined by '|'; all or only the visible ones */
    private static String keywords ( boolean visibleOnly )
    {
        StringBuffer all = new StringBuffer();
        Vector items = ( ( ActionScreen ) current() ).getItems();
        for ( int i = 0; i < items.size(); i++ )
        {
            Item item = ( Item ) items.elementAt ( i );
            if ( item.getId() == 2000 && ( item.isVisible() || !visibleOnly ) )
            {
                all.append ( all.length() > 0 ? "|" : "" ).append ( labelText ( item ).trim() );
            }
        }
        return all.toString();
    }

    private static void waitForKeywords ( final String expected ) throws Exception
    {
        waitFor ( "keywords " + expected, new Condition()
        {
            public boolean holds()
            {
                return keywords ( true ).equals ( expected );
            }
        } );
    }

    /** The cached keyword line of record 10 */
    private static String record10() throws Exception
    {
        RecordStore store = new RecordStore();
        store.open ( false );
        try
        {
            DataInputStream in = store.read ( ( byte ) 10 );
            return in == null ? null : in.readUTF();
        }
        finally
        {
            store.close();
        }
    }

    /** The listing rows of the results screen */
    private static int rows()
    {
        int count = 0;
        Vector items = ( ( ActionScreen ) current() ).getItems();
        for ( int i = 0; i < items.size(); i++ )
        {
            count += items.elementAt ( i ) instanceof ScrollPanel && ( ( Item ) items.elementAt ( i ) ).getId() == 2000 ? 1 : 0;
        }
        return count;
    }

    /** Moves the focus with the key until the paging bar with the id has it */
    private static void focusBar ( int key, int id ) throws Exception
    {
        for ( int i = 0; i < 20 && ( ( ActionScreen ) current() ).getFocusedItem().getId() != id; i++ )
        {
            press ( key );
        }
        assertEquals ( id, ( ( ActionScreen ) current() ).getFocusedItem().getId() );
    }

    /** Waits until a page of that many rows, fetched anew, shows */
    private static void waitForPage ( final SearchItem[] old, final int count ) throws Exception
    {
        waitFor ( "a new page of " + count, new Condition()
        {
            public boolean holds()
            {
                return AppConfig.searchResults != null && AppConfig.searchResults != old
                       && current() instanceof SearchResultsScreen && ( ( ActionScreen ) current() ).contentLoaded && rows() == count;
            }
        } );
    }
}
