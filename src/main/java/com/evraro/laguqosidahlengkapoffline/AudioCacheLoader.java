package com.evraro.laguqosidahlengkapoffline;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the audio cache's index file, named by the request's FILENAME extra, from the app's files and broadcasts
 * LOADED with the map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_CACHE_FILENAME);
        AudioCacheMap cache;
        try {
            byte[] data = new AtomicFile(getFileStreamPath(fileName)).readFully();
            cache = AudioCacheMap.fromJson(new JSONObject(new String(data, StandardCharsets.UTF_8)));
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // No file yet, or one this version can't read: the cache starts empty. The service takes the name as
            // loaded only on LOADED, and saves to it later.
            cache = new AudioCacheMap();
        }
        Intent broadcast = new Intent("com.evraro.laguqosidahlengkapoffline.AudioCacheLoader.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_CACHE_FILENAME, fileName);
        broadcast.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, cache);
        sendBroadcast(broadcast);
    }
}
