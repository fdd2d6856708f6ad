/*
 * Picks the "account" cache for each cached call from the deployment profile. On premise it
 * returns the singleton manager's cache; otherwise it returns the per-request manager's. The
 * result is always a one-element list, and the invocation context is never read.
 */
package com.calvitra.cache;

import com.calvitra.infrastructure.ProfileInfo;

import java.util.ArrayList;
import java.util.Collection;

import lombok.AllArgsConstructor;

import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.interceptor.CacheOperationInvocationContext;
import org.springframework.cache.interceptor.CacheResolver;

@AllArgsConstructor
public class ProfileCacheResolver implements CacheResolver {
    private final ProfileInfo profileInfo;
    private final CacheManager cachePerRequest;
    private final CacheManager singletonCache;

    private static final String ACCOUNT_CACHE_NAME = "account";

    @Override
    public Collection<? extends Cache> resolveCaches(final CacheOperationInvocationContext<?> context) {
        final Collection<Cache> caches = new ArrayList<>();
        // Built by CachingConfig, the on-premise per-request manager has no "account" cache, so
        // this branch reads the singleton one.
        if (profileInfo.isOnPremiseProfile()) {
            caches.add(singletonCache.getCache(ACCOUNT_CACHE_NAME));
        } else {
            caches.add(cachePerRequest.getCache(ACCOUNT_CACHE_NAME));
        }

        return caches;
    }
}
