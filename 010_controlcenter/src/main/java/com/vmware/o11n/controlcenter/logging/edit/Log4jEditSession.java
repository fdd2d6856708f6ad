/*
 * Edits one parsed log4j XML configuration in memory through XPath queries and writes the DOM back
 * to its file. The getters read the root priority level, whether the root category references the
 * LOGINSIGHT appender, that appender's params, and the FILE appender's MaxBackupIndex and
 * MaxFileSize. The setters change the same nodes, and nothing reaches disk until save,
 * backupAndSave or saveTo. The XPath factory, set through a package-private setter, must be
 * present before any query. The DocumentBuilder factory is needed when configureLogInsight loads a
 * missing appender from the LogInsight-fragment.xml resource.
 */
package com.vmware.o11n.controlcenter.logging.edit;

import com.vmware.o11n.controlcenter.edit.FileEditor;
import com.vmware.o11n.controlcenter.util.BackupNameGenerator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.helpers.OptionConverter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.SAXException;

public class Log4jEditSession implements FileEditor {
    private static final String TAG_APPENDER_REF = "appender-ref";
    private static final String ATTR_VALUE = "value";
    private static final String ATTR_NAME = "name";
    private static final String APPENDER_LOGINSIGHT = "LOGINSIGHT";
    private static final String P_SYSLOG_HOST = "Host";
    private static final String P_PROTOCOL = "Protocol";
    private static final String P_FACILITY = "Facility";
    private static final String P_THRESHOLD = "Threshold";
    /**
     * Defaults used when a requested or stored size or count is below 1.
     */
    private static final long DEFAULT_MAX_FILE_SIZE_MB = 5;
    private static final int DEFAULT_MAX_FILE_COUNT = 10;
    
    /**
     * May be null; configureLogInsight then leaves a newly created appender out of the document.
     */
    private File file;
    private Document document;
    private XPathFactory xpathFactory;
    private DocumentBuilderFactory documentBuilderFactory;
    
    public Log4jEditSession(Document document, File file) {
        this.document = document;
        this.file = file;
    }
    
    public void save() throws IOException {
        saveTo(file);
    }
    
    public void backupAndSave() throws IOException {
        // The previous file is copied aside first. commons-io copyFile throws if that file does
        // not exist, and then nothing is written.
        FileUtils.copyFile(file, BackupNameGenerator.generateBackupName(file));
        saveTo(file);
    }
    
    /**
     * The parameter shadows the field, so the DOM can be written to any target file. The
     * reflective exceptions from the DOM registry lookup become AssertionError, leaving
     * IOException as the only checked failure.
     */
    public void saveTo(File file) throws IOException {
        try {
            FileUtils.write(file, toXml(document), "UTF-8");
        } catch (ClassCastException e) {
            throw new AssertionError(e);
        } catch (InstantiationException e) {
            throw new AssertionError(e);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
    
    private String toXml(Node node) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        // get DOM Implementation using DOM Registry
        DOMImplementationRegistry reg = DOMImplementationRegistry.newInstance();
        // LS asks the registry for an implementation with the Load and Save feature, which
        // provides the serializer.
        DOMImplementationLS impl = (DOMImplementationLS)reg.getDOMImplementation("LS");
        LSOutput lsOutput = impl.createLSOutput();
        // With a character stream as target, the encoding only names UTF-8 in the XML declaration;
        // saveTo writes the string as UTF-8 to match.
        lsOutput.setEncoding("UTF-8");
        LSSerializer serializer = impl.createLSSerializer();
        Writer stringWriter = new StringWriter();
        lsOutput.setCharacterStream(stringWriter);
        serializer.write(node, lsOutput);
        return stringWriter.toString();
    }
    
    /**
     * Returns the first matching node, or null when nothing matches. The expressions are built
     * inside this class, so a syntax error is treated as a programming error.
     */
    protected Node node(String xpath) {
        try {
            return (Node)xpathFactory.newXPath().evaluate(xpath, document, XPathConstants.NODE);
        } catch (XPathExpressionException e) {
            throw new AssertionError(e);
        }
    }
    
    /**
     * Returns the string value of the first match, or an empty string when nothing matches, per
     * XPath rules.
     */
    protected String value(String xpath) {
        try {
            return (String)xpathFactory.newXPath().evaluate(xpath, document, XPathConstants.STRING);
        } catch (XPathExpressionException e) {
            throw new AssertionError(e);
        }
    }
    
    protected NodeList nodes(String xpath) {
        try {
            return (NodeList)xpathFactory.newXPath().evaluate(xpath, document, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new AssertionError(e);
        }
    }
    
    void setXpathFactory(XPathFactory xpathFactory) {
        this.xpathFactory = xpathFactory;
    }
    
    public String getLevel() {
        return this.value("//root/priority/@value");
    }
    
    /**
     * Returns the previous value, which is empty if the attribute was absent. With no root
     * priority element, prio is null and setAttribute throws NullPointerException.
     */
    public String setLevel(String newLevel) {
        String old = value("//root/priority/@" + ATTR_VALUE);
        Element prio = (Element) node("//root/priority");
        prio.setAttribute(ATTR_VALUE, newLevel);
        return old;
    }
    
    public LogInsightParameters getLogInsightParameters() {
        // Null when the file defines no LOGINSIGHT appender.
        Element node = (Element) node("//appender[@name='" + APPENDER_LOGINSIGHT + "']");
        if (node == null) {
            return null;
        }
        LogInsightParameters res = new LogInsightParameters();
        // Finds param elements at any depth under the appender. Params with other names are
        // skipped, and a param without a value attribute gives an empty string.
        NodeList list = node.getElementsByTagName("param");
        for (int i = 0; i < list.getLength(); i++) {
            Element param = (Element) list.item(i);
            if (P_THRESHOLD.equals(param.getAttribute(ATTR_NAME))) {
                res.setThreshold(param.getAttribute(ATTR_VALUE));
            }
            if (P_FACILITY.equals(param.getAttribute(ATTR_NAME))) {
                res.setFacility(param.getAttribute(ATTR_VALUE));
            }
            if (P_SYSLOG_HOST.equals(param.getAttribute(ATTR_NAME))) {
                res.setHost(param.getAttribute(ATTR_VALUE));
            }
            if (P_PROTOCOL.equals(param.getAttribute(ATTR_NAME))) {
                res.setProtocol(param.getAttribute(ATTR_VALUE));
            }
        }
        return res;
    }
    
    public void setLogInsightEnabled(boolean enabled) {
        if (!enabled) {
            // disable
            Element rootCategory = (Element) node("//root");
            NodeList list = rootCategory.getElementsByTagName(TAG_APPENDER_REF);
            // Removes only the first reference found. The break also ends iteration over the live
            // NodeList, which shrinks once the child is removed.
            for (int i = 0; i < list.getLength(); i++) {
                Element ref = (Element) list.item(i);
                if (APPENDER_LOGINSIGHT.equals(ref.getAttribute("ref"))) {
                    rootCategory.removeChild(ref);
                    break;
                }
            }
        } else {
            // Enabling only adds the root reference. The appender itself is created by
            // configureLogInsight, which ConfigureLogging.commit calls right after this.
            configureCategory();
        }
    }
    
    public boolean isLogInsightEnabled() {
        Element rootCategory = (Element) node("//root");
        // Enabled means the root category references LOGINSIGHT, whether or not an appender with
        // that name is defined.
        return isAppenderActive(rootCategory);
    }
    
    public void configureLogInsight(LogInsightParameters params) {
        // Validate throws IllegalArgumentException for null params before the DOM is touched.
        Validate.notNull(params, "Cannot configureLogInsight() with null params");
        try {
            // check if we have to create one
            Element logInsightAppender = (Element) node("//appender[@name='" + APPENDER_LOGINSIGHT + "']");
            if (logInsightAppender == null) {
                Document fragment = loadLogInsightFragment();
                logInsightAppender = fragment.getDocumentElement();
                // import it
                logInsightAppender = (Element)document.importNode(logInsightAppender, true);
                
                // place it before the FILE appender 
                Node fileAppender = node("//appender[@name='FILE']");
                
                // only inserted when the session is backed by a file
                if (file != null) {
                    // With a null file, the imported copy is still configured below but stays
                    // detached, so it never appears in the serialized XML.
                    document.getDocumentElement().insertBefore(logInsightAppender, fileAppender);
                }
            }
            // Runs for both an existing and a newly created appender, updating only the params the
            // element already has.
            configureAppender(logInsightAppender, params);
        } catch (SAXException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
    }
    
    private void configureCategory() {
        // Adds the reference only when absent, so enabling twice creates no duplicate; the new
        // reference goes last among root's children.
        Element rootCategory = (Element) node("//root");
        boolean syslogFound = false;
        
        // make sure the appender is active
        syslogFound = isAppenderActive(rootCategory);
        if (!syslogFound) {
            Element liAppenderRef = document.createElement(TAG_APPENDER_REF);
            liAppenderRef.setAttribute("ref", APPENDER_LOGINSIGHT);
            rootCategory.appendChild(liAppenderRef);
        }
    }
    
    private boolean isAppenderActive(Element rootCategory) {
        // Matches appender-ref elements at any depth below root, not only direct children.
        NodeList list = rootCategory.getElementsByTagName(TAG_APPENDER_REF);
        boolean syslogFound = false;
        for (int i = 0; i < list.getLength(); i++) {
            Element ref = (Element) list.item(i);
            if (APPENDER_LOGINSIGHT.equals(ref.getAttribute("ref"))) {
                syslogFound = true;
                break;
            }
        }
        return syslogFound;
    }
    
    private Document loadLogInsightFragment() throws SAXException, IOException, ParserConfigurationException {
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        // Resolved relative to this class's package. A missing resource yields a null stream,
        // which DocumentBuilder.parse rejects with IllegalArgumentException.
        final InputStream resourceAsStream = getClass().getResourceAsStream("LogInsight-fragment.xml");
        return documentBuilder.parse(resourceAsStream);
    }
    
    private void configureAppender(Element appender, LogInsightParameters params) {
        NodeList list = appender.getElementsByTagName("param");
        for (int i = 0; i < list.getLength(); i++) {
            Element param = (Element) list.item(i);
            if (P_THRESHOLD.equals(param.getAttribute(ATTR_NAME))) {
                param.setAttribute(ATTR_VALUE, params.getThreshold());
            }
            if (P_FACILITY.equals(param.getAttribute(ATTR_NAME))) {
                param.setAttribute(ATTR_VALUE, params.getFacility());
            }
            if (P_SYSLOG_HOST.equals(param.getAttribute(ATTR_NAME))) {
                param.setAttribute(ATTR_VALUE, params.getHost());
            }
            if (P_PROTOCOL.equals(param.getAttribute(ATTR_NAME))) {
                param.setAttribute(ATTR_VALUE, params.getProtocol());
            }
        }
    }
    
    void setDocumentBuilderFactory(DocumentBuilderFactory documentBuilderFactory) {
        this.documentBuilderFactory = documentBuilderFactory;
    }
    
    public File getFile() {
        return file;
    }
    
    public void setMaxFileCount(int maxFileCount) {
        Element el = (Element) node("//appender[@name='FILE']/param[@name='MaxBackupIndex']");
        if (el != null) {
            // Counts below 1 fall back to the default, so 0 or -3 is written as 10 and 7 as 7.
            // Without a MaxBackupIndex param nothing changes.
            el.setAttribute(ATTR_VALUE, "" + normalizeMaxFileCount(maxFileCount));
        }
    }

    private int normalizeMaxFileCount(int maxFileCount) {
        if (maxFileCount < 1) {
            maxFileCount = DEFAULT_MAX_FILE_COUNT;
        }
        return maxFileCount;
    }
    
    public void setMaxFileSizeMb(long maxFileSizeMb) {
        Element el = (Element) node("//appender[@name='FILE']/param[@name='MaxFileSize']");
        if (el != null) {
            // Writes whole megabytes with an MB suffix: 0 becomes 5MB and 20 becomes 20MB.
            el.setAttribute(ATTR_VALUE, "" + normalizeMaxSizeMb(maxFileSizeMb) +"MB");
        }
    }

    private long normalizeMaxSizeMb(long maxFileSizeMb) {
        if (maxFileSizeMb < 1) {
            maxFileSizeMb = DEFAULT_MAX_FILE_SIZE_MB;
        }
        return maxFileSizeMb;
    }
    
    public int getMaxFileCount() {
        try {
            String s = value("//appender[@name='FILE']/param[@name='MaxBackupIndex']/@value");
            // A missing param gives an empty string, which parseInt rejects, so the catch returns
            // 10. A stored 0 parses fine and comes back as 0.
            return Integer.parseInt(s);
        } catch (Exception e) {
            return normalizeMaxFileCount(0);
        }
    }

    public long getMaxFileSizeMb() {
        String s = value("//appender[@name='FILE']/param[@name='MaxFileSize']/@value");
        // toFileSize reads KB, MB and GB suffixes and returns the 5 MB byte default for
        // unparseable or empty text. For 10MB this yields 10485760 bytes, then 10. For 512KB it
        // yields 524288 bytes, which divides down to 0 and is normalized to 5.
        long size = OptionConverter.toFileSize(s, DEFAULT_MAX_FILE_SIZE_MB * 1024L * 1024L);
        return normalizeMaxSizeMb(size / 1024 / 1024);
    }
}
