package com.welviro.ringtonesmotorola;

/**
 * Told of every change of an item's state in the audio cache.
 */
public interface CacheListener {

    void onStatusChanged(String fromUri, CacheItem.CacheState status);
}
