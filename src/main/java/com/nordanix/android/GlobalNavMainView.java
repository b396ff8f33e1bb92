/*
 * Renders the global navigation panel's content. Ordinary tabs show a WebView; when the Settings
 * tab is selected, the view instead hand-draws a page of wrapped about text over a tiled
 * background. The constructor scales the static layout sizes and builds the paints. setAboutText
 * wraps the text, and the scroll-range, height and drawing methods all read that wrapped list. Tab
 * selection, dialog state and the history flag come from the shared GlobalNav instance. An inner
 * WebView client hands some links to external apps and clears history after a page finishes when
 * GlobalNav asks for it.
 */
package com.nordanix.android;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.util.Vector;

/**
 * Subclass of the builtin webview class.
 */
public class GlobalNavMainView extends BaseWebView
{
    //
    // Android specific Settings tab layout stuff
    //
    public static final int g1_ROUND_RECT_PADDING = 9;
    public static final int g1_ROUND_RECT_MARGIN = 18;
    public static final int g1_ROUND_EDGE_RADIUS = 6;
    public static final int g1_FONT_SIZE = 15;
    /**
     * Working sizes start from the base values and are replaced by factorLayoutConstants in every
     * constructor call; being static, all instances share the last scaled result.
     */
    public static int ROUND_RECT_PADDING = g1_ROUND_RECT_PADDING;
    public static int ROUND_RECT_MARGIN = g1_ROUND_RECT_MARGIN;
    public static int ROUND_EDGE_RADIUS = 18;
    public static int FONT_SIZE = 18;
    
    //
    // Members
    //
    public Paint m_textPaint = null;
    
    
    // Settings tab
    public String m_aboutText = null;
    public Vector<String> m_wrappedAboutText = null;
    public Paint m_roundRectPaint = null;
    private int m_scrollOffset = 0;
    private int m_visibleViewHeight = 1;
    
    
    //
    // CONSTRUCTOR
    public GlobalNavMainView()
    {
        super(GameLet.instance);
        Debug.log("~~ GlobalNavMainView created");
        setId(1201);
        
        setWebViewClient(new GNWebViewClient());
        
        // Settings tab
        factorLayoutConstants();
        // Center alignment makes the x passed to drawText in onDraw the middle of each line, so
        // text is placed around half the view width.
        m_textPaint = new Paint();
        m_textPaint.setAntiAlias(true);
        m_textPaint.setTextSize(FONT_SIZE);
        m_textPaint.setTextAlign(Paint.Align.CENTER);
        m_textPaint.setColor(Color.BLACK);
        m_roundRectPaint= new Paint();
        m_roundRectPaint.setAntiAlias(true);
        // ARGB 0xa0ffffff is white at alpha 160 of 255, the translucent panel drawn over the tiled
        // background.
        m_roundRectPaint.setColor(0xa0ffffff);
    } // end constructor()
    
    
    private void factorLayoutConstants()
    {
        // Each base value is scaled by GluUtil.factorRelativeToG1; this runs before the text
        // paint's size is read from FONT_SIZE, so the font uses the scaled value.
        ROUND_RECT_PADDING = GluUtil.factorRelativeToG1(g1_ROUND_RECT_PADDING);
        ROUND_RECT_MARGIN = GluUtil.factorRelativeToG1(g1_ROUND_RECT_MARGIN);
        ROUND_EDGE_RADIUS = GluUtil.factorRelativeToG1(g1_ROUND_EDGE_RADIUS);
        FONT_SIZE = GluUtil.factorRelativeToG1(g1_FONT_SIZE);
    }
    
    
    protected void handleBackWithEmptyHistory()
    {
        GlobalNav.instance.handleBackKey();
    }
    
    public void setAboutText(String text)
    {
        m_aboutText = text;
        // The wrapped lines feed getTextAreaHeight and onDraw, so this must be called before the
        // Settings tab is measured or drawn; until then m_wrappedAboutText is null.
        m_wrappedAboutText = GluUtil.simpleTextWrap(text, getTextAreaWidth(), m_textPaint);
    }
    
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // After the dialog is dismissed the key still goes to the base class, so it also handles
        // Back.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (GlobalNav.instance != null) && GlobalNav.instance.m_active)
        {
            // close the nav dialog on Back
        	GlobalNav.instance.dismissDialog();
        }
        return super.onKeyUp(keyCode, event);
    }
    
    //
    // Overridden view methods (android)
    //
    @Override
    protected int computeVerticalScrollRange()
    {
        // On Settings the range is the drawn page height rather than the web content, so the
        // scrollbar matches the about text.
        return isSettings() ? calculateSettingsViewHeight() : super.computeVerticalScrollRange();
    }
    
    @Override
    protected int computeVerticalScrollOffset()
    {
        // The reported offset is kept in m_scrollOffset as well as returned;
        // computeVerticalScrollExtent does the same for the visible height in m_visibleViewHeight.
        m_scrollOffset = super.computeVerticalScrollOffset();
        return m_scrollOffset;
    }
    
    protected int computeVerticalScrollExtent()
    {
        m_visibleViewHeight = super.computeVerticalScrollExtent();
        return m_visibleViewHeight;
    }
    
    //
    // Settings tab logic and rendering
    //
    private int calculateSettingsViewHeight()
    {
        // Height is both paddings and margins plus one FONT_SIZE per wrapped line; e.g. padding 9,
        // margin 18 and 10 lines of 15 give 18 + 36 + 150 = 204, raised to the view height when
        // that is taller so the background fills the view.
        int ret = (ROUND_RECT_PADDING << 1) + (ROUND_RECT_MARGIN << 1) + getTextAreaHeight();
        return Math.max(ret, getHeight());
    }
    private final int getTextAreaHeight()
    {
        return m_wrappedAboutText.size() * FONT_SIZE;
    }
    private final int getTextAreaWidth()
    {
        // Width left for text inside the dialog after padding and margin on both sides; with
        // DIALOG_WIDTH 300 and the base sizes, 300 - 18 - 36 = 246.
        return GlobalNav.DIALOG_WIDTH - (ROUND_RECT_PADDING << 1) - (ROUND_RECT_MARGIN << 1);
    }
    private final boolean isSettings()
    {
        // The selected tab is a position among the visible tabs. GlobalNav.instance must be non-null here.
        return (GlobalNav.instance.m_tabView.m_tabIds[GlobalNav.instance.m_tabView.getSelectedTab()] == GlobalNav.GNS_PAGE_ID_SETTINGS);
    }
    public void onDraw(Canvas canvas)
    {
        if (isSettings())
        {
            // draw tiling background
            int settingsHeight = calculateSettingsViewHeight();
            // The background is tiled over the full page height, which can exceed the visible
            // height when the text scrolls.
            Drawable tileImg = GlobalNav.instance.GNS_IMAGES[GlobalNav.GNS_IMAGE_SETTINGS_BG];
            GluUtil.drawImageTiled(canvas, tileImg, 0, 0, getWidth(), settingsHeight);
            
            // draw semi-transparent round rect (inset from edges)
            canvas.drawRoundRect
            (
                new RectF
                (
                    ROUND_RECT_PADDING,
                    ROUND_RECT_PADDING, 
                    getWidth() - (ROUND_RECT_PADDING << 1),
                    settingsHeight - (ROUND_RECT_PADDING << 1)
                ), 
                ROUND_EDGE_RADIUS, 
                ROUND_EDGE_RADIUS, 
                m_roundRectPaint
            );
            
            // draw text
            int startY = ROUND_RECT_PADDING + ROUND_RECT_MARGIN - (int)m_textPaint.ascent();
            int textX = getWidth() >> 1;
            for (int i=0; i<m_wrappedAboutText.size(); i++)
            {
                canvas.drawText(m_wrappedAboutText.elementAt(i), textX, startY + (FONT_SIZE * i), m_textPaint);
            }

            // Schedules another draw in 200 ms, so the Settings page keeps redrawing while shown.
            postInvalidateDelayed(200);
        }
        else
        {
            super.onDraw(canvas);
            // Other tabs draw the web page and then the base class progress bar on top.
            drawProgressBar(canvas);
        }
    }
    
    
    
    /**
     * Web view loading control done through this object
     */
    private class GNWebViewClient extends BaseWebViewClient
    {
        /**
         * Overridden to control what gets loaded.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            Debug.log("URL: " + url);
            
            // YouTube and Market links are handed to an external app
            if (url.startsWith("vnd.youtube") || url.contains("market.android.com"))
            {
                Uri uri = Uri.parse(url);
                Intent i = new Intent(Intent.ACTION_VIEW, uri);   
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);           
                GameLet.instance.startActivity(i);
                // Reloads the page the WebView already shows, so it stays put while the external
                // app opens the link.
                view.loadUrl(view.getUrl());                
            }
            else
            {
                // load website in webview
                view.loadUrl(url);
            }
            
            // Returning true tells the WebView that the URL has been handled here, in both branches.
            return true;
        }
        
        @Override
        protected void handlePageFinished()
        {
            Debug.log("~~ handlePageFinished (GlobalNav web view)");            
            // The flag is reset right after clearing, so only the first page finished after a
            // request wipes the history.
            if (GlobalNav.instance.m_destroyHistory)
            {
                clearHistory();
                GlobalNav.instance.m_destroyHistory = false;
            }
        }
    } // end inner class GNWebViewClient
}
