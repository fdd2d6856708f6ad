/*
 * What the NLP code has worked out for one word, kept in the shared JCS region of NLPCache.
 */
package com.calvitra.nlp.cache;

import java.io.Serializable;

public class WordCache implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int syllables;

    public WordCache(int syllables) {
        this.syllables = syllables;
    }

    public int getSyllables() {
        return syllables;
    }
}
