package com.evraro.laguqosidahlengkapoffline;

/** The audio cache's index: each track's state, cached file and stored position, by URI. */
public interface CacheLoadTask {
    void setProgress(String uri, int progress);

    void setProgressAndStatus(String uri, int progress, CacheItem.CacheState status);

    void setStatus(String uri, CacheItem.CacheState status);

    void setPath(String uri, String path);

    void setDownloaded(String uri, boolean isDownloaded);

    void setListener(CacheListener listener);

    String getPath(String uri);

    String getTempPath(String uri);

    String createPath(String uri);

    boolean isCached(String uri);

    boolean contains(String uri);

    CacheItem.CacheState getStatus(String uri);

    /** The folder of the cached audio files. */
    String getCacheDirPath();

    CacheItem getItem(String uri);
}
