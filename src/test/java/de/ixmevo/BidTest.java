package de.ixmevo;

import static de.ixmevo.MidletHarness.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import de.dynetic.gui.CanvasScreen;
import de.dynetic.gui.InputField;
import de.dynetic.gui.Item;
import de.dynetic.gui.Panel;
import de.ixmevo.misc.AppConfig;
import de.ixmevo.misc.RecordStore;

/**
 * Placing a bid, buy it now, sign in and PIN: the item menu of the detail screen, its
 * dialogs and the gateway stand-in's users. The tests run in name order on one MIDlet: the first
 * one answers the set-PIN offer that every item shows until "Not now" is chosen.
 */
@FixMethodOrder ( MethodSorters.NAME_ASCENDING )
public class BidTest
{
    @BeforeClass
    public static void startApp() throws Exception
    {
        startHome();
    }

    @Before
    public void home() throws Exception
    {
        goHome();
    }

    @Test
    public void a_pinOfferYesGoesToSettingsNoStopsIt() throws Exception
    {
        open ( "vintage", "lens" );
        dialog ( Strings.get ( "TEXT_REGISTER_PIN" ) );
        assertEquals ( "Set PIN|Not now", keys() );
        press ( LEFT_SOFT );
        // the settings screen is not in this source: the home screen stands for it
        screen ( SearchScreen.class );

        open ( "vintage", "lens" );
        dialog ( Strings.get ( "TEXT_REGISTER_PIN" ) );
        press ( RIGHT_SOFT );
        detail ( "EUR 31.00" );
        menu ( 0 );
        detail ( "EUR 31.00" );
        Thread.sleep ( 300 );
        assertTrue ( current() instanceof ItemDetailScreen );
    }

    @Test
    public void b_bidSignInHighBidderWatchListAndUpdatedItem() throws Exception
    {
        open ( "vintage", "lens" );
        menu ( 1, 0 );
        dialog ( Strings.get ( "TEXT_PLACE_NEW_BID" ) );
        assertEquals ( "32.00", field().getText() );
        press ( UP );
        assertEquals ( "33.00", field().getText() );
        press ( DOWN, DOWN );
        assertEquals ( "32.00", field().getText() );
        press ( LEFT_SOFT );
        dialog ( "EUR 32.00?" );
        assertEquals ( "Yes|No", keys() );
        press ( LEFT_SOFT );
        dialog ( Strings.get ( "TEXT_LOGIN_MSG" ) );
        type ( "alice" );
        assertEquals ( "", ( ( CanvasScreen ) current() ).leftSoftKey.getLabel() );
        press ( DOWN );
        type ( "secret1" );
        assertEquals ( Strings.get ( "CMD_PLACE_BID" ) + "|Clear", keys() );
        press ( LEFT_SOFT );
        dialog ( Strings.get ( "LOADING_HIGH_BIDDER_SUBTITLE" ) );
        assertEquals ( "alice", record ( 1 ).readUTF() );

        press ( FIRE );
        dialog ( Strings.get ( "TEXT_ITEM_GETALERT" ) );
        assertEquals ( "Yes|No", keys() );
        assertTrue ( new String ( bytes ( record ( 4 ) ), "UTF-8" ).contains ( "110000000001" ) );
        press ( RIGHT_SOFT );
        detail ( "EUR 32.00" );
        assertTrue ( texts(), texts().contains ( "alice" ) );
    }

    @Test
    public void c_emptyInvalidAndTooLowBidsAreRefused() throws Exception
    {
        open ( "vintage", "lens" );
        menu ( 1, 0 );
        dialog ( Strings.get ( "TEXT_PLACE_NEW_BID" ) );
        press ( RIGHT_SOFT );
        assertEquals ( "", field().getText() );
        press ( LEFT_SOFT );
        type ( "1.2.3" );
        press ( LEFT_SOFT );
        dialog ( Strings.get ( "TEXT_PLACE_NEW_BID" ) );
        // Clear deletes one character at a time, then closes the dialog
        press ( RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT );
        assertEquals ( "", field().getText() );
        press ( RIGHT_SOFT );
        detail ( "EUR 32.00" );

        // below the minimum: the gateway's -131; the saved user name is prefilled
        menu ( 1, 0 );
        dialog ( Strings.get ( "TEXT_PLACE_NEW_BID" ) );
        type ( "5" );
        press ( LEFT_SOFT );
        dialog ( "EUR 5.00?" );
        press ( LEFT_SOFT );
        dialog ( Strings.get ( "TEXT_LOGIN_MSG" ) );
        assertEquals ( "alice", field().getText() );
        press ( DOWN );
        type ( "secret1" );
        press ( LEFT_SOFT );
        dialog ( Strings.get ( "131_SUBTITLE" ) );
        press ( FIRE );
        detail ( "EUR 32.00" );
    }

    @Test
    public void d_buyItNowEndsTheListing() throws Exception
    {
        open ( "camera", "strap" );
        menu ( 1, 0 );
        dialog ( "EUR 12.99" );
        assertEquals ( "Yes|No", keys() );
        press ( LEFT_SOFT );
        dialog ( Strings.get ( "TEXT_LOGIN_MSG" ) );
        press ( DOWN );
        type ( "secret1" );
        assertEquals ( Strings.get ( "CMD_BUY_IT" ) + "|Clear", keys() );
        press ( LEFT_SOFT );
        dialog ( Strings.get ( "LOADING_ITEM_BOUGHT_SUBTITLE" ) );
        press ( FIRE );
        detail ( "EUR 12.99" );
        menu ( 0 );
        detail ( Strings.get ( "TEXT_HAS_ENDED" ) );
    }

    @Test
    public void e_wrongPasswordIsForgottenAndBackClearsThenCloses() throws Exception
    {
        open ( "vintage", "lens" );
        menu ( 1, 0 );
        press ( LEFT_SOFT, LEFT_SOFT );
        dialog ( Strings.get ( "TEXT_LOGIN_MSG" ) );
        press ( DOWN );
        type ( "wrong" );
        press ( LEFT_SOFT );
        dialog ( Strings.get ( "108_SUBTITLE" ) );
        press ( FIRE );
        detail ( "EUR 32.00" );

        // the watch list entry would go straight to the gateway with a password: it asks again
        menu ( 1, 2 );
        dialog ( Strings.get ( "TEXT_LOGIN_MSG" ) );
        // the blank left key stores no empty password: after Cancel the next action asks again
        press ( LEFT_SOFT, RIGHT_SOFT );
        detail ( "EUR 32.00" );
        menu ( 1, 2 );
        dialog ( Strings.get ( "TEXT_LOGIN_MSG" ) );
        press ( DOWN );
        type ( "xy" );
        press ( RIGHT_SOFT );
        assertEquals ( "x", field().getText() );
        press ( RIGHT_SOFT );
        assertEquals ( "", field().getText() );
        assertTrue ( current() instanceof PopupScreen );
        press ( RIGHT_SOFT );
        detail ( "EUR 32.00" );
    }

    @Test
    public void f_pinUserIsAskedForThePin() throws Exception
    {
        // what bob's stored settings would say (the settings screen is not in this source)
        AppConfig.usePin = true;
        AppConfig.userName = "bob";
        open ( "vintage", "lens" );
        menu ( 1, 0 );
        press ( LEFT_SOFT, LEFT_SOFT );
        dialog ( Strings.get ( "TEXT_ENTER_PIN" ) );
        type ( "5678" );
        assertEquals ( "OK|Clear", keys() );
        press ( LEFT_SOFT );
        dialog ( Strings.get ( "108_SUBTITLE" ) );
        press ( FIRE );

        detail ( "EUR 32.00" );
        // after a typed amount a new prompt starts empty: Cancel closes it, the blank left key sends nothing
        menu ( 1, 0 );
        dialog ( Strings.get ( "TEXT_PLACE_NEW_BID" ) );
        press ( RIGHT_SOFT );
        type ( "33" );
        press ( LEFT_SOFT, LEFT_SOFT );
        dialog ( Strings.get ( "TEXT_ENTER_PIN" ) );
        press ( RIGHT_SOFT );
        detail ( "EUR 32.00" );
        menu ( 1, 0 );
        press ( LEFT_SOFT, LEFT_SOFT );
        dialog ( Strings.get ( "TEXT_ENTER_PIN" ) );
        press ( LEFT_SOFT );
        assertEquals ( "|Cancel", keys() );
        type ( "1234" );
        press ( LEFT_SOFT );
        dialog ( Strings.get ( "LOADING_HIGH_BIDDER_SUBTITLE" ) );
        press ( FIRE );
        dialog ( Strings.get ( "TEXT_ITEM_GETALERT" ) );
        press ( RIGHT_SOFT );
        detail ( "EUR 33.00" );
        assertTrue ( texts(), texts().contains ( "bob" ) );
    }

    /** Searches for the query and opens the first row whose text holds the title part */
    private static void open ( String query, String title ) throws Exception
    {
        type ( query );
        press ( FIRE );
        screen ( SearchResultsScreen.class );
        for ( int i = 0; i < 12 && !all ( focused() ).contains ( title ); i++ )
        {
            press ( DOWN );
        }
        press ( FIRE );
        waitFor ( "the item", () -> current() instanceof PopupScreen
                  || current() instanceof ItemDetailScreen && ( ( ActionScreen ) current() ).contentLoaded );
    }

    /** Waits for a dialog (popup or result dialog) that shows the text */
    private static void dialog ( String text ) throws Exception
    {
        waitFor ( text, () -> !( current() instanceof ItemDetailScreen ) && texts().contains ( text ) );
    }

    /** Waits for the loaded detail screen showing the text */
    private static void detail ( String text ) throws Exception
    {
        waitFor ( text, () -> current() instanceof ItemDetailScreen && ( ( ActionScreen ) current() ).contentLoaded
                  && texts().contains ( text ) );
    }

    /** The texts of the item and its children */
    private static String all ( Item item )
    {
        String text = item instanceof de.dynetic.gui.Label ? ( ( de.dynetic.gui.Label ) item ).getText() : "";
        try
        {
            for ( int i = 0; item instanceof Panel; i++ )
            {
                text += all ( ( ( Panel ) item ).getItem ( i ) );
            }
        }
        catch ( RuntimeException end )
        {
            // no more children
        }
        return text;
    }

    private static Item focused()
    {
        return ( ( CanvasScreen ) current() ).getFocusedItem();
    }

    /** The input field that has the focus in the current dialog */
    private static InputField field()
    {
        Item item = focused();
        return ( InputField ) ( item instanceof Panel ? ( ( Panel ) item ).getFocusedChild() : item );
    }

    private static String keys()
    {
        CanvasScreen s = ( CanvasScreen ) current();
        return s.leftSoftKey.getLabel() + "|" + s.rightSoftKey.getLabel();
    }

    private static DataInputStream record ( int type ) throws Exception
    {
        RecordStore store = new RecordStore();
        store.open ( false );
        DataInputStream in = store.read ( ( byte ) type );
        store.close();
        assertNotNull ( "record " + type, in );
        return in;
    }

    private static byte[] bytes ( DataInputStream in ) throws Exception
    {
        byte[] all = new byte[in.available()];
        in.readFully ( all );
        return all;
    }
}
