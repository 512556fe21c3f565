package com.evraro.laguqosidahlengkapoffline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of every screen: it sets the screen's content through the setContentView() hook, installs the toolbar
 * the content holds, and shows Up when one of the screen's parent screens exists.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen's parent screen, the first of getParentClassNamesArray() that the app has, exists. */
    public static class ReachabilityChecker {

        /** The style is the screen's navigation style ("material" on every screen). */
        public boolean isReachable(AndromoActivity activity, String style) {
            return findParent(activity) != null;
        }

        static Class<?> findParent(AndromoActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // Not in this app: try the next one.
                }
            }
            return null;
        }
    }

    /** Sets the screen's content; the views, the toolbar among them, are there when onCreate returns. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /** Shows Up in the toolbar. */
    protected abstract boolean isParentReachable();

    /** The class names of the screen's parent screens, nearest first. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True when the base is to colour the window; no screen asks it to. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Colours picked for the toolbar (-1 = none): its background and its text. The base picks none. */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Ends a screen's onCreateOptionsMenu once the screen has inflated its items; the base adds none. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Where Up leads. */
    @Override
    public Intent getSupportParentActivityIntent() {
        Class<?> parent = ReachabilityChecker.findParent(this);
        return (parent == null) ? null : new Intent(this, parent);
    }
}
