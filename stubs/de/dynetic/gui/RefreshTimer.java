/*
 * Replacement of the de.dynetic GUI toolkit, written for this program from what its screens call.
 */
package de.dynetic.gui;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation: shows the frames of an image strip one after another while
 * it runs. Frames lie side by side in the strip (or one below the other).
 */
public class RefreshTimer extends Item
{
    private Image strip;
    private int frameWidth, frameHeight, frames;
    private int frame;
    private Timer timer;

    /**
     * Creates the animation.
     * @param strip     The frames
     * @param frameW    Width of one frame
     * @param frameH    Height of one frame
     * @param frames    Number of frames
     */
    public RefreshTimer ( Image strip, int frameW, int frameH, int frames )
    {
        this.strip = strip;
        frameWidth = frameW;
        frameHeight = frameH;
        this.frames = Math.max ( 1, frames );
        width = frameW;
        height = frameH;
    }

    /**
     * Starts showing the next frame every 100 ms.
     */
    public synchronized void start()
    {
        if ( timer != null )
        {
            return;
        }
        timer = new Timer();
        timer.schedule ( new TimerTask()
        {
            public void run()
            {
                frame = ( Math.max ( frame, 0 ) + 1 ) % frames;
                refresh();
            }
        }, 100, 100 );
    }

    /**
     * Stops the animation.
     */
    public synchronized void stop()
    {
        if ( timer != null )
        {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Shows one frame; -1 selects none, which shows the first frame without animation.
     */
    public void setFrame ( int frame )
    {
        this.frame = frame;
        refresh();
    }

    /**
     * Draws the current frame.
     */
    public void paint ( CanvasScreen s, Graphics g, int x, int y, boolean focused )
    {
        super.paint ( s, g, x, y, focused );
        if ( strip == null )
        {
            return;
        }
        int f = Math.max ( frame, 0 ) % frames;
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect ( x, y, frameWidth, frameHeight );
        if ( strip.getWidth() >= frames * frameWidth )
        {
            g.drawImage ( strip, x - f * frameWidth, y, Graphics.TOP | Graphics.LEFT );
        }
        else
        {
            g.drawImage ( strip, x, y - f * frameHeight, Graphics.TOP | Graphics.LEFT );
        }
        g.setClip ( cx, cy, cw, ch );
    }
}
