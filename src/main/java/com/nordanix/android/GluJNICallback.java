/*
 * Static entry points that turn native-layer requests into Java actions, mostly by forwarding them
 * to the singletons of GameLet, GluIAP, DeviceMovie, DeviceSound and GlobalNav. Byte-array
 * arguments are converted to Strings on the way. UI work is either called directly on GameLet or
 * posted as an empty message to one of GameLet's handlers; when a payload is needed, it is first
 * stored in a GameLet field for the handler to read. The sound calls check DeviceSound.instance
 * and only log when it is null, while the other calls assume their singleton already exists.
 */
package com.nordanix.android;

public class GluJNICallback
{
    // statistics are not recorded here
    public static void addStatistic( byte[] data, int expectation, byte[] data2, int expectation2 )
    {
    }
    
    // called by the native layer once it has been destroyed
    public static void destroy()
    {
    	GameLet.instance.onNativeDestroyed();
    }
    
    /**
     * Only requests destruction through GameLet.queueDestroy, whereas destroy reports that the
     * native side is already gone.
     */
    public static void queueDestroy()
    {
    	GameLet.instance.queueDestroy();
    }

    // upgrade pressed
    public static void upgrade()
    {
        GameLet.instance.upgradeLaunch();
    }

    // more games pressed
    public static void moreGames()
    {
        GameLet.instance.moreGamesLaunch();
    }

    // iap called so open the iap dialog
    public static void iapRequest(byte[] urlBA, byte[] itemNameBA, byte[] itemDescBA, byte[] itemPriceBA)
    {
        // All four fields are set before openIAPDialog so the dialog sees this item's data; the
        // strings use the platform default charset, and the price passes through stripCurrency
        // first.
        GluIAP.instance.m_url = new String(urlBA);
        GluIAP.instance.m_itemName = new String(itemNameBA);
        GluIAP.instance.m_itemDescription = new String(itemDescBA);
        GluIAP.instance.m_itemPrice = GluUtil.stripCurrency(new String(itemPriceBA));
        GameLet.instance.openIAPDialog();
    }

    public static void platformRequest(byte[] urlBA)
    {
        GameLet.instance.platformRequest( new String(urlBA), false );
    }

    public static void adEvent(int e)
    {
    	// The event code itself becomes the message's what value, so the ad state handler receives
    	// it on its own thread rather than the caller's.
    	GameLet.instance.m_adStateFromGameHandler.sendEmptyMessage(e);
    }

    // play/pause/resume/stop the movie, or query whether it is active
    public static int movieEvent(int e, byte[] path)
    {
        // Codes: 1 plays the movie at path and returns 1 or 0 for success, 2 pauses, 3 resumes, 4
        // destroys, and 5 returns 1 if a movie is active. Codes 2 to 4 and any unknown code return
        // the default of 1. Example: e = 5 with no active movie returns 0.
        int ret = 1;

        if( e == 1 )
        {
            // the path of the movie asset on the SD card
            ret = DeviceMovie.instance.play( GluUtil.nativeBAToString(path) ) ? 1 : 0;
        }
        else if( e == 2 )
            DeviceMovie.instance.pause();
        else if( e == 3 )
            DeviceMovie.instance.resume();
        else if( e == 4 )
            DeviceMovie.instance.destroy();
        else if( e == 5 )
            return DeviceMovie.instance.isActive() ? 1 : 0;

        return ret;
    }

    // starts or stops vibration
    public static void vibrationEvent(int toggle, int elapseMS)
    {
        // Any nonzero toggle is passed on as true.
        if( DeviceSound.instance == null )
            Debug.log("vibrationEvent() called with DeviceSound instance null.");
        else
            DeviceSound.instance.vibrationEvent(toggle != 0, elapseMS);
    }

    // pause or resume audio
    public static void soundEvent(int value)
    {
        // Values other than SOUND_EVENT_PAUSE and SOUND_EVENT_RESUME are ignored without logging.
        if( DeviceSound.instance == null )
            Debug.log("javaSoundEvent() called with DeviceSound instance null.");
        else
            if( value == DeviceSound.SOUND_EVENT_PAUSE )
                DeviceSound.instance.pause();
            else if( value == DeviceSound.SOUND_EVENT_RESUME )
                DeviceSound.instance.resume();
    }

    // acquire an audio data array from java layer
    public static byte[] getAudioDataArray(int qtyOfSum)
    {
        // Stays null when DeviceSound has no instance, so the native caller receives a null array.
        byte[] output = null;

        if( DeviceSound.instance == null )
            Debug.log("getAudioDataArray("+qtyOfSum+") called with DeviceSound instance null.");
        else
            output = DeviceSound.instance.getAudioDataArray(qtyOfSum);
            
        return output;
    }

    public static void initAudioPlayback(int samplesPerSec, int channelCount, int encodingType)
    {
        Debug.log("java initAudioPlayback()");
        // The arguments are forwarded in the reverse of the order received: encodingType,
        // channelCount, then samplesPerSec.
        if( DeviceSound.instance == null )
            Debug.log("initAudioPlayback() called with DeviceSound instance null.");
        else
            DeviceSound.instance.initAudioPlayback(encodingType, channelCount, samplesPerSec);
    }

    public static void writeAudioData(byte[] data, int qtyOfSum)
    {
        if( DeviceSound.instance == null )
            Debug.log("writeAudioData() called with DeviceSound instance null.");
        else
            DeviceSound.instance.writeAudioData(data, qtyOfSum);
    }

    // forwards Facebook events to the view manipulation handler
    public static void facebookEvent(int type, byte[] data)
    {
        // Types 3 to 5 store the decoded payload in m_facebookParam before posting, so the handler
        // finds it when it processes the message. Types 1 and 2 ignore data, and any other type
        // does nothing.
        switch (type)
        {
            case 1:
            	GameLet.instance.m_viewManipulationHandler.sendEmptyMessage(GameLet.HANDLER_MESSAGE_FACEBOOK_LOGIN);
                break;
            case 2:
            	GameLet.instance.m_viewManipulationHandler.sendEmptyMessage(GameLet.HANDLER_MESSAGE_FACEBOOK_LOGOUT);
                break;
            case 3:
            	GameLet.instance.m_facebookParam = GluUtil.nativeBAToString(data);
            	GameLet.instance.m_viewManipulationHandler.sendEmptyMessage(GameLet.HANDLER_MESSAGE_FACEBOOK_REQUEST);
                break;
            case 4:
            	GameLet.instance.m_facebookParam = GluUtil.nativeBAToString(data);
            	GameLet.instance.m_viewManipulationHandler.sendEmptyMessage(GameLet.HANDLER_MESSAGE_FACEBOOK_SENDFEED);
                break;
            case 5:
            	GameLet.instance.m_facebookParam = GluUtil.nativeBAToString(data);
            	GameLet.instance.m_viewManipulationHandler.sendEmptyMessage(GameLet.HANDLER_MESSAGE_FACEBOOK_SENDINVITE);
                break;
        }
    }
    
    // callback for opening/closing GNS views and selecting a category and getting valid tabs
    public static void gnsEvent(int action, int gnsCategory, byte[] gnsValBA)
    {
    	// gnsCategory is read only for SET_DEFAULT_TAB, and gnsValBA only for valid tabs, about
    	// text and app ID; an action matching none of the constants is ignored.
    	if( action == GlobalNav.GNS_EVENT_START )
    		GameLet.instance.openGNSDialog();
    	else if( action == GlobalNav.GNS_EVENT_STOP )
    		GameLet.instance.closeGNSDialog();
    	else if( action == GlobalNav.GNS_EVENT_SET_VALID_TABS )
    	    GlobalNav.instance.setValidTabs( GluUtil.byteArrayToBooleanArray(gnsValBA) );
    	else if( action == GlobalNav.GNS_EVENT_SET_DEFAULT_TAB )
    		GlobalNav.instance.setTab(gnsCategory);
    	else if( action == GlobalNav.GNS_EVENT_SET_ABOUT_TEXT )
    		GlobalNav.instance.setAboutText( new String(gnsValBA) );
    	else if (action == GlobalNav.GNS_EVENT_SET_APP_ID)
    		GlobalNav.instance.setAppID(new String(gnsValBA));
    }
}
