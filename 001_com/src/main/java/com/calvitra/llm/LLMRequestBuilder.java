package com.calvitra.llm;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.utils.JsonSanitizer;

public class LLMRequestBuilder {

    private final LLMConfiguration configuration;

    public LLMRequestBuilder(LLMConfiguration configuration) {
        this.configuration = configuration;
    }

    public String buildRequestJSON(PromptLLM prompt) throws JsonProcessingException {
        // Non-Ollama configurations always use the chat request format
        if(!(configuration instanceof OllamaConfiguration)) {
            return buildChatRequestJSON(prompt);
        }
        
        if (prompt.getOperation() == LLMOperation.INSTRUCTION) {
            return buildInstructionRequestJSON(prompt);
        } else if (prompt.getOperation() == LLMOperation.CHAT) {
            return buildChatRequestJSON(prompt);
        } else {
            throw new IllegalArgumentException("Invalid LLM operation");
        }
    }

    private String buildChatRequestJSON(PromptLLM prompt) throws JsonProcessingException {
        String messages = getListOfPromptsAsString(prompt);
        return transformStringIntoJSON(configuration.getChatJson(prompt, messages));
    }

    private String getListOfPromptsAsString(PromptLLM prompt) {
        if (prompt.hasContext()) {
            return prompt.getUserPrompt();
        }

        String JSON_TEMPLATE = """
            {
              "role": "%s",
              "content": "%s"
            }""";

        String systemPrompt = String.format(JSON_TEMPLATE, "system", JsonSanitizer.sanitize(prompt.getSystemPrompt().orElse("")));
        String userPrompt = JsonSanitizer.sanitize(prompt.getUserPrompt());
        userPrompt = userPrompt.replace("\\\\u0009", " "); // replace escaped tab sequences with spaces

        return systemPrompt
                + ", "
                + String.format(JSON_TEMPLATE,
                "user",
                userPrompt
        );
    }

    private String buildInstructionRequestJSON(PromptLLM prompt) throws JsonProcessingException {
        return transformStringIntoJSON(configuration.getInstructionJson(prompt));
    }

    private String transformStringIntoJSON(String jsonString) throws JsonProcessingException {
        // Parse the JSON to validate and normalise it
        ObjectMapper mapper = new ObjectMapper();
        JsonNode jsonNode = mapper.readTree(jsonString);
        return mapper.writeValueAsString(jsonNode);
    }
}
