/*
 * Drives the running MIDlet through the item menu to book, change and drop alerts and to add and
 * remove watched items, then checks the effect in three places: the menu entries, the requests the
 * client sent and the stored records. A local HTTP server, started once, records each request in
 * `sent` and forwards it to the gateway, so `last` can assert on the exact path and form.
 * `restart` clears the in-memory settings and calls the app's own record reader, so persistence is
 * checked without a new MIDlet. The tests share the records, the counters and `sent`, so they rely
 * on their name order.
 */
package de.ixmevo;

import static de.ixmevo.MidletHarness.*;
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.dynetic.gui.CanvasScreen;
import de.dynetic.gui.CheckBox;
import de.dynetic.gui.OptionsMenu;
import de.ixmevo.misc.AppConfig;
import de.ixmevo.misc.RecordStore;
import de.ixmevo.objects.AlertRecord;
import de.ixmevo.objects.SearchItem;

/**
 * Item alerts and the watch list: the item menu's alert dialog and watch list entries, the requests
 * sent (seen by a recording proxy before the gateway stand-in), records 4, 12, 16 and their read-back
 * at start. The tests run in name order on one MIDlet.
 */
@FixMethodOrder ( MethodSorters.NAME_ASCENDING )
public class AlertWatchTest
{
    // Item numbers of the three listings; `open` moves the focus down the results until the
    // focused row's value equals one of them.
    static final String LENS = "110000000001", DIGITAL = "110000000003", TRIPOD = "110000000005";

    /** The requests the client sent, path and query or form */
    static final Vector sent = new Vector();

    @BeforeClass
    public static void startApp() throws Exception
    {
        startHome();
        // The gateway address is captured before `baseUrl` is repointed at the end of this method;
        // otherwise the proxy would forward requests to itself.
        final String gateway = AppConfig.baseUrl;
        // Port 0 lets the system pick a free port, which is read back when `baseUrl` is set.
        HttpServer proxy = HttpServer.create ( new InetSocketAddress ( "localhost", 0 ), 0 );
        proxy.createContext ( "/", ( HttpExchange ex ) -> {
            // The URI starts with "/", so dropping it gives entries such as
            // "alertsubscribe.do?..." that match the prefixes given to `last`.
            String path = ex.getRequestURI().toString().substring ( 1 );
            // Only the first body line is read, and it is null when there is no body; a POST with
            // body "itemid=1" to "a.do" is recorded as "a.do?itemid=1".
            String form = new BufferedReader ( new InputStreamReader ( ex.getRequestBody() ) ).readLine();
            sent.addElement ( form == null ? path : path + "?" + form );
            URLConnection forward = new URL ( gateway + path ).openConnection();
            // Writing to the connection's output makes `URLConnection` send a POST, so a form goes
            // on to the gateway the same way it arrived.
            if ( form != null )
            {
                forward.setDoOutput ( true );
                forward.getOutputStream().write ( form.getBytes() );
            }
            InputStream in = forward.getInputStream();
            // A length of 0 selects chunked encoding, so the body can be copied byte by byte
            // without knowing its size.
            ex.sendResponseHeaders ( 200, 0 );
            for ( int b; ( b = in.read() ) >= 0; )
            {
                ex.getResponseBody().write ( b );
            }
            // Closing ends the exchange; without it the client would keep waiting for the rest of
            // the response.
            ex.close();
        } );
        proxy.start();
        // From here on every client request goes through the recording proxy.
        AppConfig.baseUrl = "http://localhost:" + proxy.getAddress().getPort() + "/";
    }

    @Before
    public void home() throws Exception
    {
        goHome();
    }

    @Test
    public void a_alertBookedSurvivesRestartChangedAndDropped() throws Exception
    {
        open ( "lens", LENS );
        assertEquals ( "Place bid|Add alert|Add to watch list", entries() );
        menu ( 1, 1 );
        dialog ( Strings.get ( "TEXT_ITEM_GETALERT" ) );
        // only the minutes-before-end box; checking it shows the minutes field
        assertEquals ( 1, ( ( CanvasScreen ) current() ).getItems().stream().filter ( o -> o instanceof CheckBox ).count() );
        assertFalse ( texts().contains ( Strings.get ( "TEXT_ALERTS_MINUTES" ) ) );
        press ( FIRE );
        dialog ( Strings.get ( "TEXT_ALERTS_MINUTES" ) );
        press ( DOWN );
        type ( "10" );
        press ( LEFT_SOFT );
        signIn ( Strings.get ( "LOADING_ALERTS_ADDED_MESSAGE" ) );
        // The tail of the form fixes the field order, the signed-in user and that only the
        // before-end alert is booked, with 10 minutes.
        assertTrue ( last ( "alertsubscribe.do" ).endsWith ( "&itemid=" + LENS
                     + "&OutbidBooked=0&pin=0&username=alice&password=secret1&EOABooked=0&BEOABooked=1&BEOALimit=10" ) );
        assertEquals ( 10, storedLimit ( LENS ) );

        // `offerPin` stays false after the reload, so the "Not now" answer given in `open` was
        // stored.
        restart();
        assertFalse ( "a PIN is offered once", AppConfig.offerPin );
        // `@Before` ran only at the start of the test, so home is reached again by hand.
        home();
        open ( "lens", LENS );
        assertEquals ( "Place bid|Change alert|Remove from watch list", entries() );
        menu ( 1, 1 );
        // the stored choice: the box checked, its minutes field shown
        dialog ( Strings.get ( "TEXT_ALERTS_MINUTES" ) );
        assertEquals ( ActionScreen.cmdChange, ( ( CanvasScreen ) current() ).leftSoftKey.getLabel() );
        // DOWN reaches the minutes field; two CLEARs delete the two digits of "10" before "20" is
        // typed.
        press ( DOWN, CLEAR, CLEAR );
        type ( "20" );
        press ( LEFT_SOFT );
        signIn ( Strings.get ( "LOADING_ALERTS_ADDED_MESSAGE" ) );
        assertTrue ( last ( "alertchange.do" ).contains ( "BEOABooked=1&BEOALimit=20" ) );
        assertEquals ( 20, storedLimit ( LENS ) );

        // FIRE closes the confirmation and returns to the item.
        press ( FIRE );
        screen ( ItemDetailScreen.class );
        menu ( 1, 1 );
        dialog ( Strings.get ( "TEXT_ALERTS_MINUTES" ) );
        // FIRE unchecks the box and the left key submits; with no alert chosen on a booked item,
        // the client unsubscribes.
        press ( FIRE, LEFT_SOFT );
        dialog ( Strings.get ( "LOADING_ALERTS_ADDED_MESSAGE" ) );
        // An empty prefix makes `last` return the newest request of any path.
        assertTrue ( last ( "" ).startsWith ( "alertunsubscribe.do?" ) );
        assertFalse ( texts(), texts().contains ( "booked" ) );
        assertNull ( stored ( 12, LENS ) );
        press ( FIRE );
        screen ( ItemDetailScreen.class );
        // Dropping the alert leaves the item watched, so the menu still offers to remove it.
        assertEquals ( "Place bid|Add alert|Remove from watch list", entries() );
    }

    @Test
    public void b_watchListAddedSurvivesRestartAndRemoved() throws Exception
    {
        open ( "digital", DIGITAL );
        assertEquals ( "Place bid|Buy it now|Add alert|Add to watch list", entries() );
        // The counter is taken as a baseline because earlier tests may already have changed it.
        int watched = AppConfig.watchCount;
        menu ( 1, 3 );
        // The session is kept from the first test, so `signIn` only fills the login dialog when it
        // appears.
        signIn ( "\"Digital camera 12MP silver\" is on your watch list." );
        assertTrue ( last ( "" ).startsWith ( "addtowatchlist.do?appid=" + AppConfig.appId + "&itemid=" + DIGITAL ) );
        assertNotNull ( stored ( 4, DIGITAL ) );
        assertEquals ( watched + 1, storedWatchCount() );

        restart();
        // The counter came back from record 16 through `readRecords`.
        assertEquals ( watched + 1, AppConfig.watchCount );
        home();
        open ( "digital", DIGITAL );
        assertEquals ( "Place bid|Buy it now|Add alert|Remove from watch list", entries() );
        menu ( 1, 3 );
        signIn ( "\"Digital camera 12MP silver\" is no longer on your watch list." );
        assertTrue ( last ( "" ).startsWith ( "removefromwatchlist.do?appid=" + AppConfig.appId + "&itemid=" + DIGITAL ) );
        assertNull ( stored ( 4, DIGITAL ) );
        assertEquals ( watched, storedWatchCount() );
        press ( FIRE );
        screen ( ItemDetailScreen.class );
        assertEquals ( "Place bid|Buy it now|Add alert|Add to watch list", entries() );
    }

    @Test
    public void c_noAlertChosenOrTooFewMinutesSendsNothing() throws Exception
    {
        open ( "tripod", TRIPOD );
        menu ( 1, 1 );
        dialog ( Strings.get ( "TEXT_ITEM_GETALERT" ) );
        // No request may be sent by either refusal below, so the count is compared afterwards.
        int requests = sent.size();
        press ( LEFT_SOFT );
        // Submitting with nothing checked gives the "alerts to book" message instead of a request.
        dialog ( Strings.get ( "TEXT_DETAIL_ALERTS_TO_BOOK" ) );
        press ( FIRE, DOWN );
        type ( "4" );
        press ( LEFT_SOFT );
        // Four minutes is refused with a message built around the number 5.
        dialog ( Strings.get ( "TEXT_DETAIL_AT_MOST" ) + 5 + Strings.get ( "TEXT_MINS" ) + "!" );
        assertEquals ( requests, sent.size() );
        // The first key closes the message and the second closes the alert dialog.
        press ( RIGHT_SOFT, RIGHT_SOFT );
        screen ( ItemDetailScreen.class );
    }

    @Test
    public void d_alertPutsItemOnWatchListAndRemovingItDropsTheAlert() throws Exception
    {
        open ( "tripod", TRIPOD );
        menu ( 1, 1 );
        dialog ( Strings.get ( "TEXT_ITEM_GETALERT" ) );
        press ( FIRE, DOWN );
        type ( "15" );
        press ( LEFT_SOFT );
        // This confirmation text differs from the one in the first test, and record 4 gains the
        // tripod, so booking the alert also watched the item.
        signIn ( Strings.get ( "LOADING_ALERTS_ADDED_INFO" ) );
        assertNotNull ( stored ( 4, TRIPOD ) );
        press ( FIRE );
        screen ( ItemDetailScreen.class );
        assertEquals ( "Place bid|Change alert|Remove from watch list", entries() );

        // the add entry is gone from the menu; its command on a watched item says so
        int requests = sent.size();
        // A label with id 104 stands for the add entry the menu no longer shows, so the screen's
        // handler for it can still be called.
        de.dynetic.gui.Label add = new de.dynetic.gui.Label ( "" );
        add.setId ( 104 );
        ( ( ItemDetailScreen ) current() ).onItemClicked ( add );
        dialog ( Strings.get ( "144_SUBTITLE" ) );
        assertEquals ( requests, sent.size() );
        press ( FIRE );
        screen ( ItemDetailScreen.class );

        // Entry 2 is now "Remove from watch list"; it also unsubscribes the alert, so records 12
        // and 4 both lose the tripod.
        menu ( 1, 2 );
        dialog ( Strings.get ( "LOADING_WATCHL_REMOVE_SUCC_SUBTITLE" ) );
        assertTrue ( last ( "alertunsubscribe.do" ).contains ( "itemid=" + TRIPOD ) );
        assertNull ( stored ( 12, TRIPOD ) );
        assertNull ( stored ( 4, TRIPOD ) );
        press ( FIRE );
        screen ( ItemDetailScreen.class );

        // a new alert is booked afresh, not changed
        menu ( 1, 1 );
        dialog ( Strings.get ( "TEXT_ITEM_GETALERT" ) );
        // The left key reads as adding, not changing, so the dropped alert left no trace.
        assertEquals ( ActionScreen.cmdAddAlert, ( ( CanvasScreen ) current() ).leftSoftKey.getLabel() );
        press ( FIRE, DOWN );
        type ( "30" );
        press ( LEFT_SOFT );
        dialog ( Strings.get ( "LOADING_ALERTS_ADDED_MESSAGE" ) );
        assertTrue ( last ( "" ).startsWith ( "alertsubscribe.do?" ) );
        assertEquals ( 30, storedLimit ( TRIPOD ) );
    }

    /** Searches the keyword and opens the listing with the id */
    static void open ( String keyword, String id ) throws Exception
    {
        type ( keyword );
        press ( FIRE );
        ActionScreen results = screen ( SearchResultsScreen.class );
        // At most 10 DOWN presses; if the id is never focused, FIRE opens whichever row has the
        // focus.
        for ( int i = 0; i < 10 && !id.equals ( results.getFocusedItem().getValue() ); i++ )
        {
            press ( DOWN );
        }
        press ( FIRE );
        final String offer = Strings.get ( "TEXT_REGISTER_PIN" );
        // Either the PIN offer or the loaded detail screen can come first; `offerPin` decides
        // which.
        waitFor ( "the item", () -> texts().contains ( offer )
                  || current() instanceof ItemDetailScreen && ( ( ActionScreen ) current() ).contentLoaded );
        if ( texts().contains ( offer ) )
        {
            // "Not now", which also stops later offers.
            press ( RIGHT_SOFT );
            screen ( ItemDetailScreen.class );
        }
    }

    /** Waits for a dialog or screen showing the text */
    static void dialog ( final String text ) throws Exception
    {
        waitFor ( text, () -> texts().contains ( text ) );
    }

    /** Signs in as alice if the login dialog asks, then waits for the text */
    static void signIn ( final String text ) throws Exception
    {
        final String login = Strings.get ( "TEXT_LOGIN_MSG" );
        // It waits for either text, because a remembered session skips the login dialog.
        waitFor ( text, () -> texts().contains ( text ) || texts().contains ( login ) );
        if ( texts().contains ( login ) )
        {
            // A name is typed only when none is remembered; DOWN then moves to the password field
            // either way.
            if ( AppConfig.userName == null )
            {
                type ( "alice" );
            }
            press ( DOWN );
            type ( "secret1" );
            press ( LEFT_SOFT );
            dialog ( text );
        }
    }

    /** A restart: the lists, counters and session dropped, then read back as at start */
    static void restart() throws Exception
    {
        // Only in-memory state is reset; the record store stays as the client wrote it.
        AppConfig.favorites.removeAllElements();
        AppConfig.history.removeAllElements();
        AppConfig.notes.removeAllElements();
        AppConfig.watchCount = AppConfig.bidCount = AppConfig.alertCount = AppConfig.noteCount = 0;
        AppConfig.userName = AppConfig.password = null;
        AppConfig.offerPin = true;
        // `readRecords` is private, so it is called by reflection on the running app.
        java.lang.reflect.Method read = EbayMain.class.getDeclaredMethod ( "readRecords" );
        read.setAccessible ( true );
        read.invoke ( BaseScreen.mainApp );
    }

    /** The entries of the item menu's product actions */
    static String entries() throws Exception
    {
        // `subItems` maps submenu numbers to entry lists; key 1 is the list that `menu(1, n)`
        // picks from.
        java.lang.reflect.Field f = OptionsMenu.class.getDeclaredField ( "subItems" );
        f.setAccessible ( true );
        Vector v = ( Vector ) ( ( Hashtable ) f.get ( ( ( CanvasScreen ) current() ).optionsMenu ) ).get ( new Integer ( 1 ) );
        String all = "";
        for ( int i = 0; i < v.size(); i++ )
        {
            all += ( i > 0 ? "|" : "" ) + labelText ( ( de.dynetic.gui.Item ) v.elementAt ( i ) );
        }
        return all;
    }

    /** The last request whose path starts with the prefix */
    static String last ( String prefix )
    {
        // It scans from the newest entry so that repeated requests return the latest.
        for ( int i = sent.size() - 1; i >= 0; i-- )
        {
            if ( ( ( String ) sent.elementAt ( i ) ).startsWith ( prefix ) )
            {
                return ( String ) sent.elementAt ( i );
            }
        }
        // An empty result makes the `startsWith` and `endsWith` checks fail with a message instead
        // of a `NullPointerException`.
        return "";
    }

    /** The alert (record 12) or watched listing (record 4) of the item as stored, or null */
    static Object stored ( int type, String id ) throws Exception
    {
        DataInputStream in = record ( type );
        // The first unsigned byte is the entry count; a missing record counts as zero entries.
        for ( int n = in == null ? 0 : in.readUnsignedByte(); n > 0; n-- )
        {
            // Record 12 holds alert records; the other type asked for here, record 4, holds
            // listings.
            Object o = type == 12 ? ( Object ) AlertRecord.read ( in ) : SearchItem.read ( in );
            if ( ( type == 12 ? ( ( AlertRecord ) o ).getItemId() : ( ( SearchItem ) o ).getItemId() ).equals ( id ) )
            {
                return o;
            }
        }
        return null;
    }

    static int storedLimit ( String id ) throws Exception
    {
        return ( ( AlertRecord ) stored ( 12, id ) ).getBeforeEndLimit();
    }

    /** The watch counter of record 16 (bid, watch, alert, note counters, then the notes) */
    static int storedWatchCount() throws Exception
    {
        DataInputStream in = record ( 16 );
        // The two bytes skipped are the bid counter, so the short read next is the watch counter.
        in.skipBytes ( 2 );
        return in.readShort();
    }

    static DataInputStream record ( int type ) throws Exception
    {
        RecordStore store = new RecordStore();
        store.open ( false );
        DataInputStream in = store.read ( ( byte ) type );
        store.close();
        return in;
    }
}
