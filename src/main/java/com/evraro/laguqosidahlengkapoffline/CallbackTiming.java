package com.evraro.laguqosidahlengkapoffline;

/**
 * When InterstitialHelperBase runs the caller's continuation, as getAdState() answers.
 */
final class CallbackTiming {

    static final int BEFORE_SHOW = 0;
    static final int AFTER_SHOW = 1;
    static final int ON_STOP = 2;
    static final int ON_STOP_OR_DESTROY = 3;

    private CallbackTiming() {}
}
