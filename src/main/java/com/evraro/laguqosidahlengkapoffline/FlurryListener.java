package com.evraro.laguqosidahlengkapoffline;

/**
 * The listener the Application hands to analytics; it has nothing to do with the sessions it hears of.
 */
final class FlurryListener implements com.flurry.android.a.Listener {
}
