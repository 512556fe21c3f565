/*
 * Sizes an image view from its drawable's intrinsic aspect ratio. The constructor reads a fit
 * mode, an optional ancestor id and width and height ratios from XML attributes. onMeasure first
 * caps the available content size at those fractions of the named ancestor, then derives the free
 * dimension from the drawable, or both dimensions when fitting inside both. With no drawable, a
 * non-positive intrinsic size or fit mode 0, measuring falls back to ImageView.
 */
package com.evraro.laguqosidahlengkapoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean matchWidth;
	private final boolean matchHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) { this (context, attrs, 0); }
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// fitMode is a bit set: 1 fits to the width, 2 to the height and 3 to both. The defaults
		// are fit mode 0, no ancestor and ratios of 1.
		matchWidth = ((a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 1) == 1);
		matchHeight = ((a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 2) == 2);
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID); 
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
		int specHeightMode = MeasureSpec.getMode(heightMeasureSpec);
		int specWidthSize = MeasureSpec.getSize(widthMeasureSpec);
		int specHeightSize = MeasureSpec.getSize(heightMeasureSpec);

		int paddingW = getPaddingLeft() + getPaddingRight();
		int paddingH = getPaddingTop() + getPaddingBottom();
		
		// w and h feed only the sizes derived below; a dimension that is not derived keeps its
		// original spec.
		double w = MeasureSpec.getSize(widthMeasureSpec) - paddingW;
		double h = MeasureSpec.getSize(heightMeasureSpec) - paddingH;

		// Limit the available size to a fraction of the given ancestor's size
		if ((parentId != View.NO_ID) && ((widthRatio != 1) || (heightRatio != 1))) {
			double w2, h2;
			View v = (View)getParent();
			// Walks up the ancestors until one has parentId and stops at the first parent that is
			// not a View. Only the first match is used, even when it has no layout params.
			while (v != null) {
				if (v.getId() == parentId) {
					ViewGroup.LayoutParams lp = v.getLayoutParams();
					if (lp != null) {
						// A positive layout width is a fixed pixel size; 0, MATCH_PARENT or
						// WRAP_CONTENT use the ancestor's current measured width instead. For
						// example, width 1000, ratio 0.5 and padding 20 give w2 = 480.
						if (lp.width > 0)
							w2 = (((double)lp.width) * widthRatio) - paddingW;
						else
							w2 = ((double)v.getMeasuredWidth() * widthRatio) - paddingW;
						if (lp.height > 0)
							h2 = (((double)lp.height) * heightRatio) - paddingH;
						else
		  					h2 = ((double)v.getMeasuredHeight() * heightRatio) - paddingH;
						// A cap can only shrink the size, and a cap of 0 or less, such as one from
						// an unmeasured ancestor, is ignored.
						if ((h2 > 0) && (h > h2)) h = h2;
						if ((w2 > 0) && (w > w2)) w = w2;
					}
						
					break;
				}

				v = v.getParent() instanceof View ? (View)v.getParent() : null; 
			}
		}

		Drawable d = getDrawable();
		if (d != null) {
			if (matchWidth ^ matchHeight) {
				if (matchWidth) {
					final double dw = d.getIntrinsicWidth();
					if (dw > 0) {
						// Height follows width and is rounded: w 300, a 200x100 drawable and
						// paddingH 10 give 300*100/200 + 0.5 = 150, plus 10 = 160 px.
						final int height = (int)(w * ((double)d.getIntrinsicHeight()) / dw  + 0.5) + paddingH;
						super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
					} else {
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					}
				} else {
					final double dh = d.getIntrinsicHeight();
					if (dh > 0) {
						final int width = (int)(h * ((double)d.getIntrinsicWidth()) / dh  + 0.5) + paddingW;
						super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
					} else {
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					}
				}
			} else if (matchWidth && matchHeight) {
				final double dw = d.getIntrinsicWidth();
				final double dh = d.getIntrinsicHeight();
				if ((dw > 0) && (dh > 0)) {
					// Fits inside both bounds by the smaller scale: w 300, h 300 and a 200x100
					// drawable give min(1.5, 3) = 1.5, so the content is 300 by 150, plus padding.
					final double scale = Math.min(Math.abs(w / dw), Math.abs(h / dh));
					final int width = (int)(dw * scale + 0.5) + paddingW;
					final int height = (int)(dh * scale + 0.5) + paddingH;
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
