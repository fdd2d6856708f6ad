/*
 * Adapts the inherited OpenAI request and response handling to Amazon Bedrock. Model, endpoint,
 * key and streaming come from the session account's settings when that account's framework is
 * BEDROCK, and otherwise from the server-wide calvitra.llm properties. Requests for Anthropic
 * models are rebuilt as Messages API bodies from the OpenAI-style message list, while other models
 * reuse the parent's JSON, with temperature removed where the model rejects it. Responses are
 * parsed whether they arrive as OpenAI chunks, Anthropic stream events, whole message objects or
 * errors, and isLastMessage decides when a stream ends.
 */
package com.calvitra.llm;

import com.calvitra.domain.AIFramework;
import com.calvitra.domain.AccountSettings;
import com.calvitra.service.AuthenticationService;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class BedrockConfiguration extends OpenAIConfiguration {

    /**
     * A named logger, so Bedrock output goes to the shared LLM logging category rather than to
     * this class's own category.
     */
    private static final Logger LLM_LOGGER = LoggerFactory.getLogger("com.calvitra.llm.LLMLogger");

    private static final String FINISH_REASON = "finish_reason";
    private static final String TYPE = "type";
    private static final String TEXT = "text";
    private static final String ROLE = "role";
    private static final String USER = "user";
    private static final String ASSISTANT = "assistant";
    private static final String SYSTEM = "system";
    private static final String TEMPERATURE = "temperature";
    private static final String ERROR = "error";

    /**
     * These are the server-wide fallbacks, used when the account is not on Bedrock or leaves a
     * setting null.
     */
    private final String serverEndpoint;
    private final String serverModel;
    private final boolean serverStreaming;
    private final String serverApiKey;
    /**
     * Sent as max_tokens, but only in Anthropic Messages requests.
     */
    private final int maxOutputTokens;
    /**
     * Passed as-is to BedrockSupport.acceptsTemperature, which reads the list.
     */
    private final String modelsWithoutTemperature;

    @Autowired
    public BedrockConfiguration(AuthenticationService authService,
                                @Value("${calvitra.llm.endpoint:}") String serverEndpoint,
                                @Value("${calvitra.llm.model:}") String serverModel,
                                @Value("${calvitra.llm.streaming:true}") boolean serverStreaming,
                                @Value("${calvitra.llm.api-key:}") String serverApiKey,
                                @Value("${calvitra.llm.max-output-tokens:4096}") int maxOutputTokens,
                                @Value("${calvitra.llm.models-without-temperature:}") String modelsWithoutTemperature) {
        super(authService);
        this.serverEndpoint = serverEndpoint;
        this.serverModel = serverModel;
        this.serverStreaming = serverStreaming;
        this.serverApiKey = serverApiKey;
        this.maxOutputTokens = maxOutputTokens;
        this.modelsWithoutTemperature = modelsWithoutTemperature;
    }

    /** Convenience constructor using an empty list of models without temperature. */
    BedrockConfiguration(AuthenticationService authService,
                         String serverEndpoint,
                         String serverModel,
                         boolean serverStreaming,
                         String serverApiKey,
                         int maxOutputTokens) {
        this(authService, serverEndpoint, serverModel, serverStreaming, serverApiKey, maxOutputTokens, "");
    }

    @Override
    public String getModel() {
        // Optional.map empties on a null model, which falls back to serverModel. An empty-string
        // account model does not fall back and is rejected below.
        String model = accountBedrockSettings()
                .map(AccountSettings::getAiModel)
                .orElse(serverModel);
        if (StringUtils.isBlank(model)) {
            throw new IllegalStateException("No Bedrock model configured");
        }
        return model.trim();
    }

    @Override
    public String getEndpoint(LLMOperation llmOperation) {
        String endpoint = accountBedrockSettings()
                .map(AccountSettings::getAiEndpoint)
                .orElse(serverEndpoint);
        // Goes through getModel, so a missing model makes endpoint resolution throw as well.
        return BedrockSupport.resolveEndpoint(endpoint, getModel());
    }

    @Override
    public boolean isStreamingAllowed() {
        // A null account flag falls back to the server default; an explicit false from the account
        // overrides a server true.
        return accountBedrockSettings()
                .map(settings -> Objects.requireNonNullElse(settings.getStreamingEnabled(), serverStreaming))
                .orElse(serverStreaming);
    }

    @Override
    public Consumer<HttpPost> getCustomHttpHeader() {
        String apiKey = accountBedrockSettings()
                .map(AccountSettings::getAiKey)
                .orElse(serverApiKey);
        // The model is resolved now, so a missing model fails before any request is sent; the key
        // and model captured here are reused for each request the consumer authorizes.
        String model = getModel();
        return request -> BedrockSupport.authorize(request, apiKey, model);
    }

    @Override
    public String getChatJson(PromptLLM prompt, String messages) {
        String model = getModel();
        if (BedrockSupport.isAnthropicModel(model)) {
            return buildMessagesRequest(model, prompt, messages);
        }
        String json = super.getChatJson(prompt, messages);
        if (BedrockSupport.acceptsTemperature(model, modelsWithoutTemperature)) {
            return json;
        }
        // The model does not accept a temperature, so it is removed from the request.
        JSONObject request = new JSONObject(json);
        request.remove(TEMPERATURE);
        return request.toString();
    }

    /**
     * Builds an Anthropic Messages API request. System messages go into a top-level
     * {@code system} field, consecutive messages of the same role are merged and blank
     * messages are skipped. When there are only system messages, they are sent as a
     * single user message instead.
     */
    String buildMessagesRequest(String model, PromptLLM prompt, String messages) {
        // Messages arrive as comma-separated JSON objects without brackets, so wrapping them forms
        // an array, and null becomes "[]". For example,
        // {"role":"system","content":"A"},{"role":"user","content":"B"} gives system "A" and
        // messages [user "B"].
        JSONArray input = new JSONArray("[" + StringUtils.defaultString(messages) + "]");
        StringBuilder system = new StringBuilder();
        JSONArray conversation = new JSONArray();

        for (int index = 0; index < input.length(); index++) {
            addMessage(input.optJSONObject(index), system, conversation);
        }

        // Example: two system messages "A" and "B" with no other turns become one user message
        // "A\n\nB", and clearing the builder keeps the system field out of the request.
        if (conversation.isEmpty() && !system.isEmpty()) {
            conversation.put(new JSONObject().put(ROLE, USER).put("content", system.toString()));
            system.setLength(0);
        }

        JSONObject request = new JSONObject()
                .put("model", model)
                .put("max_tokens", maxOutputTokens)
                .put("stream", isStreamingAllowed() && Boolean.TRUE.equals(prompt.isStream()))
                .put("messages", conversation);
        if (!system.isEmpty()) {
            request.put("system", system.toString());
        }

        // A blank temperature, or a model that rejects one, leaves the field out; a non-numeric
        // value is logged and dropped, and the request is still built.
        String temperature = prompt.getLLMOption(TEMPERATURE);
        if (StringUtils.isNotBlank(temperature) && BedrockSupport.acceptsTemperature(model, modelsWithoutTemperature)) {
            try {
                request.put(TEMPERATURE, Double.parseDouble(temperature.trim()));
            } catch (NumberFormatException nfe) {
                LLM_LOGGER.warn("Ignoring invalid temperature option '{}' for Bedrock request", temperature);
            }
        }
        return request.toString();
    }

    /**
     * Routes one message: {@code system} messages are appended to the system text, other roles
     * are treated as user or assistant and merged into the preceding message of the same role.
     * Blank entries and a leading assistant message are skipped.
     */
    private static void addMessage(JSONObject message, StringBuilder system, JSONArray conversation) {
        // optJSONObject gives null for array entries that are not objects, so those entries are
        // ignored.
        if (message == null) {
            return;
        }
        String content = contentAsText(message.opt("content"));
        if (StringUtils.isBlank(content)) {
            return;
        }
        // A missing role defaults to user, and any role other than system or assistant, such as
        // "tool", is treated as user on the next line.
        String role = message.optString(ROLE, USER);
        if (SYSTEM.equals(role)) {
            appendParagraph(system, content);
            return;
        }
        role = ASSISTANT.equals(role) ? ASSISTANT : USER;
        // Example: [assistant "hi", user "q"] becomes [user "q"]; only the opening turn is
        // checked.
        if (conversation.isEmpty() && ASSISTANT.equals(role)) {
            return; // a conversation cannot open with an assistant turn
        }

        JSONObject last = conversation.isEmpty() ? null : conversation.getJSONObject(conversation.length() - 1);
        // Merging keeps the roles alternating: user "a" followed by user "b" becomes one user
        // message "a\n\nb".
        if (last != null && role.equals(last.getString(ROLE))) {
            last.put("content", last.getString("content") + "\n\n" + content);
        } else {
            conversation.put(new JSONObject().put(ROLE, role).put("content", content));
        }
    }

    /**
     * Extracts text from a Bedrock response: OpenAI-shaped payloads, Anthropic
     * {@code content_block_delta} stream events, complete {@code message} objects and errors.
     */
    @Override
    public String getResponse(JSONObject json) {
        // The presence of the key is enough; an empty choices array yields "".
        if (json.has("choices")) { // an OpenAI-shaped payload
            return openAiText(json);
        }
        switch (json.optString(TYPE)) {
            case "content_block_delta":
                JSONObject delta = json.optJSONObject("delta");
                // Only text_delta deltas carry text, and any other delta type yields an empty
                // string.
                return delta != null && "text_delta".equals(delta.optString(TYPE))
                        ? delta.optString(TEXT, "") : "";
            case "message":
                return messageText(json);
            case ERROR:
                // An error event with no readable message reports the whole payload instead.
                return bedrockError(Objects.requireNonNullElse(errorMessage(json), json.toString()), json);
            default:
                // Unknown types count as errors only when they carry an error object or a string
                // message, so an event whose message field is an object returns "".
                String message = errorMessage(json); // e.g. an embedded {"message":"..."}
                return message == null ? "" : bedrockError(message, json);
        }
    }

    /** The message of an error payload, either in an {@code error} object or a top-level {@code message}. */
    private static String errorMessage(JSONObject json) {
        JSONObject error = json.optJSONObject(ERROR);
        if (error != null) {
            // An error object without a message field is reported as its JSON text.
            return error.optString("message", error.toString());
        }
        return json.opt("message") instanceof String text ? text : null;
    }

    /** Logs the error payload and returns the error message as response text. */
    private static String bedrockError(String message, JSONObject json) {
        // The full payload is logged, and the error is returned as response text rather than
        // thrown, so it reaches the caller like model output.
        LLM_LOGGER.error("Amazon Bedrock returned an error: {}", json);
        return "Error from Amazon Bedrock: " + message;
    }

    @Override
    public boolean isLastMessage(JSONObject json) {
        if (json.has("choices")) {
            JSONObject choice = firstChoice(json);
            // Chunks with "finish_reason": null keep the stream going; any non-null value ends it.
            return choice != null && choice.has(FINISH_REASON) && !choice.isNull(FINISH_REASON);
        }
        String type = json.optString(TYPE);
        // An error event also ends the stream.
        return "message_stop".equals(type) || "message".equals(type) || ERROR.equals(type)
                || errorMessage(json) != null;
    }

    private static String openAiText(JSONObject json) {
        JSONObject choice = firstChoice(json);
        if (choice == null) {
            return "";
        }
        // A null content, as in a final chunk, yields an empty string.
        JSONObject part = choice.optJSONObject("delta");
        if (part == null) {
            part = choice.optJSONObject("message");
        }
        if (part != null && !part.isNull("content")) {
            return part.optString("content", "");
        }
        return "";
    }

    /**
     * Concatenates the {@code text} content blocks of an Anthropic Messages API answer;
     * other block types are ignored.
     */
    private static String messageText(JSONObject json) {
        // Text blocks are joined with no separator, unlike merged conversation turns.
        JSONArray content = json.optJSONArray("content");
        if (content == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (int index = 0; index < content.length(); index++) {
            JSONObject block = content.optJSONObject(index);
            if (block != null && "text".equals(block.optString(TYPE))) {
                text.append(block.optString(TEXT, ""));
            }
        }
        return text.toString();
    }

    /**
     * A plain string is returned unchanged. Other non-array values, such as numbers or objects,
     * become their toString text.
     */
    private static String contentAsText(Object content) {
        if (content == null || JSONObject.NULL.equals(content)) {
            return "";
        }
        if (content instanceof JSONArray blocks) {
            StringBuilder text = new StringBuilder();
            for (int index = 0; index < blocks.length(); index++) {
                JSONObject block = blocks.optJSONObject(index);
                // A bare string element counts as text.
                appendParagraph(text, block == null ? blocks.optString(index, "") : block.optString(TEXT, ""));
            }
            return text.toString();
        }
        return content.toString();
    }

    private static void appendParagraph(StringBuilder builder, String text) {
        // Example: appending "", "a", " " and "b" in turn yields "a\n\nb", because blank parts are
        // skipped and separators go only between kept parts.
        if (StringUtils.isBlank(text)) {
            return;
        }
        if (!builder.isEmpty()) {
            builder.append("\n\n");
        }
        builder.append(text);
    }

    private static JSONObject firstChoice(JSONObject json) {
        JSONArray choices = json.optJSONArray("choices");
        // Returns null for a missing or empty array, and optJSONObject also returns null if the
        // first element is not an object.
        if (choices == null || choices.isEmpty()) {
            return null;
        }
        return choices.optJSONObject(0);
    }

    private Optional<AccountSettings> accountBedrockSettings() {
        // The session is re-read on every call, and an account set to another framework gets only
        // the server defaults, even for settings it has filled in.
        AccountSettings settings = authService.getSessionUser().getAccount().getAccountSettings();
        if (settings != null && settings.getAiFramework() == AIFramework.BEDROCK) {
            return Optional.of(settings);
        }
        return Optional.empty();
    }
}
