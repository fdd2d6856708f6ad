/*
 * Maps a user to the bucket that throttles them.
 */
package com.calvitra.ratelimiting;

import com.calvitra.domain.User;

import io.github.bucket4j.Bucket;

/**
 * Gets a bucket per user.
 */
public interface RateLimitingPerUser {
   Bucket getBucket(User user);
}
