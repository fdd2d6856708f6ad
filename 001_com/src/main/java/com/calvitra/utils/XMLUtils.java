/*
 * Gives three kinds of XML helpers. generateXml reads a metadata template from the classpath,
 * parses it through convertStringToDoc with DOCTYPEs and external entities turned off, and fills
 * IdP URLs, the entity ID and a certificate via XPath. It then serializes the result through a
 * temp file into bytes. getDocXTarget SAX-parses a zip's _rels/.rels entry with the same hardening
 * and lets DocXRelsHandler keep the Target of a relationship type. htmlToXmlEntities rewrites HTML
 * named entities as numeric references from a static table, falling back to Commons Text escaping
 * for names the table lacks.
 */
package com.calvitra.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XMLUtils is a utility class for manipulating the formation of XML and its contents.
 *
 */
public class XMLUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(XMLUtils.class);

    /**
     * Throws so that even reflective instantiation fails; every member is static.
     */
    private XMLUtils() {
        throw new IllegalStateException("Utility class");
    }


    /**
     * Creates a metadata XML Document from a template for exchange with IDP
     *
     * @param identityProviderId the String for the IDP
     * @param identityProviderUrl the URL for the IDP
     * @param ssoCert the String for the SSO certification
     * @return  the bytes array of the  XML metadata
     *  @throws SAXException
     *  @throws IOException
     *  @throws ParserConfigurationException
     *  @throws XPathExpressionException
     *  @throws TransformerException
     */
    public static byte[] generateXml(String identityProviderId,
                               String identityProviderUrl,
                               String ssoCert) throws IOException, SAXException, ParserConfigurationException, XPathExpressionException, TransformerException {

        StringBuilder xmlBuilder = new StringBuilder();
        // requireNonNull turns a missing template resource into a NullPointerException here rather
        // than later.
        InputStream inputStream =  Objects.requireNonNull(XMLUtils.class.getClassLoader()
                .getResourceAsStream("data/idp-template.xml"));
        // The reader decodes the template with the platform default charset.
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(inputStream));

        String line;
        // readLine strips line breaks, so template lines are joined with nothing between them; the
        // template must stay well-formed when concatenated this way.
        while ((line = reader.readLine()) != null) {
            xmlBuilder.append(line);
        }

        inputStream.close();
        Document xmlMetadata;

        // Parsed with the settings of convertStringToDoc, so a DOCTYPE in the template makes this
        // throw SAXException.
        xmlMetadata = convertStringToDoc(xmlBuilder.toString());

        XPath xpath = XPathFactory.newInstance().newXPath();

        // Every SingleLogoutService element anywhere in the document gets both Location and
        // ResponseLocation set to the IdP URL.
        NodeList logoutNodes =
                (NodeList) xpath.evaluate("//SingleLogoutService",
                        xmlMetadata, XPathConstants.NODESET);

        for (int i = 0; i < logoutNodes.getLength(); i++) {
            Element logoutElement = (Element) logoutNodes.item(i);
            logoutElement.setAttribute("Location", identityProviderUrl);
            logoutElement.setAttribute("ResponseLocation", identityProviderUrl);
        }

        // SingleSignOnService elements get only Location; no ResponseLocation is set on them.
        NodeList signOnNodes =
                (NodeList) xpath.evaluate("//SingleSignOnService",
                        xmlMetadata, XPathConstants.NODESET);

        for (int i = 0; i < signOnNodes.getLength(); i++) {
            Element signOnElement = (Element) signOnNodes.item(i);
            signOnElement.setAttribute("Location", identityProviderUrl);
        }


        // The relative path is evaluated from the document node, so it matches only a root element
        // named EntityDescriptor; with any other root, item(0) is null and the next line throws
        // NullPointerException.
        NodeList entityNodes =
                (NodeList) xpath.evaluate("EntityDescriptor",
                        xmlMetadata, XPathConstants.NODESET);

        ((Element) entityNodes.item(0)).setAttribute("entityID", identityProviderId);

        NodeList certNodes =
                (NodeList) xpath.evaluate("//X509Certificate",
                        xmlMetadata, XPathConstants.NODESET);

        // Only the first X509Certificate element gets the certificate, replacing its text; a
        // template without one throws NullPointerException here.
        certNodes.item(0).setTextContent(ssoCert);

        // The temp file has prefix metadata and suffix xml; it goes through
        // FileUtils.setFilePermissionsToOwnerOnly before any content is written to it.
        File tempFile = File.createTempFile("metadata", "xml");
        FileUtils.setFilePermissionsToOwnerOnly(tempFile);


        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        // Secure processing is turned on before the access attributes are set; setFeature throws
        // TransformerConfigurationException if the factory cannot support it.
        transformerFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);

        // deny DTD
        try {
            // An empty string allows no protocol, so no external DTD can be fetched; a factory
            // that rejects the attribute only logs a warning and processing goes on.
            transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        } catch (IllegalArgumentException e) {
            LOGGER.warn("TransformerFactory does not support ACCESS_EXTERNAL_DTD attribute: {}", e.getMessage());
        }

        // deny for xslt stylesheet
        try {
            // Same rule for external stylesheets, with the same warn-and-continue fallback.
            transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        } catch (IllegalArgumentException e) {
            LOGGER.warn("TransformerFactory does not support ACCESS_EXTERNAL_STYLESHEET attribute: {}", e.getMessage());
        }

        // newTransformer with no stylesheet is an identity transform that copies the DOM to the
        // file as it is.
        Transformer xformer = transformerFactory.newTransformer();


        xformer.transform(new DOMSource(xmlMetadata), new StreamResult(tempFile));

        // The buffer is sized from the file length cast to int, so the metadata is assumed to stay
        // under Integer.MAX_VALUE bytes.
        byte[] bytes = new byte[(int) tempFile.length()];
        int count;
        try (FileInputStream fis = new FileInputStream(tempFile)) {
            // One read call fills the buffer; count is checked only by the assert, which runs only
            // when assertions are enabled.
            count = fis.read(bytes);
        }
        tempFile.delete();
        assert (count > 0);
        return bytes;
    }

    /**
     * Converts a string of XML to a Document.
     *
     * @param content the string with XML formatted content
     * @return  the Document with the XML content
     *  @throws SAXException
     *  @throws IOException
     *  @throws ParserConfigurationException
     */
    public static Document convertStringToDoc(
            String content)
            throws SAXException, IOException, ParserConfigurationException {

        // A new factory per call, so these settings never reach other parsers; each setFeature
        // throws ParserConfigurationException if the implementation does not support that feature.
        final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

        documentBuilderFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);

        // prevent XML bomb
        documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        // With DOCTYPEs disallowed, any DOCTYPE makes parse throw SAXException; these three lines
        // also turn off external general entities, parameter entities and external DTD loading.
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        // XInclude processing and entity-reference expansion are switched off as well.
        documentBuilderFactory.setXIncludeAware(false);
        documentBuilderFactory.setExpandEntityReferences(false);

        DocumentBuilder db =
                documentBuilderFactory.newDocumentBuilder();
        // The string is encoded as UTF-8 bytes before parsing.
        return db.parse(IOUtils.toInputStream(content, StandardCharsets.UTF_8));
    }



    /**
     * <p>read a text file to string</p>
     *
     * @param file the file to parse
     * @return the string from reading XML file
     */
    public static String extractXmlStringFromFile(File file) {
        // Logs and returns null when the file cannot be read, so callers must check for null.
        String string = null;
        try {
            string = org.apache.commons.io.FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.error("Error reading file", e);

        }
        return string;
    }

    /**
     * Handles the relationship targets from '_rels/.rels' for .docx files.
     *
     */
    public static class DocXRelsHandler extends DefaultHandler {

        /**
         * Stays null until a matching Relationship is seen; startElement sets it and getTarget
         * reads it after parsing.
         */
        String target = null;
        /**
         * The relationship Type to look for, compared without regard to case.
         */
        String type ;
        public DocXRelsHandler(String type) {
            this.type = type;
        }

        @Override
        public void startElement(
                String uri,
                String localName,
                String qName,
                Attributes attributes) {


            // Matches on qName, the raw element name, and compares both name and Type
            // case-insensitively; a Relationship without a Type attribute gives null, which never
            // matches.
            if (qName.equalsIgnoreCase("Relationship") &&
                    type.equalsIgnoreCase(attributes.getValue("Type"))) {
                // Each later match overwrites the earlier one, so when several relationships
                // match, the last Target in document order wins.
                this.target = attributes.getValue("Target");
            }

        }

        public String getTarget() {
            return this.target;
        }
    }

    /**
     * Collects the target location of the given relationship type from '_rels/.rels' for .docx files.
     *
     */
    public static String getDocXTarget(ZipFile docXFile, String type)  {

        // Relationships are read from the fixed entry _rels/.rels; a zip without it yields null.
        ZipEntry xmlFileEntryName = docXFile.getEntry("_rels/.rels");
        if (xmlFileEntryName == null) {
            return null;
        }

        DocXRelsHandler handler =
                new DocXRelsHandler(type);
        SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        SAXParser saxParser;
        try {
            // Same hardening as convertStringToDoc; an unsupported feature throws and ends in the
            // null return below.
            saxParserFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);

            // prevent XML bomb
            saxParserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            saxParser = saxParserFactory.newSAXParser();
            // The entry is streamed through the handler, which keeps only the Target it matched.
            saxParser.parse(docXFile.getInputStream(xmlFileEntryName), handler);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            // Config, parse and read failures all return null, so null means a missing entry, a
            // failure or no matching relationship alike.
            return null;
        }
        return handler.getTarget();
    }


    
    /**
     * Matches & then the shortest run of non-whitespace up to the first ;, for example "&copy;" in
     * "a &copy; b"; "& b;" does not match because of the space.
     */
    private static final Pattern ENTITY_PATTERN = Pattern.compile("(&[^\\s]+?;)");

    /**
     * Keys are HTML entity names without & and ;, values are decimal numeric character references
     * that htmlToXmlEntities writes into its output as they are.
     */
    private static Map<String, String> entityMap = new HashMap<>();
    static {
        // Filled once when the class loads; no method here changes the map afterwards.
        entityMap.put("nbsp", "&#160;");
        entityMap.put("iexcl", "&#161;");
        entityMap.put("cent", "&#162;");
        entityMap.put("pound", "&#163;");
        entityMap.put("curren", "&#164;");
        entityMap.put("yen", "&#165;");
        entityMap.put("brvbar", "&#166;");
        entityMap.put("sect", "&#167;");
        entityMap.put("uml", "&#168;");
        entityMap.put("copy", "&#169;");
        entityMap.put("ordf", "&#170;");
        entityMap.put("laquo", "&#171;");
        entityMap.put("not", "&#172;");
        entityMap.put("shy", "&#173;");
        entityMap.put("reg", "&#174;");
        entityMap.put("macr", "&#175;");
        entityMap.put("deg", "&#176;");
        entityMap.put("plusmn", "&#177;");
        entityMap.put("sup2", "&#178;");
        entityMap.put("sup3", "&#179;");
        entityMap.put("acute", "&#180;");
        entityMap.put("micro", "&#181;");
        entityMap.put("para", "&#182;");
        entityMap.put("middot", "&#183;");
        entityMap.put("cedil", "&#184;");
        entityMap.put("sup1", "&#185;");
        entityMap.put("ordm", "&#186;");
        entityMap.put("raquo", "&#187;");
        entityMap.put("frac14", "&#188;");
        entityMap.put("frac12", "&#189;");
        entityMap.put("frac34", "&#190;");
        entityMap.put("iquest", "&#191;");
        entityMap.put("Agrave", "&#192;");
        entityMap.put("Aacute", "&#193;");
        entityMap.put("Acirc", "&#194;");
        entityMap.put("Atilde", "&#195;");
        entityMap.put("Auml", "&#196;");
        entityMap.put("Aring", "&#197;");
        entityMap.put("AElig", "&#198;");
        entityMap.put("Ccedil", "&#199;");
        entityMap.put("Egrave", "&#200;");
        entityMap.put("Eacute", "&#201;");
        entityMap.put("Ecirc", "&#202;");
        entityMap.put("Euml", "&#203;");
        entityMap.put("Igrave", "&#204;");
        entityMap.put("Iacute", "&#205;");
        entityMap.put("Icirc", "&#206;");
        entityMap.put("Iuml", "&#207;");
        entityMap.put("ETH", "&#208;");
        entityMap.put("Ntilde", "&#209;");
        entityMap.put("Ograve", "&#210;");
        entityMap.put("Oacute", "&#211;");
        entityMap.put("Ocirc", "&#212;");
        entityMap.put("Otilde", "&#213;");
        entityMap.put("Ouml", "&#214;");
        entityMap.put("times", "&#215;");
        entityMap.put("Oslash", "&#216;");
        entityMap.put("Ugrave", "&#217;");
        entityMap.put("Uacute", "&#218;");
        entityMap.put("Ucirc", "&#219;");
        entityMap.put("Uuml", "&#220;");
        entityMap.put("Yacute", "&#221;");
        entityMap.put("THORN", "&#222;");
        entityMap.put("szlig", "&#223;");
        entityMap.put("agrave", "&#224;");
        entityMap.put("aacute", "&#225;");
        entityMap.put("acirc", "&#226;");
        entityMap.put("atilde", "&#227;");
        entityMap.put("auml", "&#228;");
        entityMap.put("aring", "&#229;");
        entityMap.put("aelig", "&#230;");
        entityMap.put("ccedil", "&#231;");
        entityMap.put("egrave", "&#232;");
        entityMap.put("eacute", "&#233;");
        entityMap.put("ecirc", "&#234;");
        entityMap.put("euml", "&#235;");
        entityMap.put("igrave", "&#236;");
        entityMap.put("iacute", "&#237;");
        entityMap.put("icirc", "&#238;");
        entityMap.put("iuml", "&#239;");
        entityMap.put("eth", "&#240;");
        entityMap.put("ntilde", "&#241;");
        entityMap.put("ograve", "&#242;");
        entityMap.put("oacute", "&#243;");
        entityMap.put("ocirc", "&#244;");
        entityMap.put("otilde", "&#245;");
        entityMap.put("ouml", "&#246;");
        entityMap.put("divide", "&#247;");
        entityMap.put("oslash", "&#248;");
        entityMap.put("ugrave", "&#249;");
        entityMap.put("uacute", "&#250;");
        entityMap.put("ucirc", "&#251;");
        entityMap.put("uuml", "&#252;");
        entityMap.put("yacute", "&#253;");
        entityMap.put("thorn", "&#254;");
        entityMap.put("yuml", "&#255;");
        entityMap.put("fnof", "&#402;");
        entityMap.put("Alpha", "&#913;");
        entityMap.put("Beta", "&#914;");
        entityMap.put("Gamma", "&#915;");
        entityMap.put("Delta", "&#916;");
        entityMap.put("Epsilon", "&#917;");
        entityMap.put("Zeta", "&#918;");
        entityMap.put("Eta", "&#919;");
        entityMap.put("Theta", "&#920;");
        entityMap.put("Iota", "&#921;");
        entityMap.put("Kappa", "&#922;");
        entityMap.put("Lambda", "&#923;");
        entityMap.put("Mu", "&#924;");
        entityMap.put("Nu", "&#925;");
        entityMap.put("Xi", "&#926;");
        entityMap.put("Omicron", "&#927;");
        entityMap.put("Pi", "&#928;");
        entityMap.put("Rho", "&#929;");
        entityMap.put("Sigma", "&#931;");
        entityMap.put("Tau", "&#932;");
        entityMap.put("Upsi", "&#933;");
        entityMap.put("Phi", "&#934;");
        entityMap.put("Chi", "&#935;");
        entityMap.put("Psi", "&#936;");
        entityMap.put("Omega", "&#937;");
        entityMap.put("alpha", "&#945;");
        entityMap.put("beta", "&#946;");
        entityMap.put("gamma", "&#947;");
        entityMap.put("delta", "&#948;");
        entityMap.put("epsi", "&#949;");
        entityMap.put("zeta", "&#950;");
        entityMap.put("eta", "&#951;");
        entityMap.put("theta", "&#952;");
        entityMap.put("iota", "&#953;");
        entityMap.put("kappa", "&#954;");
        entityMap.put("lambda", "&#955;");
        entityMap.put("mu", "&#956;");
        entityMap.put("nu", "&#957;");
        entityMap.put("xi", "&#958;");
        entityMap.put("omicron", "&#959;");
        entityMap.put("pi", "&#960;");
        entityMap.put("rho", "&#961;");
        entityMap.put("sigmaf", "&#962;");
        entityMap.put("sigma", "&#963;");
        entityMap.put("tau", "&#964;");
        entityMap.put("upsi", "&#965;");
        entityMap.put("phi", "&#966;");
        entityMap.put("chi", "&#967;");
        entityMap.put("psi", "&#968;");
        entityMap.put("omega", "&#969;");
        entityMap.put("thetasym", "&#977;");
        entityMap.put("upsih", "&#978;");
        entityMap.put("piv", "&#982;");
        entityMap.put("bull", "&#8226;");
        entityMap.put("hellip", "&#8230;");
        entityMap.put("prime", "&#8242;");
        entityMap.put("Prime", "&#8243;");
        entityMap.put("oline", "&#8254;");
        entityMap.put("frasl", "&#8260;");
        entityMap.put("weierp", "&#8472;");
        entityMap.put("image", "&#8465;");
        entityMap.put("real", "&#8476;");
        entityMap.put("trade", "&#8482;");
        entityMap.put("alefsym", "&#8501;");
        entityMap.put("larr", "&#8592;");
        entityMap.put("uarr", "&#8593;");
        entityMap.put("rarr", "&#8594;");
        entityMap.put("darr", "&#8595;");
        entityMap.put("harr", "&#8596;");
        entityMap.put("crarr", "&#8629;");
        entityMap.put("lArr", "&#8656;");
        entityMap.put("uArr", "&#8657;");
        entityMap.put("rArr", "&#8658;");
        entityMap.put("dArr", "&#8659;");
        entityMap.put("hArr", "&#8660;");
        entityMap.put("forall", "&#8704;");
        entityMap.put("part", "&#8706;");
        entityMap.put("exist", "&#8707;");
        entityMap.put("empty", "&#8709;");
        entityMap.put("nabla", "&#8711;");
        entityMap.put("isin", "&#8712;");
        entityMap.put("notin", "&#8713;");
        entityMap.put("ni", "&#8715;");
        entityMap.put("prod", "&#8719;");
        entityMap.put("sum", "&#8721;");
        entityMap.put("minus", "&#8722;");
        entityMap.put("lowast", "&#8727;");
        entityMap.put("radic", "&#8730;");
        entityMap.put("prop", "&#8733;");
        entityMap.put("infin", "&#8734;");
        entityMap.put("ang", "&#8736;");
        entityMap.put("and", "&#8743;");
        entityMap.put("or", "&#8744;");
        entityMap.put("cap", "&#8745;");
        entityMap.put("cup", "&#8746;");
        entityMap.put("int", "&#8747;");
        entityMap.put("there4", "&#8756;");
        entityMap.put("sim", "&#8764;");
        entityMap.put("cong", "&#8773;");
        entityMap.put("asymp", "&#8776;");
        entityMap.put("ne", "&#8800;");
        entityMap.put("equiv", "&#8801;");
        entityMap.put("le", "&#8804;");
        entityMap.put("ge", "&#8805;");
        entityMap.put("sub", "&#8834;");
        entityMap.put("sup", "&#8835;");
        entityMap.put("nsub", "&#8836;");
        entityMap.put("sube", "&#8838;");
        entityMap.put("supe", "&#8839;");
        entityMap.put("oplus", "&#8853;");
        entityMap.put("otimes", "&#8855;");
        entityMap.put("perp", "&#8869;");
        entityMap.put("sdot", "&#8901;");
        entityMap.put("lceil", "&#8968;");
        entityMap.put("rceil", "&#8969;");
        entityMap.put("lfloor", "&#8970;");
        entityMap.put("rfloor", "&#8971;");
        entityMap.put("lang", "&#9001;");
        entityMap.put("loz", "&#9674;");
        entityMap.put("spades", "&#9824;");
        entityMap.put("clubs", "&#9827;");
        entityMap.put("hearts", "&#9829;");
        entityMap.put("diams", "&#9830;");
        entityMap.put("OElig", "&#338;");
        entityMap.put("oelig", "&#339;");
        entityMap.put("Scaron", "&#352;");
        entityMap.put("scaron", "&#353;");
        entityMap.put("Yuml", "&#376;");
        entityMap.put("circ", "&#710;");
        entityMap.put("tilde", "&#732;");
        entityMap.put("ensp", "&#8194;");
        entityMap.put("emsp", "&#8195;");
        entityMap.put("thinsp", "&#8201;");
        entityMap.put("zwnj", "&#8204;");
        entityMap.put("zwj", "&#8205;");
        entityMap.put("lrm", "&#8206;");
        entityMap.put("rlm", "&#8207;");
        entityMap.put("ndash", "&#8211;");
        entityMap.put("mdash", "&#8212;");
        entityMap.put("lsquo", "&#8216;");
        entityMap.put("rsquo", "&#8217;");
        entityMap.put("sbquo", "&#8218;");
        entityMap.put("ldquo", "&#8220;");
        entityMap.put("rdquo", "&#8221;");
        entityMap.put("bdquo", "&#8222;");
        entityMap.put("dagger", "&#8224;");
        entityMap.put("Dagger", "&#8225;");
        entityMap.put("permil", "&#8240;");
        entityMap.put("lsaquo", "&#8249;");
        entityMap.put("rsaquo", "&#8250;");
    }

    /**
     * Converts HTML entities to XML entities.
     *
     * @param html the String containing the HTML formatted data
     * @return  the new String with the XML formatted data
     */
    public static String htmlToXmlEntities(String html) {
        // StringBuffer is the buffer type this appendReplacement and appendTail pair writes into.
        StringBuffer stringBuffer = new StringBuffer();
        Matcher matcher = ENTITY_PATTERN.matcher(html);
        while (matcher.find()) {
            // group(1) without its leading & and trailing ; is the lookup key, so "&copy;" looks
            // up "copy".
            String replacement = entityMap.get(matcher.group(1).substring(1, matcher.group(1).length() - 1));
            if (replacement == null) {
                // Names not in the map go through htmlEntityToXmlEntity; "&amp;" unescapes to &
                // and is escaped again to "&amp;".
                replacement = htmlEntityToXmlEntity(matcher.group(1));
            }
            // An empty replacement copies only the text before the match; the entity is then
            // appended directly, so a $ or \ in it is never read as a group reference or escape.
            matcher.appendReplacement(stringBuffer, "");
            stringBuffer.append(replacement);
        }

        // Adds the text after the last match; with no matches the input comes back unchanged.
        matcher.appendTail(stringBuffer);
        return stringBuffer.toString();
    }

    private static String htmlEntityToXmlEntity(String html) {
        // A known HTML4 entity becomes its literal character, which escapeXml11 keeps unless it
        // needs escaping; an unknown name like "&foo;" stays as written and only its & becomes
        // "&amp;", giving "&amp;foo;".
        return StringEscapeUtils.escapeXml11(StringEscapeUtils.unescapeHtml4(html));
    }
}
