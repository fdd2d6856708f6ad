/*
 * Part of the TEXT-ANALYSIS API STAND-IN (see TextApiStub): the plain readability analysis of a list of
 * paragraphs, answered in the JSON form 001_com reads (AnalysisResult, ParagraphStats, SentenceStats, ...).
 * Offsets are [start, end) within the paragraph text. Lists without findings are left out, as the app reads
 * a missing list as "no issue".
 */
package stubs.textapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Analyzer {

    record Para(int index, String text) { }

    /** One watch word of the account: group, pattern, suggestions, description, caseSensitive, language. */
    record WatchEntry(String group, String pattern, List<String> suggestions, String description,
                      boolean caseSensitive, String language) { }

    record Settings(int longCut, int veryLongCut, List<String> whitelist, List<WatchEntry> watchwords) { }

    private record Tok(int start, int end, String text) { }

    private record Sent(int start, int end, List<Tok> toks, boolean passive) { }

    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+(?:['’\\-][\\p{L}\\p{N}]+)*");
    private static final Set<String> ABBREVIATIONS = Set.of("mr", "mrs", "ms", "dr", "prof", "st", "vs", "etc",
            "e.g", "i.e", "no", "fig", "inc", "ltd", "jr", "sr", "co", "approx", "dept");

    static final Set<String> BE_VERBS = Set.of("am", "is", "are", "was", "were", "be", "been", "being",
            "isn't", "aren't", "wasn't", "weren't");
    private static final Set<String> PASSIVE_FILLERS = Set.of("not", "never", "also", "often", "always", "being",
            "been", "just", "already", "still", "usually", "then");
    static final Set<String> IRREGULAR_PARTICIPLES = Set.of("known", "given", "taken", "written", "made", "done",
            "seen", "sent", "built", "found", "held", "kept", "left", "lost", "paid", "put", "said", "sold", "told",
            "thought", "brought", "bought", "caught", "taught", "chosen", "spoken", "broken", "driven", "eaten",
            "fallen", "forgotten", "gotten", "hidden", "begun", "shown", "grown", "thrown", "drawn", "worn", "torn",
            "born", "cut", "hit", "let", "shut", "spent", "understood", "won", "meant", "led", "fed", "met", "felt",
            "heard", "forbidden", "forgiven", "frozen", "stolen", "woken", "ridden", "risen", "shaken", "sworn",
            "beaten", "bitten", "bound", "dealt", "laid", "lent", "sought", "struck", "undertaken", "withdrawn",
            "overseen", "set", "read", "run", "sung");
    static final Set<String> HIDDEN_VERB_LEADS = Set.of("make", "makes", "made", "making", "give", "gives", "gave",
            "given", "giving", "take", "takes", "took", "taken", "taking", "reach", "reaches", "reached", "reaching");
    static final Pattern NOMINALISATION = Pattern.compile("(?i)[a-z]{3,}(?:tion|sion|ment|ance|ence)s?");
    static final Set<String> NOT_ADVERBS = Set.of("only", "family", "reply", "supply", "apply", "july", "italy",
            "ally", "rely", "holy", "ugly", "friendly", "lovely", "lonely", "silly", "belly", "jelly", "bully",
            "rally", "tally", "anomaly", "assembly", "monopoly", "butterfly", "comply", "multiply", "imply",
            "jolly", "holly", "lily", "woolly", "costly", "elderly", "orderly", "scholarly", "lively", "deadly",
            "curly", "chilly", "smelly", "homely", "timely", "unlikely", "likely", "emily", "wholly");
    private static final Map<String, Set<String>> LANGUAGE_WORDS = Map.of(
            "EN", Set.of("the", "and", "of", "to", "is", "that", "with", "for", "this", "are", "it", "be"),
            "FR", Set.of("le", "la", "les", "et", "des", "est", "une", "dans", "que", "pour", "du", "pas"),
            "DE", Set.of("der", "die", "und", "das", "ist", "nicht", "ein", "eine", "zu", "mit", "den", "von"),
            "ES", Set.of("el", "los", "las", "y", "es", "una", "por", "para", "con", "del", "que", "se"),
            "NL", Set.of("de", "het", "een", "en", "is", "niet", "van", "voor", "met", "dat", "op", "zijn"),
            "IT", Set.of("il", "lo", "gli", "e", "è", "della", "per", "che", "non", "sono", "una", "con"),
            "PT", Set.of("o", "os", "as", "e", "é", "não", "uma", "para", "com", "que", "do", "da"),
            "SV", Set.of("och", "att", "det", "som", "är", "en", "på", "för", "med", "inte", "av", "till"),
            "DA", Set.of("og", "at", "det", "som", "er", "en", "på", "for", "med", "ikke", "af", "til"));

    private Analyzer() {
    }

    /** The AnalysisResult answer for the given paragraphs (url and title may be null). */
    static Map<String, Object> analyse(List<Para> paras, String url, String title, Settings s) {
        String language = detectLanguage(paras);
        boolean english = language.equals("EN");
        List<Map<String, Object>> paragraphs = new ArrayList<>();
        List<Sent> all = new ArrayList<>();
        List<Sent> allNoWhitelist = new ArrayList<>();
        List<Sent> allNoWatchwords = new ArrayList<>();
        Map<String, Integer> wordsFound = new LinkedHashMap<>();
        Map<WatchEntry, Integer> watchCounts = new LinkedHashMap<>();
        int counter = 0;
        for (Para p : paras) {
            String text = p.text();
            List<int[]> whiteSpans = new ArrayList<>();
            for (String term : s.whitelist()) {
                List<int[]> hits = find(text, term, false);
                if (!hits.isEmpty()) {
                    wordsFound.merge(term, hits.size(), Integer::sum);
                    whiteSpans.addAll(hits);
                }
            }
            List<Sent> sents = sentences(text, english);
            if (sents.isEmpty()) {
                continue;
            }
            Map<String, Object> ps = new LinkedHashMap<>();
            ps.put("paragraphIndex", p.index());
            ps.put("paragraphCounter", ++counter);
            ps.put("text", text);
            List<Map<String, Object>> longs = new ArrayList<>();
            List<Map<String, Object>> veryLongs = new ArrayList<>();
            for (Sent st : sents) {
                int wc = st.toks().size();
                if (wc > s.veryLongCut()) {
                    veryLongs.add(span(st.start(), st.end(), "wordCount", wc));
                } else if (wc > s.longCut()) {
                    longs.add(span(st.start(), st.end(), "wordCount", wc));
                }
            }
            putIfAny(ps, "longSentences", longs);
            putIfAny(ps, "veryLongSentences", veryLongs);
            if (english) {
                putIfAny(ps, "passives", passives(text, sents));
                putIfAny(ps, "hiddenVerbs", hiddenVerbs(text, sents, whiteSpans));
                putIfAny(ps, "adverbs", adverbs(sents, whiteSpans));
            }
            List<int[]> watchSpans = new ArrayList<>();
            List<Map<String, Object>> watchwords = new ArrayList<>();
            for (WatchEntry e : s.watchwords()) {
                if (e.language() != null && !e.language().isBlank() && !e.language().equalsIgnoreCase("all")
                        && !e.language().equalsIgnoreCase(language)) {
                    continue;
                }
                for (int[] hit : find(text, e.pattern(), e.caseSensitive())) {
                    Map<String, Object> ww = span(hit[0], hit[1], "pattern", e.pattern());
                    ww.put("description", e.description());
                    ww.put("changeTo", e.suggestions());
                    ww.put("group", new String[]{e.group()});
                    ww.put("text", text.substring(hit[0], hit[1]));
                    watchwords.add(ww);
                    watchSpans.add(hit);
                    watchCounts.merge(e, 1, Integer::sum);
                }
            }
            putIfAny(ps, "watchwords", watchwords);
            ps.put("stats", stats(sents, s, language));
            paragraphs.add(ps);
            all.addAll(sents);
            allNoWhitelist.addAll(without(sents, whiteSpans));
            allNoWatchwords.addAll(without(sents, watchSpans));
        }

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("url", url);
        result.put("title", title);
        result.put("stats", stats(all, s, language));
        result.put("paragraphs", paragraphs);
        Map<String, Object> white = new LinkedHashMap<>();
        white.put("totalOccurrences", wordsFound.values().stream().mapToInt(Integer::intValue).sum());
        white.put("statsWithoutWhiteList", stats(allNoWhitelist, s, language));
        white.put("wordsFound", wordsFound);
        result.put("whiteListResults", white);
        if (!s.watchwords().isEmpty()) {
            List<Map<String, Object>> entries = new ArrayList<>();
            watchCounts.forEach((e, n) -> {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("group", e.group());
                m.put("pattern", e.pattern());
                m.put("changeTo", e.suggestions());
                m.put("description", e.description());
                m.put("occurrences", n);
                m.put("caseSensitive", e.caseSensitive());
                m.put("language", e.language());
                entries.add(m);
            });
            Map<String, Object> watch = new LinkedHashMap<>();
            watch.put("totalOccurrences", watchCounts.values().stream().mapToInt(Integer::intValue).sum());
            watch.put("statsWithoutWatchWords", stats(allNoWatchwords, s, language));
            watch.put("dictionaryEntries", entries);
            result.put("watchwordResults", watch);
        }
        result.put("languageDetected", language);
        return result;
    }

    /** Sentences of a paragraph: ends at . ! ? (outside abbreviations) before a capital, digit, quote or the end, and at line breaks. */
    private static List<Sent> sentences(String text, boolean english) {
        List<Sent> out = new ArrayList<>();
        int start = 0;
        int n = text.length();
        for (int i = 0; i <= n; i++) {
            boolean end = i == n || text.charAt(i) == '\n' || text.charAt(i) == '\r';
            int cut = i;
            if (!end && ".!?…".indexOf(text.charAt(i)) >= 0) {
                int j = i + 1;
                while (j < n && ".!?…\"'”’)]".indexOf(text.charAt(j)) >= 0) {
                    j++;
                }
                int k = j;
                while (k < n && Character.isWhitespace(text.charAt(k)) && text.charAt(k) != '\n') {
                    k++;
                }
                boolean nextStarts = k == n || (k > j && (Character.isUpperCase(text.charAt(k))
                        || Character.isDigit(text.charAt(k)) || "\"'“‘([¿¡".indexOf(text.charAt(k)) >= 0));
                if (nextStarts && !(text.charAt(i) == '.' && isAbbreviation(text, i))) {
                    end = true;
                    cut = j;
                    i = j - 1;
                }
            }
            if (end) {
                addSentence(out, text, start, cut, english);
                start = cut;
            }
        }
        return out;
    }

    private static boolean isAbbreviation(String text, int dot) {
        int b = dot;
        while (b > 0 && (Character.isLetter(text.charAt(b - 1)) || text.charAt(b - 1) == '.')) {
            b--;
        }
        String word = text.substring(b, dot).toLowerCase(Locale.ROOT);
        return word.length() == 1 && Character.isLetter(word.charAt(0)) || ABBREVIATIONS.contains(word);
    }

    private static void addSentence(List<Sent> out, String text, int from, int to, boolean english) {
        while (from < to && Character.isWhitespace(text.charAt(from))) {
            from++;
        }
        while (to > from && Character.isWhitespace(text.charAt(to - 1))) {
            to--;
        }
        List<Tok> toks = new ArrayList<>();
        Matcher m = WORD.matcher(text).region(from, to);
        while (m.find()) {
            toks.add(new Tok(m.start(), m.end(), m.group()));
        }
        if (!toks.isEmpty()) {
            out.add(new Sent(from, to, toks, english && passiveAt(toks, 0) != null));
        }
    }

    /** First passive construction in toks at or after index from: {be index, participle index}, or null. */
    private static int[] passiveAt(List<Tok> toks, int from) {
        for (int i = from; i < toks.size(); i++) {
            if (!BE_VERBS.contains(lower(toks.get(i)))) {
                continue;
            }
            int j = i + 1;
            while (j < toks.size() && j <= i + 2 && (PASSIVE_FILLERS.contains(lower(toks.get(j)))
                    || lower(toks.get(j)).endsWith("ly"))) {
                j++;
            }
            if (j < toks.size() && isParticiple(lower(toks.get(j)))) {
                return new int[]{i, j};
            }
        }
        return null;
    }

    private static boolean isParticiple(String w) {
        return w.length() >= 4 && w.endsWith("ed") || IRREGULAR_PARTICIPLES.contains(w);
    }

    private static List<Map<String, Object>> passives(String text, List<Sent> sents) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Sent st : sents) {
            int[] hit = passiveAt(st.toks(), 0);
            while (hit != null) {
                Tok be = st.toks().get(hit[0]);
                Tok part = st.toks().get(hit[1]);
                Map<String, Object> m = span(be.start(), part.end(), "verb", be.text() + " " + part.text());
                m.put("passivePiece", text.substring(be.start(), part.end()));
                out.add(m);
                hit = passiveAt(st.toks(), hit[1] + 1);
            }
        }
        return out;
    }

    /** make/give/take/reach, up to two more words (a, the, final, ...), then a noun made from a verb (-tion, -ment, ...). */
    private static List<Map<String, Object>> hiddenVerbs(String text, List<Sent> sents, List<int[]> ignored) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Sent st : sents) {
            List<Tok> t = st.toks();
            for (int i = 0; i < t.size(); i++) {
                if (!HIDDEN_VERB_LEADS.contains(lower(t.get(i)))) {
                    continue;
                }
                for (int j = i + 1; j < t.size() && j <= i + 3; j++) {
                    if (!text.substring(t.get(j - 1).end(), t.get(j).start()).isBlank()) {
                        break;
                    }
                    Tok noun = t.get(j);
                    if (NOMINALISATION.matcher(noun.text()).matches() && !covered(noun, ignored)) {
                        Map<String, Object> m = span(t.get(i).start(), noun.end(), "noun", noun.text());
                        m.put("text", text.substring(t.get(i).start(), noun.end()));
                        out.add(m);
                        break;
                    }
                }
            }
        }
        return out;
    }

    private static List<Map<String, Object>> adverbs(List<Sent> sents, List<int[]> ignored) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Sent st : sents) {
            for (Tok t : st.toks()) {
                String w = lower(t);
                if (w.length() >= 5 && w.endsWith("ly") && !NOT_ADVERBS.contains(w) && !covered(t, ignored)) {
                    out.add(span(t.start(), t.end(), "text", t.text()));
                }
            }
        }
        return out;
    }

    /** Sentence statistics: counts, Flesch reading ease, Flesch-Kincaid grade, LIX score and LIX grade. */
    private static Map<String, Object> stats(List<Sent> sents, Settings s, String language) {
        int words = 0;
        int syllables = 0;
        int lixLong = 0;
        int longs = 0;
        int veryLongs = 0;
        int passive = 0;
        for (Sent st : sents) {
            int wc = st.toks().size();
            words += wc;
            veryLongs += wc > s.veryLongCut() ? 1 : 0;
            longs += wc > s.longCut() && wc <= s.veryLongCut() ? 1 : 0;
            passive += st.passive() ? 1 : 0;
            for (Tok t : st.toks()) {
                syllables += syllables(t.text());
                lixLong += t.text().length() > 6 ? 1 : 0;
            }
        }
        int count = sents.size();
        double wps = count == 0 ? 0 : (double) words / count;
        double spw = words == 0 ? 0 : (double) syllables / words;
        double lix = words == 0 ? 0 : wps + 100.0 * lixLong / words;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("avgSentenceLength", (int) Math.round(wps));
        m.put("fleschReadingLevel", words == 0 ? 0 : (int) Math.round(Math.max(0, Math.min(100, 206.835 - 1.015 * wps - 84.6 * spw))));
        m.put("lixReadabilityScore", (int) Math.round(lix));
        m.put("language", language);
        m.put("wordCount", words);
        m.put("sentenceCount", count);
        m.put("longSentenceCount", longs);
        m.put("veryLongSentenceCount", veryLongs);
        m.put("fleschKincaidGradeLevel", words == 0 ? 0.0 : round1(Math.max(0, 0.39 * wps + 11.8 * spw - 15.59)));
        // LIX has no grade of its own; read it as LIX = 10 + 4 x school grade.
        m.put("lixGradeLevel", words == 0 ? 0.0 : round1(Math.max(0, (lix - 10) / 4)));
        m.put("passiveSentenceCount", passive);
        return m;
    }

    /** Vowel groups, less a silent final e / es / ed; at least one. */
    static int syllables(String word) {
        String w = word.toLowerCase(Locale.ROOT).replaceAll("[^a-zà-ÿ]", "");
        if (w.length() <= 3) {
            return 1;
        }
        w = w.replaceAll("(?:[^laeiouy]es|ed|[^laeiouy]e)$", "").replaceAll("^y", "");
        Matcher m = Pattern.compile("[aeiouyà-æè-ïò-öù-ü]{1,2}").matcher(w);
        int n = 0;
        while (m.find()) {
            n++;
        }
        return Math.max(1, n);
    }

    private static String detectLanguage(List<Para> paras) {
        Map<String, Integer> score = new HashMap<>();
        for (Para p : paras) {
            Matcher m = WORD.matcher(p.text());
            while (m.find()) {
                String w = m.group().toLowerCase(Locale.ROOT);
                LANGUAGE_WORDS.forEach((lang, set) -> {
                    if (set.contains(w)) {
                        score.merge(lang, 1, Integer::sum);
                    }
                });
            }
        }
        String best = "EN";
        for (Map.Entry<String, Integer> e : score.entrySet()) {
            if (e.getValue() > score.getOrDefault(best, 0)) {
                best = e.getKey();
            }
        }
        return best;
    }

    /** Whole-word occurrences of a term (case-insensitive unless asked), as [start, end) pairs. */
    private static List<int[]> find(String text, String term, boolean caseSensitive) {
        List<int[]> hits = new ArrayList<>();
        if (term == null || term.isBlank()) {
            return hits;
        }
        int flags = caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
        Matcher m = Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote(term.trim()) + "(?![\\p{L}\\p{N}])", flags).matcher(text);
        while (m.find()) {
            hits.add(new int[]{m.start(), m.end()});
        }
        return hits;
    }

    private static List<Sent> without(List<Sent> sents, List<int[]> spans) {
        if (spans.isEmpty()) {
            return sents;
        }
        List<Sent> out = new ArrayList<>();
        for (Sent st : sents) {
            List<Tok> kept = st.toks().stream().filter(t -> !covered(t, spans)).toList();
            if (!kept.isEmpty()) {
                out.add(new Sent(st.start(), st.end(), kept, st.passive()));
            }
        }
        return out;
    }

    private static boolean covered(Tok t, List<int[]> spans) {
        return spans.stream().anyMatch(s -> t.start() >= s[0] && t.end() <= s[1]);
    }

    private static Map<String, Object> span(int start, int end, String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("start", start);
        m.put("end", end);
        m.put(key, value);
        return m;
    }

    private static void putIfAny(Map<String, Object> m, String key, List<?> list) {
        if (!list.isEmpty()) {
            m.put(key, list);
        }
    }

    private static String lower(Tok t) {
        return t.text().toLowerCase(Locale.ROOT).replace('’', '\'');
    }

    private static double round1(double v) {
        return Math.round(v * 10) / 10.0;
    }
}
