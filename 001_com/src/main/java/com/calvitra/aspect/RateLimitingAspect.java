/*
 * Intercepts methods annotated with RateLimiting and enforces the named bucket's limit for the
 * current session user. The bucket service is found by case-insensitive name among all injected
 * BucketService beans. A per-user service hands out the session user's bucket, and each call
 * consumes one token. When no token is left, the method does not run and a 429 response is
 * returned instead.
 */
package com.calvitra.aspect;

import com.calvitra.domain.SessionDetails;
import com.calvitra.ratelimiting.BucketService;
import com.calvitra.ratelimiting.RateLimiting;
import com.calvitra.ratelimiting.RateLimitingPerUser;

import io.github.bucket4j.Bucket;

import java.util.List;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class RateLimitingAspect {

    private final List<BucketService> bucketsAvailable;

    private final SessionDetails sessionDetails;

    @Around("@annotation(rateLimiting)")
    public Object enforceRateLimit(ProceedingJoinPoint joinPoint, RateLimiting rateLimiting) throws Throwable {
        String bucketName = rateLimiting.bucketName();
        // Searches the list on every call, and the first name match wins. An unknown name throws
        // IllegalArgumentException instead of running the method without a limit.
        BucketService bucketService = bucketsAvailable.stream()
                .filter(bucket -> bucket.getBucketName().equalsIgnoreCase(bucketName))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Bucket not found"));

        if (bucketService instanceof RateLimitingPerUser) {
            RateLimitingPerUser bucketPerUser = (RateLimitingPerUser) bucketService;
            Bucket bucket = bucketPerUser.getBucket(sessionDetails.getSessionUser());

            if (bucket.tryConsume(1)) {
                return joinPoint.proceed();
            } else {
                return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS).build();
            }
        }

        // Services that are not per-user apply no limit here, and the call simply proceeds.
        return joinPoint.proceed();
    }

    public RateLimitingAspect(final List<BucketService> bucketsAvailable, final SessionDetails sessionDetails) {
        this.bucketsAvailable = bucketsAvailable;
        this.sessionDetails = sessionDetails;
    }
}
