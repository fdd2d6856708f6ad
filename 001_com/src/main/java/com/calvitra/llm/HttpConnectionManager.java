/*
 * Provides Apache HttpClient instances for model calls that all share one pooled connection
 * manager. A background thread started in the constructor prunes that pool every five seconds.
 * Every client built by createHttpClient gets the same 120-second connect and socket timeouts and
 * a handler that retries a failed request once.
 */
package com.calvitra.llm;

import com.calvitra.utils.HttpUtils;

import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.stereotype.Component;

@Component
public class HttpConnectionManager implements DisposableBean {
    /**
     * Retry logging goes to a named logger that is shared with other model-call logging rather
     * than to a per-class logger.
     */
    private static final Logger LLM_LOGGER = LoggerFactory.getLogger("com.calvitra.llm.LLMLogger");
    private static final int MAX_RETRY = 1;
    private static final int TIMEOUT_IN_SECONDS = 120;

    private final PoolingHttpClientConnectionManager cm;
    /**
     * Runs for the lifetime of this bean, and its loop ends only when the thread is interrupted.
     */
    private final Thread idleConnectionRemover;

    public HttpConnectionManager() {
        this.cm = new PoolingHttpClientConnectionManager();
        this.idleConnectionRemover = createIdleConnectionRemover();
        // Starting the thread in the constructor means the pool is pruned from the moment the bean
        // exists.
        idleConnectionRemover.start();
    }

    private Thread createIdleConnectionRemover() {
        return new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    // Closes connections idle for longer than the 120-second timeout, then any
                    // whose keep-alive has expired, and checks again after a five-second sleep.
                    cm.closeIdleConnections(TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);
                    cm.closeExpiredConnections();
                    Thread.sleep(5000);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag, and the loop and thread then end.
                Thread.currentThread().interrupt();
            }
        });
    }

    @Override
    public void destroy() {
        idleConnectionRemover.interrupt();
        cm.shutdown();
    }

    public PoolingHttpClientConnectionManager getConnectionManager() {
        return cm;
    }

    public CloseableHttpClient createHttpClient() {
        // Clients differ only in per-client settings, and connections always come from the shared
        // pool.
        return HttpUtils.createHttpClientBuilder(getHttpRequestConfig())
                .setRetryHandler(getCustomRetrySystem())
                .setConnectionManager(getConnectionManager())
                .build();
    }

    public HttpRequestRetryHandler getCustomRetrySystem() {
        return (exception, executionCount, context) -> {
            // executionCount is 1 on the first failure, so with MAX_RETRY of 1 a request is sent
            // at most twice. The decision ignores the exception type and whether the request is
            // idempotent.
            boolean shouldRetry = executionCount <= MAX_RETRY;
            if (shouldRetry) {
                LLM_LOGGER.debug("Retrying request to LLM endpoint. Execution count = {}", executionCount);
            }
            return shouldRetry;
        };
    }

    public RequestConfig getHttpRequestConfig() {
        // 120 seconds converts to 120000 milliseconds, the unit RequestConfig expects. The same
        // value bounds both connecting and waiting for data.
        int timeout = (int) TimeUnit.MILLISECONDS.convert(TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);

        return RequestConfig.custom()
                .setSocketTimeout(timeout)
                .setConnectTimeout(timeout)
                .setCookieSpec(CookieSpecs.STANDARD)
                .build();
    }
}
