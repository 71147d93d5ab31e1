package de.ixmevo;

import static de.ixmevo.MidletHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Start and getting started: the first start shows the splash, then the guide with the
 * gateway's text; its back key goes to the home search screen. Exit on the splash ends the MIDlet.
 */
public class StartTest
{
    @Test
    public void firstStartShowsTheGuideThenHome() throws Exception
    {
        start();
        screen ( GettingStartedScreen.class );
        assertTrue ( texts(), texts().contains ( "The tabs" ) );
        press ( RIGHT_SOFT );
        screen ( SearchScreen.class );
        assertTrue ( texts(), texts().contains ( "camera" ) );

        // the splash came first; its Exit key ends the MIDlet. Pressed once the start is done,
        // as ending it earlier would stop the test; MicroEmulator then drops the MIDlet's context.
        assertTrue ( String.valueOf ( first ), first instanceof SplashScreen );
        ( ( SplashScreen ) first ).keyPressed ( RIGHT_SOFT );
        assertNull ( MIDletBridge.getMIDletContext ( BaseScreen.mainApp ) );
    }
}
