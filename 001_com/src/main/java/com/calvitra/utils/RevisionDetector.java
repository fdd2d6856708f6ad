/*
 * Decides whether two filenames are revisions of the same document by reducing each to a core name
 * with a regex the caller supplies and comparing the cores without regard to case.
 */
package com.calvitra.utils;

import com.google.common.base.Strings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RevisionDetector {

    private RevisionDetector() {
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(RevisionDetector.class);

    public static boolean detectRevisionFromFilenamesRegex(String filename1, String filename2, Pattern pattern) {
        // Names that are equal ignoring case count as revisions without the pattern being used.
        // For example, with a pattern whose first group captures the text before a version suffix,
        // report_v1.docx and report_v2.docx both reduce to report and match.
        if (filename1 != null && filename1.equalsIgnoreCase(filename2)) {
            return true;
        } else {
            String coreFile1, coreFile2;
            try {
                coreFile1 = extractCoreFilename(filename1, pattern);
                coreFile2 = extractCoreFilename(filename2, pattern);
            } catch (IllegalStateException | IllegalArgumentException e) {
                LOGGER.error(e.getMessage(), e);
                throw e;
            }
            // A name that does not fully match the pattern, or a pattern with no group, gives null
            // here, so that pair is not treated as a revision.
            if ((Strings.isNullOrEmpty(coreFile1)) || (Strings.isNullOrEmpty(coreFile2))) {
                return false;
            } else {
                return coreFile1 != null && coreFile1.equalsIgnoreCase(coreFile2);
            }
        }
    }

    protected static String extractCoreFilename(String filename, Pattern pattern) {
        final Matcher m = pattern.matcher(filename);
        try {
            // matches requires the whole filename to fit the pattern, not just a part of it.
            if (m.matches() && m.groupCount() >= 1) {
                return m.group(1); // first group defines the "core" filename after stripping
            }
        } catch (IllegalStateException | IllegalArgumentException e) {
            LOGGER.error("Error when trying to extract core file name", e);
            throw e;
        }

        return null;
    }
}
