/*
 * A started and bound Android service that plays soundboard sounds on top of AudioService. It
 * turns intent actions into AudioService calls such as play, pause, skip, stop, rewind and
 * loadUrl. When the player finishes preparing, the service marks playback as Playing, updates its
 * notification and starts the player. A play request for a sound that is already playing first
 * seeks back to zero. The progress, URL and playback-state hooks are left empty.
 */
package com.evraro.laguqosidahlengkapoffline;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Background service that plays soundboard sound effects.
 */
public class SoundboardService extends AudioService
{




    @Override
    protected final void onProgressUpdate(String title, long position)
    {
    }

    @Override
    final int getPlayerKind()
    {
        return 1;
    }

    @Override
    final int getNotificationId()
    {
        return 2;
    }

    @Override
    protected final void onUrlChanged(String url)
    {
    }

    @Override
    public final String getPlayAction()
    {
        // Each action string returned by these getters is one of the strings onStartCommand
        // compares against. For example, getNextAction's SKIP string is routed to skip().
        return "com.evraro.laguqosidahlengkapoffline.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction()
    {
        return "com.evraro.laguqosidahlengkapoffline.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction()
    {
        return "com.evraro.laguqosidahlengkapoffline.soundboard.action.STOP";
    }

    @Override
    public final String getNextAction()
    {
        return "com.evraro.laguqosidahlengkapoffline.soundboard.action.SKIP";
    }

    @Override
    public final String getPreviousAction()
    {
        return "com.evraro.laguqosidahlengkapoffline.soundboard.action.REWIND";
    }

    @Override
    protected final void onPlaybackStarted()
    {
    }

    @Override
    protected final void onPlaybackPaused()
    {
    }

    @Override
    protected final void onPlaybackReset()
    {
    }

    @Override
    protected final void onPlaybackStopped()
    {
    }

    @Override
    final void restoreState()
    {
        // Thanks to short-circuiting, requestFocus is called only when focus is not already held
        // and focusHolder exists. mode becomes Focused only if that request returns true and
        // otherwise stays as it was.
        if(mode != AudioFocus.Focused && focusHolder != null && focusHolder.requestFocus(AudioManager.STREAM_MUSIC))
            mode = AudioFocus.Focused;
    }

    @Override
    final void play(Intent intent)
    {
        // Restart the current sound from the beginning if it is already playing.
        if(playbackState == PlaybackState.Playing && player != null && player.hasFeature(Player.Feature.SEEK_TO))
            player.seekTo(0);

        // Runs in every case, so a player that is not playing or cannot seek goes straight down
        // the superclass play path.
        super.play(intent);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // The state is set before the notification is updated and before the player starts. For a
        // title X the notification reads "X (" followed by the localized playing string and ")".
        setPlaybackState(PlaybackState.Playing);

        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");

        startPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent carries no action to dispatch, so nothing is done.
        if(intent == null)
            return START_NOT_STICKY;

        final String action = intent.getAction();

        // Calling equals on the literal keeps a null action from throwing. An action that matches
        // nothing falls through and is ignored.
        if("com.evraro.laguqosidahlengkapoffline.soundboard.action.PLAY".equals(action))
            play(intent);
        else if("com.evraro.laguqosidahlengkapoffline.soundboard.action.PAUSE".equals(action))
            pause(true);
        else if("com.evraro.laguqosidahlengkapoffline.soundboard.action.SKIP".equals(action))
            skip();
        else if("com.evraro.laguqosidahlengkapoffline.soundboard.action.STOP".equals(action))
            stop();
        else if("com.evraro.laguqosidahlengkapoffline.soundboard.action.REWIND".equals(action))
            rewind();
        else if("com.evraro.laguqosidahlengkapoffline.soundboard.action.URL".equals(action))
            loadUrl(intent);
        else if("com.evraro.laguqosidahlengkapoffline.soundboard.action.PAUSE_IF_PLAYING".equals(action))
            pauseIfPlaying();
        else if("com.evraro.laguqosidahlengkapoffline.soundboard.action.PLAY_IF_PAUSED".equals(action))
            playIfPaused(intent);

        // Every path returns START_NOT_STICKY, so the system does not recreate the service with a
        // null intent after killing it.
        return START_NOT_STICKY;
    }


}
