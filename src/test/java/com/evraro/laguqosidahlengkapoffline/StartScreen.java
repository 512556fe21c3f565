/*
 * Finds the manifest LAUNCHER activity named by the "screen" system property, starts it through
 * ScreenHost, and prints what it shows: its Application class, toolbar title, track rows,
 * now-playing title, controls and menu. It then draws the window's decor view into a bitmap and
 * writes it as a PNG. The helper texts walks a view subtree depth first and appends each visible
 * leaf's label to one shared list, which is also its return value.
 */
package com.evraro.laguqosidahlengkapoffline;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: {@code mvn -B -q test -Dtest=StartScreen -Dscreen=Audio211125} starts the screen named by its
 * manifest LAUNCHER entry as Android would (the Application first), lets it load its playlist, prints what it shows
 * and saves a screenshot as target/&lt;screen&gt;.png. Not a test: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class StartScreen {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("screen", "");
        List<String> launchers = ScreenHost.launchers(RuntimeEnvironment.getApplication());
        String screen = null;
        // The loop keeps the last match and needs a dot before a short name, so "Audio211125"
        // matches "com.x.Audio211125" but not "com.x.MyAudio211125".
        for (String launcher : launchers)
            if (launcher.equals(name) || launcher.endsWith("." + name))
                screen = launcher;
        if (screen == null)
            throw new AssertionError("No screen \"" + name + "\": the manifest's LAUNCHER screens are " + launchers);
        // asSubclass throws ClassCastException if the launcher class is not an Activity, so the
        // run stops before anything is printed.
        ScreenHost<? extends Activity> host = new ScreenHost<>(Class.forName(screen).asSubclass(Activity.class));
        Activity activity = host.start();

        System.out.println("Application: " + activity.getApplication().getClass().getSimpleName());
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        System.out.println("Screen: " + activity.getLocalClassName() + ", titled \"" + toolbar.getTitle() + "\"");
        System.out.println("Tracks:");
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.recycler);
        // Only the rows that currently exist as child views of the list are printed.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View status = rows.getChildAt(i).findViewById(R.id.row_status);
            // The prefix shows the row's status view: four spaces when it is not visible, "  > "
            // when it is activated, and "  | " otherwise.
            System.out.println((status.getVisibility() != View.VISIBLE ? "    " : status.isActivated() ? "  > " : "  | ")
                    + String.join(" - ", texts(rows.getChildAt(i), new ArrayList<>())));
        }
        System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        System.out.println("Controls: " + String.join(", ", texts(activity.findViewById(R.id.music_controls), new ArrayList<>())));
        Menu menu = toolbar.getMenu();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            String checked = "";
            // The loop condition tests hasSubMenu on every pass, so plain items skip it. The last
            // checked submenu entry wins, giving a line such as "Sort (Title)".
            for (int j = 0; item.hasSubMenu() && j < item.getSubMenu().size(); j++)
                if (item.getSubMenu().getItem(j).isChecked())
                    checked = " (" + item.getSubMenu().getItem(j).getTitle() + ")";
            items.add(item.getTitle() + checked + (item.isActionViewExpanded() ? " (busy)" : ""));
        }
        System.out.println("Menu: " + String.join(", ", items));

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the picture is as big as the window
        // was measured under the configured qualifiers.
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        // getLocalClassName is the class name relative to the app package. The path is relative to
        // the working directory, so target/ must already exist.
        String file = "target/" + activity.getLocalClassName() + ".png";
        try (OutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }

    /** What each shown view says: a text, a control's name (off when disabled) or a seek bar's place. */
    private static List<String> texts(View view, List<String> found) {
        // A view that is not VISIBLE (INVISIBLE or GONE) is skipped with its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return found;
        String off = view.isEnabled() ? "" : " (off)";
        // The order of the checks matters: Button is a TextView, so it must be tested first to get
        // brackets and the off marker. A ViewGroup adds nothing itself, only its children's
        // labels.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), found);
        } else if (view instanceof SeekBar) {
            found.add("seek bar " + ((SeekBar) view).getProgress() + "/" + ((SeekBar) view).getMax() + off);
        } else if (view instanceof Button) {
            found.add("[" + ((Button) view).getText() + "]" + off);
        } else if (view instanceof TextView) {
            found.add(((TextView) view).getText().toString());
        } else if (view instanceof ImageButton) {
            found.add("[" + view.getContentDescription() + "]" + off);
        }
        return found;
    }
}
