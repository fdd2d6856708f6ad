/*
 * Exposes one shared JCS cache region mapping String keys to WordCache values, plus a switchable
 * flag for whether caching is used.
 */
package com.calvitra.nlp.cache;

import org.apache.commons.jcs3.JCS;
import org.apache.commons.jcs3.access.CacheAccess;

public class NLPCache {
    
    final private static CacheAccess<String, WordCache> wordCache;
    static {
        // Runs once at class load, so every caller gets this same region.
        wordCache = JCS.getInstance("wordCache");
    }

    public static CacheAccess<String, WordCache> getWordCache() {
        return wordCache;
    }
    
    /**
     * Public and non-final, so any code can change it directly.
     */
    public static boolean cacheEnabled = true;
    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }
}
