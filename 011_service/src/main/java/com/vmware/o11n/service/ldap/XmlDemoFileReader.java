/*
 * SAX handler that builds the demo directory in two passes. While parsing, startElement creates
 * domains, users and groups through the factory, registers passwords and records each group's
 * member cns. After parsing, resolveMembers links every recorded cn to a user or a subgroup. That
 * deferral is what lets a member name an entry defined further down the file. currentGroup carries
 * the open group from startElement to endElement. parseFromInputStream is the entry point and
 * turns every exception into the stored error.
 */
package com.vmware.o11n.service.ldap;

import ch.dunes.login.ldap.LdapGroup;
import ch.dunes.login.ldap.LdapUser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the demo directory into a DemoLdapFactory:
 *
 * <pre>
 * &lt;demo-ldap&gt;
 *   &lt;domain cn="demo" name="demo.local" base="DC=demo,DC=local"/&gt;
 *   &lt;user cn="jdoe" username="jdoe" fullname="John Doe" password="..." base="OU=Users,DC=demo,DC=local"/&gt;
 *   &lt;group cn="admins" name="Administrators" base="OU=Groups,DC=demo,DC=local"&gt;
 *     &lt;member cn="jdoe"/&gt;   (a user or a group, by its cn; may be defined later in the file)
 *   &lt;/group&gt;
 * &lt;/demo-ldap&gt;
 * </pre>
 *
 * A failure is kept (hasError/getError) rather than thrown; what was read before it stays.
 */
public class XmlDemoFileReader extends DefaultHandler {
    private final DemoLdapFactory factory;
    /**
     * Users and groups are keyed by cn; a later entry with the same cn replaces the earlier one in
     * these maps.
     */
    private final Map<String, LdapUser> users = new HashMap<String, LdapUser>();
    private final Map<String, LdapGroup> groups = new HashMap<String, LdapGroup>();
    /** group cn -> member cns */
    private final Map<String, List<String>> members = new HashMap<String, List<String>>();
    /**
     * Null outside a group element; a member element then aborts the parse.
     */
    private String currentGroup;
    /**
     * Null after a successful parse; otherwise the first exception that stopped reading or
     * linking.
     */
    private Exception error;

    public XmlDemoFileReader(DemoLdapFactory factory) {
        this.factory = factory;
    }

    public void parseFromInputStream(InputStream in, String encoding) {
        try {
            // A null stream becomes the recorded error instead of being thrown to the caller.
            if (in == null) {
                throw new IllegalArgumentException("No demo directory file");
            }
            InputSource source = new InputSource(in);
            source.setEncoding(encoding);
            SAXParserFactory.newInstance().newSAXParser().parse(source, this);
            // Runs only after a complete parse, so a parse error leaves every group without
            // members.
            resolveMembers();
        } catch (Exception e) {
            // Any exception, including an unknown member, is kept here. Whatever the factory
            // already created stays in place.
            error = e;
        }
    }

    public boolean hasError() {
        return error != null;
    }

    public Exception getError() {
        return error;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
        // The cn is read for every element. Names other than the four below, such as the root
        // element, are ignored.
        String cn = attrs.getValue("cn");
        if ("domain".equals(qName)) {
            factory.createDomain(cn, attrs.getValue("name"), attrs.getValue("base"));
        } else if ("user".equals(qName)) {
            LdapUser user = factory.createUser(cn, attrs.getValue("username"), attrs.getValue("fullname"), attrs.getValue("base"));
            users.put(cn, user);
            // A user without a password attribute gets no password registered.
            if (attrs.getValue("password") != null) {
                // passwords are looked up by the user's common name, which is its full name
                factory.registerPassword(user.getCommonName(), attrs.getValue("password"));
            }
        } else if ("group".equals(qName)) {
            groups.put(cn, factory.createGroup(cn, attrs.getValue("name"), attrs.getValue("base")));
            // Each group starts with a new empty list, so a repeated group cn drops the members
            // recorded for it earlier.
            members.put(cn, new ArrayList<String>());
            currentGroup = cn;
        } else if ("member".equals(qName)) {
            if (currentGroup == null) {
                throw new SAXException("<member> outside of <group>");
            }
            members.get(currentGroup).add(cn);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // Only a closing group clears the current group; closing a member or user leaves it set.
        if ("group".equals(qName)) {
            currentGroup = null;
        }
    }

    private void resolveMembers() throws SAXException {
        for (Map.Entry<String, List<String>> entry : members.entrySet()) {
            LdapGroup group = groups.get(entry.getKey());
            for (String member : entry.getValue()) {
                // Users are checked before groups, so a cn used by both a user and a group is
                // added as the user.
                if (users.containsKey(member)) {
                    group.addUser(users.get(member));
                } else if (groups.containsKey(member)) {
                    group.addSubgroup(groups.get(member));
                } else {
                    // Resolution stops at the first unknown cn. Groups visited before it, in
                    // HashMap order, keep their links.
                    throw new SAXException("Unknown member '" + member + "' of group '" + entry.getKey() + "'");
                }
            }
        }
    }
}
