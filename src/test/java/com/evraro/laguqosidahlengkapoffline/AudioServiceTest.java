/*
 * Drives the audio player service under Robolectric the way the app's screens do, and checks what
 * it broadcasts. setUp makes every media source a one-second track that is ready at once, turns
 * each service broadcast into a "NAME | extra | ..." string in heard, binds a fresh service and
 * builds the Audio211113 playlist from resources. The helpers play, send and complete each clear
 * heard, run the service or the main looper, and return a copy of heard. Each assertion therefore
 * sees only the broadcasts caused by one step.
 */
package com.evraro.laguqosidahlengkapoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The player service driven as the screens drive it: bound, handed a playlist, sent transport intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Starts every action, extra and broadcast name the service uses; setUp strips PREFIX +
     * "broadcast." from an action to get the short name recorded in heard.
     */
    private static final String PREFIX = "com.evraro.laguqosidahlengkapoffline.";

    private final Application app = RuntimeEnvironment.getApplication();
    /** Each broadcast heard, as its name and the values of its extras. */
    private final List<String> heard = new ArrayList<String>();
    /**
     * play hands this same object to the service, so tests read its current index, repeat mode and
     * player state to see what the service did with it.
     */
    private Playlist playlist;
    /**
     * bind replaces this in the soundboard test, so send and the action getters then target a
     * SoundboardService.
     */
    private AudioService service;

    @Before
    public void setUp() {
        // As a device decodes audio: every source is a one-second track, ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Each entry is the short broadcast name followed by each extra that is present, in this
        // fixed key order, with an AudioItem shown by its title; a Playing state, player type 0
        // and the item titled High tone give "STATE_CHANGED | Playing | 0 | High tone".
        ScreenHost.listen(intent -> {
            StringBuilder s = new StringBuilder(intent.getAction().substring((PREFIX + "broadcast.").length()));
            for (String key : new String[] { "STATE", "PLAYER_TYPE", "CURRENT_ITEM", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE" }) {
                // A broadcast with no extras records only its bare name, as TRACK_CHANGED does.
                Object value = intent.getExtras() == null ? null : intent.getExtras().get(PREFIX + "extra." + key);
                if (value != null)
                    s.append(" | ").append(value instanceof AudioItem ? ((AudioItem) value).title : value);
            }
            heard.add(s.toString());
        }, PREFIX + "broadcast.", "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR");
        // The playlist is built after binding, and the service does not get it until play calls
        // setPlaylist.
        service = bind(AudioService.class);
        playlist = new Playlist.PlaylistExpander("Audio211113", "Songs").loadFromResources(app, R.array.Audio211113_track_files,
                R.array.Audio211113_track_titles, R.array.Audio211113_track_descriptions, R.array.Audio211113_track_types).build();
    }

    /** As a screen binds: the START intent, then the service through the binder's reference. */
    @SuppressWarnings("rawtypes")
    private <T extends AudioService> T bind(Class<T> serviceClass) {
        Intent start = new Intent(PREFIX + "audio.action.START", null, app, serviceClass).putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        // The same START intent goes to buildService and to onBind, as a screen's start and bind
        // would deliver it.
        IBinder binder = Robolectric.buildService(serviceClass, start).create().get().onBind(start);
        // The binder must be a ServiceBinder; its serviceReference is read and cast to the
        // requested class, and a binder of any other kind fails here with ClassCastException.
        return serviceClass.cast(((ServiceBinder) binder).serviceReference.get());
    }

    /** Sends an intent as a screen's startService does and returns what the service broadcast. */
    private List<String> send(Intent intent) {
        // Clearing first means the returned list holds only what this intent caused.
        heard.clear();
        // onStartCommand is called directly instead of through startService; idling the looper
        // then runs what the service posted to the main thread before heard is copied.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // A copy, so a later clear of heard can't empty a list a test still holds.
        return new ArrayList<String>(heard);
    }

    private List<String> send(String action) {
        return send(new Intent(action, null, app, service.getClass()));
    }

    /** As a screen's play of a row: hands over its playlist, then PLAY with the row. */
    private List<String> play(int index) {
        service.setPlaylist(playlist);
        // Each play starts with resumePosition 0 and auto-resume off, whatever an earlier step
        // left.
        service.resumePosition = 0;
        service.setAutoResume(false);
        return send(new Intent(service.getPlayAction(), null, app, service.getClass()).putExtra(PREFIX + "extra.TRACK_INDEX", index));
    }

    /** Lets the playing track run to its end. */
    private List<String> complete() {
        heard.clear();
        // Moving the main looper's clock on by 1000 ms, the length setUp gives every source, lets
        // the shadow player reach the end of the track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return new ArrayList<String>(heard);
    }

    @Test
    public void playPreparesThenPlaysTheTrack() {
        assertTrue(service.isStopped());
        assertEquals(Arrays.asList("STATE_CHANGED | Preparing | 0 | High tone", "NOW_PLAYING_TEXT_CHANGED | High tone",
                "TRACK_CHANGED", "STATE_CHANGED | Playing | 0 | High tone", "POSITION_CHANGED | 0"), play(1));
        assertEquals("High tone", service.getNowPlayingText());
        // 1000 is the duration the media info provider in setUp gives every source.
        assertEquals(1000, service.getDuration());
        assertEquals(1, playlist.getCurrentIndex());
        // The playlist object handed over carries the player state, so the test's own reference
        // shows Playing.
        assertSame(AudioService.PlaybackState.Playing, playlist.playerState);
        // Playing puts the service in the foreground with a notification; the pause in the next
        // test takes it out again.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void pauseStopSkipAndRewindChangeTheTrackAndState() {
        play(0);
        assertEquals(Arrays.asList("STATE_CHANGED | Paused | 0 | Low tone", "POSITION_CHANGED | 0"), send(service.getPauseAction()));
        // Pausing takes the service out of the foreground, while stopping itself is checked only
        // after STOP below.
        assertTrue(shadowOf(service).isForegroundStopped());
        // The paused track plays on, not from a new start.
        assertEquals(Arrays.asList("STATE_CHANGED | Playing | 0 | Low tone", "POSITION_CHANGED | 0"), play(0));
        // NEXT from index 0 moves to 1, titled High tone, and PREVIOUS returns to 0, with the
        // service still playing after both.
        send(service.getNextAction());
        assertEquals("High tone", service.getNowPlayingText());
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getPreviousAction());
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals(Arrays.asList("STATE_CHANGED | Stopped | 0 | Low tone", "POSITION_CHANGED | 0"), send(service.getStopAction()));
        // STOP clears the now-playing text to an empty string, although the STATE_CHANGED it sent
        // still names Low tone.
        assertEquals("", service.getNowPlayingText());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        // Index 2 is the last track, titled Silence; under the playlist's starting repeat mode,
        // its end stops playback and leaves the index at 2.
        play(2);
        assertEquals(Arrays.asList("STATE_CHANGED | Stopped | 0 | Silence", "POSITION_CHANGED | 0"), complete());
        assertEquals(2, playlist.getCurrentIndex());

        // play(2) hands the same playlist over again, so completing the last track now wraps to
        // index 0 and keeps playing.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        play(2);
        complete();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // The mode is changed without a new play and takes effect at the next completion: track 0
        // ends and is prepared again at index 0.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals("STATE_CHANGED | Preparing | 0 | Low tone", complete().get(0));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void anAssetThatCantBeOpenedGivesAnError() {
        // With the asset folder set to a name that holds no assets, track 0 can't be opened, and
        // the last broadcast is an ERROR naming its title.
        playlist.assetFolder = "missing";
        List<String> heard = play(0);
        assertEquals("ERROR | Can't play Low tone", heard.get(heard.size() - 1));
        assertTrue(service.isStopped());
    }

    @Test
    public void aShortLossOfAudioFocusPausesUntilItComesBack() {
        play(0);
        // The service's focus listener is taken from the last focus request the shadow
        // AudioManager recorded, so focus changes can be delivered by hand.
        AudioManager.OnAudioFocusChangeListener listener =
                shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // A transient loss pauses the player, and the GAIN that follows resumes it.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
    }

    @Test
    public void theSoundboardPlaysASoundByItsUrlAndRestartsItWhenPlayedAgain() {
        service = bind(SoundboardService.class);
        // The URL action carries the sound as the intent's data URI; the last broadcast shows
        // player type 1 with the URL in place of a track title.
        List<String> heard = send(new Intent(PREFIX + "soundboard.action.URL", Uri.parse("https://example.org/bell.wav"), app, service.getClass()));
        assertEquals("STATE_CHANGED | Playing | 1 | https://example.org/bell.wav", heard.get(heard.size() - 1));
        assertEquals("https://example.org/bell.wav (Playing)",
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
        // After half of the one-second sound, PLAY again puts the position back at 0 instead of
        // 500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        send(service.getPlayAction());
        assertEquals(0, service.getCurrentPosition());
    }

    @Test
    public void theInterstitialHelperRunsTheContinuationOnce() {
        int[] runs = new int[1];
        InterstitialHelper helper = new InterstitialHelper();
        // showWithCallback returns false for a plain activity; after onActivityStopped, the
        // continuation has run exactly once.
        assertFalse(helper.showWithCallback(Robolectric.setupActivity(Activity.class), () -> runs[0]++));
        helper.onActivityStopped();
        assertEquals(1, runs[0]);
    }
}
