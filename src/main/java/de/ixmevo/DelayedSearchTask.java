package de.ixmevo;

import java.util.TimerTask;

/**
 * Filters the keywords of the home search screen once the user has stopped
 * typing; SearchScreen schedules it 500 ms after each change of the search box.
 */
public class DelayedSearchTask extends TimerTask
{
    /** The screen whose keywords are filtered */
    private SearchScreen screen;

    /**
     * Creates the task for a screen.
     * @param screen    The home search screen
     */
    public DelayedSearchTask ( SearchScreen screen )
    {
        this.screen = screen;
    }

    /**
     * Applies the typed text as a filter to the keyword list.
     */
    public void run()
    {
        screen.applyFilter();
    }
}
