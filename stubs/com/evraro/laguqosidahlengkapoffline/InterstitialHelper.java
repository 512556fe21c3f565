// Stand-in for the ad network's interstitial helper; ads are not rebuilt, so it never has an ad and
// showWithCallback runs the caller's continuation at once.
package com.evraro.laguqosidahlengkapoffline;

import android.app.Activity;

public class InterstitialHelper extends InterstitialHelperBase {

    @Override
    protected boolean isAdAvailable() {
        return false;
    }

    @Override
    protected boolean isAdLoaded(Activity activity) {
        return false;
    }

    @Override
    protected void loadAd() {
    }

    @Override
    protected int getAdState() {
        return CallbackTiming.AFTER_SHOW;
    }

    @Override
    protected boolean showAd(Activity activity) {
        return false;
    }
}
