/*
 * Replacement of the de.dynetic GUI toolkit, written for this program from what its screens call.
 */
package de.dynetic.event;

/**
 * Hears that a dialog screen closed.
 */
public interface CloseListener
{
    /**
     * Called when the dialog closes.
     * @param code  4000 when it was cancelled, 1000 when it was just closed
     */
    void onScreenClosed ( int code );
}
