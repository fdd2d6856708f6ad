/*
 * Holds one message from a model response stream: the raw JSON it came from, the text extracted
 * from it, and whether it ends the stream. All three are fixed at construction.
 */
package com.calvitra.llm;

import org.json.JSONObject;

public class DefaultLLMStreamMessage implements LLMStreamMessage {

    private final JSONObject rawJson;
    private final String response;
    private final boolean done;

    public DefaultLLMStreamMessage(final JSONObject json, final String response, final boolean done) {
        this.rawJson = json;
        this.response = response;
        this.done = done;
    }


    @Override
    public boolean isLastMessage() {
        // The done flag passed at construction is what marks this as the stream's final message.
        return done;
    }

    @Override
    public String getResponse() {
        return response;
    }

    @Override
    public JSONObject getRawJson() {
        return rawJson;
    }

}
