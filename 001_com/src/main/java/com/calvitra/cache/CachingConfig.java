/*
 * Builds in-memory concurrent-map cache managers and a resolver that chooses between them by
 * deployment profile. Off premise the per-request manager also holds an "account" cache.
 * cacheResolver hands both managers to ProfileCacheResolver.
 */
package com.calvitra.cache;

import com.calvitra.infrastructure.ProfileInfo;

import org.springframework.cache.CacheManager;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.cache.interceptor.CacheResolver;

public class CachingConfig {



    public CacheManager cacheManagerPerRequest(final ProfileInfo profileInfo) {
        if(profileInfo.isOnPremiseProfile()) {
            return new ConcurrentMapCacheManager("userSession",
                    "authenticationSettings");
        } else {
            return new ConcurrentMapCacheManager("userSession",
                    "authenticationSettings", "account");
        }
    }

    public CacheManager cacheManagerSingleton() {
        return new ConcurrentMapCacheManager("account");
    }

    public CacheResolver cacheResolver(final ProfileInfo profileInfo) {
        // Each call creates new manager instances, so each resolver gets its own pair of managers.
        return new ProfileCacheResolver(profileInfo, cacheManagerPerRequest(profileInfo), cacheManagerSingleton());
    }
}
