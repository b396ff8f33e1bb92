/*
 * Builds and shows a navigation dialog made of three stacked views: a title bar, a main content
 * view, and a bottom tab strip. The constructor loads the icon drawables, rescales the layout
 * constants to the screen, and fills the per-page tab icon and label arrays. init() must run once
 * before showGlobalNavDialog(), because it creates DIALOG_PARAMS and the main view. setValidTabs()
 * must run before the tab strip can draw, take touches or give the current title, since it builds
 * the map from visible tab position to page id; tapping a tab then goes through setTab(), which
 * loads a blank page or a URL from getCurrentTabURL() into the main view.
 */
package com.nordanix.android;

import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import java.io.File;
import java.util.Vector;

/**
 * Dialog whose constructor stores itself in the static instance field, which GlobalNavTabView uses
 * to call setTab on the owning dialog.
 */
public class GlobalNav extends Dialog
{
    /* The gnav webpages have the form: URL_SERVER + gnav/(page)/?params
     * The following pages are requested in the following tabs:
     *    Settings: (internal) 
     *    Blog:     gnav/content/blog/
     *    Feedback: gnav/feedback/
     */

    public static final String URL_SERVER = "http://apps.publisher.example/";
    /**
     * Appended to URL_SERVER by getCurrentTabURL, followed by "?" and the formatted
     * REQUIRED_PARAMETER.
     */
    public static final String URL_BLOG = "gnav/content/blog/";
    public static final String URL_FEEDBACK = "gnav/feedback/";
    public static final String URL_HIGHSCORE = "gnav/highscore/?uid=%s&sk=%s";
    public static final String ERROR_STRING_SCAN_MASK = "{\"blog\":%d, \"game\":%d}";
    
    public static final String NEWS_STRING_SCAN_MASK = "{\"blog\":%d, \"game\":%d}";
    public static final String URL_NEWS_REQUEST_FORMAT = "gnav/content/updates/%s/%s";
    public static final int GNS_DEFAULT_NEWS_INTERVAL = 62;
    
    /**
     * Opened through platformRequest by the title bar's left icon, after the dialog has been
     * closed.
     */
    public static final String URL_GAMES = "http://gcs.publisher.example/gcs/android/index.jsp?src=transg1";
    
    public static final String REDIRECT_TO_APPSTORE_SCAN_MASK = "http://gcs.publisher.example/gcs/android/android.jsp?t=%s&src=";
    
    
    /**
     * Formatted with m_appID first and the device id second; its leading "&" follows the "?" that
     * getCurrentTabURL appends. If m_appID was never set, String.format writes the text "null" in
     * its place.
     */
    public static final String REQUIRED_PARAMETER = "&src=%s&p=android&n=facebook&l=en_US&mobid=%s";

    /**
     * Indices into GNS_IMAGES; GNS_IMAGE_COUNT sizes that array, so a new image needs an index
     * below it and the count raised by one.
     */
    public static final int GNS_IMAGE_ABOUT = 0;
    public static final int GNS_IMAGE_GAME_BUTTON = 1;
    public static final int GNS_IMAGE_BLOG = 2;
    public static final int GNS_IMAGE_BUTTON_BG = 3;
    public static final int GNS_IMAGE_FEEDBACK = 4;    
    public static final int GNS_IMAGE_GAMES = 5;
    public static final int GNS_IMAGE_SETTINGS = 6;
    public static final int GNS_IMAGE_SETTINGS_BG = 7;
    public static final int GNS_IMAGE_GAMES_FROM_MARKET = 8;
    public static final int GNS_IMAGE_COUNT = 9;
    
    /**
     * Page ids index GNS_TAB_IMAGES and GNS_TAB_STRINGS and are the positions in the boolean array
     * passed to setValidTabs; GNS_PAGE_ID_LAST sizes both arrays.
     */
    public static final int GNS_PAGE_ID_SETTINGS = 0;
    public static final int GNS_PAGE_ID_BLOG = 1;
    public static final int GNS_PAGE_ID_FEEDBACK = 2;
    public static final int GNS_PAGE_ID_LAST = 3;
    
    // layout constants at G1 resolution, scaled to the current resolution in factorLayoutConstants()
    private static final int g1_DIALOG_WIDTH = 288;
    private static final int g1_DIALOG_HEIGHT = 448;
    private static final int g1_SWITCH_CELL_LEFT_OFFSET = 8;
    private static final int g1_SWITCH_CELL_HEIGHT = 25;
    private static final int g1_SWITCH_CELL_TOP_OFFSET = 12;
    private static final int g1_SETTINGS_MUSIC_SLIDER_HEIGHT = 40;
    private static final int g1_SETTINGS_MUSIC_SLIDER_WIDTH = 150;
    private static final int g1_SETTINGS_SOUND_SWITCH_HEIGHT = 40;
    private static final int g1_SETTINGS_SOUND_SWITCH_WIDTH = 60;
    private static final int g1_SETTINGS_CELL_HEIGHT = 50;
    private static final int g1_ABOUT_CELL_HEIGHT = 100;
    private static final int g1_BUTTON_CELL_LEFT_OFFSET = 30;
    private static final int g1_BUTTON_CELL_TOP_OFFSET = 5;
    private static final int g1_BUTTON_CELL_BUTTON_HEIGHT = 40;
    private static final int g1_MORE_GAMES_ICON_WIDTH = 75;
    private static final int g1_TITLE_HEIGHT = 50;
    private static final int g1_TAB_HEIGHT = 55;
    
    // these constants are modified to reflect the current resolution
    public static int SETTINGS_SOUND_SWITCH_WIDTH = g1_SETTINGS_SOUND_SWITCH_WIDTH;
    public static int SETTINGS_SOUND_SWITCH_HEIGHT = g1_SETTINGS_SOUND_SWITCH_HEIGHT;
    public static int SWITCH_CELL_HEIGHT = g1_SWITCH_CELL_HEIGHT;
    public static int SWITCH_CELL_LEFT_OFFSET = g1_SWITCH_CELL_LEFT_OFFSET;
    public static int SWITCH_CELL_TOP_OFFSET = g1_SWITCH_CELL_TOP_OFFSET;
    public static int SETTINGS_MUSIC_SLIDER_HEIGHT = g1_SETTINGS_MUSIC_SLIDER_HEIGHT;
    public static int SETTINGS_MUSIC_SLIDER_WIDTH = g1_SETTINGS_MUSIC_SLIDER_WIDTH;
    public static int SETTINGS_CELL_HEIGHT = g1_SETTINGS_CELL_HEIGHT;
    public static int ABOUT_CELL_HEIGHT = g1_ABOUT_CELL_HEIGHT;
    public static int BUTTON_CELL_LEFT_OFFSET = g1_BUTTON_CELL_LEFT_OFFSET;
    public static int BUTTON_CELL_TOP_OFFSET = g1_BUTTON_CELL_TOP_OFFSET;
    public static int BUTTON_CELL_BUTTON_HEIGHT = g1_BUTTON_CELL_BUTTON_HEIGHT;
    public static int TITLE_HEIGHT = g1_TITLE_HEIGHT;
    public static int TAB_HEIGHT = g1_TAB_HEIGHT; 
    /**
     * Dialog size can also be swapped for landscape and clamped to the screen in
     * factorLayoutConstants.
     */
    public static int DIALOG_HEIGHT = g1_DIALOG_HEIGHT;
    public static int DIALOG_WIDTH = g1_DIALOG_WIDTH; 
    public static final int PADDING = 4; 
    
    public static final int VIEW_COLOR = 0xFFFFFFFF;
    public static final int GLU_COLOR = 0xFFF6AF22;
    /**
     * Four-color arrays passed to GluUtil.drawGradientRect; for tabs, the active gradient takes
     * precedence over the pressed one.
     */
    public static final int[] TITLE_GRADIENT_COLORS = new int[] { 0xFF404040, 0xFF303030, 0xFF282828, 0xFF181818 };
    public static final int[] TAB_GRADIENT_NORMAL  = new int[] { 0xFF606060, 0xFF505050, 0xFF484848, 0xFF383838 }; 
    public static final int[] TAB_GRADIENT_ACTIVE  = new int[] { 0xFF808080, 0xFF707070, 0xFF686868, 0xFF585858 }; 
    public static final int[] TAB_GRADIENT_PRESSED = new int[] { 0xFFFFBA40, 0xFFEFAA3C, 0xFFE7A334, 0xFFD79330 }; 

    public static final int GNS_EVENT_START = 1;
    public static final int GNS_EVENT_STOP = 2;
    public static final int GNS_EVENT_SET_VALID_TABS = 3;
    public static final int GNS_EVENT_SET_DEFAULT_TAB = 4;
    public static final int GNS_EVENT_SET_ABOUT_TEXT = 5;
    public static final int GNS_EVENT_SET_APP_ID = 6;

    /**
     * Set by each constructor call, so a second GlobalNav replaces the first as the target of tab
     * touches.
     */
    public static GlobalNav instance = null;
    
    /**
     * Null until init() runs; showGlobalNavDialog reads its width and height, so calling it before
     * init throws a NullPointerException.
     */
    public android.widget.FrameLayout.LayoutParams DIALOG_PARAMS = null;
    public LinearLayout m_layout = null;
    public GlobalNavTitleView m_titleView = null;
    /**
     * Created only in init(); setTab, setAboutText and dismissDialog all dereference it, so they
     * need init to have run.
     */
    public GlobalNavMainView m_mainView = null;
    public GlobalNavTabView m_tabView = null;
    public int m_viewHeight = 1;
    /**
     * Guards init so the window feature request and the content layout happen only once.
     */
    public boolean m_isInit = false;
    public Drawable[] GNS_IMAGES = new Drawable[GNS_IMAGE_COUNT];
    /**
     * Filled by fillTabArrays with the same Drawable objects held in GNS_IMAGES, so a color filter
     * set through one array is seen through the other.
     */
    public Drawable[] GNS_TAB_IMAGES = new Drawable[GNS_PAGE_ID_LAST];
    public String[] GNS_TAB_STRINGS = new String[GNS_PAGE_ID_LAST];
    public String m_appID = null;
    /**
     * File returned by GluUtil.saveTextFileToNative when setAboutText runs.
     */
    public File m_aboutFile = null;
    
    /**
     * True between showGlobalNavDialog and dismissDialog; those are the only two places it
     * changes.
     */
    boolean m_active = false;

    /**
     * Uses GameLet.instance as the dialog's context, so it must be set before construction.
     * createGNSImages must run before fillTabArrays, which copies entries out of GNS_IMAGES.
     */
    public GlobalNav()
    {
        super(GameLet.instance);

        instance = this; // save off instance
        createGNSImages();
        factorLayoutConstants();
        fillTabArrays();
        m_titleView = new GlobalNavTitleView();
        m_tabView = new GlobalNavTabView();
    }

    /**
     * Fills each of the nine slots, so every GNS_IMAGE_* index below GNS_IMAGE_COUNT holds a
     * drawable.
     */
    private void createGNSImages()
    {
        GNS_IMAGES[GNS_IMAGE_ABOUT] = GluUtil.getDrawable(R.drawable.gns_about);
        GNS_IMAGES[GNS_IMAGE_GAME_BUTTON] = GluUtil.getDrawable(R.drawable.gns_backbutton);
        GNS_IMAGES[GNS_IMAGE_BLOG] = GluUtil.getDrawable(R.drawable.gns_blog);
        GNS_IMAGES[GNS_IMAGE_BUTTON_BG] = GluUtil.getDrawable(R.drawable.gns_button_bg);
        GNS_IMAGES[GNS_IMAGE_FEEDBACK] = GluUtil.getDrawable(R.drawable.gns_feedback);
        GNS_IMAGES[GNS_IMAGE_GAMES] = GluUtil.getDrawable(R.drawable.gns_games);
        GNS_IMAGES[GNS_IMAGE_SETTINGS] = GluUtil.getDrawable(R.drawable.gns_settings);
        GNS_IMAGES[GNS_IMAGE_SETTINGS_BG] = GluUtil.getDrawable(R.drawable.gns_settings_bg);
        GNS_IMAGES[GNS_IMAGE_GAMES_FROM_MARKET] = GluUtil.getDrawable(R.drawable.gns_moregames);
    }

    /**
     * Writes the static layout fields, so every reader of them, including other instances, sees
     * the rescaled values. In landscape the width takes the g1 height and the height the g1 width,
     * and each is then clamped to the screen minus 30: a scaled width of 448 on a 400-pixel-wide
     * screen becomes 370.
     */
    private void factorLayoutConstants()
    {
    	SETTINGS_SOUND_SWITCH_WIDTH = GluUtil.factorRelativeToG1(g1_SETTINGS_SOUND_SWITCH_WIDTH);
    	SETTINGS_SOUND_SWITCH_HEIGHT = GluUtil.factorRelativeToG1(g1_SETTINGS_SOUND_SWITCH_HEIGHT);
    	SWITCH_CELL_HEIGHT = GluUtil.factorRelativeToG1(g1_SWITCH_CELL_HEIGHT);
    	SWITCH_CELL_LEFT_OFFSET = GluUtil.factorRelativeToG1(g1_SWITCH_CELL_LEFT_OFFSET);
    	SWITCH_CELL_TOP_OFFSET = GluUtil.factorRelativeToG1(g1_SWITCH_CELL_TOP_OFFSET);
    	SETTINGS_MUSIC_SLIDER_HEIGHT = GluUtil.factorRelativeToG1(g1_SETTINGS_MUSIC_SLIDER_HEIGHT);
    	SETTINGS_MUSIC_SLIDER_WIDTH = GluUtil.factorRelativeToG1(g1_SETTINGS_MUSIC_SLIDER_WIDTH);
    	SETTINGS_CELL_HEIGHT = GluUtil.factorRelativeToG1(g1_SETTINGS_CELL_HEIGHT);
    	ABOUT_CELL_HEIGHT = GluUtil.factorRelativeToG1(g1_ABOUT_CELL_HEIGHT);
    	BUTTON_CELL_LEFT_OFFSET = GluUtil.factorRelativeToG1(g1_BUTTON_CELL_LEFT_OFFSET);
    	BUTTON_CELL_TOP_OFFSET = GluUtil.factorRelativeToG1(g1_BUTTON_CELL_TOP_OFFSET);
    	BUTTON_CELL_BUTTON_HEIGHT = GluUtil.factorRelativeToG1(g1_BUTTON_CELL_BUTTON_HEIGHT);
    	TITLE_HEIGHT = GluUtil.factorRelativeToG1(g1_TITLE_HEIGHT);
    	TAB_HEIGHT = GluUtil.factorRelativeToG1(g1_TAB_HEIGHT);
        DIALOG_WIDTH = GluUtil.factorRelativeToG1(GluUtil.isPortraitMode() ? g1_DIALOG_WIDTH :g1_DIALOG_HEIGHT);
        DIALOG_HEIGHT = GluUtil.factorRelativeToG1(GluUtil.isPortraitMode() ? g1_DIALOG_HEIGHT : g1_DIALOG_WIDTH);
        DIALOG_WIDTH = Math.min(DIALOG_WIDTH, GluUtil.getScreenWidth() - 30);
        DIALOG_HEIGHT = Math.min(DIALOG_HEIGHT, GluUtil.getScreenHeight() - 30);
    }
    
    /**
     * The settings page is shown with the about icon; labels come from string resources, one per
     * page id.
     */
    private void fillTabArrays()
    {
        GNS_TAB_IMAGES[GNS_PAGE_ID_SETTINGS] = GNS_IMAGES[GNS_IMAGE_ABOUT];
        GNS_TAB_IMAGES[GNS_PAGE_ID_BLOG]     = GNS_IMAGES[GNS_IMAGE_BLOG];
        GNS_TAB_IMAGES[GNS_PAGE_ID_FEEDBACK] = GNS_IMAGES[GNS_IMAGE_FEEDBACK];
        GNS_TAB_STRINGS[GNS_PAGE_ID_SETTINGS] = GluUtil.getString(R.string.IDS_GNS_SETTINGS);
        GNS_TAB_STRINGS[GNS_PAGE_ID_BLOG]     = GluUtil.getString(R.string.IDS_GNS_BLOG);
        GNS_TAB_STRINGS[GNS_PAGE_ID_FEEDBACK] = GluUtil.getString(R.string.IDS_GNS_FEEDBACK);
    }
    
    /*
     * FUNCTION: init
     * PURPOSE:  Set up the views, layout.
     * RETURNS:  None.
     */    
    public void init()
    {
        if(!m_isInit)
        {
            m_isInit = true;
            Debug.log("~~ GlobalNav.init()");       
            // Sized from the scaled and clamped DIALOG_WIDTH and DIALOG_HEIGHT computed by the
            // constructor.
            DIALOG_PARAMS = new android.widget.FrameLayout.LayoutParams(DIALOG_WIDTH, DIALOG_HEIGHT);
            // Android needs window features requested before any content is added, so this has to
            // precede addContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            m_layout = new LinearLayout(GameLet.instance);
            m_layout.setOrientation(LinearLayout.VERTICAL);
            m_layout.setBackgroundColor(VIEW_COLOR);
            m_titleView = new GlobalNavTitleView();
            m_layout.addView(m_titleView, DIALOG_WIDTH, TITLE_HEIGHT);
            m_mainView = new GlobalNavMainView();
            // The main view gets what remains between title and tabs: with unscaled values, 448 -
            // 55 - 50 = 343 pixels.
            m_layout.addView(m_mainView, DIALOG_WIDTH, DIALOG_HEIGHT - TAB_HEIGHT - TITLE_HEIGHT);
            m_tabView = new GlobalNavTabView();
            m_layout.addView(m_tabView, DIALOG_WIDTH, TAB_HEIGHT);

            addContentView(m_layout, DIALOG_PARAMS);
        }
    }   

    /*
     * FUNCTION: showGlobalNavDialog
     * PURPOSE:  Show a dialog showing the Global Nav.
     * RETURNS:  None.
     */    
    public void showGlobalNavDialog()
    {
        // Reads DIALOG_PARAMS, which exists only after init().
        Debug.log("~~ GlobalNav.showGlobalNavDialog()  w=" + DIALOG_PARAMS.width + "  h=" + DIALOG_PARAMS.height + "  w2=" + DIALOG_WIDTH + "  h2=" + DIALOG_HEIGHT);
        show();
        m_active = true;
    }
    /*
     * FUNCTION: dismissDialog
     * PURPOSE:  Hide the dialog displaying the global nav.
     * RETURNS:  None.
     */        
    public void dismissDialog()
    {
        // The main view is told the user closed the dialog after it has been dismissed.
        dismiss();
        m_mainView.onClosedByUser();
        m_active = false;
    }

    /**
     * Title bar view: draws a back button in the right quarter, a more-games icon at the left and
     * the current tab label in the centre, and turns taps on these areas into dialog actions.
     */
    public class GlobalNavTitleView extends View
    {
        /**
         * Set on ACTION_DOWN and cleared on every ACTION_UP, so a press only counts if the release
         * lands in the same area.
         */
        private boolean m_buttonPressed = false;
        private boolean m_buttonMoreGamesPressed = false;
        /**
         * Zero means not yet computed; it is filled lazily because getWidth() is still zero before
         * layout.
         */
        private int m_buttonAreaX = 0;
        private Paint m_textPaint = null;
        private Drawable m_buttonImgL = null;
        private Drawable m_buttonImgC = null;
        private Drawable m_buttonImgR = null;
        private Drawable m_buttonSelectedImgL = null;
        private Drawable m_buttonSelectedImgC = null;
        private Drawable m_buttonSelectedImgR = null;
        
        public GlobalNavTitleView()
        {
            super(GameLet.instance);

            m_textPaint = new Paint();
            m_textPaint.setAntiAlias(true);
            m_textPaint.setFilterBitmap(true);
            m_textPaint.setTextSize(GluUtil.factorRelativeToG1(24));
            m_textPaint.setColor(VIEW_COLOR);
            m_textPaint.setTextAlign(Paint.Align.CENTER);
            m_textPaint.setFakeBoldText(true);
            m_buttonImgL = GluUtil.getDrawable(R.drawable.buttondarkl);
            m_buttonImgC = GluUtil.getDrawable(R.drawable.buttondarkc);
            m_buttonImgR = GluUtil.getDrawable(R.drawable.buttondarkr);
            m_buttonSelectedImgL = GluUtil.getDrawable(R.drawable.buttonsell);
            m_buttonSelectedImgC = GluUtil.getDrawable(R.drawable.buttonselc);
            m_buttonSelectedImgR = GluUtil.getDrawable(R.drawable.buttonselr);
        }
        
        /**
         * Sets the boundary at three quarters of the width, for example 216 for a 288-pixel-wide
         * view. If the view has no width yet the value stays 0 and is retried on the next touch or
         * draw.
         */
        private void setButtonAreaX()
        {
            if(m_buttonAreaX == 0)
                m_buttonAreaX = getWidth() * 3 / 4;
        }
        
        /**
         * Returning true for every event keeps the view receiving the ACTION_UP that follows an
         * ACTION_DOWN.
         */
        public boolean onTouchEvent(MotionEvent event)
        {
            setButtonAreaX();
            int x = (int)event.getX();
            int y = (int)event.getY();
            switch(event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    // Right of m_buttonAreaX is the back button, left of the more-games icon's
                    // intrinsic width is the games link; a press between them sets neither flag.
                    if(x > m_buttonAreaX)
                        m_buttonPressed = true;
                    else if(x < GNS_IMAGES[GNS_IMAGE_GAMES_FROM_MARKET].getIntrinsicWidth())
                        m_buttonMoreGamesPressed = true;
                    break;
                case MotionEvent.ACTION_UP:
                    // A release counts only inside the view's height and the same horizontal area;
                    // releasing elsewhere cancels the press.
                    if(m_buttonPressed && (x > m_buttonAreaX) && (y >= 0) && (y < getHeight()))
                    {
                        GameLet.instance.closeGNSDialog();
                    }
                    else if(m_buttonMoreGamesPressed && (x < GNS_IMAGES[GNS_IMAGE_GAMES_FROM_MARKET].getIntrinsicWidth()) && (y >= 0) && (y < getHeight()))
                    {
                    	// The dialog is closed before the games page is requested.
                    	GameLet.instance.closeGNSDialog();
                    	GameLet.instance.platformRequest(URL_GAMES, true);
                    }
                    
                    m_buttonPressed = false;
                    m_buttonMoreGamesPressed = false;
                    break;
            }
            return true;
        }
        
        /**
         * Redraws the whole bar each frame; button art switches to the selected images while the
         * back button is held.
         */
        public void onDraw(Canvas g)
        {
            setButtonAreaX();
            
            Drawable buttonL = (m_buttonPressed) ? m_buttonSelectedImgL : m_buttonImgL;
            Drawable buttonC = (m_buttonPressed) ? m_buttonSelectedImgC : m_buttonImgC;
            Drawable buttonR = (m_buttonPressed) ? m_buttonSelectedImgR : m_buttonImgR;
            
            GluUtil.drawGradientRect(g, TITLE_GRADIENT_COLORS, true, 0, 0, getWidth(), getHeight());

            // The back button is centred in the right quarter: with width 288 and m_buttonAreaX
            // 216, buttonCenterX is 252, and with the 75-pixel icon width it spans x 215 to 289;
            // with height 50 it spans y 4 to 46.
            int backButtonHeight = getHeight() * 7 / 8; 
            int buttonCenterX = (getWidth() + m_buttonAreaX) >> 1;
            int buttonCenterY = getHeight() >> 1;
            
            int backButtonHalfWidth = g1_MORE_GAMES_ICON_WIDTH >> 1;
            int backButtonX1 = buttonCenterX - backButtonHalfWidth; 
            int backButtonX2 = backButtonX1 + g1_MORE_GAMES_ICON_WIDTH - 1; 
            int backButtonY1 = buttonCenterY - (backButtonHeight >> 1);
            int backButtonY2 = backButtonY1 + backButtonHeight - 1;
            
            // The button background is a fixed 50-pixel-tall strip centred vertically, built from
            // a 26-pixel middle piece and 26-pixel end pieces placed at the edges of the back
            // button span.
            int buttonY1 = buttonCenterY - 25;
            int buttonY2 = buttonY1 + 50 - 1;
            buttonC.setBounds(buttonCenterX - 13, buttonY1, buttonCenterX - 13 + 26, buttonY2);
            buttonC.draw(g);
            buttonL.setBounds(backButtonX1, buttonY1, backButtonX1 + 26, buttonY2);
            buttonL.draw(g);
            buttonR.setBounds(backButtonX2 - 26, buttonY1, backButtonX2, buttonY2);
            buttonR.draw(g);

            // The back icon is drawn after the background pieces so it sits on top of them.
            GNS_IMAGES[GNS_IMAGE_GAME_BUTTON].setBounds(backButtonX1, backButtonY1, backButtonX2, backButtonY2);
            GNS_IMAGES[GNS_IMAGE_GAME_BUTTON].draw(g);
            // The more-games icon starts 5 pixels from the left edge and shares the back button's
            // vertical span.
            GNS_IMAGES[GNS_IMAGE_GAMES_FROM_MARKET].setBounds(5, backButtonY1, 5 + g1_MORE_GAMES_ICON_WIDTH - 1, backButtonY2);
            GNS_IMAGES[GNS_IMAGE_GAMES_FROM_MARKET].draw(g);
           
            // Paint ascent is negative, so subtracting it moves the baseline down; combined with
            // half the text size this centres the label vertically on the bar.
            g.drawText(getCurrentTabString(), getWidth() >> 1, (getHeight() >> 1) - (int)m_textPaint.ascent() - (((int)m_textPaint.getTextSize()) >> 1), m_textPaint);
            // Schedules another draw 80 ms later, so the bar keeps redrawing while shown and picks
            // up press state and tab changes.
            postInvalidateDelayed(80);
        }
    }

    /**
     * Bottom tab strip: splits its width into equal columns, one per visible page, draws icons and
     * labels, and selects a tab on press-and-release in the same column.
     */
    public class GlobalNavTabView extends View
    {
        /**
         * m_visibleTabs is indexed by page id; m_tabIds maps a column position to its page id.
         * m_pressedTab and m_selectedTab are column positions, with -1 meaning nothing pressed.
         */
        public boolean[] m_visibleTabs = null;
        public int[] m_tabIds = null;
        public int m_pressedTab = -1;
        public int m_selectedTab = 0;
        private Paint m_linePaint = null;
        private Paint m_imagePaint = null;
        private Paint m_textPaint = null;
        private LightingColorFilter m_iconSelectedFilter = null;
        private LightingColorFilter m_iconPressedFilter = null;
        
        public GlobalNavTabView()
        {
            super(GameLet.instance);

            m_linePaint = new Paint();
            m_linePaint.setAntiAlias(true);
            m_linePaint.setStrokeWidth(GluUtil.factorRelativeToG1(2));
            m_linePaint.setColor(0xFFC0C0C0);
            m_imagePaint = new Paint();
            m_imagePaint.setFilterBitmap(true);
            m_imagePaint.setAntiAlias(true);
            m_imagePaint.setTextAlign(Paint.Align.CENTER);
            m_textPaint = new Paint();
            m_textPaint.setAntiAlias(true);
            m_textPaint.setFilterBitmap(true);
            m_textPaint.setTextSize(GluUtil.factorRelativeToG1(10));
            m_textPaint.setColor(VIEW_COLOR);
            m_textPaint.setTextAlign(Paint.Align.CENTER);
            m_iconSelectedFilter = new LightingColorFilter(0xFF000000, 0xFFFFFFFF);
            m_iconPressedFilter = new LightingColorFilter(0xFF000000, 0xFF000000);
        }

        /**
         * Keeps the caller's array and builds m_tabIds from it: {true, false, true} gives m_tabIds
         * {0, 2}, so column 1 shows the feedback page.
         */
        public void setVisibleTabs(boolean[] visibleTabs)
        {
            m_visibleTabs = visibleTabs;
            m_tabIds = new int[numVisibleTabs()];
            int index = 0;
            for(int i = 0; i < m_visibleTabs.length; i++)
            {
                if(m_visibleTabs[i])
                    m_tabIds[index++] = i;
            }
        }

        public int getSelectedTab()
        {
            return m_selectedTab;
        }

        public void setSelectedTab(int tab)
        {
            m_selectedTab = tab;
        }
        
        /**
         * Null counts as zero visible tabs.
         */
        private int numVisibleTabs()
        {
            if(m_visibleTabs == null)
                return 0;
            int visibleTabs = 0;
            for(int i = 0; i < m_visibleTabs.length; i++)
            {
                if(m_visibleTabs[i])
                    visibleTabs++;
            }
            return visibleTabs;
        }
        
        /**
         * Columns use integer division, so with width 301 and three tabs the column width is 100
         * and x = 300 yields 3, one past the last column; touches outside the view's height return
         * -1.
         */
        private int getPressedTab(int x, int y)
        {
            if(m_tabIds == null)
                return -1;
            if((y < 0) || (y >= getHeight()))
                return -1;
            return x / (getWidth() / m_tabIds.length);
        }
        
        public boolean onTouchEvent(MotionEvent event)
        {
            // Returning false before setVisibleTabs leaves the event unconsumed.
            if(m_tabIds == null)
            {
                Debug.log("GlobalNavTabView warning: Attempted to determine touch before tabs determined.");
                return false;
            }
            int x = (int)event.getX();
            int y = (int)event.getY();
            int curPressedTab = getPressedTab(x, y);

            switch(event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    // The range check drops out-of-range columns such as the remainder pixels at
                    // the right edge.
                    if((curPressedTab >= 0) && (curPressedTab < m_tabIds.length))
                        m_pressedTab = curPressedTab;
                    break;
                case MotionEvent.ACTION_UP:
                    // Selects only when released on the column where the press began; the column
                    // position, not the page id, is passed to setTab.
                    if((m_pressedTab >= 0) && (m_pressedTab == curPressedTab))
                        GlobalNav.instance.setTab(m_pressedTab);
                    m_pressedTab = -1;
                    break;
            }
            return true;
        }
        
        /**
         * Draws nothing until setVisibleTabs has built m_tabIds.
         */
        public void onDraw(Canvas g)
        {
            if(m_tabIds == null)
            {
                Debug.log("GlobalNavTabView warning: Attempted to draw before tabs determined.");
                return;
            }
            
            for(int i = 0; i < m_tabIds.length; i++)
            {
                GluUtil.drawGradientRect(g, (i == m_selectedTab) ? TAB_GRADIENT_ACTIVE : ((i == m_pressedTab) ? TAB_GRADIENT_PRESSED : TAB_GRADIENT_NORMAL), true, (getWidth() * i) / m_tabIds.length, 0, (getWidth() * (i + 1)) / m_tabIds.length, getHeight());
            }
            
            // Vertical separators are drawn between columns only, so n tabs get n - 1 lines.
            for(int i = 1; i < m_tabIds.length; i++)
                g.drawLine((getWidth() * i) / m_tabIds.length, 0, (getWidth() * i) / m_tabIds.length, TAB_HEIGHT, m_linePaint);
            
            g.drawLine(0, 0, getWidth(), 0, m_linePaint);
            for(int i = 0; i < m_tabIds.length; i++)
            {
                // With a multiply color whose RGB is zero, LightingColorFilter drops the icon's
                // color and adds the second value, so the selected icon turns white and the
                // pressed icon black while alpha is kept; null draws the original colors.
                LightingColorFilter filter = ((i == m_selectedTab) ? m_iconSelectedFilter : ((i == m_pressedTab) ? m_iconPressedFilter : null));
                Drawable img = GNS_TAB_IMAGES[m_tabIds[i]];
                int imgWidth = img.getIntrinsicWidth();
                int imgHeight = img.getIntrinsicHeight();
                // Centres the icon in its column: with width 300, three tabs and a 40-pixel icon,
                // column 1 gives x = 100 + 50 - 20 = 130. The icon's bottom sits at two thirds of
                // the height.
                int x = ((getWidth() * i) / m_tabIds.length) + ((getWidth() / m_tabIds.length) >> 1) - (imgWidth >> 1);
                int y = ((getHeight() * 2) / 3) - imgHeight;
                img.setBounds(x, y, x + imgWidth - 1, y + imgHeight - 1);
                // The filter is set on every draw, including null, because the drawable is shared
                // and would otherwise keep the last filter applied to it.
                img.setColorFilter(filter);
                img.draw(g);
                // Label is centred under the icon and placed at fifteen sixteenths of the view
                // height.
                g.drawText(GNS_TAB_STRINGS[m_tabIds[i]], x + (imgWidth >> 1), (getHeight() * 15) / 16, m_textPaint);
            }
            
            postInvalidateDelayed(80);
        }
    }
    
    /*
     * FUNCTION: getCurrentTabString
     * PURPOSE:  Returns the current tab string to display at the
     *           top of the window.
     * ARGUMENTS:
     *       NONE
     * RETURNS:
     *       String, title of current screen.
     */        
    public String getCurrentTabString()
    {
        // Maps the selected column to its page id, then to that page's label; it needs
        // setVisibleTabs to have run, and the title bar calls it on every draw.
        return GNS_TAB_STRINGS[m_tabView.m_tabIds[m_tabView.getSelectedTab()]];
    }
    
    /*
     * FUNCTION: setTab
     * PURPOSE:  Selects the specified tab so that the active screen
     *           will be shown and the title will change to reflect
     *           that newly-selected screen.
     * ARGUMENTS:
     *      tabID: int, position of the tab among the visible tabs.
     * RETURNS:
     *       none
     */
    public void setTab(int tabID)
    {
        // tabID is a column position; m_tabIds converts it to a page id below.
        m_tabView.setSelectedTab(tabID);
        m_destroyHistory = true;
        
        // If tab is GNS_SETTINGS, load an empty html page.
        if(m_tabView.m_tabIds[tabID] == GNS_PAGE_ID_SETTINGS)
        {
            // The settings page has no URL of its own, and getCurrentTabURL would return its
            // fallback for it, so a blank HTML page is loaded instead.
            m_mainView.loadData("<html><body></body></html>",
                                "text/html", "utf-8");
        }
        else
        {
            m_mainView.loadUrl(getCurrentTabURL());
        }
        m_mainView.invalidate();
    }
        
    /**
     * Must be called before the tab strip or title bar draws, since both read m_tabIds.
     */
    public void setValidTabs(boolean[] validTabs)
    {
        m_tabView.setVisibleTabs(validTabs);
    }

    /**
     * Leaves the dialog open; it only sends the resume system event and resumes GluView when that
     * view exists.
     */
    public void handleBackKey()
    {
        if(GluView.instance != null)
        {
            GluJNI.systemEvent(GluJNI.SYSTEM_EVENT_RESUME);
            GluView.instance.onResume();
        }
    }
    
    /**
     * Wraps the text in a minimal HTML document written to "android_about.htm" and also hands the
     * raw text to the main view, so init must have run.
     */
    public void setAboutText(String text)
    {
        Vector<String> contents = new Vector<String>();
        contents.add("<html><head></head><body>");
        contents.add(text);
        contents.add("</body></html>");
        m_aboutFile = GluUtil.saveTextFileToNative(contents, "android_about.htm");
        m_mainView.setAboutText(text);
    }
    
    public void setAppID(String appID)
    {
        m_appID = appID;
    }

    /**
     * For the blog tab the result is URL_SERVER + URL_BLOG + "?" + REQUIRED_PARAMETER filled with
     * m_appID and the device id. Any other page, including settings, logs a warning and returns a
     * fixed fallback address without the parameters.
     */
    public String getCurrentTabURL()
    {
        int curTabID = m_tabView.m_tabIds[m_tabView.getSelectedTab()];
        String userID = GameLet.instance.m_deviceID;
        String urlToReturn = URL_SERVER;
        if(curTabID == GNS_PAGE_ID_BLOG)
            urlToReturn += URL_BLOG + "?";
        else if(curTabID == GNS_PAGE_ID_FEEDBACK)
            urlToReturn += URL_FEEDBACK + "?";
        else
        {
            Debug.log("Warning: getCurrentTabURL() called in invalid tab.");
            return "http://www.publisher.example";
        }
        urlToReturn += String.format(REQUIRED_PARAMETER, m_appID,
        									userID);
        Debug.log("GNS URL: " + urlToReturn);
        return urlToReturn;
    }
    
    /**
     * Set to true by each setTab call; nothing in this class resets it.
     */
    public boolean m_destroyHistory = false;
}
