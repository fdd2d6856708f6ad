package com.calvitra.service;

import com.calvitra.domain.AIFramework;
import com.calvitra.domain.Account;
import com.calvitra.exceptions.DocumentRagApiConnectionException;
import com.calvitra.exceptions.DocumentRagApiServiceException;
import com.calvitra.llm.AiSettingsDto;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

import software.amazon.awssdk.auth.credentials.ProfileCredentialsProvider;
import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.services.sagemakerruntime.SageMakerRuntimeClient;
import software.amazon.awssdk.services.sagemakerruntime.model.InvokeEndpointRequest;
import software.amazon.awssdk.services.sagemakerruntime.model.InvokeEndpointResponse;

/**
 * This class contains methods related to the pinging of AI and RAG endpoints and service configuration.
 */
@Service
public class SystemAdminService {

    public static final String ERROR = "error";
    public static final String RAG_PING_ENDPOINT = "/actuator/health";
    public static final String SAGEMAKER_PING_MESSAGE = """
            {
              "stream": false,
              "messages": [
                {"role": "system", "content": "You are a helpful assistant." },
                {"role": "user", "content": "Alright!"}
              ]
            }
            """;
    public static final String JSON_CONTENT_TYPE = "application/json";
    static final String CONNECTION_REFUSED_ERROR_MESSAGE = "Connection refused";
    private static final String X_API_KEY = "x-api-key";
    private static final Logger LLM_LOGGER = LoggerFactory.getLogger("com.calvitra.llm.LLMLogger");
    private final String ragApiKey;
    private final int timeoutInSeconds;

    @Autowired
    public SystemAdminService(@Value("${calvitra.rag.api-key}") String ragApiKey,
                              @Value("${calvitra.rag.timeout-in-seconds}") int timeoutInSeconds) {
        this.ragApiKey = ragApiKey;
        this.timeoutInSeconds = timeoutInSeconds;
    }

    public void validateUrl(String aiEndpoint) throws URISyntaxException, MalformedURLException {
        URI uri = new URI(aiEndpoint);
        uri.toURL();
    }

    /**
     * Prepares an HTTP POST request with the specified endpoint and API key.
     *
     * @param endpoint    The endpoint for the POST request.
     * @param framework   The AI framework being used.
     * @param apiKey      The API key to be used for authentication.
     * @return The prepared HttpPost request.
     */
    public HttpPost prepareHttpPost(String endpoint, String model, AIFramework framework, String apiKey) {
        String jsonRequest = """
                {
                    "model": "%s",
                    "messages": [{"role": "user", "content": "Hello!"}]
                }
                """;

        if (StringUtils.isEmpty(apiKey) && framework == AIFramework.OLLAMA) {
            endpoint = endpoint + "/api/generate";
            jsonRequest = """
                    {"model":"%s"}""";
        } else if (framework == AIFramework.TGI) {
            endpoint = endpoint + "/v1/chat/completions";
        }

        HttpPost httpPost = new HttpPost(endpoint);
        StringEntity entity = new StringEntity(jsonRequest.formatted(model), ContentType.APPLICATION_JSON);
        httpPost.setEntity(entity);
        httpPost.setHeader("Accept", "application/json");
        httpPost.setHeader("Content-type", "application/json");

        if (StringUtils.isNotEmpty(apiKey)) {
            if (framework.equals(AIFramework.AZURE_OPENAI)) {
                httpPost.setHeader("api-key", apiKey);
            }
            if (framework.equals(AIFramework.OPENAI)) {
                httpPost.setHeader("Authorization", "Bearer " + apiKey);
            }
        }

        return httpPost;

    }

    /**
     * Executes the HTTP POST request using the provided CloseableHttpClient and returns the response as a JSONObject.
     *
     * @param client   The CloseableHttpClient to be used for executing the HTTP POST request.
     * @param httpPost The HTTP POST request to be executed.
     * @return The response as a JSONObject.
     * @throws IOException If an I/O error occurs.
     */
    public JSONObject executeHttpPost(CloseableHttpClient client, HttpPost httpPost) throws IOException {
        return client.execute(httpPost, apiResponse -> {
            if (apiResponse.getStatusLine().getStatusCode() != 200) {
                return new JSONObject().put(ERROR, "Error connecting to AI service");
            } else {
                String responseString = EntityUtils.toString(apiResponse.getEntity());
                return new JSONObject(responseString);
            }
        });
    }


    /**
     * Pings the AI endpoint with the provided AI settings.
     *
     * @param aiSettings The AI settings for the endpoint.
     * @return The ResponseEntity containing the result of the ping.
     * @throws IOException If an I/O error occurs.
     */
    public ResponseEntity<String> pingAiEndpoint(AiSettingsDto aiSettings) throws IOException {
        HttpPost httpPost = prepareHttpPost(aiSettings.getAiEndpoint(), aiSettings.getAiModel(),
                aiSettings.getAiFramework(), aiSettings.getAiKey());
        try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
            JSONObject httpResponseJson = executeHttpPost(client, httpPost);
            if (httpResponseJson.has(ERROR)) {
                return ResponseEntity.badRequest().body(httpResponseJson.getString(ERROR));
            }
        }
        return ResponseEntity.ok("Success - The connection was successful.");
    }

    /**
     * Pings the RAG service endpoint.
     *
     * @param ragEndpointUrl The URL of the RAG service endpoint to be pinged.
     * @return The response entity containing the response from the RAG service.
     * @throws DocumentRagApiConnectionException If there is a connection refused error while pinging the endpoint.
     * @throws DocumentRagApiServiceException    If there is an error while pinging the endpoint.
     */
    public ResponseEntity<String> pingRagEndpoint(String ragEndpointUrl) {
        var url = ragEndpointUrl + RAG_PING_ENDPOINT;
        var httpGet = createHttpGet(url);
        httpGet.setHeader(X_API_KEY, ragApiKey);

        try (var client = createHttpClient()) {
            return client.execute(httpGet, response -> {
                var jsonString = EntityUtils.toString(response.getEntity());
                return ResponseEntity.status(response.getStatusLine().getStatusCode())
                        .body(jsonString);
            });
        } catch (IOException e) {
            if (e.getMessage()
                    .contains(CONNECTION_REFUSED_ERROR_MESSAGE)) {
                throw new DocumentRagApiConnectionException(CONNECTION_REFUSED_ERROR_MESSAGE, e);
            } else {
                throw new DocumentRagApiServiceException("Error while pinging RAG endpoint", e);
            }
        }
    }


    public void configureAccountWithAISettings(Account account, AiSettingsDto aiSettings) {
        account.getAccountSettings()
                .setAiEnabled(aiSettings.getAiEnabled());
        account.getAccountSettings()
                .setAiFramework(aiSettings.getAiFramework());
        account.getAccountSettings()
                .setAiEndpoint(aiSettings.getAiEndpoint());
        account.getAccountSettings()
                .setAiModel(aiSettings.getAiModel());
        account.getAccountSettings()
                .setAiKey(aiSettings.getAiKey());
        account.getAccountSettings()
                .setAiUseSageMaker(aiSettings.getAiUseSageMaker());
        account.getAccountSettings()
                .setStreamingEnabled(aiSettings.getStreamingEnabled());
        account.getAccountSettings()
                .setRagEnabled(aiSettings.getRagEnabled());
        account.getAccountSettings()
                .setRagEndpoint(aiSettings.getRagEndpoint());
        account.getAccountSettings()
                .setMaxAmountChunksRAG(aiSettings.getMaxAmountChunksRAG());
    }

    public void configureAccountWithRagSettings(Account account, boolean ragEnabled, String ragEndpoint) {
        account.getAccountSettings()
                .setRagEnabled(ragEnabled);
        account.getAccountSettings()
                .setRagEndpoint(ragEndpoint);
    }

    public SageMakerRuntimeClient getSagemakerClient() {
        return SageMakerRuntimeClient.builder()
                .credentialsProvider(ProfileCredentialsProvider.create())
                .build();
    }

    public boolean testSagemakerSettings(String apiEndpoint) {
        boolean ret = false;
        try (SageMakerRuntimeClient sagemakerClient = getSagemakerClient()) {

            InvokeEndpointRequest request = InvokeEndpointRequest.builder()
                    .endpointName(apiEndpoint)
                    .contentType(JSON_CONTENT_TYPE)
                    .body(SdkBytes.fromUtf8String(SAGEMAKER_PING_MESSAGE))
                    .build();

            InvokeEndpointResponse response = sagemakerClient.invokeEndpoint(request);
            if (response.sdkHttpResponse()
                    .isSuccessful()) {
                ByteBuffer buffer = response.body()
                        .asByteBuffer();
                if (buffer != null) {
                    ret = true;
                }
            }

        } catch (Exception exception) {
            LLM_LOGGER.error(exception.getMessage(), exception);
        }
        return ret;
    }

    public RequestConfig getHttpRequestConfig() {
        // Timeout in milliseconds, used for both connecting and socket reads.
        int timeout = (int) TimeUnit.MILLISECONDS.convert(timeoutInSeconds, TimeUnit.SECONDS);
        return RequestConfig.custom()
                .setSocketTimeout(timeout)
                .setConnectTimeout(timeout)
                .setCookieSpec(CookieSpecs.STANDARD)
                .build();
    }


    // Package-private factory for the HTTP client
    CloseableHttpClient createHttpClient() {
        return HttpClients.custom()
                .setDefaultRequestConfig(getHttpRequestConfig())
                .build();
    }

    public HttpGet createHttpGet(String url) {
        return new HttpGet(url);
    }

    public SystemAdminService() {
        ragApiKey = null;
        timeoutInSeconds = 0;
    }
}
