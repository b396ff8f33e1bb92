/*
 * Holds ad configuration and the shared ad views as static state. Account settings, colors and
 * keywords feed createAdSpec, which builds one AdSenseSpec per call with a randomly chosen
 * keyword. createGameViewAds finds the two in-game ad views in the GameLet layout and hides them.
 * cleanup drops every ad reference, and setAdState resets the current state and height.
 * ADS__ENABLED is false and createAds has an empty body.
 */
package com.nordanix.android;

import android.view.View;

import com.google.ads.AdSenseSpec;
import com.google.ads.GoogleAdView;

/**
 * Views ads.
 */
public class GluAds 
{    
    //--------------------------------------
    // constants
    //--------------------------------------
    
    public static final boolean ADS__ENABLED = false;
    
    /**
     * These are the values held in m_currentAdState, which starts at -1, outside this range, until
     * setAdState runs.
     */
    public static final int ADSTATE_NONE = 0;
    public static final int ADSTATE_INIT = 1;
    public static final int ADSTATE_AD_SMALL = 2;
    public static final int ADSTATE_AD_LARGE = 3;

    
    private static final String ADS__GOOGLE__CLIENT_ID = "ca-mb-app-pub-XXXXXXXXXXXXXXXX";
    private static final String ADS__GOOGLE__COMPANY = "Example Games";
    private static final String ADS__GOOGLE__APP = "Your Game Here";
    private static final String ADS__GOOGLE__CHANNEL = "1234567890fixme";
    
    // testing 
    private static final boolean ADS__GOOGLE__TESTING = true;
    
    // keywords
    private static final String[] ADS__GOOGLE__KEYWORDS = GameLet.ADS_GAME_SPECIFIC_KEYWORDS;
    private static String[] sm_gameSpecificKeywords = null;
    
    // color overrides
    private static final String ADS__GOOGLE__COLOR__SMALL_BACKGROUND = "ddbb55";
    /**
     * Colors are six-digit hex RGB strings without a leading sign; this group styles the small
     * format and the group from 274 the large one.
     */
    private static final String ADS__GOOGLE__COLOR__SMALL_BORDER  = "ddbb55";
    private static final String ADS__GOOGLE__COLOR__SMALL_TEXT  = "333333";
    private static final String ADS__GOOGLE__COLOR__SMALL_LINK = "000000";
    private static final String ADS__GOOGLE__COLOR__SMALL_URL = "666666";
    
    private static final String ADS__GOOGLE__COLOR__LARGE_BACKGROUND = "000000";
    private static final String ADS__GOOGLE__COLOR__LARGE_BORDER = "cccccc";
    private static final String ADS__GOOGLE__COLOR__LARGE_TEXT = "ece284";
    private static final String ADS__GOOGLE__COLOR__LARGE_LINK = "ffffff";
    private static final String ADS__GOOGLE__COLOR__LARGE_URL = "999999";
    
    //--------------------------------
    // members
    //--------------------------------
    public static AdSenseSpec m_adSmall;
    public static AdSenseSpec m_adLarge;
    
    public static GoogleAdView m_adViewSmall;
    public static GoogleAdView m_adViewLarge;
    
    public static GoogleAdView m_gameAdViewSmall;
    public static GoogleAdView m_gameAdViewLarge;
    
    public static int m_currentAdState = -1;
    
    public static int m_adHeight = 0;
        
    //--------------------------------
    // constructor
    //--------------------------------
    
    public GluAds()
    {        
    }
    
    //--------------------------------
    // functions
    //--------------------------------
    
    public static void cleanup()
    {
        // Nulling these static references lets the views and specs be released; createGameViewAds
        // must run again before the game views are used.
        m_adSmall = null;
        m_adLarge = null;
        
        m_adViewSmall = null;
        m_adViewLarge = null;
        
        m_gameAdViewSmall = null;
        m_gameAdViewLarge = null;
    }
    
    private static void initializeGameSpecificKeywords()
    {
        // Copies the keyword array element by element into a separate array; createAdSpec indexes
        // this copy, so this must run before any spec is built.
        sm_gameSpecificKeywords = new String[ADS__GOOGLE__KEYWORDS.length]; 
        for (int i=0; i<ADS__GOOGLE__KEYWORDS.length; i++)
        {
            sm_gameSpecificKeywords[i] = ADS__GOOGLE__KEYWORDS[i];
        }
    }
    
    
    public static void createAds()
    {       
    }
    
    public static void createGameViewAds()
    {
        // Views are looked up by id in the GameLet activity, so its content holding them must be
        // set first; findViewById gives null for a missing id and the visibility calls then throw.
        m_gameAdViewSmall = (GoogleAdView)GameLet.instance.findViewById(R.id.gameAdviewSmall);
        m_gameAdViewLarge = (GoogleAdView)GameLet.instance.findViewById(R.id.gameAdviewLarge);
        
        // hidden until an ad state is set
        m_gameAdViewSmall.setVisibility(View.GONE);
        m_gameAdViewLarge.setVisibility(View.GONE);
    }
    
    private static AdSenseSpec createAdSpec(AdSenseSpec.AdFormat format, String border, String background, String text, String link, String url)
    {
        // One keyword is picked at random per spec from sm_gameSpecificKeywords, which
        // initializeGameSpecificKeywords must already have filled; test ads are turned off on
        // every spec.
        AdSenseSpec spec = 
            new AdSenseSpec(ADS__GOOGLE__CLIENT_ID)
                .setCompanyName(ADS__GOOGLE__COMPANY)
                .setAppName(ADS__GOOGLE__APP)
                .setAdFormat(format)
                .setChannel(ADS__GOOGLE__CHANNEL)
                .setKeywords(sm_gameSpecificKeywords[GluUtil.getRandomInt(sm_gameSpecificKeywords.length)])
                .setAdTestEnabled(false);
        
        // A null color argument leaves that AdSenseSpec color unset, so callers override only the
        // colors they pass.
        if (border != null)
        {
            spec.setColorBorder(border);
        }
        
        if (background != null)
        {
            spec.setColorBackground(background);
        }
        
        if (link != null)
        {
            spec.setColorLink(link);
        }
        
        if (text != null)
        {
            spec.setColorText(text);
        }
        
        if (url != null)
        {
            spec.setColorUrl(url);
        }   
        
        return spec;
    }
    
    public static void setAdState(int newState)
    {
        // Whatever newState is passed, the state becomes ADSTATE_NONE and the ad height 0.
        m_currentAdState = ADSTATE_NONE;
        m_adHeight = 0;
    }
}
