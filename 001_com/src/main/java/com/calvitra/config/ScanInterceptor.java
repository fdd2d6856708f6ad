/*
 * Guards the endpoints that start a new analysis (/analyzeText, /uploadDocument and POST /scans)
 * while a scan is already running. preHandle asks ScanExecutor whether a scan is running and, if
 * one is, asks the external API through ScanInterceptorService for the status of the first running
 * scan. The request goes ahead only when that reply is HTTP 200 with a JSON status of exactly
 * "Complete". Otherwise an AJAX caller gets 409 Conflict and a page request is redirected to
 * /scanInProgress. Any I/O or JSON failure counts as not complete, so it blocks the request.
 */
package com.calvitra.config;

import com.calvitra.domain.Scan;
import com.calvitra.service.vtapi.ReadabilityApiConfig;
import com.calvitra.service.vtapi.ScanExecutor;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.HandlerMapping;

public class ScanInterceptor implements HandlerInterceptor {
    private static final Logger LOGGER = LoggerFactory.getLogger(ScanInterceptor.class);
    /**
     * Only the presence of this header is tested; its value is ignored.
     */
    private static final String AJAX_FLAG_HEADER = "X-Requested-With";
    protected static final String STATUS_COMPLETE = "Complete";

    @Autowired ScanExecutor scanExecutor;
    @Autowired private ReadabilityApiConfig apiProperties;
    @Autowired private ScanInterceptorService scanInterceptorService;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
            throws IOException {

        // This is the matched route pattern, not the raw URI; when no pattern was recorded the
        // request passes untouched.
        String mapping = (String) request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);
        if (mapping != null && isRequestEligibleForHandling(mapping, request)) {
            LOGGER.debug("mapping: {},  request.getMethod(): {}", mapping, request.getMethod());
            // The API is contacted only when a scan is running, so with no running scan every
            // request is allowed without a network call.
            if (scanExecutor.hasScanRunning()) {
                if (hasApiCompletedScan()) {
                    return true; // Allow the request
                }
                if (request.getHeader(AJAX_FLAG_HEADER) != null) {
                    response.sendError(HttpStatus.CONFLICT.value());
                }else {
                    response.sendRedirect("/scanInProgress");
                }
                // Returning false ends the chain after sendError or sendRedirect has written the
                // response, so the controller never runs.
                return false;
            }
        }
        return true; // Allow the request
    }

    private boolean isRequestEligibleForHandling(String mapping, HttpServletRequest request) {
        // Exact string matches on the pattern: GET /scans is not guarded, and a pattern such as
        // /scans/{id} never matches.
        return mapping.equals("/analyzeText")
                || mapping.equals("/uploadDocument")
                || (mapping.equals("/scans") && request.getMethod().equals(HttpMethod.POST.name()));
    }

    private boolean hasApiCompletedScan() {
        try {
            // Only the first running scan is checked; any others in the list don't affect the
            // decision.
            Scan runningScan = scanExecutor.getRunningScans().get(0);
            HttpResponse statusResponse = scanInterceptorService.executeHttpRequest(runningScan, apiProperties);
            // A 404 or 500 status, for example, returns false after discarding the body.
            if (statusResponse.getStatusLine().getStatusCode() != 200) {
                EntityUtils.consume(statusResponse.getEntity());
                return false;
            }
            return isApiScanComplete(statusResponse);
        }catch(IOException e) {
            LOGGER.debug("Error while checking queued scan status", e);
            return false;
        }
    }

    private boolean isApiScanComplete(HttpResponse statusResponse) {
        try {
            HttpEntity entity = statusResponse.getEntity();
            if(entity == null) return false;
            String content = EntityUtils.toString(entity, StandardCharsets.UTF_8);
            JSONObject contentObj = new JSONObject(content);
            // A body without a status key throws JSONException, which is caught below and gives
            // false.
            String status = contentObj.getString("status");
            return Objects.equals(status, STATUS_COMPLETE);
        } catch (JSONException | IOException ex) {
            LOGGER.debug("Error while parsing queued scan status response", ex);
        }
        return false;
    }
}
