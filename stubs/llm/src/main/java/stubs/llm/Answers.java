/*
 * Part of the LLM STAND-IN (see LlmStub): the plain rules that turn a prompt into a reply, in place of a model.
 *  - a <RESPONSE_CHECK> request gets CREATIVITY when the user asks to write or make something, else FACT;
 *  - a keyword-extraction request gets the content words of the user query, comma-separated;
 *  - numbered <sources> get the (up to two) best-matching sentences of the sources that share words with the
 *    request, each cited as §source_id§; no match gets the fallback sentence the prompt itself quotes;
 *  - a #VISI#BEGIN#VISI# documents block gets its best-matching sentences;
 *  - a prompt asking for <VISI> tags gets three rewrites of its text (active voice first when asked),
 *    from most to least simplified, each inside <VISI>...</VISI>;
 *  - anything else gets the user text rewritten plainly.
 */
package stubs.llm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

final class Answers {
    private static final Pattern SOURCE = Pattern.compile(
            "<source_id>\\s*(\\d+)\\s*</source_id>\\s*<source_snippet>(.*?)</source_snippet>", Pattern.DOTALL);
    private static final Pattern QUOTED_FALLBACK = Pattern.compile("respond with,? \"([^\"]+)\"");
    private static final Pattern ACTIVE_VOICE_TARGET = Pattern.compile("rephrasing \"(.*?)\" into active voice", Pattern.DOTALL);
    private static final Pattern PASSIVE = Pattern.compile(
            "^(.+?)\\s+(was|were|has been|have been|had been)\\s+(\\w+)\\s+by\\s+(.+?)([.!?]?)$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Map<String, String> IRREGULAR_PAST = pairs("written:wrote,taken:took,given:gave,seen:saw,"
            + "done:did,eaten:ate,driven:drove,chosen:chose,spoken:spoke,broken:broke,stolen:stole,forgotten:forgot,"
            + "known:knew,shown:showed,drawn:drew,thrown:threw,grown:grew,begun:began,sung:sang,ridden:rode,hidden:hid,"
            + "beaten:beat,bitten:bit,frozen:froze,woken:woke,sworn:swore,torn:tore,worn:wore,flown:flew,fallen:fell,"
            + "shaken:shook,forgiven:forgave,risen:rose,gone:went");
    private static final Map<String, String> AS_SUBJECT = pairs("me:I,him:he,her:she,us:we,them:they");
    private static final Map<String, String> AS_OBJECT = pairs("i:me,he:him,she:her,we:us,they:them");
    private static final Pattern SENTENCE_END = Pattern.compile("(?<=[.!?])\\s+");
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}][\\p{L}\\p{N}'-]*");
    private static final Pattern CLAUSE_BREAK = Pattern.compile(
            "\\s*;\\s*|,\\s*(?=(?:and|but|so|yet|which|while|whereas|because)\\s)|\\s+(?=(?:and|but|so|because|whereas)\\s)");
    private static final Pattern ASIDE = Pattern.compile(",\\s*(?:which|who)\\s[^,;]+,\\s*|\\s*\\([^)]*\\)");
    private static final Set<String> STOP_WORDS = Set.of(
            "a", "an", "the", "and", "or", "but", "of", "to", "in", "on", "at", "for", "with", "by", "from", "about",
            "as", "is", "are", "was", "were", "be", "been", "being", "it", "its", "this", "that", "these", "those",
            "i", "me", "my", "we", "our", "you", "your", "he", "she", "they", "them", "their", "his", "her", "what",
            "which", "who", "whom", "when", "where", "why", "how", "do", "does", "did", "can", "could", "would",
            "should", "will", "shall", "may", "might", "must", "have", "has", "had", "there", "here", "all", "any",
            "some", "into", "than", "then", "so", "if", "not", "no", "yes", "please", "tell", "give", "show", "list",
            "summarize", "summarise", "explain", "compare", "translate", "describe", "find", "us", "also");
    private static final Set<String> FILLERS = Set.of(
            "very", "really", "quite", "rather", "extremely", "basically", "actually", "literally", "just",
            "somewhat", "fairly", "highly", "truly", "totally", "certainly", "definitely", "particularly",
            "essentially", "generally", "relatively", "significantly", "indeed", "furthermore", "moreover");
    private static final Set<String> NOT_ADVERBS = Set.of(
            "only", "family", "apply", "reply", "supply", "early", "daily", "weekly", "monthly", "yearly", "rely",
            "ally", "assembly", "anomaly", "monopoly", "italy", "july", "holy", "ugly", "belly", "jelly", "silly",
            "friendly", "lovely", "likely", "costly", "elderly", "orderly", "timely", "lonely");
    private static final Set<String> CREATIVE_WORDS = Set.of(
            "write", "draft", "create", "compose", "imagine", "invent", "generate", "design", "suggest", "brainstorm",
            "poem", "story", "slogan", "email", "letter", "essay", "rewrite", "propose");
    private static final Map<String, String> PLAIN_WORDS = new LinkedHashMap<>();

    static {
        PLAIN_WORDS.put("due to the fact that", "because");
        PLAIN_WORDS.put("in spite of the fact that", "although");
        PLAIN_WORDS.put("at this point in time", "now");
        PLAIN_WORDS.put("a large number of", "many");
        PLAIN_WORDS.put("in the event that", "if");
        PLAIN_WORDS.put("with regard to", "about");
        PLAIN_WORDS.put("in order to", "to");
        PLAIN_WORDS.put("prior to", "before");
        PLAIN_WORDS.put("subsequent to", "after");
        PLAIN_WORDS.put("utilize", "use");
        PLAIN_WORDS.put("utilise", "use");
        PLAIN_WORDS.put("facilitate", "help");
        PLAIN_WORDS.put("commence", "start");
        PLAIN_WORDS.put("terminate", "end");
        PLAIN_WORDS.put("approximately", "about");
        PLAIN_WORDS.put("sufficient", "enough");
        PLAIN_WORDS.put("demonstrate", "show");
        PLAIN_WORDS.put("purchase", "buy");
        PLAIN_WORDS.put("assistance", "help");
        PLAIN_WORDS.put("additional", "more");
        PLAIN_WORDS.put("numerous", "many");
    }

    private Answers() {
    }

    /**
     * Unlike a language model, this stub picks the reply by fixed text markers, checked in this
     * order: RESPONSE_CHECK, the keyword instruction, sources, then the documents block. It builds
     * the reply by string rules alone, so the same two prompts always give the same reply, and a
     * prompt with none of the markers gets its text rewritten rather than answered.
     */
    static String answer(String systemPrompt, String userPrompt) {
        String system = unescape(systemPrompt);
        String user = unescape(userPrompt);
        String all = system + "\n" + user;
        if (all.contains("<RESPONSE_CHECK>")) return classify(user);
        if (system.contains("Extract only the keywords")) return keywords(user);
        if (user.contains("<sources>")) return cite(system, user);
        if (system.contains("#VISI#BEGIN#VISI#")) return fromDocuments(system, user);
        String text = between(user, "<text_to_simplify>", "</text_to_simplify>");
        if (text == null) text = between(user, "[TEXT TO REPHRASE]", "[END TEXT TO REPHRASE]");
        if (text == null) text = user;
        // Without <VISI> in either prompt the reply is one level-2 rewrite; with it the reply is
        // always exactly three tagged options, levels 1 to 3, each with its newlines turned into
        // spaces.
        if (!all.contains("<VISI>")) return rewrite(text, 2);
        Matcher target = ACTIVE_VOICE_TARGET.matcher(user);
        if (target.find()) text = activeVoice(target.group(1).trim());
        StringBuilder options = new StringBuilder();
        for (int level = 1; level <= 3; level++) {
            options.append("<VISI>").append(rewrite(text, level).replace('\n', ' ')).append("</VISI>");
        }
        return options.toString();
    }

    /** Prompts built for the generate call arrive JSON-escaped once more than the transport needs. */
    static String unescape(String text) {
        String result = text == null ? "" : text;
        for (int round = 0; round < 2 && result.matches("(?s).*\\\\[nrt\"\\\\u].*"); round++) {
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < result.length(); i++) {
                char c = result.charAt(i);
                if (c != '\\' || i + 1 == result.length()) {
                    out.append(c);
                    continue;
                }
                char next = result.charAt(++i);
                switch (next) {
                    case 'n' -> out.append('\n');
                    case 'r' -> { }
                    case 't' -> out.append(' ');
                    case 'u' -> {
                        if (i + 4 < result.length()) {
                            out.append((char) Integer.parseInt(result.substring(i + 1, i + 5), 16));
                            i += 4;
                        }
                    }
                    default -> out.append(next);
                }
            }
            result = out.toString();
        }
        return result;
    }

    private static String classify(String request) {
        String creative = words(request).stream().filter(CREATIVE_WORDS::contains).findFirst().orElse(null);
        if (creative != null) {
            // The reason is a fixed sentence that names only the first creative word of the
            // request, in word order, e.g. "write" for "please write a poem".
            return "<RESPONSE_CHECK><TYPE>CREATIVITY</TYPE><REASON> The request asks to " + creative
                    + " new content.</REASON></RESPONSE_CHECK>";
        }
        // Any request without a creative word gets this same fixed FACT reason.
        return "<RESPONSE_CHECK><TYPE>FACT</TYPE><REASON> The request asks for information that the files can state."
                + "</REASON></RESPONSE_CHECK>";
    }

    private static String keywords(String query) {
        String joined = String.join(", ", contentWords(query));
        return joined.isEmpty() ? query.trim() : joined;
    }

    private static String cite(String system, String user) {
        int requestStart = user.lastIndexOf("user request :");
        String request = requestStart < 0 ? user : user.substring(requestStart + "user request :".length());
        Set<String> query = contentWords(request);
        List<Object[]> scored = new ArrayList<>();
        Matcher source = SOURCE.matcher(user);
        while (source.find()) {
            List<String> best = bestSentences(source.group(2), query, 2);
            if (!best.isEmpty()) {
                scored.add(new Object[]{source.group(1), best, best.stream().mapToInt(b -> overlap(b, query)).max().getAsInt()});
            }
        }
        // When no source sentence shares a content word with the request, the reply is the
        // fallback rather than any text drawn from the sources.
        if (scored.isEmpty()) return fallback(system, request);
        scored.sort(Comparator.comparingInt((Object[] s) -> -(int) s[2]));
        StringBuilder answer = new StringBuilder();
        // At most three sources are cited, highest single-sentence overlap first, and each gives
        // at most two sentences in source order, every one ending in its source id between §
        // marks.
        for (Object[] s : scored.subList(0, Math.min(3, scored.size()))) {
            if (answer.length() > 0) answer.append("\n\n");
            for (Object sentenceObject : (List<?>) s[1]) {
                String sentence = ((String) sentenceObject).trim();
                String end = sentence.matches("(?s).*[.!?]$") ? sentence.substring(sentence.length() - 1) : ".";
                String body = sentence.replaceAll("[.!?]+$", "");
                if (answer.length() > 0 && answer.charAt(answer.length() - 1) != '\n') answer.append(' ');
                answer.append(body).append(" §").append(s[0]).append('§').append(end);
            }
        }
        return answer.toString();
    }

    private static String fromDocuments(String system, String user) {
        String documents = between(system, "#VISI#BEGIN#VISI#", "#VISI#END#VISI#");
        Set<String> query = contentWords(user);
        List<String> sentences = new ArrayList<>(sentences(documents == null ? "" : documents));
        sentences.removeIf(s -> overlap(s, query) == 0);
        if (sentences.isEmpty()) return fallback(system, user);
        sentences.sort(Comparator.comparingInt(s -> -overlap(s, query)));
        // Up to three matching sentences of the documents come back as they stand, without
        // citation marks.
        return String.join(" ", sentences.subList(0, Math.min(3, sentences.size())));
    }

    /** The prompt's own quoted "respond with" sentence; without one, says which words were not found. */
    private static String fallback(String system, String request) {
        Matcher quoted = QUOTED_FALLBACK.matcher(system);
        if (quoted.find()) return quoted.group(1);
        // A prompt without a quoted "respond with" sentence gets this fixed sentence listing the
        // request's content words.
        return "The sources say nothing about " + String.join(", ", contentWords(request)) + ".";
    }

    /** Up to max sentences of the text that share words with the query, most shared first, kept in text order. */
    private static List<String> bestSentences(String text, Set<String> query, int max) {
        List<String> all = sentences(text);
        List<String> matching = new ArrayList<>(all);
        matching.removeIf(sentence -> overlap(sentence, query) == 0);
        matching.sort(Comparator.comparingInt(sentence -> -overlap(sentence, query)));
        List<String> best = matching.subList(0, Math.min(max, matching.size()));
        return all.stream().filter(best::contains).collect(Collectors.toList());
    }

    private static int overlap(String text, Set<String> query) {
        Set<String> found = new LinkedHashSet<>(words(text));
        found.retainAll(query);
        return found.size();
    }

    /** "The report was written by the manager." becomes "The manager wrote the report."; other forms stay as they are. */
    private static String activeVoice(String sentence) {
        Matcher passive = PASSIVE.matcher(sentence.trim());
        if (!passive.matches()) return sentence;
        String object = passive.group(1);
        String aux = passive.group(2).toLowerCase(Locale.ROOT);
        String participle = passive.group(3);
        String agent = passive.group(4);
        String objectKey = object.toLowerCase(Locale.ROOT);
        object = AS_OBJECT.containsKey(objectKey) ? AS_OBJECT.get(objectKey)
                : object.matches("^(I|[A-Z]{2,}|[A-Z]\\w*[A-Z]\\w*)\\b.*") ? object : lowerFirst(object);
        agent = AS_SUBJECT.getOrDefault(agent.toLowerCase(Locale.ROOT), agent);
        boolean plural = agent.matches("(?i)(we|they|you|I)|.*\\band\\b.*|.*[^su]s");
        String verb = switch (aux) {
            case "has been", "have been" -> (plural ? "have " : "has ") + participle;
            case "had been" -> "had " + participle;
            default -> IRREGULAR_PAST.getOrDefault(participle.toLowerCase(Locale.ROOT), participle);
        };
        return capitalize(agent + " " + verb + " " + object) + (passive.group(5).isEmpty() ? "." : passive.group(5));
    }

    /** Level 1 drops asides and splits every clause, 2 splits sentences over 20 words, 3 only drops filler and wordy phrases. */
    static String rewrite(String text, int level) {
        List<String> out = new ArrayList<>();
        for (String sentence : sentences(text)) {
            String plain = plainWords(level == 1 ? ASIDE.matcher(sentence).replaceAll(" ") : sentence, level < 3);
            boolean split = level == 1 || (level == 2 && plain.split("\\s+").length > 20);
            if (!split) {
                out.add(finish(plain, sentence));
                continue;
            }
            for (String clause : clauses(plain)) out.add(finish(clause, sentence));
        }
        return String.join(" ", out);
    }

    /** Splits at semicolons and conjunctions; a piece under four words stays joined to its neighbour. */
    private static List<String> clauses(String sentence) {
        String text = sentence.replaceAll("[.!?]+$", "");
        List<String> parts = new ArrayList<>();
        List<String> separators = new ArrayList<>();
        Matcher breaks = CLAUSE_BREAK.matcher(text);
        int last = 0;
        while (breaks.find()) {
            parts.add(text.substring(last, breaks.start()));
            separators.add(breaks.group());
            last = breaks.end();
        }
        parts.add(text.substring(last));
        List<String> clauses = new ArrayList<>();
        String current = parts.get(0);
        for (int i = 1; i < parts.size(); i++) {
            String next = parts.get(i);
            if (words(current).size() < 4 || words(next).size() < 4) {
                current = current + separators.get(i - 1) + next;
            } else {
                clauses.add(connect(current.trim()));
                current = next;
            }
        }
        clauses.add(connect(current.trim()));
        return clauses;
    }

    private static String connect(String clause) {
        String[] first = clause.split("\\s+", 2);
        if (first.length < 2) return clause;
        return switch (first[0].toLowerCase(Locale.ROOT)) {
            case "and", "while", "whereas", "yet" -> first[1];
            case "which" -> "This " + first[1];
            case "because" -> "This is because " + first[1];
            default -> clause;
        };
    }

    private static String plainWords(String sentence, boolean dropAdverbs) {
        String result = sentence;
        for (Map.Entry<String, String> plain : PLAIN_WORDS.entrySet()) {
            result = result.replaceAll("(?i)\\b" + Pattern.quote(plain.getKey()) + "\\b", plain.getValue());
        }
        StringBuilder out = new StringBuilder();
        for (String word : result.trim().split("\\s+")) {
            String bare = word.replaceAll("[^\\p{L}]", "");
            String lower = bare.toLowerCase(Locale.ROOT);
            boolean filler = FILLERS.contains(lower);
            boolean adverb = dropAdverbs && lower.length() > 4 && lower.endsWith("ly") && !NOT_ADVERBS.contains(lower)
                    && bare.equals(lower);
            if ((filler || adverb) && word.length() > 0) {
                // Keep punctuation that followed the dropped word, e.g. a comma.
                String trailing = word.replaceAll("^.*?([,;:.!?]*)$", "$1");
                if (!trailing.isEmpty() && out.length() > 0) out.append(trailing);
                continue;
            }
            if (out.length() > 0) out.append(' ');
            out.append(word);
        }
        return out.toString().replaceAll("\\s+([,;:.!?])", "$1").replaceAll("([,;:])\\1+", "$1");
    }

    private static String finish(String clause, String original) {
        String trimmed = clause.trim().replaceAll("^[,;:]+\\s*", "").replaceAll("[,;:]+$", "");
        if (trimmed.isEmpty()) return "";
        String end = original.trim().endsWith("?") ? "?" : original.trim().endsWith("!") ? "!" : ".";
        return capitalize(trimmed.replaceAll("[.!?]+$", "")) + end;
    }

    private static List<String> sentences(String text) {
        return Arrays.stream(SENTENCE_END.split(text.replaceAll("\\s+", " ").trim()))
                .filter(s -> !s.isBlank()).collect(Collectors.toList());
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        Matcher word = WORD.matcher(text.toLowerCase(Locale.ROOT));
        while (word.find()) words.add(word.group());
        return words;
    }

    private static Set<String> contentWords(String text) {
        return words(text).stream().filter(w -> !STOP_WORDS.contains(w) && w.length() > 1)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private static String between(String text, String start, String end) {
        int from = text.indexOf(start);
        if (from < 0) return null;
        int to = text.indexOf(end, from + start.length());
        return to < 0 ? null : text.substring(from + start.length(), to).trim();
    }

    private static Map<String, String> pairs(String list) {
        return Arrays.stream(list.split(",")).map(pair -> pair.split(":"))
                .collect(Collectors.toMap(pair -> pair[0], pair -> pair[1]));
    }

    private static String capitalize(String text) {
        return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    private static String lowerFirst(String text) {
        return text.isEmpty() ? text : Character.toLowerCase(text.charAt(0)) + text.substring(1);
    }
}
