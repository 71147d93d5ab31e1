/*
 * Shows a getting-started guide whose text is fetched from the server as text number 7 for the
 * configured language and help type. The constructor resets the status icons held by mainApp,
 * remembers the calling screen id and shows the screen, and loadContent then fills it. loadContent
 * opens a loading dialog, reads the response lines, keeps the part of each line after '|' and
 * passes the texts to addLines. addLines lays them out and inserts status icons and two example
 * dialog panels after lines at fixed positions. A cancel reaches onScreenClosed as result 4000,
 * which sets closing so that loadContent stops at its next check.
 */
package de.ixmevo;

import de.dynetic.gui.Item;
import de.dynetic.gui.Label;
import de.dynetic.gui.Separator;
import de.dynetic.gui.Panel;
import de.dynetic.gui.Panel;
import de.ixmevo.misc.AppConfig;
import de.ixmevo.misc.LanguageTable;

public class GettingStartedScreen
  extends ActionScreen
{
  private String[] headers = new String[] {Strings.get("GETTING_STARTED_0_HEADER")};

  /*
  *  Konstruktor
  *
  */
  public GettingStartedScreen(Object[] params)
  {
    super(Strings.get("TITLE_GETTING_STARTED"), -1, false);
    
	// The status icons are mainApp's own objects, so setting frame and state to -1 here also
	// changes them for any other screen that shows them.
	for (int i = 0; i < BaseScreen.mainApp.statusIcons.length; ++i)
    {
    	BaseScreen.mainApp.statusIcons[i].setFrame(-1);
    	BaseScreen.mainApp.statusIcons[i].setState(-1);
    }
    
    // A null params array or a non-Integer first element throws, and the catch swallows it,
    // leaving lastScreenId unchanged.
    try
    {
      if (params.length >= 1)
      {
        lastScreenId = ((Integer)params[0]).intValue();
      }
    }
    catch (Exception e) {}
        
    // Obere Aktion setzen.
    setTopAction(cmdBack, -3);
    BaseScreen.mainApp.show(this);
  }
  
  /*
  *  Lädt Inhalt für diesen Bildschirm.
  *
  */
  public void loadContent()
  {
    // Content is loaded only once per instance, because the finally block sets contentLoaded even
    // after an error or a cancel, so a failed load is not retried.
    if (contentLoaded) return;
    closing = false;

    try
    {
		showAlertDialog(Strings.get("LOADING_GS_TITLE"), Strings.get("LOADING_GS_SUBTITLE"), Strings.get("LOADING_GS_MESSAGE"),
	              Strings.get("LOADING_GS_INFO"), 5, true);
	    // The text number is fixed at 7 here, whereas HelpScreen sends its topic index in the same
	    // place.
	    startRequest(AppConfig.baseUrl + "gettext.do?language=" + LanguageTable.languageCodes[AppConfig.languageIndex] + "&text=" + String.valueOf(7) + "&helptype=" + AppConfig.helpType);
	    
	    // If a cancel arrived while startRequest ran, the throw routes control through handleError
	    // and then the finally block.
	    if (closing) throw new Exception();
	    
	    // If split returns only one part for a line without '|', indexing [1] throws, and the
	    // catch passes that to handleError.
	    String[] responseLines = super.httpClient.readLines();
	    if (responseLines != null && responseLines.length > 0)
	    {
	    	String[] texts = new String[responseLines.length];
	    	for(int i = 0; i < responseLines.length; ++i)
	    	{
	    		// Returning from inside the try still runs the finally block, so the request is
	    		// stopped and contentLoaded is set even on cancel.
	    		if (closing) return;
	    		// Nur der Teil nach dem '|' wird angezeigt.
	    		texts[i] = de.ixmevo.misc.StringUtil.split(responseLines[i], '|')[1];
	    	}
	    	addLines(texts);
	    }
	    if (closing) return;
	    BaseScreen.mainApp.show(this);
	    refresh();
    }
    catch (Throwable e)
    {
      this.handleError(e);
      return;
    }
    finally
    {
      // Runs on every exit, including the return in the catch, so stopRequest, refresh and
      // contentLoaded = true always happen once per loadContent call that passes the first guard.
      this.stopRequest();    
      refresh();
      
      this.contentLoaded = true;
    }
  }
  

  
  /*
  *  Informiert über Schließung eines Modals.
  *
  *  @param  VOR Modal abgefragter Rückgabewert.
  *
  */
  public void onScreenClosed(int modalResultValue)
  {
      // Abbruch beim Laden.
    switch (modalResultValue)
    {
      // LoadingScreen sends 4000 from its own thread when a cancellable type-5 dialog is
      // cancelled; closing is set before cancelRequest so that loadContent's checks see it.
      case 4000:
      {
    	closing = true;
    	mainApp.cancelRequest();
      }
      break;
    }
    
    // popScreen is called for every result value, 4000 included.
    popScreen();
  }
  
  
  /*
  *  Fügt die Textzeilen und die Beispielelemente hinzu.
  *
  *  @param  Die anzuzeigenden Textzeilen.
  *
  */
  private void addLines(String[] set)
  {
    Label d = null;
    
    for(int i = 0; i < set.length; ++i)
    {
    	if (i == 0 || 
    		i == 2 || 
    		i == 8)
        {
    		d = new Label(set[i], 0x00ffffff, 0x00808080, boldFont, contentWidth);
        }
    	else 
    	{
    		d = new Label(set[i], 0x0, 0x00ffffff, baseFont, contentWidth);      	  
    	}
    	d.setSelectable(false);
    	addItem(d, itemSpacing, 5);  	           
        
    	if (i == 3)
    	{
      	  // The icon's offset is (getWidth() - iconWidth) / 2; for a width of 240 and a 40-pixel
      	  // icon that gives 100, which centres it, where text labels get itemSpacing instead.
      	  addItem(BaseScreen.mainApp.statusIcons[0], (getWidth() - (BaseScreen.mainApp.statusIcons[0].getWidth())) / 2, 5);
    	}
    	
    	if (i == 4)
    	{
      	  addItem(BaseScreen.mainApp.statusIcons[1], (getWidth() - (BaseScreen.mainApp.statusIcons[1].getWidth())) / 2, 5);
    	}
    	
    	if (i == 5)
    	{
      	  addItem(BaseScreen.mainApp.statusIcons[2], (getWidth() - (BaseScreen.mainApp.statusIcons[2].getWidth())) / 2, 5);
    	}
    	if (i == 6)
    	{
      	  addItem(BaseScreen.mainApp.statusIcons[3], (getWidth() - (BaseScreen.mainApp.statusIcons[3].getWidth())) / 2, 5);
    	}
    	
    	// Builds a non-selectable example of a bid dialog from mainApp's dialog and edit icons,
    	// with the fixed values 9.99 and 10.49, so nothing in it can be edited.
    	if (i == 8)
    	{
          // Layout.
          Panel dialog = new Panel(contentWidth, -1, -1);
          dialog.setSelectable(false);
          dialog.setGradient(ActionScreen.panelFill, 0x00ffffff, 200);
          dialog.setState(0);
          
          Panel valuesRow = new Panel(2);
          valuesRow.add(BaseScreen.mainApp.dialogIcon, 1);
          valuesRow.add(new Label(Strings.get("TEXT_PLACE_NEW_BID"), 0x0, -1, baseFont, contentWidth - BaseScreen.mainApp.dialogIcon.getWidth()), 1);

          valuesRow.setSelectable(false);
          dialog.add(valuesRow);
  
          // Trennlinie
          Panel rowDivider = new Panel(1);
          rowDivider.setSelectable(false);
          Separator divider = new Separator(1, contentWidth, 1, 0, defaultColor, -1);
          rowDivider.add(divider, 1);
          dialog.add(rowDivider);
          
          Label labelCurrentBid = new Label(Strings.get("TEXT_CURRENT_BID") + " 9.99", 0, -1, baseFont, contentWidth);
          labelCurrentBid.setAlignment(2);
          Panel rowCurrentBid = new Panel(1);
          rowCurrentBid.add(labelCurrentBid, 1);
    	  dialog.add(rowCurrentBid);
    	  
          // Gebot.
          Panel rowBidValueInput = new Panel(3);
          Label currencyLabel = new Label(LanguageTable.currencyNames[AppConfig.currencyIndex()], 0, -1, baseFont, contentWidth / 4);
          currencyLabel.setAlignment(3);
          // The value field takes the width that is left; with contentWidth 240, a 16-pixel edit
          // icon and a currency label 60 wide, it gets 240 - 16 - 60 - 5 = 159.
          int bidValueInputWidth = contentWidth - mainApp.editIcon.getWidth() - currencyLabel.getWidth() - 5;
          Item valueBidValue = new Label("10.49", 0,
        		  0x00ffffff, 0x00ffffff, 0, baseFont, bidValueInputWidth);
          rowBidValueInput.add(currencyLabel, 1);
          rowBidValueInput.add(valueBidValue, 1);
          rowBidValueInput.add(BaseScreen.mainApp.editIcon, 1);
          valueBidValue.setState(0);
          dialog.add(rowBidValueInput);          
          addItem(dialog, itemSpacing, 5);
    	}	          
    	
    	// Builds a second, non-selectable example for buying now at a fixed price of 4.21, with a
    	// PIN field that only shows "****".
    	if (i == 9)
    	{
          // Layout.
          Panel dialog = new Panel(contentWidth, -1, -1);
          dialog.setSelectable(false);
          dialog.setGradient(ActionScreen.panelFill, 0x00ffffff, 200);
          dialog.setState(0);
          
          Panel valuesRow = new Panel(2);
          valuesRow.add(BaseScreen.mainApp.dialogIcon, 1);
          valuesRow.add(new Label(Strings.get("TEXT_BUY_ITEM_NOW") + " " + AppConfig.currencySymbol + " 4.21", 0, -1, baseFont, 
          		contentWidth - BaseScreen.mainApp.dialogIcon.getWidth()), 1);

          valuesRow.setSelectable(false);
          dialog.add(valuesRow);
  
          // Trennlinie
          Panel rowDivider = new Panel(1);
          rowDivider.setSelectable(false);
          Separator divider = new Separator(1, contentWidth, 1, 0, defaultColor, -1);
          rowDivider.add(divider, 1);
          dialog.add(rowDivider);
          
          // PIN.
          Panel pinRow = new Panel(2);
          Label pinLabel = new Label(Strings.get("TEXT_ENTER_PIN"), 0, -1, baseFont, contentWidth / 3);
          pinLabel.setAlignment(3);
          // The PIN field fills the row after the label and a 5-pixel gap; with contentWidth 240
          // and an 80-pixel label it gets 155.
          int pinInputWidth = contentWidth - pinLabel.getWidth() - 5;
          Item inputPin = new Label("****", 0, 0x00ffffff, 0x00ffffff, 0, baseFont, pinInputWidth);
          
          pinRow.add(pinLabel, 1);
          pinRow.add(inputPin, 1);
          
          inputPin.setState(0);
          dialog.add(pinRow);
          addItem(dialog, itemSpacing, 5);
    	}	          
    	
    	
    	// This is checked on every pass but holds only for i == 0, so the branded text appears
    	// directly after the first heading when AppConfig.branded is the string "1".
    	if (AppConfig.branded.equals("1") && i == 0)
    	{
    		Label brandedLabel = new Label(Strings.get("GETTING_STARTED_BRANDED"),
			          0,
			          0x00ffffff,
			          ActionScreen.baseFont,
			          contentWidth);
		    addItem(brandedLabel, itemSpacing, 5);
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
    // The home key jumps straight to screen 0 instead of going back to lastScreenId.
    if (keyCode == AppConfig.homeKey)
    {
    	mainApp.showScreen(0, null);
    }
    else
    {
    	super.keyPressed(keyCode);
    }
  }
}
