/*
 * Builds the HTTP requests that submit scans to a readability API and poll for results, and turns
 * its responses into strings or error messages. Submission is a POST whose endpoint and body
 * depend on scan type. Document, text and editor scans send a multipart form with the file,
 * whitelist, sentence cutoffs and watch words; URL scans send a JSON object. Result requests are
 * GETs on the same endpoints keyed by the API scan ID, and every request carries the API key
 * header. The class also derives the application's base URL and creates a client builder that
 * follows the JVM proxy properties. Most failures are logged and turned into null rather than
 * thrown.
 */
package com.calvitra.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.domain.Scan;
import com.calvitra.domain.ScanConfig;
import com.calvitra.domain.ScanType;
import com.calvitra.domain.scanresult.WatchWordEntry;
import com.calvitra.infrastructure.ProfileInfo;
import com.calvitra.service.vtapi.ReadabilityApiConfig;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.IOUtils;
import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtils {

    /**
     * Two loggers exist for the same class; only the proxy code in createHttpClientBuilder uses
     * this one.
     */
    private static final Logger log = LoggerFactory.getLogger(HttpUtils.class);

    /**
     * All members are static, so the class is never instantiated.
     */
    private HttpUtils() {
    }

    private static final String WEB_URLS = "webUrls";
    private static final String ERROR_MESSAGE = "errorMessage";
    private static final String APPLICATION_JSON_CHARSET_UTF_8 = "application/json; charset=UTF-8";
    private static final String APPLICATION_JSON= "application/json";
    private static final String API_KEY = "apiKey";
    private static final String ACCEPT = "Accept";
    private static final Logger LOGGER = LoggerFactory.getLogger(HttpUtils.class);

    /**
     * Returns null for any scan type other than DOC, TEXT, EDITOR and URL, and also when any step
     * throws. getHttpPost passes that null straight to setEntity, so the POST then has no body.
     */
    public static HttpEntity buildHttpEntity(ScanConfig  scanConfig) {
        Scan scan = scanConfig.getTheScan();
        HttpEntity entity;
        try {
            //1. build HTTP entity
            //For document upload... multipart persist document.
            if (scan.getScanType().equals(ScanType.DOC) || scan.getScanType().equals(ScanType.TEXT) || scan.getScanType().equals(ScanType.EDITOR)) {
                byte[] content = scan.getDocument().getDocContent();
                JSONArray whitelistArray = new JSONArray();
                // Either the whitelist holder or its inner list may be null; an empty JSON array
                // is then sent, which prints as [].
                if (scan.getWhitelist() != null && scan.getWhitelist().getWhitelist() != null) {
                    for (int i = 0; i < scan.getWhitelist().getWhitelist().size(); i++) {
                        whitelistArray.put(scan.getWhitelist().getWhitelist().get(i));
                    }
                }
                String whitelist = whitelistArray.toString();
                // This stays empty when the scan has no watch words, and the form field then
                // carries [] instead.
                String watchwords = "";
                if (scan.getWatchWords() != null) {
                    JSONObject entries = new JSONObject();
                    JSONArray entryTerms = new JSONArray();
                    for (int i = 0; i < scanConfig.getTheScan().getWatchWords().getEntries().size(); i++) {
                        // convertValue maps each stored entry onto WatchWordEntry whatever its
                        // runtime type. An entry Jackson cannot map throws, and the whole method
                        // then returns null.
                        ObjectMapper om = new ObjectMapper();
                        WatchWordEntry ww = om.convertValue(scanConfig.getTheScan().getWatchWords().getEntries().get(i), WatchWordEntry.class);
                        Optional<String> pattern = Optional.ofNullable(ww.getPattern());
                        // Entries without a pattern are dropped. The rest become objects with the
                        // keys below, with changeTo sent as "suggestions". The result has the form
                        // {"entries":[{"group":…,"pattern":…,…}]}.
                        if (pattern.isPresent()) {
                            JSONObject entry = new JSONObject();
                            entry.put("group",ww.getGroup());
                            entry.put("pattern",ww.getPattern());
                            entry.put("suggestions",ww.getChangeTo());
                            entry.put("description",ww.getDescription());
                            entry.put("caseSensitive",ww.isCaseSensitive());
                            entry.put("language",ww.getLanguage());
                            entryTerms.put(entry);
                        }
                    }
                    entries.put("entries", entryTerms);
                    watchwords = entries.toString();
                }
                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                // The file part is named "file", typed multipart/form-data in UTF-8, and uses the
                // document's name as its filename.
                builder.addBinaryBody(
                        "file",
                        content,
                        ContentType.create("multipart/form-data", Consts.UTF_8),
                        scan.getDocument().getDocName()
                );
                builder.addTextBody("whiteList", whitelist.equals("") ? "[]" : whitelist, ContentType.create("text/plain", Consts.UTF_8));
                // Both cutoffs are sent as decimal strings in plain text parts with the builder's
                // default content type.
                builder.addTextBody("longSentenceWordCount", String.valueOf(scanConfig.getLongSentenceCutoff()));
                builder.addTextBody("veryLongSentenceWordCount", String.valueOf(scanConfig.getVeryLongSentenceCutoff()));
                builder.addTextBody("watchwords", watchwords.equals("") ? "[]" : watchwords, ContentType.create("text/plain", Consts.UTF_8));
                // Only TEXT scans add the isTextScan flag; DOC and EDITOR scans omit the field.
                if(scan.getScanType().equals(ScanType.TEXT)) {
                    builder.addTextBody("isTextScan", "true");
                }
                // Sets UTF-8 as the charset the multipart builder uses for the body.
                builder.setCharset(StandardCharsets.UTF_8);

                entity = builder.build();

            } else if (scan.getScanType().equals(ScanType.URL)) {
                // URL scans send one JSON body of the form {"title":…, "webUrls":[{"url":…}],
                // "scanSettings":{…}} as application/json.
                JSONObject params = new JSONObject();
                JSONArray urls = new JSONArray();

                JSONObject theurl = new JSONObject();
                JSONObject scanSettings = new JSONObject();

                // The URL is trimmed before sending; a null scan URL throws here, so the method
                // returns null.
                theurl.put("url", scan.getScanUrl().trim());
                urls.put(theurl);

                scanSettings.put("longSentenceWordCount", scanConfig.getLongSentenceCutoff());
                scanSettings.put("veryLongSentenceWordCount", scanConfig.getVeryLongSentenceCutoff());
                // The whitelist is copied into an array, and each term is trimmed as it is added
                // to the readabilityWhiteList array.
                String[] dbWhitelist = {};
                if (scan.getWhitelist() != null && scan.getWhitelist().getWhitelist() != null) {
                    List<String> whitelist = scan.getWhitelist().getWhitelist();
                    dbWhitelist = new String[whitelist.size()];
                    for (int i = 0; i < whitelist.size(); i++) {
                        dbWhitelist[i] = whitelist.get(i);
                    }
                }
                JSONArray whitelistedTerms = new JSONArray();
                for (String s : dbWhitelist) {
                    whitelistedTerms.put(s.trim());
                }
                scanSettings.put("readabilityWhiteList", whitelistedTerms);
                JSONObject entries = new JSONObject();
                JSONArray entryTerms = new JSONArray();
                // Unlike the document branch, entries are read directly as WatchWordEntry without
                // conversion, and entries with a null pattern are kept. Each entry becomes a
                // string built by concatenation, and the entries object is stored under
                // "watchwords" as a JSON-encoded string rather than a nested object.
                if(scanConfig.getTheScan().getWatchWords() != null) {
                    for (WatchWordEntry ww : scanConfig.getTheScan().getWatchWords().getEntries()) {
                        String termFull = "\"group\":+\"" + ww.getGroup() + "\",\"pattern\":\"" + ww.getPattern() + "\",\"description\":\"" + ww.getDescription() + "\"";
                        entryTerms.put(termFull);
                    }
                    entries.put("entries", entryTerms);
                    scanSettings.put("watchwords", entries.toString());
                }
                params.put("title", scan.getTitle());
                params.put(WEB_URLS, urls);
                params.put("scanSettings", scanSettings);

                entity = new StringEntity(params.toString(), ContentType.APPLICATION_JSON);

            } else {
                return null;
            }
            return entity;
        } catch (Exception ex) {
            // The warning logs the scan ID and the user's email, then the exception with its stack
            // trace.
            LOGGER.warn("Error building HttpEntity for scanId: {}. UserEmail : {}", scan.getId(), scan.getUser().getUserEmail());
            LOGGER.error(ex.getMessage(), ex);
            return null;
        }
    }

    public static HttpRequestBase buildSendApiHttpRequestBase(ScanConfig scanConfig, ReadabilityApiConfig apiProperties) {
        // Submission always goes out as a POST; the scan type chooses only the endpoint, the
        // headers and the body.
        return getHttpPost(apiProperties, scanConfig);
    }

    private static HttpPost getHttpPost(ReadabilityApiConfig apiProperties, ScanConfig scanConfig) {
        HttpPost httpPost;
        // URL scans go to the URL endpoint with an explicit JSON Content-Type. Other types go to
        // the docs endpoint with no Content-Type header added here, leaving the content type to
        // the multipart entity.
        if (scanConfig.getTheScan().getScanType().equals(ScanType.URL)) {
            httpPost = new HttpPost(apiProperties.getUrl_endpoint());
            httpPost.addHeader(HttpHeaders.CONTENT_TYPE , APPLICATION_JSON);
        } else {
            httpPost = new HttpPost(apiProperties.getDocs_endpoint());
        }
        // Every submission carries the apiKey header and asks for JSON in UTF-8.
        httpPost.addHeader(API_KEY , apiProperties.getApi_key());
        httpPost.addHeader(ACCEPT , APPLICATION_JSON_CHARSET_UTF_8);
        httpPost.setEntity(buildHttpEntity(scanConfig));
        return httpPost;
    }

    /**
     * Example: a DOC scan with ID 42 gives a GET to the docs endpoint plus "/42", and a URL scan
     * gives the URL endpoint plus "/42". Any other type returns null. A null ID becomes "/null" in
     * the path. Accept is plain application/json here.
     */
    public static HttpRequestBase buildGetResultApiHttpRequestBase(Long apiScanId, ScanType scanType, ReadabilityApiConfig apiProperties) {
        HttpRequestBase httpRequest;
        String apiPollPath;
        switch (scanType) {
            case DOC, TEXT, EDITOR:
                // Issue GET to return results
                httpRequest = new HttpGet(apiProperties.getDocs_endpoint() + "/" + apiScanId);
                httpRequest.setHeader(ACCEPT, APPLICATION_JSON);
                httpRequest.setHeader(API_KEY, apiProperties.getApi_key());
                return httpRequest;
            case URL:
                // Issue GET to return results
                apiPollPath = "/" + apiScanId;
                httpRequest = new HttpGet(apiProperties.getUrl_endpoint() + apiPollPath);
                httpRequest.setHeader(ACCEPT, APPLICATION_JSON);
                httpRequest.setHeader(API_KEY, apiProperties.getApi_key());
                return httpRequest;
            default:
                return null;
        }
    }

    public static HttpRequestBase buildGetResultApiUrlScanHttpRequestBase(Scan scan, ReadabilityApiConfig apiProperties) {
        HttpRequestBase httpRequest;
        String apiGetPath;
        // Example: API scan ID 42 and URL ID 7 give the URL endpoint followed by /42/webUrls/7.
        apiGetPath = "/" + scan.getApiScanId() + "/webUrls/" + scan.getUrlId();
        httpRequest = new HttpGet(apiProperties.getUrl_endpoint() + apiGetPath);
        httpRequest.setHeader(ACCEPT, APPLICATION_JSON);
        httpRequest.setHeader(API_KEY, apiProperties.getApi_key());
        return httpRequest;
    }

    public static String parseHttpResponseToJsonString(HttpResponse response) throws IOException {
        // getContent can throw IOException, which reaches the caller. Failures while reading the
        // text are logged and return null instead.
        InputStream in = response.getEntity().getContent();
        String jsonString;
        try {
            // The whole body is read as one UTF-8 string.
            jsonString = IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            jsonString = null;
        }
        return jsonString;
    }


    /**
     * Starts from a generic message, then adds the status code once a response exists. For certain
     * cases it replaces the message with the API's own errorMessage. A URL scan with 415 reads
     * scan.webUrls[0].analysis.errorMessage. DOC or TEXT with 415 or 500 read the top-level
     * errorMessage. EDITOR never gets a specific message. Example: a DOC scan answered with 404
     * yields "…Api returned a 404".
     */
    public static String getMessageFromJsonResponse(HttpResponse response, ScanType type) {
        String msg = "Problem retrieving scan results from API.";
        try {
            if (response != null) {
                int statusCode = response.getStatusLine().getStatusCode();
                msg = "Problem retrieving scan results from API. Api returned a " + response.getStatusLine().getStatusCode();
                InputStream in = response.getEntity().getContent();
                String encoding = "UTF-8";
                String body = IOUtils.toString(in, encoding);
                // The body is parsed as JSON before any status check, so a non-JSON body always
                // ends in the catch block and keeps the status-code message.
                JSONObject obj = new JSONObject(body);
                if (type.equals(ScanType.URL) && statusCode == HttpStatus.SC_UNSUPPORTED_MEDIA_TYPE) {
                    msg = obj.getJSONObject("scan").getJSONArray(WEB_URLS).getJSONObject(0).getJSONObject("analysis").getString(ERROR_MESSAGE);
                } else if ((type.equals(ScanType.DOC) || type.equals(ScanType.TEXT)) && (statusCode == HttpStatus.SC_UNSUPPORTED_MEDIA_TYPE || statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR)) {
                    msg = obj.getString(ERROR_MESSAGE);
                }
            }
        } catch(Exception e){
            // Failures such as a missing key are logged only; the caller still receives the last
            // message that was set.
            LOGGER.error(e.getMessage(), e);
        }
        return msg;
    }

    public static URL buildUrl(HttpServletRequest request, String path) {
        URL url = null;
        try {
            URI uri = new URI(request.getScheme(), null, request.getServerName(), request.getServerPort(), path,  null, null);
            url = uri.toURL();

        } catch (URISyntaxException | MalformedURLException ex) {
            LOGGER.error(ex.getMessage(), ex);
        }
        return url;
    }

    /**
     * The on-premise profile uses a system property when it is non-empty. Other profiles use
     * baseUrlCloud when it is non-empty. Otherwise the base is taken from the request through
     * UrlUtils.extractBaseUrl.
     */
    public static String getBaseUrl(HttpServletRequest request, ProfileInfo profileInfo, String baseUrlCloud) throws URISyntaxException {
        String baseUrlOnPrem = System.getProperty("calvitra.saml.defaultEntityBaseURL");

        String baseUrl;
        if (profileInfo.isOnPremiseProfile() && baseUrlOnPrem != null && !baseUrlOnPrem.isEmpty()) {
            baseUrl = baseUrlOnPrem;
        } else if ( !profileInfo.isOnPremiseProfile() && baseUrlCloud != null && !baseUrlCloud.isEmpty()) {
            baseUrl = baseUrlCloud;
        } else {
            baseUrl = UrlUtils.extractBaseUrl(request);
        }

        if(baseUrl.endsWith("/") || baseUrl.endsWith("\\")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }

        return baseUrl;
    }

    /**
     * Create a HTTP client builder using credentials provided as JVM parameters.
     * Set the proxy information based on JVM system properties.
     */
    public static HttpClientBuilder createHttpClientBuilder(RequestConfig requestConfig) {

        // useSystemProperties together with a route planner over the default ProxySelector makes
        // requests follow the JVM proxy settings.
        HttpClientBuilder httpClientBuilder = HttpClients
                .custom()
                .useSystemProperties()
                .setRoutePlanner(new SystemDefaultRoutePlanner(ProxySelector.getDefault()))
                .setDefaultRequestConfig(requestConfig);


        String proxyUser = System.getProperty("http.proxyUser");
        String proxyPass = System.getProperty("http.proxyPassword");

        // Proxy credentials are set up only when both the user and password properties exist.
        if (proxyUser != null && proxyPass != null) {
            BasicCredentialsProvider creds = new BasicCredentialsProvider();
            String proxyHost = System.getProperty("http.proxyHost");
            String proxyPort = System.getProperty("http.proxyPort");
            // HTTP properties take priority, and the HTTPS ones are fallbacks checked separately
            // for host and port, so the host and port can come from different schemes.
            if (proxyHost == null) {
                proxyHost = System.getProperty("https.proxyHost");
            }
            if (proxyPort == null) {
                proxyPort = System.getProperty("https.proxyPort");
            }

            // Credentials are attached only when a host and a non-empty port were found; otherwise
            // the builder is returned without them.
            if (proxyHost != null && proxyPort != null && !proxyPort.isEmpty()) {
                // An unparseable port stays -1, which AuthScope treats as matching any port.
                int port = -1;
                try {
                    port = Integer.parseInt(proxyPort);
                } catch (NumberFormatException e) {
                    log.warn("Invalid proxy port: '{}'", proxyPort);
                }

                creds.setCredentials(new AuthScope(proxyHost, port), new UsernamePasswordCredentials(proxyUser, proxyPass));
                // The password is logged only as EMPTY or REDACTED, never its value.
                log.warn("Setting credentials for proxy: Host '{}', Port '{}', User: '{}' (), Password: '{}'", proxyHost, port, proxyUser, proxyPass.isEmpty() ? "EMPTY" : "REDACTED");
                httpClientBuilder.setDefaultCredentialsProvider(creds);
            }
        }

        return httpClientBuilder;
    }
}
