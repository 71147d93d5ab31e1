/*
 * Shows a search screen with an input box above a list of popular keywords, loaded once from the
 * record that connection stores under 10 or else fetched over HTTP and saved back there.
 * resultItems and suggestions run in parallel: the item at index i shows suggestions[i], and
 * handleCommand and keyPressed use that index to copy a keyword into the box. Typing restarts a
 * 500 ms timer for a DelayedSearchTask. Leaving edit mode calls applyFilter, which hides the items
 * whose keyword does not start with the typed text. keyPressed does nothing until loadContent has
 * set contentLoaded.
 */
package de.ixmevo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public class SearchScreen extends ActionScreen implements de.dynetic.event.FieldListener
{
  private String[] menuLabels =
    {
      Strings.get("MENU_SEARCH"), Strings.get("MENU_ADVS_OPTIONS"),
      Strings.get("MENU_UPDATE_MOST_POP"), Strings.get("MENU_SETTINGS"),
      Strings.get("MENU_HELP"), Strings.get("MENU_ABOUT"), Strings.get("MENU_EXIT")
    };
  /**
   * Filled only by addResultItem, in the same order as suggestions, so an index into this vector
   * is also an index into suggestions.
   */
  private Vector resultItems = new Vector(0, 1);
  private String[] defaultKeywords = new String[]
    {
      "alert poster", "ipod blue", "", "ps3", "lois vuitton", "bag", "xbox 360",
      "ps2 controller", "ps3 blueray"
    };
  private int lastIndex = -1;
  private de.dynetic.gui.Label inputModeLabel;
  /**
   * Set by onEditFocus and cleared by changeFieldCallback and the clear command; when true,
   * applyFilter makes the visible items focusable again and focuses the first of them.
   */
  private boolean inputFocused = false;
  /**
   * delayTask and searchTimer hold at most one pending delayed search, because onFieldChanged
   * cancels the old timer before it schedules a new one.
   */
  private DelayedSearchTask delayTask = null;
  private Timer searchTimer = null;
  /**
   * True while the box holds the prompt text set in buildLayout; the paths that start editing
   * clear the box first, so the prompt is not used as a keyword.
   */
  public boolean placeholderShown = true;
  private boolean pendingReload = false;
  /**
   * Counts the items added by addResultItem, then is reset by applyFilter to the number left
   * visible; zero makes the up/down branch of keyPressed start editing instead of navigating.
   */
  private int matchCount = 0;
  /**
   * Keywords split on '|' from the cached or fetched line; null until the first load.
   */
  private String[] suggestions = null;
  private de.dynetic.gui.Button searchButton = null;
  private de.dynetic.gui.InputField searchBox = null;

  public SearchScreen(Object[] args)
  {
    super(Strings.get("TITLE_FIND_IT"), 1, true);

    // set bg
    setBackground(0x00FFFFFF);

    // reset the navigation stack
    EbayMain.screenStack.removeAllElements();

    // set options
    setOptions(ActionScreen.cmdOptions, menuLabels);
    setTopAction("", -3);

    // create main layout
    de.dynetic.gui.Panel _mainLayout = new de.dynetic.gui.Panel(
      this.contentWidth, -1, 0x00FFFFFF);
    de.dynetic.gui.Panel _header = new de.dynetic.gui.Panel(1);
    de.dynetic.gui.Label _headerText = new de.dynetic.gui.Label(
      Strings.get("TEXT_HEADER_TSEARCHES"), 0x00FFFFFF,
      0x00808080, BaseScreen.baseFont, this.contentWidth);

    _headerText.setFocusable(false);
    _header.setFocusable(false);
    _mainLayout.setFocusable(false);

    _headerText.setAlignment(1);
    _header.add(_headerText, 1);

    _mainLayout.add(_header);
    // add layout
    addItem(_mainLayout, this.itemSpacing, 5);

    resetDefaults();
    resetSearchState();

    // check args
    if (args != null && args.length > 0)
    {
      try
      {
        // args[0] must be a Boolean. Anything else, including null, ends in the catch and leaves
        // closing false.
        closing = ((Boolean) args[0]).booleanValue();
      }
      catch (Throwable t_)
      {
        closing = false;
      }
    }

    // set the first active screen on the main app context
    mainApp.lastScreen = this;
  }

  /**
   * Returns at once after the first completed load. The keywords come from the cache, unless the
   * screen is resumed or the cache is empty and no keywords are held, in which case they are
   * fetched and cached. The list is then rebuilt. Whatever happens, the finally block builds the
   * header, clears the busy flag and sets contentLoaded.
   */
  public void loadContent()
  {
    if (contentLoaded == true)
      return;

    placeholderShown = true;

    try
    {
      ensureConnection();

      // load most popular searches
      dataIn = connection.read((byte) 10);

      // When the cache read returns null, the screen is not resumed and suggestions is already
      // set, neither branch runs and the old keywords are shown again.
      if (dataIn != null && resumed == false)
      {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        // The record is one UTF string, the same form the fetch branch writes with writeUTF; for
        // example "ps3|bag" splits into {"ps3", "bag"}.
        String k = dataIn.readUTF();
        suggestions = de.ixmevo.misc.StringUtil.split(k, '|');
      }
      else if (resumed == true || suggestions == null)
      {
        // loading from web
        if (closing == true)
        {
          // closing is already set on entry, so the load is not retried. The exception goes
          // through handleError, and the finally block still builds the screen.
          throw new de.ixmevo.misc.ApiException(-100);
        }

        closing = false;
        // The user can cancel while this dialog is up. onScreenClosed(4000) then sets closing, and
        // each check below returns early. The finally block still runs.
        showAlertDialog(Strings.get("LOADING_KEYWORDS_TITLE"),
                        Strings.get("LOADING_KEYWORDS_SUBTITLE"),
                        Strings.get("LOADING_KEYWORDS_MESSAGE"),
                        Strings.get("LOADING_KEYWORDS_INFO"),
                        5, true);

        if (closing == true)
        {
          return;
        }

        // start request
        startRequest(de.ixmevo.misc.AppConfig.baseUrl +
                     "getPopularKeywords.do?appid=" + de.ixmevo.misc.AppConfig.appId +
                     "&limit=" + de.ixmevo.misc.AppConfig.keywordLimit);

        if (closing == true)
        {
          return;
        }

        String[] keywordLines = httpClient.readLines();
        if (closing == true)
        {
          return;
        }

        // response code ok?
        if (httpClient.getStatus() != 0)
        {
          // Any status other than 0 becomes an ApiException carrying that status, which ends in
          // handleError.
          throw new de.ixmevo.misc.ApiException(httpClient.getStatus());
        }

        // Only the first response line is used; it is split here and also saved as it is, so the
        // next load can take the cache branch.
        suggestions = de.ixmevo.misc.StringUtil.split(keywordLines[0], '|');

        // openOutput and save use the same key, 10, that the read above uses, so the saved line is
        // what the next load reads.
        ByteArrayOutputStream byteBuffer = connection.openOutput((byte) 10);

        DataOutputStream dataOut = new DataOutputStream(byteBuffer);

        // write popular keywords to data output stream
        dataOut.writeUTF(keywordLines[0]);

        if (closing == true)
        {
          return;
        }

        // commit write of data
        connection.save(byteBuffer.toByteArray(), (byte) 10);
        // Reset only after toByteArray has copied the bytes into the save call.
        byteBuffer.reset();
        try
        {
          dataOut.close();
        }
        catch (Throwable x_)
        {}
        dataOut = null;

      }
      // add them to the list
      resultItems.removeAllElements();
      // Both the vector and the screen items made by addResultItem (id 2000) are cleared, so a
      // reload does not add the keywords twice.
      removeItems(2000);

      for (int i = 0; i < suggestions.length; i++)
      {
        addResultItem(suggestions[i], i);
      }
      // A cancelled load does not bring the screen forward.
      if (closing == false) mainApp.show(this);
    }

    catch (Throwable x_)
    {
      System.out.println(x_.toString() + x_.getMessage());
      // handleError is followed by return, but the finally block still runs first.
      handleError(x_);
      return;
    } finally
    {
      // stop request
      stopRequest();

      // initialize layout...
      buildLayout();

      // store the header height
      headerHeight = headerLayout.getHeight();

      //we clear this flag only after we already set all needed screen
      //parameters.
      de.ixmevo.misc.AppConfig.busy = false;
      mainApp.lastScreen = this;
      EbayMain.homeScreen = this;
      refresh();
      // Set even after an error or a cancel, so a later call returns at once and does not retry
      // the load.
      contentLoaded = true;
      // Reset so that the cancel checks of a later load start out false.
      closing = false;
    }

  }

  /**
   * Ends editing and drops the box; the key and pointer handlers check searchBox for null, and
   * buildLayout creates a new box.
   */
  public void clearEditors()
  {
    if (searchBox != null)
    {
      searchBox.setEditing(false);
      searchBox = null;
    }
    super.clearEditors();
  }

  public void onScreenClosed(int command)
  {
    // Command 4000 cancels the load. closing makes loadContent's checks return early. The Boolean
    // true passed on is the form the constructor reads from args[0].
    if (command == 4000)
    {
      closing = true;
      mainApp.cancelRequest();
      stopRequest();
      mainApp.showScreen(1, new Object[]
                {new Boolean(true)});
      // skip super
      return;
    }
    super.onScreenClosed(command);
  }

  private final void buildLayout()
  {
    // The header is rebuilt from scratch on each load, so the last load's box and labels replace
    // the earlier ones.
    headerLayout = null;

    // The input rows are 6 px narrower than the header and indented by half of that. For example,
    // width 240 gives headerWidth 236, rowWidth 230 and rowIndent 3. The indent is 3 for every width.
    int headerWidth = getWidth() - 4;
    int rowWidth = headerWidth - 6;
    int rowIndent = (headerWidth - rowWidth) / 2;

    headerLayout = new de.dynetic.gui.Panel(headerWidth, -1, -1);

    headerLayout.setBorderColor(0);
    headerLayout.setIndent(2);
    headerLayout.setPadding(20);
    headerLayout.setGradient(0x00808080, 0x00FFFFFF,
                        200);

    // The same label is both the box's hint label and the right-hand part of the status row, so
    // the box's input mode shows above it.
    inputModeLabel = new de.dynetic.gui.Label("abc", 0x00000000, -1,
                                      BaseScreen.boldFont, rowWidth);
    inputModeLabel.setHeight(BaseScreen.boldFont.getHeight());
    inputModeLabel.setAlignment(3);

    searchBox = new de.dynetic.gui.InputField(de.ixmevo.misc.AppConfig.fieldMaxLength, 0, rowWidth,
                                             -1);
    searchBox.setInputMode(0);
    searchBox.setFocusable(true);
    searchBox.setBorderColor(0x00808080);
    searchBox.setBordered(true);
    searchBox.setFont(baseFont);
    // This prompt is what placeholderShown tracks; loadContent sets that flag to true before this
    // runs.
    searchBox.setText(Strings.get("TEXT_TXT_TYPEFOR"));
    searchBox.setListener(this);
    searchBox.setHintLabel(inputModeLabel);
    searchBox.setScrollable(false);
    searchBox.setPredictive(false);
    searchBox.setCursorAtEnd(true);

    // searching row

    de.dynetic.gui.Label searchingLabel = new de.dynetic.gui.Label(Strings.get("TEXT_SEARCHING"), 0,
      -1, baseFont, rowWidth);

    de.dynetic.gui.Panel inputRow = new de.dynetic.gui.Panel(
      rowWidth, -1, -1, 3);

    inputRow.setIndent(rowIndent);

    inputRow.add(mainApp.busyIndicator, 1);
    inputRow.add(searchingLabel, 1);
    inputRow.add(inputModeLabel, 3);

    de.dynetic.gui.Panel searchRow = new de.dynetic.gui.Panel(
      rowWidth, -1, -1, 1);

    searchRow.add(searchBox, 1);
    searchRow.setIndent(rowIndent);

    headerLayout.add(inputRow);
    headerLayout.add(searchRow);

    // The height grows by the menu bar plus 5 px; loadContent copies the result into headerHeight.
    headerLayout.setHeight(headerLayout.getHeight() + menuBar.getHeight() + 5);
  }

  public void pointerPressed(int x_, int y_)
  {
    super.pointerPressed(x_, y_);

    if (searchButton != null)
    {
      // The bounds test includes the edges, so a press on the button's last pixel still counts.
      if (searchButton.getX() <= x_ &&
          searchButton.getY() <= y_ &&
          searchButton.getX() + searchButton.getWidth() >= x_ &&
          searchButton.getY() + searchButton.getHeight() >= y_)
      {
        searchButton.setBackground(
          ActionScreen.highlightSoft);
        refresh();
      }
    }
  }

  /**
   * Dialogs and an open menu get the release first. The button highlight is cleared before the
   * drag check, so a drag that ends elsewhere still removes it, and a drag goes no further.
   */
  public void pointerReleased(int x_, int y_)
  {
    if (dialogScreen != null)
    {
      super.pointerReleased(x_, y_);
      return;
    }

    if (optionsMenu != null && optionsMenu.isOpen() == true)
    {
      super.pointerReleased(x_, y_);
      return;
    }

    if (searchButton != null)
    {
      searchButton.setBackground(0x00FFFFFF);
      searchButton.refresh();
    }

    if (isDragging() == true)
    {
      return;
    }

    if (searchButton != null)
    {
      if (searchButton.getX() <= x_ &&
          searchButton.getY() <= y_ &&
          searchButton.getX() + searchButton.getWidth() >= x_ &&
          searchButton.getY() + searchButton.getHeight() >= y_)
      {
        // A tap on the button is handled as the FIRE game action, through the same branch as
        // the key.
        keyPressed(getCanvas().getKeyCode(Canvas.FIRE));
      }
    }

    if (searchBox != null)
    {
      if (searchBox.getX() <= x_ &&
          searchBox.getY() <= y_ &&
          searchBox.getX() + searchBox.getWidth() >= x_ &&
          searchBox.getY() + searchBox.getHeight() >= y_)
      {
        // A tap on the box clears the prompt and starts editing; it returns without calling super.
        if (placeholderShown == true)
        {
          searchBox.setText("");
          placeholderShown = false;
        }
        searchBox.setEditing(true);
        return;
      }
    }

    if (headerLayout != null)
    {
      // not above titlebar area
      if (y_ < headerLayout.getY() && searchBox.isEditing() == true)
      {
        searchBox.setEditing(false);
        if (matchCount > 0 && placeholderShown == false)
        {
          // apply filters !
          applyFilter();
        }
      }
    }

    super.pointerReleased(x_, y_);
  }

  private void addResultItem(String name, int num)
  {
    // The leading space offsets the label text; setData stores the item's index as text and setId
    // marks it as a result item.
    de.dynetic.gui.ListItem makeItem = new de.dynetic.gui.ListItem(
      " " + name, 0,
      -1,
      -1, 0,
      -1,
      BaseScreen.baseFont, this.contentWidth);

    makeItem.setAlignment(1);
    makeItem.setCommandListener(this);
    makeItem.setMinHeight(20);
    // set colors
    makeItem.setFocusGradient(ActionScreen.highlightSoft, 0x00FFFFFF,
                        200);

    makeItem.setFocusFont(ActionScreen.menuFont);
    makeItem.setFocusable(true);
    // initialize per-item data
    makeItem.setData(num + "");

    makeItem.setId(2000);

    // add item to layout

    addItem(makeItem, this.itemSpacing,
                     5);

    // add item to vector
    resultItems.addElement(makeItem);
    matchCount++;
  }

  public void handleCommand(de.dynetic.gui.Item sourceItem)
  {

    // Any command clears the prompt first, so a copied keyword replaces it instead of adding to
    // it.
    if (placeholderShown == true)
    {
      searchBox.setText("");
      placeholderShown = false;
    }

    if (sourceItem.getId() == 2000)
    {
      searchBox.setEditing(true);
      // For example, the third list item (index 2) puts suggestions[2] into the box.
      searchBox.setText(suggestions[resultItems.indexOf(sourceItem)]);
    }

    super.handleCommand(sourceItem);
  }

  public void keyPressed(int keyCode)
  {
    // Stays 0 when getGameAction rejects the key code, so such keys reach none of the UP, DOWN,
    // LEFT, RIGHT or FIRE branches.
    int keyAction = 0;

    if (contentLoaded == false)
    {
      return;
    }

    // An open menu, a dialog and the back key are served before the box sees the key.
    if (optionsMenu.isOpen() == true)
    {
      optionsMenu.handleKey(keyCode);
      return;
    }

    if (dialogScreen != null)
    {
      super.keyPressed(keyCode);
      return;
    }

    if (keyCode == de.ixmevo.misc.AppConfig.keyBack)
    {
      super.keyPressed(keyCode);
      return;
    }

    try
    {
      keyAction = getGameAction(keyCode);
    }
    catch (IllegalArgumentException x_)
    {}

    // let the search box handle the key first while editing
    if (searchBox != null && searchBox.isEditing() == true)
    {
      // While editing, the box gets the key first, and a key it consumes goes no further.
      if (searchBox.handleKey(keyCode, keyAction) == true)
      {
        return;
      }
    }

    // check for action keys
    if (keyCode != Canvas.KEY_NUM2 &&
        keyCode != Canvas.KEY_NUM8 &&
        (keyAction == Canvas.UP ||
         keyAction == Canvas.DOWN))
    {
      // quit editing on hit action key
      super.keyPressed(keyCode);

      if (searchBox != null)
      {
        if (searchBox.isEditing() == true)
        {
          // single tap from edit mode: disable it
          searchBox.setEditing(false);
          if (matchCount > 0)
          {
            applyFilter();
          }

        }
        else if (matchCount == 0)
        {
          // first tap from nav mode: activate edit mode
          searchBox.setEditing(true);

          return;
        }
        // reverse apply search keyword, of the
        // highlighted subitem
        de.dynetic.gui.Item findItem = getFocusedItem();
        if (findItem != null)
        {
          if (findItem.isVisible())
          {

            searchBox.setCursorAtEnd(true);
            searchBox.setText(suggestions[resultItems.indexOf(getFocusedItem())]);
          }

        }
      }
      return;
    }

    // Left and right move the focus only outside edit mode; the digit keys 4 and 6 are left out,
    // as 2 and 8 are above.
    if ( (keyAction == Canvas.LEFT &&
          keyCode != Canvas.KEY_NUM4) ||
        (keyAction == Canvas.RIGHT &&
         keyCode != Canvas.KEY_NUM6))
    {
      if (searchBox != null && searchBox.isEditing() == false)
      {
        super.keyPressed(keyCode);
        return;
      }
    }
    else if (keyAction == Canvas.FIRE &&
             keyCode != Canvas.KEY_NUM5 &&
             searchBox != null)
    {
      if (searchBox.isEditing() == true)
      {
        // submit the keyword to the engine; while the prompt is shown, an empty keyword does nothing
        String keyword = placeholderShown ? "" : searchBox.getText();
        pushAndLaunch(keyword, 1,
                                       null);
        return;
      }
      else
      {
        super.keyPressed(keyCode);
        return;
      }

    }

    // allow menu
    if (keyCode == de.ixmevo.misc.AppConfig.keyClearDevice && searchBox != null)
    {
      searchBox.handleKey(de.ixmevo.misc.AppConfig.keyClear, keyAction);
      return;
    }

    // Any other key starts editing and goes to the box; only positive codes clear the prompt,
    // since MIDP gives non-character keys negative codes.
    if (searchBox != null)
    {
      if (searchBox.isEditing() == false)
      {
        // enable search flag
        searchBox.setEditing(true);
      }

      // a typed character replaces the prompt
      if (placeholderShown == true && keyCode > 0)
      {
        searchBox.setText("");
        placeholderShown = false;
      }

      if (searchBox.handleKey(keyCode, keyAction) == true)
      {
        return;
      }
    }

    super.keyPressed(keyCode);
    return;
  }

  /**
   * Hides each item whose keyword does not start with the box text, ignoring case. For example,
   * "PS" keeps "ps3", "ps2 controller" and "ps3 blueray" and hides "ipod blue". Empty text matches
   * every item. Hidden items get spacing 0, so they leave no gap.
   */
  public void applyFilter()
  {
    if (searchBox == null)
    {
      return;
    }

    String filterText = searchBox.getText();
    // empty  vector? return.
    if (resultItems.isEmpty())
    {
      return;
    }

    if (suggestions == null)
    {
      return;
    }

    matchCount = 0;

    // apply filter (case insensitive)
    for (int i = 0; i < resultItems.size(); i++)
    {
      // case insensitive match ?
      if (!suggestions[i].toLowerCase().startsWith(filterText.
        toLowerCase()))
      {
        // nope, then hide the item
        ( (de.dynetic.gui.Item) resultItems.elementAt(i)).
          setSpacing(0);
        ( (de.dynetic.gui.Item) resultItems.elementAt(i)).setVisible(
          false);
      }
      else
      {

        // else show the item
        ( (de.dynetic.gui.Item) resultItems.elementAt(i)).
          setSpacing(5);
        ( (de.dynetic.gui.Item) resultItems.elementAt(i)).setVisible(true);
        // keep track of item on  screen
        matchCount++;
      }
      ( (de.dynetic.gui.Item) resultItems.elementAt(i)).
        setFocusable(false);
    }

    // require focus on first item when canceling input mode
    if (inputFocused == true)
    {
      boolean found = false;
      int firstIndex = 0;
      for (int i = 0; i < resultItems.size(); i++)
      {
        de.dynetic.gui.Item item =
          (de.dynetic.gui.Item) resultItems.elementAt(i);

        if (item.isVisible())
        {
          item.setFocusable(true);
          if (found == false)
          {
            firstIndex = i;
            found = true;
          }
        }
      }
      focus( (de.dynetic.gui.Item)
         resultItems.elementAt(firstIndex));
    }
    // update screen
    layoutItems();
    updateScroll();
  }

  /**
   * Commands are chosen by item id; cases 1, 3, 4 and 5 push an entry onto screenStack before
   * showing another screen.
   */
  public void onItemClicked(de.dynetic.gui.Item sourceItem)
  {
    // perform action based on id
    switch (sourceItem.getId())
    {
      // go button
      case 0:
        // Nothing is submitted while the box is empty or still holds the prompt.
        if (searchBox.getText().length() > 0 && placeholderShown == false)
        {
          pushAndLaunch(searchBox.getText(), 1,
                                         null);
        }
        break;

      // search
      case 1:
        resetDefaults();

        // notify link handler
        EbayMain.screenStack.push(new Object[]
                           {null, null});
        // While the prompt is shown, an empty keyword is passed on instead of the prompt text.
        if (placeholderShown == true)
        {
          mainApp.showScreen(82,
                                   new Object[]
                                   {
                                   new Integer(1),
                                   "", new Integer(1)
          });

        }
        else
        {
          mainApp.showScreen(82,
                                   new Object[]
                                   {new Integer(1),
                                   searchBox.getText(),
                                   new Integer(1)
          });
        }
        break;

      case 2:
        // clear
        searchBox.setText("");
        resumeScreen();
        inputFocused = false;
        applyFilter();

        break;

      case 3:
        // my settings
        EbayMain.screenStack.push(new Object[]
                           {null, null});
        mainApp.showScreen(10,
                                 new Object[]
                                 {
                                 new Integer(1),
                                 new Short((short) 0)
        });
        // Set after showShows the settings screen, which can read it later to know where to
        // return.
        de.ixmevo.misc.AppConfig.returnScreenId = 1;
        break;

      case 4:

        // help
        EbayMain.screenStack.push(new Object[]
                           {null, null});
        mainApp.showScreen(99,
                                 new Object[]
                                 {
                                 new Integer(1),
                                 new Short((short) 2)
        });
        break;
      case 5:
        // about
        EbayMain.screenStack.push(new Object[]
                           {null, null});
        mainApp.showScreen(99,
                                 new Object[]
                                 {
                                 new Integer(1),
                                 new Short((short) 7)
        });
        break;
      case 6:
        // exit
        showConfirmDialog(Strings.get("TEXT_EXIT_CLIENT")
          );

        break;
    }
  }

  /**
   * Repeated keys are dropped while editing, so holding a key does not also scroll the screen.
   */
  public void keyRepeated(int keyCode)
  {
    if (searchBox != null && searchBox.isEditing() == true)
    {
      return;
    }
    super.keyRepeated(keyCode);
  }

  public void keyReleased(int keyCode)
  {
    // Key releases go only to the box while editing; super.keyReleased is never called.
    if (searchBox != null && searchBox.isEditing() == true)
    {
      searchBox.handleKeyRelease(keyCode);
    }
  }

  public void onFieldChanged(de.dynetic.gui.InputField field)
  {
    // short circuit nulled fields
    if (field == null)
    {
      return;
    }

    // exit if not editing
    if (field.isEditing() == false)
    {
      return;
    }
    // update the clear command
    if (field.getCaretPosition() > 0)
    {
      if (field.getText().length() == 0)
      {
        rightSoftKey.setLabel("");
      }
      else
      {
        rightSoftKey.setLabel(ActionScreen.cmdClear);
      }
    }
    else
    {
      rightSoftKey.setLabel("");
    }

    // stop the timer
    Timer oldTimer = searchTimer;
    if (oldTimer != null)
    {
      oldTimer.cancel();
      searchTimer = null;
      delayTask = null;
    }

    // Set here too, since a changed field no longer holds the prompt.
    placeholderShown = false;
    // and restart the delayed search
    delayTask = new DelayedSearchTask(this);
    searchTimer = new Timer();
    searchTimer.schedule(delayTask, 500);
  }

  /**
   * Runs when editing ends: it clears inputFocused, gives the header the highlight gradient and
   * shows the clear label if the box holds text.
   */
  public void changeFieldCallback(de.dynetic.gui.InputField field)
  {
    inputFocused = false;
    if (headerLayout != null)
    {
      headerLayout.setGradient(ActionScreen.highlightSoft, 0x00FFFFFF, 200);

      if (field.getText().length() > 0)
      {
        rightSoftKey.setLabel(ActionScreen.cmdClear);
      }
      refresh();
    }
  }

  /**
   * The reverse of changeFieldCallback: it sets inputFocused, gives the header the gray gradient
   * and hides the clear label while editing.
   */
  public void onEditFocus(de.dynetic.gui.InputField field)
  {
    inputFocused = true;
    if (headerLayout != null)
    {
      headerLayout.setGradient(0x00808080, 0x00FFFFFF, 200);
      rightSoftKey.setLabel("");
      refresh();
    }
  }

  public void onFieldValidate(de.dynetic.gui.InputField field)
  {
    if (field == null)
    {
      return;
    }

    // exit if not editing
    if (field.isEditing() == false)
    {
      return;
    }

    // The top action offers clear only when the caret is past the start of the text.
    if (field.getCaretPosition() <= 0)
    {
      setTopAction("", -3);
    }
    else
    {
      setTopAction(ActionScreen.cmdClear,
        -3);
    }
  }
}
