/*
 * Reads and updates an account's AI, RAG and SharePoint settings, and runs connection tests
 * against the services those settings point at. The read methods choose by profile: off the
 * on-premise profile only on/off flags are returned, with config-file defaults filling nulls,
 * while on-premise returns the stored values as they are. Updates enter through
 * updateGenAiSettings, which parses JSON strings from a map into DTOs and copies only non-null
 * fields onto the given AccountSettings. Masked secrets resolve back to the stored key. The ping
 * methods build HTTP or SageMaker requests and run them through clients whose timeouts come from
 * the RAG timeout property. Every outcome maps to a fixed success or failure message.
 */
package com.calvitra.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.domain.AIFramework;
import com.calvitra.domain.Account;
import com.calvitra.domain.AccountSettings;
import com.calvitra.domain.AccountStore;
import com.calvitra.domain.dto.RagSettingsDto;
import com.calvitra.exceptions.DocumentRagApiConnectionException;
import com.calvitra.exceptions.MaskedSecretRebindException;
import com.calvitra.infrastructure.ProfileInfo;
import com.calvitra.llm.AiSettingsDto;
import com.calvitra.llm.BedrockSupport;
import com.calvitra.llm.SharepointSettings;
import com.calvitra.llm.domain.SharepointSettingsDTO;
import com.calvitra.rag.service.DocumentRagCollectionSharingService;
import com.calvitra.security.SecretMask;
import com.calvitra.utils.HttpUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

import software.amazon.awssdk.auth.credentials.ProfileCredentialsProvider;
import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.sagemakerruntime.SageMakerRuntimeClient;
import software.amazon.awssdk.services.sagemakerruntime.model.InvokeEndpointRequest;
import software.amazon.awssdk.services.sagemakerruntime.model.InvokeEndpointResponse;

@Service
public class AiSettingsService {

	private static final Logger log = LoggerFactory.getLogger(AiSettingsService.class);

	/**
	 * Raised through MaskedSecretRebindException when a masked AI key arrives with a framework or
	 * endpoint that differs from the stored ones.
	 */
	public static final String REENTER_AI_KEY_MESSAGE = "The AI framework or endpoint has changed. Please re-enter the API key.";

	private static final Logger LOGGER = LoggerFactory.getLogger(AiSettingsService.class);
    /**
     * Named logger used only by the SageMaker connection test.
     */
    private static final Logger LLM_LOGGER = LoggerFactory.getLogger("com.calvitra.llm.LLMLogger");
	protected static final String AI_SETTINGS_KEY = "aiSettings";
	protected static final String RAG_SETTINGS_KEY = "ragSettings";
	protected static final String CALLBACK_ENDPOINT = "/docrepo/callback";
	protected static final String JSON_CONTENT_TYPE = "application/json";
	protected static final String ERROR = "error";
	protected static final String RAG_PING_ENDPOINT = "/actuator/health";
	protected static final String CONNECTION_REFUSED_ERROR_MESSAGE = "Connection refused";
	protected static final String X_API_KEY = "x-api-key";
	public static final String TEST_CONNECTION_SUCCESS = "Success - The connection was successful.";
	public static final String TEST_CONNECTION_FAILED_AI = "Failed - We were unable to connect using the provided AI settings.";
	protected static final String TEST_CONNECTION_FAILED_RAG = "Failed - We were unable to connect using the provided RAG settings.";
	/**
	 * Non-streaming chat body with one system and one user message; testSagemakerSettings sends it
	 * as UTF-8 bytes.
	 */
	protected static final String SAGEMAKER_PING_MESSAGE = """
			{
			  "stream": false,
			  "messages": [
			    {"role": "system", "content": "You are a helpful assistant." },
			    {"role": "user", "content": "Alright!"}
			  ]
			}
			""";
    private final ProfileInfo profileInfo;
    private final AccountStore accountStore;
    private final ObjectMapper objectMapper;
    private final DocumentRagCollectionSharingService documentRagCollectionSharingService;

    /**
     * This default and the other config flags below are used only off the on-premise profile, and
     * only when the account's own flag is null.
     */
    @Value("${calvitra.llm.enabled}")
    private boolean aiEnabledFromConfig;

    @Value("${calvitra.llm.streaming}")
    private boolean streamingEnabledFromConfig;

    @Value("${calvitra.rag.enabled}")
    private boolean ragEnabledFromConfig;

    @Value("${calvitra.rag.localFileShareEnabled}")
    private boolean localFileShareEnabledFromConfig;

    @Value("${calvitra.activation_url}")
    private String baseUrlCloud;

    /**
     * Sent as the x-api-key header on every RAG health ping; it comes from config, not from
     * account settings.
     */
    @Value("${calvitra.rag.api-key}")
    private String ragApiKey;

    /**
     * Converted to milliseconds and used for both connect and socket timeouts, so 30 becomes 30000
     * ms for each.
     */
    @Value("${calvitra.rag.timeout-in-seconds}")
    private Long timeoutInSeconds;

    public AiSettingsDto getAiSettings(Account account) {
        AccountSettings accountSettings = account.getAccountSettings();

        // Off-premise the account never sees framework, endpoint, model or key; only the two flags
        // are built, each taking the config value when the stored flag is null.
        if (!profileInfo.isOnPremiseProfile()) {
            Boolean aiEnabledFromSettings = accountSettings.getAiEnabled();
            Boolean streamingEnabledFromSettings = accountSettings.getStreamingEnabled();
            return AiSettingsDto.builder()
                    .aiEnabled(aiEnabledFromSettings == null ? aiEnabledFromConfig
                            : aiEnabledFromSettings)
                    .streamingEnabled(streamingEnabledFromSettings == null ? streamingEnabledFromConfig
                            : streamingEnabledFromSettings)
                    .build();
        }

        // On-premise the stored values go out unchanged, including null flags and the stored AI
        // key, with no config fallback.
        return AiSettingsDto.builder()
                .aiEnabled(accountSettings.getAiEnabled())
                .aiFramework(accountSettings.getAiFramework())
                .aiEndpoint(accountSettings.getAiEndpoint())
                .aiModel(accountSettings.getAiModel())
                .aiKey(accountSettings.getAiKey())
                .streamingEnabled(accountSettings.getStreamingEnabled())
                .build();
    }

    /**
     * Both stored flags are read up front because the off-premise branch needs them for its null
     * fallback.
     */
    public RagSettingsDto getRagSettings(Account account) {
        AccountSettings accountSettings = account.getAccountSettings();
        Boolean ragEnabledFromSettings = accountSettings.getRagEnabled();
        Boolean localFileShareEnabledFromSettings = accountSettings.getLocalFileShareEnabled();

        if (!profileInfo.isOnPremiseProfile()) {
            return RagSettingsDto.builder()
                    .ragEnabled(ragEnabledFromSettings == null ? ragEnabledFromConfig
                            : ragEnabledFromSettings)
                    .localFileShareEnabled(localFileShareEnabledFromSettings == null ? localFileShareEnabledFromConfig
                            : localFileShareEnabledFromSettings)
                    .build();
        }

        // On-premise adds the endpoint and chunk limit and, like the AI settings, skips the config
        // defaults.
        return RagSettingsDto.builder()
                .ragEnabled(accountSettings.getRagEnabled())
                .localFileShareEnabled(accountSettings.getLocalFileShareEnabled())
                .ragEndpoint(accountSettings.getRagEndpoint())
                .maxAmountChunksRAG(accountSettings.getMaxAmountChunksRAG())
                .build();
    }

    public SharepointSettings getSharepointSettings(Account account) {
        SharepointSettings sharepointSettings = account.getSharepointSettings();

        // Full credentials, including the client secret, are copied out only when settings exist
        // and are enabled.
        if (sharepointSettings != null
                && account.getSharepointSettings().getSharepointEnabled()) {
            return SharepointSettings.builder()
                    .sharepointEnabled(true)
                    .tenantId(sharepointSettings.getTenantId())
                    .clientId(sharepointSettings.getClientId())
                    .clientSecret(sharepointSettings.getClientSecret())
                    .siteUrl(sharepointSettings.getSiteUrl())
                    .redirectUrl(sharepointSettings.getRedirectUrl())
                    .build();
        }

        // Disabled or absent settings yield a fresh object with only the flag set, so stored
        // tenant, client and site values are not returned.
        return SharepointSettings.builder()
                .sharepointEnabled(false)
                .build();
    }

    public ResponseEntity<String> pingAiEndpoint(AiSettingsDto aiSettingsDto) {
        HttpPost httpPost;
        try {
            // Building the request can fail before any network call. Those failures return a 500
            // with the exception message appended to the AI failure text.
            httpPost = prepareHttpPost(
                    aiSettingsDto.getAiEndpoint(),
                    aiSettingsDto.getAiModel(),
                    aiSettingsDto.getAiFramework(),
                    aiSettingsDto.getAiKey());
        } catch (SdkException | IllegalStateException e) {
            LOGGER.error("AI test connection failed: ", e);
            return ResponseEntity.internalServerError().body(TEST_CONNECTION_FAILED_AI + ' ' + e.getMessage());
        }
        try (var client = createHttpClient()) {
            var httpResponseJson = executeHttpPost(client, httpPost);
            // executeHttpPost turns non-200 replies and AWS-style errors into a JSON object with
            // an "error" key. That message becomes the 500 body here.
            if (httpResponseJson.has(ERROR)) {
                String errorMessage = httpResponseJson.getString(ERROR);
                LOGGER.error(errorMessage);
                return ResponseEntity.internalServerError().body(errorMessage);
            }
            return ResponseEntity.ok(TEST_CONNECTION_SUCCESS);
        } catch (IOException e) {
            LOGGER.error("AI test connection failed", e);
            return ResponseEntity.internalServerError().body(TEST_CONNECTION_FAILED_AI);
        }
    }

    public ResponseEntity<String> pingRagEndpoint(String ragEndpoint) throws DocumentRagApiConnectionException {
        String pingUrl = ragEndpoint + RAG_PING_ENDPOINT;
        var httpGet = createHttpGet(pingUrl);
        httpGet.setHeader(X_API_KEY, ragApiKey);
        try (var client = createHttpClient()) {
            // The body is wrapped in a 200 response whatever status the RAG service returned, so
            // extractStatusFromResponse judges health by the body's status field.
            return client.execute(httpGet, response -> {
                String jsonString = EntityUtils.toString(response.getEntity());
                return ResponseEntity.ok().body(jsonString);
            });
        } catch (IOException e) {
        	// The message substring separates a refused connection (service not listening) from
        	// other I/O errors, giving callers a distinct exception message.
        	if(e.getMessage().contains(CONNECTION_REFUSED_ERROR_MESSAGE)) {
        		throw new DocumentRagApiConnectionException(CONNECTION_REFUSED_ERROR_MESSAGE, e);
        	} else {
        		throw new DocumentRagApiConnectionException("Error while pinging RAG endpoint", e);
        	}
        }
    }

    /**
     * Success needs a 2xx status, a body that parses as JSON, and a top-level "status" of exactly
     * "UP". For example, {"status":"DOWN"} or {} gives a 500 with the RAG failure text.
     */
    public ResponseEntity<String> extractStatusFromResponse(ResponseEntity<String> ragResponse) {
        if (!ragResponse.getStatusCode().is2xxSuccessful()) {
            LOGGER.error("RAG service returned an error: {}", ragResponse.getStatusCode());
            return ResponseEntity.internalServerError().body(TEST_CONNECTION_FAILED_RAG);
        }

        if (ragResponse.hasBody()) {
            var mapper = new ObjectMapper();
            JsonNode rootNode;
            try {
                rootNode = mapper.readTree(ragResponse.getBody());
            } catch (JsonProcessingException e) {
                LOGGER.error("Failed to parse RAG response", e);
                return ResponseEntity.internalServerError().body(TEST_CONNECTION_FAILED_RAG);
            }
            JsonNode statusNode = rootNode.get("status");
            // A missing status field becomes the literal text "null", so it logs clearly and fails
            // the "UP" comparison.
            var statusValue = statusNode != null ? statusNode.asText() : "null";
            if (!"UP".equals(statusValue)) {
                LOGGER.error("RAG service is not UP: {}", statusValue);
                return ResponseEntity.internalServerError().body(TEST_CONNECTION_FAILED_RAG);
            }
        } else {
            LOGGER.error("RAG response is empty or not successful: {}", ragResponse);
            return ResponseEntity.internalServerError().body(TEST_CONNECTION_FAILED_RAG);
        }

        return ResponseEntity.ok(TEST_CONNECTION_SUCCESS);
    }

    public RequestConfig getHttpRequestConfig() {
        // The long seconds value is converted to milliseconds and narrowed to int, as
        // RequestConfig expects.
        var timeout = (int) TimeUnit.MILLISECONDS.convert(timeoutInSeconds, TimeUnit.SECONDS);
        return RequestConfig.custom()
                .setSocketTimeout(timeout)
                .setConnectTimeout(timeout)
                .setCookieSpec(CookieSpecs.STANDARD)
                .build();
    }

    /**
     * Each call builds a new client; callers own it and close it with try-with-resources.
     */
    CloseableHttpClient createHttpClient() {
        return HttpUtils.createHttpClientBuilder(getHttpRequestConfig()).build();
    }

    public HttpGet createHttpGet(String url) {
        return new HttpGet(url);
    }

    /**
     * Returns nothing. The URI constructor rejects malformed syntax and toURL rejects relative
     * URIs or schemes with no URL handler, each by throwing.
     */
    public void validateUrl(String aiEndpoint) throws URISyntaxException, MalformedURLException {
        URI uri = new URI(aiEndpoint);
        uri.toURL();
    }

    public HttpPost prepareHttpPost(String endpoint, String model, AIFramework framework, String key) {
        var jsonRequest = """
                {
                    "model": "%s",
                    "messages": [{"role": "user", "content": "Hello!"}]
                }
                """;
        if (key != null && framework == AIFramework.OLLAMA) {
            endpoint = endpoint + "/api/generate";
            jsonRequest = """
                    {"model":"%s"}""";
        } else if (framework == AIFramework.TGI) {
            endpoint = endpoint + "/v1/chat/completions";
        } else if (framework == AIFramework.BEDROCK) {
            endpoint = BedrockSupport.resolveEndpoint(endpoint, model);
            // Models that BedrockSupport marks as Anthropic get a template that also sets
            // max_tokens to 16.
            if (BedrockSupport.isAnthropicModel(model)) {
                jsonRequest = """
                        {
                            "model": "%s",
                            "max_tokens": 16,
                            "messages": [{"role": "user", "content": "Hello!"}]
                        }
                        """;
            }
        }

        var httpPost = new HttpPost(endpoint);
        // Each template holds one %s, so formatted inserts the model exactly once whichever
        // template was chosen.
        var entity = new StringEntity(jsonRequest.formatted(model), ContentType.APPLICATION_JSON);
        httpPost.setEntity(entity);
        httpPost.setHeader("Accept", ContentType.APPLICATION_JSON.getMimeType());
        httpPost.setHeader("Content-type", ContentType.APPLICATION_JSON.getMimeType());
        // Only AZURE_OPENAI (api-key header) and OPENAI (Bearer token) get a key header here.
        // Other frameworks send none from this block, and an empty key adds no header at all.
        if (StringUtils.isNotEmpty(key)) {
            if (framework.equals(AIFramework.AZURE_OPENAI)) {
                httpPost.setHeader("api-key", key);
            }
            if (framework.equals(AIFramework.OPENAI)) {
                httpPost.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + key);
            }
        }

        // Bedrock authorization runs after the entity and headers are set, so it acts on the
        // finished request.
        if (framework == AIFramework.BEDROCK) {
            BedrockSupport.authorize(httpPost, key, model);
        }

        return httpPost;
    }

    /**
     * Always returns a JSONObject. Non-200 replies and AWS errors come back as {"error": ...}
     * rather than exceptions, so callers check only for that key. For example, HTTP 401 yields
     * {"error":"Error connecting to AI service (HTTP 401)"}.
     */
    public JSONObject executeHttpPost(CloseableHttpClient client, HttpPost httpPost) throws IOException {
        return client.execute(httpPost, apiResponse -> {
            int status = apiResponse.getStatusLine().getStatusCode();
            if (status != HttpStatus.SC_OK) {
                // A non-200 reply may have no entity. Its body is logged only, cut to 2000
                // characters, and never reaches the caller.
                String body = apiResponse.getEntity() == null ? "" : EntityUtils.toString(apiResponse.getEntity());
                LOGGER.error("AI test connection to {} returned HTTP {}: {}",
                        httpPost.getURI(), status, StringUtils.abbreviate(body, 2000));
                return new JSONObject().put(ERROR, "Error connecting to AI service (HTTP " + status + ")");
            }
            String responseString = EntityUtils.toString(apiResponse.getEntity());
            JSONObject json = new JSONObject(responseString);

            // Some AWS replies return 200 but carry an "Output" object with a "__type" field. That
            // type name becomes the error text.
            JSONObject awsOutput = json.optJSONObject("Output");
            if (awsOutput != null && awsOutput.has("__type")) {
                LOGGER.error("AI test connection to {} returned AWS error: {}", httpPost.getURI(), responseString);
                return new JSONObject().put(ERROR, "Error connecting to AI service (" + awsOutput.getString("__type") + ")");
            }

            return json;
        });
    }

    /**
     * The argument is a SageMaker endpoint name, not a URL. Success needs a successful HTTP status
     * and a non-null body buffer. Any exception is logged and swallowed, so every failure path
     * ends in the same 500.
     */
    public ResponseEntity<String> testSagemakerSettings(String endpoint) {
        try (SageMakerRuntimeClient sagemakerClient = getSagemakerClient()) {

            InvokeEndpointRequest request = InvokeEndpointRequest.builder()
                    .endpointName(endpoint)
                    .contentType(JSON_CONTENT_TYPE)
                    .body(SdkBytes.fromUtf8String(SAGEMAKER_PING_MESSAGE))
                    .build();

            InvokeEndpointResponse response = sagemakerClient.invokeEndpoint(request);
            if (response.sdkHttpResponse().isSuccessful()) {
                ByteBuffer buffer = response.body().asByteBuffer();
                if (buffer != null) {
                    return ResponseEntity.ok(TEST_CONNECTION_SUCCESS);
                }
            }
        } catch (Exception exception) {
            LLM_LOGGER.error(exception.getMessage(), exception);
        }
        return ResponseEntity.internalServerError().body(TEST_CONNECTION_FAILED_AI);
    }

    public SageMakerRuntimeClient getSagemakerClient() {
        // Credentials come from the local AWS profile file. A new client is built on each call,
        // and the caller closes it.
        return SageMakerRuntimeClient.builder().credentialsProvider(ProfileCredentialsProvider.create()).build();
    }

    public void setSharepointRedirectSettings(HttpServletRequest request, SharepointSettings sharepointSettingsDto)
            throws URISyntaxException {
        // Mutates the passed object: the redirect is the request's base URL plus
        // "/docrepo/callback".
        sharepointSettingsDto
                .setRedirectUrl(HttpUtils.getBaseUrl(request, profileInfo, baseUrlCloud) + CALLBACK_ENDPOINT);
        // The scope suffix is appended on every call, so calling twice on the same object appends
        // it twice.
        sharepointSettingsDto.setSiteUrl(sharepointSettingsDto.getSiteUrl() + "/.default%20offline_access");
    }

    public void updateGenAiSettings(Map<String, Object> settingsMap, AccountSettings accountSettings, Long accountId)
            throws JsonProcessingException {
        // AI settings are applied before RAG settings. If the RAG part fails to parse, the AI
        // changes have already reached the AccountSettings object. Nothing here saves
        // accountSettings.
        processSettingsIfPresent(settingsMap, AI_SETTINGS_KEY, AiSettingsDto.class,
                aiSettingsDto -> updateAiSettings(accountSettings, aiSettingsDto));
        processSettingsIfPresent(settingsMap, RAG_SETTINGS_KEY, RagSettingsDto.class,
                ragSettingsDto -> updateRagSettings(accountSettings, ragSettingsDto, accountId));
    }

    private <T> void processSettingsIfPresent(Map<String, Object> settingsMap, String key, Class<T> dtoClass,
            Consumer<T> updateMethod) throws JsonProcessingException {
        // A missing key is a no-op. A present key with a null or non-string value throws
        // IllegalArgumentException.
        if (!settingsMap.containsKey(key)) {
            return;
        }

        Object settingsValue = settingsMap.get(key);
        if (settingsValue instanceof String settingsJson) {
            // Malformed JSON throws JsonProcessingException before updateMethod runs, so nothing
            // is applied for that key.
            T dto = objectMapper.readValue(settingsJson, dtoClass);
            updateMethod.accept(dto);
        } else {
            LOGGER.error("Settings value for key '{}' must be a string", key);
            throw new IllegalArgumentException("Settings value for key '" + key + "' must be a string");
        }
    }

    public void updateAiSettings(AccountSettings accountSettings, AiSettingsDto aiSettingsDto) {
        // The enabled flag is applied in every profile; all other AI fields change only
        // on-premise.
        Optional.ofNullable(aiSettingsDto.getAiEnabled())
                .ifPresent(accountSettings::setAiEnabled);

        if (profileInfo.isOnPremiseProfile()) {
            // Only an explicit false clears the settings; a null enabled flag goes down the update
            // path.
            if (isAiDisabled(aiSettingsDto)) {
                clearAiSettings(accountSettings);
            } else {
                updateOnPremiseAiSettings(accountSettings, aiSettingsDto);
            }
        }
    }

    public void updateRagSettings(AccountSettings accountSettings, RagSettingsDto ragSettingsDto, Long accountId) {

        Boolean ragEnabled = ragSettingsDto.getRagEnabled();
        Optional.ofNullable(ragEnabled).ifPresent(accountSettings::setRagEnabled);

        Boolean localFileShareEnabled = ragSettingsDto.getLocalFileShareEnabled();
        // Turning local file sharing off runs the sharing service's cleanup for the account before
        // the flag is stored.
        if (localFileShareEnabled != null) {
            if (!localFileShareEnabled) {
                documentRagCollectionSharingService.updateLocalFileCollectionsAndRemoveShares(accountId);
            }
            accountSettings.setLocalFileShareEnabled(localFileShareEnabled);
        }

        if (profileInfo.isOnPremiseProfile()) {
            Optional.ofNullable(ragSettingsDto.getRagEndpoint())
                    .ifPresent(accountSettings::setRagEndpoint);
            Optional.ofNullable(ragSettingsDto.getMaxAmountChunksRAG())
                    .ifPresent(accountSettings::setMaxAmountChunksRAG);
        }
        // Disabling RAG clears the endpoint after the on-premise block may have set it. A DTO with
        // ragEnabled=false and a new endpoint therefore ends with a null endpoint.
        if (ragEnabled != null && !ragEnabled) {
            removeSharepointSettings(accountId);
            accountSettings.setRagEndpoint(null);
        }
    }

    /**
     * Starts a new settings object when the account has none, merges the non-null DTO fields, then
     * always overwrites the redirect URL with the computed callback. It saves the whole account.
     */
    public void updateSharepointSettings(HttpServletRequest request, Account account, SharepointSettingsDTO settingsDto)
            throws URISyntaxException {
        SharepointSettings settings = account.getSharepointSettings();
        if (settings == null) {
            settings = new SharepointSettings();
        }

        updateFromDto(settings, settingsDto);
        settings.setRedirectUrl(HttpUtils.getBaseUrl(request, profileInfo, baseUrlCloud) + CALLBACK_ENDPOINT);
        account.setSharepointSettings(settings);
        accountStore.save(account);
    }

    private void updateFromDto(SharepointSettings current, SharepointSettingsDTO dto) {
        Optional.ofNullable(dto.getSharepointEnabled()).ifPresent(current::setSharepointEnabled);
        Optional.ofNullable(dto.getTenantId()).ifPresent(current::setTenantId);
        Optional.ofNullable(dto.getClientId()).ifPresent(current::setClientId);
        // A masked client secret keeps the stored value; anything else replaces it.
        Optional.ofNullable(dto.getClientSecret())
                .filter(secret -> !SecretMask.isMask(secret))
                .ifPresent(current::setClientSecret);
        Optional.ofNullable(dto.getSiteUrl()).ifPresent(current::setSiteUrl);
        // When called from updateSharepointSettings, this DTO redirect URL is overwritten right
        // after.
        Optional.ofNullable(dto.getRedirectUrl()).ifPresent(current::setRedirectUrl);
    }

    /**
     * Loads the account again by id and saves it on its own, apart from the AccountSettings being
     * edited. It clears credentials and site, sets the flag false, and leaves the redirect URL. It
     * does nothing when the account or its SharePoint settings are missing.
     */
    private void removeSharepointSettings(Long accountId) {
        Account account = accountStore.findById(accountId).orElse(null);
        if (account != null) {
            SharepointSettings sharepointSettings = account.getSharepointSettings();
            if (!(sharepointSettings == null)) {
                sharepointSettings.setTenantId(null);
                sharepointSettings.setClientId(null);
                sharepointSettings.setClientSecret(null);
                sharepointSettings.setSiteUrl(null);
                sharepointSettings.setSharepointEnabled(false);
                account.setSharepointSettings(sharepointSettings);
                accountStore.save(account);
            }
        }
    }

    private boolean isAiDisabled(AiSettingsDto aiSettingsDto) {
        // A null flag counts as not disabled.
        return aiSettingsDto.getAiEnabled() != null && !aiSettingsDto.getAiEnabled();
    }

    private void clearAiSettings(AccountSettings accountSettings) {
        accountSettings.setAiFramework(null);
        accountSettings.setAiEndpoint(null);
        accountSettings.setAiModel(null);
        accountSettings.setAiKey(null);
        // Streaming is set to false, not null, so it stays a definite value after clearing.
        accountSettings.setStreamingEnabled(false);
    }

    private void updateOnPremiseAiSettings(AccountSettings accountSettings, AiSettingsDto aiSettingsDto) {
        // The key is resolved first, while the stored framework and endpoint still hold their old
        // values. If they were copied first, resolveAiKey would compare the DTO with itself and a
        // masked key would always pass. The lambda reads the key again from the DTO rather than
        // using its argument.
        Optional.ofNullable(aiSettingsDto.getAiKey())
                .map(key -> resolveAiKey(accountSettings, aiSettingsDto))
                .ifPresent(accountSettings::setAiKey);
        Optional.ofNullable(aiSettingsDto.getAiFramework())
                .ifPresent(accountSettings::setAiFramework);
        Optional.ofNullable(aiSettingsDto.getAiEndpoint())
                .ifPresent(accountSettings::setAiEndpoint);
        Optional.ofNullable(aiSettingsDto.getAiModel())
                .ifPresent(accountSettings::setAiModel);
        Optional.ofNullable(aiSettingsDto.getStreamingEnabled())
                .ifPresent(accountSettings::setStreamingEnabled);
    }

    /**
     * Resolves which value should be persisted as the AI API key.
     * <p>
     * Returns the submitted value as-is unless it is a mask (see {@link SecretMask#isMask}). In
     * that case the stored key is reused, but only when the submitted framework and endpoint
     * still match the stored ones.
     *
     * @throws MaskedSecretRebindException if a mask is submitted while the framework or endpoint
     *                                     has changed from what is stored
     */
    public String resolveAiKey(AccountSettings stored, AiSettingsDto submitted) {
        String key = submitted.getAiKey();
        if (!SecretMask.isMask(key)) {
            return key;
        }
        if (!targetsStoredAiEndpoint(stored, submitted)) {
            throw new MaskedSecretRebindException(REENTER_AI_KEY_MESSAGE);
        }
        return stored.getAiKey();
    }

    private static boolean targetsStoredAiEndpoint(AccountSettings stored, AiSettingsDto submitted) {
        AIFramework framework = Optional.ofNullable(submitted.getAiFramework()).orElse(stored.getAiFramework());
        String endpoint = Optional.ofNullable(submitted.getAiEndpoint()).orElse(stored.getAiEndpoint());
        return framework == stored.getAiFramework()
                && StringUtils.isNotBlank(stored.getAiEndpoint())
                && StringUtils.trim(stored.getAiEndpoint()).equals(StringUtils.trimToEmpty(endpoint));
    }

    public AiSettingsService(final ProfileInfo profileInfo, final AccountStore accountStore,
                             final ObjectMapper objectMapper,
                             final DocumentRagCollectionSharingService documentRagCollectionSharingService) {
        this.profileInfo = profileInfo;
        this.accountStore = accountStore;
        this.objectMapper = objectMapper;
        this.documentRagCollectionSharingService = documentRagCollectionSharingService;
    }
}
