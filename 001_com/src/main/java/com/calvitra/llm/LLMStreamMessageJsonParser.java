package com.calvitra.llm;

import org.json.JSONObject;

public interface LLMStreamMessageJsonParser {
    boolean isLastMessage(JSONObject jsonObject);
    String getResponse(JSONObject jsonObject);
}
