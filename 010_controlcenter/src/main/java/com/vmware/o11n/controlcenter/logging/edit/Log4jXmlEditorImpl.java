/*
 * Creates Log4jEditSession objects. Each session parses the file named by the injected
 * configuration into a DOM document and gets the shared XPath and document builder factories.
 * Parse and parser setup failures both reach the caller as IOException.
 */
package com.vmware.o11n.controlcenter.logging.edit;

import com.vmware.o11n.controlcenter.config.Configuration;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.xml.Log4jEntityResolver;
import org.springframework.beans.factory.annotation.Autowired;
import org.xml.sax.SAXException;

/**
 * Opens edit sessions on the server's log4j XML file.
 */
public class Log4jXmlEditorImpl implements Log4jXmlEditor {

    /**
     * Injected by Spring. It must be set before newSession, which reads the file location from it
     * on every call.
     */
    @Autowired
    private Configuration configuration;

    /**
     * One factory for the editor. Each session gets a new builder from it and also receives the
     * factory itself.
     */
    private final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

    private final XPathFactory xpathFactory = XPathFactory.newInstance();

    @Override
    public Log4jEditSession newSession() throws IOException {
        File file = configuration.getLog4jConfigFile();
        try {
            // A new builder per session, so the entity resolver is set on this builder alone.
            DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
            // log4j.dtd is taken from the log4j jar, as log4j itself does
            builder.setEntityResolver(new Log4jEntityResolver());
            // The session keeps both the parsed document and the file it came from.
            Log4jEditSession session = new Log4jEditSession(builder.parse(file), file);
            session.setXpathFactory(xpathFactory);
            session.setDocumentBuilderFactory(documentBuilderFactory);
            return session;
        } catch (ParserConfigurationException e) {
            // Parser setup errors are wrapped to fit the IOException signature.
            throw new IOException(e);
        } catch (SAXException e) {
            // Adds the file path so a malformed config can be located.
            throw new IOException("cannot parse " + file, e);
        }
    }
}
