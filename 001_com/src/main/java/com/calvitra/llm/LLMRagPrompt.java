/*
 * Builds a chat prompt that answers a user question from supplied document text. The document
 * chunks are inserted into a system prompt between fixed begin and end markers, and the user
 * question is sent unchanged. The template can be replaced through the ragTemplate key in the
 * local config, which is read through a fresh LLMPromptConfig initialized during construction.
 * There is no database layer.
 */
package com.calvitra.llm;

import com.calvitra.licensereader.VTLicenseReader;

public class LLMRagPrompt {

    private final PromptLLM prompt;

    public static final String PROMPT_TEMPLATE_KEY = "ragTemplate";

    private static final String DEFAULT_PROMPT_TEMPLATE =
        "You are an expert on the text provided in the Documents section, which starts with #VISI#BEGIN#VISI# and ends with #VISI#END#VISI#. To answer questions:\n\n" +
                "* Focus exclusively on the information in the Documents section.\n" +
                "* Respond confidently, as if this knowledge is second nature to you.\n" +
                "* If unsure, simply say, \"I'm not sure based on the information provided.\"\n" +
                "* If the Documents section is empty, respond with, \"I don't have enough information to answer that.\"\n" +
                "* Avoid providing information that is not in the Documents section.\n" +
                "* The text may contain multiple pieces of information and perhaps only one will be relevant to the user prompt.\n" +
                "* The text may contain irrelevant information that should not be included in the response.\n\n" +
                "#VISI#BEGIN#VISI#\n%s\n" +
                "#VISI#END#VISI#\n";


    public LLMRagPrompt(String userPrompt, String documentChunks, String sessionId) {

        LLMPromptConfig config = new LLMPromptConfig(new VTLicenseReader());

        String systemPrompt = getSystemPrompt(documentChunks, config);

        String temperature = "0.0";
        String num_ctx = "4096";
        String repeat_penalty = "1.2";
        String top_k = "35";
        String top_p= "0.8";

        // A JSON array string naming the two marker strings as stop sequences, passed as text
        // along with the other options.
        String stop= "[\"#VISI#BEGIN#VISI#\",\"#VISI#END#VISI#\"]";

        // setStream is not called here, so streaming follows PromptLLM's default.
        this.prompt = new PromptLLM(userPrompt,systemPrompt,LLMOperation.CHAT)
                .setSessionId(sessionId)
                .addLLMOption("temperature",temperature)
                .addLLMOption("num_ctx",num_ctx)
                .addLLMOption("repeat_penalty",repeat_penalty)
                .addLLMOption("top_k",top_k)
                .addLLMOption("top_p",top_p)
                .addLLMOption("stop",stop);
    }

    private static String getSystemPrompt(String documentChunks, LLMPromptConfig config) {
        // Loads the local config on every construction; if loading fails, the hard-coded template
        // is used.
        config.init();

        String promptTemplate = config.getValue(PROMPT_TEMPLATE_KEY, DEFAULT_PROMPT_TEMPLATE);

        // documentChunks fills the single %s, and a null value becomes the text null. A
        // replacement template with two or more specifiers makes String.format throw
        // MissingFormatArgumentException.
        return String.format(promptTemplate,documentChunks);
    }


    public PromptLLM getPrompt() {
        return prompt;
    }


}
