package com.evraro.laguqosidahlengkapoffline;

/** Told on the main thread the tags a lookup found: null when no decoder reads the track. */
interface TrackInfoCallback {

    void onTrackInfo(TrackInfo info);
}
