/*
 * Shows a user's feedback profile. loadContent fetches the profile over HTTP and parses the
 * pipe-delimited response into summary fields and two vectors of negative and positive entries.
 * rebuildPanels then replaces the screen's items with a summary (first page) or top bar (later
 * pages), the sections allowed by filter, and a bottom bar when more entries remain. page and
 * filter are the shared state: menu clicks and UP/DOWN on navigation items change them and call
 * resumeScreen. onScreenClosed sets closing, which loadContent checks between steps so a cancelled
 * load stops early.
 */
package de.ixmevo;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import de.dynetic.gui.Item;
import de.dynetic.gui.Label;
import de.dynetic.gui.Panel;
import de.dynetic.gui.Panel;
import de.ixmevo.misc.ApiException;
import de.ixmevo.misc.AppConfig;
import de.ixmevo.misc.ScrollPanel;
import de.ixmevo.misc.StringUtil;

public class FeedbackScreen extends ActionScreen
{
   /**
    * Constructor arguments: element 0 is the username and the optional element 1 an Integer last
    * screen id. Settings, help and about push this array onto mainApp.screenStack before switching
    * screens.
    */
   private Object[] initData = null;
   /**
    * The position of each entry is its click id in onItemClicked: 0 refresh, 3 settings, 4 help, 5
    * about, 6 exit. Entries 1 and 2 carry the feedback and goto sub-menus built in the
    * constructor.
    */
   private String[] mainMenuItems = { Strings.get( "MENU_FEEDBACK_REFRESH" ), Strings.get( "MENU_SHOW" ), Strings.get( "MENU_GOTO" ), Strings.get( "MENU_SETTINGS" ), Strings.get( "MENU_HELP" ), Strings.get( "MENU_ABOUT" ), Strings.get( "MENU_EXIT" ) };
   private String[] gotoMenuItems = { Strings.get( "MENU_GOTO_HOTITEMS" ), Strings.get( "MENU_GOTO_SEARCH" ), Strings.get( "MENU_GOTO_MYEBAY" ), Strings.get( "MENU_GOTO_ALERTS" ) };
   private String[] feedbackMenuItems = { Strings.get( "MENU_FEEDBACK_POS" ), Strings.get( "MENU_FEEDBACK_NEG" ), Strings.get( "MENU_FEEDBACK_SUM" ) };

   private String username = null;
   private int defaultLimit = 10;
   private int minPage = 1;
   private int maxItems = 30;
   private int defaultFilter = 1;

   /**
    * One-based page sent with each request. Any value above 1 replaces the summary with the top
    * bar and hides empty section headers.
    */
   private short page = 1;
   /**
    * Entries requested per page. It also decides whether a bottom bar is shown: page * pageLimit
    * is compared with the sum of both totals.
    */
   private int pageLimit = 50;
   /**
    * Section filter sent to the server and applied locally: 0 builds both sections, 1 builds only
    * negative, 2 builds only positive.
    */
   private short filter = 0;
   /**
    * Summary values taken unchanged from the first response line and shown by the summary
    * builders.
    */
   private String score = "";
   private String positivePercent = "";
   private String positiveText = "";
   private String negativeText = "";
   /**
    * Totals across all pages. A zero total shows the no-items label in place of rows, and their
    * sum drives paging.
    */
   private int positiveTotal = 0;
   private int negativeTotal = 0;

   /**
    * Holds the response only while loadContent runs. rebuildPanels does nothing when it is null,
    * and the finally block clears it.
    */
   private String[] responseLines;

   /**
    * Each element is a String[2] of entry text and info. Both vectors are created per load and
    * emptied and nulled in finally, so they are only filled during loadContent.
    */
   private Vector positiveItems = null;
   private Vector negativeItems = null;

   /**
    * Section header panels, kept as scroll targets. A null value tells onItemClicked that the
    * section was not built on this page.
    */
   private Panel negativeSection = null;
   private Panel positiveSection = null;
   /**
    * Kept only so rebuildPanels can remove them before the next build.
    */
   private Label negativeEmptyLabel, positiveEmptyLabel;


   public FeedbackScreen( Object[] initData )
   {
      super( Strings.get( "TITLE_FEEDBACK" ), -1, false );

      this.initData = initData;

      // A null array leaves username null, so the screen is neither configured nor shown.
      if( initData != null )
      {
         this.username = (String)initData[0];

         if( initData.length > 1 )
         {
            this.lastScreenId = ((Integer)initData[1]).intValue();
         }

      }

      // Without a username nothing is set up and the screen is not shown.
      if( this.username == null )
      {
         return;
      }

      this.setOptions( cmdOptions, mainMenuItems );

      // Attaches sub-menus to main menu entries 2 (goto) and 1 (feedback). Their clicks arrive
      // with ids 200-203 and 100-102.
      this.buildSubOptions( gotoMenuItems, 2 );
      this.buildSubOptions( feedbackMenuItems, 1 );

      this.optionsMenu.setMode( 4 );
      this.setTopAction( cmdBack, -3 );

      mainApp.show( this );

   }

   public void loadContent()
   {
      // A load that already completed is not repeated. contentLoaded is only set at the very end
      // of a successful load.
      if( this.contentLoaded )
      {
         return;
      }

      // Clears a cancel left from an earlier close, so this load is not aborted at once.
      this.closing = false;

      try
      {

         // Shows the loading dialog. The user may close the screen meanwhile, and the check right
         // after sees that through closing.
         this.showAlertDialog(
            Strings.get( "LOADING_FEEDBACK_TITLE" ),
            Strings.get( "LOADING_FEEDBACK_SUBTITLE" ),
            Strings.get( "LOADING_FEEDBACK_MESSAGE" ),
            Strings.get( "LOADING_FEEDBACK_INFO" ),
            5,
            true );

         if( this.closing )
         {
            return;
         }


         // The username is URL-encoded; page, limit and filter are sent as plain numbers.
         this.startRequest( AppConfig.baseUrl
            + "getuserfeedback.do?"
            + "appid=" + AppConfig.appId
            + "&username=" + StringUtil.urlEncode( username )
            + "&page=" + page
            + "&limit=" + pageLimit
            + "&filter=" + filter );

         if( this.closing )
         {
            return;
         }

         responseLines = super.httpClient.readLines();

         if( this.closing )
         {
            return;
         }

         // A non-zero client status becomes an ApiException, which the catch block passes to
         // handleError.
         if( super.httpClient.getStatus() != 0 )
         {
            throw new ApiException( super.httpClient.getStatus() );
         }


         // first line: score|percent|positive|negative|positive total|negative total
         String[] parts = StringUtil.split( responseLines[0], '|' );

         // A first line with fewer than six fields, or non-numeric totals, throws here and also
         // ends in handleError.
         this.score = parts[0];
         this.positivePercent = parts[1];
         this.positiveText = parts[2];
         this.negativeText = parts[3];
         this.positiveTotal = Integer.parseInt( parts[4] );
         this.negativeTotal = Integer.parseInt( parts[5] );

         // Fresh vectors for this load. The finally block discards them after the panels are
         // built.
         this.negativeItems = new Vector( 0, 1 );
         this.positiveItems = new Vector( 0, 1 );

         // last line holds the item count
         try
         {
            // The last line is read as a short item count. If it does not parse, the failure is
            // ignored and setMaxItems is not called.
            super.setMaxItems( Short.parseShort( responseLines[responseLines.length - 1] ) );
         }
         catch( Throwable t )
         {
         }

         // entry lines: type ("0" negative, "1" positive)|text|info
         for( int i = 1; i < responseLines.length - 1; i++ )
         {
            parts = StringUtil.split( responseLines[i], '|' );

            if( parts[0].equals( "0" ) )
            {
               negativeItems.addElement( new String[] { parts[1], parts[2] } );
            }
            else if( parts[0].equals( "1" ) )
            {
               positiveItems.addElement( new String[] { parts[1], parts[2] } );
            }

         }

         if( this.closing )
         {
            return;
         }

         // Must run while responseLines and the vectors are still set, because the finally block
         // clears them.
         this.rebuildPanels();

         if( this.closing )
         {
            return;
         }

         // Starts at the top. If a filter is active, it then jumps to that section's header.
         this.scrollToTop();

         if( filter == 1 )
         {
            this.scrollTo( negativeSection );
         }
         else if( filter == 2 )
         {
            this.scrollTo( positiveSection );
         }

         if( this.closing )
         {
            return;
         }

         mainApp.show( this );

         if( this.closing )
         {
            return;
         }

         mainApp.lastScreen = this;

         if( this.closing )
         {
            return;
         }

         this.repaint();

         // Only reached when every step succeeded. A return on closing leaves it false, so a later
         // call loads again.
         this.contentLoaded = true;

      }
      catch( Throwable t )
      {
         this.handleError( t );
         return;
      }
      finally
      {
         // Runs on every exit, including early returns on closing and errors, releasing the
         // request and the parsed data.
         this.stopRequest();
         this.responseLines = null;

         if( positiveItems != null )
         {
            positiveItems.removeAllElements();
            positiveItems = null;
         }

         if( negativeItems != null )
         {
            negativeItems.removeAllElements();
            negativeItems = null;
         }

      }

   }

   private void rebuildPanels()
   {
      // Only meaningful during loadContent, since the response is cleared afterwards.
      if( responseLines == null ) return;

      // The template ScrollPanel selects the item type to remove. The summary panel and every
      // entry row are ScrollPanels.
      this.removeSameType( new ScrollPanel( 0, 0, 0 ) );

      if( super.bottomBar != null )
      {
         this.removeItem( super.bottomBar );
         super.bottomBar = null;
      }

      if( super.topBar != null )
      {
         this.removeItem( super.topBar );
         super.topBar = null;
      }

      if( this.positiveSection != null )
      {
         this.removeItem( this.positiveSection );
         this.positiveSection = null;
      }
      if( this.negativeSection != null )
      {
         this.removeItem( this.negativeSection );
         this.negativeSection = null;
      }

      if( this.negativeEmptyLabel != null )
      {
         this.removeItem( this.negativeEmptyLabel );
         this.negativeEmptyLabel = null;
      }

      if( this.positiveEmptyLabel != null )
      {
         this.removeItem( this.positiveEmptyLabel );
         this.positiveEmptyLabel = null;
      }



      // The summary appears only on the first page. Later pages get the top bar in its place.
      if( page > 1 )
      {
         this.showTopBar();
      }
      else
      {
         this.chooseSummaryLayout();
      }

      this.buildNegativeSection();
      this.buildPositiveSection();

      // Example: pageLimit 50 with totals 30 and 40 gives 70. Page 1 compares 50 < 70 and adds a
      // bottom bar. Page 2 compares 100 < 70 and adds none.
      if( page * pageLimit < positiveTotal + negativeTotal )
      {
         this.showBottomBar();
      }

   }

   private void buildNegativeSection()
   {
      // Skipped when only positive feedback is requested.
      if( filter == 2 )
      {
         return;
      }

      // On later pages the header is omitted when this page has no negative entries. On page 1 it
      // is always built.
      if( page > 1 )
      {
         if( negativeItems == null )
         {
            return;
         }
         if( negativeItems.isEmpty() )
         {
            return;
         }
      }

      Label headText = new Label( Strings.get( "TEXT_FEEDBACK_HEAD_NEG" ), 0xFFFFFF, 0x808080, baseFont, contentWidth );
      negativeSection = new Panel( this.getWidth(), -1, -1, 1 );
      negativeSection.add( headText, 1 );
      negativeSection.setFocusable( false );
      this.addItem( negativeSection, itemSpacing, 5 );

      // No negative feedback at all: the header plus a no-items label, without rows.
      if( negativeTotal == 0 )
      {
         negativeEmptyLabel = new Label( Strings.get( "TEXT_NO_ITEMS" ), 0x000000, 0xFFFFFF, baseFont, contentWidth );
         negativeEmptyLabel.setFocusable( false );
         this.addItem( negativeEmptyLabel, itemSpacing, 5 );
         return;
      }

      // The total is non-zero but this page holds none, so only the header remains.
      if( negativeItems == null ) return;
      if( negativeItems.isEmpty() ) return;

      int size = negativeItems.size();

      // Leaves room beside the text for the icon plus 10 pixels.
      int textWidth = contentWidth - mainApp.negativeIcon.getWidth() - 10;

      for( int i = 0; i < size; i++ )
      {
         // Each entry is a focusable row. The row pairs the icon with a stacked pair of labels:
         // entry text in black above its info in grey.
         ScrollPanel row = new ScrollPanel( contentWidth, -1, -1 );
         row.setLeftMargin( 20 );
         row.setRightMargin( 20 );
         row.setFocusable( true );

         row.setBorderColor( 0x808080 );
         row.setFocusColor( 0x808080 );

         Panel ld = new Panel( textWidth, -1, -1, 1 );
         ld.add( new Label( ( (String[])negativeItems.elementAt( i ) )[0], 0x000000, -1, baseFont, textWidth ), 2 );

         Panel rd = new Panel( textWidth, -1, -1, 1 );
         rd.add( new Label( ( (String[])negativeItems.elementAt( i ) )[1], 0x808080, -1, baseFont, textWidth ), 2 );

         Panel labels = new Panel( textWidth, -1, -1 );
         ld.setFocusable( false );
         rd.setFocusable( false );
         labels.add( ld );
         labels.add( rd );

         Panel content = new Panel( contentWidth, -1, -1, 2 );
         content.add( mainApp.negativeIcon, 1 );
         content.add( labels, 2 );
         content.setFocusable( false );

         row.add( content );

         this.addItem( row, itemSpacing, 5 );

         labels = null;
         ld = null;
         rd = null;
         content = null;
         row = null;
      }

   }

   private void buildPositiveSection()
   {

      // Skipped when only negative feedback is requested. Otherwise it follows the same rules as
      // buildNegativeSection.
      if( filter == 1 )
      {
         return;
      }

      if( page > 1 )
      {
         if( positiveItems == null )
         {
            return;
         }
         if( positiveItems.isEmpty() )
         {
            return;
         }
      }

      Label headText = new Label( Strings.get( "TEXT_FEEDBACK_HEAD_POS" ), 0xFFFFFF, 0x808080, baseFont, contentWidth );
      positiveSection = new Panel( this.getWidth(), -1, -1, 1 );
      positiveSection.add( headText, 1 );
      positiveSection.setFocusable( false );
      this.addItem( positiveSection, itemSpacing, 5 );

      // No positive feedback at all: the header plus a no-items label, without rows.
      if( positiveTotal == 0 )
      {
         positiveEmptyLabel = new Label( Strings.get( "TEXT_NO_ITEMS" ), 0x000000, 0xFFFFFF, baseFont, contentWidth );
         positiveEmptyLabel.setFocusable( false );
         this.addItem( positiveEmptyLabel, itemSpacing, 5 );
         return;
      }

      // The total is non-zero but this page has no positive entries.
      if( positiveItems == null ) return;
      if( positiveItems.isEmpty() ) return;

      int size = positiveItems.size();

      // Text width leaves the positive icon's width plus 10 pixels.
      int textWidth = contentWidth - mainApp.positiveIcon.getWidth() - 10;

      for( int i = 0; i < size; i++ )
      {
         // Same row structure as the negative section, with the positive icon.
         ScrollPanel row = new ScrollPanel( contentWidth, -1, -1 );
         row.setFocusable( true );

         row.setBorderColor( 0x808080 );
         row.setFocusColor( 0x808080 );

         row.setLeftMargin( 20 );
         row.setRightMargin( 20 );

         Panel ld = new Panel( textWidth, -1, -1, 1 );
         ld.add( new Label( ( (String[])positiveItems.elementAt( i ) )[0], 0x000000, -1, baseFont, textWidth ), 2 );

         Panel rd = new Panel( textWidth, -1, -1, 1 );
         rd.add( new Label( ( (String[])positiveItems.elementAt( i ) )[1], 0x808080, -1, baseFont, textWidth ), 2 );

         ld.setFocusable( false );
         rd.setFocusable( false );

         Panel labels = new Panel( textWidth, -1, -1 );
         labels.add( ld );
         labels.add( rd );

         Panel content = new Panel( contentWidth, -1, -1, 2 );
         content.add( mainApp.positiveIcon, 1 );
         content.add( labels, 2 );
         content.setFocusable( false );

         row.add( content );


         this.addItem( row, itemSpacing, 5 );

         labels = null;
         ld = null;
         rd = null;
         content = null;
         row = null;
      }

   }

   // side by side layout when every label and value fit on one line, stacked otherwise
   private void chooseSummaryLayout()
   {
      int maxWidth = 0;

      // Each row's width is its bold label plus its value in the base font. For example, a
      // 60-pixel label and a 40-pixel value give 100; with the 10 added below, that is 110, so the
      // wide layout needs contentWidth of at least 110.
      maxWidth = Math.max( maxWidth, boldFont.stringWidth( Strings.get( "TEXT_FEEDBACK_MPROFILE" ) ) +
            baseFont.stringWidth( username ) );

      maxWidth = Math.max( maxWidth, boldFont.stringWidth( Strings.get( "TEXT_FEEDBACK_SCORE" ) ) +
            baseFont.stringWidth( score ) );

      maxWidth = Math.max( maxWidth, boldFont.stringWidth( Strings.get( "TEXT_FEEDBACK_POSPERCENT" ) ) +
            baseFont.stringWidth( positivePercent ) );

      maxWidth = Math.max( maxWidth, boldFont.stringWidth( Strings.get( "TEXT_FEEDBACK_POSITIVE" ) ) +
            baseFont.stringWidth( positiveText ) );

      maxWidth = Math.max( maxWidth, boldFont.stringWidth( Strings.get( "TEXT_FEEDBACK_NEGATIVE" ) ) +
            baseFont.stringWidth( negativeText ) );

      // Padding between label and value in the side-by-side layout.
      maxWidth += 10;

      if( maxWidth <= contentWidth )
      {
         this.buildWideSummary();
      }
      else
      {
         this.buildNarrowSummary();
      }

   }

   private void buildWideSummary()
   {

      ScrollPanel panel = new ScrollPanel( contentWidth, -1, -1 );
      panel.setFocusable( true );

      Panel topLabelComposite = new Panel( contentWidth, -1, -1, 2 );
      Panel scoreLabelComposite = new Panel( contentWidth, -1, -1, 2 );
      Panel perLabelComposite = new Panel( contentWidth, -1, -1, 2 );
      Panel posLabelComposite = new Panel( contentWidth, -1, -1, 2 );
      Panel negLabelComposite = new Panel( contentWidth, -1, -1, 2 );

      // One label column width, the widest label plus 5, shared by all rows so the values line up.
      // The positive and negative labels are measured in baseFont because they are drawn in it.
      int labelWidth = 0;
      labelWidth = Math.max( labelWidth, boldFont.stringWidth( Strings.get( "TEXT_FEEDBACK_MPROFILE" ) ) );
      labelWidth = Math.max( labelWidth, boldFont.stringWidth( Strings.get( "TEXT_FEEDBACK_SCORE" ) ) );
      labelWidth = Math.max( labelWidth, boldFont.stringWidth( Strings.get( "TEXT_FEEDBACK_POSPERCENT" ) ) );
      labelWidth = Math.max( labelWidth, baseFont.stringWidth( Strings.get( "TEXT_FEEDBACK_POSITIVE" ) ) );
      labelWidth = Math.max( labelWidth, baseFont.stringWidth( Strings.get( "TEXT_FEEDBACK_NEGATIVE" ) ) );
      labelWidth += 5;

      Label topLabel = new Label( Strings.get( "TEXT_FEEDBACK_MPROFILE" ), 0, -1, boldFont, labelWidth );
      Label scoreLabel = new Label( Strings.get( "TEXT_FEEDBACK_SCORE" ), 0, -1, boldFont, labelWidth );
      Label perLabel = new Label( Strings.get( "TEXT_FEEDBACK_POSPERCENT" ), 0, -1, boldFont, labelWidth );
      Label posLabel = new Label( Strings.get( "TEXT_FEEDBACK_POSITIVE" ), 0, -1, baseFont, labelWidth );
      Label negLabel = new Label( Strings.get( "TEXT_FEEDBACK_NEGATIVE" ), 0, -1, baseFont, labelWidth );

      // Keeps every label at the shared column width.
      topLabel.setFixedWidth( true );
      scoreLabel.setFixedWidth( true );
      perLabel.setFixedWidth( true );
      posLabel.setFixedWidth( true );
      negLabel.setFixedWidth( true );

      Panel scoreValueComposite = new Panel( contentWidth - labelWidth, -1, -1, 2 );


      Label top = new Label( username, 0, -1, baseFont, contentWidth - labelWidth );
      // The score value shares its row with the score icon, so the icon width plus 5 is taken off.
      Label scoreVal = new Label( score, 0, -1, baseFont, contentWidth - labelWidth - mainApp.scoreIcon.getWidth() - 5 );
      Label percentVal = new Label( positivePercent, 0, -1, baseFont, contentWidth - labelWidth );
      Label positiveVal = new Label( positiveText, positiveColor, -1, baseFont, contentWidth - labelWidth );
      // Negative text is red; positive text uses positiveColor.
      Label negativeVal = new Label( negativeText, 0xC60000, -1, baseFont, contentWidth - labelWidth );

      scoreValueComposite.add( mainApp.scoreIcon, 1 );
      scoreValueComposite.add( scoreVal, 1 );

      topLabelComposite.add( topLabel, 1 );
      topLabelComposite.add( top, 1 );

      scoreLabelComposite.add( scoreLabel, 1 );
      scoreLabelComposite.add( scoreValueComposite, 1 );

      perLabelComposite.add( perLabel, 1 );
      perLabelComposite.add( percentVal, 1 );

      negLabelComposite.add( negLabel, 1 );
      negLabelComposite.add( negativeVal, 1 );

      posLabelComposite.add( posLabel, 1 );
      posLabelComposite.add( positiveVal, 1 );

      // Row order is profile, score, percent, positive, negative, regardless of the order the
      // composites were filled.
      panel.add( topLabelComposite );
      panel.add( scoreLabelComposite );
      panel.add( perLabelComposite );
      panel.add( posLabelComposite );
      panel.add( negLabelComposite );

      // Appended after rebuildPanels has removed older ScrollPanels, so only one summary exists at
      // a time.
      this.append( panel );

   }

   private void buildNarrowSummary()
   {

      ScrollPanel panel = new ScrollPanel( contentWidth, -1, -1 );
      panel.setFocusable( true );

      // Each label gets its own full-width row on a light grey background, with its value on a
      // white row below.
      Panel topLabelComposite = new Panel( contentWidth, -1, 0xEEEEEE, 1 );
      Panel scoreLabelComposite = new Panel( contentWidth, -1, 0xEEEEEE, 1 );
      Panel perLabelComposite = new Panel( contentWidth, -1, 0xEEEEEE, 1 );
      Panel posLabelComposite = new Panel( contentWidth, -1, 0xEEEEEE, 1 );
      Panel negLabelComposite = new Panel( contentWidth, -1, 0xEEEEEE, 1 );
      Panel topValueComposite = new Panel( contentWidth, -1, -1, 1 );
      Panel scoreValueComposite = new Panel( contentWidth, -1, -1, 1 );
      Panel perValueComposite = new Panel( contentWidth, -1, -1, 1 );
      Panel posValueComposite = new Panel( contentWidth, -1, -1, 1 );
      Panel negValueComposite = new Panel( contentWidth, -1, -1, 1 );

      Label topLabel = new Label( Strings.get( "TEXT_FEEDBACK_MPROFILE" ), 0, -1, boldFont, contentWidth );
      Label scoreLabel = new Label( Strings.get( "TEXT_FEEDBACK_SCORE" ), 0, -1, boldFont, contentWidth );
      Label perLabel = new Label( Strings.get( "TEXT_FEEDBACK_POSPERCENT" ), 0, -1, boldFont, contentWidth );
      Label posLabel = new Label( Strings.get( "TEXT_FEEDBACK_POSITIVE" ), 0, -1, baseFont, contentWidth );
      Label negLabel = new Label( Strings.get( "TEXT_FEEDBACK_NEGATIVE" ), 0, -1, baseFont, contentWidth );

      Panel scoreValueHComposite = new Panel( contentWidth, -1, -1, 2 );

      Label top = new Label( username, 0, 0xFFFFFF, baseFont, contentWidth );
      // The score row again subtracts the icon width plus 5 for the icon beside it.
      Label scoreVal = new Label( score, 0, 0xFFFFFF, baseFont, contentWidth - mainApp.scoreIcon.getWidth() - 5 );
      Label percentVal = new Label( positivePercent, 0, 0xFFFFFF, baseFont, contentWidth );
      Label positiveVal = new Label( positiveText, positiveColor, 0xFFFFFF, baseFont, contentWidth );
      Label negativeVal = new Label( negativeText, 0xC60000, 0xFFFFFF, baseFont, contentWidth );

      scoreValueHComposite.add( mainApp.scoreIcon, 1 );
      scoreValueHComposite.add( scoreVal, 1 );

      topLabelComposite.add( topLabel, 1 );
      topValueComposite.add( top, 3 );

      scoreLabelComposite.add( scoreLabel, 1 );
      scoreValueComposite.add( scoreValueHComposite, 3 );

      perLabelComposite.add( perLabel, 1 );
      perValueComposite.add( percentVal, 3 );

      posLabelComposite.add( posLabel, 1 );
      posValueComposite.add( positiveVal, 3 );

      negLabelComposite.add( negLabel, 1 );
      negValueComposite.add( negativeVal, 3 );

      // Label and value rows alternate, in the same order as the wide layout.
      panel.add( topLabelComposite );
      panel.add( topValueComposite );

      panel.add( scoreLabelComposite );
      panel.add( scoreValueComposite );

      panel.add( perLabelComposite );
      panel.add( perValueComposite );

      panel.add( posLabelComposite );
      panel.add( posValueComposite );

      panel.add( negLabelComposite );
      panel.add( negValueComposite );

      this.append( panel );

   }


   public void handleCommand( Item component )
   {

      // A command whose id equals pendingAction pops this screen. All others go to the parent
      // handler.
      if( component.getId() == pendingAction )
      {
         this.popScreen();
      }
      else
      {
         super.handleCommand( component );
      }

   }

   public void onScreenClosed( int screenID )
   {
      // Setting closing first makes a running loadContent stop at its next check; then the request
      // is cancelled and the screen popped.
      this.closing = true;
      mainApp.cancelRequest();
      this.popScreen();
   }

   public void keyPressed( int keyCode )
   {
      int gameActionCode = 0;

      try
      {
         // getGameAction can throw for some key codes. Then gameActionCode stays 0 and the key
         // goes straight to the parent.
         gameActionCode = this.getGameAction( keyCode );
      }
      catch( Throwable t )
      {
      }

      // While the options menu is open it receives every key.
      if( this.optionsMenu.isOpen() )
      {
         this.optionsMenu.handleKey( keyCode );
         return;
      }
      else if( gameActionCode == Canvas.UP || gameActionCode == Canvas.DOWN )
      {
         Item focusItem = this.getFocusedItem();

         if( focusItem != null )
         {

            // page navigation items only react while fully visible
            if( focusItem instanceof Panel &&
                  focusItem.isVisibleIn(
                     0, titleBar.getHeight(),
                     this.getWidth(), this.getHeight() - softKeyBar.getHeight() ) )
            {
               if( gameActionCode == Canvas.DOWN &&
                     focusItem.getId() == keyRight )
               {
                  // DOWN on the item whose id is keyRight moves to the next page. UP on keyLeft
                  // moves back. Both call resumeScreen and consume the key.
                  page++;
                  this.resumeScreen();
                  return;
               }
               else if( gameActionCode == Canvas.UP &&
                     focusItem.getId() == keyLeft )
               {
                  page--;
                  this.resumeScreen();
                  return;
               }

            }

         }

      }

      // Keys that did not change the page keep the parent's handling, such as focus movement.
      super.keyPressed( keyCode );

   }

   // ids: main menu index, sub-menu entries as menu index * 100 + position
   public void onItemClicked( Item item )
   {
      switch( item.getId() )
      {
         case 0: // refresh
            // Refresh returns to page 1 with both sections.
            page = 1;
            filter = 0;
            this.resumeScreen();
            break;

         case 200: // goto hot items
            // The goto entries switch screens with a single null argument.
            mainApp.showScreen( 0, new Object[] { null } );
            break;

         case 201: // goto search
            mainApp.showScreen( 1, new Object[] { null } );
            break;

         case 202: // goto my eBay
            mainApp.showScreen( 2, new Object[] { null } );
            break;

         case 203: // goto alerts
            mainApp.showScreen( 3, new Object[] { null } );
            break;

         case 3: // settings
            // The constructor arguments are pushed onto the screen stack before switching to the
            // settings screen.
            mainApp.screenStack.push( initData );
            mainApp.showScreen( 10, new Object[] { new Integer( 83 ), new Short( (short)0 ) } );
            break;

         case 4: // help
            mainApp.screenStack.push( initData );
            mainApp.showScreen( 99, new Object[] { new Integer( 83 ), new Short( (short)4 ) } );
            break;

         case 5: // about
            mainApp.screenStack.push( initData );
            mainApp.showScreen( 99, new Object[] { new Integer( 83 ), new Short( (short)7 ) } );
            break;

         case 6: // exit
            this.showConfirmDialog( Strings.get( "TEXT_EXIT_CLIENT" ) );
            break;

         case 100: // positive feedback
            // If the positive header is on screen, only scroll to it. Otherwise reload page 1 with
            // filter 2, which builds only positive feedback.
            if( this.positiveSection != null )
            {
               this.scrollTo( positiveSection );
            }
            else
            {
               page = 1; filter = 2;
               this.resumeScreen();
            }
            break;

         case 101: // negative feedback
            // Same as above for negative feedback, reloading with filter 1.
            if( this.negativeSection != null )
            {
               this.scrollTo( negativeSection );
            }
            else
            {
               page = 1; filter = 1;
               this.resumeScreen();
            }
            break;

         case 102: // summary
            // The summary exists only on page 1, so later pages reload page 1, keeping the current
            // filter.
            if( page > 1 )
            {
               page = 1;
               this.resumeScreen();
            }
            else
            {
               this.scrollToTop();
            }
            break;

         default:
            break;

      }

   }

}
