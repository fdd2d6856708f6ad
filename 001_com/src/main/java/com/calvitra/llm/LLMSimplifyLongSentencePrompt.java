/*
 * Builds the streamed instruction prompt that asks a model to rewrite one long sentence as three
 * simpler versions, each wrapped in <VISI> tags. The constructor only stores the paragraph and
 * creates the config. getPrompt then initializes that config and resolves the user template and
 * system prompt, falling back to the constants below. It fills the paragraph into the template,
 * sanitizes the result for JSON and attaches the model options stored under the database key.
 */
package com.calvitra.llm;

import com.calvitra.licensereader.VTLicenseReader;
import com.calvitra.service.DefaultLLMPromptService;
import com.calvitra.utils.JsonSanitizer;

import java.util.Map;

public class LLMSimplifyLongSentencePrompt {
    private final String paragraph;
    private final LLMPromptConfigWithDatabaseDefaults config;
    /**
     * Config key checked for a user-template override before the database and built-in fallbacks.
     */
    private static final String PROMPT_TEMPLATE_KEY = "simplifyLongSentTemplate";
    /**
     * One database key serves the template, system prompt and model-option lookups for this prompt
     * type.
     */
    private static final String DATABASE_PROMPT_KEY = "simplify_long_sentence";
    /**
     * Must hold exactly one %s, because getPrompt formats it with a single argument. The same
     * holds for any override found through the config keys: an extra specifier throws, and a
     * missing one drops the paragraph.
     */
    public static final String DEFAULT_PROMPT_TEMPLATE =
            "<text_to_simplify>\n%s\n</text_to_simplify>\n" +
                    "Follow these guidelines for simplification:\n\n" +
                    "1. Use simple, everyday language that a general audience can understand.\n" +
                    "2. Break up long sentences into shorter ones.\n" +
                    "3. Replace technical jargon or scientific terms with plain language explanations.\n" +
                    "4. Focus on the main message and avoid unnecessary details.\n" +
                    "5. Ensure the meaning is clear and easy to understand.\n" +
                    "6. You must add the content of each version within the XML tags <VISI> and </VISI>\n" + 
                    "7. Provide three simplified versions of the text, each more simplified than the last.\n\n" +
                    "Output Format:"+ // There are <VISI> tags here
                    "<VISI>[Most simplified version here]</VISI>"+
                    "<VISI>[Moderately simplified version here]</VISI>"+
                    "<VISI>[Least simplified (but still easy to understand) version here]</VISI>\n";


    private static final String SYSTEM_PROMPT_KEY = "simplifyLongSentPrompt";
    public static final String SYSTEM_PROMPT =
                "You will be provided with a long text sentence contained between <text_to_simplify> and <text_to_simplify> tags. " +
                "Your task is to simplify it, generating three versions that are easier to understand. You must add the content of each version within the XML tags <VISI> and </VISI>. " +
                "You must follow the guidelines provided by the guideline section and do not include any additional information or comments in your response.";
    public LLMSimplifyLongSentencePrompt(DefaultLLMPromptService defaultLLMPromptService, String paragraph) {
        this.paragraph = paragraph;
        config = new LLMPromptConfigWithDatabaseDefaults(new VTLicenseReader(),defaultLLMPromptService);
    }
    public PromptLLM getPrompt() {
        // init runs on every call, so each prompt reflects the config as it is now, not as it was
        // when the object was built.
        config.init();
        String promptTemplate = config.getValueWithDatabaseFallback(PROMPT_TEMPLATE_KEY, DATABASE_PROMPT_KEY, DEFAULT_PROMPT_TEMPLATE);
        String systemPrompt = config.getSystemPromptWithDatabaseFallback(SYSTEM_PROMPT_KEY, DATABASE_PROMPT_KEY, SYSTEM_PROMPT);
        // Formatting happens before sanitizing, so the paragraph's own characters are sanitized
        // along with the template. A % inside the paragraph is harmless because it is an argument,
        // not part of the format string.
        String prompt = JsonSanitizer.sanitize(String.format(promptTemplate, paragraph));
        Map<String, Object> llmOptions = config.getLLMOptions(DATABASE_PROMPT_KEY);

       // Streaming is on and context is off, so each request stands alone and its answer is
       // delivered in chunks.
       return new PromptLLM(prompt, systemPrompt, LLMOperation.INSTRUCTION)
               .setStream(true)
               .useContext(false)
               .addLLMOptions(llmOptions);
    }
}
