/*
 * Supplies settings and request and response handling for an OpenAI-style chat API. It reads the
 * model, endpoint, key and streaming flag from the session user's account settings on every call.
 * There are no application-level defaults: a missing model or endpoint throws
 * IllegalStateException, and streaming defaults to off. Only chat requests are built, and the
 * generate operation is unsupported. getResponse and isLastMessage both read the first entry of
 * "choices" and handle streamed chunks and complete replies the same way.
 */
package com.calvitra.llm;

import com.google.common.base.Strings;
import com.calvitra.domain.Account;
import com.calvitra.service.AuthenticationService;

import java.util.Objects;
import java.util.function.Consumer;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class contains various configuration to connect to the proper LLMClient and make
 * AI requests. It makes sure the settings are consistence across the application.
 */
@Component
public class OpenAIConfiguration implements LLMConfiguration, LLMStreamMessageJsonParser {

    public static final String CHOICES = "choices";
    public static final String MESSAGE = "message";
    public static final String CONTENT = "content";
    public static final String DELTA = "delta";
    protected final AuthenticationService authService;

    @Autowired
    public OpenAIConfiguration(AuthenticationService authService) {
        this.authService = authService;
    }

    @Override
    public String getModel() {
        Account account = authService.getSessionUser().getAccount();
        String aiModel = account.getAccountSettings().getAiModel();
        if (aiModel != null) {
            return aiModel;
        }
        // With no fallback, an account with no configured model always ends here.
        throw new IllegalStateException("No model selected");
    }

    @Override
    public boolean isStreamingAllowed() {
        Account account = authService.getSessionUser().getAccount();
        // Streaming stays off unless the account explicitly enables it.
        return Objects.requireNonNullElse(account.getAccountSettings().getStreamingEnabled(), false);
    }

    @Override
    public String getEndpoint(LLMOperation llmOperation) {
        Account account = authService.getSessionUser().getAccount();
        String aiEndpoint = account.getAccountSettings().getAiEndpoint();
        // The same URL is used for every operation, returned as stored with no path appended.
        if (aiEndpoint != null) {
            return aiEndpoint;
        }
        throw new IllegalStateException("No endpoint selected");
    }

    @Override
    public Consumer<HttpPost> getCustomHttpHeader() {
        Account account = authService.getSessionUser().getAccount();
        // The key is read when the consumer is created, not when it is applied, so the header
        // reflects the settings at that moment.
        String key = account.getAccountSettings().getAiKey();
        // setHeader replaces any existing Authorization header on the request.
        return httpPost -> httpPost.setHeader("Authorization", "Bearer " + key);
    }

    private static final String CHAT_JSON_REQUEST_TEMPLATE = """
            {
                "model": "%s",
                "stream": %s,
                "messages": [
                    %s
                ],
                "temperature": %s
            }""";

    @Override
    public String getChatJson(PromptLLM prompt, String messages) {
        boolean isStreaming = isStreamingAllowed() && prompt.isStream();
        String temperatureProperty = prompt.getLLMOption("temperature");
        // A missing or empty temperature option is sent as 0.0. Any other value is inserted
        // verbatim, so it must already be a valid JSON number.
        String temperature = Strings.isNullOrEmpty(temperatureProperty) ? "0.0" : temperatureProperty;
        // messages goes straight inside the array brackets, so it must already be comma-separated
        // JSON message objects.
        return String.format(CHAT_JSON_REQUEST_TEMPLATE, getModel(), isStreaming, messages, temperature);
    }

    @Override
    public String getInstructionJson(PromptLLM prompt) {
        // Every call throws, so this configuration serves only chat requests.
        throw new UnsupportedOperationException();
    }

    /**
     * OpenAI API:
     * <pre>
     * <code>
     * {
     *   "id": "chatcmpl-A0taH3nJbjFUI4Ta39H4720dDYiMp",
     *   "object": "chat.completion",
     *   "created": 1725051242,
     *   "model": "gpt-4o-2024-05-13",
     *   "choices": [
     *     {
     *       "index": 0,
     *       "message": {
     *         "role": "assistant",
     *         "content": "Why was the math book sad?\n\nBecause it had too many problems.",
     *         "refusal": null
     *       },
     *       "logprobs": null,
     *       "finish_reason": "stop"
     *     }
     *   ],
     *   "usage": {
     *     "prompt_tokens": 12,
     *     "completion_tokens": 16,
     *     "total_tokens": 28
     *   },
     *   "system_fingerprint": "fp_2f50b173f6"
     * }
     *
     * *** streaming response ***
     * data: {"id":"chatcmpl-ABL4j1GzFw8xybbab3G6iURrZ1SVI","object":"chat.completion.chunk","created":1726931517,"model":"gpt-4o-mini-2024-07-18","system_fingerprint":"fp_483d39d857","choices":[{"index":0,"delta":{"role":"assistant","content":""},"logprobs":null,"finish_reason":null}]}
     * data: {"id":"chatcmpl-ABL4j1GzFw8xybbab3G6iURrZ1SVI","object":"chat.completion.chunk","created":1726931517,"model":"gpt-4o-mini-2024-07-18","system_fingerprint":"fp_483d39d857","choices":[{"index":0,"delta":{"content":"Here"},"logprobs":null,"finish_reason":null}]}
     * data: {"id":"chatcmpl-ABL4j1GzFw8xybbab3G6iURrZ1SVI","object":"chat.completion.chunk","created":1726931517,"model":"gpt-4o-mini-2024-07-18","system_fingerprint":"fp_483d39d857","choices":[{"index":0,"delta":{"content":" is"},"logprobs":null,"finish_reason":null}]}
     * data: {"id":"chatcmpl-ABL4j1GzFw8xybbab3G6iURrZ1SVI","object":"chat.completion.chunk","created":1726931517,"model":"gpt-4o-mini-2024-07-18","system_fingerprint":"fp_483d39d857","choices":[{"index":0,"delta":{"content":" a"},"logprobs":null,"finish_reason":null}]}
     * ...
     * data: {"id":"chatcmpl-ABL4j1GzFw8xybbab3G6iURrZ1SVI","object":"chat.completion.chunk","created":1726931517,"model":"gpt-4o-mini-2024-07-18","system_fingerprint":"fp_483d39d857","choices":[{"index":0,"delta":{"content":"cats"},"logprobs":null,"finish_reason":null}]}
     * data: {"id":"chatcmpl-ABL4j1GzFw8xybbab3G6iURrZ1SVI","object":"chat.completion.chunk","created":1726931517,"model":"gpt-4o-mini-2024-07-18","system_fingerprint":"fp_483d39d857","choices":[{"index":0,"delta":{"content":"."},"logprobs":null,"finish_reason":null}]}
     * data: {"id":"chatcmpl-ABL4j1GzFw8xybbab3G6iURrZ1SVI","object":"chat.completion.chunk","created":1726931517,"model":"gpt-4o-mini-2024-07-18","system_fingerprint":"fp_483d39d857","choices":[]}
     *
     * </code>
     * </pre>
     *
     * 1. delta represents a chunk message
     * 2. content contains the chunk response. (tokens coming)
     * 3. content can be empty
     * 4. last message is of the following structure:
     * {
     *                "role": "assistant",
     *                "content": "",
     *                "refusal": null
     *              },
     *              "logprobs": null,
     *              "finish_reason": "stop"
     *            }
     *          ],
     *          "usage": {
     *            "prompt_tokens": 12,
     *            "completion_tokens": 16,
     *            "total_tokens": 28
     *          },
     *          "system_fingerprint": "fp_2f50b173f6"
     *        }
     * We consider a message the last one when the first choice has a
     * finish_reason set (e.g. "stop").
     */
    @Override
    public String getResponse(JSONObject json) {
        // Streamed chunks hold the text in choices[0].delta, and full replies hold it in
        // choices[0].message.
        boolean containsPropertyNamedAsChoices = json.has(CHOICES);
        if(containsPropertyNamedAsChoices) {
            JSONArray choices = json.getJSONArray(CHOICES);
            // The final streamed chunk in the sample above has an empty choices array, so it
            // yields "".
            if(!choices.isEmpty()) {
                JSONObject choice = choices.getJSONObject(0);
                JSONObject delta;
                if(choice.has(DELTA)) {
                    delta = choice.getJSONObject(DELTA);
                } else {
                    delta = choice.getJSONObject(MESSAGE);
                }
                // A message object without a content key also yields "". The first streamed chunk
                // in the sample carries an empty content string.
                if(delta.has(CONTENT) && !delta.isNull(CONTENT)) {
                    return delta.getString(CONTENT);
                }
            }
        }
        return "";
    }

    @Override
    public boolean isLastMessage(JSONObject json) {
        boolean containsPropertyNamedAsChoices = json.has(CHOICES);
        if(containsPropertyNamedAsChoices) {
            JSONArray choices = json.getJSONArray(CHOICES);
            if(!choices.isEmpty()) {
                JSONObject choice = choices.getJSONObject(0);
                // org.json turns a JSON null finish_reason into the string "null", which counts as
                // not finished.
                String finishReason = choice.get("finish_reason").toString();
                // Any other value ends the stream, so "length" counts as well as "stop". Example:
                // finish_reason "stop" gives true, while null gives false.
                return finishReason.equals("stop") ||  !finishReason.equals("null") ;
            }
        }
        // A chunk without choices, or with an empty array, never counts as the last message.
        return false;
    }
}
