/*
 * Stand-in for the ad SDK's ad request spec, which is not available here. Ads are disabled in
 * this game; this holds only the members that GluAds calls, and requests no ads.
 */
package com.google.ads;

public class AdSenseSpec {

    public enum AdFormat {
    }

    public AdSenseSpec(String clientId) {
    }

    public AdSenseSpec setCompanyName(String companyName) {
        return this;
    }

    public AdSenseSpec setAppName(String appName) {
        return this;
    }

    public AdSenseSpec setAdFormat(AdFormat format) {
        return this;
    }

    public AdSenseSpec setChannel(String channel) {
        return this;
    }

    public AdSenseSpec setKeywords(String keywords) {
        return this;
    }

    public AdSenseSpec setAdTestEnabled(boolean enabled) {
        return this;
    }

    public AdSenseSpec setColorBorder(String color) {
        return this;
    }

    public AdSenseSpec setColorBackground(String color) {
        return this;
    }

    public AdSenseSpec setColorLink(String color) {
        return this;
    }

    public AdSenseSpec setColorText(String color) {
        return this;
    }

    public AdSenseSpec setColorUrl(String color) {
        return this;
    }
}
