/*
 * Builds a fixed, non-streaming chat prompt whose instruction text asks a model to pull search
 * keywords and related terms from a user query and return them as a comma-separated list.
 * Everything is assembled once in the constructor, and getPrompt returns the same object each
 * time.
 */
package com.calvitra.llm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LLMRagKeyWordsExtraction {

    private static final Logger log = LoggerFactory.getLogger(LLMRagKeyWordsExtraction.class);
    private final PromptLLM prompt;

    public static final String PROMPT_TEMPLATE_KEY = "documentRagTemplate";

    private static final String DEFAULT_PROMPT_TEMPLATE =
            "Extract only the keywords, names, topics, or key phrases from the following user query that would be useful to search for data in a knowledge database.\n"
            +"Ignore instructions or actions such as \"summarize,\" \"explain,\" \"compare,\" or \"translate.\"\n"
            +"For each keyword or key phrase, list a few similar words, phrases, or closely related concepts that could be relevant for expanding the search.\n"
            +"Return the keywords as a comma-separated list.\n";


    public LLMRagKeyWordsExtraction(String userPrompt, String sessionId) {

        // Model options are passed as strings rather than numbers, and forceJson is added as the
        // string true. None of these values is read from any config.
        String temperature = "0.0";
        String num_ctx = "8096";
        String repeat_penalty = "1.2";
        String top_k = "35";
        String top_p= "0.8";

        // The constant goes in the second argument, the position the other prompt classes use for
        // the system prompt, while the raw user query is the first.
        this.prompt = new PromptLLM(userPrompt,DEFAULT_PROMPT_TEMPLATE,LLMOperation.CHAT)
                .setSessionId(sessionId)
                .setStream(false)
                .addLLMOption("temperature",temperature)
                .addLLMOption("num_ctx",num_ctx)
                .addLLMOption("repeat_penalty",repeat_penalty)
                .addLLMOption("top_k",top_k)
                .addLLMOption("top_p",top_p)
                .addLLMOption("forceJson","true");
    }



    public PromptLLM getPrompt() {
        return prompt;
    }


}
