/*
 * HTTP client for URL analysis on the Readability API. submitURL posts a JSON body holding a title
 * and a one-item webUrls list, and returns the raw reply on 200. checkUrlResponse polls the scan
 * id until it stops answering 503 and, if the final answer is 200, fetches the per-URL results.
 * Every request carries the apiKey and Accept headers from ReadabilityApiConfig and uses a freshly
 * built HttpClient that is closed afterwards.
 */
package com.calvitra.service.vtapi;

import com.calvitra.exceptions.ApiGetException;
import com.calvitra.exceptions.ApiSubmitException;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReadabilityAPI {

    private static final String APPLICATION_JSON = "application/json";
    private static final String ACCEPT = "Accept";
    private static final String API_KEY = "apiKey";

    private final ReadabilityApiConfig apiProperties;
    private static final Logger LOGGER = LoggerFactory.getLogger(ReadabilityAPI.class);


    @Autowired
    public ReadabilityAPI(ReadabilityApiConfig apiProperties) {
        this.apiProperties = apiProperties;
    }

    /**
     *
     * @param scanId the API's id of the submitted URL analysis
     * @param urlId the API's id of the analysed URL within that scan
     * @return analyses response, or an empty string on an I/O error
     * @throws ApiGetException if the API does not return the scan successfully
     */
    public String checkUrlResponse(String scanId, String urlId) throws ApiGetException {

        HttpGet httpGet = new HttpGet( apiProperties.getUrl_endpoint() + "/" + scanId);
        CloseableHttpClient client = HttpClientBuilder.create().build();
        String result = "";
        try {
            // Starting at 503 makes the loop send at least one request.
            int statusCode = 503;
            // Polls every five seconds while the API answers 503. The loop ends on another status,
            // an I/O error or an interrupt of the polling thread.
            while (statusCode == 503){
                // setting two necessary headers for obtaining results
                httpGet.setHeader(ACCEPT, APPLICATION_JSON);
                httpGet.setHeader(API_KEY, apiProperties.getApi_key());
                HttpResponse response= client.execute(httpGet);
                statusCode = response.getStatusLine().getStatusCode();
                // The client and request are closed after each response, so new ones are built for
                // the next pass.
                client.close();
                httpGet.releaseConnection();
                httpGet =new HttpGet( apiProperties.getUrl_endpoint() + "/" + scanId);
                client = HttpClientBuilder.create().build();
                if (statusCode == 503){
                    sleep();//to maintain the thread sleeping if the API returns a 503 response
                    if (Thread.currentThread().isInterrupted()) {
                        throw new ApiGetException("Interrupted while waiting for scan results from API");
                    }
                }
            }
            // Any final status other than 200, such as 404 or 500, raises ApiGetException. It is
            // not caught below, so it reaches the caller after the finally block closes the
            // client.
            if (statusCode != HttpStatus.SC_OK) {
                throw new ApiGetException("Problem retrieving scan results from API. Api returned a " + statusCode  );
            }
            //set the URI of the request to obtain the analyses results
            httpGet = new HttpGet( apiProperties.getUrl_endpoint() + "/" + scanId + "/webUrls/" + urlId);
            // setting two necessary headers for obtaining results
            httpGet.setHeader(ACCEPT, APPLICATION_JSON);
            httpGet.setHeader(API_KEY, apiProperties.getApi_key());
            // The second request reuses the client built in the last loop pass, targets
            // <endpoint>/<scanId>/webUrls/<urlId> and returns the body without checking the
            // status.
            HttpResponse response= client.execute(httpGet);
            InputStream in = response.getEntity().getContent();
            String encoding = "UTF-8";
            // The body is decoded as UTF-8 whatever charset the response declares.
            result = IOUtils.toString(in, encoding);
            return result;
        } catch (IOException e) {
            // I/O errors are only logged, so the caller receives the empty result string.
            LOGGER.error("Error on checking URL response", e);
        } finally {
            // Runs on every path and releases the current request and client, whichever pass built
            // them.
            httpGet.releaseConnection();
            try {
                client.close();
            } catch (IOException e) {
                LOGGER.error("Error on closing http connection", e);
            }
        }
        return result;
    }

    /**
     * On interrupt it restores the interrupt flag and returns early; the polling loop then stops.
     */
    private void sleep(){
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            LOGGER.error("Thread was interrupted", e);
            Thread.currentThread().interrupt();
        }
    }

    /**
     *
     * @param url the url of the webpage to be analysed
     * @param title title of the webpage to be analysed
     * @return initial response of a submission if successful
     * @throws ApiSubmitException if the API does not answer the submission with a 200 response
     * @throws IOException if the request fails
     */
    public String submitURL(String url, String title) throws ApiSubmitException, IOException {

        HttpPost httpPost = new HttpPost( apiProperties.getUrl_endpoint());
        CloseableHttpClient client = HttpClientBuilder.create().build();
        String result = "";
        try {
            // add the necessary headers for submitting this request
            httpPost.addHeader(API_KEY, apiProperties.getApi_key());
            httpPost.addHeader(ACCEPT, APPLICATION_JSON);
            httpPost.addHeader("Content-Type", APPLICATION_JSON);

            // create the json structure that is needed for analysing a webpage by URL

            JSONObject params = new JSONObject();
            // Resulting body: {"title": title, "webUrls": [{"url": url}]}.
            JSONArray urls = new JSONArray();
            JSONObject theurl = new JSONObject();
            theurl.put("url", url);
            urls.put(theurl);
            params.put("title", title);
            params.put("webUrls", urls);

            // setting up the entity within the http post request, containing the above json structure
            httpPost.setEntity(new StringEntity(params.toString(), ContentType.APPLICATION_JSON));
            HttpResponse response= client.execute(httpPost);
            LOGGER.info("Response Code: {}", response.getStatusLine().getStatusCode());
            // Only 200 counts as success. Any other code, such as 201 or 400, becomes
            // ApiSubmitException after the status is logged.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                InputStream in = response.getEntity().getContent();
                String encoding = "UTF-8";
                result = IOUtils.toString(in, encoding);
            } else {
                throw new ApiSubmitException("Error submitting request to API, response Code: " + response.getStatusLine().getStatusCode());
            }
        } catch (IOException e) {
            // I/O failures reach the caller. The finally block still releases the request and
            // closes the client, and a failure while closing also surfaces as IOException.
            throw e;
        } finally {
            httpPost.releaseConnection();
            client.close();
        }
        return result;
    }

}
