/*
 * Replacement of the de.dynetic GUI toolkit, written for this program from what its screens call.
 */
package de.dynetic.gui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image. Given a larger width or height than the image, it aligns the
 * image horizontally (alignment) and centres it vertically.
 */
public class ImageItem extends Item
{
    private Image image;

    /**
     * Creates the item; the image may be null.
     */
    public ImageItem ( Image image )
    {
        this.image = image;
    }

    /** @return The image */
    public Image getImage()
    {
        return image;
    }

    /** Replaces the image and repaints. */
    public void setImage ( Image image )
    {
        this.image = image;
        refresh();
    }

    /**
     * Scales the image to the width, keeping its proportions
     * (nearest pixel, as MIDP has no scaling).
     */
    public void scaleToWidth ( int w )
    {
        Image src = image;
        if ( src == null || w <= 0 || src.getWidth() == w )
        {
            return;
        }
        int sw = src.getWidth(), sh = src.getHeight();
        int h = Math.max ( 1, sh * w / sw );
        int[] in = new int[sw * sh];
        src.getRGB ( in, 0, sw, 0, 0, sw, sh );
        int[] out = new int[w * h];
        for ( int j = 0; j < h; j++ )
        {
            int row = ( j * sh / h ) * sw;
            for ( int i = 0; i < w; i++ )
            {
                out[j * w + i] = in[row + i * sw / w];
            }
        }
        image = Image.createRGBImage ( out, w, h, true );
    }

    int naturalWidth()
    {
        return image == null ? 0 : image.getWidth();
    }

    int naturalHeight()
    {
        return image == null ? 0 : image.getHeight();
    }

    /**
     * Draws background, border and the image.
     */
    public void paint ( CanvasScreen s, Graphics g, int x, int y, boolean focused )
    {
        super.paint ( s, g, x, y, focused );
        Image img = image;
        if ( img == null )
        {
            return;
        }
        int free = getWidth() - img.getWidth();
        int ix = alignment == 1 ? 0 : ( alignment == 3 ? free : free / 2 );
        g.drawImage ( img, x + ix, y + ( getHeight() - img.getHeight() ) / 2, Graphics.TOP | Graphics.LEFT );
    }
}
