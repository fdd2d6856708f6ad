/*
 * Counts Mistral-style tokens with a byte-pair encoder built from two text files. In the
 * vocabulary file, the line number is the token id; in the merge file, the line number is the
 * merge rank. tokenize maps each character of the text to an id, falling back to per-byte hex
 * entries. mergeTokens then repeatedly applies the lowest-ranked adjacent merge. It uses a doubly
 * linked list of TokenNode and a priority queue with lazy deletion. The queue is an instance field
 * that each mergeTokens call drains to empty before returning.
 */
package com.calvitra.llm;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MistralTokenEncoder {
    private static final Logger log = LoggerFactory.getLogger(MistralTokenEncoder.class);
    /**
     * Relative paths, resolved against the process working directory.
     */
    public static final String VOCABULARY_PATH = "src/main/resources/tokenizers/mistral/vocabulary.txt";
    public static final String MERGES_PATH = "src/main/resources/tokenizers/mistral/merges.txt";

    private Map<String, Integer> vocab = null;
    private Map<Integer, String> vocabById = null;
    private Map<String, Integer> merges = null;

    public MistralTokenEncoder() throws IOException {
        this(VOCABULARY_PATH, MERGES_PATH);
    }

    /**
     * Vocabulary read errors are only logged, leaving a partial or empty map. A merges read error
     * propagates as IOException.
     */
    public MistralTokenEncoder(String vocabPath, String mergesPath) throws IOException {
        vocab = loadVocabulary(vocabPath);
        merges = loadMerges(mergesPath);
    }

    private Map<String, Integer> loadVocabulary(String vocabPath) {
        vocab = new HashMap<String, Integer>();
        vocabById = new HashMap<Integer, String>();
        // The zero-based line index is the token id in both maps.
        int i = 0;
        try (BufferedReader br = new BufferedReader(new FileReader(vocabPath, StandardCharsets.UTF_8))) {
            for (String l; (l = br.readLine()) != null; ) {
                vocabById.put(i, l);
                vocab.put(l, i);
                i++;
            }
        } catch (FileNotFoundException e) {
            log.error("File not found during the mistral token encoder initialization.", e);
        } catch (IOException e) {
            log.error("IO error during the mistral token encoder initialization.", e);
        }
        return vocab;
    }

    private Map<String, Integer> loadMerges(String mergesPath) throws IOException {
        Map<String, Integer> mergeRanks = new HashMap<>();
        // Each line holds two token strings separated by one space. Earlier lines get lower ranks
        // and are merged first.
        List<String> lines = Files.readAllLines(Paths.get(mergesPath));
        for (int i = 0; i < lines.size(); i++) {
            String[] pair = lines.get(i).split(" ");
            mergeRanks.put(pair[0] + " " + pair[1], i);
        }
        return mergeRanks;
    }

    public List<Integer> mapCharactersToTokenIds(String prompt, boolean addBosToken, boolean addPrecedingSpace) {
        List<Integer> tokenIds = new ArrayList<>();

        // Id 1 leads the list when addBosToken is set.
        if (addBosToken) tokenIds.add(1);

        if (addPrecedingSpace) prompt = " " + prompt;

        // Every plain space is swapped for the vocabulary string at id 28705 before lookup, so
        // spaces are matched through that entry.
        String promptAltered = prompt.replace(" ", vocabById.get(28705));

        for (int i = 0; i < promptAltered.length(); i += Character.charCount(promptAltered.codePointAt(i))) {
            // Characters are taken one code point at a time and looked up as single-character
            // strings.
            String c = new String(Character.toChars(promptAltered.codePointAt(i)));

            if (vocab.containsKey(c))
                tokenIds.add(vocab.get(c));
            else {
                // A character with no entry falls back to one token per UTF-8 byte, looked up by
                // its two-digit lowercase hex form. For example, a two-byte character yields two
                // lookups.
                byte[] bytes = c.getBytes(StandardCharsets.UTF_8);
                for (byte b : bytes) {
                    String hex = utf8ByteToHex(b);
                    Integer tokenId = vocab.get(hex);
                    if (tokenId == null || tokenId < 0)
                        tokenIds.add(0); // <unk>
                    else
                        tokenIds.add(tokenId);
                }
            }
        }

        return tokenIds;
    }

    private String utf8ByteToHex(byte b) {
        // %02x prints a byte as its unsigned value, so -1 becomes "ff" with no sign.
        return String.format("%02x", b);
    }

    /**
     * One token in the merge list. deleted marks nodes that a merge has replaced, so their queued
     * entries are skipped.
     */
    private class TokenNode {
        int origPos;
        int tokenId;
        TokenNode prev, next;
        boolean deleted = false;
        double mergePrio;
        String mergeToString;

        TokenNode(int origPos, int tokenId, TokenNode prev, TokenNode next) {
            this.origPos = origPos;
            this.tokenId = tokenId;
            this.prev = prev;
            this.next = next;
        }
    }

    /**
     * Ordered ascending, so poll returns the smallest priority, which is the merge to apply first.
     */
    private PriorityQueue<TokenNode> mergeQueue = new PriorityQueue<>(Comparator.comparingDouble(a -> a.mergePrio));

    private void addToMergeQueue(TokenNode leftNode, int promptLength) {
        if (leftNode.next == null) return;

        String mergeIdentifierString = getMergeIdentifierString(leftNode.tokenId, leftNode.next.tokenId);
        Integer mergePriority = merges.get(mergeIdentifierString);
        if (mergePriority != null) {
            // The position fraction breaks ties between equal ranks in favour of the leftmost
            // pair. Rank 5 at position 2 in a 10-character prompt gives 5.2.
            double mergePrio = mergePriority + (double) leftNode.origPos / promptLength;
            leftNode.mergePrio = mergePrio;
            // Dropping the separator gives the merged token's text, which is looked up in vocab
            // when the merge is applied.
            leftNode.mergeToString = mergeIdentifierString.replace(" ", "");
            mergeQueue.add(leftNode);
        }
    }

    private String getMergeIdentifierString(int tokenId1, int tokenId2) {
        String str1 = vocabById.get(tokenId1);
        String str2 = vocabById.get(tokenId2);
        return str1 + " " + str2;
    }

    /**
     * Needs a non-empty list, because the first id is read unconditionally. tokenize always
     * supplies at least one.
     */
    public List<Integer> mergeTokens(List<Integer> tokenIds, int promptLength) {
        // Doubly linked list
        TokenNode firstTokenNode = new TokenNode(0, tokenIds.get(0), null, null);
        TokenNode prevTokenNode = firstTokenNode;
        for (int i = 1; i < tokenIds.size(); i++) {
            TokenNode currTokenNode = new TokenNode(i, tokenIds.get(i), prevTokenNode, null);
            prevTokenNode.next = currTokenNode;
            // Each adjacent pair is queued once while the list is built.
            addToMergeQueue(prevTokenNode, promptLength);
            prevTokenNode = currTokenNode;
        }

        // Build the output from tokenIds by merging
        // Always start from the highest priority merge
        // Lazily delete outdated merges in the priority queue
        while (!mergeQueue.isEmpty()) {
            TokenNode leftOfMerge = mergeQueue.poll();

            // Outdated merges are lazily removed, so check if it's still valid
            if (leftOfMerge.deleted || leftOfMerge.next == null || leftOfMerge.next.deleted)
                continue;

            // Mark leftOfMerge and rightOfMerge as being deleted, because we are merging the two
            leftOfMerge.deleted = true;
            leftOfMerge.next.deleted = true;

            //It's a bit messy to merge linkedlist backwards (from right to left)
            if (leftOfMerge.prev != null) {
                // The previous node's queued entry pairs it with leftOfMerge, which is going away.
                // So that node is retired and replaced by a fresh copy, which is queued again
                // below with the merged node as its partner.
                TokenNode oldPrev = leftOfMerge.prev;
                // Mark oldPrev as deleted, to avoid processing it again
                oldPrev.deleted = true;
                // Insert newPrev between oldPrev.prev and leftOfMerge
                TokenNode newPrev = new TokenNode(oldPrev.origPos, oldPrev.tokenId, oldPrev.prev, oldPrev.next);
                leftOfMerge.prev = newPrev;
                // Update linked list reference
                if (newPrev.prev != null) {
                    newPrev.prev.next = newPrev;
                } else {
                    firstTokenNode = newPrev;
                }
            }

            // Create a new node with the merged pair, keeping the position of the left node
            TokenNode resultOfMerge = new TokenNode(leftOfMerge.origPos, vocab.get(leftOfMerge.mergeToString), leftOfMerge.prev, leftOfMerge.next.next);

            // Insert the resulting node from merge to the linked list
            if (resultOfMerge.prev != null) {
                // Both new neighbouring pairs are queued, so merges can cascade into larger
                // tokens.
                resultOfMerge.prev.next = resultOfMerge;
                addToMergeQueue(resultOfMerge.prev, promptLength);
            } else {
                firstTokenNode = resultOfMerge;
            }
            if (resultOfMerge.next != null) {
                resultOfMerge.next.prev = resultOfMerge;
                addToMergeQueue(resultOfMerge, promptLength);
            }
        }

        // Walk from the head. Deleted nodes are not connected in the linked list.
        List<Integer> mergedTokenIds = new ArrayList<>();
        for (TokenNode currTokenNode = firstTokenNode; currTokenNode != null; currTokenNode = currTokenNode.next)
            mergedTokenIds.add(currTokenNode.tokenId);

        return mergedTokenIds;
    }

    public List<Integer> tokenize(String text) {
        // promptLength is the number of ids; it only scales the tie-break fraction.
        List<Integer> tokenIds = mapCharactersToTokenIds(text, true, true);
        return mergeTokens(tokenIds, tokenIds.size());
    }
}
