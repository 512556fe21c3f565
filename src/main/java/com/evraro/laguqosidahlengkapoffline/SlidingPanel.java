/*
 * A LinearLayout that loads a fade animation whose duration comes from the panelDuration
 * attribute, or 300 ms when it is absent, and hides itself whenever that animation ends. The
 * constructor wires the animation to the listener field, and the listener's end callback is the
 * only place the panel's visibility changes. SavedState carries a visibility value through a
 * Parcel, writing it after the superclass state and reading it back in the same order.
 */
package com.evraro.laguqosidahlengkapoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Default style attribute and resource are both 0, so only values from the XML attributes
        // and the theme are read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);

        duration = a.getInt(R.styleable.SlidingPanel_panelDuration, 300);

        a.recycle();

        // Field initializers, including animationListener, run right after super() and before this
        // body, so the listener passed below is already non-null.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        fadeAnimation.setDuration(duration);
        fadeAnimation.setAnimationListener(animationListener);
    }

    static class SavedState extends BaseSavedState {
        int visibility;

        /**
         * Reads in the order writeToParcel writes: superclass state first, then the visibility
         * int.
         */
        private SavedState(Parcel in) {
            super(in);
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }

    private int duration = 300;
    private boolean expanded = false;

    private Animation fadeAnimation = null;

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation animation) {

            // GONE both hides the panel and frees its layout space once the fade completes.
            setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {

        }

        @Override
        public final void onAnimationStart(Animation animation) {

        }
    };
}
