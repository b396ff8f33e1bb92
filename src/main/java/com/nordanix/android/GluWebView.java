package com.nordanix.android;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The in-app web view of the game layout.
 */
public class GluWebView extends BaseWebView
{
    public GluWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    // BACK with no history closes the web view
    @Override
    protected void handleBackWithEmptyHistory()
    {
        GameLet.instance.closeWebView();
    }
}
