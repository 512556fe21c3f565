/*
 * Starts the app under Robolectric and checks three start-up pieces, each test on its own. It
 * checks the manifest's application class and its static context, and the decode format the Glide
 * configuration asks for. It also checks that the preferences fragment attaches to a plain host
 * activity.
 */
package com.evraro.laguqosidahlengkapoffline;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void manifestApplicationStarts() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
        assertSame(RuntimeEnvironment.getApplication(), AndromoApplication.getAppContext());
    }

    @Test
    public void glideConfigurationAsksForFullQuality() {
        // A one-element array lets the anonymous builder record the format, since an inner class
        // can only capture effectively final locals.
        final DecodeFormat[] asked = new DecodeFormat[1];
        // Overriding setDecodeFormat records the value without building Glide.
        GlideBuilder builder = new GlideBuilder(RuntimeEnvironment.getApplication()) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat format) {
                asked[0] = format;
                return this;
            }
        };
        new GlideConfiguration().applyOptions(RuntimeEnvironment.getApplication(), builder);
        assertSame(DecodeFormat.PREFER_ARGB_8888, asked[0]);
    }

    @Test
    public void preferencesFragmentAttaches() {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        // commitNow adds the fragment at once, so its list view exists when the assertions run.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertTrue(fragment.isAdded());
        assertTrue(fragment.getListView().isAttachedToWindow());
    }
}
