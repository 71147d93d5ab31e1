package de.ixmevo;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import de.dynetic.event.ConnectionListener;
import de.dynetic.event.FieldListener;
import de.dynetic.event.ItemListener;
import de.dynetic.event.MenuListener;
import de.dynetic.gui.Panel;
import de.dynetic.gui.Panel;
import de.dynetic.gui.ImageItem;
import de.dynetic.gui.InputField;
import de.dynetic.gui.Item;
import de.dynetic.gui.OptionsMenu;
import de.dynetic.gui.RefreshTimer;
import de.dynetic.gui.Separator;
import de.dynetic.gui.Label;
import de.ixmevo.misc.ApiException;
import de.ixmevo.misc.AppConfig;
import de.ixmevo.misc.RecordStore;
import de.ixmevo.misc.ScrollPanel;
import de.ixmevo.misc.StringUtil;
import de.ixmevo.objects.AlertRecord;
import de.ixmevo.objects.ItemNote;
import de.ixmevo.objects.SearchItem;

/**
 * Base for the eBay screens: soft keys, options menu, tab bar, dialogs,
 * persistent storage and server requests.
 */
public class ActionScreen extends BaseScreen implements ItemListener, MenuListener, ConnectionListener, FieldListener
{

    /** Arguments pushed when the cache confirm dialog is accepted */
    public Object[]             savedArgs           = null;

    /** Top bar item */
    public Panel            topBar              = null;

    /** Bottom bar item */
    public Panel            bottomBar           = null;

    private Label            titleText           = null;

    /** Record store for persistent data */
    public RecordStore          connection          = null;

    /** Request to the server */
    public StringUtil           httpClient          = null;

    /** Data input read from the record store */
    public DataInputStream      dataIn              = null;

    /** PIN input field */
    public InputField           pinField            = null;

    /** Used along with pin */
    public Label             pinLabel            = null;

    /** The selected tab */
    private int                 selectedTab;

    /** Whether the login dialog is shown */
    public boolean              settingsMode        = false;

    /** Whether the PIN entry dialog is shown */
    public boolean              pinEntryMode        = false;

    /** Has something been entered in a textfield? */
    public boolean              hasInput            = false;

    /** Whether user name and password are both filled in */
    public boolean              canSubmit           = false;

    /** Whether the right softkey should act like a cancel or clear button. */
    public short                softKeyState;

    /** Field for the user name */
    public InputField           userField;

    /** Field to input the password */
    public InputField           passwordField       = null;

    /** The soft key option plain string values */
    public static String        cmdOk 			 = null;
    
    /** The soft key option plain string values */
    public static String        cmdBack 		 = null;
    
    /** The soft key option plain string values */
    public static String        cmdExit 		 = null;
    
    /** The soft key option plain string values */
    public static String        cmdOptions 		 = null;
    
    /** The soft key option plain string values */
    public static String        cmdSkip 		 = null;
    
    /** The soft key option plain string values */
    public static String        cmdCreate 		 = null;
    
    /** The soft key option plain string values */
    public static String        cmdClear 		 = null;
    
    /** The soft key option plain string values */
    public static String        cmdYes 		     = null;
    
    /** The soft key option plain string values */
    public static String        cmdNo 	         = null;
    
    /** The soft key option plain string values */
    public static String        cmdPlaceBid 	 = null;
    
    /** The soft key option plain string values */
    public static String        cmdCancel 		 = null;
    
    /** The soft key option plain string values */
    public static String        cmdAddAlert 	 = null;
    
    /** The soft key option plain string values */
    public static String        cmdBuyIt 	     = null;
    
    /** The soft key option plain string values */
    public static String        cmdAccept 	     = null;
    
    /** The soft key option plain string values */
    public static String        cmdDecline 		 = null;
    
    /** The soft key option plain string values */
    public static String        cmdSave 		 = null;
    
    /** The soft key option plain string values */
    public static String        cmdSearch 		 = null;
    
    /** The soft key option plain string values */
    public static String        cmdSetPin 		 = null;
    
    /** The soft key option plain string values */
    public static String        cmdSelect 		 = null;
    
    /** The soft key option plain string values */
    public static String        cmdChange 		 = null;
    

    /** Gets set if option menu is in action */
    private String[]            optionLabels        = null;

    /** Topbar by default or bottombar */
    public static boolean       useTopBar           = true;

    /** Option labels */
    private Label[]          optionTexts         = null;

    /** Option items */
    private Panel[]         optionItems         = null;

    /** Second layer options */
    private Label[]          subOptionTexts      = null;

    /** Second layer options as item reference */
    private Panel[]         subOptionItems      = null;

    /** Label last set on the left soft key */
    private String              topText;

    /** Label last set on the right soft key */
    private String              bottomText;

    public boolean              customKeys          = false;

    /** Whether the yes/no dialog is opened */
    public boolean              exitConfirmMode     = false;

    /** Whether the set-PIN dialog is opened */
    public boolean              confirmMode         = false;

    /** Top text holder */
    private String              savedTopText        = null;

    /** tab bar props */
    private Panel           tabBar              = null;

    /** Bottom text holder */
    private String              savedBottomText     = null;

    /** To record which screen we go back to */
    public static int           lastScreenId;

    /** Target for returning */
    public int                  pendingAction       = -2;

    public static int           refreshInterval     = 3000;

    public static int           bgSoft 		    = 16108746;

    public static int           borderSoft          = 13754864;

    public static int           highlightSoft       = 16774618;

    public static int           fillSoft            = 15728603;

    public static int           panelFill           = 14171985;

    public static int           textDark            = 2182817;

    public static int           fieldFill           = 15565657;

    public static int           linkColor           = 109648;

    public byte[][]             resultBlocks        = null;

    public static int           errorColor          = 13920768;

    /** Focus color for frames and fields */
    public static int           frameStyle          = 292328;

    public static int           rowFill             = 15726075;

    public static int           rowAltFill          = 14216191;

    public static int cardFill = 12902654;
    public static int selectFill= 16767146;
    public static int buttonFill= 10606403;
    public static int buttonBorder= 7906094;

    public static int bgLight=16775125;
    public static int bgAccent=16767818;

    public static int           mutedFill           = 13098922;

    /** Colour of positive feedback */
    public static int           positiveColor       = 32768;

    /** Main brand colour, e.g. the splash progress bar */
    public static int           primaryColor        = 13260;



    /** Set when the screen is resumed */
    public boolean              resumed             = false;

    /** Arguments of the last alert dialog */
    private Object[]            dialogArgs          = null;

    private Thread              worker              = null;

    /** Fake key codes reserved for invoking a soft key command via explicit keyPress */
    public static int           keyLeft             = -10000;

    /** Fake key code reserved for invoking a soft key command via explicit keyPress */
    public static int           keyRight            = -20000;

    /** Shared soft key bar item */
    public static Label      sharedSoftKeyBar    = null;

    /** Header bar with logo and title */
    private Panel           headerBar           = null;

    /** Text showing screen title, i.e "Search Results" */
    private Label            headerText          = null;

    /** Currently shown popup dialog */
    public PopupScreen          dialogScreen        = null;

    /** Blocks read by readPayloadBlocks */
    public byte[][]             payloadBlocks       = null;

    /** Timer started on show and stopped on hide */
    public RefreshTimer         refreshTimer        = null;

    

    /**
     * Adds a set of option choices that represents a one-layered menu
     * In addition, sets the top line if not null
     * @param	topLine 	Optional soft key label
     * @param   labels	 	The option labels to place inside the container
     */
    public void setOptions ( String topLine, String[] labels )
    {
        if ( topLine == null )
        {
            topLine = "";
        }

        if ( useTopBar )
        {
            leftSoftKey.setLabel ( topLine );
            topText = topLine;
        }
        else
        {
            rightSoftKey.setLabel ( topLine );
            bottomText = topLine;
        }


        optionLabels = labels;

        if ( labels != null )
        {
            optionTexts = new Label[labels.length];
            optionItems = new Panel[labels.length];

            for ( int i = 0; i < labels.length; i++ )
            {
                optionTexts[i] = new Label ( labels[i], 0, -1, baseFont );
                optionTexts[i].setFocusable ( false );
                optionItems[i] = new Panel ( -1, -1, -1, 1 );
                optionItems[i].setFocusable ( false );
                optionItems[i].setId ( i );
                optionItems[i].setSelectable ( true );
                optionItems[i].setGradient ( ActionScreen.buttonFill, ActionScreen.buttonBorder, 200 );
                optionItems[i].add ( optionTexts[i], 1 );

            }
            optionsMenu.setItems ( optionItems );
        }

        rightSoftKey.setAlignment ( 3 );
    }


    /**
     * Constructs a second menu layer below the given option.
     * @param	labels		All text labels associated to a menu item
     * @param	parent 		Index of the parent option
     * */
    public void buildSubOptions ( String[] labels, int parent )
    {
        subOptionTexts = new Label[labels.length];
        subOptionItems = new Panel[labels.length];

        int len = labels.length;
        for ( int i = 0; i < len; i++ )
        {
            subOptionTexts[i] = new Label ( labels[i], 0, -1, baseFont );
            subOptionTexts[i].setFocusable ( false );
            subOptionItems[i] = new Panel ( subOptionTexts[i].getWidth(), -1, -1, 1 );
            subOptionItems[i].setFocusable ( false );
            subOptionItems[i].setSelectable ( true );
            subOptionItems[i].setGradient ( ActionScreen.buttonFill, ActionScreen.buttonBorder, 200 );
            subOptionItems[i].setId ( ( parent * 100 ) + i );
            subOptionItems[i].add ( subOptionTexts[i], 1 );
        }

        // replace the parent option by a label with an arrow
        Label master = ( Label ) ( ( Panel ) optionsMenu.getItem ( parent ) ).getItem ( 0 );
        Panel selector = new Panel ( master.getWidth() + mainApp.arrowIcon.getWidth() + 10, -1, -1, 2 );
        selector.setGradient ( ActionScreen.buttonFill, ActionScreen.buttonBorder, 200 );
        selector.setFocusable ( false );
        selector.add ( master, 1 );

        // insert triangle item
        selector.add ( mainApp.arrowIcon, 3 );

        optionsMenu.setItem ( selector, parent );

        // join the result
        optionsMenu.setSubItems ( subOptionItems, parent );
    }


    /**
     * Shows the top bar
     */
    public void showTopBar()
    {
        if ( topBar == null )
        {
            topBar = new Panel ( contentWidth, -1, -1, 1 );
            topBar.setFocusable ( true );
            topBar.setId ( keyLeft );
            topBar.setCornerRadius ( 20 );
            topBar.setGradient ( cardFill, 16777215, 200 );
            topBar.setFocusColor( frameStyle);
            topBar.setCommandListener ( this );
            topBar.add ( mainApp.topBarContent, 2 );
        }

        addItem ( topBar, itemSpacing, 10 );
    }

    /**
	 * Shows the bottom bar
	 */
    public void showBottomBar()
    {
        if ( bottomBar == null )
        {
            bottomBar = new Panel ( contentWidth, -1, -1, 1 );
            bottomBar.setFocusable ( true );
            bottomBar.setCommandListener ( this );
            bottomBar.setCornerRadius ( 20 );
            bottomBar.setGradient ( cardFill, 16777215, 200 );
            bottomBar.setFocusColor( frameStyle);
            bottomBar.add ( mainApp.bottomBarContent, 2 );
            bottomBar.setId ( keyRight );
        }

        addItem ( bottomBar, itemSpacing, 10 );
    }

    /**
     * Sets a soft key label and the command id run by the back key
     * @param topLine 	Soft key label
     * @param action	The command id to run
     */
    public void setTopAction ( String topLine, int action )
    {

        if ( topLine == null )
        {
            topLine = "";
        }

        if ( useTopBar )
        {
            rightSoftKey.setLabel ( topLine );
            bottomText = topLine;
        }
        else
        {
            leftSoftKey.setLabel ( topLine );
            topText = topLine;
        }

        pendingAction = action;
        rightSoftKey.setAlignment ( 3 );
    }

    /**
     * Generic screen with header, optional tab bar and options menu
     * @param		title		The title to appear by default
     * @param		selectedTab	The selected tab, or -1 for no tab bar
     * @param		multiCol	If false a spacer is added below the header
     */
    public ActionScreen ( String title, int selectedTab, boolean multiCol )
    {
        super ( 16777215 );

        setFullScreenMode ( true );
        activeItem = null;
        optionsMenu = null;

        try
        {
            // init caches
            cache = mainApp.storage.getCache();

            resultBlocks = null;

            // soft key labels
            cmdOk=Strings.get("CMD_OK");
            cmdBack = Strings.get("CMD_BACK");
            cmdExit = Strings.get("CMD_EXIT");
            cmdOptions = Strings.get("CMD_OPTIONS");
            cmdSkip = Strings.get("CMD_SKIP");
            cmdCreate = Strings.get("CMD_CREATE");
            cmdClear = Strings.get("CMD_CLEAR");
            cmdYes = Strings.get("CMD_YES");
            cmdNo  = Strings.get("CMD_NO");
            cmdPlaceBid   = Strings.get("CMD_PLACE_BID");
            cmdCancel     = Strings.get("CMD_CANCEL");
            cmdAddAlert = Strings.get("CMD_ADD_ALERT");
            cmdBuyIt = Strings.get("CMD_BUY_IT");
            cmdAccept = Strings.get("CMD_ACCEPT");
            cmdDecline = Strings.get("CMD_DECLINE");
            cmdSave = Strings.get("CMD_SAVE");
            cmdSearch = Strings.get("CMD_SEARCH");
            cmdSetPin = Strings.get("CMD_SET_PIN");
            cmdSelect = Strings.get("CMD_SELECT");
            cmdChange = Strings.get("CMD_CHANGE");

            setScrollable ( true );

            // main title/header text in bold.
            headerText = new Label ( title, 0, -1, boldFont, getWidth() - mainApp.logo.getWidth() );
            headerText.setAlignment ( 2 );
            setHeaderText ( title );

            headerBar = new Panel ( getWidth(), -1, -1, 2 );
            headerBar.setFocusable ( false );
            headerBar.add ( mainApp.logo, 1 );
            headerBar.add ( headerText, 1 );
            headerBar.setBackground ( -1 );

            ActionScreen.sharedSoftKeyBar = mainApp.softKeyBar;
            ActionScreen.sharedSoftKeyBar.setWidth ( getWidth() );

            
            softKeyBar = ActionScreen.sharedSoftKeyBar;
            mainApp.softKeyBar.setHeight ( ( mainApp.softKeyBar.getFont().getHeight() * 3 ) / 2 );
            ActionScreen.sharedSoftKeyBar.setHeight ( ( mainApp.softKeyBar.getFont().getHeight() * 3 ) / 2 );
            softKeyBar.setHeight ( ( mainApp.softKeyBar.getFont().getHeight() * 3 ) / 2 );
            softKeyBarHeight = softKeyBar.getHeight();

            if ( headerPanel == null )
            {
                headerPanel = new Panel ( getWidth(), -1, -1 );
                headerPanel.setIndent ( 0 );
                headerPanel.setBordered ( false );
                headerPanel.setFocusable ( false );
                if ( multiCol )
                {
                    headerPanel.setFocusGradient ( bgLight, bgAccent, 200 );
                    headerPanel.setGradient ( bgLight, bgAccent , 200);
                }
                else
                {
                    headerPanel.setFocusGradient ( bgLight, bgAccent, 200 );
                    headerPanel.setGradient ( bgLight, bgAccent, 200 );
                }
            }

            int topOffset = headerBar.getHeight();

            // reserved space for the tab navigation container
            tabBar = null;

            if ( selectedTab != -1 )
            {
                tabBar = buildTabBar ( selectedTab );
                topOffset += mainApp.tabHeight ;
                headerPanel.setFixedSize ( true, getWidth(), topOffset + 5 );
            }

            // add widgets to wrapper container
            headerPanel.add ( headerBar );
            if ( tabBar != null )
            {
                headerPanel.add ( tabBar );
            }
            addItem ( headerPanel, 0, -1 );

            this.selectedTab = selectedTab;

            if ( !multiCol )
            {
                addSpacer();
            }

            // add an options layer, upon choosing the option button
            if ( optionsMenu == null )
            {
                optionsMenu = new OptionsMenu ( new Vector(), this );
                optionsMenu.setPadding ( 20 );
                optionsMenu.setBorderColor ( grayColor );
                optionsMenu.setFocusGradient ( bgAccent, bgLight, 200 );
                optionsMenu.setColumns ( 2 );
                optionsMenu.setSoftKeyBar ( softKeyBar );
                optionsMenu.setListener ( this );
                optionsMenu.setWrap ( true );
                optionsMenu.setMargin ( ( getWidth() * 2 ) / 100 );
            }
        }
        catch( Exception whatever )
        {}
    }//End ActionScreen()

    /**
     * Set the header text, shortened with an ellipsis if too wide
     */
    public void setHeaderText ( String text )
    {
        String temp = "???";

        if ( text == null )
        {
            headerText.setText ( temp );
        }
        else
        {
            temp = text;

            if ( boldFont.stringWidth ( temp ) > getWidth() - mainApp.logo.getWidth() - 10 )
            {
                while ( boldFont.stringWidth ( temp + ( char ) 8230 ) > getWidth() - mainApp.logo.getWidth() - 10 )
                {
                    temp = temp.substring ( 0, temp.length() - 1 );
                }
                temp += ( char ) 8230;
            }
            headerText.setText ( temp );
        }
    }

    /**
    * Deletes all elements of the same class as the given one from the elements vector.
    */
    public void removeSameType ( Item element )
    {
        for ( int i = 0; i < getItems().size(); i++ )
        {
            Item e = ( Item ) getItems().elementAt ( i );
            if ( e.getClass().getName().equals ( element.getClass().getName() ) )
            {
                removeItem ( e );
                i--;
            }
        }
    }

    /**
     *	Encodes a boolean value into a boolean and returns it as byte
     */
    public byte[] encodeTrue()
    {
        byte[] tmp = new byte[1];
        tmp[0] = ( new Integer ( 1 ) ).byteValue();
        return tmp;
    }

    /**
     *	Encodes a boolean value into a boolean and returns it as byte
     */
    public byte[] encodeFalse()
    {
        byte[] tmp = new byte[1];
        tmp[0] = ( new Integer ( 0 ) ).byteValue();
        return tmp;
    }

    /**
     * Pushes the given arguments on the screen stack and opens screen 17
     * @param	body		The text passed to the screen
     * @param	target		Passed on as third argument
     * @param	subtarget	The arguments pushed on the screen stack
     */
    public void pushAndLaunch ( String body, int target, Object[] subtarget )
    {
        if ( body.length() <= 0 )
        {
            return;
        }

        resetSearchState();
        EbayMain.screenStack.push ( subtarget );
        mainApp.showScreen ( 17, new Object[]
                    {
                body, body, new Integer ( target )
                    } );
    }

    /**
     * Save a keyword to the list of stored keywords
     */
    public void saveKeyword ( String theWord )
    {
        ByteArrayOutputStream alertArray = null;
        DataOutputStream dos = null;

        try
        {
            // read the keywords so far
            ensureConnection();

            dataIn     = connection.read ( ( byte ) 10 );

            // without a keyword record yet (first use), the keyword starts the list
            String data = dataIn == null ? "" : dataIn.readUTF();
            String[] keywords = StringUtil.split ( data, '|' );

            if ( keywords == null )
            {
                throw new Exception();
            }

            for ( int s = 0; s < keywords.length; s++ )
            {
                if ( keywords[s].equals ( theWord ) )
                {
                    // already found in list
                    throw new Exception();
                }
            }

            // it is not in the list, append it
            alertArray = connection.openOutput ( ( byte ) 10 );
            dos = new DataOutputStream ( alertArray );

            data     = data.length() == 0 ? theWord : data + "|" + theWord;
            System.out.println ( "-------------------------> saving keywords " + data );
            dos.writeUTF ( data );
            dos.flush();

            alertArray.flush();

            connection.save ( alertArray.toByteArray(), ( byte ) 10 );
            System.out.println ( "------------------------------------->new list saved ==" + new String ( alertArray.toByteArray() ) );
            alertArray.reset();
        }
        catch ( Throwable th )
        {
            return;
        }
        finally
        {
            closeConnection();

            try
            {
                dos.close();
                alertArray.close();
            }
            catch ( Throwable tr )
            {
            }
        }
    }

    /**
     * Resets the default values
     */
    public void resetDefaults()
    {
        AppConfig.minPrice 	= "0";
        AppConfig.maxPrice 	= "0";
        AppConfig.endsIn 	= "0";
        AppConfig.defaultRange 		= 4;
        AppConfig.defaultSort 		= 2;
    }

    /**
     * Reads a count, the block sizes and then the blocks.
     * Blocks of size one or less are stored as boolean values.
     */
    public byte[][] readPayloadBlocks ( DataInputStream dis ) throws Throwable
    {
        payloadBlocks = null;

        if ( dis == null )
        {
            throw new NullPointerException();
        }

        int records = dis.readInt();

        // check for error
        if ( records == -120 )
        {
            throw new ApiException ( -120 );
        }
        else if ( records == -120 )
        {
            throw new ApiException ( -120 );
        }
        else if ( records <= 0 || records > 100 )
        {
            throw new ApiException ( -120 );
        }

        byte[][] result = null;

        // allocate array
        int[] sizes = new int[records];

        for ( int s = 0; s < records; s++ )
        {
            sizes[s] = dis.readInt();
        }

        result = new byte[records][];
        payloadBlocks = result;

        // now load records
        for ( int s = 0; s < sizes.length; s++ )
        {
            // single byte arrays are boolean values
            if ( sizes[s] > 1 )
            {
                byte[] tmp = new byte[sizes[s]];
                dis.readFully ( tmp );
                result[s] = tmp;
            }
            else if ( sizes[s] == 1 )
            {
                // assume a boolean value
                dis.readByte();
                result[s] = encodeTrue();
            }
            else
            {
                result[s] = encodeFalse();
            }
        }
        return result;
    }

    /**
     * Opens the record store if it is not open yet
     */
    public void ensureConnection() throws Throwable
    {
        if ( connection == null )
        {
            connection = new RecordStore();
            try
            {
                connection.open ( true );
            }
            catch ( Throwable err )
            {
                closeConnection();
                throw err;
            }
        }
    }

    /**
     * Closes the connection
     */
    public void closeConnection()
    {
        try
        {
            if ( connection != null )
            {
                connection.close();
                connection = null;
            }
        }
        catch ( Throwable err )
        {
        }
    }

    /**
     * Deletes the stored record of the given type
     */
    public void deleteRecord ( byte type )
    {
        closeConnection();

        try
        {
            ensureConnection();
            connection.delete ( type );
        }
        catch ( Throwable err )
        {
            return;
        }
        finally
        {
            closeConnection();
        }
    }

    /**
     * Runs the request to the host: GET, or POST for a request that carries
     * credentials, so that no password or PIN stands in an address
     */
    public void startRequest ( String content ) throws Throwable
    {

        synchronized ( AppConfig.requestLock )
        {
            // do not proceed if we are in closing mode
            if ( closing )
            {
                return;
            }
            
            AppConfig.requestActive     = true;
            httpClient 		= new StringUtil( content, content.indexOf ( "&password=" ) < 0 );

            // last possibility
            if ( closing )
            {
                return;
            }

            httpClient.setListener ( this );
            httpClient.setUserAgent ( "Ebay-Mobile-Client" );

            // last possibility
            if ( closing )
            {
                return;
            }

            httpClient.start();
        }
    }

    /**
     * Disposes the response from the server, if present
     */
    public synchronized void stopRequest()
    {
        if ( httpClient != null )
        {
            httpClient.cancel();
        }

        AppConfig.requestActive = false;

        try
        {
            dataIn.close();
        }
        catch ( Throwable err )
        {}

        dataIn = null;

        closeConnection();
    }

    /**
     * Handles all elements' commands selected on this screen
     * @param cmd 	The item carrying the command id
     */
    public void handleCommand ( Item cmd )
    {
        if ( !contentLoaded || cmd == null )
        {
            return;
        }

        // sort out the standalone keys
        if ( cmd.getId() == keyRight )
        {
            keyPressed ( getKeyCode ( DOWN ) );
        }
        else if ( cmd.getId() == keyLeft )
        {
            keyPressed ( getKeyCode ( UP ) );
        }
        else if ( cmd.getId() == 1 )
        {
            mainApp.showScreen ( 0, null );
        }
        else if ( cmd.getId() == 2 )
        {
            mainApp.showScreen ( 1, null );
        }
        else if ( cmd.getId() == 3 )
        {
            mainApp.showScreen ( 2, null );
        }
        
        else if ( cmd.getId() == 4 )
        {
            mainApp.showScreen ( 3, null );
        }
        else if ( cmd.getId() >= 100 && cmd.getId() < 200 )
        {
            mainApp.show ( this );
        }
    }//End handleCommand()

    /**
    * Handles clicks on the items
    */
    public void onItemClicked ( Item selectedItem )
    {
        return;
    }

    /**
     * Restore softkeys
     */
    public void restoreSoftKeys()
    {
        rightSoftKey.setLabel ( savedTopText );
        leftSoftKey.setLabel ( savedBottomText );
    }

    /**
     * Builds the tab bar with the given tab selected
     * @param	activeTab	The zero-based index of the selected tab
     */
    public Panel buildTabBar ( int activeTab )
    {
        Panel preview = new Panel ( getWidth(), -1, -1, 4 );
        preview.setSpacing ( 0 );
        preview.setIndent ( 0 );
        preview.setFocusable ( false );
        preview.setBordered ( false );

        for ( int s = 0; s < mainApp.tabs.length; s++ )
        {
            mainApp.tabs[s].setPadding ( 20 );
            mainApp.tabs[s].setHeight ( mainApp.tabHeight * 2 );
            mainApp.tabs[s].setWidth ( getWidth() / 4 );
            mainApp.tabs[s].setFocusable ( false );
            mainApp.tabs[s].setActive ( false );
            mainApp.tabs[s].setAlignment ( 6 );

            if ( s == activeTab )
            {
                mainApp.tabs[s].setBackground ( 16777215 );
                mainApp.tabs[s].setBorderColor ( 0 );
            }
            else
            {
                mainApp.tabs[s].setBackground ( -1 );
                mainApp.tabs[s].setBorderColor ( -1 );
            }

            // command id of the tab
            mainApp.tabs[s].setId ( s + 1 );

            preview.add ( mainApp.tabs[s], 1 );
        }
        preview.setHeight ( mainApp.tabHeight );
        return preview;
    }//End buildTabBar()

    /**
     * Handle touch events on the tab navigation panel
     */
    public void pointerReleased ( int x, int y )
    {
        // give precedence to a possible dialog
        if ( dialogScreen != null )
        {
            super.pointerReleased ( x, y );
            return;
        }

        // give precedence to an options layer
        if ( optionsMenu != null && optionsMenu.isOpen() )
        {
            super.pointerReleased ( x, y );
            return;
        }

        if ( isDragging() )
        {
            return;
        }

        if ( tabBar == null )
        {
            super.pointerReleased ( x, y );
            return;
        }

        int tab   = -1;

        // main tab selected
        for ( int s = 0; s < mainApp.tabs.length; s++ )
        {
            Item item = mainApp.tabs[s];

            if ( item.getX() <= x && item.getY() <= y &&
                    item.getX() + item.getWidth() >= x && item.getY() + mainApp.tabHeight >= y )
            {
                // selection found
                tab  = s;
                break;
            }
        }

        // tab hit
        if ( tab > -1 && tab < 4 && tab != selectedTab )
        {
            mainApp.showScreen ( tab, null );
            return;
        }

        // now notify the child screen as well
        super.pointerReleased ( x, y );
    }//end pointerReleased

    /**
     * List row for showing item
     * @param	attachRecord		Whether the record is attached to the row
     */
    public void showListingRow ( SearchItem record, boolean attachRecord ) throws Throwable

    {
        // standard error checks
        if ( record == null )
        {
            return;
        }
        Item icon         			= null;
        Image classImage		= null;

        classImage = record.getImage();

        if ( record.isRestricted() )
        {
            icon 			= new ImageItem ( mainApp.privateIcon.getImage() );
        }
        else
        if ( record.isImageHidden() )
        {
            icon 			= new ImageItem ( mainApp.defaultIcon.getImage() );
        }
        else
        if ( null != classImage )
        {
            icon 			= new ImageItem ( classImage );
            classImage 		= null;
        }
        else
        {
            icon 			= new ImageItem ( mainApp.defaultIcon.getImage() );
        }

        // keep both status height and title height the same
        int minHeight   = Math.max ( icon == null ? AppConfig.defaultIconSize : icon.getWidth(), Math.max ( Math.max ( mainApp.bidIcon.getWidth(), mainApp.timeIcon.getWidth() ), mainApp.sellerIcon.getWidth() ) );

        minHeight 		+=  4;

        icon.setWidth ( minHeight );

        // plain container element
        int containerWidth = contentWidth - minHeight;

        Panel retrieved       	 = null;
        Panel stepSummary	 = null;
        Panel bidInfo		 = null;
        Panel returnEntry         = null;
        Label label              = new Label ( record.getTitle(), 0, -1, baseFont, containerWidth - 5 );
        Panel preview    = new Panel ( contentWidth, -1, -1, 2 );

        preview.add ( icon, 1 );
        preview.add ( label, 1 );

        short recordBidStatus = record.getStatus();

        if ( recordBidStatus == 0 )
        {
            String myInfo = Strings.get("TEXT_RESERVE_PRICE_NOT_MET");

            bidInfo = new Panel ( contentWidth, -1, -1, 1 );

            Label statCap = new Label ( myInfo, greenColor, -1, boldFont, containerWidth );
            statCap.setTextColor( recordBidStatus == 0 ? 16711680 : 65280 );
            bidInfo.add ( statCap, 1 );
        }

        //  master price information
        if ( record.hasPrice() )
        {

            if ( AppConfig.hasBid ( record.getItemId() ) )
            {
                stepSummary 			= new Panel ( contentWidth, -1, -1, 2 );
                ImageItem merged     = new ImageItem ( mainApp.bidIcon.getImage() );
                merged.setWidth(minHeight);
                merged.setAlignment(1);

                stepSummary.add ( merged, 1 );
            }
            else
            {
                stepSummary 	= new Panel ( contentWidth, -1, -1, 1 );
            }

            Label priceCap = new Label ( localizeDecimal ( record.getPrice() ), 0, -1, Font.getFont ( Font.FACE_SYSTEM, record.getPriceStyle(), AppConfig.priceFontSize ), containerWidth );
            priceCap.setTextColor( record.getPriceColor() );
            stepSummary.add ( priceCap, 1 );
        }

        // add the time left
        if ( record.hasTimeLeft() )
        {
            ImageItem timeIcon 	= new ImageItem ( mainApp.timeIcon.getImage() );

            timeIcon.setWidth(minHeight);
            timeIcon.setAlignment(1);

            // .. switch icon upon status
            switch ( record.getTimeState() )
            {
                case 1:
                    timeIcon = new ImageItem ( mainApp.alarmIcon.getImage() );
                    break;
                default:
                    break;
            }

            retrieved = new Panel ( contentWidth, -1, -1, 2 );
            Label captionEnd = new Label ( localizeDecimal ( record.getTimeLeft() ), 39423, -1, boldFont, containerWidth );
            retrieved.add ( timeIcon, 1 );
            retrieved.add ( captionEnd, 1 );
        }

        // format the end date
        String str = AppConfig.formatDate ( StringUtil.split ( record.getEndDate(), '-' ) );

        if ( str != null )
        {
          
            str = str.length() > 1 ? str : "";

            Label dateDraw 	 = new Label ( str, 0, -1, baseFont, containerWidth );
            ImageItem merged     = new ImageItem ( mainApp.sellerIcon.getImage() );

            merged.setWidth(minHeight);
            merged.setAlignment(1);

            if ( AppConfig.findAlert ( record.getItemId() ) != null )
            {     
                returnEntry= new Panel ( contentWidth, -1, -1, 2 );
                returnEntry.add ( merged, 1 );
            }
            else
            {
                returnEntry 			= new Panel ( contentWidth, -1, -1, 1 );
            }

            returnEntry.add ( dateDraw, 1 );
        }

        // multi column collector
        ScrollPanel element = new ScrollPanel ( contentWidth, -1, 16777215 );

        if ( preview != null )
        {
            element.add ( preview );
        }

        if ( bidInfo != null )
        {
            if ( bidInfo.getOrientation() == 1 )
            {
                bidInfo.setIndent ( minHeight );
            }
            element.add ( bidInfo );
        }

        if ( stepSummary != null )
        {
            if ( stepSummary.getOrientation() == 1 )
            {
                stepSummary.setIndent ( minHeight );
            }

            element.add ( stepSummary );
        }

        if ( retrieved != null )
        {
            if ( retrieved.getOrientation() == 1 )
            {
                retrieved.setIndent ( minHeight );
            }
            element.add ( retrieved );
        }

        if ( returnEntry != null )
        {
            if ( returnEntry.getOrientation() == 1 )
            {
                returnEntry.setIndent ( minHeight );
            }
            element.add ( returnEntry );
        }

        element.setBackground ( 16777215 );
        element.setCornerRadius ( 20 );
        element.setFocusColor( frameStyle);
        element.setGradient ( cardFill, 16777215, 200 );
        element.setBorderColor ( 16777215 );
        element.selectedTextColor = greenColor;

        element.setFocusable ( true );
        element.setItemId ( record.getItemId() );
        element.setId ( 2000 );

             
        element.setCommandListener ( this );
        if ( attachRecord )
        {
            element.setRecord ( record );
        }
        addItem ( element, itemSpacing, 10 );
        
    }//End 	showListingRow()

    /**
     * Dispatches keys to the open menu or dialog, the soft key commands
     * and the tab navigation.
     * @param keyCode   The key code pressed
     */
    public void keyPressed ( int keyCode )
    {
        int gameActionCode = 0;

        try
        {
            gameActionCode = getGameAction ( keyCode ); // Raw keycode
        }
        catch ( Exception err )
        {}


        if ( optionsMenu.isOpen() )
        {
            optionsMenu.handleKey ( keyCode );
            return;
        }

        if ( settingsMode )
        {
            if ( keyCode != AppConfig.keyConfirm && gameActionCode != FIRE )
            {
                if ( keyCode == AppConfig.keyBack )
                {
                    if ( softKeyState == 0 )
                    {
                        leftSoftKey.setLabel ( savedBottomText );
                        rightSoftKey.setLabel ( savedTopText );

                        settingsMode = false;
                        AppConfig.loginPurpose  = 0;
                        mainApp.show ( this );
                        refresh();
                        return;
                    }
                    if ( softKeyState == 1 || softKeyState == 2 )
                    {
                        InputField currentEditor = ( InputField ) ( ( Panel ) dialogScreen.getFocusedItem() ).getFocusedChild();
                        currentEditor.handleKey ( AppConfig.keyClear, gameActionCode );
                    }
                    return;
                }
                return;
            }

            if ( !canSubmit )
            {
                return;
            }
            boolean newPass = true;
            if ( AppConfig.userName != null )
            {
                newPass = ( AppConfig.userName.equals ( userField.getText() ) ? false : true );
            }
            AppConfig.userName = userField.getText();
            AppConfig.password = passwordField.getText();
    
            if ( AppConfig.userName.length() == 0 || AppConfig.password.length() == 0 )
            {
                return;
            }
            AppConfig.loggedIn = true;

            if ( newPass )
            {
                try
                {
                    saveSettings();
                }
                catch ( Throwable tr )
                {
                    tr.printStackTrace();
                }
            }

            leftSoftKey.setLabel ( savedBottomText );
            rightSoftKey.setLabel ( savedTopText );
            AppConfig.loginPurpose = 0;
            
            
            endSettingsMode();            

            return;
        }//End password prompt

        if ( pinEntryMode )
        {
            pinLabel.setText ( "" );

            if ( keyCode == AppConfig.keyConfirm  || gameActionCode == FIRE )
            {
                if ( !hasInput )
                {
                    return;
                }

                AppConfig.pin = pinField.getText();
                endSettingsMode();

                pinEntryMode = false;
                restoreSoftKeys();
                return;
            }
            else if ( keyCode == AppConfig.keyBack )
            {
                if ( hasInput )
                {
                    pinField.handleKey ( AppConfig.keyClear, 0 );
                }
                else
                {
                    pinEntryMode = false;
                    restoreSoftKeys();
                    mainApp.show ( this );

                    EbayMain.lastScreen = this;
                }
                return;
            }
        }//End pin entry

        if ( exitConfirmMode )
        {
            // no: close the dialog
            if ( keyCode == AppConfig.keyBack )
            {
                dialogScreen = null;
                mainApp.show ( this );

                exitConfirmMode = false;

                // update screen
                leftSoftKey.setLabel ( savedBottomText );
                rightSoftKey.setLabel ( savedTopText );
                return;
            }
            else if ( keyCode == AppConfig.keyConfirm )
            {
                mainApp.destroyApp ( true );

                mainApp.notifyDestroyed();

                return;
            }
        }

        if ( confirmMode )
        {
            if ( keyCode == AppConfig.keyBack )
            {
                confirmMode = false;
                restoreSoftKeys();

                AppConfig.offerPin = false;
                mainApp.show ( this );
                return;
            }
            else if ( keyCode == AppConfig.keyConfirm )
            {
                confirmMode = false;

                EbayMain.screenStack.push ( savedArgs );

                mainApp.showScreen ( 10, new Object[]
                            {
                                new Integer ( AppConfig.returnScreenId ), new Short ( ( short ) 6 )
                            } );
                return;
            }
        }

        if ( keyCode == AppConfig.keyBack )
        {
            if ( pendingAction != -2 )
            {
                goBack();
            }
        }
        else if ( keyCode == AppConfig.keyConfirm )
        {
            // toggle the options menu if there is one
            if ( optionLabels != null )
            {
                if ( !optionsMenu.isOpen() )
                {
                    optionsMenu.setOpen ( true );
                    setMenuOpen ( true );
                    saveSoftKeys();

                    rightSoftKey.setLabel ( Strings.get("CMD_CANCEL") );
                    leftSoftKey.setLabel ( Strings.get("CMD_SELECT") );
                }
                else // close it
                {
                    optionsMenu.setOpen ( false );
                    setMenuOpen ( false );

                    leftSoftKey.setLabel ( savedBottomText );
                    rightSoftKey.setLabel ( savedTopText );
                }
            }
            else
            {
                Item cmd = new Label ( "" );
                cmd.setId ( 199 );
                handleCommand ( cmd );
            }
        }

        if ( keyCode == Canvas.KEY_NUM2 )
        {
            handleNumberKey();
        }
        else if ( keyCode == Canvas.KEY_NUM3 )
        {
            handleNumberKey();
        }

        // tab navigation
        if ( selectedTab != -1 )
        {
            if ( gameActionCode == LEFT )
            {
                super.needsRefresh = true;
                if ( selectedTab > 0 )
                {
                    mainApp.showScreen ( selectedTab - 1, null );
                }
                else
                {
                    mainApp.showScreen ( 3, null );
                }

                return;
            }
            else
            if ( gameActionCode == RIGHT )
            {
                super.needsRefresh = true;
                if ( selectedTab < 3 )
                {
                    mainApp.showScreen ( selectedTab + 1, null );
                }
                else
                {
                    mainApp.showScreen ( 0, null );
                }
                return;
            }
        }

        // default navigation
        super.keyPressed ( keyCode );
    }//End keyPressed()

    /**
     * Shows this screen again when a popup closes
     */
    public void onScreenClosed ( int buttonId )
    {
        mainApp.show ( this );
        EbayMain.lastScreen = this;

    }

    /**
     * Runs the pending back action as a command.
     */
    public void goBack()
    {
        Item cmd = new Label ( "" );
        cmd.setId ( pendingAction  );
        handleCommand ( cmd );
    }

    /**
     * Shows the dialog offering to set a PIN
     */
    public void showSetPinDialog ( String title )
    {
        dialogScreen = new PopupScreen ( this, greenColor );
        Panel banner     = new Panel ( 1 );
        Label textCap  = new Label ( "Info", 0, -1, boldFont, dialogScreen.innerWidth );
        textCap.setAlignment ( 2 );
        banner.add ( textCap, 1 );
        banner.setFocusable ( false );

        dialogScreen.append ( banner );

        // and nice stripe
        dialogScreen.addItem ( new Separator ( 1, dialogScreen.innerWidth, 1, 0, defaultColor, -1 ), 5, 2 );

        Panel container = new Panel ( 2 );
        container.add ( mainApp.infoIcon, 1 );
        textCap = new Label ( title, 0, -1, baseFont, dialogScreen.innerWidth - mainApp.infoIcon.getWidth() );
        container.add ( textCap, 1 );
        container.setFocusable ( false );
        dialogScreen.append ( container );

        dialogScreen.dialogHeight = dialogScreen.measureHeight() + softKeyBar.getHeight();

        // save software keys and change this
        saveSoftKeys();
        leftSoftKey.setLabel ( Strings.get("CMD_SET_PIN") );
        rightSoftKey.setLabel ( Strings.get("CMD_NO_SET_PIN") );

        mainApp.show ( dialogScreen );

        confirmMode = true;

        AppConfig.pinOffered = true;
        try
        {
            saveSettings();
        }
        catch ( Throwable tr )
        {
            tr.printStackTrace();
        }
    }

    /**
     * Persistent storage for storing application shared data
     */
    public void saveSettings() throws Throwable
    {
        ByteArrayOutputStream alertArray = null;
        DataOutputStream dos 	= null;

        try
        {

            ensureConnection();

            alertArray 	= connection.openOutput ( ( byte ) 7 );

            dos 	= new DataOutputStream ( alertArray );
            dos.writeShort ( AppConfig.siteId );
            dos.writeUTF ( AppConfig.localeName );
            dos.writeShort ( AppConfig.currencyId );
            dos.writeBoolean ( AppConfig.showImages );
            dos.writeBoolean ( AppConfig.autoSync );
            dos.writeBoolean ( AppConfig.usePin );

            dos.writeBoolean ( AppConfig.pinOffered );

            alertArray.flush();
            dos.flush();
            connection.save ( alertArray.toByteArray(), ( byte ) 7 );

            if ( AppConfig.userName != null )
            {
                alertArray.reset();
                dos.close();
                alertArray 	= connection.openOutput ( ( byte ) 1 );
                dos 	= new DataOutputStream ( alertArray );
                dos.writeUTF ( AppConfig.userName );
                alertArray.flush();
                dos.flush();
                connection.save ( alertArray.toByteArray(), ( byte ) 1 );
            }

            if ( AppConfig.appId != null )
            {
                alertArray.reset();
                dos.close();
                alertArray 	= connection.openOutput ( ( byte ) 8 );
                dos 	= new DataOutputStream ( alertArray );
                dos.writeUTF ( AppConfig.appId );
                alertArray.flush();
                dos.flush();
                connection.save ( alertArray.toByteArray(), ( byte ) 8 );
            }
            
            alertArray.reset();
            dos.close();
            alertArray 	= connection.openOutput ( ( byte ) 9 );
            dos 	= new DataOutputStream ( alertArray );
            dos.writeInt ( AppConfig.alertCounter );
            alertArray.flush();
            dos.flush();

            connection.save ( alertArray.toByteArray(), ( byte ) 9 );
            

        }
        catch ( Throwable th )
        {
            throw th;
        }
        finally
        {
            closeConnection();

            try
            {
                alertArray.reset();
                dos.close();
            }
            catch ( Throwable tr )
            {}
        }
    }//End saveSettings()

    /**
     * Shows a yes/no dialog; yes exits the application
     */
    public void showConfirmDialog ( String prompt )
    {
        dialogScreen = new PopupScreen ( this, greenColor );
        Label textCap  = new Label ( prompt, 0, -1, baseFont, dialogScreen.innerWidth );
        textCap.setAlignment ( 2 );
        dialogScreen.append ( textCap );

        dialogScreen.dialogHeight = dialogScreen.measureHeight() + softKeyBar.getHeight();

        // save software keys and change this
        savedBottomText  = leftSoftKey.getLabel();
        savedTopText     = rightSoftKey.getLabel();

        leftSoftKey.setLabel ( Strings.get("CMD_YES") );
        rightSoftKey.setLabel ( Strings.get("CMD_NO") );

        mainApp.show ( dialogScreen );

        // set the dialog mode so that all events are directly redirected to that dialog
        exitConfirmMode = true;
    }

    /**
     * Called when the element is activated
     */
    public void resumeScreen()
    {
        contentLoaded    = false;
        resumed            = true;
        needsRefresh       = false;
        closing            = false;

        mainApp.show ( this );
    }

    /**
     * Shows the PIN entry dialog
     */
    public void showPinPrompt ( String prompt, Item image )
    {
        pinField  = null;
        dialogScreen    = new PopupScreen ( this, greenColor );
        dialogScreen.pinMode = true;

        Panel container = new Panel ( 2 );
        container.add ( image, 1 );

        Label textCap = new Label ( prompt, 0, -1, baseFont, dialogScreen.innerWidth - mainApp.bidIcon.getWidth() );
        textCap.setAlignment ( 2 );
        container.add ( textCap, 1 );
        container.setFocusable ( false );
        dialogScreen.append ( container );

        // and nice stripe
        dialogScreen.addItem ( new Separator ( 1, dialogScreen.innerWidth, 1, 0, defaultColor, -1 ), 5, 2 );

        pinLabel = new Label ( "", 12976128, -1, baseFont, dialogScreen.innerWidth );
        pinLabel.setAlignment ( 2 );
        dialogScreen.append ( pinLabel );

        // input field cap
        Label fieldCap = new Label ( Strings.get("TEXT_ENTER_PIN"), 0, -1, baseFont, baseFont.stringWidth ( Strings.get("TEXT_ENTER_PIN") + "   " ) );
        pinField = new InputField ( AppConfig.fieldMaxLength, 5, dialogScreen.innerWidth - fieldCap.getWidth() - 10, -1 );
        pinField.setFocusable ( true );
        pinField.setBorderColor ( grayColor );
        pinField.setSelectable ( true );
        pinField.setFocusColor( frameStyle );
        pinField.setFont ( baseFont );
        pinField.setListener ( this );

        pinField.setInputMode ( 8 );
        pinField.setPassword ( true );

        container = new Panel ( dialogScreen.innerWidth, -1, -1, 2 );
        container.add ( fieldCap, 1 );
        container.add ( pinField, 1 );
        container.setAlignment ( 1 );
        dialogScreen.append ( container );

        pinEntryMode = true;
        dialogScreen.layoutItems();
        container.setAlignment ( 1 );

        // software keys available
        leftSoftKey.setLabel ( "" );
        rightSoftKey.setLabel ( cmdCancel );

        dialogScreen.dialogHeight = dialogScreen.measureHeight() + softKeyBar.getHeight();

        mainApp.show ( dialogScreen );

    }//End showPinPrompt()

    /**
     * Gets invoked when the screen is going to show.
     */
    public void showNotify()
    {
        super.showNotify();

        // clear editors after a dialog
        if ( dialogScreen != null )
        {
            dialogScreen = null;
            clearEditors();
           
        }
        if ( contentLoaded )
        {
            return;
        }

        if ( refreshTimer != null )
        {
            refreshTimer.start();
        }

        // load the content on a worker thread, one load at a time
        if ( worker == null || !worker.isAlive() )
        {
            worker = new Thread() { public void run() { loadContent(); } };
            worker.start();
        }
    }//end showNotify

    /**
     * Clears any input supplying fields
     */
    public void clearEditors()
    {
        if ( userField != null )
        {
            userField.setEditing ( false );
            userField = null;
        }
        if ( passwordField != null )
        {
            passwordField.setEditing ( false );
            passwordField = null;
        }
        if ( pinField != null )
        {
            pinField.setEditing ( false );
            pinField = null;
        }
    }

    /**
     * Gets invoked when the next screen is activated.
     */
    public void hideNotify()
    {

        if ( refreshTimer != null )
        {
            refreshTimer.stop();
        }

        super.hideNotify();
    }//End hideNotify()

    /**
     * Shows the alert screen
     * @param title The title to appear in the alert layer
     * @param subtitle The subtitle
     * @param message A message to appear below the subtitle
     * @param info Additional info text
     * @param type The alert type
     * @param dismissible Whether the dialog is dismissible
     */
    public void showAlertDialog ( String title, String subtitle, String message, String info, int type, boolean dismissible )
    {
        dialogArgs = new Object[]
        {
            title,
            subtitle,
            message,
            new Integer ( type ),
            info,
            this, new Boolean ( dismissible )
        };
        mainApp.showScreen ( 13, dialogArgs );
    }

    /**
     * Going back to the previous screen -- only used by explicit methods or global trapping errors
     */
    public void popScreen()
    {
        if ( EbayMain.screenStack.empty() )
        {
            mainApp.showScreen ( 0, null );
        }
        else
        {
            try
            {
                mainApp.showScreen ( lastScreenId, ( Object[] ) EbayMain.screenStack.pop() );
            }
            catch ( Throwable err )
            {
                mainApp.showScreen ( 0, null );
            }
        }
    }

    /**
     * Shows an alert for the error and resets the PIN or password
     * on an authentication error.
     */
    public void handleError ( Throwable error )
    {
        // do not build it upon exiting act
        if ( closing )
        {
            return;
        }

        if ( error instanceof ApiException )
        {
            // check authentication first
            if ( ( ( ApiException ) error ).getCode() == -108 )
            {
                if ( AppConfig.usePin )
                {
                    AppConfig.pin = null;
                }
                else
                {
                    AppConfig.password  = null;
                    AppConfig.loggedIn = false;
                }
            }

            ApiException err = ( ApiException ) error;
            showAlertDialog ( err.getTitle(), err.getSubtitle(), err.getMessage(), null, err.getType(), true );
        }
        else
        {
            error.printStackTrace();

            // regular error block
            String[] heads = {Strings.get("LOADING_INIT_FAILURE_TITLE"), Strings.get("APPLICATION_ERROR_SUBTITLE"), Strings.get("APPLICATION_ERROR_MSG"), null};
            showAlertDialog ( heads[0], heads[1], heads[2], null, 1, true );
        }
    }//end handleError


    /**
     * Saves the favorites list, or deletes the record if it is empty.
     */
    public synchronized void saveFavorites() throws Throwable
    {
        if ( AppConfig.favorites.isEmpty() )
        {
            deleteRecord ( ( byte ) 4 );
            return;
        }

        ByteArrayOutputStream os;

        ensureConnection();
        os = connection.openOutput ( AppConfig.favorites.size(), ( byte ) 4 );

        for ( int i = 0; i < AppConfig.favorites.size(); i++ )
        {
            os.write ( ( ( SearchItem ) AppConfig.favorites.elementAt ( i ) ).toBytes() );
        }

        os.flush();
        // store this
        connection.save ( os.toByteArray(), ( byte ) 4 );
        os.close();
        closeConnection();
    }

    /**
     * Saves the alerts list, or deletes the record if it is empty.
     */
    public synchronized void saveAlerts() throws Throwable
    {
        if ( AppConfig.alerts.isEmpty() )
        {
            deleteRecord ( ( byte ) 5 );
            return;
        }

        ByteArrayOutputStream os;

        ensureConnection();
        os = connection.openOutput ( AppConfig.alerts.size(), ( byte ) 5 );

        for ( int i = 0; i < AppConfig.alerts.size(); i++ )
        {
            os.write ( ( ( SearchItem ) AppConfig.alerts.elementAt ( i ) ).toBytes() );
        }

        os.flush();
        // store this
        connection.save ( os.toByteArray(), ( byte ) 5 );
        os.close();

        closeConnection();
    }

    /**
     * Saves the searches list, or deletes the record if it is empty.
     */
    public synchronized void saveSearches() throws Throwable
    {
        if ( AppConfig.searches.isEmpty() )
        {
            deleteRecord ( ( byte ) 13 );
            return;
        }

        ByteArrayOutputStream os;

        ensureConnection();
        os = connection.openOutput ( AppConfig.searches.size(), ( byte ) 13 );

        for ( int i = 0; i < AppConfig.searches.size(); i++ )
        {
            os.write ( ( ( SearchItem ) AppConfig.searches.elementAt ( i ) ).toBytes() );
        }

        os.flush();
        // store this
        connection.save ( os.toByteArray(), ( byte ) 13 );
        os.close();

        closeConnection();
    }

    /**
     * Saves the counters and the notes list.
     */
    public synchronized void saveCountersAndNotes() throws Throwable
    {
        ByteArrayOutputStream alertArray = null;
        DataOutputStream dos 	= null;

        try
        {
            ensureConnection();

            alertArray 	= connection.openOutput ( ( byte ) 16 );
            dos 	= new DataOutputStream ( alertArray );

            dos.writeShort ( AppConfig.bidCount );
            dos.writeShort ( AppConfig.watchCount );
            dos.writeShort ( AppConfig.alertCount );
            dos.writeShort ( AppConfig.noteCount );

            ItemNote meta;
            if ( !AppConfig.notes.isEmpty() )
            {
                dos.writeShort ( ( short ) AppConfig.notes.size() );
                for ( int i = 0; i < AppConfig.notes.size(); i++ )
                {
                    meta = null;

                    try
                    {
                        meta = ( ItemNote ) AppConfig.notes.elementAt ( i );
                    }
                    catch ( Exception ex )
                    {
                        meta = null;
                    }

                    if ( meta != null )
                    {
                        dos.write ( meta.toBytes() );
                    }
                }
            }

            alertArray.flush();
            dos.flush();
            connection.save ( alertArray.toByteArray(), ( byte ) 16 );
        }
        catch ( Throwable th )
        {
            throw th;
        }
        finally
        {
            closeConnection();
            try
            {
                alertArray.reset();
                dos.close();
            }
            catch ( Throwable tr )
            {}
        }//end finally
    }//end saveCountersAndNotes


    public synchronized void saveAllowList() throws Throwable
    {
        if ( AppConfig.allowList.isEmpty() )
        {
            deleteRecord ( ( byte ) 14 );
            return;
        }

        ByteArrayOutputStream os;

        ensureConnection();
        os = connection.openOutput ( AppConfig.allowList.size(), ( byte ) 14 );

        for ( int i = 0; i < AppConfig.allowList.size(); i++ )
        {
            os.write ( ( ( SearchItem ) AppConfig.allowList.elementAt ( i ) ).toBytes() );
        }

        os.flush();
        // store this
        connection.save ( os.toByteArray(), ( byte ) 14 );
        os.close();

        closeConnection();
    }

    /**
     * Saves the history list, or deletes the record if it is empty.
     */
    public synchronized void saveHistory() throws Throwable
    {
        ByteArrayOutputStream os  = null;

        try 
        {
            if ( AppConfig.history.isEmpty() )
            {
                deleteRecord ( ( byte ) 12 );
                return;
            }

            ensureConnection();
            os = connection.openOutput ( AppConfig.history.size(), ( byte ) 12 );

            for ( int i = 0; i < AppConfig.history.size(); i++ )
            {
                os.write ( ( ( AlertRecord ) AppConfig.history.elementAt ( i ) ).toBytes() );
            }

            os.flush();
    

            // store this
            connection.save ( os.toByteArray(), ( byte ) 12 );
        }
        catch ( Throwable th )
        {
            throw th;
        }
        finally
        {
             closeConnection();
             try
             {
                 os.reset();
                 dataIn      = null;
             }
             catch ( Throwable tr )
             {}
        }
    }//end saveHistory

    /**
     * Accepts the value to set for max items if it is larger than the current one.
     */
    public void setMaxItems ( short max )
    {
        if ( max <= 0 || max <= AppConfig.maxItems )
        {
            return;
        }

        AppConfig.maxItems = max;

        if ( AppConfig.autoSync )
        {
            mainApp.updateStorage();
        }
    }

    /**
     * Create and show a status message. Example:
     * <code><pre>
     * Item template = showWaitBox ( "Sending request...");
     * // ...
     * removeItem(template);
     * </pre></code>
     */
    public Item showWaitBox ( String loadMsg )
    {
        ScrollPanel shadow = new ScrollPanel ( contentWidth, -1, 16777215 );
        Panel container  = new Panel ( 1 );
        Label textCap = new Label ( loadMsg, 16777215, grayColor, baseFont, contentWidth );
        textCap.setFocusable ( false );
        
        container.setFocusable ( false );
        shadow.setFocusable ( false );
        textCap.setAlignment ( 1 );
        container.add ( textCap, 1 );
        shadow.add ( container );

        addItem ( shadow, itemSpacing, 5 );

        return shadow;
    }

    /**
     * Removes the alert subscription for the item on the server and locally.
     */
    public void unsubscribeAlert ( SearchItem removeMe, boolean toastMsg ) throws Throwable
    {
        if ( removeMe == null )
        {
            return;
        }

        if ( toastMsg )
        {
            String[] heads = {Strings.get("LOADING_STOP_ALERT_TITLE"), Strings.get("LOADING_STOP_ALERT_SUBTITLE"), Strings.get("LOADING_STOP_ALERT_MESSAGE") + " \"" + removeMe.getTitle() + "\"", Strings.get("LOADING_STOP_ALERT_INFO")};

            showAlertDialog ( heads[0], heads[1], heads[2], heads[3], 5, false );
        }

        if ( closing )
        {
            throw new Exception();
        }

        String url = AppConfig.baseUrl  + "alertunsubscribe.do?appid=" + AppConfig.appId 

                   		+ "&itemid=" + removeMe.getItemId() 

                      	+ "&pin=" + ( AppConfig.pin == null ? "0" : AppConfig.pin )
                    
                      	+ "&username=" + ( AppConfig.userName == null ? "0" : StringUtil.urlEncode ( AppConfig.userName ) )
                    
                      	+ "&password=" + ( AppConfig.password == null ? "0" : StringUtil.urlEncode ( AppConfig.password ) );
        

	        // actually perform service
	        startRequest ( url );
	        httpClient.waitForResponse();
	
	        // a status other than 0 is an error
	        if ( httpClient.getStatus() != 0 )
	        {
	            throw new ApiException ( httpClient.getStatus() );
	        }
	        if ( toastMsg && !closing )
	        {
	            String[] heads = {Strings.get("LOADING_ALERTS_STOPPED_TITLE"), Strings.get("LOADING_ALERTS_STOPPED_SUBTITLE"), Strings.get("LOADING_ALERTS_STOPPED_MESSAGE"), Strings.get("LOADING_ALERTS_STOPPED_INFO")};
	
	            showAlertDialog ( heads[0], heads[1], heads[2], heads[3], 2, true );
	        }
	        // remove from the list
	        AppConfig.removeAlert ( removeMe.getItemId() );
	        saveHistory();
      
    }//end unsubscribeAlert

    /**
     * Removes an item from the watch list on the server and locally.
     */
    public void removeFromWatchlist ( String id ) throws Throwable
    {
        SearchItem removeMe = AppConfig.findWatchItem ( id );
        if ( removeMe == null )
        {
            return;
        }

        String title                          	= removeMe.getTitle();
        String[] dialogPack                   	= new String[4];
        dialogPack[0] 					= Strings.get("LOADING_WATCHL_REMOVE_TITLE");
        dialogPack[1] 					= Strings.get("LOADING_WATCHL_REMOVE_SUBTITLE");

        dialogPack[2] 					= AppConfig.replace ( Strings.get("LOADING_WATCHL_REMOVE_MESSAGE"), "<productTitle>", title );

        dialogPack[3] 					= Strings.get("LOADING_WATCHL_REMOVE_INFO");

        showAlertDialog ( dialogPack[0], dialogPack[1], dialogPack[2], dialogPack[3], 5, false );

        if ( closing )
        {
            return;
        }
        
        String url = AppConfig.baseUrl  + "removefromwatchlist.do?appid=" + AppConfig.appId 

        			+ "&itemid=" + id

                    + "&pin=" + ( AppConfig.pin == null ? "0" : AppConfig.pin )
                    
                    + "&username=" + ( AppConfig.userName == null ? "0" : StringUtil.urlEncode ( AppConfig.userName ) )
                    
                    + "&password=" + ( AppConfig.password == null ? "0" : StringUtil.urlEncode ( AppConfig.password ) );

        // actually perform service
        startRequest ( url );
        httpClient.waitForResponse();

        // a status other than 0 is an error
        if ( httpClient.getStatus() != 0 )
        {
            throw new ApiException ( httpClient.getStatus() );
        }
        
        // remove from subscription
        if ( AppConfig.findAlert ( removeMe.getItemId() ) != null )
        {
            unsubscribeAlert ( removeMe, false );
        }


        // remove active from cache
        AppConfig.removeWatchItem ( id );

        // cached image ?
        AppConfig.removeCachedImage ( id );

        AppConfig.watchCount--;

        saveCountersAndNotes();

        saveFavorites();

        if ( closing )
        {
            return;
        }

        dialogPack[0] = Strings.get("LOADING_WATCHL_REMOVE_SUCC_TITLE");
        dialogPack[1] = Strings.get("LOADING_WATCHL_REMOVE_SUCC_SUBTITLE");
        dialogPack[2] = AppConfig.replace ( Strings.get("LOADING_WATCHL_REMOVE_SUCC_MESSAGE"), "<productTitle>", title );
        dialogPack[3] = Strings.get("LOADING_WATCHL_REMOVE_SUCC_INFO");

        // final alert
        showAlertDialog ( dialogPack[0], dialogPack[1], dialogPack[2], dialogPack[3], 2, true );
    }

    /**
     * Reset search values.
     */
    public void resetSearchState()
    {
        // reset static values used by search panels
        AppConfig.searchResults        = null;
        AppConfig.searchOffset = 0;
        AppConfig.searchTotal = 0;
    }

    /**
     * Replaces the decimal point by the separator of the current locale
     */
    public String localizeDecimal ( String currency )
    {
        if ( currency == null )
        {
            return "";
        }

        // now look for the dot
        int lastSep = currency.lastIndexOf ( '.' );

        // no dot is present at all
        if ( lastSep < 0 )
        {
            return currency;
        }
        // dot is found and is set to , for locales other than 0, 1 and 4
        short locale = AppConfig.getLocale();
        return currency.replace ( currency.charAt ( lastSep ), ( locale == 0 || locale == 1 || locale == 4 ) ? '.' : ',' );
    }

    /**
     * Opposite of the method above
     */
    public String normalizeDecimal ( String currency )
    {
        if ( currency == null )
        {
            return "";
        }

        int lastSep = currency.lastIndexOf ( ',' );

        // ok, no international locale set
        if ( lastSep < 0 )
        {
            return currency;
        }

        return currency.replace ( currency.charAt ( lastSep ), '.' );
    }

    /**
     * Shows the dialog prompting the user to enter the login details
     */
    public void showLoginPrompt ( int screenId, Item image )
    {
        EbayMain.loginPending = true;
        dialogScreen           = new PopupScreen ( this, greenColor );

        Panel container = new Panel ( 2 );
        Label helpText = new Label ( "", 0, -1, baseFont, dialogScreen.innerWidth - mainApp.infoIcon.getWidth() );

        switch ( screenId )
        {
            case -1:
                helpText.setText ( Strings.get("TEXT_SETT_PW_MSG") );
                break;
            default:
                helpText.setText ( Strings.get("TEXT_LOGIN_MSG") );
                break;
        }


        helpText.setAlignment ( 1 );
        container.add ( image, 1 );
        container.add ( helpText, 1 );
        container.setFocusable ( false );
        dialogScreen.append ( container );

        // and nice stripe
        Separator stripe = new Separator ( 1, dialogScreen.innerWidth, 1, 0, defaultColor, -1 );
        dialogScreen.addItem ( stripe, 5, 2 );

        // hint label shared by both fields
        helpText = new Label ("abc", 0, -1, boldFont, dialogScreen.innerWidth - 7 );
        helpText.setFocusable ( false );
        helpText.setAlignment ( 3 );
        dialogScreen.append ( helpText );

        // add the user caption and field
        Label userCap = new Label ( Strings.get("TEXT_SETT_USER_LABEL"), 0, -1, baseFont, dialogScreen.innerWidth / 2 );
        userField = new InputField ( AppConfig.fieldMaxLength, 0, dialogScreen.innerWidth - userCap.getWidth() - 5, -1 );
        userField.setFocusable ( true );
        userField.setBorderColor ( 11119017 );
        userField.setSelectable ( true );
        userField.setFocusColor( frameStyle );
        userField.setListener ( this );
        userField.setName ( "user" );
        userField.setFont ( baseFont );
        if ( AppConfig.userName != null )
        {
            userField.setText ( AppConfig.userName );
        }

        Panel userRow = new Panel ( 2 );

        userRow.setFocusable ( true );

        userRow.add ( userCap, 1 );
        userRow.add ( userField, 1 );
        userRow.setAlignment ( 1 );
        dialogScreen.addItem ( userRow, 0, 0 );

        // and password caption
        Label passwordCap = new Label ( Strings.get("TEXT_SETT_PW_LABEL"), 0, -1, baseFont, dialogScreen.innerWidth / 2 );
        passwordField   = new InputField ( AppConfig.fieldMaxLength, 0, dialogScreen.innerWidth - userCap.getWidth() - 5, -1 );
        passwordField.setPassword ( true );
        passwordField.setFocusable ( true );
        passwordField.setSelectable ( true );
        passwordField.setBorderColor ( 11119017 );
        passwordField.setFocusColor( frameStyle );
        passwordField.setListener ( this );
        passwordField.setName ( "pw" );
        passwordField.setFont ( baseFont );

        userField.setHintLabel(helpText);
        passwordField.setHintLabel(helpText);


        // now build the password container
        container = new Panel ( 2 );
        container.setFocusable ( true );
        container.setFocusable ( true );

        container.add ( passwordCap, 1 );
        container.add ( passwordField, 1 );
        container.setAlignment ( 1 );
        dialogScreen.addItem ( container, 0, 5 );

        dialogScreen.layoutItems();

        userRow.setAlignment ( 1 );

        dialogScreen.dialogHeight = dialogScreen.measureHeight() + softKeyBar.getHeight();

        leftSoftKey.setLabel ( "" );
        rightSoftKey.setLabel ( cmdCancel );

        softKeyState = 0;
        canSubmit = false;

        settingsMode = true;
        mainApp.show ( dialogScreen );

    }//end showLoginPrompt()

    /**
     * Field change callback; validates the field.
     */
    public void changeFieldCallback ( InputField field )
    {
        onFieldValidate ( field );
        return;
    }

    /**
     * Field got focus.
     */
    public void onEditFocus ( InputField field )
    {
        return;
    }

    /**
     * Switches the right soft key between cancel and clear in the dialogs
     */
    public void onFieldValidate ( InputField field )
    {
        if ( field == null )
        {
            return;
        }
        if ( settingsMode || pinEntryMode )
        {
            if ( field.getLength() <= 0 )
            {
                rightSoftKey.setLabel ( cmdCancel );
                softKeyState  	 	= 0;
                hasInput        	= false;
            }
            else
            {
                rightSoftKey.setLabel ( cmdClear );
                softKeyState  	= 2;
                hasInput         	= true;
            }
        }
        // update soft key bar
        softKeyBar.refresh();
    }

    /**
     * Updates the soft keys according to the entered text
     */
    public void onFieldChanged ( InputField field )
    {
        if ( field == null )
        {
            return;
        }

        // operate only if user has typed something. otherwise return
        if ( !field.isChanged() )
        {
            return;
        }

        // now set the state of the cancel button according to whether the input is empty
        hasInput    = false;
        canSubmit   = false;

        if ( ! ( field.getText().length() <= 0 || field.getLength() <= 0 ) )
        {
            hasInput = true;
        }

        if ( hasInput )
        {
            rightSoftKey.setLabel ( cmdClear );
            softKeyState = 2;
        }
        else
        {
            rightSoftKey.setLabel ( cmdCancel );
            softKeyState = 0;
        }

        // login dialog: offer the action once both fields are filled
        if ( settingsMode )
        {
            if ( passwordField.getText().length() > 0 && userField.getText().length() > 0 )
            {
                canSubmit = true;
            }

            if ( canSubmit )
            {
                switch ( AppConfig.loginPurpose )
                {
                    case 0:
                        leftSoftKey.setLabel ( Strings.get("CMD_CREATE") );
                        break;
                    case 1:
                        leftSoftKey.setLabel ( Strings.get("CMD_ADD_ALERT") );
                        break;
                    case 2:
                        leftSoftKey.setLabel ( Strings.get("CMD_ADD_ALERT") );
                        break;
                    case 4:
                        leftSoftKey.setLabel ( Strings.get("CMD_PLACE_BID") );
                        break;
                    case 5:
                        leftSoftKey.setLabel ( Strings.get("CMD_BUY_IT") );
                        break;
                    default:
                        leftSoftKey.setLabel ( Strings.get("CMD_OK") );
                        break;
                }
            }
            else
            {
                leftSoftKey.setLabel ( "" );
            }
        }
        if ( pinEntryMode )
        {
            if ( hasInput )
            {
                leftSoftKey.setLabel ( cmdOk );
            }
            else
            {
                leftSoftKey.setLabel ( "" );
            }
        }

        // update soft key bar
        softKeyBar.refresh();
    }

    /**
     * Leaves settings mode
     */
    public void endSettingsMode()
    {
        settingsMode        = false;
    }

    /**
     * Save the software keys, then proceed
     */
    public void saveSoftKeys()
    {
        savedBottomText = leftSoftKey.getLabel();
        savedTopText    = rightSoftKey.getLabel();
    }

    /**
     * Adds a small spacer object
     */
    private void addSpacer()
    {
        Spacer re = new Spacer ( getWidth() );
        re.setFocusable ( false );
        re.setBordered ( false );
        re.setAlignment ( 4 );
        addItem ( re, 0, 0 );
    }

}
