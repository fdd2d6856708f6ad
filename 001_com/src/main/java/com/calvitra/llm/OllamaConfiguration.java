/*
 * Supplies the Ollama-specific settings for LLM calls: the model, the endpoint and the streaming
 * flag. Each is taken from the session user's account settings when set, and from application
 * properties otherwise. The class also builds the JSON bodies for chat and generate requests and
 * parses response chunks. Every account lookup goes through AuthenticationService on each call, so
 * a session user must be present.
 */
package com.calvitra.llm;

import com.calvitra.domain.Account;
import com.calvitra.service.AuthenticationService;
import com.calvitra.utils.JsonSanitizer;

import java.util.Objects;
import java.util.function.Consumer;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * This class contains various configuration to connect to the proper LLMClient and make
 * AI requests. It makes sure the settings are consistence across the application.
 * <p>
 * References:
 *  - https://github.com/ollama/ollama/blob/main/docs/api.md
 *  - https://github.com/jmorganca/ollama/blob/main/docs/api.md#generate-a-chat-completion
 */
@Component
public class OllamaConfiguration implements LLMConfiguration, LLMStreamMessageJsonParser {

    /**
     * Key holding the text in generate-operation responses.
     */
    public static final String RESPONSE = "response";
    public static final String CONTENT = "content";
    private final String endpoint;
    private final String model;
    private final boolean streamingEnabled;
    private final AuthenticationService authService;

    @Autowired
    public OllamaConfiguration(@Value("${calvitra.llm.endpoint}") String endpoint,
                               @Value("${calvitra.llm.model}") String model,
                               @Value("${calvitra.llm.streaming}") boolean streamingEnabled,
                               AuthenticationService authService) {
        this.endpoint = endpoint;
        this.model = model;
        this.streamingEnabled = streamingEnabled;
        this.authService = authService;
    }

    @Override
    public String getModel() {
        // A non-null account model overrides the configured default.
        Account account = authService.getSessionUser().getAccount();
        String aiModel = account.getAccountSettings().getAiModel();
        if (aiModel != null) {
            return aiModel;
        }
        return model;
    }

    /**
     * Depending on the use requirements of the application, use generate and chat methods
     * derived from ollama API. For categorization, use the generate a completion API, for
     * chatbot use the generate a chat completion API https://github.com/jmorganca/ollama/blob/main/docs/api.md#generate-a-completion
     */
    @Override
    public String getEndpoint(LLMOperation operation) {
        Account account = authService.getSessionUser().getAccount();
        String aiEndpoint = account.getAccountSettings().getAiEndpoint();
        // Only an account endpoint gets "/api" appended; the configured endpoint must already
        // include it. For an account endpoint "B", CHAT yields "B/api/chat" and any other
        // operation yields "B/api/generate".
        String baseEndpoint = aiEndpoint != null ? aiEndpoint + "/api" : endpoint;
        if (operation == LLMOperation.CHAT)
            return baseEndpoint + "/chat";
         else
            return baseEndpoint + "/generate";
    }

    @Override
    public boolean isStreamingAllowed() {
        Account account = authService.getSessionUser().getAccount();
        // A null account flag falls back to the configured value.
        return Objects.requireNonNullElse(
                account.getAccountSettings().getStreamingEnabled(), streamingEnabled);

    }

    /**
     * Interface that allows customization of the HttpPost. For Ollama return null. For
     * OpenAI set the Authorization Header to Bearer.
     */
    @Override
    public Consumer<HttpPost> getCustomHttpHeader() {
        // Returning null means no extra headers are set.
        return null;
    }

    /**
     * Return the JSON for a chat operation
     * */
    private static final String CHAT_JSON_REQUEST_TEMPLATE = """
            { "model": "%s",
              "keep_alive": -1,
              "stream": %s,
              "messages": [
                 %s
               ],
               "options" :{
                 %s
               }
             }""";

    @Override
    public String getChatJson(PromptLLM prompt, String messages) {
        // Streaming happens only when both the settings and the prompt allow it.
        boolean streaming = isStreamingAllowed() && prompt.isStream();
        // messages and the options are inserted verbatim. So messages must already be
        // comma-separated JSON objects, and the options must be a list of JSON members. keep_alive
        // -1 is sent on every chat request.
        return String.format(CHAT_JSON_REQUEST_TEMPLATE,
                getModel(), streaming, messages, prompt.getLLMOptions());
    }

    /**
     * Return the JSON for a generate operation
     */
    private static final String INSTRUCTION_JSON_REQUEST_TEMPLATE = """
            {   "model": "%s",
                "stream": %s,
                "prompt": "%s",
                "system" : "%s",
                "options" :{
                    %s
                }
            }""";

    @Override
    public String getInstructionJson(PromptLLM prompt) {

        boolean streaming = isStreamingAllowed() && prompt.isStream();

        // The prompts sit inside quoted strings in the template, so they pass through
        // JsonSanitizer first. An absent system prompt becomes an empty string. The model and
        // options are inserted as they are.
        return String.format(
                INSTRUCTION_JSON_REQUEST_TEMPLATE,
                getModel(),
                streaming,
                JsonSanitizer.sanitize(prompt.getUserPrompt()),
                JsonSanitizer.sanitize(prompt.getSystemPrompt().orElse("")),
                prompt.getLLMOptions()
        );
    }

    /**
     * The JSON response from Ollama will be different depending on the API being
     * called and the parameter "stream"
     * https://github.com/jmorganca/ollama/blob/main/docs/api.md#request-8
     * https://github.com/jmorganca/ollama/blob/main/docs/api.md#request-10
     */
    @Override
    public String getResponse(JSONObject json) {
        // Generate replies carry the text under "response", and chat replies carry it in
        // message.content. A reply with neither makes org.json throw a JSONException.
        boolean containsPropertyNamedAsResponse = json.has(RESPONSE);
        if(containsPropertyNamedAsResponse) {
            return json.getString(RESPONSE);
        } else {
            JSONObject responseMessage = json.getJSONObject("message");
            return responseMessage.getString(CONTENT);
        }
    }

    @Override
    public boolean isLastMessage(JSONObject json) {
        // getBoolean throws a JSONException when "done" is missing.
        return json.getBoolean("done");
    }
}
