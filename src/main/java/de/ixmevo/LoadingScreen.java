/*
 * A dialog used both as a loading indicator and as a message box, set up from a positional params
 * array. Type 5 shows a 16-frame loading animation with a Cancel action, or an empty action when
 * it cannot be cancelled. Other types show an icon with an OK action. Confirming reports result
 * 1000 to the parent screen, and cancelling a type-5 dialog reports 4000 once, on a new thread.
 * When AppConfig.exitRequested is set, confirming ends the application instead.
 */
package de.ixmevo;

import javax.microedition.lcdui.Canvas;

import de.dynetic.gui.Item;
import de.dynetic.gui.Label;
import de.ixmevo.misc.AppConfig;
import de.ixmevo.misc.LanguageTable;

public class LoadingScreen
  extends ActionScreen
{
  private de.dynetic.gui.ImageItem typeIcon;
  private String title = null;
  private String subtitle = null;
  private String message = null;
  private int type = -1;
  private ActionScreen parentScreen = null;
  private Label messageLabel = null;
  /**
   * Set on the first cancel so that pressing Cancel again neither sends 4000 a second time nor
   * starts another thread.
   */
  private boolean cancelling = false;
  private boolean cancellable = true;
  
  /*
  *  Konstruktor for loading dialog.
  *
  */
  public LoadingScreen(Object[] params)
  {
    super(" ", -1, false);
    
    if (params != null)
    {
      // A wrong type at any position throws a ClassCastException, which is swallowed; that field
      // and every later one keep their defaults. For example, a String at params[3] leaves type at
      // -1 and parentScreen null.
      try
      {
        int parameterCount = params.length;
        
        // Parameter 0
        if (parameterCount > 0)
        {
          setHeaderText((String) params[0]);
        }
        
        // Parameter 1
        if (parameterCount > 1)
        {
          title = (String) params[1];
        }
          
        // Parameter 2
        if (parameterCount > 2)
        {
          subtitle = (String) params[2];
        }
        
        // Parameter 3
        if (parameterCount > 3)
        {
          type = ((Integer) params[3]).intValue();
        }
        
        // Parameter 4
        if (parameterCount > 4)
        {
          message = (String) params[4];
        }
        
        // Parameter 5
        if (parameterCount > 5)
        {
          parentScreen = (ActionScreen) params[5];
        }
        
        // Parameter 6
        if (parameterCount > 6)
        {
          cancellable = ((Boolean)params[6]).booleanValue();
        }        
      } 
      catch(Throwable e)
      {
      }
    }
    
    // Header 
    if (title != null)
    {
      Label title_label = new Label(title, 0x5f5f5f, -1, baseFont, contentWidth);
      title_label.setAlignment(2);
      addItem(title_label, itemSpacing, 5);
    }
    
    // Titel
    if (subtitle != null)
    {
      Label title_label = new Label(subtitle, 0x0, -1, boldFont, contentWidth);
      title_label.setAlignment(2);
      addItem(title_label, itemSpacing, 5);
      title_label = null;
    }
    // Typ 5: Ladeanimation statt Symbol.
    if (type == 5)
    {
    	// The timer gets one sixteenth of the image width twice and a frame count of 16; an image
    	// 320 pixels wide gives 20-pixel frames.
    	refreshTimer = new de.dynetic.gui.RefreshTimer(mainApp.loadingImage, mainApp.loadingImage.getWidth() / 16, mainApp.loadingImage.getWidth() / 16, 16);
        de.dynetic.gui.Panel iconRow = new de.dynetic.gui.Panel(1);
        iconRow.setWidth(contentWidth);
        iconRow.add(refreshTimer, 2);
        addItem(iconRow, itemSpacing, 5);
        Label searchLabel = null;
    }
    else
    if (type != -1)
    {
      // Icon
      typeIcon = iconFor(type);
      de.dynetic.gui.Panel iconRow = new de.dynetic.gui.Panel(1);
      iconRow.add(typeIcon, 2);
      iconRow.setWidth(contentWidth);
      addItem(iconRow, itemSpacing, 5);
      iconRow = null;
    }
      
    
    // When hints are on, the next hint replaces any message passed in params; if fetching it
    // throws, that message stays.
    if (EbayMain.hintsEnabled)
    {
      try
      {
        message = LanguageTable.nextHint();
      } catch (Throwable e){}
    }
    
    // Nachricht
    messageLabel = new Label((message != null) ? message : " ", 0x5f5f5f, -1, baseFont, contentWidth);
    // The label is kept in a field so that a cancel can rewrite its text later, and a null message
    // becomes a single space.
    messageLabel.setAlignment(2);
    addItem(messageLabel, itemSpacing, 10);

    setOptions(null, null);
    
    // Cancel and OK both use id -3, while a type-5 dialog that cannot be cancelled gets an empty
    // action with id -2.
    if (type == 5)
    {
    	if (cancellable) setTopAction(cmdCancel, -3);
    	else setTopAction("", -2);
    }
    else setTopAction(cmdOk, -3);
  }

  /**
   * Type 2 maps to the confirm icon and 6 to the save icon; 1 and every other value get the wait
   * icon.
   */
  private de.dynetic.gui.ImageItem iconFor(int typeConstant)
  {
    de.dynetic.gui.ImageItem icon = null;
    
    switch (typeConstant)
    {
      case 1 :
      {
        icon = mainApp.waitIcon;
      }
      break;
      
      case 2 :
      {
        icon = mainApp.confirmIcon;
      }
      break;
      
      case 6 :
      {
        icon = mainApp.saveIcon;
      }
      break;
      
      default :
      {
        icon = mainApp.waitIcon;
      }
      break;
    }
    
    return icon;
  }
  
  public void handleCommand(Item command)
  {  
	// Only the command whose id equals pendingAction is acted on.
	if (command.getId() == pendingAction)
    {
		if (AppConfig.exitRequested)
		{
	    	mainApp.destroyApp(true);
	    	mainApp.notifyDestroyed();
	    	return ;
		}
    	if (parentScreen != null)
    	{
			if (type == 5)
			{
		        // The report is sent once and on a new thread, so the parent's onScreenClosed,
		        // which cancels the request and pops the screen, runs off the thread that
		        // delivered the command.
		        if (!cancelling && cancellable)
		        {
		        	cancelling = true;
		        	messageLabel.setText(Strings.get("LOADING_CANCEL"));
		        	// Abbruch in eigenem Thread melden.
		        	new Thread()
		        	{
		        		public void run()
		        		{
		        			LoadingScreen.this.parentScreen.onScreenClosed(4000); 
		        		}
		        	}.start();
		        }
			}
			else
			{
		        parentScreen.onScreenClosed(1000);							
			}
    	}
    }
  }
  
  /*
  *  Behandelt das Drücken einer Taste auf der Tastatur.
  *
  *  @param  Code der gedrückten Taste.
  *  
  */
  public void keyPressed(int keyCode)
  {
    int gameAction = 0;
    
    // If getGameAction throws, gameAction stays 0, which is not FIRE, so the key goes on to
    // super.keyPressed.
    try
    {
      gameAction = getGameAction(keyCode);
    } 
    catch (Throwable e){}
     
    if (gameAction == Canvas.FIRE)
    {
    	if (AppConfig.exitRequested)
		{
	    	mainApp.destroyApp(true);
	    	mainApp.notifyDestroyed();
	    	return ;
		}
    	// FIRE on a dialog of any type except 5 that has a parent reports 1000 and skips super; on
    	// type 5, FIRE falls through to super.keyPressed.
    	if (parentScreen != null && type != 5)
    	{
    		parentScreen.onScreenClosed(1000);
    		return ;
    	}
    }
    
    super.keyPressed(keyCode);
  }
}
