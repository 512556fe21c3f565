/*
 * Abstract base for interstitial ad helpers, where subclasses supply ad loading, showing and a
 * timing value from getAdState. showWithCallback stores a Runnable and runs it once at the point
 * that value selects: before the show, after the show or on a failed show, on activity stop, or on
 * stop or destroy. A single static broadcast receiver listens for playback state changes. When
 * playback pauses while awaitingItem is set, it records the current item in a static field shared
 * by all helpers.
 */
package com.evraro.laguqosidahlengkapoffline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    public static class AudioServiceReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            // Null intents and any other action are ignored, so the state extra is read only from
            // matching broadcasts.
            if (intent == null || !"com.evraro.laguqosidahlengkapoffline.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                return;
            }

            String stateStr = intent.getStringExtra("com.evraro.laguqosidahlengkapoffline.extra.STATE");
            // valueOf throws NullPointerException if the extra is absent and
            // IllegalArgumentException if it names no PlaybackState constant.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
            switch (state) {
                case Paused:
                    // Remember the item that was playing when playback got paused
                    if (awaitingItem) {
                        currentItem = intent.getParcelableExtra("com.evraro.laguqosidahlengkapoffline.extra.CURRENT_ITEM");
                        // Clearing the flag means only the first pause after it is set captures an
                        // item, and later pauses leave currentItem unchanged.
                        awaitingItem = false;
                    }
                    break;
                default:
                    break;
            }
        }

    }


    static Context appContext;
    boolean enabled = true;
    static boolean adShowing;
    static boolean awaitingItem;

    static AudioItem currentItem;
    /**
     * One receiver is shared by every helper; a non-null value means it is currently registered.
     */
    private static AudioServiceReceiver stateReceiver;
    /**
     * Set by showWithCallback; runPendingCallback runs it and then sets it to null.
     */
    private Runnable pendingCallback;

    protected abstract boolean isAdAvailable();

    protected abstract boolean isAdLoaded(Activity activity);

    protected abstract void loadAd();

    protected abstract int getAdState();

    protected abstract boolean showAd(Activity activity);

    static void registerStateReceiver(Context context) {
        // The guard makes repeated registration a no-op, so at most one receiver is registered.
        if (InterstitialHelperBase.stateReceiver != null) {
            return;
        }

        IntentFilter f = new IntentFilter("com.evraro.laguqosidahlengkapoffline.broadcast.STATE_CHANGED");
        f.addCategory(Intent.CATEGORY_DEFAULT);

        InterstitialHelperBase.stateReceiver = new AudioServiceReceiver();
        context.registerReceiver(InterstitialHelperBase.stateReceiver, f);
    }

    static void unregisterStateReceiver(Context context) {
        if (InterstitialHelperBase.stateReceiver == null) {
            return;
        }

        // Android throws IllegalArgumentException when the receiver is not registered with this
        // context; catching it lets the field still be reset.
        try {
            context.unregisterReceiver(InterstitialHelperBase.stateReceiver);
        }
        catch (IllegalArgumentException e) {
            new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
            e.printStackTrace();
        }

        // Resetting after a failure too lets a later registerStateReceiver register a fresh
        // receiver.
        InterstitialHelperBase.stateReceiver = null;
    }

    protected void onAdClosed() {
    }

    protected final void onActivityStopped() {
        // Both ON_STOP and ON_STOP_OR_DESTROY fire on stop, while the destroy hook handles only
        // ON_STOP_OR_DESTROY.
        if (getAdState() == CallbackTiming.ON_STOP || getAdState() == CallbackTiming.ON_STOP_OR_DESTROY) {
            if (this.pendingCallback != null) {
                this.runPendingCallback();
            }
        }
        AdManager.onAdFinished();
    }

    private void runPendingCallback() {
        if (this.pendingCallback != null) {
            this.pendingCallback.run();
            // Nulling after the run means that with ON_STOP_OR_DESTROY, a stop followed by a
            // destroy runs the callback only once.
            this.pendingCallback = null;
        }
    }

    protected final void onActivityDestroyed() {
        if (getAdState() == CallbackTiming.ON_STOP_OR_DESTROY) {
            if (this.pendingCallback != null) {
                this.runPendingCallback();
            }
        }
        AdManager.onAdFinished();
    }

    public final boolean showWithCallback(final Activity activity, final Runnable runnable) {
        // Any earlier callback that has not run yet is replaced.
        this.pendingCallback = runnable;
        // With BEFORE_SHOW the callback runs and is cleared before showAd, so the check below
        // finds nothing to run again.
        if (getAdState() == CallbackTiming.BEFORE_SHOW) {
            if (this.pendingCallback != null) {
                this.runPendingCallback();
            }
            AdManager.onAdFinished();
        }
        final boolean show = this.showAd(activity);
        // A failed show runs the callback right away whatever the timing. For example, with
        // ON_STOP timing and showAd returning false, the callback runs here instead of waiting for
        // a stop.
        if (!show || getAdState() == CallbackTiming.AFTER_SHOW) {
            if (this.pendingCallback != null) {
                this.runPendingCallback();
            }
            AdManager.onAdFinished();
        }
        return show;
    }

    
}
