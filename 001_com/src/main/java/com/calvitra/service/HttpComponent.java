/*
 * Talks to the remote analysis API over Apache HttpClient. postScan submits a scan and returns the
 * JSON reply, while getScanResult and getScanSentenceFromAPI poll for a result until the API stops
 * answering 503. Requests are built by HttpUtils from the injected API settings, and every call
 * creates and closes its own client, so calls share no connection state. A failed reply is retried
 * by recursion with a smaller attempt count, and each 503 keeps the current call looping and
 * restores that count to maxAttempts. getScanResult also loads the stored Scan, checks its
 * cancelled flag while waiting and, for URL scans, fetches the result with a second request.
 */
package com.calvitra.service;

import com.calvitra.domain.Scan;
import com.calvitra.domain.ScanConfig;
import com.calvitra.domain.ScanStore;
import com.calvitra.domain.ScanType;
import com.calvitra.exceptions.APIProcessingException;
import com.calvitra.exceptions.ApiCancelException;
import com.calvitra.exceptions.ApiCouldNotParseException;
import com.calvitra.exceptions.ApiGetException;
import com.calvitra.exceptions.ApiSubmitException;
import com.calvitra.service.vtapi.ReadabilityApiConfig;
import com.calvitra.utils.HttpUtils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Keeps no per-request state in fields; each call builds its own client and request, so calls
 * never share a connection.
 */
@Component
public class HttpComponent {

    private static final Logger LOGGER = LoggerFactory.getLogger(com.calvitra.service.HttpComponent.class);

    /**
     * Passed to every HttpUtils request builder used in this class.
     */
    @Autowired
    private ReadabilityApiConfig apiProperties;

    /**
     * Used only by getScanResult, to load the Scan by its local id and to check whether it was
     * cancelled while polling.
     */
    @Autowired
    private ScanStore scanDao;

    /**
     * Executes an HTTP POST request to initiate a scan and returns the response content.
     * If the initial attempt fails, it retries the operation until the attempts are exhausted.
     *
     * @param scanConfig the scan configuration to use in the API request
     * @param attempts the remaining number of retry attempts
     * @return the content of the HTTP response as a string
     * @throws IOException         if an I/O error occurs during the HTTP request/response processing
     * @throws ApiSubmitException  if the submission fails after all retry attempts
     */
    public String postScan(ScanConfig scanConfig,int attempts) throws IOException, ApiSubmitException {
        String content = null;
        CloseableHttpClient client = null;
        HttpRequestBase httpRequestBase = null;

        try {
            // A new client is built for each call, including each retry, because the retry path
            // closes this one before recursing.
            client = HttpClientBuilder.create().build();
            httpRequestBase = HttpUtils.buildSendApiHttpRequestBase(scanConfig, apiProperties);

            // An IOException from execute is not retried here; it propagates to the caller after
            // the finally block has closed the client.
            HttpResponse response = client.execute(httpRequestBase);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                content = HttpUtils.parseHttpResponseToJsonString(response);
            } 
            else{
                // Worked example: attempts = 2 and every reply is 500 gives requests with 2, 1 and
                // 0 remaining, so three requests in total before ApiSubmitException, with no pause
                // between them.
                if (attempts <= 0) {
                    throw new ApiSubmitException("Error submitting " + scanConfig.getTheScan().getId() + " request to API, response Code: " + response.getStatusLine().getStatusCode());
                    } else {
                        // Closes this level's client and connection before the recursive call
                        // opens new ones, so the outer level does not hold an open client while
                        // the retry runs.
                        client.close();
                        httpRequestBase.releaseConnection();
                        content = postScan(scanConfig,--attempts);
                    }
                }
            } finally {
                if (client != null)                        
                    client.close();
                if (httpRequestBase != null)
                    httpRequestBase.releaseConnection();
            }
        return content;
    }

    /**
     * Retrieves the result of a text scan from the API using the provided API scan ID. While the API answers
     * with 503 (API running) it keeps polling and resets the remaining attempts; other failure codes are
     * retried until the remaining attempts are used up. The API result is returned as a string.
     *
     * @param scanApiId  the API ID of the scan
     * @param attempt    the remaining number of retry attempts
     * @param maxAttempts the number of attempts restored while the API is still running
     * @return the scan result as a string
     * @throws ApiGetException      if the scan result cannot be retrieved after all retry attempts
     * @throws IOException          if an I/O error occurs during the HTTP request/response processing
     * @throws APIProcessingException if the API processing fails during the request, corresponding to a 500 status code
     */
    public String getScanSentenceFromAPI(Long scanApiId,int attempt, int maxAttempts) throws ApiGetException, IOException {

        String body = "";
        CloseableHttpClient client = null;
        HttpRequestBase httpGet = null;
        try {
            // Always asks for a TEXT result for the given API id; unlike getScanResult there is no
            // store lookup and no cancellation check.
            httpGet = HttpUtils.buildGetResultApiHttpRequestBase(scanApiId, ScanType.TEXT, apiProperties);            
            client = HttpClientBuilder.create().build();
            // Starting at 503 forces the loop body to run at least once, so the first request is
            // made inside the loop.
            int statusCode = HttpStatus.SC_SERVICE_UNAVAILABLE;
            HttpResponse responseMain = null;
            // The loop has no attempt limit of its own; it ends only when the API returns
            // something other than 503 or execute throws.
            while (statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE) {
                LOGGER.debug("API Scan id {}  running...", scanApiId);

                responseMain = client.execute(httpGet);
                statusCode = responseMain.getStatusLine().getStatusCode();

                //wait for the response status of 503 (API running)
                if (statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE) {
                    sleep();
                    // Each 503 restores the full retry budget, so attempt counts only the failures
                    // since the last 503, not the time spent waiting.
                    attempt = maxAttempts;
                    // Frees the connection before the next execute reuses the same request object.
                    httpGet.releaseConnection();
                }
            }

            // Only a 200 reads the body, and the entity stream is decoded as UTF-8 whatever
            // charset the reply declares.
            if (responseMain != null && statusCode == HttpStatus.SC_OK) {
                InputStream in = responseMain.getEntity().getContent();
                String encoding = "UTF-8";
                body = IOUtils.toString(in, encoding);
                httpGet.releaseConnection();
            } else if (statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                String msg = HttpUtils.getMessageFromJsonResponse(responseMain, ScanType.TEXT);
                LOGGER.warn(msg);
                throw new APIProcessingException(msg);
            } else {
                // Any other status, such as 404 or 502, counts against the remaining attempts.
                httpGet.releaseConnection();
                if (attempt <= 0) {
                    String msg = HttpUtils.getMessageFromJsonResponse(responseMain, ScanType.TEXT);
                    client.close();
                    throw new ApiGetException(msg);
                } else {
                    LOGGER.warn("Failed to fecht API. Got code: {}. Attempts remaining is: {}", statusCode, attempt);
                    // Waits 5 seconds, then recurses with attempt - 1; the recursive call builds a
                    // fresh client and request, and its body becomes this call's result. Example:
                    // attempt = 1 and the replies 404, 404 give one retry with attempt 0, then
                    // ApiGetException.
                    sleep();
                    attempt--;
                    body = getScanSentenceFromAPI(scanApiId, attempt, maxAttempts);
                }
            }
        } finally {
            // Runs on every exit, including exceptions; an IOException from close is only logged,
            // so it does not replace the result or the exception already on its way out.
            if (httpGet != null) {
                httpGet.releaseConnection();
            }
            try {
                if (client != null) {
                    client.close();
                }
            } catch (IOException e) {
                LOGGER.error("Error closing http client", e);
            }
        }

        return body;
    }

    /**
     * Retrieves the result of a scan from the API using the provided scan ID. While the API answers
     * with 503 (API running) it keeps polling and resets the remaining attempts; other failure codes are
     * retried until the remaining attempts are used up. The API result is returned as a string.
     *
     * @param scanId     the ID of the scan
     * @param attempt    the remaining number of retry attempts
     * @param maxAttempts the number of attempts restored while the API is still running
     * @return the scan result as a string
     * @throws ApiGetException      if the scan result cannot be retrieved after all retry attempts
     * @throws IOException          if an I/O error occurs during the HTTP request/response processing
     * @throws ApiCancelException   if the scan has been cancelled
     * @throws APIProcessingException if the API processing fails during the request, corresponding to a 500 status code
     * @throws ApiCouldNotParseException if the API cannot parse the scanned content, corresponding to a 415 status code
     */
    public String getScanResult(Long scanId,int attempt, int maxAttempts) throws ApiGetException, IOException {

        String body = "";
        CloseableHttpClient client = null;
        HttpRequestBase httpGet = null;
        try {
            // Loads the locally stored Scan; orElseThrow raises NoSuchElementException for an
            // unknown id, before any request is made.
            Scan theScan = scanDao.findById(scanId).orElseThrow();
            httpGet = HttpUtils.buildGetResultApiHttpRequestBase(theScan.getApiScanId(), theScan.getScanType(),apiProperties);
            client = HttpClientBuilder.create().build();
            int statusCode = HttpStatus.SC_SERVICE_UNAVAILABLE;
            HttpResponse responseMain = null;
            while (statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE) {
                // Checked before every poll, so a cancellation is noticed within one 5 second wait
                // plus one request.
                if (scanDao.isScanCancelled(theScan.getId())){
                    LOGGER.debug("Scan id {} is cancelled!!", theScan.getId());
                    throw new ApiCancelException();
                }
                LOGGER.debug("API Scan id {}  running...", theScan.getApiScanId());

                responseMain = client.execute(httpGet);
                statusCode = responseMain.getStatusLine().getStatusCode();

                //wait for the response status of 503 (API running)
                if (statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE) {
                    sleep();
                    attempt = maxAttempts;
                    httpGet.releaseConnection();
                }
            }

            if (statusCode == HttpStatus.SC_OK) {
                
                // For URL scans the 200 only signals that the scan is done; the body returned
                // comes from a second request built from the Scan, and httpGet is reassigned so
                // the finally block releases that one.
                if (theScan.getScanType().equals(ScanType.URL)){
                    httpGet = HttpUtils.buildGetResultApiUrlScanHttpRequestBase(theScan, apiProperties);
                    responseMain = client.execute(httpGet);
                    if (responseMain.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        throw new ApiGetException(HttpUtils.getMessageFromJsonResponse(responseMain, theScan.getScanType()));
                    }
                }
                InputStream in = responseMain.getEntity().getContent();
                String encoding = "UTF-8";
                body = IOUtils.toString(in, encoding);
                httpGet.releaseConnection();
            } 
            else if (statusCode == HttpStatus.SC_UNSUPPORTED_MEDIA_TYPE){
                String msg = HttpUtils.getMessageFromJsonResponse(responseMain,theScan.getScanType());
                
                if (theScan.getScanType().equals(ScanType.URL)){
                    msg = "VT Writer could not analyze the page at %s. The page appears to contain invalid HTML. Please contact the website administrator to rectify this issue.".formatted(theScan.getScanUrl());
                }
                LOGGER.warn(msg);
                throw new ApiCouldNotParseException(msg);
            }
            else if (statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                String msg = HttpUtils.getMessageFromJsonResponse(responseMain,theScan.getScanType());
                LOGGER.warn(msg);
                throw new APIProcessingException(msg);
            } else {
                httpGet.releaseConnection();
                if (attempt <= 0) {
                    String msg = HttpUtils.getMessageFromJsonResponse(responseMain,theScan.getScanType());
                    client.close();
                    throw new ApiGetException(msg);
                } else {
                    LOGGER.warn("Failed to fecht API. Got code: {}. Attempts remaining is: {}", statusCode, attempt);
                    sleep();
                    // Checked again after the wait, so a scan cancelled during it stops before
                    // another request is made.
                    if (scanDao.isScanCancelled(theScan.getId())) throw new ApiCancelException();
                    // Passes the id rather than the Scan, so the recursive call reloads the Scan
                    // from the store and sees any change made in the meantime.
                    body = getScanResult(theScan.getId(), --attempt, maxAttempts);
                }
            }
        } finally {
            if (httpGet != null) {
                httpGet.releaseConnection();
            }
            try {
                if (client != null) {
                    client.close();
                }
            } catch (IOException e) {
                LOGGER.error("Error closing http client", e);
            }
        }
        return body;
    }

    /**
     * Pauses the current thread for 5000 milliseconds. If the thread is interrupted during
     * the sleep period, logs the error, interrupts the current thread and throws an
     * IllegalStateException so that polling stops.
     */
    private void sleep(){
        try {
            // A fixed 5000 ms pause, used both between polls and between retries.
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            LOGGER.error("Thread was interrupted", e);
            // Restores the interrupt flag and then throws, so a polling loop stops instead of
            // continuing without pausing.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Thread was interrupted", e);
        }
    }

}
