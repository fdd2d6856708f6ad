/*
 * Builds the prompt for simplifying general text into three versions in <VISI> tags. It follows
 * the same config flow as the long-sentence prompt but uses its own keys and defaults. Each
 * getPrompt call re-initializes the config and resolves the template and system prompt with
 * fallback to the constants below. It then fills in the paragraph, sanitizes the text for JSON and
 * adds the model options stored under the database key.
 */
package com.calvitra.llm;

import com.calvitra.licensereader.VTLicenseReader;
import com.calvitra.service.DefaultLLMPromptService;
import com.calvitra.utils.JsonSanitizer;

import java.util.Map;

public class LLMSimplifyPrompt {
    private final String paragraph;
    private final LLMPromptConfigWithDatabaseDefaults config;
    /**
     * Config key for the user template, separate from the long-sentence keys so each prompt can be
     * tuned on its own.
     */
    private static final String PROMPT_TEMPLATE_KEY = "simplifyTemplate";
    /**
     * Database key shared by the template, system-prompt and model-option lookups.
     */
    private static final String DATABASE_PROMPT_KEY = "simplify";
    /**
     * The %s sits directly inside the tags with no surrounding newlines. Any override must keep
     * exactly one %s: an extra specifier throws when formatted with one argument, and none drops
     * the paragraph.
     */
    public static final String DEFAULT_PROMPT_TEMPLATE =
             "<text_to_simplify>%s</text_to_simplify>\n\n" +
              "Follow these guidelines for simplification:\n\n" +
              "1. You are Visi, an expert in simplifying complex information.\n" +
              "2. Your task is to rewrite the provided text to be as clear and easy to understand as possible, targeting a general audience.\n" +
              "3. Prioritize Clarity and Simplicity.\n" +
              "4. Generate three distinct simplified versions of the original text.\n" +
              "5. Present these versions from simplest (most basic) to least simple (still simplified but perhaps slightly more detailed).\n" +
              "5. You must add the content of each version within the XML tags <VISI> and </VISI>.\n\n" +
              "Output Format:<VISI>[Most simplified version here]</VISI>" +
                "<VISI>[Moderately simplified version here]</VISI>" +
                "<VISI>[Least simplified (but still easy to understand) version here]</VISI>";

    private static final String SYSTEM_PROMPT_KEY = "simplifyPrompt";
    public static final String SYSTEM_PROMPT =
            "You will be provided with text contained between <text_to_simplify> and </text_to_simplify>. " +
                    "Your task is to to generate three versions that are easier to understand. You must add the content of each version within the XML tags <VISI> and </VISI>. " +
                    "You must, follow the guidelines provided in the guidelines section and do not include any additional information or comments in your response.";

    public LLMSimplifyPrompt(DefaultLLMPromptService defaultLLMPromptService, String paragraph) {
        this.paragraph = paragraph;
        config = new LLMPromptConfigWithDatabaseDefaults(new VTLicenseReader(),defaultLLMPromptService);
    }
    public PromptLLM getPrompt() {
        // init is repeated on each call rather than in the constructor, so later config changes
        // are picked up.
        config.init();
        String promptTemplate = config.getValueWithDatabaseFallback(PROMPT_TEMPLATE_KEY, DATABASE_PROMPT_KEY, DEFAULT_PROMPT_TEMPLATE);
        String systemPrompt = config.getSystemPromptWithDatabaseFallback(SYSTEM_PROMPT_KEY, DATABASE_PROMPT_KEY, SYSTEM_PROMPT);
        // A null paragraph is formatted as the text "null" rather than failing. Sanitizing applies
        // to the whole filled template.
        String prompt = JsonSanitizer.sanitize(String.format(promptTemplate, paragraph));
        Map<String, Object> llmOptions = config.getLLMOptions(DATABASE_PROMPT_KEY);

        // Streamed, without context and as an instruction operation, with the database options
        // merged in last.
        return new PromptLLM(prompt, systemPrompt, LLMOperation.INSTRUCTION)
                .setStream(true)
                .useContext(false)
                .addLLMOptions(llmOptions);
    }
}
