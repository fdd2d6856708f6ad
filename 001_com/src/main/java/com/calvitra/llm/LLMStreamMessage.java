package com.calvitra.llm;

import org.json.JSONObject;

public interface LLMStreamMessage {
    boolean isLastMessage();
    String getResponse();
    JSONObject getRawJson();
}
