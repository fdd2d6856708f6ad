/*
 * Turns a complete, non-streamed LLM JSON reply into a list of options. It reads the text
 * response, collects every segment found between VISI tags, stores the segments under "options"
 * and deletes the original "response" entry.
 */
package com.calvitra.llm;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LLMResponseVisiTagJson extends LLMResponseJson {
    private static final Logger log = LoggerFactory.getLogger(LLMResponseVisiTagJson.class);
    private static final Pattern VISI_TAG_PATTERN = Pattern.compile("<VISI>(.*?)</VISI>", Pattern.DOTALL);

    public LLMResponseVisiTagJson(String jsonAsString, String requestID) {
        super(jsonAsString, requestID);
        // Processing happens inside the constructor, so the object is already rewritten when
        // construction returns. A reply that failed to parse keeps the error response.
        if (originalJson != null) {
            processResponse(getTextResponseFromLLM(response), requestID);
        }
    }

    /**
     * The text is read before removeTheOriginalResponseFromJson runs, because that call deletes
     * the source key.
     */
    private void processResponse(String llmResponse, String requestID) {
        List<String> options = extractOptions(llmResponse);
        addOptionsIntoTheResponse(options);
        removeTheOriginalResponseFromJson();
        String processedResponse = response.toString();
        if (log.isDebugEnabled())
            log.debug("ID = {} LLM processed response = '{}'", requestID, processedResponse);
    }

    private void removeTheOriginalResponseFromJson() {
        response.remove("response");
    }

    /**
     * The lazy, DOTALL pattern matches each tag pair separately and across line breaks. For
     * example, "<VISI> a </VISI>x<VISI>b</VISI>" gives ["a","b"], and input with no tags gives an
     * empty list.
     */
    private List<String> extractOptions(String input) {
        List<String> options = new ArrayList<>();
        Matcher matcher = VISI_TAG_PATTERN.matcher(input);
        while (matcher.find()) {
            options.add(matcher.group(1).trim());
        }
        return options;
    }

    private void addOptionsIntoTheResponse(List<String> options) {
        JSONArray optionsArray = new JSONArray(options);
        response.put("options", optionsArray);
    }
}
