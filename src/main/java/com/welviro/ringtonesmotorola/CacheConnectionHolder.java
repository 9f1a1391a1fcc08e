package com.welviro.ringtonesmotorola;

/**
 * Marks a screen's binding to AudioCacheService. The screens only drop it (set their field to null)
 * when the binding goes, so it has no members.
 */
public final class CacheConnectionHolder {
}
