/*
 * Marks a controller method, kept at runtime, for rate limiting.
 */
package com.calvitra.ratelimiting;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for rate limiting a controller endpoint
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RateLimiting {
  /**
   * Bucket name; empty unless set on the annotation.
   */
  String bucketName() default "";
}
