/*
 * Shows a purchase dialog: a text area with item name, description and price above two tappable
 * payment buttons, then opens a purchase URL carrying the chosen service's id. init builds the
 * layout once and sizes the dialog, and showPaymentSelectionDialog fills the text and sets
 * recalculateLayout so the next draws of a service view rerun createOrRecalculateServiceViews with
 * the real text height. The view group places its two children itself, stacked in portrait or side
 * by side in landscape, maps a touch to a child and shifts the coordinates into that child's
 * space. A button calls serviceEvent when pressed and released inside its image.
 */
package com.nordanix.android;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The constructor records each dialog in the static instance, which the inner views and other
 * classes use.
 */
public class GluIAP extends Dialog
{
    public static final int PADDING = 4;
    public static final int VIEW_COLOR = Color.WHITE;
    public static final int GLU_COLOR = 0xFFF6AF22;
    
    /**
     * SERVICE_COUNT is the number of stacked rows in portrait; the two ids below are what
     * serviceEvent writes into the URL.
     */
    public static final int SERVICE_COUNT = 2;
    private static final int SERVICE_PAYPAL = 1;
    private static final int SERVICE_GOOGLE_CHECKOUT = 2;
    
    /**
     * Set by the constructor; a later construction replaces it.
     */
    public static GluIAP instance = null;
    
    // dialog dimensions
    public FrameLayout.LayoutParams DIALOG_PARAMS = null;
    /**
     * Both getters read DIALOG_PARAMS, which init creates, so they throw if called before init.
     */
    public int getDialogWidth() { return DIALOG_PARAMS.width; }
    public int getDialogHeight() { return DIALOG_PARAMS.height; }
    
    // our controls
    public LinearLayout m_layout = null;
    public PaymentServiceView m_googleCheckoutView = null;
    public PaymentServiceView m_paypalView = null;
    public PaymentServiceViewGroup m_psvGroup = null;
    public TextView m_textArea = null;
    
    // data
    public int m_viewHeight = 1;
    public int getViewHeight() { return m_viewHeight; }
    /**
     * Portrait gives each service view the full dialog width; landscape halves it so two views sit
     * side by side.
     */
    public int getViewWidth() { 
        return (GluUtil.isPortraitMode() ? getDialogWidth() : getDialogWidth() >> 1); 
    }
    public String m_url = null;
    public String m_itemName = null;
    public String m_itemDescription = null;
    public String m_itemPrice = null;

    // state
    public int recalculateLayout = 0;
    
    //--------------------------
    // constructor
    //--------------------------
    public GluIAP()
    {
        super(GameLet.instance);
        instance = this;
        
        new GluPaypal();
    }

    
    //-----------------------------------------------
    //--------------- app code ----------------------
    //-----------------------------------------------
    
    public void createOrRecalculateServiceViews()
    {
        // force invalidation on text area
        m_textArea.invalidate();
        
        //
        // layout: text area on top, service views below
        //
        int remainingHeight = getDialogHeight() - (m_textArea.getLineHeight() * m_textArea.getLineCount());        
        // Height left under the text is the dialog height minus line height times line count.
        // Portrait stacks SERVICE_COUNT rows, so e.g. a 460 dialog with 10 lines of 20 leaves 260
        // and each view gets 130; landscape keeps one row at the full 260.
        if (GluUtil.isPortraitMode())
        {
            m_viewHeight = remainingHeight / SERVICE_COUNT;            
        }
        else
        {
            m_viewHeight = remainingHeight / 1;
        }
        
        // The group and its children are built and added once; later calls only show it and
        // request layout, relying on the new m_viewHeight that getViewHeight returns during
        // drawing and hit testing.
        if (m_psvGroup == null)
        {
            m_psvGroup = new PaymentServiceViewGroup(GameLet.instance);
            
            // These sizes are passed once when the children are added; afterwards the group's
            // drawing and touch code read getViewWidth and getViewHeight directly.
            final int VIEW_WIDTH = getViewWidth();
            final int VIEW_HEIGHT = getViewHeight();
            
            if (m_googleCheckoutView == null)
            {
                m_googleCheckoutView = new PaymentServiceView(SERVICE_GOOGLE_CHECKOUT, R.drawable.google_checkout);
            }
            else
            {
                m_psvGroup.removeView(m_googleCheckoutView);
            }
            m_psvGroup.addView(m_googleCheckoutView, VIEW_WIDTH, VIEW_HEIGHT);
            
            if (m_paypalView == null)
            {
                m_paypalView = new PaymentServiceView(SERVICE_PAYPAL, R.drawable.paypal_up, R.drawable.paypal_down);
            }
            else
            {
                m_psvGroup.removeView(m_paypalView);
            }
            m_psvGroup.addView(m_paypalView, VIEW_WIDTH, VIEW_HEIGHT);
            
            // The group takes the full dialog width and all the height under the text.
            m_layout.addView(m_psvGroup, getDialogWidth(), remainingHeight);
        }
        else
        {
            m_psvGroup.setVisibility(View.VISIBLE);
            m_psvGroup.forceLayout();
        }
    }
    
    //
    // one-time creation
    //
    public void init()
    {
        Debug.log("~~ GluIAP.init()");
        
        // scale/contrain to portrait or landscape
        int intendedWidth, intendedHeight;
        // Base sizes describe a 260 by 460 dialog, swapped for landscape.
        if (GluUtil.isPortraitMode())
        {
            intendedWidth = 260;
            intendedHeight = 460;
        }
        else
        {
            intendedWidth = 460;
            intendedHeight = 260;
        }
        
        // Each side is scaled with factorRelativeToG1 and capped at 30 pixels below the screen
        // size, leaving a margin on small displays.
        intendedWidth = Math.min(GluUtil.factorRelativeToG1(intendedWidth), GluUtil.getScreenWidth() - 30);
        intendedHeight = Math.min(GluUtil.factorRelativeToG1(intendedHeight), GluUtil.getScreenHeight() - 30);
        
        DIALOG_PARAMS = new FrameLayout.LayoutParams(intendedWidth, intendedHeight);        
        
        // get rid of title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // layout view creation
        m_layout = new LinearLayout(GameLet.instance);
        m_layout.setOrientation(LinearLayout.VERTICAL);
        m_layout.setBackgroundColor(GluIAP.VIEW_COLOR);
        
        // text area
        m_textArea = new TextView(this.getContext());
        // This text is replaced in showPaymentSelectionDialog before the dialog is shown.
        m_textArea.setText("WWWWWWWWWWWWWWW");
        m_textArea.setTextColor(Color.BLACK);
        m_textArea.setTypeface(Typeface.DEFAULT_BOLD);
        m_textArea.setBackgroundColor(GluIAP.VIEW_COLOR);
        m_textArea.setPadding(GluIAP.PADDING, GluIAP.PADDING, GluIAP.PADDING, GluIAP.PADDING);
        m_textArea.setGravity(Gravity.CENTER_HORIZONTAL);
        m_layout.addView(m_textArea);
        
        // services
        createOrRecalculateServiceViews();
        
        // Content is added last, after the title feature request, since window features must be
        // requested before content is set.
        addContentView(m_layout, DIALOG_PARAMS);
    }

    //
    // Show in-app purchase item info
    //
    public void showPaymentSelectionDialog()
    {
        Debug.log("~~ GluIAP.showPaymentSelectionDialog()");
        
        // Text is the name, then the description on its own line unless safeStringNullCheck
        // reports it empty, a blank line, the price after a dollar sign and another blank line.
        String displayString = 
            GluUtil.safeString(m_itemName) + "\n" + 
            (GluUtil.safeStringNullCheck(m_itemDescription) ? "" : GluUtil.safeString(m_itemDescription) + "\n") + 
            "\n$" + GluUtil.safeString(m_itemPrice) + "\n\n";
        
        // The resource prompt ends the text; the dialog is shown only if init has already built
        // m_layout.
        displayString += GluUtil.getString(R.string.IDS_IAP_MULTIPLE_SERVICES);
        
        // show the layout
        if (m_layout != null)
        {
            // hack for paypal
            GluPaypal.instance.initButton(m_paypalView);
            
            // set text...
            m_textArea.setText(displayString);
            
            // set a flag for recalculating the view
            recalculateLayout = 2; // ~hack
            
            // show the dialog
            show();
        }
    }
    
    public void dismissDialog()
    {
        dismiss();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Debug.log("~~ GluIAP.onCreate()");
    }
    
    //---------------------------------------------------------------------
    // serviceEvent - put the chosen service ID into the URL and open it
    //---------------------------------------------------------------------
    private void serviceEvent(int serviceID)
    {
    	Debug.log("~~serviceEvent("+serviceID+")");
    	
    	dismiss();
    	// m_url must be set before a button is pressed; the dialog is dismissed before the URL is
    	// opened.
    	String tmpURL = m_url;
    	// Only the one character after paymentVendorId= is replaced, so the URL needs a
    	// one-character value there; e.g. ...paymentVendorId=0&a=b with id 2 becomes
    	// ...paymentVendorId=2&a=b. Without the key the URL is opened unchanged.
    	int idx = tmpURL.indexOf("paymentVendorId=");
    	if (idx != -1)
    	{
    		idx += "paymentVendorId=".length();
    		tmpURL = tmpURL.substring(0, idx) + serviceID + tmpURL.substring(idx + 1);
    	}
    	Debug.log("Launching: " + tmpURL);
    	
    	// Loads the URL into the main web view and then shows it.
    	GameLet.instance.m_webView.loadUrl(tmpURL);
    	GameLet.instance.openWebView();
    }
    
    /**
     * Draws and routes touches for its children itself rather than through layout.
     */
    public class PaymentServiceViewGroup extends ViewGroup
    {
        /**
         * Index of the child that received ACTION_DOWN, or -1 when no press is active; later MOVE
         * and UP events go to that child even if the pointer leaves it.
         */
        private int m_nthSubviewPressed = -1;
        
        public PaymentServiceViewGroup(Context context)
        {
            super(context);
        }
        
        /**
         * Empty because children are never positioned here; dispatchDraw offsets the canvas for
         * each one instead.
         */
        @Override
        public void onLayout(boolean changed, int l, int t, int r, int b)
        {        
        }
        
        @Override
        public void onDraw(Canvas canvas)
        {
            Debug.log("~~onDraw (viewgroup)");
            // Schedules another draw in 15 ms, so the group keeps redrawing while attached.
            postInvalidateDelayed(15);
        }
        
        private MotionEvent tweakMotionEvent(MotionEvent event, int viewNum, int x, int y)
        {
            // Moves the same event object into the child's coordinates, so the caller's event is
            // changed in place.
            event.setLocation
            (
                translatePointerCoordX(viewNum, x),
                translatePointerCoordY(viewNum, y)                
            );
            return event;
        }
        
        private int getViewNumFromPointerCoords(int x, int y)
        {
            int viewNum;
            
            // Portrait rows stack, so the index is y over view height. Landscape uses two columns:
            // with view width 230 and height 200, a touch at (300, 50) gives row 0, column 1,
            // index 1. Touches right of the dialog width give -1.
            if (GluUtil.isPortraitMode())
            {
                viewNum = y / getViewHeight();
            }
            else
            {
                if (x > getDialogWidth())
                {
                    viewNum = -1;
                }
                else
                {
                	int nthRow = y / getViewHeight();
                	int nthCol = x / getViewWidth();
                	viewNum = (nthRow * 2) + nthCol;
                }
            }
            return viewNum;
        }
        
        private int translatePointerCoordX(int viewNum, int x)
        {
            if (GluUtil.isPortraitMode() == false)
            {
                // In landscape odd indices are the right column, so one view width is subtracted;
                // e.g. x 300 for index 1 becomes 70.
                x = x - (getViewWidth() * (viewNum % 2));
            }
            return x;
        }
        
        private int translatePointerCoordY(int viewNum, int y)
        {
            // Subtracts the top of the child's row, index rows in portrait and index / 2 rows in
            // landscape; e.g. portrait index 1 with height 130 turns y 150 into 20.
            return (GluUtil.isPortraitMode() 
                ? 
                y - (getViewHeight() * viewNum) 
                :
                y - (getViewHeight() * (viewNum/2))
            );
        }
        
        public boolean onTouchEvent(MotionEvent event)
        {
            final int x = (int)event.getX();
            final int y = (int)event.getY();
            final int count = getChildCount();
            
            // get which ever rectangle our touches intersect
            int touching = getViewNumFromPointerCoords(x, y); 
                            
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    // A press selects a child only when the index is in range; the DOWN event then
                    // falls through and is forwarded like MOVE and UP.
                    if ((touching >= 0) && (touching < count))
                    {
                        m_nthSubviewPressed = touching;
                    }
                    // fall through
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_MOVE:
                    
                    // verify our pointer cycle hasn't started out of bounds
                    if ((m_nthSubviewPressed >= 0) && (m_nthSubviewPressed < count))
                    {
                        // forward the event to the pressed subview
                        View subView = getChildAt(m_nthSubviewPressed);
                        subView.onTouchEvent(tweakMotionEvent(event, m_nthSubviewPressed, x, y));
                    }
                    break;
                default:
                    break;
            } // end switch(action type)            
            // The press is cleared after UP is forwarded, so the next gesture must start with DOWN
            // inside a child. Every event is reported as handled.
            if (event.getAction() == MotionEvent.ACTION_UP)
            {
                m_nthSubviewPressed = -1;
            }
            return true;
        }
                
        public void dispatchDraw(Canvas canvas)
        {
            int count = getChildCount();
            for (int i = 0; i<count; i++)
            {
                canvas.save();
                if (GluUtil.isPortraitMode())
                {
                    // Each child is drawn at its row, or in landscape at its row and column, by
                    // translating a saved canvas, matching the mapping in
                    // getViewNumFromPointerCoords; another draw follows in 15 ms.
                    canvas.translate(0, i * getViewHeight());
                }
                else
                {
                    // two columns per row
                    canvas.translate((i % 2 == 1 ? getViewWidth() : 0), (i / 2) * getViewHeight());
                }
                View view = getChildAt(i); 
                view.draw(canvas); 
                canvas.restore();
            }
            postInvalidateDelayed(15);
        } // end dispatchDraw(Canvas)
    } // end inner class PaymentServiceViewGroup
    
    //
    // Individual PayPal/Google Checkout Select Button
    //
    public class PaymentServiceView extends View
    {
        // images
        public Drawable m_checkoutButton = null;
        /**
         * The pressed image is optional; without it onDraw shades the normal image while pressed.
         */
        public Drawable m_checkoutButtonDown = null;
        
        // state
        public boolean m_selected = false;
        public int m_serviceID = 0;
        
        public PaymentServiceView(int serviceID, int resUp)
        {
            super(GameLet.instance);
            // -1 means no pressed image.
            init(serviceID, resUp, -1);
        }
        
        public PaymentServiceView(int serviceID, int resUp, int resDown)
        {
            super(GameLet.instance);
            init(serviceID, resUp, resDown);
        }
        
        private void init(int serviceID, int resUp, int resDown)
        {
            m_serviceID = serviceID;
            m_checkoutButton = GluUtil.getDrawable(resUp);
            if (resDown != -1)
            {
                m_checkoutButtonDown = GluUtil.getDrawable(resDown);
            }
        }
        
        public int getImageWidth()
        {
            // Landscape caps the image width at half the dialog width; portrait uses the image's
            // own width.
            return GluUtil.isPortraitMode() ? 
            		m_checkoutButton.getIntrinsicWidth() : 
            			Math.min(m_checkoutButton.getIntrinsicWidth(), getDialogWidth() >> 1); // calculate anew
        }
        public int getImageHeight()
        {
            // Height keeps the aspect ratio; a 300 by 100 image capped to width 230 is drawn 100 *
            // 230 / 300 = 76 high.
            return GluUtil.isPortraitMode() ? 
            		m_checkoutButton.getIntrinsicHeight() :
            		Math.min(m_checkoutButton.getIntrinsicHeight(), m_checkoutButton.getIntrinsicHeight() * getImageWidth() / m_checkoutButton.getIntrinsicWidth()); // calculate anew
        }
        /**
         * Start offsets center the image in the view's cell; e.g. a cell 230 wide and an image 200
         * wide give x 15.
         */
        public int getButtonStartX() { return (getViewWidth() - getImageWidth()) >> 1; }
        public int getButtonStartY() { return ((getViewHeight() - getImageHeight()) >> 1); }
        
        public boolean onTouchEvent(MotionEvent event)
        {
            final int x = (int)event.getX();
            final int y = (int)event.getY();
            int x1 = getButtonStartX();
            int x2 = x1 + getImageWidth() - 1;
            int y1 = getButtonStartY();
            int y2 = y1 + getImageHeight() - 1;
            
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    // A press selects the button only inside the image rectangle computed the same
                    // way onDraw places it.
                    if ((x >= x1) && (x < x2) && (y >= y1) && (y < y2))
                    {
                        m_selected = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // activated on any up action if we were previously selected and still over our image
                    if ((m_selected) &&
                        (x >= x1) && (x < x2) && 
                        (y >= y1) && (y < y2))                    
                    {
                        // hand the event to the dialog
                    	serviceEvent(m_serviceID);
                    }
                    // Selection clears on every UP whether or not the service fired; MOVE leaves
                    // it unchanged.
                    m_selected = false;
                    break;
                default:
                    break;
            } // end switch (action)
            return true;
        } // end onTouchEvent()
        
        public void onDraw(Canvas canvas)
        {
        	// recalculateLayout belongs to the dialog and is shared by both service views. At 2
        	// the next draw reruns createOrRecalculateServiceViews now that the real text is set;
        	// each such draw invalidates and counts down, and normal drawing resumes at 0.
        	if (recalculateLayout > 0)
        	{
                if (recalculateLayout == 2)
                {
                    createOrRecalculateServiceViews();
                }
                invalidate();
                recalculateLayout--;
        	}
        	else
        	{
	            // calculate centered position
	            int x1 = getButtonStartX();
	            int x2 = x1 + getImageWidth() - 1;
	            int y1 = getButtonStartY();
	            int y2 = y1 + getImageHeight() - 1;
	            
	            // draw the button itself
	            Drawable button =
	                (m_selected && (m_checkoutButtonDown != null)) ?
	                    m_checkoutButtonDown :
	                    m_checkoutButton;
	            
	            // Bounds end at x2 and y2, one less than start plus size.
	            button.setBounds(x1, y1, x2, y2);
	            button.draw(canvas);
	            
	            // if pressed (i.e. selected) and if not using a pressed state, draw a selection rectangle
	            if (m_selected && (m_checkoutButtonDown == null))
	            {
	                canvas.save();
	                canvas.clipRect(x1, y1, x2, y2);
	                // Grey at alpha 96, clipped to the button rectangle, shades the button while
	                // pressed.
	                canvas.drawARGB(96, 128, 128, 128);
	                canvas.restore();
	            }
	
	            // keep redrawing
	            postInvalidateDelayed(100);
        	}
        } // end onDraw
    } // end class PaymentServiceView
} // end class GluIAP
