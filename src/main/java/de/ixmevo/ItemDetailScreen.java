/*
 * Shows one auction item's details fetched from a server and runs the actions offered on it:
 * bidding or buying outright, booking or changing alerts, watch-list changes and paging through
 * pictures. Handlers record the wanted work in requestState, mostly through setRequest, and call
 * resumeScreen; loadContent dispatches on requestState to the matching network method and restores
 * previousState on failure. inputMode separately says which popup owns key input, and keyPressed
 * branches on it. refreshLayout rebuilds the view from cached summary, description and shipping
 * panels plus a picture panel built anew each time, and booked alerts are kept in local storage
 * through connection.
 */
package de.ixmevo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import de.ixmevo.misc.ApiException;
import de.ixmevo.misc.AppConfig;
import de.ixmevo.misc.LanguageTable;
import de.ixmevo.misc.ScrollPanel;
import de.ixmevo.misc.StringUtil;
import de.ixmevo.objects.ItemNote;
import de.ixmevo.objects.SearchItem;

/**
 * Registered as the listener of each bid or minutes field through setListener(this), so text
 * changes in those fields arrive in onFieldChanged.
 */
public class ItemDetailScreen extends ActionScreen implements de.dynetic.event.ItemListener {
	
	/**
	 * Order matters: onItemClicked's cases 0 and 4 to 7 line up with the update, settings, help,
	 * about and exit positions of this array, and updateMenu attaches bidMenu, itemMenu and
	 * gotoMenu as sub-options 1, 2 and 3.
	 */
	private String[] mainMenu = {
			Strings.get("MENU_UPDATE_ITEM"), Strings.get("MENU_PRODUCT_ACTIONS"), 
			Strings.get("MENU_VIEW_DETAIL"), 
			Strings.get("MENU_GOTO"), Strings.get("MENU_SETTINGS"),
			Strings.get("MENU_HELP"), Strings.get("MENU_ABOUT"),
			Strings.get("MENU_EXIT")
	};
	
	/**
	 * Handled in onItemClicked as 200 to 204 in this order (pictures, description, shipping,
	 * summary, seller's other listings); updateMenu removes 200 when the item has no pictures.
	 */
	private String[] itemMenu = {Strings.get("MENU_PICTURES"), 
			Strings.get("MENU_DESCRIPTION"), Strings.get("MENU_SHIPPING"),
			Strings.get("MENU_SUMMARY"), Strings.get("MENU_SELLER_FEEDBACK")
	};
	
	/**
	 * Handled as 300 to 303 in this order; those cases switch screens without pushing this
	 * screen's args.
	 */
	private String[] gotoMenu = {Strings.get("MENU_GOTO_HOTITEMS"),
			Strings.get("MENU_GOTO_SEARCH"), Strings.get("MENU_GOTO_MYEBAY"),
			Strings.get("MENU_GOTO_ALERTS")
	};
	
	/**
	 * Handled as 100 to 105 in this order; updateMenu removes entries that do not fit the listing,
	 * so at most one of add or change alert and one of add or remove watch remains.
	 */
	private String[] bidMenu = {Strings.get("MENU_PLACE_BID"),
			Strings.get("MENU_BUY_NOW"), Strings.get("MENU_ADD_ALERT"), 
			Strings.get("MENU_CHANGE_ALERT"), Strings.get("MENU_ADD_TO_WATCHLIST"), 
			Strings.get("MENU_REMOVE_F_WATCHLIST")
	};
	
	private int postLoginAction = 0;
	/**
	 * Which popup owns the keys: idleState (0) for none, bidEntryMode or oneKind (1) for bid
	 * entry, buyState (2) for the Yes/No confirmation and alertState (3) for the alert checkboxes.
	 */
	private int inputMode = 0;
	
	private de.dynetic.gui.InputField bidInput;
	/**
	 * Set in loadContent's catch when the HTTP client reports status -113; onScreenClosed then
	 * reloads the details instead of closing the screen.
	 */
	private boolean connectionFailed = false;
	/**
	 * Replaced by args[1] in the constructor; used in every request URL and in the local alert and
	 * watch lookups.
	 */
	private String itemId = "150054299490";
	private String bidCount = "0";
	private String bidIncrement = "0";
	private String timeLeft = "0";
	private String title = "Details";
	/**
	 * Sent as the page parameter of itemdetails.do; resetView sets 0, which also picks the
	 * updating wording of the progress dialog, and loadContent's finally block puts it back to 1.
	 */
	private int detailPage = 1;
	/**
	 * Taken from the second response line; keeps its previous value, initially 1, when that line
	 * is not a number.
	 */
	private int pageCount = 1;
	private de.dynetic.gui.Label descriptionText = null;
	/**
	 * Detail field 17; 0 adds the reserve-not-met row under the current bid, and -1 stays when
	 * parsing fails.
	 */
	private int reserveState = -1;
	/**
	 * Detail field 18; updateMenu uses it to decide which bid, buy-now and alert entries to keep.
	 */
	private int listingType = 1;
	private int listingOption = 0;
	private boolean detailsLoaded = false;
	private int pictureCount = 0;
	private String[] detailFields = null;
	private de.dynetic.gui.ImageItem[] pictures = null;
	/**
	 * Chooses focus after a details load: fieldNone (0) focuses the description panel, fieldTwo
	 * (2) the shipping panel, anything else the first item; onItemClicked resets it to -1 before
	 * each command.
	 */
	private int loadTarget = 1;
	/**
	 * These constants share values across groups (idleState, zeroKind and fieldNone are 0;
	 * oneKind, bidEntryMode and fieldOne are 1; buyState, twoKind and fieldTwo are 2), and the
	 * switches below mix them, so changing one value changes every state machine that compares
	 * against that number.
	 */
	private final int idleState = 0;
	private final int buyState = 2;
	
	private final int noAlert = 0;
	private final int bidEntryMode = 1;
	
	private String itemTitle = "";
	private String highBidder = "";
	private String currentBid = "0";
	private String buyItNowPrice = "0";
	private String currency = "";
	
	private String shippingCost = "";
	private String shipsTo = "";
	
	private String sellerName = "";
	private String sellerFeedback = "";
	
	private String description = "";
	private String insuranceCost = "";
	private String insuranceAmount = "";
	private String paymentMethods = "";
	
	private boolean hasBuyItNow = false;
	private boolean hasBidding = false;
	
	private int timeLeftMinutes = 0;
	private boolean pendingWatchAdd = false;
	private boolean endedFlag = false;
	
	private final int fieldNone = 0;
	private final int fieldOne = 1;
	private final int fieldTwo = 2;
	
	/**
	 * Which alert endpoint saveAlerts called: 0 subscribe, 1 change, 2 unsubscribe; the switch
	 * after the response uses it to choose how local storage is updated.
	 */
	private int pendingRequest = 0;
	/**
	 * Set when the post-bid alert prompt is shown; closing that prompt, or the screen, then
	 * reloads the details through resetView.
	 */
	private boolean reloadOnClose = false;
	private String bidAmount = "0";
	/**
	 * 1 when the confirmed purchase is a buy-now at buyItNowPrice, 0 for a bid at bidAmount;
	 * placeBid and the PIN prompt text branch on it.
	 */
	private int isBuyNow = 0;
	/**
	 * The request loadContent runs next; previousState holds the value before the last setRequest
	 * so a failed or finished transaction can fall back to it.
	 */
	private int requestState = 0;
	private final int zeroKind = 0;
	private final int oneKind = 1;
	private final int twoKind = 2;
	private final int alertState = 3;
	private final int watchAddState = 4;
	private final int watchRemoveState = 5;
	private int previousState = 0;
	private de.dynetic.gui.CheckBox outbidAlert = null;
	private de.dynetic.gui.CheckBox eoaAlert = null;
	private de.dynetic.gui.CheckBox beoaAlert = null;
	private de.dynetic.gui.Panel alertPanel = null;
	private Object[] screenArgs = null;
	private de.dynetic.gui.Label pictureLabel = null;
	private int beoaLimit = 0;
	/**
	 * Outbid, end-of-auction and before-end booking flags in that order, each 0 or 1, filled when
	 * the alert dialog is confirmed and sent by saveAlerts.
	 */
	private int[] alertFlags = new int[3];
	private boolean hasAlert = false;
	private boolean alertActive = false;
	private de.ixmevo.objects.AlertRecord alertRecord = null;
	private ScrollPanel mainPanel = null;
	private ScrollPanel descriptionPanel = null;
	private ScrollPanel shippingPanel = null;
	private ScrollPanel picturePanel = null;
	@SuppressWarnings("unused")
	private Vector pendingItems = null;
	/**
	 * Picture paging: picOffset is the overall index of the first picture in the loaded block and
	 * picIndex the position inside pictures, so the picture shown is number picOffset + picIndex +
	 * 1 of pictureCount. Example: offset 3 and index 1 show picture 5.
	 */
	private int picOffset = 0;
	private int picIndex = 0;
	/**
	 * 1 requests the block forward from picOffset, 0 backward; loadPictures and loadContent's
	 * failure path adjust picOffset differently when it is 0.
	 */
	private byte picDirection = 1;
	private de.dynetic.gui.Panel pictureNav = null;
	
	private final int zeroCode = 00;
	private final int oneCode = 01;
	private final int twoCode = 02;
	private final int threeCode = 03;
	private final int fourCode = 04;
	private final int fiveCode = 05;
	private final int sixCode = 06;
	private final int sevenCode = 07;
	private final int eightCode = 8;
	private final int nineCode = 9;
	private final int tenCode = 10;
	private final int elevenCode = 11;
	private final int twelveCode = 12;
	
	/**
	 * Show an item detail menu for the specified item.
	 * 
	 * @param args the arguments passed by the EbayMain.
	 */
	public ItemDetailScreen(Object[] args) {
		super("", -1, false);
		
		this.screenArgs = args;
		
		// args[0] is the header title, args[1] the item id and args[2] an Integer copied to
		// ActionScreen.lastScreenId; an exception while reading, such as from a short array or a
		// wrong type, is swallowed and leaves the remaining defaults.
		if (screenArgs != null) {
			try {
				if (screenArgs.length >= 0) {
					title = (String)screenArgs[0];
				}
				if (screenArgs.length >= 1) {
					itemId = (String)screenArgs[1];
				}
				if (screenArgs.length >= 2) {
					ActionScreen.lastScreenId = (Integer)screenArgs[2];
				}
			} catch (Exception e) {}
			
			// The stored alert decides whether the menu offers adding or changing an alert and
			// prefills the alert dialog.
			alertRecord = AppConfig.findAlert(itemId);
			
			this.hasAlert = alertRecord != null;
			
			if (hasAlert) {
				this.alertActive = alertRecord.isActive();
			}
			
			// A null title shows the ended text in the header instead.
			if (title == null) {
				setHeaderText(Strings.get("TEXT_HAS_ENDED"));
			} else {
				setHeaderText(title);
			}
			
			setTopAction(ActionScreen.cmdBack, -3);
			
			// show the text detail menu
			mainApp.show(this);
		}
	}
	
	/**
	 * Clear any editor text fields and proceed.
	 */
	public void clearEditors() {
		// Ends editing on the bid or minutes field and drops the reference before the base class
		// clears its own editors.
		if (bidInput != null) {
			bidInput.setEditing(false);
			bidInput = null;
		}
		super.clearEditors();
	}
	
	/**
	 * Set the state for the future (resume) request.
	 * 
	 * @param state the state from which to resume.
	 */
	private void setRequest(int state) {
		/* save the current state and switch to a new one */
		previousState = requestState;
		// Keeping the old value lets loadContent's catch restore it when the request fails or is
		// cancelled, and lets its finally block do the same after a bid or alert request.
		requestState = state;
	}
	
	/**
	 * Run the pending request of the item detail screen.
	 */
	public void loadContent() {
		// Runs once per resume: the finally block sets contentLoaded, so further calls return at
		// once until it is cleared again.
		if (contentLoaded) {
			return;
		}
		
		// onScreenClosed sets closing on cancel; clearing it here lets the new request run, and
		// each closing check below throws or returns if a cancel arrives during it.
		closing = false;
		
		// Only a successful bid in placeBid sets this again before onScreenClosed reads it.
		pendingWatchAdd = false;
		payloadBlocks = null;
		
		try {
			// One request runs per call; a requestState with no case here does nothing.
			switch (requestState) {
			case idleState:
				loadDetails();
				switch (loadTarget) {
				case fieldNone:
					focus(descriptionPanel);
					break;
				case fieldTwo:
					focus(shippingPanel);
					break;
				default:
					focusFirst();
					break;
				}
				break;
			case oneKind:
				// Resets loadTarget so a following details relayout focuses the first item rather
				// than the description or shipping panel.
				loadTarget = -1;
				loadPictures();
				break;
			case buyState:
				placeBid();
				break;
			case alertState:
				saveAlerts(alertFlags);
				break;
			case watchAddState:
				addToWatchlist();
				break;
			case watchRemoveState:
				removeFromWatchlist(itemId);
				// Re-reads the stored alert and rebuilds the menu after the watch-list change so
				// the alert and watch entries offered match local state.
				hasAlert = (alertRecord = AppConfig.findAlert(itemId)) != null;
				updateMenu();
				break;
			}
		} catch (Throwable e) {
			// Picture failure: a backward load had already decremented picOffset in keyPressed, so
			// it is stepped back up; with no pictures loaded, refreshLayout shows the bottom bar
			// again.
			if (requestState == oneKind) {
				if (picDirection == 0) {
					picOffset++;
				}
				if (pictures == null) {
					refreshLayout();
				}
				payloadBlocks = null;
			}
			if (httpClient != null) {
				// Remembered for onScreenClosed, which reloads the screen when this status was
				// reported.
				connectionFailed = (httpClient.getStatus() == -113);
			}
			// Undoes the switch made by setRequest before handing the error to handleError.
			requestState = previousState;
			handleError(e);
		} finally {
			/* clean up the item summary filed */
			AppConfig.busy = false;
			contentLoaded = true;
			// The parsed fields and description text are released once the panels exist;
			// buildDescription keeps its panel cached, so the text is not needed again until
			// resetView forces a fresh fetch.
			detailFields = null;
			description = null;
			detailPage = 1;
			stopRequest();
			
			// A bid or alert request must not repeat on the next resume, so requestState falls
			// back to previousState here as well as in the catch.
			if (requestState == buyState || requestState == alertState) {
				requestState = previousState;
			}
		}
	}
	
	/**
	 * Downloads a block of pictures only when pictures is null; otherwise it just rebuilds the
	 * layout around the picture at picIndex, which is how keyPressed moves within a loaded block.
	 */
	private void loadPictures() throws Throwable {
		if (pictures == null) {
			System.gc();
			// Free heap after a collection, less a 100 KiB reserve, is sent as freemem; e.g.
			// 600,000 bytes free gives 600,000 - 102,400 = 497,600.
			long freeMemory = (Runtime.getRuntime().freeMemory() - 100 * 1024);
			
			/* show a progress dialog */
			showAlertDialog(
					Strings.get("LOADING_ITEM_PICS_TITLE"), 
					Strings.get("LOADING_ITEM_PICS_SUBTITLE"),
					Strings.get("LOADING_ITEM_PICS_MESSAGE"),
					Strings.get("LOADING_ITEM_PICS_INFO") + " " + (picIndex + picOffset + 1) + "/" + pictureCount,
					5, true
			);
			
			// Each closing check turns a cancel into an exception, so loadContent's catch restores
			// previousState and the picture paging instead of continuing with a cancelled
			// download.
			if (closing) {
				throw new Exception();
			}
			
			// The server is told the content width, free memory, start offset, direction and a
			// per-request maximum taken from LanguageTable.picLimits at AppConfig.picLimitIndex.
			startRequest(
					AppConfig.baseUrl + "getitempictures.do?appid=" +  AppConfig.appId + 
					"&itemid=" + itemId + "&width=" + contentWidth + "&freemem=" + freeMemory + 
					"&picoffset=" + picOffset + "&ascending=" + picDirection +
					"&maxpics=" + LanguageTable.picLimits[AppConfig.picLimitIndex]
			);
			
			if (closing) {
				throw new Exception();
			}
			
			// Each element of pictureData holds one picture's encoded bytes, in block order.
			byte[][] pictureData = readPayloadBlocks(httpClient.readBody());
			
			if (closing) {
				throw new Exception();
			}
			
			pictures = new de.dynetic.gui.ImageItem[pictureData.length];
			picIndex = 0;
			
			for (int i = 0; i < pictureData.length; i++) {
				Image scaledImage = null;
				// An entry of zero or one byte gets the shared placeholder picture instead of
				// being decoded.
				if (pictureData[i].length > 1) {
					try {
						scaledImage = Image.createImage(pictureData[i], 0, pictureData[i].length);
					} catch (IllegalArgumentException e) {
						// Clearing pictures before rethrowing makes the next attempt download the
						// block again rather than show a partly filled array.
						pictures = null;
						throw e;
					}
					pictures[i] = new de.dynetic.gui.ImageItem(scaledImage);
				} else {
					pictures[i] = new de.dynetic.gui.ImageItem(mainApp.placeholderPicture.getImage());
				}
				scaledImage = null;
			}
			
			payloadBlocks = null;
			pictureData = null;
			
			// Backward loads: the arithmetic treats the returned block as ending at the requested
			// offset, so picOffset moves to the block's first picture, clamped at 0, and its last
			// picture is shown. Example: offset 5 and a block of 3 give offset 3 and index 2,
			// showing picture 6.
			if (picDirection == 0) {
				picOffset = picOffset - pictures.length + 1;
				if (picOffset < 0) {
					picOffset = 0;
				}
				picIndex = pictures.length - 1;
			}
		}
		
		detailPage = pageCount;
		
		refreshLayout();
		
		mainApp.show(this);
		EbayMain.lastScreen = this;
	}
	
	/**
	 * Place a bid for an item. Calls placebid.do.
	 * @throws Throwable
	 */
	private void placeBid() throws Throwable {
		/* catch cancel actions */
		if (closing) {
			throw new Exception();
		}
		
		connectionFailed = false;
		
		// Both branches send placebid.do with the same credentials, where a missing PIN, user name
		// or password is sent as 0; the bid branch sends bidAmount with buyitnow=0, the buy-now
		// branch buyItNowPrice with buyitnow=1.
		if (isBuyNow != 1) {
			/* show a progress dialog */
			showAlertDialog(
					Strings.get("LOADING_PLACING_BID_TITLE"), 
					Strings.get("LOADING_PLACING_BID_SUBTITLE"),
					Strings.get("LOADING_PLACING_BID_MESSAGE") + currency + " " + localizeDecimal(bidAmount),
					Strings.get("LOADING_PLACING_BID_INFO"),
					5, false
			);
			
			if (closing) {
				throw new Exception();
			}
			
			startRequest(
					AppConfig.baseUrl + "placebid.do?appid=" + AppConfig.appId + "&itemid=" + 
					itemId + "&bid=" + StringUtil.urlEncode(bidAmount) + "&pin=" + 
					(AppConfig.pin == null ? "0" : AppConfig.pin) + "&username=" + (AppConfig.userName == null ? "0" :
					StringUtil.urlEncode(AppConfig.userName)) + "&password=" + 
					(AppConfig.password == null ? "0" : StringUtil.urlEncode(AppConfig.password)) +
					"&buyitnow=0"
			);
		} else {
			/* show a progress dialog */
			showAlertDialog(
					Strings.get("LOADING_BUY_IT_NOW_TITLE"), 
					Strings.get("LOADING_BUY_IT_NOW_SUBTITLE"),
					Strings.get("LOADING_BUY_IT_NOW_MESSAGE") + currency + " " + 
					localizeDecimal(buyItNowPrice), Strings.get("LOADING_BUY_IT_NOW_INFO"),
					5, false
			);
			
			if (closing) {
				throw new Exception();
			}
			
			startRequest(
					AppConfig.baseUrl + "placebid.do?appid=" + AppConfig.appId + "&itemid=" +
					itemId + "&bid=" + StringUtil.urlEncode((buyItNowPrice)) + "&pin=" + 
					(AppConfig.pin == null ? "0" : AppConfig.pin) + "&username=" + 
					(AppConfig.userName == null ? "0" : StringUtil.urlEncode(AppConfig.userName)) +
					"&password=" + (AppConfig.password == null ? "0" : 
					StringUtil.urlEncode(AppConfig.password)) + "&buyitnow=1"
			);
		}
		
		// Status 0 from the client means success; any other status becomes an ApiException that
		// loadContent hands to handleError.
		httpClient.readLines();
		
		if (httpClient.getStatus() == 0) {
			if (isBuyNow == 0) {
				// Tells onScreenClosed to add the item to the local favourites and offer an alert
				// once the high-bidder dialog closes.
				pendingWatchAdd = true;
				
				if (closing) {
					throw new Exception();
				}
				
				showAlertDialog(
				Strings.get("LOADING_HIGH_BIDDER_TITLE"), Strings.get("LOADING_HIGH_BIDDER_SUBTITLE"),
				Strings.get("LOADING_HIGH_BIDDER_MESSAGE") + currency + " " + bidAmount,
				Strings.get("LOADING_HIGH_BIDDER_INFO"), 2, true
				);
			} else {
				if (closing) {
					throw new Exception();
				}
				showAlertDialog(
						Strings.get("LOADING_ITEM_BOUGHT_TITLE"), Strings.get("LOADING_ITEM_BOUGHT_SUBTITLE"),
						AppConfig.replace(Strings.get("LOADING_ITEM_BOUGHT_MESSAGE"), "<productTitle>", itemTitle),
						Strings.get("LOADING_ITEM_BOUGHT_INFO"), 2, true
				);
			}
			
		} else {
			throw new ApiException(httpClient.getStatus());
		}
	}
	
	/**
	 * Fetches and parses the item when no summary panel exists yet, then builds the layout, menu
	 * and header; a non-zero status throws ApiException for loadContent to handle.
	 */
	private void loadDetails() throws Throwable {
		// A cached panel means the data was parsed before; resetView nulls it to force a fresh
		// request.
		if (mainPanel != null) {
			/* reuse the panels that were already built */
			refreshLayout();
			return;
		}
		
		/* show a progress dialog */
		showAlertDialog(
				( (detailPage == 0) ? Strings.get("UPDATING_ITEMDETAIL_TITLE") :
				Strings.get("LOADING_ITEMDETAIL_TITLE")), 
				Strings.get("LOADING_ITEMDETAIL_SUBTITLE"),
				(detailPage == 0 ? Strings.get("UPDATING_ITEMDETAIL_MESSAGE") :
				Strings.get("LOADING_ITEMDETAIL_MESSAGE")), Strings.get("LOADING_ITEMDETAIL_INFO"),
				5, true
		);
		
		if (closing) {
			throw new Exception();
		}
		
		startRequest(
				AppConfig.baseUrl + "itemdetails.do?appid=" +  
				AppConfig.appId + "&itemid=" + itemId + "&page=" + detailPage
		);
		
		// Cancelling only aborts the first load; once detailsLoaded is true a refresh keeps going
		// even if closing was set.
		if (closing && !detailsLoaded) {
			if (closing) {
				throw new Exception();
			}
		}
		
		/* receive response header */
		String[] fields = httpClient.readLines();
		
		if (closing && !detailsLoaded) {
			if (closing) {
				throw new Exception();
			}
		}
		
		// On failure a page above 1 is stepped back by one before the status is thrown.
		if (httpClient.getStatus() != 0) {
			if (detailPage > 1) {
				detailPage--;
			}
			throw new ApiException(httpClient.getStatus());
		} else {
			if (closing && !detailsLoaded) {
				if (closing) {
					throw new Exception();
				}
			}
			// The first response line holds the item fields separated by '|', the second the page
			// count and the third a short for setMaxItems; a non-numeric third line makes
			// parseShort throw NumberFormatException.
			String[] rows = httpClient.split(fields[0], '|');
			
			try {
				pageCount = Integer.parseInt(fields[1]);
			} catch (Throwable e) {
				// use the prefilled 1
			}
			
			setMaxItems(Short.parseShort(fields[2]));
			
			detailFields = rows;
			
			// Fields by index: 0 title, 1 high bidder, 2 current bid, 3 buy-now price, 4 currency,
			// 5 bid count, 6 shipping cost, 7 ships-to, 8 seller, 9 feedback, 10 bid increment, 11
			// picture count, 12 time left, 13 and 14 insurance cost and amount, 15 payment
			// methods, 16 description, 17 to 19 reserve state, listing type and option. Fewer than
			// 17 fields throws ArrayIndexOutOfBoundsException.
			itemTitle = detailFields[0];
			highBidder = detailFields[1];
			currentBid = detailFields[2];
			buyItNowPrice = detailFields[3];
			currency = detailFields[4];
			bidCount = detailFields[5];
			
			shippingCost = detailFields[6];
			shipsTo = detailFields[7];
			
			sellerName = detailFields[8];
			sellerFeedback = detailFields[9];
			
			bidIncrement = detailFields[10];
			
			try {
				pictureCount = Integer.parseInt(detailFields[11]);
			} catch (Throwable e) {}
			
			timeLeft = detailFields[12];
			
			/* retrieve the details to be added on the sumary and description text menus */
			insuranceCost = detailFields[13];
			insuranceAmount = detailFields[14];
			paymentMethods = detailFields[15];
			description = detailFields[16];
			
			try {
				// All three share one try, so a bad value leaves it and every later one at its
				// previous value; e.g. an unparsable listing type keeps both listingType and
				// listingOption.
				reserveState = Integer.parseInt(detailFields[17]);
				listingType = Integer.parseInt(detailFields[18]);
				listingOption = Integer.parseInt(detailFields[19]);
			} catch (Throwable e) {
				// ignore and use defaults
			}
			
			// Zero minutes, including a time that cannot be parsed, marks the listing as ended,
			// which removes bid and buy-now and disables the bid sub-menu.
			timeLeftMinutes = parseTimeLeft(timeLeft);
			
			if (timeLeftMinutes == 0) {
				endedFlag = true;
			}
			
			// Sets the offer flags from the prices, where a buy-now price of 0 or 0.00 means none
			// but the current bid is only compared with 0: no bid and a price gives buy-now only,
			// both give both, a bid and no price gives bidding only. With neither, the flags keep
			// their previous values, false on first load.
			if (currentBid.equals("0") && (!buyItNowPrice.equals("0")) && (!buyItNowPrice.equals("0.00"))) {
				hasBidding = false;
				hasBuyItNow = true;
			}
			if ((!currentBid.equals("0")) && (!buyItNowPrice.equals("0")) && (!buyItNowPrice.equals("0.00"))) {
				hasBidding = true;
				hasBuyItNow = true;
			}
			if ((!currentBid.equals("0")) && (buyItNowPrice.equals("0") || buyItNowPrice.equals("0.00"))) {
				hasBidding = true;
				hasBuyItNow = false;
			}
			
			// Time left arrives as dash-separated parts, as parseTimeLeft also expects; a null
			// from formatTimeLeft shows the ended text.
			String[] timeLeftFields = httpClient.split(detailFields[12], '-');
			
			String timeLeftString = "";
			
			// These cancel checks return rather than throw, leaving detailsLoaded false so
			// onScreenClosed pops the screen; loadContent's finally block still runs.
			if (closing && !detailsLoaded) {
				return;
			}
			timeLeftString = AppConfig.formatTimeLeft(timeLeftFields);
			if (closing && !detailsLoaded) {
				return;
			}
			if (timeLeftString == null) {
				setHeaderText(Strings.get("TEXT_HAS_ENDED"));
			} else {
				setHeaderText(timeLeftString);
			}
			
			if (closing && !detailsLoaded) {
				return;
			}
			refreshLayout();
			if (closing && !detailsLoaded) {
				return;
			}
			updateMenu();
			
			// From here on, cancel checks no longer abort refreshes of this screen.
			detailsLoaded = true;
			
			if (closing && !detailsLoaded) {
				throw new Exception();
			}
			
			mainApp.show(this);
			if (closing && !detailsLoaded) {
				if (closing) {
					throw new Exception();
				}
			}
			EbayMain.lastScreen = this;
			
			// Offers PIN registration after a successful load when online, offered and not yet in
			// use; the same block runs at the end of onScreenClosed, storing screenArgs in
			// savedArgs with return id 23.
			if (!AppConfig.offline && AppConfig.offerPin && !AppConfig.usePin) {
				AppConfig.returnScreenId = 23;
				savedArgs = screenArgs;
				postLoginAction = 4;
				showSetPinDialog(Strings.get("TEXT_REGISTER_PIN"));
			}
		}
	}
	
	/**
	 * Rebuilds the options menu from the arrays, then removes sub-menu 1 entries by id (100 bid,
	 * 101 buy now, 102 add alert, 103 change alert, 104 add watch, 105 remove watch) and 200 from
	 * sub-menu 2. Example: listing type 1 with bids and no buy-now, 30 minutes left, no alert and
	 * not watched keeps 100, 102 and 104.
	 */
	private void updateMenu() {
		if (optionsMenu != null) {
			/* set up the main menu structure */
			setOptions(ActionScreen.cmdOptions, mainMenu);
			
			buildSubOptions(bidMenu, 1);
			buildSubOptions(itemMenu, 2);
			buildSubOptions(gotoMenu, 3);
			
			// Listing types 0 and 12 offer neither buy-now nor alerts.
			if (listingType == 0 || listingType == 12) {
				optionsMenu.removeItem(1, 101);
				optionsMenu.removeItem(1, 102);
				optionsMenu.removeItem(1, 103);
			}
			
			// Bidding stays only for types 1, 2, 4 and 7 with a current bid and time left.
			if ( !(listingType == 1 || listingType == 2 || listingType == 4 || listingType == 7) ||
					!(hasBidding) || endedFlag) {
				optionsMenu.removeItem(1, 100);
			}
			
			// Buy-now stays only for types 1, 2, 4, 6, 7, 8 and 11 with a buy-now price and time
			// left.
			if ( !(listingType == 1 || listingType == 2 || listingType == 4 || listingType == 6 
					|| listingType == 7 || listingType == 8 || listingType == 11) || !(hasBuyItNow)
					|| endedFlag) {
				optionsMenu.removeItem(1, 101);
			}
			
			if ( listingType == 3 || listingType == 5 || listingType == 9 || listingType == 10) {
				optionsMenu.removeItem(1, 102);
			}
			
			if (pictureCount <= 0) {
				optionsMenu.removeItem(2, 200);
			}
			
			// Exactly one of add and change alert is removed, depending on whether an alert is
			// stored for the item.
			if (AppConfig.findAlert(itemId) != null) {
				optionsMenu.removeItem(1, 102);
			} else {
				optionsMenu.removeItem(1, 103);
			}
			
			if (endedFlag) {
				optionsMenu.disableMenu(1);
			}
			
			// Likewise exactly one watch-list entry is removed, depending on the local watch
			// state.
			if (AppConfig.isWatched(itemId)) {
				optionsMenu.removeItem(1, 104);
			} else {
				optionsMenu.removeItem(1, 105);
			}
			
			// Five minutes or less, including an ended item, also drops add alert, matching the
			// 5-minute lower limit checked when the alert dialog is confirmed.
			if (timeLeftMinutes <= 5) {
				optionsMenu.removeItem(1, 102);
			}
		}
	}
	
	/**
	 * Converts days-hours-minutes to minutes; e.g. 1-02-30 gives 1440 + 120 + 30 = 1590. Fewer
	 * than three parts or any non-number yields 0, which loadDetails treats as ended.
	 */
	private int parseTimeLeft(String timeLeftString) {
		String[] distrib = httpClient.split(timeLeftString, '-');
		
		try {
			return Integer.parseInt(distrib[0]) * 24 * 60 +
			Integer.parseInt(distrib[1]) * 60 + 
			Integer.parseInt(distrib[2]);
		} catch (Throwable e) {
			
		}
		return 0;
	}
	
	/**
	 * Result code 4000 cancels the running request and then leaves the screen; other codes first
	 * handle the follow-up to a bid or a pending reload, each of which returns without closing.
	 */
	public void onScreenClosed(int resultCode) {
		/* execute any quick refresh operation required by the result code */
		if (resultCode == 4000) {
			// closing makes the checks in the request methods throw or return as soon as control
			// comes back to them.
			closing = true;
			mainApp.cancelRequest();
			
			stopRequest();
			
		} else {
			// After a successful bid: add the item to the local favourites unless already watched,
			// without a server call, then ask about alerts.
			if (pendingWatchAdd) {
				pendingWatchAdd = false;
				
				try {
					if (!AppConfig.isWatched(itemId)) {
						ensureConnection();
						
						SearchItem newFavorite = new SearchItem (
								itemId, itemTitle,
								currentBid, buyItNowPrice, currency, timeLeft, shippingCost, (short) 1
						);
						
						newFavorite.setStamp(encodeTrue());
						
						AppConfig.favorites.addElement(newFavorite);
						
						saveFavorites();
						
					}
				} catch (Throwable e) {
					// A storage failure is reported but does not stop the alert prompt below.
					handleError(e);
				} finally {
					closeConnection();
				}
				
				alertActive = true;
				
				// The prompt appears when no alert is stored, or the stored one books neither
				// outbid nor end-of-auction; reloadOnClose makes closing it reload the details.
				if (!hasAlert) {
					reloadOnClose = true;
					showAlertDialog(
							Strings.get("TEXT_ITEM_GETALERT"), true, true, false, 2
					);
					return;
				} else if (hasAlert && alertRecord.getOutbid() != 1 && alertRecord.getEndOfAuction() != 1) {
					reloadOnClose = true;
					showAlertDialog(
							Strings.get("TEXT_ITEM_GETALERT"), true, true, false, 2
					);
					return;
				}
				// Otherwise the details are reloaded straight away.
				restoreSoftKeys();
				resetView();
				return;
			}
			// A lost connection or a pending reload refreshes the details instead of closing the
			// screen.
			if (connectionFailed || reloadOnClose) {
				restoreSoftKeys();
				
				reloadOnClose = false;
				
				resetView();
				
				return;
			}
		}
		
		/* the detail screen failed to load */
		if (!detailsLoaded) {
			// A screen whose details never loaded is popped rather than closed through the base
			// class.
			popScreen();
		} else {
			super.onScreenClosed(resultCode);
		}
		
		if (!AppConfig.offline && AppConfig.offerPin && !AppConfig.usePin) {
			AppConfig.returnScreenId = 23;
			savedArgs = screenArgs;
			postLoginAction = 4;
			showSetPinDialog(Strings.get("TEXT_REGISTER_PIN"));
		}
	}
	
	/**
	 * Forces a full reload: without mainPanel, loadDetails requests itemdetails.do again with page
	 * 0, and setRequest(idleState) makes loadContent take that path.
	 */
	private void resetView() {
		mainPanel = null;
		
		System.gc();
		
		detailPage = 0;
		
		setRequest(idleState);
		
		ItemDetailScreen.this.resumeScreen();
	}
	
	/**
	 * Yes/No popup for a bid or buy-now; its height is the measured content plus the soft key bar,
	 * and inputMode buyState routes confirm and back to keyPressed's buyState branch.
	 */
	private void showBidConfirm(String longMessage) {
		/* show a custom popup screen containing the message and ask for confirmation */
		dialogScreen = new PopupScreen(this, BaseScreen.greenColor);
		
		de.dynetic.gui.Label confirmMessage = new de.dynetic.gui.Label(
				longMessage, 0, -1, baseFont, dialogScreen.innerWidth
		);
		confirmMessage.setAlignment(2);
		dialogScreen.append(confirmMessage);
		
		int dHeight = dialogScreen.measureHeight();
		dialogScreen.dialogHeight = (dHeight + this.softKeyBar.getHeight());
		
		this.leftSoftKey.setLabel(ActionScreen.cmdYes);
		this.rightSoftKey.setLabel(ActionScreen.cmdNo);
		
		inputMode = buyState;
		
		mainApp.show(dialogScreen);
	}
	
	/**
	 * Returns to the detail view from any popup, restoring soft keys and clearing inputMode.
	 */
	private void closeInput() {
		inputMode = 0;
		restoreSoftKeys();
		mainApp.show(this);
		EbayMain.lastScreen = this;
	}
	
	/**
	 * Handles key input for screen navigation.
	 */
	public void keyPressed(int keyCode) {
		// Keys are ignored until content has loaded; an open options menu or settings and PIN mode
		// take them first, then inputMode picks the branch.
		if (!contentLoaded) return;
		
		if (this.optionsMenu.isOpen()) {
			this.optionsMenu.handleKey(keyCode);
			return;
		}
		
		if (settingsMode || pinEntryMode) {
			super.keyPressed(keyCode);
			return;
		}
		
		int gameAction = 0;
		
		/* get the gameaction depending on the key layout */
		try {
			// getGameAction can throw for a key code without a mapping, leaving 0 so no game
			// action matches.
			gameAction = getGameAction(keyCode);
		} catch (Throwable e) {}
		
		if (inputMode == bidEntryMode) {
			// KEY_NUM5, KEY_NUM2 and KEY_NUM8 are excluded from FIRE, UP and DOWN in this branch
			// so those digits reach the field on phones that map them to game actions.
			if (keyCode == AppConfig.keyConfirm || (gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5)) {
				if (bidInput != null) {
					bidAmount = normalizeDecimal(bidInput.getText());
				}
				/* do nothing if this is empty */
				if (bidAmount.length() == 0) {
					return;
				}
				try {
					// Round-trips through cents to fix the format; e.g. 12.5 becomes 1250 and then
					// 12.50. A value that does not parse leaves the dialog open.
					bidAmount = formatPrice(parsePrice(bidAmount));
				} catch (Throwable e) {
					/* catch invalid number format and cancel */
					return;
				}
				
				/* show a confirm dialog */
				showBidConfirm(Strings.get("TEXT_PLACE_BID")  + currency + " " + localizeDecimal(bidAmount) + "?");
				
				inputMode = buyState;
				return;
			} else if (keyCode == AppConfig.keyBack) {
				/* only consider deletion if there is field input */
				if (bidInput != null) {
					// Back with the caret at the start closes the dialog; otherwise it clears all
					// selected text or deletes one character through keyClear, and an empty field
					// also closes.
					if (bidInput.getCaretPosition() <= 0) {
						closeInput();
						
					}
					else if (bidInput.getText().length() > 0) {
						if (bidInput.isAllSelected()) {
							bidInput.setFocused(false);
							bidInput.setText("");
						} else {
							bidInput.setFocused(false);
							bidInput.handleKey(AppConfig.keyClear, 0);
						}
					} else {
						closeInput();
					}
				} else {
					closeInput();
				}
				return;
			} else if (gameAction == Canvas.UP && keyCode != Canvas.KEY_NUM2) {
				/* add one bid increment */
				if (bidInput.getText().length() == 0) {
					// UP on an empty field enters the minimum bid, the current bid plus one
					// increment, or the current bid alone when bidCount is 0; otherwise it adds
					// one increment. Example: current 10.00, increment 0.50 and 3 bids give 10.50,
					// then 11.00.
					bidInput.setText(
							localizeDecimal(
								addPrices(
									currentBid, (bidCount.equals("0") ? "0" : bidIncrement)
								)
							)
					);
				} else {
					bidInput.setText(
							localizeDecimal(
								addPrices(
									normalizeDecimal(bidInput.getText()), bidIncrement
								)
							)
					);
				}
				return;
				
			} else if (gameAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
				/* subtract one bid increment */
				if (bidInput.getText().length() == 0) {
					return;
				}
				// DOWN subtracts one increment but refuses to go below that same minimum; with the
				// example above 11.00 steps to 10.50, and 10.50 stays because 10.00 is below it.
				int nextSmaller = parsePrice(
						subtractPrices(
							normalizeDecimal(bidInput.getText()), bidIncrement
						)
				);
				if (nextSmaller < parsePrice(addPrices(currentBid, (bidCount.equals("0") ? "0" : bidIncrement)))) {
					return;
				} else {
					bidInput.setText(localizeDecimal(formatPrice(nextSmaller)));
				}
				return;
			}
		} else if (inputMode == buyState) {
			// Confirming the Yes/No popup: with a PIN in use only the PIN prompt is shown, relying
			// on the buyState recorded when the menu entry was chosen; otherwise a login prompt
			// follows with loginPurpose 5 for buy-now and 4 for a bid.
			if (keyCode == AppConfig.keyConfirm || gameAction == Canvas.FIRE) {
				inputMode = zeroKind;
				if (AppConfig.usePin) {
					if (isBuyNow == 0) {
						showPinPrompt(Strings.get("TEXT_PLACE_BID") + " " + currency + " " + bidAmount, mainApp.dialogIcon);
					} else {
						showPinPrompt(Strings.get("TEXT_BUY_ITEM_NOW") + " " + currency + " " +
								buyItNowPrice, mainApp.dialogIcon
						);
					}
					return;
				}
				setRequest(buyState);
				inputMode = zeroKind;
				if (isBuyNow == 1) {
					AppConfig.loginPurpose = 5;
				} else {
					AppConfig.loginPurpose = 4;
				}
				showLoginPrompt(fieldNone, mainApp.dialogIcon);
				return;
			} else if (keyCode == AppConfig.keyBack) {
				closeInput();
				return;
			}
		} else if (inputMode == alertState) {
			// Confirming the alert dialog: with nothing checked and no stored alert it asks for a
			// choice; unchecking everything on a stored alert is allowed and leads saveAlerts to
			// unsubscribe.
			if (keyCode == AppConfig.keyConfirm) {
				if (!(outbidAlert.isChecked()) && !(eoaAlert.isChecked())
						&& !(beoaAlert.isChecked()) && !hasAlert) {
					/* ask the user to check at least alert type to book */
					pinLabel.setText(Strings.get("TEXT_DETAIL_ALERTS_TO_BOOK"));
					dialogScreen.addItem(pinLabel, 5, 0);
					return;
				} else {
					// A before-end alert needs a minute count of at least 5; an empty field does
					// nothing, and text that is not a number counts as 0 and shows the warning.
					if (beoaAlert.isChecked()) {
						if (bidInput.getText().length() == 0) {
							return;
						}
						beoaLimit = 0;
						try {
							beoaLimit = Integer.parseInt(bidInput.getText());
						} catch (Throwable e) {
							// use normal
						}
						if (beoaLimit < 5) {
							pinLabel.setText(Strings.get("TEXT_DETAIL_AT_MOST") +
									5 + Strings.get("TEXT_MINS") + "!"
							);
							return;
						}
					} else {
						pinLabel.setText("");
					}
					
					/* disable all current flags */
					for (int i = 0; i < alertFlags.length; i++) {
						alertFlags[i] = 0;
					}
					
					// Flags are rebuilt from the checkboxes in outbid, end-of-auction, before-end
					// order after validation passes.
					alertFlags[0] = (outbidAlert.isChecked() ? 1 : 0);
					alertFlags[1] = (eoaAlert.isChecked() ? 1 : 0);
					alertFlags[2] = (beoaAlert.isChecked() ? 1 : 0);
					
					/* delegate the process to the request method */
					setRequest(alertState);
					
					inputMode = zeroKind;
					
					restoreSoftKeys();
					
					// A known PIN or stored user name and password go straight to the request;
					// otherwise the PIN or login prompt comes first, with loginPurpose 1 for the
					// login case.
					if (AppConfig.usePin) {
						if (AppConfig.pin != null) {
							ItemDetailScreen.this.resumeScreen();
						} else {
							showPinPrompt(Strings.get("TEXT_LOGIN_MSG_PIN"), mainApp.dialogIcon);
						}
						return;
					}
					if (AppConfig.userName != null && AppConfig.password != null) {
						ItemDetailScreen.this.resumeScreen();
					} else {
						AppConfig.loginPurpose = 1;
						showLoginPrompt(fieldNone, mainApp.dialogIcon);
					}
					return;
				}
			} else if (keyCode == AppConfig.keyBack) {
				// Back deletes a character while the focused minutes field has input; otherwise it
				// closes the dialog and, after the post-bid prompt, reloads the details.
				if (bidInput != null && bidInput.isFocused() && hasInput) {
					bidInput.handleKey(AppConfig.keyClear, 0);
				} else {
					closeInput();
					
					if (reloadOnClose) {
						reloadOnClose = false;
						resetView();
					}
				}
				return;
			}
		} else if (inputMode == idleState) {
			// In the plain view FIRE is swallowed here and does not reach the base class.
			if (gameAction == Canvas.FIRE) {
				return;
			} else if (gameAction == Canvas.DOWN) {
				de.dynetic.gui.Item currentField = null;
				
				currentField = getFocusedItem();
				
				if (currentField != null) {
					// When the focused item is a Panel whose id is ActionScreen.keyRight and it
					// lies between the title bar and the soft key bar, DOWN starts loading
					// pictures from the first one.
					if (
							(currentField instanceof de.dynetic.gui.Panel) &&
							(currentField.getId() == ActionScreen.keyRight) &&
							(currentField.isVisibleIn(
									0, titleBar.getHeight(), screenWidth,
									getHeight() - softKeyBar.getHeight()
							) == true)
					) {
						pictures = null;
						picDirection = 1;
						
						picOffset = 0;
						picIndex = 0;
						
						setRequest(oneKind);
						
						ItemDetailScreen.this.resumeScreen();
						return;
						
					}
				}
			} else if (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT) {
				// LEFT and RIGHT page pictures only with more than one picture, a loaded block and
				// the navigation row visible; otherwise they fall through to the base class.
				if (pictureCount <= 1) {
					return;
				}
				if (pictures != null) {
					if (pictureNav.isVisibleIn(
							0, titleBar.getHeight(), screenWidth,
							 getHeight() - softKeyBar.getHeight()
					)) {
						if (gameAction == Canvas.LEFT) {
							// Within the block only picIndex moves and loadPictures relays out
							// without a download; at the block's start with pictures before it,
							// picOffset steps back and a backward block is fetched.
							if (picIndex > 0 && picIndex < pictures.length) {
								picIndex--;
								requestState = oneKind;
								ItemDetailScreen.this.resumeScreen();
								return;
							}
							if (picOffset > 0) {
								picOffset--;
								
								if (picOffset < 0) {
									picOffset = 0;
								}
								
								/* load a new block from the server */
								picDirection = 0;
								requestState = oneKind;
								
								pictures = null;
								
								ItemDetailScreen.this.resumeScreen();
								
								return;
							}
						}
						if (gameAction == Canvas.RIGHT) {
							// RIGHT moves within the block, or at its end advances picOffset by
							// the block length and fetches forward while pictures remain. Example:
							// 7 pictures in blocks of 3, at offset 0 and index 2, gives offset 3.
							if (picIndex < pictures.length - 1) {
								picIndex++;
								requestState = oneKind;
								ItemDetailScreen.this.resumeScreen();
								return;
							}
							if (picOffset + pictures.length < pictureCount) {
								picDirection = 1;
								requestState = oneKind;
								picOffset += pictures.length;
								
								pictures = null;
								
								ItemDetailScreen.this.resumeScreen();
								return;
							}
						}
					}
				}
			}
		}
		// Anything not handled above, such as DOWN away from the picture bar, goes to the base
		// class.
		super.keyPressed(keyCode);
	}
	
	/**
	 * Resuming after settings reruns whatever requestState holds; the watch-list commands call
	 * this directly when credentials are already stored.
	 */
	public void endSettingsMode() {
		super.endSettingsMode();
		ItemDetailScreen.this.resumeScreen();
	}
	
	/**
	 * Checkbox 222, the before-end box from showAlertDialog, shows or hides the minutes row and
	 * warning label and resizes the popup; other checkboxes in a popup just toggle.
	 */
	public void handleCommand(de.dynetic.gui.Item source) {
		if (source instanceof de.dynetic.gui.CheckBox) {
			de.dynetic.gui.CheckBox originator = (de.dynetic.gui.CheckBox)source;
			if (dialogScreen != null) {
				if (source.getId() == 222) {
					if (!originator.isChecked()) {
						/* show the amount input panel and adjust the menu */
						originator.setChecked(true);
						dialogScreen.addItem(alertPanel, 5, 0);
						dialogScreen.addItem(pinLabel, 5, 0);
						// The extra 2 matches the padding showAlertDialog adds to the measured
						// height.
						dialogScreen.dialogHeight = dialogScreen.measureHeight() + 2;
						dialogScreen.layoutItems();
						originator.refresh();
					} else {
						/* hide the panel and adjust the menu */
						originator.setChecked(false);
						// Unchecking clears the minutes and any warning text.
						bidInput.setText("");
						pinLabel.setText("");
						dialogScreen.removeItem(alertPanel);
						dialogScreen.removeItem(pinLabel);
						dialogScreen.dialogHeight = dialogScreen.measureHeight();
						dialogScreen.layoutItems();
						originator.refresh();
					}
					return;
				}
				
				originator.setChecked(!originator.isChecked());
				return;
			}
		}
		
		/* check if the pending action was released */
		if (source.getId() == pendingAction) {
			ItemDetailScreen.this.popScreen();
		} else {
			super.handleCommand(source);
		}
	}
	
	/**
	 * Handle a selection made in the options menu.
	 */
	public void onItemClicked(de.dynetic.gui.Item source) {
		// Ids follow the menu arrays: main entries by position, sub-menu entries as 100, 200 or
		// 300 plus position; loadTarget is reset first so only the description and shipping
		// commands pick a focus target.
		int commandId = source.getId();
		
		loadTarget = -1;
		
		switch (commandId) {
			case 0: {
				// Update entry: reloads the item from the server.
				resetView();
				break;
			}
			case 4: {
				// The current args are pushed on mainApp.screenStack before another screen is
				// shown; the four goto jumps below push nothing.
				mainApp.screenStack.push(screenArgs);
				mainApp.showScreen(10, new Object[] {
						new Integer(23), new Short((short) 0)
				});
				break;
			}
			case 5: {
				mainApp.screenStack.push(screenArgs);
				mainApp.showScreen(99, new Object[] {
					new Integer(23), new Short((short) 4)
				});
				break;
			}
			case 6: {
				mainApp.screenStack.push(screenArgs);
				mainApp.showScreen(99, new Object[] {
					new Integer(23), new Short((short) 7)
				});
				break;
			}
			case 7: {
				showConfirmDialog(Strings.get("TEXT_EXIT_CLIENT"));
				break;
			}
			case 300: {
				/* navigate to hot items (home) */
				mainApp.showScreen(0, new Object[] {null});
				break;
			}
			case 301: {
				/* navigate to the search */
				mainApp.showScreen(1, new Object[] {null});
				break;
			}
			case 302: {
				/* navigate to my eBay */
				mainApp.showScreen(2, new Object[] {null});
				break;
			}
			case 303: {
				/* navigate to the alerts */
				mainApp.showScreen(3, new Object[] {null});
				break;
			}
			// buyState is recorded before any dialog, and the bid dialog opens only when the item
			// has bidding.
			case 100: {
				/* place a bid for the item */
				setRequest(buyState);
				if (hasBidding) {
					isBuyNow = 0;
					hideMenu();
					showBidDialog();
				}
				break;
			}
			case 101: {
				/* consider buying the item immediately */
				setRequest(buyState);
				// Buy-now skips the amount dialog and goes straight to the Yes/No confirmation
				// with isBuyNow set.
				if (!hasBuyItNow) {
					return;
				}
				isBuyNow = 1;
				hideMenu();
				showBidConfirm(Strings.get("TEXT_BUY_ITEM_NOW") + "  " + currency + " " + localizeDecimal(buyItNowPrice));
				inputMode = buyState;
				return;
			}
			/* book a new alert for the item */
			case 102: {
				showAlertDialog(Strings.get("TEXT_ITEM_GETALERT"), false, false, true, zeroKind);
				break;
			}
			// Change alert: the outbid and end-of-auction boxes appear only while the stored alert
			// is active, and the soft keys read Change and Cancel.
			case 103: {
				showAlertDialog(
						Strings.get("TEXT_ITEM_GETALERT"),
						alertRecord.isActive(), alertRecord.isActive(), 
						true, oneKind
				);
				break;
			}
			case 104: {
				// Watch-list add and remove run at once with a known PIN or stored credentials,
				// endSettingsMode resuming the screen in the latter case; otherwise after a PIN or
				// login prompt with loginPurpose 6 or 7.
				setRequest(watchAddState);
				if (AppConfig.usePin) {
					if (AppConfig.pin != null) {
						ItemDetailScreen.this.resumeScreen();
					} else {
						showPinPrompt(Strings.get("TEXT_LOGIN_MSG_PIN"), mainApp.dialogIcon);
					}
					
				} else if (AppConfig.userName != null && AppConfig.password != null) {
					endSettingsMode();
				} else {
					AppConfig.loginPurpose = 6;
					hideMenu();
					showLoginPrompt(fieldNone, mainApp.dialogIcon);
				}
				break;
			}
			case 105: {
				setRequest(watchRemoveState);
				if (AppConfig.usePin) {
					if (AppConfig.pin != null) {
						ItemDetailScreen.this.resumeScreen();
					} else {
						showPinPrompt(Strings.get("TEXT_LOGIN_MSG_PIN"), mainApp.dialogIcon);
					}
					return;
				}
				if (AppConfig.userName != null && AppConfig.password != null) {
					endSettingsMode();
				} else {
					AppConfig.loginPurpose = 7;
					hideMenu();
					showLoginPrompt(fieldNone, mainApp.dialogIcon);
				}
				break;
			}
			case 200: {
				if (pictureCount == 0) {
					break;
				}
				setRequest(oneKind);
				
				ItemDetailScreen.this.resumeScreen();
				break;
			}
			case 201: {
				// Description, shipping and summary re-enter the details state with a focus
				// target; with mainPanel cached loadDetails only relays out, so detailPage matters
				// only after a reset.
				detailPage = 1;
				
				loadTarget = fieldNone;
				
				setRequest(idleState);
				
				ItemDetailScreen.this.resumeScreen();
				
				break;
			}
			case 202: {
				detailPage = pageCount;
				
				loadTarget = fieldTwo;
				
				setRequest(idleState);
				
				ItemDetailScreen.this.resumeScreen();
				break;
			}
			case 203: {
				detailPage = 1;
				
				setRequest(idleState);
				
				ItemDetailScreen.this.resumeScreen();
				break;
			}
			/* get all the items from the same seller */
			case 204: {
				mainApp.screenStack.push(screenArgs);
				mainApp.showScreen(83, new Object[] {
						new String(sellerName), new Integer(23)
				});
				
				return;
			}
		}
	}
	
	/**
	 * Builds the bid popup: title row, separator, current bid, and one row holding a currency
	 * label, decimal field and edit icon; inputMode oneKind routes keys to the bid-entry branch of
	 * keyPressed.
	 */
	private void showBidDialog() {
		bidInput = null;
		
		dialogScreen = new PopupScreen(this, BaseScreen.greenColor);
		dialogScreen.setFullWidth(true);
		
		// Panel containing title text
		de.dynetic.gui.Panel titlePanel = new de.dynetic.gui.Panel(2);
		
		// image for the title canvas
		titlePanel.add(mainApp.dialogIcon, 1);
		
		de.dynetic.gui.Item title = new de.dynetic.gui.Label(
				Strings.get("TEXT_PLACE_NEW_BID"), 0, -1, baseFont, dialogScreen.innerWidth
		);
		
		titlePanel.add(title, 1);
		
		titlePanel.setSelectable(false);
		
		dialogScreen.append(titlePanel);
		
		de.dynetic.gui.Item separator = new de.dynetic.gui.Separator(
				1, dialogScreen.innerWidth, 1, 0, BaseScreen.defaultColor, -1
		);
		
		dialogScreen.addItem(separator, 5, 2);
		
		de.dynetic.gui.Label bidLabel = new de.dynetic.gui.Label(
				Strings.get("TEXT_CURRENT_BID") + " " +
				localizeDecimal(currentBid), 0, -1, baseFont, dialogScreen.innerWidth
		);
		bidLabel.setAlignment(2);
		
		dialogScreen.append(bidLabel);
		
		// alertPanel is reused as the amount row here; showAlertDialog replaces it with its
		// minutes row.
		alertPanel = new de.dynetic.gui.Panel(3);
		
		de.dynetic.gui.Label amountLabel = new de.dynetic.gui.Label(
				currency, 0, -1, baseFont, dialogScreen.innerWidth / 4
		);
		amountLabel.setAlignment(3);
		
		// Field width is what remains after the edit icon, the currency label and 5 pixels; e.g.
		// inner width 200, icon 16 and label 40 give 139.
		int fieldWidth = dialogScreen.innerWidth - mainApp.editIcon.getWidth() - amountLabel.getWidth();
		fieldWidth = (fieldWidth - 5);
		
		bidInput = new de.dynetic.gui.InputField (
				AppConfig.fieldMaxLength, 5, fieldWidth, -1
		);
		
		bidInput.setBordered(true);
		bidInput.setTextColor(0x808080);
		bidInput.setBackgroundVisible(true);
		bidInput.setFocusFont(ActionScreen.menuFont);
		bidInput.setFont(baseFont);
		bidInput.setListener(this);
		bidInput.setMaxLength(10);
		bidInput.setDecimal(true);
		// The locale's decimal separator sets the input type; the text goes through
		// normalizeDecimal before parsePrice, which only understands '.'.
		bidInput.setInputType(AppConfig.decimalSeparator());
		
		alertPanel.add(amountLabel, 1);
		alertPanel.add(bidInput, 1);
		alertPanel.add(mainApp.editIcon, 1);
		alertPanel.setFocusIndex(1);
		
		dialogScreen.append(alertPanel);
		
		dialogScreen.focusFirst();
		alertPanel.setFocusIndex(1);
		
		if (AppConfig.offline) {
			hideMenu();
		}
		
		this.leftSoftKey.setLabel(ActionScreen.cmdAccept);
		this.rightSoftKey.setLabel(ActionScreen.cmdClear);
		
		inputMode = oneKind;
		
		int dHeight = dialogScreen.measureHeight();
		dialogScreen.dialogHeight = (dHeight +
				this.softKeyBar.getHeight());
		
		mainApp.show(dialogScreen);
		
		// Prefilled after the popup is shown with the minimum bid, using the same rule as the UP
		// key.
		bidInput.setText(
				localizeDecimal(addPrices(
						currentBid, (bidCount.equals("0") ? "0" : bidIncrement))
				)
		);
		
	}
	
	/**
	 * Adds two decimal strings exactly in cents; e.g. 10.00 and 0.50 give 1000 + 50 = 1050,
	 * formatted as 10.50.
	 */
	private String addPrices(String bid1, String bid2) {
		return formatPrice(parsePrice(bid1) + parsePrice(bid2));
	}
	
	/**
	 * Subtraction in cents; a result at or below zero comes back as 0.00 through formatPrice.
	 */
	private String subtractPrices(String bid1, String bid2) {
		return formatPrice(parsePrice(bid1) - parsePrice(bid2));
	}
	
	/**
	 * Formats a cent amount with two decimals: 5 gives 0.05, 42 gives 0.42, 1050 gives 10.50, and
	 * zero or negative gives 0.00.
	 */
	public static String formatPrice(int newPrice) {
		if (newPrice <= 0) {
			return "0.00";
		}
		
		String buf = String.valueOf(newPrice);
		StringBuffer price = new StringBuffer();
		
		if (newPrice < 10) {
			price.append("0." + "0" + newPrice);
			return price.toString();
		}
		
		if (newPrice < 100) {
			price.append("0." + newPrice);
			return price.toString();
		} else {
			// From 100 up the last two digits become the cents; e.g. 12345 gives 123.45.
			price.append(buf.substring(0, (buf.length() - 2)));
			price.append(".");
			price.append(buf.substring(buf.length() - 2, buf.length()));
		}
		
		return price.toString();
	}
	
	/**
	 * Parses a dotted decimal string into cents, rounding on the third decimal and ignoring
	 * further digits; non-digits throw NumberFormatException, which callers catch.
	 */
	public static int parsePrice(String rawPrice) {
		/* strip leading zeros */
		while (rawPrice.startsWith("0")) {
			// Leading zeros are stripped, so a string of only zeros is 0 and 0.5 is handled as .5
			// below.
			rawPrice = rawPrice.substring(1, rawPrice.length());
			if (rawPrice.length() < 1) {
				return 0;
			}
		}
		
		int location = rawPrice.indexOf(".");
		
		// No dot means whole units, e.g. 7 gives 700; a trailing dot as in 12. gives 1200.
		if (location < 0) {
			return (Integer.parseInt(rawPrice) * 100);
		} else {
			if (location == rawPrice.length() - 1) {
				return (Integer.parseInt(rawPrice.substring(0, (rawPrice.length() - 1))) * 100);
			}
			// A leading dot gets a 0 put back so the integer part parses; .5 becomes 0.5.
			if (location == 0) {
				rawPrice = "0" + rawPrice;
				location = rawPrice.indexOf(".");
			}
			int priceValue = (Integer.parseInt(rawPrice.substring(0, location)) * 100);
			int length = rawPrice.substring(location + 1, rawPrice.length()).length();
			// One decimal counts as tenths (0.5 gives 50), two as cents.
			if (length == 1) {
				priceValue = priceValue + (Integer.parseInt(rawPrice.substring(location + 1, location + 2)) * 10);
			} else if (length == 2) {
				priceValue = priceValue + (Integer.parseInt(rawPrice.substring(location + 1, location + 3)));
			} else {
				// Three or more decimals keep two and round half up on the third; e.g. 12.345
				// gives 1234 plus 1 = 1235, while 12.344 gives 1234.
				priceValue = priceValue + (Integer.parseInt(rawPrice.substring(location + 1, location + 3)));
				int decider = Integer.parseInt("" + rawPrice.charAt(location + 3));
				
				if (decider > 4) {
					priceValue++;
				}
			}
			return priceValue;
		}
	}
	
	/**
	 * Measures each label with its value at the fonts the wide layout uses (price rows use bold
	 * for all three parts), adds 10, and picks the side-by-side layout when that fits
	 * contentWidth, else the stacked one. Example: a widest row of 185 becomes 195, which fits
	 * 200.
	 */
	private void chooseLayout() {
		int width = 0;
		
		width = Math.max(width, (boldFont.stringWidth(Strings.get("TEXT_ITEM_HIGHBIDDER"))
				+ baseFont.stringWidth(highBidder)));
		
		width = Math.max(width, (boldFont.stringWidth(Strings.get("TEXT_ITEM_CURRENTBID"))
				+ boldFont.stringWidth(currentBid) + boldFont.stringWidth(currency)));
		
		width = Math.max(width, (boldFont.stringWidth(Strings.get("TEXT_ITEM_BUYITNOW"))
				+ boldFont.stringWidth(buyItNowPrice) + boldFont.stringWidth(currency)));
		
		width = Math.max(width, (boldFont.stringWidth(Strings.get("TEXT_ITEM_SHIPPING"))
				+ baseFont.stringWidth(shippingCost)));
		
		width = Math.max(width, (boldFont.stringWidth(Strings.get("TEXT_ITEM_SHIPSTO"))
				+ baseFont.stringWidth(shipsTo)));
		
		width = Math.max(width, (boldFont.stringWidth(Strings.get("TEXT_ITEM_SELLER"))
				+ baseFont.stringWidth(sellerName)));
		
		width = Math.max(width, (boldFont.stringWidth(Strings.get("TEXT_ITEM_FEEDBACK"))
				+ baseFont.stringWidth(sellerFeedback)));
		
		width = Math.max(width, (boldFont.stringWidth(Strings.get("TEXT_ITEM_BIDCOUNT"))
				+ baseFont.stringWidth(bidCount)));
		
		width = Math.max(width, (boldFont.stringWidth(Strings.get("TEXT_ITEM_ITEMID"))
				+ baseFont.stringWidth(itemId)));
		
		width = width + 10;
		
		if (width <= this.contentWidth) {
			buildWideLayout();
		} else {
			buildNarrowLayout();
		}
	}
	
	/**
	 * Build the layout with labels and values side by side, used when they fit the screen width.
	 */
	private void buildWideLayout() {
		/* reuse existing menu */
		if (mainPanel != null) {
			// refreshLayout removes every ScrollPanel before calling this, so the cached panel is
			// added back as is.
			addItem(mainPanel, itemSpacing, 5);
			return;
		}
		
		mainPanel = new ScrollPanel (
				contentWidth, -1, 16777215
		);
		mainPanel.setScrollbarVisible(false);
		
		/* a divider line */
		de.dynetic.gui.Separator divider = new de.dynetic.gui.Separator(
				1, 
				getWidth(), 1, 0,
				BaseScreen.defaultColor, -1
		);
		
		// One Panel per row; the last constructor argument matches how many cells the row
		// receives, 1 for title and divider rows and 2 for label and value rows.
		de.dynetic.gui.Panel leftPanel1 = new de.dynetic.gui.Panel(
				contentWidth, -1, -1, 1
		);
		
		de.dynetic.gui.Panel leftPanel2 = new de.dynetic.gui.Panel(
				contentWidth, -1, -1, 1
		);
		
		de.dynetic.gui.Panel leftPanel3 = new de.dynetic.gui.Panel(
				contentWidth, -1, -1, 2
		);
		
		de.dynetic.gui.Panel leftPanel4 = new de.dynetic.gui.Panel(
				contentWidth, -1, -1, 2
		);
		
		de.dynetic.gui.Panel leftPanel5 = new de.dynetic.gui.Panel(
				contentWidth, -1, -1, 2
		);
		
		de.dynetic.gui.Panel leftPanel6 = new de.dynetic.gui.Panel(
				contentWidth, -1, -1, 2
		);
		
		de.dynetic.gui.Panel leftPanel7 = new de.dynetic.gui.Panel(
				contentWidth, -1, -1, 2
		);
		
		de.dynetic.gui.Panel leftPanel8 = new de.dynetic.gui.Panel(
				contentWidth, -1, -1, 2
		);
		
		de.dynetic.gui.Panel leftPanel9 = new de.dynetic.gui.Panel(
				contentWidth, -1, -1, 2
		);
		
		de.dynetic.gui.Panel leftPanel10 = new de.dynetic.gui.Panel(
				contentWidth, -1, -1, 2
		);
		
		de.dynetic.gui.Panel leftPanel11 = new de.dynetic.gui.Panel(
				contentWidth, -1, -1, 2
		);
		
		int titleWidth = 0;
		
		titleWidth = Math.max(titleWidth, boldFont.stringWidth(Strings.get("TEXT_ITEM_HIGHBIDDER")));
		titleWidth = Math.max(titleWidth, boldFont.stringWidth(Strings.get("TEXT_ITEM_CURRENTBID")));
		titleWidth = Math.max(titleWidth, boldFont.stringWidth(Strings.get("TEXT_ITEM_BUYITNOW")));
		titleWidth = Math.max(titleWidth, boldFont.stringWidth(Strings.get("TEXT_ITEM_SHIPPING")));
		titleWidth = Math.max(titleWidth, boldFont.stringWidth(Strings.get("TEXT_ITEM_SHIPSTO")));
		titleWidth = Math.max(titleWidth, boldFont.stringWidth(Strings.get("TEXT_ITEM_SELLER")));
		titleWidth = Math.max(titleWidth, boldFont.stringWidth(Strings.get("TEXT_ITEM_FEEDBACK")));
		titleWidth = Math.max(titleWidth, boldFont.stringWidth(Strings.get("TEXT_ITEM_BIDCOUNT")));
		titleWidth = Math.max(titleWidth, boldFont.stringWidth(Strings.get("TEXT_ITEM_ITEMID")));
		
		// Label column width is the widest label plus 5; value labels get contentWidth minus that.
		titleWidth = titleWidth + 5;
		
		de.dynetic.gui.Item titleHighBidder = new de.dynetic.gui.Label(
				Strings.get("TEXT_ITEM_HIGHBIDDER"), 0, -1, boldFont, titleWidth
		);
		de.dynetic.gui.Item titleCurrentBid = new de.dynetic.gui.Label(
				Strings.get("TEXT_ITEM_CURRENTBID"), 0, -1, boldFont, titleWidth
		);
		de.dynetic.gui.Item titleBuyItNow = new de.dynetic.gui.Label(
				Strings.get("TEXT_ITEM_BUYITNOW"), 0, -1, boldFont, titleWidth
		);
		de.dynetic.gui.Item titleShipping = new de.dynetic.gui.Label(
				Strings.get("TEXT_ITEM_SHIPPING"), 0, -1, boldFont, titleWidth
		);
		de.dynetic.gui.Item titleShipsTo = new de.dynetic.gui.Label(
				Strings.get("TEXT_ITEM_SHIPSTO"), 0, -1, boldFont, titleWidth
		);
		de.dynetic.gui.Item titleSeller = new de.dynetic.gui.Label(
				Strings.get("TEXT_ITEM_SELLER"), 0, -1, boldFont, titleWidth
		);
		de.dynetic.gui.Item titleFeedback = new de.dynetic.gui.Label(
				Strings.get("TEXT_ITEM_FEEDBACK"), 0, -1, boldFont, titleWidth
		);
		de.dynetic.gui.Item titleBidCount = new de.dynetic.gui.Label(
				Strings.get("TEXT_ITEM_BIDCOUNT"), 0, -1, boldFont, titleWidth
		);
		de.dynetic.gui.Item titleItemId = new de.dynetic.gui.Label(
				Strings.get("TEXT_ITEM_ITEMID"), 0, -1, boldFont, titleWidth
		);
		
		titleHighBidder.setEmphasized(true);
		titleCurrentBid.setEmphasized(true);
		titleBuyItNow.setEmphasized(true);
		titleShipping.setEmphasized(true);
		titleShipsTo.setEmphasized(true);
		titleSeller.setEmphasized(true);
		titleFeedback.setEmphasized(true);
		titleBidCount.setEmphasized(true);
		titleItemId.setEmphasized(true);
		
		// Nested in the feedback row so the icon and feedback text share the value column; the
		// text width leaves room for the icon.
		de.dynetic.gui.Panel leftPanel12 = new de.dynetic.gui.Panel(
				contentWidth - titleWidth, -1, -1, 2
		);
		
		de.dynetic.gui.Label itemIdLabel = new de.dynetic.gui.Label(
				itemId, 0x808080, -1, baseFont, contentWidth - titleWidth
		);
		
		de.dynetic.gui.Label highBidderLabel = new de.dynetic.gui.Label(
				highBidder, 0x808080, -1, baseFont, contentWidth - titleWidth
		);
		
		de.dynetic.gui.Label currentBidLabel = new de.dynetic.gui.Label(
				(currency + " " + localizeDecimal(currentBid)), 0, 16777215,
				baseFont, contentWidth - titleWidth
		);
		
		de.dynetic.gui.Label buyItNowLabel = new de.dynetic.gui.Label(
				(currency + " " + localizeDecimal(buyItNowPrice)), 0, 16777215, 
				boldFont, contentWidth - titleWidth
		);
		
		de.dynetic.gui.Label shippingCostLabel = new de.dynetic.gui.Label(
				(currency + " " + localizeDecimal(shippingCost)), greenColor, 16777215,
				baseFont, contentWidth - titleWidth
		);
		
		de.dynetic.gui.Label shipToLocsLabel = new de.dynetic.gui.Label(
				shipsTo, 0x808080, 16777215, baseFont, contentWidth - titleWidth
		);
		
		de.dynetic.gui.Label sellerNameLabel = new de.dynetic.gui.Label(
				sellerName, 0x808080, 16777215, baseFont, contentWidth - titleWidth
		);
		
		de.dynetic.gui.Label sellerFeedbackLabel = new de.dynetic.gui.Label(
				sellerFeedback, 0x808080, -1, baseFont, leftPanel12.getWidth() - 
				mainApp.iconRight.getWidth()
		);
	
		de.dynetic.gui.Label bidCountLabel = new de.dynetic.gui.Label(
				bidCount, 0x808080, 16777215, baseFont, contentWidth - titleWidth
		);
		
		de.dynetic.gui.Label productTitle = new de.dynetic.gui.Label(
				itemTitle, 0, 16777215, boldFont, contentWidth
		);
		
		leftPanel1.addCell(productTitle, fieldOne, fieldOne);
		
		leftPanel12.add(mainApp.iconRight, fieldOne);
		leftPanel12.add(sellerFeedbackLabel, fieldOne);
		
		leftPanel7.addCell(titleHighBidder, fieldOne, fieldOne);
		leftPanel7.add(highBidderLabel, fieldOne);
		
		leftPanel5.addCell(titleCurrentBid, fieldOne, fieldOne);
		leftPanel5.add(currentBidLabel, fieldOne);
		
		leftPanel4.addCell(titleBuyItNow, fieldOne, fieldOne);
		leftPanel4.add(buyItNowLabel, fieldOne);
		
		leftPanel8.addCell(titleShipping, fieldOne, fieldOne);
		leftPanel8.add(shippingCostLabel, fieldOne);
		
		leftPanel9.addCell(titleShipsTo, fieldOne, fieldOne);
		leftPanel9.add(shipToLocsLabel, fieldOne);
		
		leftPanel10.addCell(titleSeller, fieldOne, fieldOne);
		leftPanel10.add(sellerNameLabel, fieldOne);
		
		leftPanel11.addCell(titleFeedback, fieldOne, fieldOne);
		leftPanel11.add(leftPanel12, fieldOne);
		
		leftPanel6.addCell(titleBidCount, fieldOne, fieldOne);
		leftPanel6.add(bidCountLabel, fieldOne);
		
		leftPanel3.addCell(titleItemId, fieldOne, fieldOne);
		leftPanel3.add(itemIdLabel, fieldOne);
		
		leftPanel2.add(divider, fieldOne);
		
		// Row order: title, divider, item id, then buy-now if offered; when bidding, current bid,
		// a reserve notice when reserveState is 0, bid count and, unless it is -, the high bidder;
		// then shipping unless -, seller, feedback and ships-to.
		mainPanel.add(leftPanel1);
		mainPanel.add(leftPanel2);
		
		mainPanel.add(leftPanel3);
		
		if (hasBuyItNow) {
			mainPanel.add(leftPanel4);
		}
		if (hasBidding) {
			mainPanel.add(leftPanel5);
			if (reserveState == 0) {
				de.dynetic.gui.Panel reservePanel = new de.dynetic.gui.Panel (
						contentWidth, -1, -1, 1
				);
				
				reservePanel.add( new de.dynetic.gui.Label(
						Strings.get("TEXT_RESERVE_PRICE_NOT_MET"), 0, 16777215, baseFont, contentWidth - titleWidth
				), 3);
				
				mainPanel.add(reservePanel);
			}
			mainPanel.add(leftPanel6);
			if (!highBidder.equals("-")) {
				mainPanel.add(leftPanel7);
			}
		}
		
		if (!shippingCost.equals("-")) {
			mainPanel.add(leftPanel8);
		}
		
		mainPanel.add(leftPanel10);
		mainPanel.add(leftPanel11);
		mainPanel.add(leftPanel9);
		
		addItem(mainPanel, itemSpacing, 5);
	}
	
	/**
	 * Build the layout with values below their labels, used on narrow screens.
	 */
	private void buildNarrowLayout() {
		// Same content and row order as the wide layout, but each field takes a shaded label row
		// followed by its own value row, so values can use the full width.
		if (mainPanel != null) {
			addItem(mainPanel, itemSpacing, 5);
			return;
		}
		
		mainPanel = new ScrollPanel (
				contentWidth, -1, 16777215
		);
		mainPanel.setScrollbarVisible(false);
		
		de.dynetic.gui.Separator divider = new de.dynetic.gui.Separator(
				1, 
				getWidth(), 1, 0,
				BaseScreen.defaultColor, -1
		);
		
		de.dynetic.gui.Panel leftPanel1 = new de.dynetic.gui.Panel(
				contentWidth, -1, -1, 1
		);
		
		de.dynetic.gui.Panel leftPanel2 = new de.dynetic.gui.Panel(
				contentWidth, -1, -1, 1
		);
		
		de.dynetic.gui.Panel leftPanel3 = new de.dynetic.gui.Panel(
				contentWidth, -1, 15658734,
				1
		);
		
		de.dynetic.gui.Panel leftPanel4 = new de.dynetic.gui.Panel(
				contentWidth, -1, 15658734,
				1
		);
		
		de.dynetic.gui.Panel leftPanel5 = new de.dynetic.gui.Panel(
				contentWidth, -1, 15658734,
				1
		);
		
		de.dynetic.gui.Panel leftPanel6 = new de.dynetic.gui.Panel(
				contentWidth, -1, 15658734,
				1
		);
		
		de.dynetic.gui.Panel leftPanel7 = new de.dynetic.gui.Panel(
				contentWidth, -1, 15658734,
				1
		);
		
		de.dynetic.gui.Panel leftPanel8 = new de.dynetic.gui.Panel(
				contentWidth, -1, 15658734, 
				1
		);
		
		de.dynetic.gui.Panel leftPanel9 = new de.dynetic.gui.Panel(
				contentWidth, -1, 15658734, 
				1
		);
		
		de.dynetic.gui.Panel leftPanel10 = new de.dynetic.gui.Panel(
				contentWidth, -1, 15658734,
				1
		);
		
		de.dynetic.gui.Panel leftPanel11 = new de.dynetic.gui.Panel(
				contentWidth, -1, 15658734,
				1
		);
		
		de.dynetic.gui.Panel leftPanel12 = new de.dynetic.gui.Panel(
				contentWidth, -1, -1, 1
		);
		
		de.dynetic.gui.Panel leftPanel13 = new de.dynetic.gui.Panel(
				contentWidth, -1, -1, 1
		);
		
		de.dynetic.gui.Panel leftPanel14 = new de.dynetic.gui.Panel(
				contentWidth, -1, -1, 1
		);
		
		de.dynetic.gui.Panel leftPanel15 = new de.dynetic.gui.Panel(
				contentWidth, -1, -1, 1
		);
		
		de.dynetic.gui.Panel leftPanel16 = new de.dynetic.gui.Panel(
				contentWidth, -1, -1, 1
		);
		
		de.dynetic.gui.Panel leftPanel17 = new de.dynetic.gui.Panel(
				contentWidth, -1, -1, 1
		);
		
		de.dynetic.gui.Panel leftPanel18 = new de.dynetic.gui.Panel(
				contentWidth, -1, -1, 1
		);
		
		de.dynetic.gui.Panel leftPanel19 = new de.dynetic.gui.Panel(
				contentWidth, -1, -1, 1
		);
		
		de.dynetic.gui.Panel leftPanel20 = new de.dynetic.gui.Panel(
				contentWidth, -1, -1, 1
		);
		
		de.dynetic.gui.Label titleHighBidder = new de.dynetic.gui.Label (
				Strings.get("TEXT_ITEM_HIGHBIDDER"), 0, -1, boldFont, contentWidth
		);
		de.dynetic.gui.Label titleCurrentBid = new de.dynetic.gui.Label (
				Strings.get("TEXT_ITEM_CURRENTBID"), 0, -1, boldFont, contentWidth
		);
		de.dynetic.gui.Label titleBuyItNow = new de.dynetic.gui.Label (
				Strings.get("TEXT_ITEM_BUYITNOW"), 0, -1, boldFont, contentWidth
		);
		de.dynetic.gui.Label titleShipping = new de.dynetic.gui.Label (
				Strings.get("TEXT_ITEM_SHIPPING"), 0, -1, boldFont, contentWidth
		);
		de.dynetic.gui.Label titleShipsTo = new de.dynetic.gui.Label (
				Strings.get("TEXT_ITEM_SHIPSTO"), 0, -1, boldFont, contentWidth
		);
		de.dynetic.gui.Label titleSeller = new de.dynetic.gui.Label (
				Strings.get("TEXT_ITEM_SELLER"), 0, -1, boldFont, contentWidth
		);
		de.dynetic.gui.Label titleFeedback = new de.dynetic.gui.Label (
				Strings.get("TEXT_ITEM_FEEDBACK"), 0, -1, boldFont, contentWidth
		);
		de.dynetic.gui.Label titleBidCount = new de.dynetic.gui.Label (
				Strings.get("TEXT_ITEM_BIDCOUNT"), 0, -1, boldFont, contentWidth
		);
		de.dynetic.gui.Label titleItemId = new de.dynetic.gui.Label (
				Strings.get("TEXT_ITEM_ITEMID"), 0, -1, boldFont, contentWidth
		);
		
		// Holds the icon and the feedback text side by side inside the feedback value row.
		de.dynetic.gui.Panel feedbackPanel = new de.dynetic.gui.Panel(
				contentWidth, -1, -1, 
				2
		);
		
		de.dynetic.gui.Label itemIdLabel = new de.dynetic.gui.Label (
				itemId, 0x808080, -1, baseFont, contentWidth
		);
		
		de.dynetic.gui.Label highBidderLabel = new de.dynetic.gui.Label (
				highBidder, 0x808080, -1, baseFont, contentWidth
		);
		
		de.dynetic.gui.Label currentBidLabel = new de.dynetic.gui.Label (
				(currency + " " + localizeDecimal(currentBid)), 0, -1,
				baseFont, contentWidth
		);
		de.dynetic.gui.Label buyItNowLabel = new de.dynetic.gui.Label (
				(currency + " " + localizeDecimal(buyItNowPrice)), 0x99ff, -1,
				boldFont, contentWidth
		);
		de.dynetic.gui.Label shippingCostLabel = new de.dynetic.gui.Label (
				(currency + " " + localizeDecimal(shippingCost)), greenColor, -1,
				baseFont, contentWidth
		);
		de.dynetic.gui.Label shipToLocsLabel = new de.dynetic.gui.Label (
				shipsTo, 0x808080, -1, baseFont, contentWidth
		);
		de.dynetic.gui.Label sellerNameLabel = new de.dynetic.gui.Label (
				sellerName, 0x808080, -1, baseFont, contentWidth
		);
		de.dynetic.gui.Label sellerFeedbackLabel = new de.dynetic.gui.Label (
				sellerFeedback, 0x808080, -1, baseFont, feedbackPanel.getWidth() - 
				mainApp.iconRight.getWidth()
		);
	
		de.dynetic.gui.Label bidCountLabel = new de.dynetic.gui.Label (
				bidCount, 0x808080, -1, baseFont, contentWidth
		);
		
		de.dynetic.gui.Label productTitle = new de.dynetic.gui.Label (
				itemTitle, 0, -1, boldFont, contentWidth
		);
		
		feedbackPanel.add(mainApp.iconRight, fieldOne);
		feedbackPanel.add(sellerFeedbackLabel, 3);
		
		leftPanel7.addCell(titleHighBidder, fieldOne, fieldOne);
		leftPanel16.add(highBidderLabel, 3);
		
		leftPanel5.addCell(titleCurrentBid, fieldOne, fieldOne);
		leftPanel14.add(currentBidLabel, 3);
		
		leftPanel4.addCell(titleBuyItNow, fieldOne, fieldOne);
		leftPanel13.add(buyItNowLabel, fieldOne);
		
		leftPanel8.addCell(titleShipping, fieldOne, fieldOne);
		leftPanel17.add(shippingCostLabel, 3);
		
		leftPanel9.addCell(titleShipsTo, fieldOne, fieldOne);
		leftPanel18.add(shipToLocsLabel, 3);
		
		leftPanel10.addCell(titleSeller, fieldOne, fieldOne);
		leftPanel19.add(sellerNameLabel, 3);
		
		leftPanel11.addCell(titleFeedback, fieldOne, fieldOne);
		leftPanel20.add(feedbackPanel, 3);
		
		leftPanel1.addCell(productTitle, fieldOne, fieldOne);
		
		leftPanel6.addCell(titleBidCount, fieldOne, fieldOne);
		leftPanel15.add(bidCountLabel, 3);
		
		leftPanel3.addCell(titleItemId, fieldOne, fieldOne);
		leftPanel12.add(itemIdLabel, 3);
		
		leftPanel2.add(divider, fieldOne);
		
		mainPanel.add(leftPanel1);
		mainPanel.add(leftPanel2);
		mainPanel.add(leftPanel3);
		mainPanel.add(leftPanel12);
		
		if (hasBuyItNow) {
			mainPanel.add(leftPanel4);
			mainPanel.add(leftPanel13);
		}
		if (hasBidding) {
			mainPanel.add(leftPanel5);
			mainPanel.add(leftPanel14);
			
			if (reserveState == 0) {
				de.dynetic.gui.Panel reservePanel = new de.dynetic.gui.Panel (
						contentWidth, -1, -1, 1
				);
				
				// The reserve notice takes the background of the current-bid value row.
				reservePanel.setBackground(leftPanel14.getBackground());
				
				reservePanel.add(new de.dynetic.gui.Label (
						Strings.get("TEXT_RESERVE_PRICE_NOT_MET"), 12976128, 16777215,
						baseFont, contentWidth
				), fieldOne);
				
				mainPanel.add(reservePanel);
			}
			
			mainPanel.add(leftPanel6);
			mainPanel.add(leftPanel15);
			if (!highBidder.equals("-")) {
				mainPanel.add(leftPanel7);
				mainPanel.add(leftPanel16);
			}
		}
		
		if (!shippingCost.equals("-")) {
			mainPanel.add(leftPanel8);
			mainPanel.add(leftPanel17);
		}
	
		mainPanel.add(leftPanel10);
		mainPanel.add(leftPanel19);
		mainPanel.add(leftPanel11);
		mainPanel.add(leftPanel20);
		mainPanel.add(leftPanel9);
		mainPanel.add(leftPanel18);
		
		addItem(mainPanel, itemSpacing, 5);
	}
	
	/**
	 * Build the description text menu.
	 */
	private void buildDescription() {
		// Built only once; loadContent's finally clears description afterwards, so the cached
		// panel is what keeps the text.
		if (descriptionPanel != null) {
			addItem(descriptionPanel, itemSpacing, 5);
			return;
		}
		
		descriptionPanel = new ScrollPanel (
				contentWidth, -1, 16777215
		);
		descriptionPanel.setScrollbarVisible(false);
		
		de.dynetic.gui.Panel textPanel = new de.dynetic.gui.Panel (
				getWidth(), -1, -1, 1
		);
		
		// This local Panel shadows the field of the same name, which is why the ScrollPanel is
		// reached as this.descriptionPanel below.
		de.dynetic.gui.Panel descriptionPanel = new de.dynetic.gui.Panel (
				getWidth(), -1, -1, 1
		);
		
		de.dynetic.gui.Label titleDescription = new de.dynetic.gui.Label (
				Strings.get("TEXT_ITEM_DESCRIPTION"), 16777215, 0x808080, baseFont,
				contentWidth
		);
		
		descriptionText = new de.dynetic.gui.Label (
				description, 0, 16777215, baseFont, contentWidth
		);
		
		textPanel.add(titleDescription, fieldOne);
		
		descriptionPanel.add(descriptionText, fieldOne);
		descriptionText = null;
		
		this.descriptionPanel.add(textPanel);
		
		this.descriptionPanel.add(descriptionPanel);
		addItem(this.descriptionPanel, itemSpacing, 5);
	}
	
	/**
	 * Build the menu showing shipping details.
	 */
	private void buildShipping() {
		// Built once and reused like the description panel; rows are header, insurance line,
		// payment header and payment list.
		if (shippingPanel != null) {
			addItem(shippingPanel, itemSpacing, 5);
			return;
		}
	
		shippingPanel = new ScrollPanel (
				contentWidth, -1, 16777215
		);
		shippingPanel.setScrollbarVisible(false);
		
		de.dynetic.gui.Panel handlingPanel = new de.dynetic.gui.Panel (
				getWidth(), -1, -1, 1
		);
		
		de.dynetic.gui.Panel paymentPanel = new de.dynetic.gui.Panel (
				getWidth(), -1, -1, 1
		);
		
		de.dynetic.gui.Panel insurancePanel = new de.dynetic.gui.Panel (
				getWidth(), -1, -1, 1
		);
		
		de.dynetic.gui.Panel paymentList = new de.dynetic.gui.Panel (
				getWidth(), -1, -1, 1
		);
		
		de.dynetic.gui.Label titleHandling = new de.dynetic.gui.Label (
				Strings.get("TEXT_ITEM_SHIPANDHANDLING"), 16777215, 0x808080,
				baseFont, contentWidth
		);
		
		de.dynetic.gui.Label titlePayment = new de.dynetic.gui.Label (
				Strings.get("TEXT_ITEM_PAYMENT"), 16777215, 0x808080,
				baseFont, contentWidth
		);
		
		// Joins insurance cost, the localized insurance text and the insurance amount as received,
		// without price formatting.
		de.dynetic.gui.Label insuranceTextLabel = new de.dynetic.gui.Label (
				(insuranceCost + " " + Strings.get("TEXT_INSURANCE") +
				insuranceAmount), 0, 16777215, baseFont, contentWidth
		);
		
		de.dynetic.gui.Label payList = new de.dynetic.gui.Label (
				paymentMethods, 0, 16777215, baseFont, contentWidth
		);
		
		handlingPanel.add(titleHandling, fieldOne);
		titleHandling = null;
		
		insurancePanel.add(insuranceTextLabel, fieldOne);
		insuranceTextLabel = null;
		
		paymentPanel.add(titlePayment, fieldOne);
		titlePayment = null;
		
		paymentList.add(payList, fieldOne);
		payList = null;
		
		shippingPanel.add(handlingPanel);
		handlingPanel = null;
		
		shippingPanel.add(insurancePanel);
		insurancePanel = null;
		
		shippingPanel.add(paymentPanel);
		paymentPanel = null;
		
		shippingPanel.add(paymentList);
		paymentList = null;
		
		addItem(shippingPanel, itemSpacing, 5);
	}
	
	/**
	 * Build the menu showing pictures of the item.
	 */
	private void buildPictures() {
		// Rebuilt on every call from the loaded block; nothing is added while pictures is null.
		if (pictures == null) {
			return;
		}
		
		picturePanel = null;
		
		picturePanel = new ScrollPanel (
				contentWidth, -1, 16777215
		);
		picturePanel.setScrollbarVisible(false);
		
		de.dynetic.gui.Panel textPanel = new de.dynetic.gui.Panel (
				getWidth(), -1, -1, 1
		);
		
		de.dynetic.gui.Item picTitle = new de.dynetic.gui.Label (
				Strings.get("TEXT_ITEM_PICTURES"), 16777215, 0x808080, baseFont,
				contentWidth
		);
		
		picTitle.setId(400);
		
		textPanel.add(picTitle, fieldOne);
		
		picTitle = null;
		
		picturePanel.add(textPanel);
		textPanel = null;
		
		mainApp.arrowLeft.setVisible(true);
		mainApp.arrowRight.setVisible(true);
		
		int iH = 100;
		int smallWidth = 0;
		
		// With one picture the counter takes the full width, otherwise the width less two arrow
		// icons.
		if (pictureCount == 1) {
			smallWidth = contentWidth;
		} else {
			smallWidth = contentWidth - (mainApp.arrowLeft.getWidth()) * 2;
		}
		// tempIndex is the overall picture index; mainApp.arrowLeft sits at the right end of the
		// row and arrowRight at the left end, and pointerReleased turns taps at those ends into
		// RIGHT and LEFT, so the first picture shows only the right-end icon and the last only the
		// left-end one.
		int tempIndex = (picIndex + picOffset);
		
		de.dynetic.gui.Label counterLabel = new de.dynetic.gui.Label (
				(Strings.get("TEXT_PICTURE") + " " + (picIndex + 1 + picOffset) + "/" + pictureCount),
				0, 16777215, baseFont, smallWidth
		);
		
		counterLabel.setAlignment(2);
		
		pictureNav = null;
		
		if (pictureCount > 1) {
			if (tempIndex == 0) {
				counterLabel.setWidth(contentWidth - (mainApp.arrowLeft.getWidth()));
				
				counterLabel.setAlignment(2);
				
				pictureNav = new de.dynetic.gui.Panel(
						contentWidth, -1, -1, 2
				);
				
				pictureNav.add(counterLabel, fieldOne);
				
				pictureNav.add(mainApp.arrowLeft, fieldOne);
			} else if (tempIndex == pictureCount - 1) {
				pictureNav = new de.dynetic.gui.Panel(
						contentWidth, -1, -1, 2
				);
				
				pictureNav.add(mainApp.arrowRight, fieldOne);
				pictureNav.add(counterLabel, fieldOne);
			} else {
				pictureNav = new de.dynetic.gui.Panel(
						contentWidth, -1, -1, 3
				);
				
				pictureNav.add(mainApp.arrowRight, fieldOne);
				pictureNav.add(counterLabel, fieldOne);
				pictureNav.add(mainApp.arrowLeft, fieldOne);
			}
			
		} else {
			pictureNav = new de.dynetic.gui.Panel(
					contentWidth, -1, -1, 1
			);
			
			pictureNav.add(counterLabel, fieldOne);
		}
		
		this.picturePanel.add(pictureNav);
		
		de.dynetic.gui.Panel picturePanel = new de.dynetic.gui.Panel (
				contentWidth, -1, -1, 1
		);
		
		// Only the current picture is scaled to the content width and shown.
		pictures[picIndex].scaleToWidth(contentWidth);
		pictures[picIndex].setAlignment(2);
		
		picturePanel.add(pictures[picIndex], 2);
		
		this.picturePanel.add(picturePanel);
		
		this.picturePanel.setHeight(this.picturePanel.getHeight() + 5);
		
		addItem(this.picturePanel, itemSpacing, 5);
		focus(this.picturePanel);
	}
	
	/**
	 * Removes the bars and every ScrollPanel (removeSameType matches by the type of the throwaway
	 * ScrollPanel passed in), then re-adds summary, description and shipping, and either the
	 * bottom bar while pictures are not loaded or the picture panel.
	 */
	private void refreshLayout() {
		if (bottomBar != null) {
			removeItem(bottomBar);
			bottomBar = null;
		}
		
		if (topBar != null) {
			removeItem(topBar);
			topBar = null;
		}
		
		removeSameType(new ScrollPanel (0, 0, 0));
		
		setSelected(null);
		
		focusFirst();
		
		chooseLayout();
		
		buildDescription();  
		
		buildShipping();
		
		if (pictureCount > 0) {
			if (pictures == null) {
				showBottomBar();
			} else {
				buildPictures();
			}
		}
		
		// Layout is skipped while cancelling.
		if (!closing) layoutItems();
	}

	/**
	 * Show a dialog to set up alerts for an item.
	 * 
	 * @param longMessage the prompt title text.
	 * @param isOutbid outbid notifications on/off
	 * @param isEOA end of auction notifications on/off
	 * @param thirdOption two options or three option layout
	 * @param type selects the soft key labels
	 */
	private void showAlertDialog(
			String longMessage, boolean isOutbid,
			boolean isEOA, boolean thirdOption,
			int type
	) {
		bidInput = null;
		
		dialogScreen = new PopupScreen(this, BaseScreen.greenColor);
		
		// Panel containing title text
		de.dynetic.gui.Panel titlePanel = new de.dynetic.gui.Panel(
				2
		);
		
		// image for the title canvas
		titlePanel.add(mainApp.okIcon, 1);
		
		de.dynetic.gui.Item title = new de.dynetic.gui.Label(
				longMessage, 0, -1, baseFont, dialogScreen.innerWidth - 
				mainApp.okIcon.getWidth() - 5
		);
		
		titlePanel.add(title, 1);
		
		titlePanel.setSelectable(false);
		
		dialogScreen.append(titlePanel);
		
		de.dynetic.gui.Item separator = new de.dynetic.gui.Separator (
				1, dialogScreen.innerWidth, 1, 0, BaseScreen.defaultColor, -1
		);
		
		dialogScreen.addItem(separator, 5, 2);
		
		// All three checkboxes are created even when not added, because keyPressed reads all three
		// when the dialog is confirmed.
		outbidAlert = new de.dynetic.gui.CheckBox (
				Strings.get("TEXT_ALERT_OUTBID"), 0, -1, menuFont,
				baseFont, contentWidth
		);
		
		eoaAlert = new de.dynetic.gui.CheckBox (
				Strings.get("TEXT_ALERT_EOA"), 0, -1, menuFont,
				baseFont, contentWidth
		);
		
		beoaAlert = new de.dynetic.gui.CheckBox (
				Strings.get("TEXT_ALERT_BEOA"), 0, -1, menuFont,
				baseFont, contentWidth
		);
		
		// Id 222 is what handleCommand checks to show or hide the minutes row.
		beoaAlert.setId(222);
		
		outbidAlert.setCommandListener(this);
		eoaAlert.setCommandListener(this);
		beoaAlert.setCommandListener(this);
		
		String beoaHelp = Strings.get("TEXT_ALERTS_MINUTES");
		
		de.dynetic.gui.Item firstHelp = new de.dynetic.gui.Label (
				beoaHelp, 0, -1, baseFont,
				baseFont.stringWidth(beoaHelp) + 10
		);
		
		// Minutes field of at most 5 characters, sized to what the help text and 20 pixels leave.
		bidInput = new de.dynetic.gui.InputField (
				AppConfig.fieldMaxLength, 5, dialogScreen.innerWidth - 
				firstHelp.getWidth() - 20, -1
		);
		
		bidInput.setBordered(true);
		bidInput.setTextColor(0x808080);
		bidInput.setBackgroundVisible(true);
		
		bidInput.setFocusFont(menuFont);
		
		bidInput.setFont(baseFont);
		
		bidInput.setListener(this);
		bidInput.setMaxLength(5);
		
		// A stored alert prefills the boxes and, for a before-end booking, the minute limit.
		if (hasAlert && alertRecord != null) {
			outbidAlert.setChecked(alertRecord.getOutbid() == 1);
			eoaAlert.setChecked(alertRecord.getEndOfAuction() == 1);
			beoaAlert.setChecked(alertRecord.getBeforeEnd() == 1);
			if (alertRecord.getBeforeEnd() == 1) {
				bidInput.setText(String.valueOf(alertRecord.getBeforeEndLimit()));
			}
		}
		
		if (isOutbid) {
			dialogScreen.addItem(outbidAlert, 5, 0);
		}
		if (isEOA) {
			dialogScreen.addItem(eoaAlert, 5, 0);
		}
		
		if (timeLeftMinutes >= 5) {
			if (thirdOption) {
				dialogScreen.addItem(beoaAlert, 5, 0);
			}
		}
		
		alertPanel = new de.dynetic.gui.Panel (
				dialogScreen.innerWidth, -1, -1, 3
		);
		
		de.dynetic.gui.Item titleSpacer = new de.dynetic.gui.Label (
				"", 0, -1, baseFont, 1
		);
		
		alertPanel.add(titleSpacer, fieldOne);
		titleSpacer = null;
		
		alertPanel.add(bidInput, fieldOne);
		
		alertPanel.add(firstHelp, fieldOne);
		firstHelp = null;
		
		pinLabel = new de.dynetic.gui.Label (
				"", 12976128, -1, baseFont, contentWidth
		);
		
		pinLabel.setAlignment(2);
		pinLabel.setSelectable(false);

		// The minutes row and warning label start visible only when a stored before-end booking is
		// shown; otherwise handleCommand adds them when the box is ticked.
		if (hasAlert && alertRecord != null) {
			if (thirdOption) {
				if (beoaAlert.isChecked()) {
					dialogScreen.addItem(alertPanel, 5, 0);
					dialogScreen.addItem(pinLabel, 5, 0);
				}
			}
		}
		
		int dHeight = dialogScreen.measureHeight();
		dialogScreen.dialogHeight = (dHeight + 2);
		
		// type 0 gives Add and Cancel, 1 Change and Cancel, 2 Yes and No, 3 an empty left key and
		// OK.
		switch (type) {
			case 0: {
				this.leftSoftKey.setLabel(ActionScreen.cmdAddAlert);
				this.rightSoftKey.setLabel(ActionScreen.cmdCancel);
				break;
			}
			case 1: {
				this.leftSoftKey.setLabel(ActionScreen.cmdChange);
				this.rightSoftKey.setLabel(ActionScreen.cmdCancel);
				break;
			}
			case 2: {
				this.leftSoftKey.setLabel(ActionScreen.cmdYes);
				this.rightSoftKey.setLabel(ActionScreen.cmdNo);
				break;
			}
			case 3: {
				this.leftSoftKey.setLabel("");
				this.rightSoftKey.setLabel(ActionScreen.cmdOk);
				break;
			}
		}
		
		// alertState routes confirm and back to the alert branch of keyPressed.
		inputMode = alertState;
		
		mainApp.show(dialogScreen);
	}
	
	/**
	 * Keeps the soft keys in step with the field: the right key reads Clear while there is text
	 * before the caret and Cancel otherwise, and hasInput mirrors that for the alert dialog's back
	 * key.
	 */
	public void onFieldChanged(de.dynetic.gui.InputField sourceField) {
		if (settingsMode || pinEntryMode) {
			super.onFieldChanged(sourceField);
			return;
		}
		
		if (sourceField == null) return;
		
		if ( (sourceField.getText().length() > 0) && (sourceField.getCaretPosition() > 0) ) {
			this.rightSoftKey.setLabel(ActionScreen.cmdClear);
			hasInput = true;
		} else {
			this.rightSoftKey.setLabel(ActionScreen.cmdCancel);
			hasInput = false;
		}
		
		// The alert dialog keeps its Add or Change label; in bid entry Accept shows only while the
		// field holds text.
		if (inputMode == alertState) return;
		
		this.leftSoftKey.setLabel("");
		
		if (sourceField.getText().length() > 0) {
			switch (inputMode) {
				case oneKind: {
					this.leftSoftKey.setLabel(ActionScreen.cmdAccept);
					break;
				}
			}
		}
		
		/* refresh the soft key bar */
		if (softKeyBar != null) {
			softKeyBar.refresh();
		}
	}
	
	/**
	 * Books, changes or cancels the item's alert on the server from alertFlags and beoaLimit, then
	 * mirrors the result in local storage and the menu.
	 */
	private void saveAlerts(int[] alertFlags) throws Throwable {
		/* show a progress dialog */
		showAlertDialog (
				Strings.get("LOADING_ADD_ALERT_TITLE"), 
				Strings.get("LOADING_ADD_ALERT_SUBTITLE"),
				Strings.get("LOADING_ADD_ALERT_MESSAGE") + " \"" + 
					itemTitle + "\"",
				Strings.get("LOADING_ADD_ALERT_INFO"), 5, true
		);
		
		if (closing) {
			throw new Exception();
		}
		
		// An existing alert with every flag cleared is cancelled, one with any flag set is
		// changed, and with no stored alert a new one is subscribed; credentials missing locally
		// are sent as 0.
		if (hasAlert && alertFlags[0] == 0 && 
				alertFlags[1] == 0 && 
				alertFlags[2] == 0) {
			pendingRequest = fieldTwo;
			
			startRequest(
					AppConfig.baseUrl + "alertunsubscribe.do?appid=" +
					AppConfig.appId + "&itemid=" + itemId + "&pin=" +
					(AppConfig.pin == null ? "0" : AppConfig.pin) + 
					"&username=" + (AppConfig.userName == null ? "0" :
					StringUtil.urlEncode(AppConfig.userName)) + "&password=" + 
					(AppConfig.password == null ? "0" : 
					StringUtil.urlEncode(AppConfig.password))
			);
			
		} else if (hasAlert) {
			pendingRequest = fieldOne;
		
			startRequest(
					AppConfig.baseUrl + "alertchange.do?appid=" + 
					AppConfig.appId + "&itemid=" + itemId + "&OutbidBooked=" + 
					alertFlags[0] + "&pin=" + (AppConfig.pin == null ? "0" : 
					AppConfig.pin) + "&username=" + (AppConfig.userName == null ? "0" :
					StringUtil.urlEncode(AppConfig.userName)) + "&password=" + 
					(AppConfig.password == null ? "0" : StringUtil.urlEncode(AppConfig.password)) +
					"&EOABooked=" + alertFlags[1] + "&BEOABooked=" + 
					alertFlags[2] + "&BEOALimit=" + beoaLimit
			);
		} else {
			pendingRequest = fieldNone;
			
			startRequest(
					AppConfig.baseUrl + "alertsubscribe.do?appid=" + 
					AppConfig.appId + "&itemid=" + itemId + "&OutbidBooked=" + 
					alertFlags[0] + "&pin=" + (AppConfig.pin == null ? "0" :
					AppConfig.pin) + "&username=" + (AppConfig.userName == null ? "0" :
					StringUtil.urlEncode(AppConfig.userName)) + "&password=" + 
					(AppConfig.password == null ? "0" : StringUtil.urlEncode(AppConfig.password)) +
					"&EOABooked=" + alertFlags[1] + "&BEOABooked=" + 
					alertFlags[2] + "&BEOALimit=" + beoaLimit
			);
		}
		
		httpClient.readLines();
		
		if (httpClient.getStatus() == 0) {
			alertRecord = new de.ixmevo.objects.AlertRecord (
					itemId, alertFlags[0], alertFlags[1],
					alertFlags[2], beoaLimit, alertActive
			);
			
			// Subscribe appends a record, change rewrites the stored list, unsubscribe removes the
			// item's record.
			switch (pendingRequest) {
				case idleState: {
					saveAlertRecord(alertRecord);
					break;
				}
				case oneKind: {
					storeAlertRecords(alertRecord);
					break;
				}
				case fieldTwo: {
					removeAlert();
					break;
				}
			}
			
			updateMenu();
			
			if (closing) {
				throw new Exception();
			}
			
			showAlertDialog(
			Strings.get("LOADING_ALERTS_ADDED_TITLE"), Strings.get("LOADING_ALERTS_ADDED_SUBTITLE"),
			Strings.get("LOADING_ALERTS_ADDED_MESSAGE"), Strings.get("LOADING_ALERTS_ADDED_INFO"),
			2, true
			);
		} else {
			throw new ApiException(httpClient.getStatus());
		}
	}
	
	/**
	 * Add the item to the user's watch list.
	 * 
	 * @throws Throwable
	 */
	private void addToWatchlist() throws Throwable {
		/* catch cancel actions */
		if (closing) {
			throw new Exception();
		}
		
		// The server call happens only when the item is not already watched locally; otherwise
		// only a message is shown.
		if (!AppConfig.isWatched(itemId)) {
			/* show a progress dialog */
			showAlertDialog(
					Strings.get("LOADING_WATCHL_ADD_TITLE"), 
					Strings.get("LOADING_WATCHL_ADD_SUBTITLE"),
					AppConfig.replace(Strings.get("LOADING_WATCHL_ADD_MESSAGE"),
					"<productTitle>", itemTitle),
					Strings.get("LOADING_WATCHL_ADD_INFO"),
					5, false
			);
			
			if (closing) {
				throw new Exception();
			}
			
			startRequest(
					AppConfig.baseUrl + "addtowatchlist.do?appid=" + AppConfig.appId +
					"&itemid=" + itemId + "&pin=" + (AppConfig.pin == null ? "0" :
					AppConfig.pin) + "&username=" + (AppConfig.userName == null ? "0" :
					StringUtil.urlEncode(AppConfig.userName)) + "&password=" + 
					(AppConfig.password == null ? "0" : StringUtil.urlEncode(AppConfig.password)));
			
			httpClient.readLines();
			
			if (httpClient.getStatus() != 0) {
				throw new ApiException(httpClient.getStatus());
			}
			
			// After success the item is also recorded locally as a favourite, a new note and a
			// higher watchCount, saved before the menu is rebuilt.
			SearchItem newFavorite = new SearchItem (
					itemId, itemTitle,
					currentBid, buyItNowPrice, currency, timeLeft,
					shippingCost, (short) 1
			);
			
			newFavorite.setStamp(encodeTrue());
			
			if (AppConfig.favorites == null) {
				AppConfig.favorites = new Vector(0, 1);
			}
			
			AppConfig.favorites.addElement(newFavorite);
			
			ItemNote watchNote = new ItemNote(itemId);
			watchNote.markNew();
			
			if (AppConfig.notes == null) {
				AppConfig.notes = new Vector(0, 1);
			}
			
			AppConfig.notes.addElement(watchNote);
			
			AppConfig.watchCount++;
			
			saveCountersAndNotes();
			
			saveFavorites();
			
			updateMenu();
			
			if (closing) {
				throw new Exception();
			}
			
			showAlertDialog(
					Strings.get("LOADING_WATCHL_ADD_SUC_TITLE"), 
					Strings.get("LOADING_WATCHL_ADD_SUC_SUBTITLE"),
					AppConfig.replace(Strings.get("LOADING_WATCHL_ADD_SUC_MESSAGE"), 
							"<productTitle>", itemTitle),
					Strings.get("LOADING_WATCHL_ADD_SUC_INFO"),
					2,
					true
			);

		} else {
			if (closing) {
				throw new Exception();
			}
			
			showAlertDialog(
					Strings.get("144_TITLE"),
					Strings.get("144_SUBTITLE"),
					AppConfig.replace(Strings.get("144_MESSAGE"), "<productTitle>", itemTitle), null, 
					oneKind, true
			);
		}
	}
	
	/**
	 * Taps on the picture navigation row act as LEFT or RIGHT key presses; popups, an open options
	 * menu and other taps go to the base class, and drags are ignored.
	 */
	public void pointerReleased(int x, int y) {
		System.out.println("--------> Pointer relesed");
		
		if (dialogScreen != null) {
			super.pointerReleased(x, y);
			return;
		}
		
		if (this.optionsMenu != null) {
			if (optionsMenu.isOpen()) {
				super.pointerReleased(x, y);
				return;
			}	
		}
		
		if (isDragging()) return;
		
		if (pictureNav != null) {
			// The right strip is as wide as arrowLeft, the left strip as wide as arrowRight; e.g.
			// a row at x 0 and width 240 with 16-pixel icons turns x 230 into RIGHT, x 10 into
			// LEFT, and x 120 into a normal tap.
			if ((pictureNav.getX() + pictureNav.getWidth()) - mainApp.arrowLeft.getWidth() > x
					|| pictureNav.getY() > y
					|| (pictureNav.getX() + pictureNav.getWidth() < x)
					|| (pictureNav.getY() + pictureNav.getHeight() < y)) {
				if (pictureNav.getX() <= x && pictureNav.getY() <= y
						&& (pictureNav.getX() + mainApp.arrowRight.getWidth() >= x) &&
						(pictureNav.getY() + pictureNav.getHeight() >= y)) {
					this.keyPressed(this.getKeyCode(Canvas.LEFT));
					return;
				}
			} else {
				this.keyPressed(this.getKeyCode(Canvas.RIGHT));
				return;
			}
		}
		super.pointerReleased(x, y);
	}
	
	/**
	 * Appends one alert to local storage under key 12 when none is stored for this item, and adds
	 * the item to the watched favourites if needed; errors are rethrown after the streams are
	 * closed.
	 */
	public void saveAlertRecord(de.ixmevo.objects.AlertRecord alert) throws Throwable {
		ByteArrayOutputStream byteBuffer = null;
		DataOutputStream dataBuffer = null;
		
		int index = 0;
		
		if (AppConfig.findAlert(itemId) == null) {
			try {
				ensureConnection();
				// A null stream is treated as an empty store.
				dataIn = connection.read((byte)12);
				AppConfig.history.addElement(alert);
				
				if (dataIn != null) {
					// The stored data begins with a one-byte record count, which is incremented
					// and passed to openOutput; the remaining bytes are copied unchanged and the
					// new record appended. Example: a count of 2 becomes 3.
					index = dataIn.readByte();
					++index;
					byteBuffer = connection.openOutput(index, (byte)12);
					dataBuffer = new DataOutputStream(byteBuffer);
					
					/* copy existing records from the store */
					int value = -1;
					
					while ((value = dataIn.read()) != -1) {
						dataBuffer.write(value);
					}
					
					dataBuffer.write(alert.toBytes());
				} else {
					// Empty store: the count is 1 and the only record is the new one.
					++index;
					
					byteBuffer = connection.openOutput(index, (byte)12);
					
					dataBuffer = new DataOutputStream(byteBuffer);
					/* there are no other records, just save the new record */
					dataBuffer.write(alert.toBytes());
				}
				
				dataBuffer.flush();
				byteBuffer.flush();
				
				connection.save(byteBuffer.toByteArray(), (byte)12);
				
				
				hasAlert = true;
				
				// Booking an alert also watches the item locally, as addToWatchlist does after its
				// request, but without contacting the server.
				if (!AppConfig.isWatched(itemId)) {
					SearchItem newFavorite = new SearchItem (
							itemId, itemTitle,
							(currentBid), buyItNowPrice, currency, timeLeft,
							shippingCost, (short) 1
					);
					
					newFavorite.setStamp(encodeTrue());
					
					AppConfig.favorites.addElement(newFavorite);
					
					newFavorite = null;
					
					saveFavorites();
					
					ItemNote watchNote = new ItemNote(itemId);
					watchNote.markNew();
					
					if (AppConfig.notes == null) {
						AppConfig.notes = new Vector(0, 1);
					}
					AppConfig.notes.addElement(watchNote);
					
					watchNote = null;
					
					AppConfig.watchCount = AppConfig.watchCount + 1;
					
					saveCountersAndNotes();
				}
				
			} catch (Throwable e) {
				// Errors close the connection and streams, then rethrow to saveAlerts and on to
				// loadContent's catch.
				closeConnection();
				try {
					if (dataIn != null) {
						dataIn.close();
					}
					if (dataBuffer != null) {
						dataBuffer.close();
					}
					byteBuffer.reset();
					
					byteBuffer = null;
					dataIn = null;
					dataBuffer = null;
				} catch (Throwable e1) {
				}
				throw e;
			}
			
			closeConnection();
			
			try {
				if (dataIn != null) {
					dataIn.close();
				}
				if (dataBuffer != null) {
					dataBuffer.close();
				}
				byteBuffer.reset();
				
				byteBuffer = null;
				dataIn = null;
				dataBuffer = null;
				return;
			} catch (Throwable e1) {
				
			}
		}
	}
	
	/**
	 * Applies the changed alert to AppConfig.history and rewrites the whole store under key 12,
	 * passing the list size as the count; an empty history skips the update.
	 */
	public void storeAlertRecords(de.ixmevo.objects.AlertRecord alert)
	throws Throwable {
		/* update the stored alert data */
		if (AppConfig.history.isEmpty()) return;
		
		AppConfig.updateAlert(alert, itemId);
		
		ByteArrayOutputStream byteBuffer = null;
		
		try {
			ensureConnection();
			int suppliedCount = AppConfig.history.size();
			int index = suppliedCount;
			
			byteBuffer = connection.openOutput(index, (byte)12);
			
			for (int i = 0; i < AppConfig.history.size(); i++) {
				byteBuffer.write(((de.ixmevo.objects.AlertRecord)AppConfig.history.elementAt(i)).toBytes());
			}
			byteBuffer.flush();
			connection.save(byteBuffer.toByteArray(), (byte)12);
			hasAlert = true;
		} catch (Throwable e) {
			closeConnection();
			try {
				byteBuffer.reset();
				byteBuffer = null;
				dataIn = null;
			} catch (Throwable e1) {
			}
			throw e;
		}

		closeConnection();

		try {
			byteBuffer.reset();
			byteBuffer = null;
			dataIn = null;
			return;
		} catch (Throwable e1) {
			
		}
	}
	
	/**
	 * Removes the item's alert from memory and rewrites the store with the rest; when none remain
	 * the record is deleted and the thrown exception only jumps to the catch, which returns
	 * normally. Failures here are not rethrown.
	 */
	public void removeAlert() throws Throwable {
		if (AppConfig.history.isEmpty()) return;
		ByteArrayOutputStream byteBuffer = null;
		try {
			hasAlert = false;
			alertRecord = null;
			AppConfig.removeAlert(itemId);
			ensureConnection();
			if (AppConfig.history.isEmpty()) {
				deleteRecord((byte)12);
				throw new Exception("No more booked alerts");
			}
			int suppliedCount = AppConfig.history.size();
			int index = suppliedCount;
			
			byteBuffer = connection.openOutput(index, (byte)12);
			
			for (int i = 0; i < AppConfig.history.size(); i++) {
				byteBuffer.write(((de.ixmevo.objects.AlertRecord)AppConfig.history.elementAt(i)).toBytes());
			}
			
			byteBuffer.flush();
			connection.save(byteBuffer.toByteArray(), (byte)12);
		} catch (Throwable e) {
			closeConnection();
			try {
				byteBuffer.reset();
				byteBuffer = null;
				dataIn = null;
				return;
			} catch (Throwable e1) {
				return;
			}
		}
		
		closeConnection();
		try {
			byteBuffer.reset();
			byteBuffer = null;
			dataIn = null;
			return;
		} catch (Throwable e1) {
			
		}
	}
}
