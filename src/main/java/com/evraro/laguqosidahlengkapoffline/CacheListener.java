package com.evraro.laguqosidahlengkapoffline;

/** Told of each change of a cached track's state. */
public interface CacheListener {
    void onStatusChanged(String itemUri, CacheItem.CacheState newStatus);
}
