package com.evraro.laguqosidahlengkapoffline;

/**
 * The listener the Application hands to analytics; it has nothing to do with the sessions it hears of.
 */
final class FlurryListener$1 implements com.flurry.android.a.Listener {
}
