/*
 * Builds the streamed chat prompt that answers a question from retrieved document text with §n§
 * citations. The constructor picks a rule sentence for creative or fact-only answers, each looked
 * up through LLMPromptConfigWithDatabaseDefaults with a built-in fallback, and inserts it into the
 * system template. It numbers the source texts into an XML block inside the user prompt. It sets
 * fixed sampling options plus a temperature taken from the stored options for the chosen rule.
 */
package com.calvitra.llm;

import com.calvitra.licensereader.VTLicenseReader;
import com.calvitra.service.DefaultLLMPromptService;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class LLMDocumentRagPrompt {
    private final PromptLLM prompt;
    private final LLMPromptConfigWithDatabaseDefaults config;
    public static final String PROMPT_TEMPLATE_KEY = "documentRagTemplate";
    private static final String DATABASE_PROMPT_KEY = "document_rag";
    private static final String DATABASE_PROMPT_CREATIVITY_RULE_KEY = "document_rag_creativity_rule";
    public static final String DEFAULT_RULE_CREATIVITY = "Use only the information from the provided sources as your source of truth. If you cannot fulfil the user request, explain why and give them options that would be closer to what they have asked for.";
    public static final String DEFAULT_RULE_FACT = "If the sources don't contain relevant information to fulfill the user request, respond with \"We found no relevant information in this collection's files.\"";
    private static final String DATABASE_PROMPT_FACT_RULE_KEY = "document_rag_fact_rule";
    private static final String TEMPERATURE = "temperature";
    /**
     * Contains exactly one %s, filled by the chosen rule as response rule 4. Because it goes
     * through String.format, any template the lookup returns must keep one %s and write literal
     * percent signs as %%.
     */
    public static final String DEFAULT_PROMPT_TEMPLATE = """
            You are a helpful AI assistant specialized in providing accurate, well-cited answers based on provided source documents. Your task is to answer user requests using ONLY the information from the given sources.
            
            RESPONSE RULES:
            1. Use ONLY information from the provided sources
            2. ALWAYS cite your sources using ONLY the format §source_id§, open section sign §, the value of the source id and close the section sign §
            3. The value of the source_id MUST be the exact integer number contained in the tags <source_id> and </source_id>
            4. %s
            5. Multiple citations §1§ §2§ and so on, can be used when combining information from different sources
            6. Do not make assumptions or add information beyond what's in the sources
            7. There is no source_id equal to 0. All source_id must be bigger than 0
            8. Before using any citation, double-check that the source_id exists in the provided sources
            9. NEVER use a source_id that isn't present in the provided XML sources
            10. All source_id must be an integer number
            11. Do not use roman numeral or floating point numbers for source_id
            12. Do not include a source list at the end of your response. The user has this information already.
            
            SOURCE FORMAT:
            Sources will be provided in XML format:
            <sources>
                <source>
                    <source_id>1</source_id>
                    <source_snippet>source text</source_snippet>
                </source>
            </sources>
            EXAMPLE SOURCES:
            <sources>
                <source>
                    <source_id>1</source_id>
                    <source_snippet>The Golden Gate Bridge was completed in 1937. It connects San Francisco to Marin County.</source_snippet>
                </source>
                <source>
                    <source_id>2</source_id>
                    <source_snippet>The Golden Gate Bridge is painted in "International Orange" color.</source_snippet>
                </source>
            </sources>
            
            EXAMPLE CORRECT RESPONSES:
            Question: "When was the Golden Gate Bridge built and what color is it?"
            Correct Response: "The Golden Gate Bridge was completed in 1937 §1§ and is painted in "International Orange" color §2§."
            Question: "How many people cross the bridge daily?"
            Correct Response: "We found no relevant information in this collection's files."
            EXAMPLE INCORRECT RESPONSES:
            Question: "When was the Golden Gate Bridge built?"
            Incorrect Response: "The Golden Gate Bridge was completed in 1937 §3§." (WRONG - source_id 3 doesn't exist in the sources)
            Correct Response: "The Golden Gate Bridge was completed in 1937 §1§."
            
            YOUR RESPONSE MUST:
            - Be detailed and written with clarity
            - Be formatted and well-structured based on the subject matter
            - Use markdown in your response
            - Clearly indicate when information is not available
            - Synthesize information from multiple sources when appropriate
            - ALWAYS verify that each source_id exists in the provided sources before using it
            - Double-check that each citation matches the correct source of information
            - ALWAYS use the correct format for citations, which is section sign with the source_id and section sign again. Ex: §source_id§
            
            CITATION VERIFICATION STEPS:
            1. Before writing a citation, look at the provided XML sources
            2. Find the exact source containing your information
            3. Use ONLY the source_id number from the <source_id> tags
            4. Verify that the citation matches the correct source of information
            5. Never use a source_id that isn't present in the provided sources
            Process user requests using the provided sources and these guidelines.""";
    public LLMDocumentRagPrompt(DefaultLLMPromptService defaultLLMPromptService, String userPrompt, List<String> texts, String sessionId, boolean useCreativity){
        this.config = new LLMPromptConfigWithDatabaseDefaults(new VTLicenseReader(), defaultLLMPromptService);

        String rule = useCreativity? config.getSystemPromptWithDatabaseFallback("", DATABASE_PROMPT_CREATIVITY_RULE_KEY, DEFAULT_RULE_CREATIVITY) : config.getSystemPromptWithDatabaseFallback("", DATABASE_PROMPT_FACT_RULE_KEY, DEFAULT_RULE_FACT);
        // Rule text and options share the same key, so useCreativity switches the instruction and
        // the stored temperature together.
        Map<String, Object> llmOptions = useCreativity? config.getLLMOptions(DATABASE_PROMPT_CREATIVITY_RULE_KEY) : config.getLLMOptions(DATABASE_PROMPT_FACT_RULE_KEY);
        String systemPrompt = getSystemPrompt(rule);
        // These sampling settings are fixed here and sent as strings; only temperature comes from
        // stored options.
        String numCtx = "8096";
        String repeatPenalty = "1.2";
        String topK = "35";
        String topP = "0.8";
        // Falls back to "0.0" when the chosen rule's options have no temperature entry.
        String temperature = llmOptions.containsKey(TEMPERATURE) ? llmOptions.get(TEMPERATURE).toString(): "0.0";

        String finalUserPrompt = getUserPromptWithSources(userPrompt, getSourcesAsXml(texts));
        // Always a streamed CHAT request tied to the given session.
        this.prompt = new PromptLLM(finalUserPrompt, systemPrompt, LLMOperation.CHAT)
                .setSessionId(sessionId)
                .setStream(true)
                .addLLMOption("temperature", temperature)
                .addLLMOption("num_ctx", numCtx)
                .addLLMOption("repeat_penalty", repeatPenalty)
                .addLLMOption("top_k", topK)
                .addLLMOption("top_p", topP);
    }

    /**
     * Sources come first and the request last. The arguments are inserted by formatted, so percent
     * signs inside them are not interpreted.
     */
    private String getUserPromptWithSources(String userPrompt, String sourcesAsXml) {
        return ("Here it is the sources : %s\n* In case of finding relevant information, cite the sources using the format §source_id§, open section sign §, the value of the source id and close the section sign §.\n" +
                "* Multiple citations §1§ §2§ and so on, can be used when combining information from different sources\n" +
                "Here it is the user request : %s\n\n\n").formatted(sourcesAsXml, userPrompt);
    }

    private String getSystemPrompt(String rule) {
        // The config is initialised before the template is read.
        config.init();

        String systemPrompt = config.getSystemPromptWithDatabaseFallback(PROMPT_TEMPLATE_KEY,DATABASE_PROMPT_KEY,DEFAULT_PROMPT_TEMPLATE);
        return String.format(systemPrompt, rule);
    }

    /**
     * Numbers texts from 1, so id i wraps texts.get(i - 1), the same 1-based numbering
     * LLMCitationProcessor reverses when the lists share an order. Snippets are inserted without
     * escaping. Example: ["a", "b"] gives ids 1 and 2 separated by a blank line, and an empty list
     * gives an empty sources element.
     */
    private static String getSourcesAsXml(List<String> texts) {
        return ("\n\n<sources>%s</sources>\n").formatted(IntStream.range(1, texts.size() + 1).boxed()
                .map(i -> ("<source><source_id>" + i + "</source_id><source_snippet>" + texts.get(i - 1) + "</source_snippet></source>"))
                .collect(Collectors.joining("\n\n")));
    }

    public PromptLLM getPrompt() {
        return prompt;
    }

    public LLMPromptConfigWithDatabaseDefaults getConfig() {
        return config;
    }
}
