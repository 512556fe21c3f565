package com.evraro.laguqosidahlengkapoffline;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.io.IOException;

/**
 * The player service that every screen binds and sends its transport intents to. It plays the
 * tracks of the playlist it holds, keeps that playlist's current index and playerState in step,
 * and tells the screens what it does through broadcasts. While it plays it holds audio focus and
 * shows its notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    enum AudioFocus { NoFocus, Focused }

    /** The player of one track; a live stream can't seek. */
    static class Player extends MediaPlayer {

        enum Feature { SEEK_TO }

        private final boolean liveStream;

        Player(boolean liveStream) {
            this.liveStream = liveStream;
        }

        boolean hasFeature(Feature feature) {
            return !liveStream;
        }
    }

    /** Asks for audio focus, and pauses or plays on as other apps take it and give it back. */
    class FocusHolder implements AudioManager.OnAudioFocusChangeListener {

        boolean requestFocus(int streamType) {
            return ((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(this, streamType,
                    AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandonFocus() {
            ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
            mode = AudioFocus.NoFocus;
        }

        @Override
        public void onAudioFocusChange(int change) {
            mode = (change == AudioManager.AUDIOFOCUS_GAIN) ? AudioFocus.Focused : AudioFocus.NoFocus;
            if ((mode == AudioFocus.Focused) && autoResume && isPaused()) {
                startPlayback();
            } else if ((mode == AudioFocus.NoFocus) && isPlaying()) {
                // A short loss (a call, say) plays on when focus comes back; a lasting one gives it up.
                boolean lasting = (change == AudioManager.AUDIOFOCUS_LOSS);
                pause(lasting);
                autoResume = !lasting;
            }
        }
    }

    private static final String PREFIX = "com.evraro.laguqosidahlengkapoffline.";
    private static final String ACTION = PREFIX + "audio.action.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String CHANNEL_ID = "playback";

    /** Where the next prepared track starts, in ms; the screens set 0 to start at the beginning. */
    public int resumePosition;
    AudioFocus mode = AudioFocus.NoFocus;
    FocusHolder focusHolder = new FocusHolder();
    PlaybackState playbackState = PlaybackState.Stopped;
    Player player;
    private Playlist playlist;
    private AudioItem currentItem;
    /** Set when a short loss of audio focus paused playback, so that it plays on with the focus. */
    private boolean autoResume;

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Holds the playlist itself, so that both sides see its index; neither starts nor stops playback. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title, or empty when stopped. */
    public String getNowPlayingText() {
        return isStopped() ? "" : getCurrentTitle();
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    /** True when a track is loaded, so that its duration and position are known. */
    public boolean hasCurrentTrack() {
        return isPlaying() || isPaused();
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** True when the current track comes over the network rather than from the assets. */
    public boolean isStreaming() {
        return (currentItem != null) && !currentItem.isAsset();
    }

    /** In ms, -1 when unknown. */
    public int getDuration() {
        return hasCurrentTrack() ? player.getDuration() : -1;
    }

    /** In ms, -1 when unknown. */
    public int getCurrentPosition() {
        return hasCurrentTrack() ? player.getCurrentPosition() : -1;
    }

    /** Moves within the loaded track; does nothing while preparing or on a live stream. */
    public void seekTo(int position) {
        if (hasCurrentTrack() && player.hasFeature(Player.Feature.SEEK_TO)) {
            player.seekTo(position);
            onProgressUpdate(getCurrentTitle(), position);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist == null) ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist == null) ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "SKIP";
    }

    public String getPreviousAction() {
        return ACTION + "REWIND";
    }

    /** The PLAYER_TYPE of this player's broadcasts: 0, the screens' audio player. */
    int getPlayerKind() {
        return 0;
    }

    /** The id of this player's notification, never 0. */
    int getNotificationId() {
        return 1;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent == null) ? null : intent.getAction();
        if (getPlayAction().equals(action))
            play(intent);
        else if (getPauseAction().equals(action))
            pause(true);
        else if (getNextAction().equals(action))
            skip();
        else if (getStopAction().equals(action))
            stop();
        else if (getPreviousAction().equals(action))
            rewind();
        else if ((ACTION + "URL").equals(action))
            loadUrl(intent);
        else if ((ACTION + "PAUSE_IF_PLAYING").equals(action))
            pauseIfPlaying();
        else if ((ACTION + "PLAY_IF_PAUSED").equals(action))
            playIfPaused(intent);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    /** Plays the playlist's TRACK_INDEX track (by default its current one); the loaded track plays on. */
    void play(Intent intent) {
        int index = (playlist == null) ? -1 : intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
        AudioItem item = (playlist == null) ? null : playlist.getItem(index);
        if (item == null)
            return;
        if (isStopped() || !item.isSameTrack(currentItem)) {
            playlist.setCurrentIndex(index);
            load(item);
        } else if (isPaused()) {
            startPlayback();
        }
    }

    /** Plays the intent's URL by itself, outside the playlist. */
    void loadUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null)
            load(new AudioItem(url, url, null, AudioItem.TrackType.URL));
    }

    void playIfPaused(Intent intent) {
        if (isPaused())
            startPlayback();
    }

    /** Pauses a playing track; abandonFocus lets other apps play meanwhile. */
    void pause(boolean abandonFocus) {
        if (!isPlaying())
            return;
        player.pause();
        if (abandonFocus)
            focusHolder.abandonFocus();
        stopForeground(true);
        setPlaybackState(PlaybackState.Paused);
        onPlaybackPaused();
    }

    void pauseIfPlaying() {
        pause(true);
    }

    void skip() {
        if ((playlist != null) && playlist.next(Playlist.AdvanceReason.MANUAL))
            load(playlist.getCurrentItem());
    }

    void rewind() {
        if ((playlist != null) && playlist.previous())
            load(playlist.getCurrentItem());
    }

    /** Stops playback; the service ends once no screen is bound. */
    void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
        focusHolder.abandonFocus();
        stopForeground(true);
        setPlaybackState(PlaybackState.Stopped);
        onPlaybackStopped();
        stopSelf();
    }

    /** Replaces what plays with item, which starts once prepared. */
    private void load(AudioItem item) {
        if (player != null)
            player.release();
        currentItem = item;
        player = new Player(item.type.isLiveStream());
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setPlaybackState(PlaybackState.Preparing);
        onPlaybackReset();
        onUrlChanged(item.uri);
        try {
            if (item.isAsset()) {
                String folder = playlist.assetFolder;
                AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /** Starts the prepared track at resumePosition, which is used once. */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if ((resumePosition > 0) && player.hasFeature(Player.Feature.SEEK_TO))
            player.seekTo(resumePosition);
        resumePosition = 0;
        startPlayback();
    }

    private void startPlayback() {
        autoResume = false;
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    /** At a playlist track's end the playlist picks the next by its repeat and shuffle modes; none left stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if ((playlist != null) && currentItem.isSameTrack(playlist.getCurrentItem())
                && playlist.next(Playlist.AdvanceReason.COMPLETED))
            load(playlist.getCurrentItem());
        else
            stop();
    }

    /** Stops, then tells the screens which track failed. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String title = getCurrentTitle();
        stop();
        sendBroadcast(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.audio_error, title)));
        return true;
    }

    /** Takes audio focus before playing; a refused request leaves the mode as it was. */
    void restoreState() {
        if (focusHolder.requestFocus(AudioManager.STREAM_MUSIC))
            mode = AudioFocus.Focused;
    }

    void startPlayer() {
        restoreState();
        player.start();
        onPlaybackStarted();
    }

    /** Sets the state here and on the playlist, then tells the screens. */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null)
            playlist.playerState = state;
        sendBroadcast(broadcast("STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "PLAYER_TYPE", getPlayerKind()).putExtra(EXTRA + "CURRENT_ITEM", currentItem));
    }

    String getCurrentTitle() {
        return (currentItem == null) ? "" : currentItem.title;
    }

    /** Shows text in the notification, which keeps the service in the foreground while it plays. */
    void updateNotification(String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        startForeground(getNotificationId(), new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(getString(R.string.app_name))
                .setContentText(text).setOngoing(true).build());
    }

    /** Tells the screens the position, in ms. */
    protected void onProgressUpdate(String title, long position) {
        sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", (int) position));
    }

    /** Tells the screens that another track was loaded. */
    protected void onUrlChanged(String url) {
        sendBroadcast(broadcast("TRACK_CHANGED"));
    }

    protected void onPlaybackStarted() {
        onProgressUpdate(getCurrentTitle(), getCurrentPosition());
    }

    protected void onPlaybackPaused() {
        onProgressUpdate(getCurrentTitle(), getCurrentPosition());
    }

    /** The player was set to another track: tells the screens its text. */
    protected void onPlaybackReset() {
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    protected void onPlaybackStopped() {
        onProgressUpdate(getCurrentTitle(), 0);
    }

    private Intent broadcast(String name) {
        return new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
    }
}
