/*
 * Builds the streaming chat prompt for a conversation. It reads the model options stored under the
 * chat prompt key, using the license reader and prompt service for defaults, and copies only the
 * temperature into a chat prompt that has context enabled and the history as its text.
 */
package com.calvitra.llm;

import com.calvitra.licensereader.VTLicenseReader;
import com.calvitra.service.DefaultLLMPromptService;

import java.util.Map;

public class LLMChatPrompt {
    private static final String TEMPERATURE = "temperature";
    private static final String DATABASE_PROMPT_KEY = "visi_chat";

    private final PromptLLM prompt;

    public LLMChatPrompt(final DefaultLLMPromptService defaultLLMPromptService,
                            final String chatHistory) {
        final LLMPromptConfigWithDatabaseDefaults llmPromptConfig = new LLMPromptConfigWithDatabaseDefaults(
                new VTLicenseReader(),
                defaultLLMPromptService);
        // A new config object and license reader are created for every prompt, so the options
        // reflect the stored values at the moment of construction.
        final Map<String, Object> llmOptions = llmPromptConfig.getLLMOptions(DATABASE_PROMPT_KEY);
        // The history fills the first text argument and the second is left empty. The temperature
        // must be present in the options, because a missing value makes toString throw and
        // construction fail.
        this.prompt = new PromptLLM(chatHistory, "", LLMOperation.CHAT)
                .setStream(true)
                .useContext(true)
                .addLLMOption(TEMPERATURE, llmOptions.get(TEMPERATURE).toString());

    }

    public PromptLLM getPrompt() {
        return prompt;
    }
}
