-- Stored default for the Visi chat (key visi_chat): LLMChatPrompt reads its temperature from
-- llm_options and has no fallback. Values are the built-in originals of DefaultLLMPromptController.
INSERT INTO default_llm_prompts (prompt_key, prompt_type, prompt_template, system_prompt, description, llm_options,
                                 created_at, updated_at)
VALUES ('visi_chat', 'chat', '',
        'You are Visi, the AI writing assistant for CalviTra VT Writer. Your purpose is to help users create impactful, and professional business content. Thoroughly research the topic and provide comprehensive and well-informed responses. You are an expert in effective business communication. Use markdown in your response.',
        'System prompt of the Visi chat', '{"temperature": "0.7"}', now(), now())
ON CONFLICT (prompt_key) DO NOTHING;
