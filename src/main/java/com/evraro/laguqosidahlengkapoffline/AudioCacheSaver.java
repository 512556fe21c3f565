package com.evraro.laguqosidahlengkapoffline;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the request's AUDIO_CACHE map as JSON to the index file its FILENAME extra names, in the app's files, and
 * broadcasts SAVED, or ERROR when it can't.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_CACHE_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        // The old file stays whole until the new one is complete.
        AtomicFile file = new AtomicFile(getFileStreamPath(fileName));
        FileOutputStream out = null;
        String result = "SAVED";
        try {
            out = file.startWrite();
            out.write(cache.toJson().toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(out);
        } catch (IOException | JSONException e) {
            file.failWrite(out);
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.evraro.laguqosidahlengkapoffline.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_CACHE_FILENAME, fileName);
        sendBroadcast(broadcast);
    }
}
