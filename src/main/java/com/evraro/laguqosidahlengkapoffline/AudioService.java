package com.evraro.laguqosidahlengkapoffline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player service. For now it only holds the playback state that a Playlist keeps in
 * playerState; the player itself comes later.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
