/*
 * REST endpoints under /genai let the session user read, test and save the AI model, RAG and
 * SharePoint settings of their account. Each handler resolves the account through the
 * authentication service's session user and hands the real work to AiSettingsService or
 * DocRepoService. Test endpoints validate URLs and ping the endpoints, mapping failures to fixed
 * error bodies. The SharePoint test flow shares state through HTTP session attributes across the
 * test, check and success calls. Saving AI settings changes the account's settings object and then
 * persists the whole account, but only when the service call did not throw.
 */
package com.calvitra.web;

import com.calvitra.domain.AIFramework;
import com.calvitra.domain.Account;
import com.calvitra.domain.AccountSettings;
import com.calvitra.domain.AccountStore;
import com.calvitra.domain.AiSettingsResponse;
import com.calvitra.domain.AuthorizationResponse;
import com.calvitra.domain.dto.RagSettingsDto;
import com.calvitra.exceptions.DocumentRagApiConnectionException;
import com.calvitra.exceptions.MaskedSecretRebindException;
import com.calvitra.llm.AiSettingsDto;
import com.calvitra.llm.BedrockSupport;
import com.calvitra.llm.SharepointSettings;
import com.calvitra.llm.domain.SharepointSettingsDTO;
import com.calvitra.security.SecretMask;
import com.calvitra.service.AiSettingsService;
import com.calvitra.service.AuthenticationService;
import com.calvitra.service.DocRepoService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/genai")
public class AiSettingsController {
    private static final Logger log = LoggerFactory.getLogger(AiSettingsController.class);
    /**
     * All error logging in this class goes through this logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(AiSettingsController.class);
    /**
     * Fixed response bodies, so most failure paths send one of these strings instead of exception
     * text; the masked-secret rebind cases return the exception message instead.
     */
    protected static final String TEST_CONNECTION_FAILED_INVALID_AI_URL = "Failed - The provided AI endpoint is not a valid URL";
    protected static final String TEST_CONNECTION_FAILED_INVALID_RAG_URL = "Failed - The provided RAG endpoint is not a valid URL";
    protected static final String TEST_CONNECTION_FAILED_RAG = "Failed - We were unable to connect using the provided RAG settings.";
    protected static final String SYSTEM_SETTINGS_MESSAGE = "We have successfully updated your system settings.";
    protected static final String ERROR_MESSAGE = "An error occurred, your settings were not updated.";

    private final AiSettingsService aiSettingsService;
    private final AuthenticationService authService;
    private final DocRepoService docRepoService;
    private final AccountStore accountStore;

    /**
     * Read-only: loads the AI, RAG and SharePoint settings for the session account and builds the
     * response through AiSettingsResponse.masked.
     */
    @GetMapping
    public ResponseEntity<AiSettingsResponse> getGenAiSettings() {
        final Account account = authService.getSessionUser().getAccount();
        final AiSettingsDto aiSettings = aiSettingsService.getAiSettings(account);
        final RagSettingsDto ragSettings = aiSettingsService.getRagSettings(account);
        final SharepointSettings sharepointSettings = aiSettingsService.getSharepointSettings(account);
        final AiSettingsResponse response = AiSettingsResponse.masked(aiSettings, ragSettings, sharepointSettings);

        return ResponseEntity.ok(response);
    }

    @PostMapping("/ai/test")
    public ResponseEntity<String> testAiSettings(@RequestBody final AiSettingsDto aiSettingsDto) {
        final String aiEndpoint = aiSettingsDto.getAiEndpoint();

        // SageMaker returns early, so it skips both the masked-key substitution and URL validation
        // below; its result comes straight from testSagemakerSettings.
        if (aiSettingsDto.getAiFramework() == AIFramework.SAGEMAKER) {
            return aiSettingsService.testSagemakerSettings(aiEndpoint);
        }

        try {
            // A masked key is replaced with the stored one before testing
            if (SecretMask.isMask(aiSettingsDto.getAiKey())) {
                // The stored settings are read from the session account, and resolveAiKey may
                // throw MaskedSecretRebindException, which becomes a 400 below.
                final AccountSettings storedSettings = authService.getSessionUser().getAccount().getAccountSettings();
                aiSettingsDto.setAiKey(aiSettingsService.resolveAiKey(storedSettings, aiSettingsDto));
            }

            // For Bedrock, the URL checked is derived from the endpoint and the model through
            // BedrockSupport.resolveEndpoint; every other framework checks the raw endpoint as
            // sent.
            final String urlToValidate = aiSettingsDto.getAiFramework() == AIFramework.BEDROCK
                    ? BedrockSupport.resolveEndpoint(aiEndpoint, aiSettingsDto.getAiModel())
                    : aiEndpoint;

            // The ping runs only if validation passes, because validateUrl signals a bad URL by
            // throwing.
            aiSettingsService.validateUrl(urlToValidate);
            return aiSettingsService.pingAiEndpoint(aiSettingsDto);
        } catch (final MaskedSecretRebindException e) {
            return ResponseEntity.badRequest().body(e.getMessage());
        } catch (final MalformedURLException | URISyntaxException | IllegalArgumentException | IllegalStateException e) {
            LOGGER.error("Failed to validate AI endpoint: {}", aiEndpoint, e);
            return ResponseEntity.internalServerError().body(TEST_CONNECTION_FAILED_INVALID_AI_URL);
        }
    }

    /**
     * Unlike the AI test, there is no masked-secret handling here; the endpoint is validated,
     * pinged, and the ping response is reduced to a status.
     */
    @PostMapping("/rag/test")
    public ResponseEntity<String> testRagSettings(@RequestBody final RagSettingsDto ragSettingsDto) {
        final String ragEndpoint = ragSettingsDto.getRagEndpoint();
        try {
            aiSettingsService.validateUrl(ragEndpoint);
            final ResponseEntity<String> ragResponse = aiSettingsService.pingRagEndpoint(ragEndpoint);
            // The raw ping response is not returned as it is; extractStatusFromResponse decides
            // what the client receives.
            return aiSettingsService.extractStatusFromResponse(ragResponse);
        } catch (final MalformedURLException | URISyntaxException | IllegalArgumentException e) {
            LOGGER.error("Failed to validate RAG endpoint: {}", ragEndpoint, e);
            return ResponseEntity.internalServerError().body(TEST_CONNECTION_FAILED_INVALID_RAG_URL);
        } catch (final DocumentRagApiConnectionException e) {
            LOGGER.error("Failed to validate RAG endpoint: {}", ragEndpoint, e);
            return ResponseEntity.internalServerError().body(TEST_CONNECTION_FAILED_RAG);
        }
    }

    @PostMapping("/sharepoint/test")
    public ResponseEntity<AuthorizationResponse> testSharepointSettings(
            final HttpServletRequest request,
            @RequestBody final SharepointSettings sharepointSettingsDto
    ) {
        // getSession() creates a session if none exists, so the attribute below always has a
        // session to land on.
        final HttpSession session = request.getSession();
        // The flag is set before the redirect settings are applied, so it remains in the session
        // even when the URISyntaxException path returns early.
        session.setAttribute("systemAdminRedirect", true);

        try {
            aiSettingsService.setSharepointRedirectSettings(request, sharepointSettingsDto);
        } catch (final URISyntaxException e) {
            LOGGER.error("Failed to set SharePoint redirect settings", e);
            // On failure the body has a null authorization URL and false for authentication.
            return ResponseEntity.internalServerError().body(new AuthorizationResponse(null, false));
        }

        final String authorizationUrl = docRepoService.getAuthorizationUrlTest(sharepointSettingsDto);
        // This reflects the session state at the moment of the call; the client can poll
        // /sharepoint/check afterwards.
        final boolean isAuthenticated = docRepoService.isUserAuthenticated(session);

        return ResponseEntity.ok().body(new AuthorizationResponse(authorizationUrl, isAuthenticated));
    }

    @GetMapping("/sharepoint/check")
    public ResponseEntity<String> checkSharepointAuthorization(final HttpServletRequest request) {
        final HttpSession session = request.getSession();

        if (!docRepoService.isUserAuthenticated(session)) {
            // An unauthenticated session is reported with status 500, not 401.
            return ResponseEntity.internalServerError().body("User is not authenticated");
        }

        return ResponseEntity.ok("User is authenticated");
    }

    @PostMapping("/sharepoint/success")
    public ResponseEntity<Void> removeSessionAuthAfterTest(final HttpServletRequest request) {
        final HttpSession session = request.getSession();
        // Only this attribute is reset; the systemAdminRedirect flag set by the test endpoint
        // stays in the session.
        session.setAttribute("isAuthenticated", false);
        return ResponseEntity.ok().build();
    }

    @PostMapping("/ai/save")
    public ResponseEntity<String> updateAiSettings(@RequestBody final Map<String, Object> settingsMap) {
        final Account account = authService.getSessionUser().getAccount();
        final AccountSettings accountSettings = account.getAccountSettings();

        try {
            // The service receives the live settings object of the session account. If it throws,
            // the method returns before the save, so the store is not written.
            aiSettingsService.updateGenAiSettings(settingsMap, accountSettings, account.getId());
        } catch (final MaskedSecretRebindException e) {
            // Surface a 400 carrying the rebind message
            return ResponseEntity.badRequest().body(e.getMessage());
        } catch (final Exception e) {
            LOGGER.error("Failed to update genai settings", e);
            return ResponseEntity.internalServerError().body(ERROR_MESSAGE);
        }

        // Save the updated settings back to the store
        account.setAccountSettings(accountSettings);
        // The whole account is persisted, not only its settings.
        accountStore.save(account);

        return ResponseEntity.ok(SYSTEM_SETTINGS_MESSAGE);
    }

    @PostMapping("/sharepoint/save")
    public ResponseEntity<String> updateSharepointSettings(
            final HttpServletRequest request,
            @RequestBody final SharepointSettingsDTO sharepointSettingsDto
    ) {
        final Account account = authService.getSessionUser().getAccount();

        try {
            // The service receives the account, so this handler calls the store for nothing;
            // persistence is left to the service.
            aiSettingsService.updateSharepointSettings(request, account, sharepointSettingsDto);
        } catch (final Exception e) {
            LOGGER.error("Failed to update SharePoint settings", e);
            return ResponseEntity.internalServerError().body(ERROR_MESSAGE);
        }
        return ResponseEntity.ok(SYSTEM_SETTINGS_MESSAGE);
    }

    /**
     * The single constructor receives all four collaborators, and Spring uses it for injection.
     */
    public AiSettingsController(
            final AiSettingsService aiSettingsService,
            final AuthenticationService authService,
            final DocRepoService docRepoService,
            final AccountStore accountStore
    ) {
        this.aiSettingsService = aiSettingsService;
        this.authService = authService;
        this.docRepoService = docRepoService;
        this.accountStore = accountStore;
    }
}
