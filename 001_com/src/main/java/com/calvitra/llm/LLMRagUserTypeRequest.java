/*
 * Builds a fixed, non-streaming chat prompt whose instruction text asks a model to classify a user
 * request as needing CREATIVITY or FACT and to answer in RESPONSE_CHECK, TYPE and REASON tags. It
 * is assembled once in the constructor from hard-coded text and options, with no config lookup,
 * and getPrompt returns the same object each time.
 */
package com.calvitra.llm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LLMRagUserTypeRequest {

    private static final Logger log = LoggerFactory.getLogger(LLMRagUserTypeRequest.class);
    private final PromptLLM prompt;

    public static final String PROMPT_TEMPLATE_KEY = "documentRagTemplate";

    private static final String DEFAULT_PROMPT_TEMPLATE =
            "You are responsible for identifying if the response to the user request needs creativity or if it can be replied pured based on facts. The response for the classification can be identified by two types, CREATIVITY or FACT.\n"
            +"Your job is to identify if the user request needs CREATIVITY or FACT to be replied and return the response using the following format :\n\n"
            +"<RESPONSE_CHECK><TYPE>CREATIVITY</TYPE><REASON> Your explanation why you think it is a CREATIVITY type</REASON></RESPONSE_CHECK>\n"
            +"or\n"
            +"<RESPONSE_CHECK><TYPE>FACT</TYPE><REASON> Your explanation why you think it is a FACT type </REASON></RESPONSE_CHECK>\n\n"
            +"Do not include any additional information or comments in your response and do not answer the user request in the response. Your focus is to identify if the user request needs CREATIVITY or FACT to be replied.\n";


    public LLMRagUserTypeRequest(String userPrompt, String sessionId) {



        // These are the same option values as the keyword extraction prompt, also set as strings.
        String temperature = "0.0";
        String num_ctx = "8096";
        String repeat_penalty = "1.2";
        String top_k = "35";
        String top_p= "0.8";

        // The user request is the first argument and the classification instructions the second,
        // the system-prompt position used elsewhere. All options are strings, forceJson included.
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
