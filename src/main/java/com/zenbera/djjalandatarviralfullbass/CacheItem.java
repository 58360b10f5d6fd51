package com.zenbera.djjalandatarviralfullbass;

import java.io.Serializable;

/**
 * One uri's entry in an AudioCacheMap: how far its download got and where its file is.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    public int progress;
    /**
     * True while the file at filePath holds the downloaded uri.
     */
    public boolean downloaded;
    public String filePath = "";

    public static CacheItem empty() {
        return new CacheItem();
    }
}
