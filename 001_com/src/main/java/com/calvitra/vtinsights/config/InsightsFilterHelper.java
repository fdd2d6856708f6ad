/*
 * Carries Insights filters across page changes. When a logged-in user moves between two pages of
 * the same Insights section, it redirects to the target URL with the referrer's query parameters
 * merged in. A per-parameter rule decides which parameters carry over. A `preHandled` flash
 * attribute marks the redirect, so the redirected request passes straight through instead of
 * looping. It returns false when it has redirected and true otherwise.
 */
package com.calvitra.vtinsights.config;

import com.calvitra.service.AuthenticationService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.springframework.util.MultiValueMap;
import org.springframework.web.servlet.FlashMap;
import org.springframework.web.servlet.FlashMapManager;
import org.springframework.web.servlet.support.RequestContextUtils;
import org.springframework.web.util.UriComponentsBuilder;

public class InsightsFilterHelper {

    public static final String REFERER = "referer";

	public static final String PERIOD = "period";

    public static final String INSIGHTS = "/insights";

	private InsightsFilterHelper() {
    }

    static boolean handleInsightsFiltering(HttpServletRequest request, HttpServletResponse response,
            AuthenticationService authenticationService) throws IOException {
        
        FlashMapManager flashMapManager = RequestContextUtils.getFlashMapManager(request);
        final Map<String, ?> lastAttributes = RequestContextUtils.getInputFlashMap(request);
        // Falls back to an empty `FlashMap` when no flash map came in, so the `preHandled` check
        // below is simply false.
        final Map<String, ?> flashAttributes = (lastAttributes == null) ? new FlashMap() : lastAttributes;

        boolean handled = true;

        if(authenticationService.getSessionUser() != null) {
            
            // True only on the request produced by the redirect below, whose saved flash map
            // becomes this request's input map.
            if(flashAttributes.containsKey("preHandled")){
                return true;
            }
        
            String rawReferrer = request.getHeader(REFERER);
            String targetURL = request.getRequestURI();
        
            if(rawReferrer != null){
                // Only the path is used to find section and tab. A malformed referer throws
                // `MalformedURLException`, which is an `IOException` and so leaves the method.
                String referrer = new URL(request.getHeader(REFERER)).getPath();

                
                // Both paths must contain `/insights/`. This guarantees the `indexOf` calls in the
                // section and tab helpers find a match.
                if(referrer.contains(INSIGHTS + "/") && targetURL.contains(INSIGHTS + "/")){

                    String originSection = getInsightsSection(referrer);
                    String tagetSectionSection = getInsightsSection(targetURL);
                    String originTab = getInsightsTab(referrer);
                    String targetTab = getInsightsTab(targetURL);
                    
                    if(originSection.equalsIgnoreCase(tagetSectionSection)){

                        Map<String, String[]> targetParams = request.getParameterMap();

                        // Keeps the first value of each referer query parameter. Values stay as
                        // written in the referer and are appended later without re-encoding.
                        LinkedHashMap<String, String> originParams = InsightsFilterHelper.convertToSingleParamMap(UriComponentsBuilder.fromUriString(request.getHeader(REFERER)).build().getQueryParams());
                        
                        // Rebuilds the target from its own parameters with URL-encoded values.
                        // Every pair ends in `&`, so the final URL ends with `&` or with `?`.
                        StringBuilder target = new StringBuilder(targetURL + "?");
                        for (final Entry<String, String[]> params : targetParams.entrySet()) {
                            for (String param : params.getValue()) {
                                target.append(params.getKey()).append("=").append(URLEncoder.encode(param, StandardCharsets.UTF_8)).append("&");
                            }
                        }
                        
                        // Carry over referrer parameters that the target does not already set
                        LinkedHashMap<String, String> originParamsToAdd = new LinkedHashMap<String, String>();
                        for (Entry<String, String> params : originParams.entrySet()) {
                            String originParam = params.getKey();
                            // A referer parameter is only considered if the target does not
                            // already contain `key=`.
                            if(!target.toString().contains(params.getKey() + "=")){
                            	switch (originParam) {
                        		case PERIOD -> {
                                    // `period` carries over unless the target sets both `to` and
                                    // `from`.
                                    if(!targetParams.containsKey("to") || !targetParams.containsKey("from")){
                                        originParamsToAdd.put(originParam, params.getValue());
                                    }
                                }
    							case "orderby", "orderdir" -> {
                                    // Sort settings only carry over when the tab is unchanged.
                                    if(originTab.equalsIgnoreCase(targetTab)){
                                        originParamsToAdd.put(originParam, params.getValue());
                                    }
                                }
    							case "to", "from" -> {
                                    if(!targetParams.containsKey(PERIOD)){
                                        originParamsToAdd.put(originParam, params.getValue());
                                    }
                                }
    							case "useremail" -> {
                                    // `useremail` and `teamname` exclude each other. Either one
                                    // carries over only if the target does not set the other.
                                    if(!targetParams.containsKey("teamname")){
                                        originParamsToAdd.put(originParam, params.getValue());
                                    }
                                }
    							case "teamname" -> {
                                    if(!targetParams.containsKey("useremail")){
                                        originParamsToAdd.put(originParam, params.getValue());
                                    }
                                }
    							case "isLatestRevision" -> {
                                    // Only a `true` value carries over, so a `false` value is
                                    // dropped.
                                    if(params.getValue().equals("true")){
                                        originParamsToAdd.put(originParam, params.getValue());
                                    }
                                }
    								default -> {
                                        originParamsToAdd.put(originParam, params.getValue());
                                    }
                            }
                            
                            
                            }
                        }

                        for (final Entry<String, String> params : originParamsToAdd.entrySet()) {
                            target.append(params.getKey()).append("=").append(params.getValue()).append("&");
                        }
                        
                        FlashMap flashMap = new FlashMap();
                        flashMap.put("preHandled", true);
                        // The flash map must be saved before `sendRedirect`, so the next request
                        // sees `preHandled` and returns at once.
                        flashMapManager.saveOutputFlashMap(flashMap, request, response);

                        response.sendRedirect(target.toString());

                        // False signals the caller that the response has already been committed as
                        // a redirect.
                        handled = false;
                    }
                }
            }
        }

        return handled;
    }

    /**
     * Keeps only the first value of each key, preserving the query's key order.
     */
    private static LinkedHashMap<String, String> convertToSingleParamMap(MultiValueMap<String, String> queryParams) {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        for (Entry<String, List<String>> params : queryParams.entrySet()) {            
            result.put(params.getKey(), params.getValue().get(0));
        }

        return result;
    }

    /**
     * For example, `/app/insights/reports/summary` becomes `/reports/summary`, and the text
     * between the first and last slash gives `/reports`.
     */
    private static String getInsightsSection(String referrer) {
        String afterInsights = referrer.substring(referrer.indexOf(INSIGHTS)).replace(INSIGHTS, "");
        return afterInsights.substring(afterInsights.indexOf("/"), afterInsights.lastIndexOf("/"));
    }

    /**
     * For the same example, the tab is `/reports/summary`, which is the whole remainder including
     * the section.
     */
    private static String getInsightsTab(String referrer) {
        String afterInsights = referrer.substring(referrer.indexOf(INSIGHTS)).replace(INSIGHTS, "");
        return afterInsights.substring(afterInsights.indexOf("/"));
    }
}
