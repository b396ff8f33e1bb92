/*
 * Hosts the game's OpenGL surface and relays input and visibility changes to the native layer
 * through GluJNI. init must run once after construction and after GameLet.instance exists: it
 * publishes the static instance, installs a GameRenderer, and detects multi-touch by reflection.
 * Key, touch and visibility callbacks check GameLet.nativeNotReady and forward nothing while it is
 * true. Measuring shrinks the height to leave room for ads, movie and web view, and moves use the
 * reflected MotionEvent methods when multi-touch was detected.
 */
package com.nordanix.android;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Method;

public class GluView extends GLSurfaceView
{
    static public GluView instance = null;

    public GameRenderer m_renderer = null;

    public static int m_glVersionMinor = 1;
    public static int m_glVersionMajor = 1;

    public GluView(Context context)
    {
        super(context);
    }

    public GluView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Only this constructor assigns the gameview id; the Context-only constructor leaves the
        // id unset.
        setId(R.id.gameview);
    }

    public void init()
    {
    	instance = this;
        m_renderer = new GameRenderer();

        // Must precede setRenderer, as GLSurfaceView requires; true asks for a configuration with
        // a depth buffer.
        setEGLConfigChooser(true);
        setRenderer(m_renderer);

        setFocusable(true);
        setFocusableInTouchMode(true);

        // The flag is kept in GameLet for handlePointerMoved and also sent to native code as 1 or
        // 0.
        GameLet.instance.m_supportsMultiTouch = isMultiTouchSupported();
        GluJNI.multiTouchSupported(GameLet.instance.m_supportsMultiTouch ? 1 : 0);
	}

    // ~~ freeze debugging START
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
    	super.onLayout(changed, left, top, right, bottom);
    	Debug.log("~~ onLayout("+changed+", "+left+", "+top+", "+right+",  "+bottom+")");
    }
    
    protected void onMeasure(int w, int h)
    {
    	super.onMeasure(w,h);

		Debug.log("Calling setMeasuredDimension(" + getMeasuredWidth() + ", " + (getMeasuredHeight() - GluAds.m_adHeight) + ") in game");
		// Height loses the ad height, the movie view offset and the web view offset. Example:
		// measured 800, ad 50, movie offset 0 and web view offset 100 gives 650, and the native Y
		// offset becomes 50 + (100 >> 1) = 100.
		setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight() - GluAds.m_adHeight - DeviceMovie.instance.m_viewHeightOffset - GameLet.instance.m_webViewOffset);
				
		// tell the native layer where the ads sit
		GluJNI.setAdOffsets( 0, 0, 0, GluAds.m_adHeight + (GameLet.instance.m_webViewOffset >> 1) );
	}
    // ~~ freeze debugging END
    
    // pressed state per key code, used to ignore key repeats
    public boolean [] keyStates = new boolean[255];
    /**
     * Clears every tracked key, so the next press of any key is forwarded even if its release was
     * never seen.
     */
    public void resetKeyStates()
    {
        for(int i=0;i<keyStates.length;i++)
            keyStates[i] = false;
    }

    public void onWindowFocusChanged(boolean hasWindowFocus)
    {
        Debug.log( "~~ onWindowFocusChanged("+hasWindowFocus+")" );
        super.onWindowFocusChanged(hasWindowFocus);
    }

    public void onStartTemporaryDetach()
    {
        Debug.log( "~~ onStartTemporaryDetach()" );
        super.onStartTemporaryDetach();
    }

    public void onFinishTemporaryDetach()
    {
        Debug.log( "~~ onFinishTemporaryDetach()" );
        super.onFinishTemporaryDetach();
    }

    public void onDetachedFromWindow()
    {
        Debug.log( "~~ onDetachedFromWindow()" );
    	super.onDetachedFromWindow();
    }

    public void onAttachedToWindow()
    {
        Debug.log( "~~ onAttachedToWindow()" );
    	super.onAttachedToWindow();
    }

    public void onWindowVisibilityChanged(int visibility)
    {
        Debug.log("~~ onWindowVisibilityChanged("+visibility+")");
    	super.onWindowVisibilityChanged(visibility);
    	
    	// Textures are reported lost only for GONE and only once native code is ready; INVISIBLE
    	// sends nothing.
    	if( ! GameLet.instance.nativeNotReady() )
        	if( visibility == View.GONE )
        	{
                Debug.log("The system destroyed your GL textures. You will have to bring them back upon resuming from this.");

                // the system destroyed the GL textures so we need to clear all our pointers in the JNI level.
        	    GluJNI.systemEvent(GluJNI.SYSTEM_EVENT_GL_TEXTURES_LOST);
        	}
    }

    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event )
    {
        if( GameLet.instance.nativeNotReady() )
            return true;

        if(keyCode >= 0 && keyCode < keyStates.length)
            keyStates[keyCode] = false;

        // Only BACK and MENU reach native code and are consumed; every other key returns false so
        // the system can handle it.
        switch( keyCode )
        {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU:
                GluJNI.keyReleased(keyCode);
                return true;
        }

        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if( GameLet.instance.nativeNotReady() )
            return true;

        if(keyCode >= 0 && keyCode < keyStates.length)
        {
            // A held key fires repeated onKeyDown calls: the first sets the flag, and later ones
            // are consumed until onKeyUp clears it. Codes outside 0 to 254 are not tracked, so
            // their repeats still reach the switch.
            if(keyStates[keyCode])
                return true; // ignore key repeat
            keyStates[keyCode] = true;
        }

        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU:
                GluJNI.keyPressed(keyCode);
                return true;
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
    	if( GameLet.instance.nativeNotReady() )
            return true;
    	
    	// While a web view is open, every touch is consumed without reaching native code, and a
    	// press closes the web view.
    	if( GameLet.instance.m_webViewOpen )
    	{
    		if( e.getAction() ==  MotionEvent.ACTION_DOWN )
    		    GameLet.instance.closeWebView();

            return true;
    	}

        // the primary pointer is reported as id 0, the second pointer as id 1
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN: // 0x0
            	GluJNI.pointerPressed(0, (int)e.getX(), (int)e.getY());
                break;

            case MotionEvent.ACTION_MOVE: // 0x2
                    handlePointerMoved( e );
                break;

            case MotionEvent.ACTION_POINTER_2_DOWN: // 0x105
            case MotionEvent.ACTION_POINTER_1_DOWN: // 0x5
                // Both pointer-down variants report id 1, with coordinates read at getActionIndex
                // so they belong to the pointer that went down, not the primary one.
                GluJNI.pointerPressed(1, (int)e.getX(e.getActionIndex()), (int)e.getY(e.getActionIndex()));
                break;

            case MotionEvent.ACTION_POINTER_2_UP: // 0x106
            case MotionEvent.ACTION_POINTER_1_UP: // 0x6
                GluJNI.pointerReleased(1, (int)e.getX(e.getActionIndex()), (int)e.getY(e.getActionIndex()));
                break;

            case MotionEvent.ACTION_UP: // 0x1
            case MotionEvent.ACTION_CANCEL: // 0x3
                // UP and CANCEL both release id 0 at the primary coordinates.
                pointerDown = false;
            	GluJNI.pointerReleased(0, (int)e.getX(), (int)e.getY() );
                break;
        }
        return true;
    }
    
    /**
     * Filled in by isMultiTouchSupported via reflection, so that moves never call getX(int),
     * getY(int) or getPointerCount() directly.
     */
    Method GETX, GETY, GET_POINTER_COUNT;
    /**
     * Boxed indices 0 and 1, built once by isMultiTouchSupported and reused as the argument arrays
     * for every reflected getX and getY call.
     */
    Object[] arglist0, arglist1;
    int ACTION_POINTER_2_DOWN,
		ACTION_POINTER_2_UP,
		ACTION_POINTER_1_DOWN,
		ACTION_POINTER_1_UP;
    boolean pointerDown;
    int lastDragX, lastDragY;
    
    // looks up the multi-touch MotionEvent methods by reflection
    private boolean isMultiTouchSupported()
    {
        Class myClass;
        boolean ret = false;
	    try
	    {
	        myClass = Class.forName("android.view.MotionEvent");
	    }
        catch (Exception e)
        {
            return ret;
	    }
	    Class[] partypes = new Class[1];
	    partypes[0] = Integer.TYPE;
	    arglist0 = new Object[1];
	    arglist1 = new Object[1];
	    arglist0[0] = new Integer(0);
	    arglist1[0] = new Integer(1);
	    // ret becomes true only after getX(int), getY(int) and getPointerCount are all found; any
	    // failed lookup returns false.
	    try
	    {
	        GETX = myClass.getMethod("getX", partypes);
	    	GETY = myClass.getMethod("getY", partypes);
	    	GET_POINTER_COUNT = myClass.getMethod("getPointerCount", (Class [])null);
	    	ret = true;
	    } catch (Exception e)
	    {
	    }
	    return ret;
   }
    
    private void handlePointerMoved(MotionEvent e)
    {
    	if( GameLet.instance.m_supportsMultiTouch )
    	{
    		// Any failure in the reflected calls silently drops the rest of this move event.
    		try
    		{
	   		    int pc = (Integer)GET_POINTER_COUNT.invoke(e, (Object [])null);
	    		// At most two pointers are forwarded, index 0 as id 0 and index 1 as id 1.
	    		// Example: with three pointers down, ids 0 and 1 are sent and the third is
	    		// ignored.
	    		for(int i=0;i< pc && i < 2; i++)
                        if(i == 0)
                        {
	    			        int x = ((Float)GETX.invoke(e, arglist0)).intValue();
	    			        int y = ((Float)GETY.invoke(e, arglist0)).intValue();
		    		        GluJNI.pointerDragged(0, x, y);
	    		        }
                        else
	    		        {
	    			        int x = ((Float)GETX.invoke(e, arglist1)).intValue();
	    			        int y = ((Float)GETY.invoke(e, arglist1)).intValue();
	    			        GluJNI.pointerDragged(1, x, y);
	    		        }
	    		if( pc <= 0 ) // no pointer count reported, so fall back to the primary pointer
	    			GluJNI.pointerDragged(0, (int)e.getX(), (int)e.getY() );
    		}
    		catch (Exception e2)
    		{
    		}
    	}
    	else
    	{
    	    int x = (int)e.getX();
    	    int y = (int)e.getY();
    	    GluJNI.pointerDragged(0, x, y);
    	}
    }
}
