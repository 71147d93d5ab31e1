/*
 * Full-screen canvas that shows a centered splash image with a locale-dependent text line above
 * it, a progress bar below it, a "Loading..." caption and an "Exit" label in the bottom-right
 * corner. The constructor picks the text and loads the image. setProgress stores a percentage and
 * repaints, and paint works out the whole layout again on every call. Pressing the back key, or
 * tapping the Exit label, destroys the midlet and notifies it.
 */
package de.ixmevo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import de.dynetic.gui.Label;
import de.ixmevo.misc.AppConfig;

public class SplashScreen extends javax.microedition.lcdui.Canvas
{
	private Image	splashImage = null;
	private int		progress = 0;
	private int		imageX, imageY;
	private Label progressBar = null;
	private Font	titleFont 			= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private Font	smallFont			= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private String message = "";
	private Hashtable messagesByLocale = new Hashtable();
	private Hashtable titlesByLocale = new Hashtable();
	private EbayMain midlet = null;
		
	public SplashScreen( String locale, EbayMain midlet )
	{
		super();
		
		// full screen mode
		setFullScreenMode(true);
		
		// midlet backref for exit
		this.midlet = midlet;
		
		try{
			messagesByLocale.put("it", "ExampleTel in collaborazione con eBay");
			messagesByLocale.put("uk", "ExampleTel\u2019s standard mobile browsing charges will apply by accessing this content.");
			messagesByLocale.put("es", "Solo con ExampleTel");
			messagesByLocale.put("de", "");
			messagesByLocale.put("fr", "");
			messagesByLocale.put("ie", "Brought to you by ExampleTel");
			messagesByLocale.put("eu", "");
			
			titlesByLocale.put("it", "eBay Mobile");
			titlesByLocale.put("uk", "eBay Mobile");
			titlesByLocale.put("es", "eBay Mobile");
			titlesByLocale.put("de", "eBay Handysoftware");
			titlesByLocale.put("fr", "eBay Mobile");
			titlesByLocale.put("ie", "eBay Mobile");
			titlesByLocale.put("eu", "");
			
			// get message
			String msg = 	(String)messagesByLocale.get(locale);
			String title =	(String)titlesByLocale.get(locale);
			// The locale message is used only when AppConfig.branded is "1"; otherwise the locale
			// title is used, and a locale with neither entry gets the fixed default text. A locale
			// mapped to an empty string yields that empty string, since only null falls through to
			// the next choice.
			if( msg!=null && AppConfig.branded.equals("1") )
				message = msg;
			else if(title!=null) 
				message = title;
			else
				message = "eBay Mobile";
			
			// create image
			InputStream splashStream = getClass().getResourceAsStream("/splash.png");
			splashImage = Image.createImage( splashStream );
			splashStream.close();

			// create progress indicator
			progressBar = new Label("");
			progressBar.setWidth(0);
			// Bar height is 5% of the canvas height, so a 320-pixel screen gives 320*5/100 = 16
			// pixels.
			progressBar.setHeight(getHeight() * 5 / 100);
			progressBar.setGradient(ActionScreen.primaryColor, 0x99CCFF, 200);
		}catch(IOException ex){
			ex.printStackTrace();
		}
		
	}

	public void paint(Graphics g)
	{
		// fill screen with neutral color
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		
		// create text label
		Label text = new Label(message, 0, 0xffffff, titleFont, getWidth());
		text.setWrapMode(2);
		
		// [LAYOUT]
		// y
		imageX = 0;
		// Centers the stacked text, image, bar and caption vertically; a height of 320 with a
		// total of 40+100+16+14 = 170 gives (320-170)/2 = 75. The 5-pixel gaps added below are not
		// part of this sum.
		imageY = (getHeight() - (splashImage.getHeight() + 
								 text.getHeight() + 
								 progressBar.getHeight() + 
								 smallFont.getHeight() 
								 ) 
							  ) / 2;
		
		// draw text
		text.paint(null, g, imageX, imageY, false);

		// x
		imageX = (getWidth()-splashImage.getWidth())/2;	
		// y
		imageY+= text.getHeight() + 5;

		// draw image
		g.drawImage(splashImage, imageX, imageY, 0);
		
		// draw progress indicator
		imageY += splashImage.getHeight();

		// y border
		imageY += 5;		
		
		// change length
		progressBar.setWidth( splashImage.getWidth()*progress/100 );
		
		// draw
		progressBar.paint(null, g, imageX, imageY, false);
		// The outline always spans the full image width, so the filled part reads as progress
		// against it; a progress of 50 on a 120-pixel image fills 60 pixels.
		g.setColor(0xA9A9A9);
		g.drawRect( imageX, imageY, splashImage.getWidth(), progressBar.getHeight() );
		
		// draw label
		g.setColor(0xA9A9A9);
		g.setFont(smallFont);
		g.drawString("Loading...", 
				(getWidth()-smallFont.stringWidth("Loading..."))/2, 
				imageY + progressBar.getHeight() + 2, 
				0);
		
		// draw exit command label
		g.setColor(0x000000);
		g.setFont(smallFont);
		g.drawString("Exit", 
				getWidth()-smallFont.stringWidth("Exit")-5 , 
				getHeight()-smallFont.getHeight()-5, 
				0);
	}

	/**
	 * The value is taken as a percentage of the image width and is not clamped.
	 */
	public void setProgress( int value )
	{
		this.progress = value;
		repaint();
	}

	protected void keyPressed(int keyCode)
	{
		// Only exits when a midlet reference was passed to the constructor.
		if(keyCode==AppConfig.keyBack && midlet!=null)
		{
			midlet.destroyApp(true);
			midlet.notifyDestroyed();
		}
	}

	protected void keyReleased(int keyCode)
	{
	}

	protected void keyRepeated(int keyCode)
	{
	}

	protected void pointerDragged(int x, int y)
	{
	}

	protected void pointerPressed(int x, int y)
	{
		// The hit area runs from the Exit label's left and top edges to the screen's bottom-right
		// corner, which matches where paint draws it.
		if(x>=getWidth()-smallFont.stringWidth("Exit")-5 && 
			y>=getHeight()-smallFont.getHeight()-5)
			keyPressed(AppConfig.keyBack);
	}

	protected void pointerReleased(int x, int y)
	{
	}
	
}
