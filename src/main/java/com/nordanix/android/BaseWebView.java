package com.nordanix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web view base: BACK steps back through the history, and a progress bar shows while a page loads.
 */
public class BaseWebView extends WebView
{
    private boolean m_loading = false;
    private int m_progress = 0;

    public BaseWebView(Context context)
    {
        this(context, null);
    }

    public BaseWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setWebViewClient(new BaseWebViewClient());
        setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                m_progress = newProgress;
                invalidate();
            }
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (canGoBack())
                goBack();
            else
                handleBackWithEmptyHistory();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    // called on BACK when there is no page to go back to
    protected void handleBackWithEmptyHistory()
    {
    }

    /**
     * Draws the progress bar along the top while a page loads, as wide as the load progress.
     */
    public void drawProgressBar(Canvas canvas)
    {
        if (m_loading)
        {
            Drawable bar = GluUtil.getDrawable(R.drawable.progress);
            int x = getScrollX();
            int y = getScrollY();
            bar.setBounds(x, y, x + getWidth() * m_progress / 100, y + bar.getIntrinsicHeight());
            bar.draw(canvas);
        }
    }

    public void onClosedByUser()
    {
        stopLoading();
    }

    /**
     * Follows the page loads of its web view.
     */
    public class BaseWebViewClient extends WebViewClient
    {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            m_loading = true;
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            m_loading = false;
            handlePageFinished();
        }

        protected void handlePageFinished()
        {
        }
    }
}
