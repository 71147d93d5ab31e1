package de.ixmevo;

import static de.ixmevo.MidletHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * J1 start, J13 getting started: the first start shows the guide with the gateway's text, its back
 * key goes to the home search screen.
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
    }
}
