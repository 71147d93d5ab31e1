/*
 * Shows one help topic fetched from the server, or an About page built on the device. The
 * constructor reads the calling screen id and the topic index. Indices 0 to 6 set a title from
 * titles and show the screen, and 7 builds the About items at once. loadContent fetches the text
 * for helpIndex, keeps the part of each line after '|' and adds the lines that are not empty. A
 * cancel from the loading dialog arrives as result 4000, as on the getting-started screen.
 */
package de.ixmevo;

import de.dynetic.gui.Item;
import de.dynetic.gui.Label;
import de.ixmevo.misc.AppConfig;
import de.ixmevo.misc.LanguageTable;

public class HelpScreen
extends ActionScreen
{
  private short helpIndex;
  
  /**
   * There is one title per row, and the row index is the helpIndex that selects it, from 0 to 6.
   */
  String[][] titles = new String[][]
  {
      {Strings.get("TITLE_HELP_HOT_ITEM")},
      {Strings.get("TITLE_HELP_HOT_LIST")},
      {Strings.get("TITLE_HELP_FIND_IT")},
      {Strings.get("TITLE_HELP_SR")},
      {Strings.get("TITLE_HELP_ITEM_DETAIL")},
      {Strings.get("TITLE_HELP_MY_EBAY")},
      {Strings.get("TITLE_HELP_ALERTS")}
  };
  
  //////////////////////////////////////////////////
  //  Konstruktor
  //////////////////////////////////////////////////
  public HelpScreen(Object[] params)
  {
    super(Strings.get("TITLE_HELP"), -1, false);
    // params[0] must be an Integer and params[1] a Short. A null or short array or a wrong type
    // resets both to 0, which shows the first help topic.
    try
    {
      lastScreenId = ((Integer) params[0]).intValue();
      helpIndex = ((Short) params[1]).shortValue();
    }
    catch (Throwable e)
    {
      lastScreenId = 0;
      helpIndex = 0;
    }
    setTopAction(Strings.get("CMD_BACK"), -3);
    switch (helpIndex)
    {
    	case 0 : case 3 : case 4 : 
    	case 5 : case 6 : case 1 : case 2 : 
	      setHeaderText(titles[helpIndex][0]);
    	  BaseScreen.mainApp.show(this);
	      break;
    	// Index 7 builds its content here, not in loadContent; without a break it falls into the
    	// empty default, and this branch does not call show. Any other index sets no header at
    	// all.
    	case 7:
  	      setHeaderText(Strings.get("TITLE_ABOUT"));
    	  showAbout();
    	default :
  
    }
  }
  
  public void loadContent()
  {
	  
	    if (contentLoaded) return;
	    closing = false;
	    
	    try
	    {
		    showAlertDialog(Strings.get("LOADING_HELP_TITLE"), Strings.get("LOADING_HELP_SUBTITLE"), Strings.get("LOADING_HELP_MESSAGE"),
		              Strings.get("LOADING_HELP_INFO"), 5, true);
		    // The topic index is sent as the text number, so helpIndex 3 yields "&text=3".
		    startRequest(AppConfig.baseUrl + "gettext.do?language=" + LanguageTable.languageCodes[AppConfig.languageIndex] + "&text=" + String.valueOf(helpIndex) + "&helptype=" + AppConfig.helpType);
		    
		    if (closing) throw new Exception();
		    String[] responseLines = super.httpClient.readLines();
		    if (responseLines != null && responseLines.length > 0)
		    {
		    	String[] texts = new String[responseLines.length];
		    	for(int i = 0; i < responseLines.length; ++i)
		    	{
		    		if (closing) return;
		    		// Nur der Teil nach dem '|' wird angezeigt.
		    		texts[i] = de.ixmevo.misc.StringUtil.split(responseLines[i], '|')[1];
		    	}
		    	addLines(texts);
		    }
	
		    if (closing) return;
		
		    mainApp.show(this);
		    refresh();
	    }
	    catch (Throwable e)
	    {
		      this.handleError(e);
		      return;
	    }
	    finally
	    {
	      this.stopRequest();    
	      // contentLoaded is set on every exit, including a cancel or an error, so the fetch is
	      // not repeated for this instance.
	      this.contentLoaded = true;
	    }
  }
  
  public void onScreenClosed(int modalResultValue)
  {
    switch (modalResultValue)
    {
    	// Abbruch beim Laden.
	    case 4000:
	    {
	    	closing = true;
	    	mainApp.cancelRequest();
	    }
	    break;
    }
    popScreen();
  }
  
  public void showAbout()
  {
	  // logoItem belongs to mainApp, so the width and alignment set here stay on that shared item
	  // after this screen closes.
	  BaseScreen.mainApp.logoItem.setWidth(contentWidth);
	  BaseScreen.mainApp.logoItem.setAlignment(2);
	  addItem(BaseScreen.mainApp.logoItem, itemSpacing, 5);
	  
	  Label d = new Label(Strings.get("APP_NAME"), 0x0, 0x00ffffff, boldFont, contentWidth);      	  
	  d.setAlignment(2);
	  addItem(d, itemSpacing, 5);    		  
	  d = new Label(Strings.get("TEXT_VERSION")+de.ixmevo.misc.AppConfig.version, 0x0, 0x00ffffff, baseFont, contentWidth);      	  
	  d.setAlignment(2);
	  addItem(d, itemSpacing, 5);
	  
	  d = new Label(Strings.get("COPYRIGHT"), 0x0, 0x00ffffff, baseFont, contentWidth);      	  
	  d.setAlignment(2);
	  addItem(d, itemSpacing, 5);
	  
	  d = new Label(Strings.get("ABOUT_TEXT"), 0xa9a9a9, 0x00ffffff, baseFont, contentWidth);      	  
	  d.setAlignment(2);
	  addItem(d, itemSpacing, 5);	  
	  d = new Label(Strings.get("SYS_INFO"), 0x00ffffff, 0x00808080, baseFont, contentWidth);      	  
	  d.setAlignment(2);
	  addItem(d, itemSpacing, 5);
	  
	  d = new Label(Strings.get("HEAP_SIZE"), 0x0, 0x00ffffff, boldFont, contentWidth);      	  
	  d.setAlignment(2);
	  addItem(d, itemSpacing, 5);	  
	  // Used heap is totalMemory minus freeMemory; with a total of 2000000 and 500000 free,
	  // "1500000" is put in place of the "<bytes>" placeholder.
	  d = new Label(AppConfig.replace(Strings.get("HEAP_TOTAL"), "<bytes>", java.lang.Runtime.getRuntime().totalMemory()+""), 0x0, 0x00ffffff, baseFont, contentWidth);      	  
	  d.setAlignment(2);
	  addItem(d, itemSpacing, 5);
	  d = new Label(AppConfig.replace(Strings.get("HEAP_USED"), "<bytes>", (java.lang.Runtime.getRuntime().totalMemory() - java.lang.Runtime.getRuntime().freeMemory())+""), 0x0, 0x00ffffff, baseFont, contentWidth);      	  
	  d.setAlignment(2);
	  addItem(d, itemSpacing, 5);
	  
	  // The record-store rows need an open connection; any failure silently skips the rows not yet
	  // added, keeps those already added, and the finally block still closes the connection.
	  try
	  {
		  ensureConnection();
		  
	      d = new Label(Strings.get("RMS_SIZE"), 0x0, 0x00ffffff, boldFont, contentWidth);      	  
		  d.setAlignment(2);
		  addItem(d, itemSpacing, 5);
		  d = new Label(AppConfig.replace(Strings.get("RMS_USED"), "<bytes>", connection.getUsedSize()+""), 0x0, 0x00ffffff, baseFont, contentWidth);      	  
		  d.setAlignment(2);
		  addItem(d, itemSpacing, 5);
		  d = new Label(AppConfig.replace(Strings.get("RMS_AVAILABLE"), "<bytes>", connection.getAvailableSize()+""), 0x0, 0x00ffffff, baseFont, contentWidth);      	  
		  d.setAlignment(2);
		  addItem(d, itemSpacing, 5);
	  }
	  catch (Throwable e){}
	  finally
	  {
		  closeConnection();
	  }
  }
  
  public void addLines(String[] set)
  {
	// A null array adds nothing, and a line whose label text is empty is built but not added, so
	// blank response lines leave no gap.
	if (set == null) return;
    
	for (int i = 0; i < set.length; ++i)
	{
		Label d = new Label(set[i], 0x0, 0x00ffffff, baseFont, contentWidth);      	  
		d.setAlignment(1);
		if (d.getText().length() > 0)
		{
	          addItem(d, itemSpacing, 5);
		}
	}
  }
  
  /**
   * Only id -3, the Back action set in the constructor, is handled; any other command is ignored.
   */
  public void handleCommand(Item command)
  {
    switch (command.getId())
    {
	    case -3 :
	    {
	    	popScreen();
	    }
	    break;
    }
  }

  public void keyPressed(int keyCode)
  {
	  super.keyPressed(keyCode);
  }  
}
