/*
 * Handles exceptions from void async methods by logging the method name, message and stack trace at
 * error level, active under the staging and production profiles. The exception is otherwise swallowed and
 * params are unused.
 */
package com.calvitra.aws;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.context.annotation.Profile;

@Profile({"staging", "production"})
public class SQSAsyncUncaughtExceptionHandler implements AsyncUncaughtExceptionHandler {

	private final static Logger LOGGER = LoggerFactory.getLogger(SQSAsyncUncaughtExceptionHandler.class);

	@Override
	public void handleUncaughtException(Throwable ex, Method method, Object... params) {
		LOGGER.error("AsyncTak failed to execute method: {}. Exception: {}", method.getName(), ex.getMessage(), ex);
	}
}
