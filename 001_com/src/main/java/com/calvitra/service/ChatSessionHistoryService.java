/*
 * Keeps a chat transcript for each session in the store and turns it into the message list sent to
 * a language model. createChatSessionHistory loads or starts the session's transcript, seeds it
 * with a system prompt on first use and appends the new message.
 * getPreviousChatSessionAsStringOrCreateOneIfDoesNotExists builds on that: it drops unanswered
 * turns through trimIncompleteChatMessages, re-appends the newest message and renders every entry
 * as comma-joined JSON objects. The system prompt text comes from DefaultLLMPromptService under
 * the key "visi_chat", with SYSTEM_PROMPT as the fallback.
 */
package com.calvitra.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.domain.ChatHistory;
import com.calvitra.domain.ChatSessionHistory;
import com.calvitra.domain.ChatSessionHistoryStore;
import com.calvitra.domain.SessionDetails;
import com.calvitra.utils.JsonSanitizer;

import jakarta.transaction.Transactional;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class ChatSessionHistoryService {

   /**
    * Used as both the role and the prompt type of the seeded system entry, and
    * trimIncompleteChatMessages keeps every entry whose role equals it.
    */
   public static final String SYSTEM = "system";
   /**
    * Used only when the store holds no system prompt for the chat key.
    */
   public static final String SYSTEM_PROMPT = "You are Visi, the AI writing assistant for CalviTra VT Writer. " +
                                              "Your purpose is to help users create impactful, and professional business content. " +
                                              "Thoroughly research the topic and provide comprehensive and well-informed responses." +
                                              " You are an expert in effective business communication. Use markdown in your response.";
    private final ChatSessionHistoryStore chatSessionHistoryStore;
    private final SessionDetails sessionDetails;
    private final DefaultLLMPromptService defaultLLMPromptService;

    public Optional<ChatSessionHistory> findById(String sessionId) {
        return chatSessionHistoryStore.findById(sessionId);
    }

    public void removeAllSessionChat() {
        chatSessionHistoryStore.deleteAll();
    }

    public void saveChatSessionHistory(ChatSessionHistory chatSessionHistory) {
        chatSessionHistoryStore.save(chatSessionHistory);
    }

    @Transactional
    public ChatSessionHistory createChatSessionHistory(String sessionId, String message, String role, String promptType) {
        // A new session starts with an empty mutable list owned by the current session user, so
        // its first call always takes the seeding branch below.
        ChatSessionHistory chatSession = findById(sessionId).orElse(new ChatSessionHistory(sessionId, new ArrayList<>(), sessionDetails.getSessionUser()));
        List<ChatHistory> chatHistory = chatSession.getChatHistory();
        // Fetch system prompt from database, fallback to hardcoded default if not found
        String systemPrompt = defaultLLMPromptService.getSystemPromptOrDefault("visi_chat", SYSTEM_PROMPT);
        // Only an empty transcript gets the system entry, so it is written once per session and
        // always sits first.
        if (chatHistory.isEmpty())
            chatHistory.add(new ChatHistory(SYSTEM, systemPrompt, new Timestamp(System.currentTimeMillis()), SYSTEM));
        chatHistory.add(new ChatHistory(role, message, new Timestamp(System.currentTimeMillis()), promptType));
        chatSession.setChatHistory(chatHistory);
        // The returned entity is the saved one, holding the system entry if one was just added and
        // the new message.
        return chatSessionHistoryStore.save(chatSession);
    }

    @Transactional
    public String getPreviousChatSessionAsStringOrCreateOneIfDoesNotExists(String sessionId, String message, final String promptUser, String promptType) {
       final String JSON_TEMPLATE = "{\n" +
                                    "  \"role\": \"%s\",\n" +
                                    "  \"content\": \"%s\"\n" +
                                    "}\n";

        // The incoming message is stored before anything is read, so the persisted transcript
        // includes it even if the formatting below fails.
        ChatSessionHistory chatHistory = createChatSessionHistory(sessionId, message, promptUser, promptType);
        ObjectMapper mapper = new ObjectMapper();
        // The newest entry is taken before trimming because it is a user message with no reply
        // yet, and trimming would drop it.
        List<ChatHistory> chatHistories = mapper.convertValue(chatHistory.getChatHistory(), new TypeReference<List<ChatHistory>>() {
        });

        // Preserve the last message (user's intent from current request)
        ChatHistory lastMessage = chatHistories.get(chatHistories.size() - 1);

        // Trim incomplete messages to ensure only paired user/assistant messages are sent to LLM
        chatHistories = trimIncompleteChatMessages(chatHistories);

        // Add the last message back (it's the current user's intent which must be preserved)
        chatHistories.add(lastMessage);

        // The output is a run of JSON objects joined by ", " with no surrounding brackets, ordered
        // by timestamp. Sorting an ordered stream is stable, so entries stamped in the same
        // millisecond, such as the system entry and the first message, keep their list order.
        return chatHistories.stream()
               .sorted(Comparator.comparing(ChatHistory::getTimestamp))
               .map(item -> JSON_TEMPLATE.formatted(item.getRole(), JsonSanitizer.sanitize(item.getMessage())))
               .collect(Collectors.joining(", "));
    }

    public void deleteChatSessionBySessionIdAndUser(String sessionId, Long userId) {
        chatSessionHistoryStore.deleteChatSessionBySessionIdAndUser(sessionId, userId);
    }

    /**
     * Filters out incomplete message context before sending to LLM by discarding incomplete messages.
     * Only valid user->assistant pairs are kept. Any user message without a following assistant message is dropped.
     *
     * @param chatHistories The complete chat history
     * @return A trimmed list containing only complete user-assistant message pairs (plus system prompts)
     */
    private List<ChatHistory> trimIncompleteChatMessages(List<ChatHistory> chatHistories) {
        if (chatHistories == null || chatHistories.isEmpty()) {
            return new ArrayList<>();
        }

        List<ChatHistory> filtered = new ArrayList<>();

        // Example: [system, user A, user B, assistant B, user C] gives [system, user B, assistant
        // B]. User A is dropped because a user follows it, user C because nothing follows it. Any
        // assistant or other entry that does not come directly after a user falls through the loop
        // and is skipped.
        for (int i = 0; i < chatHistories.size(); i++) {
            ChatHistory current = chatHistories.get(i);

            // Always keep system prompts
            if (SYSTEM.equals(current.getRole())) {
                filtered.add(current);
                continue;
            }

            // Check if this is a user message with a matching assistant response
            if ("user".equals(current.getRole()) && i + 1 < chatHistories.size()) {
                ChatHistory next = chatHistories.get(i + 1);

                // Only keep if next message is from assistant (valid pair)
                if ("assistant".equals(next.getRole())) {
                    filtered.add(current);      // Keep user message
                    filtered.add(next);         // Keep assistant response
                    // Stepping past the assistant here stops it from being checked again as a
                    // standalone entry.
                    i++;                        // Skip next since we've already added it
                }
                // If next is NOT assistant, we drop the user message
            }
        }

        return filtered;
    }

    public ChatSessionHistoryService(final ChatSessionHistoryStore chatSessionHistoryStore,
                                     final SessionDetails sessionDetails,
                                     final DefaultLLMPromptService defaultLLMPromptService) {
        this.chatSessionHistoryStore = chatSessionHistoryStore;
        this.sessionDetails = sessionDetails;
        this.defaultLLMPromptService = defaultLLMPromptService;
    }
}
