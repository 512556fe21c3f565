/*
 * Measures, tints and animates the app's custom views, each built from an attribute set assembled
 * in code against a Robolectric activity. AspectRatioImageView always gets a 200×100 drawable and
 * exact measure specs, so every expected size follows from that 2:1 ratio. The capped case adds a
 * parent with a 400-pixel layout size and a width ratio. TintableImageView is checked against the
 * colours a framework colour state list gives for enabled and disabled. SlidingPanel's private
 * fade animation is read by reflection and stepped by hand.
 */
package com.evraro.laguqosidahlengkapoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * The intrinsic size is all the view can learn about the image's proportions from a
     * ShapeDrawable.
     */
    private static ShapeDrawable drawable(int width, int height) {
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(width);
        d.setIntrinsicHeight(height);
        return d;
    }

    private static AspectRatioImageView measured(AspectRatioImageView view, int width, int height) {
        // Every measured view gets the same 200×100 drawable, a width-to-height ratio of 2.
        view.setImageDrawable(drawable(200, 100));
        // Both specs are EXACTLY, yet the assertions expect the view to replace one side with a
        // size derived from the drawable.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return view;
    }

    @Test
    public void aspectRatioImageViewDerivesASideFromItsDrawable() {
        AspectRatioImageView byWidth = measured(new AspectRatioImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.fitMode, "width").build()), 300, 10);
        assertEquals(300, byWidth.getMeasuredWidth());
        // Fitting by width, 300 wide gives 300 × 100 / 200 = 150 high, in place of the 10 the spec
        // asked for.
        assertEquals(150, byWidth.getMeasuredHeight());

        AspectRatioImageView byHeight = measured(new AspectRatioImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.fitMode, "height").build()), 10, 50);
        // Fitting by height, 50 high gives 50 × 200 / 100 = 100 wide.
        assertEquals(100, byHeight.getMeasuredWidth());

        AspectRatioImageView fit = measured(new AspectRatioImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.fitMode, "width|height").build()), 300, 300);
        // With both flags and a 300×300 box, width is the limit: 300×150 fits, while 300 high
        // would need 600 wide.
        assertEquals(300, fit.getMeasuredWidth());
        assertEquals(150, fit.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewCapsAtTheNamedAncestorOnly() {
        FrameLayout parent = new FrameLayout(activity);
        // The parentId attribute below names this id, and the cap is taken from this parent's
        // 400-pixel layout width.
        parent.setId(android.R.id.list);
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView capped = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitMode, "width")
                .addAttribute(R.attr.parentId, "@android:id/list")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        parent.addView(capped);
        // A width ratio of 0.5 of the 400-pixel parent caps the width at 200, so the height is 200
        // × 100 / 200 = 100, not the 150 a width of 300 would give.
        assertEquals(100, measured(capped, 300, 10).getMeasuredHeight());

        // An id that no ancestor has leaves the size as it is, up to the window.
        AspectRatioImageView unmatched = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitMode, "width")
                .addAttribute(R.attr.parentId, "@android:id/empty")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        // As the content view it has ancestors, but none with android.R.id.empty, so no cap
        // applies and 300 wide still gives 150 high.
        activity.setContentView(unmatched);
        assertEquals(150, measured(unmatched, 300, 10).getMeasuredHeight());
    }

    @Test
    public void tintableImageViewTintsPerDrawableState() {
        TintableImageView view = new TintableImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tintColor, "@android:color/primary_text_light").build());
        // The expected colours come from the same framework colour state list the tintColor
        // attribute names.
        ColorStateList tint = activity.getResources().getColorStateList(android.R.color.primary_text_light, null);
        int enabled = tint.getColorForState(new int[] {android.R.attr.state_enabled}, 0);
        int disabled = tint.getColorForState(new int[] {-android.R.attr.state_enabled}, 0);
        // The two states must differ, or the filter checks below could pass without the view
        // reacting to its state.
        assertTrue(enabled != disabled);

        view.refreshDrawableState();
        // The tint is an SRC_IN colour filter, so the drawable keeps its shape and takes the
        // colour for the current state.
        assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        view.setEnabled(false);
        // Disabling the view is enough to change its drawable state and swap the filter to the
        // disabled colour.
        assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void slidingPanelFadesOutOverItsDurationThenGoes() throws Exception {
        SlidingPanel panel = new SlidingPanel(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.panelDuration, "500").build());
        // fadeAnimation is private, so reflection reads it, and the test breaks if the field is
        // renamed.
        Field field = SlidingPanel.class.getDeclaredField("fadeAnimation");
        field.setAccessible(true);
        Animation fade = (Animation) field.get(panel);
        assertTrue(fade instanceof AlphaAnimation);
        // The panelDuration attribute of 500 becomes the animation's duration.
        assertEquals(500, fade.getDuration());

        fade.setStartTime(0);
        // With the start time at 0, a frame at 0 ms is the start of the fade, and the panel is
        // still visible.
        fade.getTransformation(0, new Transformation());
        assertEquals(View.VISIBLE, panel.getVisibility());
        // A frame at 500 ms ends the fade, and by then the panel has been set to GONE.
        fade.getTransformation(500, new Transformation());
        assertEquals(View.GONE, panel.getVisibility());
    }
}
