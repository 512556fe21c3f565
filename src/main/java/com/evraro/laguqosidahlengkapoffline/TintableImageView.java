/*
 * An ImageView that tints its drawable through a color filter built from a ColorStateList and a
 * PorterDuff mode. The tint is read from the tintColor attribute at construction or set later
 * through setImageTint. When the drawable state changes, a stateful tint picks its color again for
 * the new state.
 */
package com.evraro.laguqosidahlengkapoffline;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view which is also tintable.
 */
public class TintableImageView extends ImageView
{



    /**
     * Null means no tint, in which case applyTint does nothing.
     */
    private ColorStateList tint;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        loadAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint()
    {
        // Uses the color for the current drawable state, or TRANSPARENT when the list has no match
        // for it.
        if(tint != null)
            setColorFilter(tint.getColorForState(this.getDrawableState(), Color.TRANSPARENT), tintMode);
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();

        // A non-stateful list gives the same color in every state, so it needs no reapplying here.
        if(tint != null && tint.isStateful())
            applyTint();
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyle)
    {
        try
        {
            if(context == null)
                return;

            TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);

            final int resId = a.getResourceId(R.styleable.TintableImageView_tintColor, 0);

            // A resource reference is resolved through AppCompatResources. Otherwise an inline
            // color is read, and that yields null when the attribute is absent.
            if(resId != 0)
                tint = android.support.v7.content.res.AppCompatResources.getColorStateList(context, resId);
            else
                tint = a.getColorStateList(R.styleable.TintableImageView_tintColor);

            a.recycle();

            applyTint();
        }
        catch(Resources.NotFoundException ignored)
        {
        }
    }


    public final void setImageTint(ColorStateList tint, PorterDuff.Mode mode)
    {
        this.tint = tint;
        // The mode is stored so that later state changes reuse it through applyTint.
        this.tintMode = mode;

        if(tint != null)
        {
            super.setColorFilter(tint.getColorForState(this.getDrawableState(), Color.TRANSPARENT), mode);
            // Forces a redraw so the new filter shows at once.
            invalidate();
        }
        else
            super.clearColorFilter();
    }

}
