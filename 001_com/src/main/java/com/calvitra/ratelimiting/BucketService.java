/*
 * Gives each string key its own token bucket, built lazily from the capacity and refill settings a
 * subclass supplies and kept in a concurrent map so later calls reuse it.
 */
package com.calvitra.ratelimiting;

import io.github.bucket4j.Bucket;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bucket rate limiting
 * Each key (e.g. per user) has its own bucket.
 * Each unique bucket is saved in the 'cache' map.
 */
public abstract class BucketService {

   /**
    * @return bucketName used in api calls
    */
   public abstract String getBucketName();

   abstract long getTotalCapacity();

   abstract long getRefillTokens();

   abstract Duration getRefillTimeInDuration();

   private final Map<String, Bucket> cache = new ConcurrentHashMap<>();

   public Bucket resolveBucket(String key) {
      // computeIfAbsent builds at most one bucket per key, even under concurrent calls; entries
      // are never removed.
      return cache.computeIfAbsent(key, this::createBucket);
   }

   private Bucket createBucket(String key) {
      return Bucket.builder()
            .addLimit(limit -> limit.capacity(getTotalCapacity()).refillGreedy(getRefillTokens(), getRefillTimeInDuration()))
            .build();
   }

}
