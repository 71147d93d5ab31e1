package de.ixmevo;

import javax.microedition.lcdui.Canvas;

import de.dynetic.event.CloseListener;
import de.dynetic.event.ItemListener;
import de.dynetic.gui.Item;
import de.dynetic.gui.Label;
import de.dynetic.gui.CanvasScreen;
import de.dynetic.gui.Panel;
import de.ixmevo.misc.ApiException;
import de.ixmevo.misc.AppConfig;
import de.ixmevo.misc.ScrollPanel;
import de.ixmevo.misc.StringUtil;
import de.ixmevo.objects.SearchItem;

/**
 * Shows one page of search results. A request goes out only while AppConfig.searchResults is null;
 * otherwise the cached listings and page number are shown again.
 */
public class SearchResultsScreen extends ActionScreen implements ItemListener, CloseListener
{

	// menu
	private String[] mainMenuItems = {
		Strings.get("MENU_SEARCH_AGAIN"),
		Strings.get("MENU_NEW_SEARCH"),
		Strings.get("MENU_ADVS_OPTIONS"),
		Strings.get("MENU_GOTO"),
		Strings.get("MENU_SETTINGS"),
		Strings.get("MENU_HELP"),
		Strings.get("MENU_ABOUT"),
		Strings.get("MENU_EXIT")
	}; 
	private String[] gotoMenuItems = {
		Strings.get("MENU_GOTO_HOTITEMS"),
		Strings.get("MENU_GOTO_SEARCH"),
		Strings.get("MENU_GOTO_MYEBAY"),
		Strings.get("MENU_GOTO_ALERTS")
	};


	// input
	private String query = "";
	private int page = 1;
	private String title = "";
	private String unusedText = null;

	// state
	private int resultCount = 0;
	private Object[] initArgs = null;
	public PopupScreen callback = null;
	private Label loadingPanel = null;
	private String categoryId = "-";
	private String extraParam = "-";
	private String extraParam2 = "-";
	private String extraParam3 = "-";


	/**
	 * Args in order: title, query, previous screen id, category id, three extra params. Missing
	 * trailing entries keep their defaults. A wrongly typed entry ends reading there, silently,
	 * and later fields keep their defaults.
	 */
	public SearchResultsScreen(Object[] args)
	{
		super("", -1, false);
		
		initArgs = args;
		
		// read init args
		try{
			if(args.length>0) title = (String)args[0];
			if(args.length>1) query = (String)args[1];
			if(args.length>2) lastScreenId = ((Integer)args[2]).intValue();
			if(args.length>3) categoryId = (String)args[3];
			if(args.length>4) extraParam = (String)args[4];
			if(args.length>5) extraParam2 = (String)args[5];
			if(args.length>6) extraParam3 = (String)args[6];
			// An empty title falls back to the query, so the header and loading dialog still show
			// something.
			if(title.length()<=0)
				title = query;
		}catch(Exception ex){}
		
		// setup properties
		if(AppConfig.searchResults!=null)
		{
			resultCount = AppConfig.searchResults.length;
			// The cached page wins over the default 1, so returning to this screen shows the page
			// that was cached.
			page =  AppConfig.searchPage;
		}
		
		// build UI
		setHeaderText(title);
		setOptions(ActionScreen.cmdOptions, mainMenuItems);
		buildSubOptions(gotoMenuItems, 3);
		setTopAction(ActionScreen.cmdBack, -3);
		
		// register with the application
		mainApp.addListener(this);
	}

	/**
	 * Runs at most once per contentLoaded cycle. The finally block marks content as loaded even
	 * after an error, a cancel or an early return.
	 */
	public void loadContent()
	{
		// check first
		if( contentLoaded )
			return;

		closing = false;
		resultBlocks = null;
		try{
			// load listings
			if(AppConfig.searchResults==null)
			{
				showAlertDialog(Strings.get("LOADING_SEARCH_TITLE"),
						Strings.get("LOADING_SEARCH_SUBTITLE"),
						" \""+title+"\"",
						Strings.get("LOADING_SEARCH_INFO"),
						5,
						true);

				String params = AppConfig.baseUrl + "searchItem.do?"
						+ "appID=" + AppConfig.appId
						+ "&query=" + StringUtil.urlEncode(query)
						+ "&limit=" + AppConfig.pageSize
						+ "&page=" + String.valueOf(page)
						+ "&width=" + CanvasScreen.screenWidth;
				// "-" means no category, and the parameter is then omitted. Empty price and
				// end-time filters are sent as 0 instead.
				params += (categoryId.equals("-")) ? "" : "&categoryID=" + categoryId;
				params += (AppConfig.minPrice.length()>0) ? "&minprice=" + StringUtil.urlEncode(normalizeDecimal(AppConfig.minPrice)) : "&minprice=0";
				params += (AppConfig.maxPrice.length()>0) ? "&maxprice=" + StringUtil.urlEncode(normalizeDecimal(AppConfig.maxPrice)) : "&maxprice=0";
				params += (AppConfig.endsIn.length()>0) ? "&endsin=" + StringUtil.urlEncode(AppConfig.endsIn) : "&endsin=0";
				params += "&sortby="+AppConfig.defaultSort;
				params += "&showonly="+AppConfig.defaultRange;

				startRequest(params);

				// check response header
				if( httpClient.getDataStream().readInt()!=0 )
				{
					// On a nonzero status the remaining int and strings are read off, nothing is
					// cached, so AppConfig.searchResults stays null, and the code is shown as an error.
					int status = httpClient.getDataStream().readInt();
					httpClient.readStrings();
					throw new ApiException(status);
				}
				
				// save keyword
				saveKeyword(query);

				// read result blocks
				resultBlocks = readPayloadBlocks( httpClient.getDataStream() );
				resultCount = resultBlocks.length;

				// read item ids, the last entry holds the total count
				String[] headers = httpClient.readStrings();
				// The last header is the total hit count; a count beyond a short is kept as
				// Short.MAX_VALUE. The earlier entries are item ids, one per block. Fewer ids than
				// blocks throws an index error.
				setMaxItems((short)Math.min(Integer.parseInt(headers[headers.length-1]), Short.MAX_VALUE));

				// fill model
				AppConfig.searchResults = new SearchItem[resultCount];
				// The page is stored with the results so the constructor can restore it.
				AppConfig.searchPage = page;
				for(int x=0; x<AppConfig.searchResults.length; x++)
					AppConfig.searchResults[x] = new SearchItem(headers[x], (short)1);

				// update items
				for(int x=0; x<resultCount; x++)
					AppConfig.searchResults[x].setData(resultBlocks[x]);

				// housekeeping
				payloadBlocks = null;
			}

			if(!closing) appendItems();
			if(!closing) mainApp.show(this);
			if(!closing) EbayMain.lastScreen = this;

			// select last row
			layoutItems();
			// Index 0 is skipped because it needs no focus change. An index beyond the current
			// rows is ignored by the catch.
			if(getItems()!=null && AppConfig.lastSelectedIndex>0 && !getItems().isEmpty())
			{
				Object itm = null;
				try{
					focus((Item)getItems().elementAt(AppConfig.lastSelectedIndex));
				}catch(Throwable ex){}
			}
			if(!closing) updateScroll();

		}catch(Throwable ex){
			// Errors after a cancel come from the aborted request and are not reported.
			if( closing ) return;
			handleError(ex);
		}finally{
			AppConfig.busy = false;
			contentLoaded = true;
			stopRequest();
			resultBlocks = null;
		}
	}

	/**
	 * The bottom bar appears only for a full page, e.g. pageSize 20 with 20 rows. A shorter page
	 * counts as the last one.
	 */
	private void appendItems() throws Throwable
	{
		// check content
		if(AppConfig.searchResults==null)
			return;

		// clean lists first
		removeSameType(new ScrollPanel(0, 0, 0));

		// reset navigation bars
		if(bottomBar!=null) removeItem(bottomBar);
		if(topBar!=null) removeItem(topBar);
		// The top bar is offered only when there is a previous page.
		if(page>1) showTopBar();

		// append items
		for(int x=0; x<AppConfig.searchResults.length; x++)
		{
			if( closing ) return;
			showListingRow(AppConfig.searchResults[x],false);
		}

		// conditionally append control elements
		// forward
		if(AppConfig.searchResults.length==AppConfig.pageSize)
			showBottomBar();
	}

	
	/**
	* Event handler etc. 
	*/
	public void onScreenClosed( int userCode)
	{
		// handle app exit
		if(userCode==4000)
		{
			// Set before shutdown so a running load stops appending rows or switching screens.
			closing = true;
			mainApp.cancelRequest();		
			stopRequest();					
		}
		popScreen();	
	}

	private void saveViewState()
	{
		AppConfig.lastSelectedIndex = selectedIndex;
		AppConfig.lastScrollOffset = scrollOffset;
	}

	// listener methods
	public void handleCommand(Item cmd)
	{
		if(cmd==null)
			return;

		// handle listing item click
		if(cmd instanceof ScrollPanel && cmd.getId()==2000)
		{
			// save state
			saveViewState();

			// get item id
			String itemId = cmd.getValue();

			// show detail view
			mainApp.screenStack.push(initArgs);
			// This screen's own args are pushed before the detail screen opens.
			mainApp.showScreen(23, new Object[]{ "details", itemId, new Integer(17), null });


			return;
		}
		
		// handle cancel
		if(cmd.getId()==pendingAction)
		{
			resetSearchState();
			popScreen();			
			return;
		}
		
		super.handleCommand(cmd);		
	}

	public void onItemClicked(Item itm)
	{
		switch(itm.getId())
		{
			// search again
			case 0:
				resetSearchState();
				resumeScreen();
				break;
			// new search
			case 1:
				resetSearchState();
                                mainApp.showScreen(1, new Object[]{null});
				break;
			// ADVANCED SEARCH
			case 2:
				// save state
				saveViewState();
								
				mainApp.screenStack.push(initArgs);
				mainApp.showScreen(82, new Object[]{ new Integer(17), title, new Integer(1), new Integer(ActionScreen.lastScreenId) });
				break;
			// SETTINGS
			case 4:
				// save state
				saveViewState();
				
				// push current screen into stack
				mainApp.screenStack.push(initArgs);
				
				// launch new screen
				mainApp.showScreen(10, new Object[]{ new Integer(17), new Short((short)0)});
				break;
			// HELP
			case 5:
				// save state
				saveViewState();
				
				// push current screen into stack
				mainApp.screenStack.push(initArgs);
				
				// launch new screen
				mainApp.showScreen(99, new Object[]{ new Integer(17), new Short((short)3)});
				break;
			// ABOUT
			case 6:
				// save state
				saveViewState();

				// push current screen into stack
				mainApp.screenStack.push(initArgs);

				// launch new screen
				mainApp.showScreen(99, new Object[]{ new Integer(17), new Short((short)7)});
				break;
			case 7:
				showConfirmDialog(Strings.get("TEXT_EXIT_CLIENT"));
				break;
			// HOT ITEMS
			case 300:
				resetSearchState();
				mainApp.showScreen(0, new Object[]{ null });
				break;
			// SEARCH
			case 301:
				// go to search screen
				resetSearchState();
				mainApp.showScreen(1, new Object[]{ null });
				break;
			// GO TO (My eBay)
			case 302:
				resetSearchState();
				mainApp.showScreen(2, new Object[]{ null });
				break;
			// GO TO (Alerts)
			case 303:
				resetSearchState();
				mainApp.showScreen(3, new Object[]{ null });
				break;				
			default:
				break;
		}
	}

	/**
	* Input events
	*/
	public void keyPressed(int keyCode)
	{
		// wait until data is loaded
		if( !contentLoaded )
			return;
		
		// get game action
		int action = 0;
		// getGameAction throws IllegalArgumentException for invalid key codes. action then stays 0
		// and matches no direction.
		try{	action = getGameAction(keyCode);	}catch(Throwable ex){}

		// dispatch to dialog first
		if(optionsMenu.isOpen())
		{
			optionsMenu.handleKey(keyCode);
			return;
		}

		// get current element
		Item elem = getFocusedItem();
		if(elem!=null && elem instanceof Panel)
		{
			// get item id
			int itemId = elem.getId();
			// pagenavi
			if(action==Canvas.DOWN && itemId==ActionScreen.keyRight)
			{
				// Paging forward follows the same full-page rule as the bottom bar.
				if(resultCount==AppConfig.pageSize)
				{
					// page must change before resumeScreen, because loadContent builds the request
					// from this field.
					page++;
					resumeScreen();
					return;
				}
			}
			else if(action==Canvas.UP && itemId==ActionScreen.keyLeft)
			{
				if(page>1)
				{
					page--;
					resumeScreen();
					return;
				}
			}
		}

		// call super
		super.keyPressed(keyCode);
	}


	/**
	 * Every resume runs resetSearchState before the base class resumes.
	 */
	public void resumeScreen()
	{
		resetSearchState();
		// call super
		super.resumeScreen();
	}
	

}
