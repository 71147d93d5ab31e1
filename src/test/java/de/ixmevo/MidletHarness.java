package de.ixmevo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

import de.dynetic.gui.CanvasScreen;
import de.dynetic.gui.Item;
import server.GatewayServer;

/**
 * Starts the gateway stand-in on a free port and the MIDlet headless in MicroEmulator, pointed at
 * it by a JAD, and drives the screens with the device's key codes. One MIDlet per JVM.
 */
public class MidletHarness
{
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, CLEAR = -8;

    public static GatewayServer server;

    /** The first screen the MIDlet showed (the splash), caught while it showed */
    public static Displayable first;

    /** Starts the stand-in and the MIDlet and waits until the first screen after the splash shows */
    public static void start() throws Exception
    {
        server = GatewayServer.start ( 0 );
        File jad = File.createTempFile ( "midlet", ".jad" );
        jad.deleteOnExit();
        Writer out = new OutputStreamWriter ( new FileOutputStream ( jad ), "UTF-8" );
        out.write ( "MIDlet-Name: Auction Mobile\nMIDlet-Vendor: ixmevo\nMIDlet-Version: 1.0.0\n"
                    + "MIDlet-1: Auction Mobile,,de.ixmevo.EbayMain\n"
                    + "Server-URL: http://localhost:" + server.getPort() + "/\n" );
        out.close();
        Headless.main ( new String[] { "--rms", "memory", "--appclassloader", "system",
                                       "--resizableDevice", "240", "320",
                                       "de.ixmevo.EbayMain", "--propertiesjad", jad.getPath() } );
        for ( long end = System.currentTimeMillis() + 15000; first == null && System.currentTimeMillis() < end; Thread.sleep ( 1 ) )
        {
            first = BaseScreen.mainApp == null ? null : current();
        }
        waitFor ( "the first screen", new Condition()
        {
            public boolean holds()
            {
                return current() instanceof ActionScreen && ( ( ActionScreen ) current() ).contentLoaded;
            }
        } );
    }

    /** Starts as {@link #start()}, leaves the guide of the first start and waits for the home screen */
    public static SearchScreen startHome() throws Exception
    {
        start();
        screen ( GettingStartedScreen.class );
        press ( RIGHT_SOFT );
        return ( SearchScreen ) screen ( SearchScreen.class );
    }

    /** Opens a fresh home screen and waits until it is loaded */
    public static SearchScreen goHome() throws Exception
    {
        BaseScreen.mainApp.showScreen ( 1, null );
        return ( SearchScreen ) screen ( SearchScreen.class );
    }

    /** A state the test waits for */
    public interface Condition
    {
        boolean holds() throws Exception;
    }

    /** Waits up to 15 seconds for the condition, then fails */
    public static void waitFor ( String what, Condition condition ) throws Exception
    {
        long end = System.currentTimeMillis() + 15000;
        while ( System.currentTimeMillis() < end )
        {
            try
            {
                if ( condition.holds() )
                {
                    Thread.sleep ( 100 );
                    return;
                }
            }
            catch ( RuntimeException e )
            {
                // the screen is still being built
            }
            Thread.sleep ( 50 );
        }
        throw new AssertionError ( "timed out waiting for " + what + "; showing " + current() );
    }

    /** The displayable that is current */
    public static Displayable current()
    {
        return Display.getDisplay ( BaseScreen.mainApp ).getCurrent();
    }

    /** Waits until a loaded screen of the class is current and returns it */
    public static ActionScreen screen ( final Class type ) throws Exception
    {
        waitFor ( type.getName(), new Condition()
        {
            public boolean holds()
            {
                return type.isInstance ( current() ) && ( ( ActionScreen ) current() ).contentLoaded;
            }
        } );
        return ( ActionScreen ) current();
    }

    /** Presses the keys, one after the other, on the current screen */
    public static void press ( int... keys ) throws Exception
    {
        for ( int i = 0; i < keys.length; i++ )
        {
            ( ( CanvasScreen ) current() ).keyPressed ( keys[i] );
            ( ( CanvasScreen ) current() ).keyReleased ( keys[i] );
            Thread.sleep ( 50 );
        }
    }

    /** Types the text, a key press for each character */
    public static void type ( String text ) throws Exception
    {
        for ( int i = 0; i < text.length(); i++ )
        {
            press ( text.charAt ( i ) );
        }
    }

    /** Opens the options menu, moves down to the entry at the index and chooses it */
    public static void menu ( int index ) throws Exception
    {
        press ( LEFT_SOFT );
        for ( int i = 0; i < index; i++ )
        {
            press ( DOWN );
        }
        press ( FIRE );
    }

    /** Opens the options menu, opens the entry at the index and chooses the sub entry at the other index */
    public static void menu ( int index, int subIndex ) throws Exception
    {
        menu ( index );
        for ( int i = 0; i < subIndex; i++ )
        {
            press ( DOWN );
        }
        press ( FIRE );
    }

    /** The text of a label, or of the first label inside a panel */
    public static String labelText ( Item item )
    {
        if ( item instanceof de.dynetic.gui.Label )
        {
            return ( ( de.dynetic.gui.Label ) item ).getText();
        }
        if ( item instanceof de.dynetic.gui.Panel )
        {
            return labelText ( ( ( de.dynetic.gui.Panel ) item ).getItem ( 0 ) );
        }
        return null;
    }

    /** All the label texts of the current screen, joined by newlines */
    public static String texts()
    {
        StringBuffer all = new StringBuffer();
        java.util.Vector items = ( ( CanvasScreen ) current() ).getItems();
        for ( int i = 0; i < items.size(); i++ )
        {
            collect ( ( Item ) items.elementAt ( i ), all );
        }
        return all.toString();
    }

    private static void collect ( Item item, StringBuffer all )
    {
        if ( item instanceof de.dynetic.gui.Label )
        {
            all.append ( ( ( de.dynetic.gui.Label ) item ).getText() ).append ( '\n' );
        }
        else if ( item instanceof de.dynetic.gui.Panel )
        {
            de.dynetic.gui.Panel panel = ( de.dynetic.gui.Panel ) item;
            for ( int i = 0; ; i++ )
            {
                Item child;
                try
                {
                    child = panel.getItem ( i );
                }
                catch ( RuntimeException end )
                {
                    break;
                }
                if ( child == null )
                {
                    break;
                }
                collect ( child, all );
            }
        }
    }
}
