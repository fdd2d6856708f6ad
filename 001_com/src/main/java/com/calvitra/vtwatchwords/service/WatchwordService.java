/*
 * Stores a watchword record through WatchwordDAO only when the term, replacement text and sentence
 * are all non-null. Otherwise it logs an error and stores nothing.
 */
package com.calvitra.vtwatchwords.service;

import com.calvitra.vtwatchwords.domain.WatchwordDAO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WatchwordService {

    private final static Logger LOGGER = LoggerFactory.getLogger(WatchwordService.class);

    @Autowired
    private WatchwordDAO watchwordDAO;

    public void storeWatchwordsData(String termToReplace, String replacementText, String sentence) {
        // True here means all three values are present; empty strings still count as present and
        // are stored.
        if (checkForNull(termToReplace, replacementText, sentence))
            watchwordDAO.storeWatchwordData(termToReplace, replacementText, sentence);
        else
            LOGGER.error("Unable to store watchword data");

    }

    /**
     * Returns false if any argument is null, true otherwise.
     */
    private static boolean checkForNull(String one, String two, String three) {
        if (one == null || two == null || three == null)
            return false;
        else
            return true;
    }
}
