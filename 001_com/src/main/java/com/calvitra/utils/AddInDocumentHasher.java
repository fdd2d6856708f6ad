/*
 * SAX handler that builds an MD5 digest of a WordprocessingML document's text, leaving out deleted
 * tracked-change runs. Elements are matched by qualified name, so only the w prefix is recognised;
 * the caller parses with this handler and then reads the digest from getHash.
 */
package com.calvitra.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AddInDocumentHasher extends DefaultHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(AddInDocumentHasher.class);
    
    MessageDigest hash;
    /**
     * A flag rather than a depth count, so a nested w:del would end skipping at its first closing
     * tag.
     */
    boolean inTrackedPart = false;

    public AddInDocumentHasher() {
        super();

        try {
            hash = MessageDigest.getInstance("MD5");
        } catch (Exception ex) {
            LOGGER.error("AddInDocumentHasher can't use MD5 hashing!", ex);
        }
    }

    @Override
    public void startElement(String uri, String localName,
            String qName, Attributes attributes) {
        if (qName.equalsIgnoreCase("w:del")){
            inTrackedPart = true;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        if (qName.equalsIgnoreCase("w:del")){
            inTrackedPart = false;
        }
    }

    @Override
    public void characters(char ch[], int start, int length)
            throws SAXException {
        if (!inTrackedPart){
            // Whitespace is stripped from each chunk, so text split across several characters
            // calls, or differing only in spacing, hashes the same.
            hash.update(new String(ch, start, length).replaceAll("[\\s\\h]", "").getBytes(StandardCharsets.UTF_8));
        }
    }

    public MessageDigest getHash(){
        return hash;
    }
}
