/*
 * Client for an external RAG HTTP service that uploads documents for indexing, asks whether
 * documents are indexed or what their index status is, and runs similarity searches. Every call
 * resolves a base URL from the relevant user's account settings, falling back to the configured
 * calvitra.rag.endpoint. It then appends a path, sets the x-api-key header and sends the
 * request through a new client from DocumentRagHttpClientProviderService, which is closed
 * afterwards. Response bodies are parsed as JSON with the shared ObjectMapper. IOExceptions,
 * including JSON parse failures, and URI build errors are rethrown as
 * DocumentRagApiConnectionException carrying the same user-facing message.
 */
package com.calvitra.rag.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.domain.DocumentChunksRag;
import com.calvitra.domain.SessionDetails;
import com.calvitra.domain.User;
import com.calvitra.domain.UserStore;
import com.calvitra.exceptions.DocumentRagApiConnectionException;
import com.calvitra.exceptions.DocumentRagApiServiceException;
import com.calvitra.rag.domain.DocumentMetadata;
import com.calvitra.rag.domain.DocumentRagResponseStatus;
import com.calvitra.rag.domain.DocumentSourceType;
import com.calvitra.uploader.domain.FileSourceEnum;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class DocumentRagApiService {

    private static final Logger log = LoggerFactory.getLogger(DocumentRagApiService.class);
    protected static final String CONNECTION_RESPONSE_ERROR_MESSAGE = "failed to respond";
    protected static final String CONNECTION_RESPONSE_ERROR_STATUS =
            "We've detected an issue with use files. Please contact your administrator for assistance.";
    private static final String X_API_KEY = "x-api-key";

    private final ObjectMapper objectMapper;
    private final SessionDetails sessionDetails;
    private final UserStore userStore;
    private final DocumentRagHttpClientProviderService documentRagHttpClientProviderService;
    /**
     * Field-injected after construction, so it is still null inside the constructor; it is read
     * only when an account has no endpoint of its own.
     */
    @Value("${calvitra.rag.endpoint}")
    private String ragEndpoint;
    /**
     * Sent with every request as the x-api-key header.
     */
    private final String apiKey;


    @Autowired
    public DocumentRagApiService(
        ObjectMapper objectMapper,
        SessionDetails sessionDetails,
        UserStore userStore,
        DocumentRagHttpClientProviderService documentRagHttpClientProviderService,
        @Value("${calvitra.rag.api-key}") String apiKey
    ) {
        this.objectMapper = objectMapper;
        this.sessionDetails = sessionDetails;
        this.userStore = userStore;
        this.documentRagHttpClientProviderService = documentRagHttpClientProviderService;
        this.apiKey = apiKey;
    }

    /**
     * Sends the content as the multipart "document" part next to a JSON "metadata" part and
     * returns the service's boolean answer; the base URL comes from the user looked up by
     * uploadedBy and userId, not from the session.
     */
    public boolean indexFileStream(
        String documentId,
        String uploadedBy,
        Long userId,
        String filename,
        FileSourceEnum source,
        InputStream fileContentStream
    ) throws DocumentRagApiConnectionException, DocumentRagApiServiceException {

        try {
            // documentId is trimmed, so " abc " is indexed as "abc"; LOCAL maps to FILE_SYSTEM and
            // any other source, null included, to SHAREPOINT_SITE. A null documentId throws
            // NullPointerException, which is not wrapped.
            var metadata = DocumentMetadata.builder()
                .id(documentId.trim())
                .uploadedBy(uploadedBy)
                .sourceType(source == FileSourceEnum.LOCAL ?
                    DocumentSourceType.FILE_SYSTEM :
                    DocumentSourceType.SHAREPOINT_SITE)
                .build();


            var metadataJson = objectMapper.writeValueAsString(metadata);
            var entity = MultipartEntityBuilder.create()
                .setCharset(StandardCharsets.UTF_8)
                .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                .addBinaryBody("document", fileContentStream,
                    ContentType.DEFAULT_BINARY, filename)
                .addTextBody("metadata", metadataJson, ContentType.APPLICATION_JSON)
                .build();

            var httpPost = new HttpPost(getRagUriFromUserDb(uploadedBy, userId) + "/index");
            httpPost.setEntity(entity);
            httpPost.setHeader(X_API_KEY, apiKey);

            try (var client = documentRagHttpClientProviderService.createHttpClient()) {
                // The body is parsed as a JSON boolean whatever the status code; a body that is
                // not one fails parsing and surfaces as DocumentRagApiConnectionException.
                return client.execute(httpPost, (HttpResponse response) -> {
                    String jsonString = EntityUtils.toString(response.getEntity());
                    return objectMapper.readValue(jsonString, Boolean.class);
                });
            }
        } catch (IOException ex) {
            throw new DocumentRagApiConnectionException(CONNECTION_RESPONSE_ERROR_STATUS, ex);
        }

    }

    /**
     * Builds the same request as indexFileStream, but the document part is read from the file on
     * disk, so the file must exist and be readable when the request is sent.
     */
    public boolean indexFileFromDisk(String documentId, String uploadedBy,
                                     Long userId,
                                     String filename,
                                     FileSourceEnum source,
                                     File documentFile
    ) throws DocumentRagApiConnectionException, DocumentRagApiServiceException {

        try {
            var metadata = DocumentMetadata.builder()
                .id(documentId.trim())
                .uploadedBy(uploadedBy)
                .sourceType(source == FileSourceEnum.LOCAL ?
                    DocumentSourceType.FILE_SYSTEM :
                    DocumentSourceType.SHAREPOINT_SITE)
                .build();

            var metadataJson = objectMapper.writeValueAsString(metadata);
            var entity = MultipartEntityBuilder.create()
                .setCharset(StandardCharsets.UTF_8)
                .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                .addBinaryBody("document", documentFile,
                    ContentType.DEFAULT_BINARY, filename)
                .addTextBody("metadata", metadataJson, ContentType.APPLICATION_JSON)
                .build();

            var httpPost = new HttpPost(getRagUriFromUserDb(uploadedBy, userId) + "/index");
            httpPost.setEntity(entity);
            httpPost.setHeader(X_API_KEY, apiKey);

            try (var client = documentRagHttpClientProviderService.createHttpClient()) {
                return client.execute(httpPost, (HttpResponse response) -> {
                    String jsonString = EntityUtils.toString(response.getEntity());
                    return objectMapper.readValue(jsonString, Boolean.class);
                });
            }
        } catch (IOException ex) {
            throw new DocumentRagApiConnectionException(CONNECTION_RESPONSE_ERROR_STATUS, ex);
        }

    }

    /**
     * Resolves the endpoint from the session user, so a session user must be present; the trimmed
     * id is sent as the id query parameter.
     */
    public boolean hasFileBeenIndexed(String documentId)
            throws DocumentRagApiConnectionException, DocumentRagApiServiceException {

        try {
            var httpGet = new HttpGet( getRagUriFromSessionUser() + "/indexed");
            // URIBuilder starts from the full URL, so the /indexed path is kept and the id is
            // percent-encoded as needed.
            var localURI = new URIBuilder(httpGet.getURI())
                    .addParameter("id", documentId.trim())
                    .build();
            httpGet.setURI(localURI);
            httpGet.setHeader(X_API_KEY, apiKey);

            try (var client = documentRagHttpClientProviderService.createHttpClient()) {
                return client.execute(httpGet, (HttpResponse response) -> {
                    String jsonString = EntityUtils.toString(response.getEntity());
                    return objectMapper.readValue(jsonString, Boolean.class);
                });
            }
        } catch (IOException | URISyntaxException ex) {
            throw new DocumentRagApiConnectionException(CONNECTION_RESPONSE_ERROR_STATUS, ex);
        }
    }

    public Optional<DocumentRagResponseStatus> getIndexStatus(String documentId, String userEmail, Long userId)
            throws DocumentRagApiConnectionException {

        try {
            // Unlike the other lookups, this one resolves the endpoint from userEmail and userId,
            // so it does not depend on the session.
            var httpGet = new HttpGet( getRagUriFromUserDb(userEmail, userId) + "/index/status");
            var localURI = new URIBuilder(httpGet.getURI())
                    .addParameter("id", documentId.trim())
                    .build();
            httpGet.setURI(localURI);
            httpGet.setHeader(X_API_KEY, apiKey);

            try (var client = documentRagHttpClientProviderService.createHttpClient()) {
                return client.execute(httpGet, (HttpResponse response) -> {
                    int statusCode = response.getStatusLine().getStatusCode();
                    // A response without an entity is read as an empty string, so the error log
                    // below still has a value to print.
                    String jsonString = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                    // Any status outside 200-299 is logged with the body and turned into an
                    // exception, so the Optional returned on success is never empty.
                    if (statusCode < 200 || statusCode >= 300) {
                        log.error("RAG index status request failed for document {}. statusCode={}, response={}", documentId, statusCode, jsonString);
                        throw new DocumentRagApiConnectionException(CONNECTION_RESPONSE_ERROR_STATUS, null);
                    }
                    return Optional.of(objectMapper.readValue(jsonString, DocumentRagResponseStatus.class));
                });
            }
        } catch (IOException | URISyntaxException ex) {
            //Throw exception instead of optional
            throw new DocumentRagApiConnectionException(CONNECTION_RESPONSE_ERROR_STATUS, ex);
        }
    }

    public List<String> haveFilesBeenIndexed(List<String> documentIds)
            throws DocumentRagApiConnectionException, DocumentRagApiServiceException {

        try {
            // An empty list returns a new empty list without contacting the service; a null list
            // throws NullPointerException.
            if (documentIds.isEmpty()) {
                return new ArrayList<>();
            }
            var httpPost = new HttpPost( getRagUriFromSessionUser() + "/indexed/list");
            httpPost.setHeader(X_API_KEY, apiKey);
            httpPost.setHeader("Content-Type", "application/json");

            // Convert the list to JSON
            String jsonBody = objectMapper.writeValueAsString(documentIds);
            // The ids travel in the body as a JSON array, for example ["a1","b2"], and the reply
            // is parsed as a list of id strings.
            StringEntity entity = new StringEntity(jsonBody, ContentType.APPLICATION_JSON);
            httpPost.setEntity(entity);

            try (var client = documentRagHttpClientProviderService.createHttpClient()) {
                return client.execute(httpPost, (HttpResponse response) -> {
                    String jsonString = EntityUtils.toString(response.getEntity());
                    return objectMapper.readValue(jsonString,
                            new TypeReference<List<String>>() { });
                });
            }
        } catch (IOException ex) {
            throw new DocumentRagApiConnectionException(CONNECTION_RESPONSE_ERROR_STATUS, ex);
        }
    }

    /**
     * Sends prompt, limit and the comma-joined ids as query parameters, all percent-encoded by
     * URIBuilder, to the session user's endpoint.
     */
    public List<DocumentChunksRag> getSimilaritySearch(String prompt, int limit, List<String> documentIds)
            throws DocumentRagApiConnectionException, DocumentRagApiServiceException {

        try {
            String documentIdsCsvString = convertDocumentIdsToCsv(documentIds);
            var httpGet = new HttpGet(getRagUriFromSessionUser() + "/similaritySearch");
            var localURI = new URIBuilder(httpGet.getURI())
                    .addParameter("prompt", prompt)
                    .addParameter("limit", String.valueOf(limit))
                    .addParameter("documentIds", documentIdsCsvString)
                    .build();
            httpGet.setURI(localURI);
            httpGet.setHeader(X_API_KEY, apiKey);
            try (var client = documentRagHttpClientProviderService.createHttpClient()) {
                return client.execute(httpGet, (HttpResponse response) -> {
                    // UTF-8 applies only when the response declares no charset. Jackson rejects
                    // raw tabs inside JSON strings by default, and U+FFFD is the replacement
                    // character left by undecodable bytes, so both are cleared before parsing.
                    String jsonString = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                    //Remove tabs and strange unicode characters
                    jsonString = jsonString.replace("\t", " ").replace("\uFFFD", "");
                    return objectMapper.readValue(jsonString,
                            new TypeReference<List<DocumentChunksRag>>() { });
                });
            }
        } catch (IOException | URISyntaxException ex) {
            throw new DocumentRagApiConnectionException(CONNECTION_RESPONSE_ERROR_STATUS, ex);
        }
    }

    /**
     * Trims each id and joins them with commas, so [" a1", "b2 "] becomes "a1,b2"; a null or empty
     * list gives an empty string, which is still sent as the documentIds parameter.
     */
    private String convertDocumentIdsToCsv(List<String> documentIds) {
        if (documentIds == null || documentIds.isEmpty()) {
            return "";
        }
        return String.join(",", documentIds.stream()
            .map(String::trim)
            .toList());
    }

    /**
     * Reads the endpoint from the session user's account settings; only a null setting falls back
     * to the configured ragEndpoint, which the supplier reads lazily.
     */
    private String getRagUriFromSessionUser(){
        User user = sessionDetails.getSessionUser();
        String ragEndpointFromSettings = user.getAccount().getAccountSettings().getRagEndpoint();
        return Objects.requireNonNullElseGet(ragEndpointFromSettings, () -> ragEndpoint);
    }

    /**
     * Same fallback as above, but the user is fetched by case-insensitive email together with the
     * id.
     */
    private String getRagUriFromUserDb(String userEmail, Long userId){
        User user = userStore.findByUserEmailIgnoreCaseAndId(userEmail, userId);
        String ragEndpointFromSettings = user.getAccount().getAccountSettings().getRagEndpoint();
        return Objects.requireNonNullElseGet(ragEndpointFromSettings, () -> ragEndpoint);
    }
}
