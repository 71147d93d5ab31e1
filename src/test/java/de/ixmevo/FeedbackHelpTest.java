/*
 * Runs the feedback, help, about, guide, exit, cancel and connection-error tests in one MIDlet
 * started once for the class. The tests run in name order, so c runs after b even though it is
 * written first. Every test but the last returns to the search screen, so each one starts from the
 * same place. Tests that need the gateway gone stop it, keep its port and restart it on that port
 * in a finally block. The restarted gateway must use the same port because the MIDlet reads the
 * gateway URL with that port from the JAD at start.
 */
package de.ixmevo;

import static de.ixmevo.MidletHarness.*;
import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import de.dynetic.gui.Label;
import de.dynetic.gui.Panel;
import de.ixmevo.misc.AppConfig;
import de.ixmevo.misc.ScrollPanel;
import server.GatewayServer;

/**
 * Seller feedback, help and about, getting started, exit, cancel and errors.
 * One MIDlet for the class; every test but the last ends on the home screen, the last one exits.
 */
@FixMethodOrder ( MethodSorters.NAME_ASCENDING )
public class FeedbackHelpTest
{
    // Item vector of the getting-started screen, kept because the guide is left before any test
    // runs and f reads it afterwards.
    private static Vector guide;

    @BeforeClass
    public static void startAtTheGuide() throws Exception
    {
        start();
        // The vector is cloned, a shallow copy, so later changes to that screen's item list cannot
        // alter the snapshot.
        guide = ( Vector ) screen ( GettingStartedScreen.class ).getItems().clone();
        press ( RIGHT_SOFT );
        screen ( SearchScreen.class );
    }

    /** Searches the keyword of one listing from the home screen, opens it and its seller's feedback */
    private static void openFeedback ( String keyword, int entry ) throws Exception
    {
        type ( keyword );
        press ( FIRE );
        screen ( SearchResultsScreen.class );
        // Moves the focus down once and opens the focused result row.
        press ( DOWN, FIRE );
        // The PIN offer only shows when the config enables it. It appears after the item opens, so
        // the popup is awaited rather than assumed.
        if ( AppConfig.offerPin )
        {
            // the set-PIN offer follows the first item; "Not now"
            waitFor ( "the PIN offer", () -> current() instanceof PopupScreen );
            press ( RIGHT_SOFT );
        }
        screen ( ItemDetailScreen.class );
        // The feedback entry's sub index differs per listing: the teapot has no Pictures entry, so
        // its feedback is at 3 instead of 4.
        menu ( 2, entry );
        screen ( FeedbackScreen.class );
    }

    /** Presses the key until the screen starts loading again, then waits for it */
    private static void pageWith ( int key ) throws Exception
    {
        ActionScreen s = ( ActionScreen ) current();
        // A page key only takes effect when the focus is at the list's end. Keys are therefore
        // pressed until the captured screen's contentLoaded turns false, which means a reload has
        // started. The loop stops after 80 presses so it cannot spin forever. If no reload starts,
        // the wait below returns at once and the following assertions fail.
        for ( int i = 0; i < 80 && s.contentLoaded; i++ )
        {
            press ( key );
        }
        screen ( FeedbackScreen.class );
    }

    /** Summary and entry rows on the screen */
    private static long rows()
    {
        // The summary is one ScrollPanel and each feedback entry is one more, so the first page of
        // 55 ratings counts 1 + 50.
        return ( ( ActionScreen ) current() ).getItems().stream().filter ( o -> o instanceof ScrollPanel ).count();
    }

    /** Cells in the first line of the summary: 2 side by side, 1 stacked */
    private static int summaryColumns()
    {
        Object summary = ( ( ActionScreen ) current() ).getItems().stream().filter ( o -> o instanceof ScrollPanel ).findFirst().get();
        return ( ( Panel ) ( ( ScrollPanel ) summary ).getItem ( 0 ) ).getOrientation();
    }

    /** The label texts in the item, one a line */
    private static String text ( Object item )
    {
        // A Label gives its text and a newline. A Panel gives the texts of its children in order.
        // Anything else, such as an icon, gives an empty string.
        String all = item instanceof Label ? ( ( Label ) item ).getText() + "\n" : "";
        for ( int i = 0; item instanceof Panel; i++ )
        {
            try
            {
                // Children are read by index until getItem throws ArrayIndexOutOfBoundsException
                // past the last one.
                all += text ( ( ( Panel ) item ).getItem ( i ) );
            }
            catch ( ArrayIndexOutOfBoundsException end )
            {
                break;
            }
        }
        return all;
    }

    /** Stops the gateway stand-in and returns its port */
    private static int stopGateway()
    {
        // The port is read before stopping because restartGateway must bind the same port the
        // MIDlet was configured with.
        int port = server.getPort();
        server.stop();
        return port;
    }

    private static void restartGateway ( int port ) throws Exception
    {
        // Reassigns the shared server field, so later stopGateway calls and test URLs see the new
        // instance.
        server = GatewayServer.start ( port );
    }

    @Test
    public void a_feedbackShowsSummarySectionsAndPages() throws Exception
    {
        openFeedback ( "50mm", 4 );
        String t = texts();
        assertTrue ( t, t.contains ( "Member profile\ncamera_shop\nScore:\n49\nPositive:\n94.5%\n"
                                     + "Positive ratings:\n52\nNegative ratings:\n3\nNegative feedback\nItem arrived damaged\n" ) );
        assertTrue ( t, t.contains ( "clara_m, 2009-02-27\nPositive feedback\nFast shipping" ) && t.endsWith ( "Next page\n" ) );
        assertEquals ( 2, summaryColumns() ); // side by side
        // 55 ratings, 52 positive plus 3 negative: page 1 shows the summary and 50 entries.
        assertEquals ( 1 + 50, rows() );

        pageWith ( DOWN );
        t = texts();
        assertTrue ( t, t.contains ( "Previous page\nPositive feedback\n" ) && !t.contains ( "Member profile" ) );
        assertFalse ( t, t.contains ( "Negative" ) || t.contains ( "Next page" ) );
        // Page 2 holds the remaining 5 entries and no summary row.
        assertEquals ( 5, rows() );

        pageWith ( UP );
        assertTrue ( texts().contains ( "Member profile" ) && !texts().contains ( "Previous page" ) );

        press ( RIGHT_SOFT );
        screen ( ItemDetailScreen.class );
        // The back key returns to the item details of the listing, so its item number is shown
        // again.
        assertTrue ( texts(), texts().contains ( "110000000001" ) );
        menu ( 3, 1 );
        screen ( SearchScreen.class );
    }

    @Test
    public void c_showReloadsWithAFilterWhereTheSectionIsMissingRefreshClearsIt() throws Exception
    {
        openFeedback ( "50mm", 4 );
        pageWith ( DOWN );
        // The item number check above also confirms which listing the feedback belongs to.
        menu ( 1, 1 ); // show negative: not on page 2, so page 1 with negatives only
        screen ( FeedbackScreen.class );
        String t = texts();
        assertTrue ( t, t.contains ( "Member profile" ) && t.endsWith ( "the description\nclara_m, 2009-02-27\n" ) && !t.contains ( "Positive feedback" ) );
        menu ( 1, 0 ); // show positive: missing, so positives only, 52 of them
        screen ( FeedbackScreen.class );
        t = texts();
        assertTrue ( t, t.contains ( "Positive feedback" ) && t.endsWith ( "Next page\n" ) && !t.contains ( "Negative feedback" ) );
        pageWith ( DOWN );
        // Positives only: 52 entries, 50 on page 1, so page 2 has 2 rows.
        assertEquals ( 2, rows() );
        menu ( 1, 2 ); // summary: page 1, filter kept
        screen ( FeedbackScreen.class );
        assertTrue ( texts().contains ( "Member profile" ) && !texts().contains ( "Negative feedback" ) );
        menu ( 0 ); // refresh: both sections again
        screen ( FeedbackScreen.class );
        // Refresh drops the filter: summary plus 50 mixed entries again, as in the unfiltered
        // first page.
        assertTrue ( texts().contains ( "Negative feedback" ) && rows() == 1 + 50 );
        menu ( 2, 1 );
        screen ( SearchScreen.class );
    }

    @Test
    public void b_longNameStacksTheSummaryAndAnEmptySectionSaysSo() throws Exception
    {
        openFeedback ( "teapot", 3 ); // no pictures, so no "Pictures" entry
        // The long seller name does not fit beside its caption, so the summary's first line is
        // stacked.
        assertEquals ( 1, summaryColumns() );
        assertTrue ( texts(), texts().contains ( "Member profile\nold_porcelain_and_silver_shop\nScore:\n2\nPositive:\n100.0%\n" ) );
        assertTrue ( texts(), texts().endsWith ( "Negative feedback\nNo entries.\nPositive feedback\nLovely teapot, safely packed\n"
                                                 + "greta_w, 2009-06-02\nAs described, thank you\nben_h, 2009-05-11\n" ) );
        menu ( 2, 1 );
        screen ( SearchScreen.class );

        // opened with the user name alone
        BaseScreen.mainApp.showScreen ( 83, new Object[] { "camera_shop" } );
        screen ( FeedbackScreen.class );
        assertTrue ( texts(), texts().contains ( "Member profile\ncamera_shop\n" ) );
        menu ( 2, 1 );
        screen ( SearchScreen.class );
    }

    @Test
    public void e_helpShowsTheTopicOfTheScreenAndBackReturns() throws Exception
    {
        menu ( 4 );
        screen ( HelpScreen.class );
        assertTrue ( texts(), texts().startsWith ( "Help: find it\nType a keyword in the search box" ) );
        press ( RIGHT_SOFT );
        screen ( SearchScreen.class );

        type ( "50mm" );
        press ( FIRE );
        screen ( SearchResultsScreen.class );
        menu ( 5 );
        screen ( HelpScreen.class );
        assertTrue ( texts(), texts().startsWith ( "Help: search results\nThe search results show" ) );
        press ( RIGHT_SOFT );
        screen ( SearchResultsScreen.class );
        menu ( 3, 1 );
        screen ( SearchScreen.class );

        // the seller feedback screen opens the item details topic
        openFeedback ( "50mm", 4 );
        // From the feedback screen, help opens the item details topic. Back then returns to the
        // feedback screen, not to the item.
        menu ( 4 );
        screen ( HelpScreen.class );
        assertTrue ( texts(), texts().startsWith ( "Help: item details\nThe item details show" ) );
        press ( RIGHT_SOFT );
        screen ( FeedbackScreen.class );
        assertTrue ( texts(), texts().contains ( "Member profile\ncamera_shop\n" ) );
        menu ( 2, 1 );
        screen ( SearchScreen.class );
    }

    @Test
    public void d_aboutNeedsNoGateway() throws Exception
    {
        // The gateway is stopped first, so any request the about screen made would fail.
        int port = stopGateway();
        try
        {
            menu ( 5 );
            screen ( HelpScreen.class );
            // Waits a second, so a failed request would have time to replace the help screen
            // before the check.
            Thread.sleep ( 1000 );
            assertTrue ( current() instanceof HelpScreen );
            String t = texts();
            assertTrue ( t, t.startsWith ( "About\nAuction Mobile\nVersion 1.0.0\n(c) ixmevo\n" ) );
            // Memory and used record store sizes must be non-zero. The available record store size
            // may be 0.
            assertTrue ( t, t.matches ( "(?s).*Memory\nTotal: [1-9][0-9]* bytes\nUsed: [1-9][0-9]* bytes\n"
                                        + "Record store\nUsed: [1-9][0-9]* bytes\nAvailable: [0-9]+ bytes\n" ) );
            press ( RIGHT_SOFT );
            screen ( SearchScreen.class );
        }
        finally
        {
            restartGateway ( port );
        }
    }

    @Test
    public void f_guidePlacesIconsAndPanelsBetweenTheLines() throws Exception
    {
        String all = "";
        for ( int i = 0; i < guide.size(); i++ )
        {
            // Status icons are matched against the app's icon array and written as their index.
            // Every other item is written as its label texts.
            int icon = Arrays.asList ( BaseScreen.mainApp.statusIcons ).indexOf ( guide.elementAt ( i ) );
            all += icon >= 0 ? "<icon " + icon + ">\n" : text ( guide.elementAt ( i ) );
        }
        // the tab icons after lines 3 to 6, the example bid panel after line 8, the PIN panel after line 9
        assertTrue ( all, all.matches ( "(?s).*\nWelcome\n.*\nHot items: [^\n]*\n<icon 0>\nSearch: [^\n]*\n<icon 1>\n"
                                        + "My account: [^\n]*\n<icon 2>\nAlerts: [^\n]*\n<icon 3>\n[^\n]*\nPlacing a bid\n"
                                        + "Place a new bid\nCurrent bid: 9\\.99\n.*10\\.49\nOpen a listing and choose Place bid[^\n]*\n"
                                        + ".*PIN:\n\\*\\*\\*\\*\nEnjoy your auctions!\n" ) );
    }

    @Test
    public void g_exitNoReturnsToTheScreenAsItWas() throws Exception
    {
        // Keeps the exact home instance, so later checks prove that No returns to it and does not
        // build a new screen.
        ActionScreen home = ( ActionScreen ) current();
        menu ( 6 );
        waitFor ( "the exit dialog", () -> current() instanceof PopupScreen );
        // While the dialog is current, the screen below has its soft keys relabelled Yes and No.
        // Right is No, left is Yes.
        assertEquals ( "Yes No", home.leftSoftKey.getLabel() + " " + home.rightSoftKey.getLabel() );
        press ( RIGHT_SOFT );
        waitFor ( "home", () -> current() == home );
        // the search box still takes keys
        type ( "50mm" );
        press ( FIRE );
        ActionScreen results = screen ( SearchResultsScreen.class );
        // Snapshot of the soft key labels and all texts. It is compared after No to show the
        // results screen came back unchanged.
        String keys = results.leftSoftKey.getLabel() + " " + results.rightSoftKey.getLabel() + texts();
        // On the results screen the exit entry sits at index 7 rather than 6.
        menu ( 7 );
        waitFor ( "the exit dialog", () -> current() instanceof PopupScreen );
        press ( RIGHT_SOFT );
        waitFor ( "the results", () -> current() == results );
        assertEquals ( keys, results.leftSoftKey.getLabel() + " " + results.rightSoftKey.getLabel() + texts() );
        menu ( 3, 1 );
        screen ( SearchScreen.class );
    }

    @Test
    public void h_cancelClosesTheConnectionAndGoesBackWithoutError() throws Exception
    {
        int port = stopGateway();
        // a gateway that takes the request and never answers
        ServerSocket silent = new ServerSocket();
        // Allows binding a port that the stopped gateway has just released.
        silent.setReuseAddress ( true );
        silent.bind ( new InetSocketAddress ( port ) );
        try
        {
            menu ( 4 );
            // Blocks until the MIDlet connects for the request started by the menu entry above.
            Socket request = silent.accept();
            InputStream in = request.getInputStream();
            request.setSoTimeout ( 1000 );
            try
            {
                // With no reply, the read blocks until the one-second timeout. Returning instead
                // would mean the client had already closed the connection.
                in.skip ( 1 << 20 );
                fail ( "the connection closed before the cancel" );
            }
            catch ( SocketTimeoutException stillOpen )
            {
            }
            assertEquals ( "Cancel", ( ( LoadingScreen ) current() ).rightSoftKey.getLabel() );
            press ( RIGHT_SOFT );
            // After Cancel, end of stream (-1) within five seconds shows that the MIDlet closed
            // the connection.
            request.setSoTimeout ( 5000 );
            assertEquals ( -1, in.read() );
            ActionScreen home = screen ( SearchScreen.class );
            // After a second, the same home screen must still be current, so no late error
            // replaced it.
            Thread.sleep ( 1000 );
            assertSame ( home, current() );
        }
        finally
        {
            // The socket is closed before the restart so the gateway can bind the port again.
            silent.close();
            restartGateway ( port );
        }
    }

    @Test
    public void i_connectionErrorShowsTheDialogAndOkReturns() throws Exception
    {
        ActionScreen home = ( ActionScreen ) current();
        int port = stopGateway();
        try
        {
            menu ( 2 ); // update most popular
            // The error dialog is shown as a LoadingScreen, so both the type and its first texts
            // are checked.
            waitFor ( "the error dialog", () -> current() instanceof LoadingScreen && texts().startsWith ( "Connection\nNo connection\n" ) );
            assertEquals ( "OK", ( ( ActionScreen ) current() ).rightSoftKey.getLabel() );
            press ( RIGHT_SOFT );
            waitFor ( "home", () -> current() == home );
            // The most popular list shown before the failed update is still there after OK.
            assertTrue ( texts(), texts().contains ( " camera\n watch\n" ) );
        }
        finally
        {
            restartGateway ( port );
        }
    }

    @Test
    public void lastExitYesEndsTheMidlet() throws Exception
    {
        // The MIDlet has a context while it runs, and that context disappears when it is
        // destroyed.
        assertNotNull ( MIDletBridge.getMIDletContext ( BaseScreen.mainApp ) );
        menu ( 6 );
        // Left soft is Yes, so the key sent below confirms the exit.
        waitFor ( "the exit dialog", () -> current() instanceof PopupScreen );
        ( ( PopupScreen ) current() ).keyPressed ( LEFT_SOFT );
        // the emulator runs without --quit, so it drops the MIDlet's context and keeps the JVM
        waitFor ( "the MIDlet to end", () -> MIDletBridge.getMIDletContext ( BaseScreen.mainApp ) == null );
    }
}
