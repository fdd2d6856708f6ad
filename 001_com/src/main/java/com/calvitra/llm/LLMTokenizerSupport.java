/*
 * Trims a JSON chat history to fit a token budget by keeping the newest messages and cutting the
 * message that crosses the limit from its start. Token counts come from countTokens, which tries
 * three counters in order: a Hugging Face tokenizer loaded from a configured path, then
 * MistralTokenEncoder, then the jtokkit CL100K_BASE encoding scaled by a factor. Each counter is
 * created lazily on first use and kept in a field. chomp splits text into runs of words and runs
 * of whitespace, then uses findTokenPivot to keep the longest tail that fits. findTokenPivot is a
 * binary search over findTokenLength sums.
 */
package com.calvitra.llm;

import ai.djl.huggingface.tokenizers.HuggingFaceTokenizer;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.knuddels.jtokkit.Encodings;
import com.knuddels.jtokkit.api.Encoding;
import com.knuddels.jtokkit.api.EncodingType;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class LLMTokenizerSupport {
    private static final Logger log = LoggerFactory.getLogger(LLMTokenizerSupport.class);
    protected volatile Encoding encoding = null;
    /**
     * Compiled in setup. chomp relies on it, so the bean must have passed post-construction before
     * chomp is called.
     */
    protected Pattern wordsAndSpacesPattern = null;
    protected MistralTokenEncoder mistralTokenEncoder = null;
    protected HuggingFaceTokenizer huggingFaceTokenizer = null;
    public static final String
            WORDS_AND_SPACES_REGEX = "(\\S+)|(\\s+)";
    /**
     * Set once, when loading the encoding runs out of memory, so later calls stop retrying. After
     * that, getEncoding returns null.
     */
    private volatile boolean initializationFailed = false;
    @Value("${visi.hugging-face-transformers.enabled}")
    protected boolean huggingFaceEnabled;
    @Value("${visi.hugging-face-transformers.path}")
    protected String huggingFaceTokenizerJSONPath;
    @Value("${visi.mistral-builtin-token-counter}")
    protected boolean mistralBuiltinTokenCounterEnabled;
    /**
     * Multiplies only the jtokkit count. The Hugging Face and Mistral counts are used unscaled.
     */
    @Value("${visi.token-count-factor}")
    protected double tokenCountFactor;

    @PostConstruct
    private void setup() {
        wordsAndSpacesPattern = Pattern.compile(WORDS_AND_SPACES_REGEX);
    }

    /**
     * A null limit returns the input untouched. Input that cannot be parsed gives "[]".
     */
    public String ensureMessagesFitTokenLimit(String messages, Integer maxTokenLimit) {
        if (maxTokenLimit == null) {
            return messages;
        }

        ObjectMapper objectMapper = new ObjectMapper();
        List<Map<String, Object>> srcList;
        try {
            srcList = objectMapper.readValue(messages, new TypeReference<List<Map<String, Object>>>() {
            });
        } catch (Exception e) {
            log.error("Problem parsing the messages body");
            return "[]";
        }

        List<Map<String, Object>> destList = new ArrayList<>();

        int i = srcList.size();
        int consumed = 0;

        // message are crawled in from the end to the beginning until the token consumed limit is reached
        while (i != 0) {
            if (consumed == maxTokenLimit) { // check first then iterate to the previous message
                break;
            }
            // Walking backwards means the newest messages are always kept first. Example: limit
            // 10, and messages costing 4, 5 and 6 tokens from oldest to newest. The 6 fits
            // (consumed 6). The 5 would reach 11, so it is chomped to its last 4 tokens and the
            // loop ends. The 4-token message is dropped.
            Map<String, Object> message = srcList.get(--i);
            // Every message needs non-null "content" and "role" entries, because toString is
            // called on both.
            String content = message.get("content").toString();
            String role = message.get("role").toString();
            int tokenCount = countTokens(content);
            if (consumed + tokenCount <= maxTokenLimit) {
                destList.add(0, message);
                consumed += tokenCount;
            } else {
                // this is the line where the messages is over the limit
                content = chomp(content, maxTokenLimit - consumed); // make it fit
                // The cut text replaces the content inside the parsed map, so the emitted JSON
                // carries the shortened text.
                message.put("content", content);
                if (role.equals("system") || role.equals("assistant")) {
                    // treat a too long pre-prompt or answer as if it's a system message so that the model will respond to the instruction
                    message.put("role", "system");
                    if (content.isEmpty()) {
                        break; // no token left to consume, stop here. consumed <= maxTokenLimit.
                    }
                }
                // A user message is kept even when chomped to empty text. Only system and
                // assistant messages are dropped when empty.
                destList.add(0, message); // it will fit, end here
                break;
            }
        }

        try {
            // destList keeps the original order because each kept message was inserted at index 0.
            return objectMapper.writeValueAsString(destList);
        } catch (Exception exception) {
            log.warn("Issue writing {}", destList);
            return "[]";
        }
    }

    /**
     * For binary search. Returns the token length for a range of parts (from left to right).
     */
    public int findTokenLength(List<String> parts, int left, int right) {
        // Joins parts left..right inclusive and counts them in one call, so tokens that span part
        // boundaries are counted as the tokenizer forms them.
        StringBuilder sb = new StringBuilder();
        for (int i = left; i <= right; i++) sb.append(parts.get(i));
        return countTokens(sb.toString());
    }

    /**
     * Find the number of parts to make a string with {@code left} to {@code right} parts that is at most {@code max} tokens.
     * <p>
     * Binary search to find the max part length index included to make the
     * given string at most max tokens.
     */
    public int findTokenPivot(List<String> parts, int left, int right, int max) {
        // Each time the left half fits, its tokens are deducted from max and the search moves
        // right, so the budget is spent on the leading parts. Example with five one-token parts
        // and max 3: middle 2 counts 3, so left becomes 3 and max 0. Then middle 3 counts 1, so
        // right becomes 3. The final check finds 1 > 0 and returns 3.
        while (left != right) {
            if (right < 0) {
                break;
            }
            int middle = (left + right) >> 1; // don't want to use the left > right condition for left <= right
            int count = findTokenLength(parts, left, middle);
            // A range that counts zero tokens fits, so the search moves right.
            if (count == 0) {
                left = middle + 1;
                continue;
            }
            if (max < count) {
                right = middle;
            } else { // max >= count i.e. count is no greater than max
                left = middle + 1; // don't want another left > right check
                max -= count;
            }
        }
        // An empty list arrives with right = -1 and returns 0 here.
        return right == left && findTokenLength(parts, left, right) <= max
                ? left + 1
                : left; // left should be right+1 if left <= right; and it'll still be in order. but it won't for left > right
    }

    public String chomp(String s, int max) {
        Matcher matcher = wordsAndSpacesPattern.matcher(s);
        List<String> parts = new ArrayList<>();
        while (matcher.find())
            parts.add(matcher.group());

        // binary search, but parts need to be reversed
        Collections.reverse(parts);
        List<String> usedParts = new ArrayList<>();
        // Reversing makes the search keep the trailing parts, and inserting each at index 0
        // restores reading order. Example: "a b c" with max 3 and one token per part reverses to
        // c, space, b, space, a. Three parts are kept, and the result is "b c".
        int pivot = findTokenPivot(parts, 0, parts.size() - 1, max);
        for (int i = 0; i < pivot; i++) usedParts.add(0, parts.get(i));
        return String.join("", usedParts);
    }

    public int countTokens(String text) {
        // The first enabled counter that loads wins. A failed load leaves its field null, so the
        // next call tries to load it again, and the following counter is used meanwhile.
        if (huggingFaceEnabled) {
            initializeHuggingFaceTokenizer();
            if (huggingFaceTokenizer != null) return huggingFaceTokenizer.tokenize(text).size();
        }
        if (mistralBuiltinTokenCounterEnabled) {
            initializeMistralTokenEncoder();
            if (mistralTokenEncoder != null) return mistralTokenEncoder.tokenize(text).size();
        }
        // The product is truncated. 100 tokens with factor 1.2 gives 120, and 10 tokens with
        // factor 0.95 gives 9.
        return (int) (getEncoding().countTokens(text) * tokenCountFactor);
    }

    private synchronized void initializeHuggingFaceTokenizer() {
        if (huggingFaceTokenizer == null) {
            try {
                huggingFaceTokenizer = HuggingFaceTokenizer.newInstance(
                        Path.of(huggingFaceTokenizerJSONPath));
            } catch (IOException exception) {
                log.error("Can't setup Hugging Face Tokenizer! Falling back to defaults", exception);
            }
        }
    }

    private synchronized void initializeMistralTokenEncoder() {
        if (mistralTokenEncoder == null) {
            try {
                mistralTokenEncoder = new MistralTokenEncoder();
            } catch (IOException exception) {
                log.error("Can't setup Mistral Token Encoder! Falling back to defaults", exception);
            }
        }
    }

    private Encoding getEncoding() {
        if (encoding == null && !initializationFailed) {
            // Double-checked, so only one thread builds the registry while the common path stays
            // free of locking.
            synchronized (this) {
                if (encoding == null && !initializationFailed) {
                    try {
                        encoding = Encodings.newDefaultEncodingRegistry().getEncoding(EncodingType.CL100K_BASE);
                    } catch (OutOfMemoryError e) {
                        // jtokkit throws OOM when increasing heap size might help
                        log.error("Failed to load encoding registry due to insufficient memory. Review heap settings.", e);
                        initializationFailed = true;
                    }
                }
            }
        }
        return encoding;
    }
}
