/*
 * Rate-limits LLM calls per user and login channel: each bucket holds one token and refills one
 * every two seconds, so each key gets about one call per two seconds.
 */
package com.calvitra.ratelimiting;

import com.calvitra.domain.User;

import io.github.bucket4j.Bucket;

import java.time.Duration;

import org.springframework.stereotype.Service;

/**
 * Bucket for LLM api call rate limiting.
 */
@Service
public class LLMBucketService extends BucketService implements RateLimitingPerUser {

   /**
    * @return bucketName used in api calls
    */
   @Override
   public String getBucketName() {
      return "llm-user-bucket";
   }

   @Override
   long getTotalCapacity() {
      return 1;
   }

   @Override
   long getRefillTokens() {
      return 1;
   }

   @Override
   Duration getRefillTimeInDuration() {
      return Duration.ofSeconds(2L);
   }

   @Override
   public Bucket getBucket(User user) {
      String key = user.getId().toString();
      // The channel suffix gives one user two separate buckets, e.g. id 7 yields "7-addin" or
      // "7-web".
      key = key.concat("-" + (user.isAddInLogin() ? "addin" : "web"));
      return this.resolveBucket(key);
   }
}
