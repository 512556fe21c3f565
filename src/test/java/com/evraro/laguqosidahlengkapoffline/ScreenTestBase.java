package com.evraro.laguqosidahlengkapoffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * What the screens' tests share: a screen started from its launcher entry under a ScreenHost, and the user's ways to
 * reach its views, menus and dialogs.
 */
abstract class ScreenTestBase<A extends Activity> {

    static final int[] INFO = { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
            R.id.shoutcast_text, R.id.description_text };

    private final Class<A> screenType;
    private final String playlistId;
    ScreenHost<A> host;
    A screen;
    AudioService player;
    HttpServer server;
    int pageFetches;

    ScreenTestBase(Class<A> screenType, String playlistId) {
        this.screenType = screenType;
        this.playlistId = playlistId;
    }

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost<>(screenType);
        player = host.service(AudioService.class);
    }

    @After
    public void stopServer() {
        if (server != null)
            server.stop(0);
    }

    A open() {
        return screen = host.start();
    }

    <V extends View> V view(int id) {
        return screen.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    View row(int position) {
        return ((ViewGroup) view(R.id.recycler)).getChildAt(position);
    }

    List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) view(R.id.recycler)).getChildCount(); i++)
            titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        return titles;
    }

    void click(int id) {
        view(id).performClick();
        host.settle();
    }

    MenuItem menuItem(int id) {
        return ((Toolbar) view(R.id.toolbar)).getMenu().findItem(id);
    }

    void select(int menuItemId) {
        screen.onOptionsItemSelected(menuItem(menuItemId));
        host.settle();
    }

    /** Long-presses a row and picks an entry of its context menu. */
    void contextItem(int position, String title) {
        row(position).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getCount(); i++)
            if (entries.getItemAtPosition(i).toString().equals(title))
                shadowOf(menu).clickOnItem(i);
    }

    /** What the track info dialog shows, section by section. */
    static List<String> shown(Dialog info) {
        List<String> texts = new ArrayList<>();
        for (int id : INFO)
            if (info.findViewById(id).getVisibility() == View.VISIBLE)
                texts.add(((TextView) info.findViewById(id)).getText().toString());
        return texts;
    }

    /** Answers yes to the dialog that asks. */
    void confirm() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    SharedPreferences modes() {
        return screen.getSharedPreferences("com.evraro.laguqosidahlengkapoffline.AudioActivity", 0);
    }

    /** The screen sent text, as a share does. */
    void assertSent(String text) {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Starts the screen on a saved playlist file of one track; a SHOUTcast v1 server on this machine gives page as its
     * 7.html.
     */
    void openOnSavedTrack(String type, String title, String page) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            pageFetches++;
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String uri = type.equals("stream") ? "http://127.0.0.1:" + server.getAddress().getPort() + "/stream" : "missing.wav";
        new Playlist.PlaylistFile(new Playlist.PlaylistExpander(playlistId, screenType.getSimpleName())
                .expand(new String[] { uri }, new String[] { title }, new String[] { "On air." }, new String[] { type })
                .build()).write(host.app, screenType.getSimpleName() + "_playlist.json");
        open();
    }

    /** Picks Track info in a row's context menu and gives what the dialog then shows. */
    List<String> trackInfo(int position) {
        contextItem(position, "Track info");
        host.settle();
        return shown(ShadowDialog.getLatestDialog());
    }
}
