/*
 * A callback that is told a cache key and the status it now has.
 */
package com.zenbera.djjalandatarviralfullbass;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
