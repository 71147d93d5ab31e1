package de.ixmevo;

import java.io.DataInputStream;
import java.util.Stack;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import de.dynetic.event.CloseListener;
import de.dynetic.gui.CanvasScreen;
import de.dynetic.gui.ImageItem;
import de.dynetic.gui.Item;
import de.dynetic.gui.Label;
import de.dynetic.gui.RefreshTimer;
import de.ixmevo.misc.AppConfig;
import de.ixmevo.misc.RecordStore;
import de.ixmevo.objects.AlertRecord;
import de.ixmevo.objects.ItemNote;
import de.ixmevo.objects.SearchItem;

/**
 * The MIDlet. It shows the splash screen while it sets up the settings, texts,
 * icons and saved records, then opens the home search screen (the Getting
 * Started guide on the very first start), and builds the screens by id.
 */
public class EbayMain extends MIDlet
{
    /** Arguments of the screens to return to, pushed by the screens */
    public static Stack         screenStack         = new Stack();

    /** The screen shown last, set by the screens */
    public static ActionScreen  lastScreen          = null;

    /** The home search screen, set by it */
    public static ActionScreen  homeScreen          = null;

    /** Set while the login dialog is asked for */
    public static boolean       loginPending        = false;

    /** Whether the loading dialog shows hints instead of its message */
    public static boolean       hintsEnabled        = false;

    /** The record store wrapper, also holding the picture cache */
    public RecordStore          storage             = null;

    /** The four tab labels and the height of the tab bar */
    public Item[]               tabs                = null;
    public int                  tabHeight;

    /** The soft key bar shared by all screens */
    public Label                softKeyBar          = null;

    /** Contents of the paging bars: previous page, next page */
    public Item                 topBarContent       = null;
    public Item                 bottomBarContent    = null;

    /** Shown beside the search box on the home screen */
    public Item                 busyIndicator       = null;

    /** The status icons of the Getting Started guide */
    public RefreshTimer[]       statusIcons         = null;

    /** Icons (blank placeholders made in code) */
    public ImageItem            logo, arrowIcon, infoIcon, alarmIcon, bidIcon, defaultIcon, privateIcon, sellerIcon, timeIcon,
                                logoItem, negativeIcon, positiveIcon, scoreIcon, arrowLeft, arrowRight, iconRight, okIcon,
                                placeholderPicture, waitIcon, confirmIcon, saveIcon, dialogIcon, editIcon;

    /** Radio images of the advanced search and the 16-frame strip of the loading animation */
    public Image                selectedIcon, unselectedIcon, loadingImage;

    /** The splash screen, null until startApp */
    private SplashScreen        splash              = null;

    /** The screen whose request the open loading dialog waits for */
    private ActionScreen        loadingParent       = null;

    /** The screen that asked to be told when it closes */
    private CloseListener       closeListener       = null;

    /** The thread that carries out the display's events, once known */
    private Thread              eventThread         = null;

    /**
     * Shows the splash screen and sets up the application on a thread of its
     * own, so that the splash paints and its Exit works meanwhile.
     */
    public void startApp()
    {
        // started before: resumed after pauseApp
        if ( splash != null )
        {
            return;
        }

        BaseScreen.mainApp = this;

        String locale = System.getProperty ( "microedition.locale" );
        splash = new SplashScreen ( locale == null ? "" : locale, this );
        Display.getDisplay ( this ).setCurrent ( splash );

        new Thread()
        {
            public void run()
            {
                setUp();
            }
        }.start();
    }

    /**
     * Reads the settings, texts, icons and records, then shows the first screen.
     */
    private void setUp()
    {
        // settings from the JAD
        String value = getAppProperty ( "Server-URL" );
        if ( value != null )
        {
            AppConfig.baseUrl = value.trim();
        }
        value = getAppProperty ( "MIDlet-Version" );
        if ( value != null )
        {
            AppConfig.version = value.trim();
        }
        splash.setProgress ( 10 );

        // texts: the first look-up reads them
        Strings.get ( "APP_NAME" );
        splash.setProgress ( 20 );

        CanvasScreen.screenWidth = splash.getWidth();

        makeIcons();
        splash.setProgress ( 40 );

        makeBars();
        splash.setProgress ( 60 );

        boolean firstStart = false;

        try
        {
            firstStart = readRecords();
        }
        catch ( Throwable e )
        {
            e.printStackTrace();
        }
        splash.setProgress ( 100 );

        if ( firstStart )
        {
            // shows itself; its back key goes to the home screen. The settings
            // record it saves marks that the guide has been shown.
            GettingStartedScreen guide = new GettingStartedScreen ( new Object[] { new Integer ( 1 ) } );
            try
            {
                guide.saveSettings();
            }
            catch ( Throwable e )
            {
                e.printStackTrace();
            }
        }
        else
        {
            showScreen ( 1, null );
        }
    }

    /**
     * Makes the icons as blank images.
     */
    private void makeIcons()
    {
        logo = icon ( 32, 16 );
        arrowIcon = icon ( 8, 8 );
        infoIcon = icon ( 16, 16 );
        alarmIcon = icon ( 16, 16 );
        bidIcon = icon ( 16, 16 );
        defaultIcon = icon ( 32, 32 );
        privateIcon = icon ( 32, 32 );
        sellerIcon = icon ( 16, 16 );
        timeIcon = icon ( 16, 16 );
        logoItem = icon ( 64, 32 );
        negativeIcon = icon ( 16, 16 );
        positiveIcon = icon ( 16, 16 );
        scoreIcon = icon ( 16, 16 );
        arrowLeft = icon ( 16, 16 );
        arrowRight = icon ( 16, 16 );
        iconRight = icon ( 16, 16 );
        okIcon = icon ( 16, 16 );
        placeholderPicture = icon ( 96, 96 );
        waitIcon = icon ( 32, 32 );
        confirmIcon = icon ( 32, 32 );
        saveIcon = icon ( 32, 32 );
        dialogIcon = icon ( 24, 24 );
        editIcon = icon ( 16, 16 );

        // the option rows' radio marks: a ring, filled when chosen
        selectedIcon = Image.createImage ( 12, 12 );
        unselectedIcon = Image.createImage ( 12, 12 );
        Graphics mark = unselectedIcon.getGraphics();
        mark.setColor ( 0x404040 );
        mark.drawArc ( 0, 0, 11, 11, 0, 360 );
        mark = selectedIcon.getGraphics();
        mark.setColor ( 0x404040 );
        mark.drawArc ( 0, 0, 11, 11, 0, 360 );
        mark.fillArc ( 3, 3, 6, 6, 0, 360 );
        // 16 square frames side by side
        loadingImage = Image.createImage ( 16 * 24, 24 );
    }

    /**
     * Returns a blank image of the given size as an item.
     */
    private ImageItem icon ( int width, int height )
    {
        return new ImageItem ( Image.createImage ( width, height ) );
    }

    /**
     * Makes the tabs, the soft key bar, the paging bar contents, the busy
     * indicator and the status icons.
     */
    private void makeBars()
    {
        Font small = Font.getFont ( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
        String[] tabKeys = { "TAB_HOT_ITEMS", "TAB_SEARCH", "TAB_MY_ACCOUNT", "TAB_ALERTS" };

        tabHeight = small.getHeight() + 4;
        tabs = new Item[tabKeys.length];
        for ( int i = 0; i < tabKeys.length; i++ )
        {
            tabs[i] = new Label ( Strings.get ( tabKeys[i] ), 0, -1, small );
        }

        softKeyBar = new Label ( "", 16777215, 4210752, BaseScreen.boldFont );

        topBarContent = new Label ( Strings.get ( "TEXT_PREVIOUS_PAGE" ), 0, -1, BaseScreen.boldFont );
        bottomBarContent = new Label ( Strings.get ( "TEXT_NEXT_PAGE" ), 0, -1, BaseScreen.boldFont );

        busyIndicator = icon ( 16, 16 );

        statusIcons = new RefreshTimer[4];
        for ( int i = 0; i < statusIcons.length; i++ )
        {
            statusIcons[i] = new RefreshTimer ( Image.createImage ( 16 * 2, 16 ), 16, 16, 2 );
        }
    }

    /**
     * Reads back the records the screens save, and makes an app id if there is
     * none (saved with the settings on the first start).
     * @return  Whether this is the very first start (no settings record yet)
     */
    private boolean readRecords() throws Throwable
    {
        boolean firstStart;

        storage = new RecordStore();
        storage.open ( true );

        try
        {
            // user name
            DataInputStream in = storage.read ( ( byte ) 1 );
            if ( in != null )
            {
                AppConfig.userName = in.readUTF();
            }
            splash.setProgress ( 65 );

            // watch list
            in = storage.read ( ( byte ) 4 );
            if ( in != null )
            {
                for ( int n = in.readUnsignedByte(); n > 0; n-- )
                {
                    AppConfig.favorites.addElement ( SearchItem.read ( in ) );
                }
            }
            splash.setProgress ( 70 );

            // settings, in the order of ActionScreen.saveSettings
            in = storage.read ( ( byte ) 7 );
            firstStart = ( in == null );
            if ( in != null )
            {
                AppConfig.siteId = in.readShort();
                AppConfig.localeName = in.readUTF();
                AppConfig.currencyId = in.readShort();
                AppConfig.showImages = in.readBoolean();
                AppConfig.autoSync = in.readBoolean();
                AppConfig.usePin = in.readBoolean();
                AppConfig.pinOffered = in.readBoolean();
                // a PIN is offered once
                AppConfig.offerPin = !AppConfig.pinOffered;
            }
            splash.setProgress ( 75 );

            // app id
            in = storage.read ( ( byte ) 8 );
            if ( in != null )
            {
                AppConfig.appId = in.readUTF();
            }
            else
            {
                // saved with the settings on the first start
                AppConfig.appId = String.valueOf ( System.currentTimeMillis() );
            }

            // alert counter
            in = storage.read ( ( byte ) 9 );
            if ( in != null )
            {
                AppConfig.alertCounter = in.readInt();
            }
            splash.setProgress ( 80 );

            // alert records
            in = storage.read ( ( byte ) 12 );
            if ( in != null )
            {
                for ( int n = in.readUnsignedByte(); n > 0; n-- )
                {
                    AppConfig.history.addElement ( AlertRecord.read ( in ) );
                }
            }
            splash.setProgress ( 85 );

            // counters and notes, in the order of ActionScreen.saveCountersAndNotes
            in = storage.read ( ( byte ) 16 );
            if ( in != null )
            {
                AppConfig.bidCount = in.readShort();
                AppConfig.watchCount = in.readShort();
                AppConfig.alertCount = in.readShort();
                AppConfig.noteCount = in.readShort();
                if ( in.available() > 0 )
                {
                    for ( int n = in.readShort(); n > 0; n-- )
                    {
                        AppConfig.notes.addElement ( ItemNote.read ( in ) );
                    }
                }
            }
            splash.setProgress ( 90 );
        }
        finally
        {
            storage.close();
        }

        return firstStart;
    }

    /**
     * Builds the screen of the given id and shows it. Ids of screens that are
     * not part of this program (0 hot items, 2 my account, 3 alerts,
     * 10 settings) open the home search screen.
     * @param id    The screen id
     * @param args  The arguments for the screen's constructor
     */
    public void showScreen ( int id, Object[] args )
    {
        switch ( id )
        {
            case 1:
                show ( new SearchScreen ( args ) );
                break;
            case 13:
                // args[5] is the screen whose request the dialog waits for
                loadingParent = ( args != null && args.length > 5 ) ? ( ActionScreen ) args[5] : null;
                show ( new LoadingScreen ( args ) );
                break;
            case 17:
                show ( new SearchResultsScreen ( args ) );
                break;
            case 23:
                // shows itself
                new ItemDetailScreen ( args );
                break;
            case 82:
                // built whole in its constructor, nothing to load
                AdvSearchScreen advanced = new AdvSearchScreen ( args );
                advanced.contentLoaded = true;
                show ( advanced );
                break;
            case 83:
                // shows itself
                new FeedbackScreen ( args );
                break;
            case 99:
                HelpScreen help = new HelpScreen ( args );
                // the help topics show themselves and load their text; the about
                // page (7) is built locally, so it is marked loaded and shown here
                if ( args != null && args.length > 1 && args[1] instanceof Short && ( ( Short ) args[1] ).shortValue() == 7 )
                {
                    help.contentLoaded = true;
                    show ( help );
                }
                break;
            default:
                show ( new SearchScreen ( null ) );
                break;
        }
    }

    /**
     * Makes a screen current. A screen whose content is not loaded starts
     * loading it when it is shown (ActionScreen.showNotify). The switch is
     * carried out later on the event thread; a caller on another thread waits
     * for it (at most a second), as the screens go on as if the screen were
     * shown, e.g. build the next dialog that the screen's showNotify must not drop.
     * @param screen    The screen or dialog to show
     */
    public void show ( CanvasScreen screen )
    {
        Display display = Display.getDisplay ( this );
        display.setCurrent ( screen );
        if ( Thread.currentThread() == eventThread )
        {
            return;
        }
        final Object done = new Object();
        synchronized ( done )
        {
            display.callSerially ( new Runnable()
            {
                public void run()
                {
                    eventThread = Thread.currentThread();
                    synchronized ( done )
                    {
                        done.notify();
                    }
                }
            } );
            try
            {
                done.wait ( 1000 );
            }
            catch ( InterruptedException e )
            {
            }
        }
    }

    /**
     * Drops the request in flight: the one the open loading dialog waits for.
     */
    public void cancelRequest()
    {
        ActionScreen screen = loadingParent;
        if ( screen != null )
        {
            screen.stopRequest();
        }
    }

    /**
     * Registers the screen to be told when it closes.
     * @param listener  The screen
     */
    public void addListener ( CloseListener listener )
    {
        closeListener = listener;
    }

    /**
     * Saves the settings and counters to the record store, called when they
     * change with automatic synchronisation on.
     */
    public void updateStorage()
    {
        ActionScreen screen = lastScreen;
        if ( screen == null )
        {
            return;
        }

        try
        {
            screen.saveSettings();
            screen.saveCountersAndNotes();
        }
        catch ( Throwable e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Nothing to release while paused.
     */
    public void pauseApp()
    {
    }

    /**
     * Drops the request in flight before the application ends.
     * @param unconditional     Ignored; the application always ends
     */
    public void destroyApp ( boolean unconditional )
    {
        cancelRequest();
    }
}
