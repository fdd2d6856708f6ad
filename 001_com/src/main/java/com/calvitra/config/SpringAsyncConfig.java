/*
 * Enables @Async and, under the staging and production profiles only, sends exceptions thrown by
 * void @Async methods to an SQSAsyncUncaughtExceptionHandler.
 */
package com.calvitra.config;

import com.calvitra.aws.SQSAsyncUncaughtExceptionHandler;

import java.util.concurrent.Executor;

import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.AsyncConfigurer;
import org.springframework.scheduling.annotation.EnableAsync;

/*
 * in order to handle async Exceptions,
 * we need to configure the async Executor and the Exception handlers centrally
 * this class is used for staging and production environments based on @Profile annotation
 */
@Configuration
@EnableAsync
@Profile({"staging", "production"})
public class SpringAsyncConfig implements AsyncConfigurer {

    // Returning null keeps Spring's default executor for @Async methods.
    @Override
    public Executor getAsyncExecutor() {return null;}

    @Override
    public AsyncUncaughtExceptionHandler getAsyncUncaughtExceptionHandler() {
        // Each call creates a new handler instance.
        return new SQSAsyncUncaughtExceptionHandler();
    }
}
