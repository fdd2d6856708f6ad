package ch.dunes.login.ldap;

import ch.dunes.log.IgnoredException;

import java.io.Serializable;
import java.util.Collection;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;

/**
 * LDAP user: login names (account name, or the user id attribute, and principal name) and the
 * groups it is listed in.
 */
public class LdapUser extends LdapElement implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String ACCOUNT_NAME_TAG = "sAMAccountName";
	private static final String PRINCIPAL_NAME_TAG = "userPrincipalName";

	private String m_accountName;
	private String m_principalName;
	private Collection<LdapGroup> m_groups = new Vector<LdapGroup>();

	public LdapUser(ILdapFactory factory) {
		super(factory);
	}

	/**
	 * Reads the login names and resolves the groups named by the member-of attribute; groups that
	 * are no longer found are skipped.
	 */
	@Override
	public synchronized void init(InitialLdapContext ctx, Attributes attrs) throws NamingException {
		initBasicAttributes(attrs);
		m_groups.clear();
		Attribute att = attrs.get(getFactory().getMemberOfTag());
		if (att != null) {
			NamingEnumeration<?> myEnum = att.getAll();
			while (myEnum.hasMoreElements()) {
				try {
					LdapElement elm = getFactory().findLdapElement(getTenantId(), ctx, myEnum.nextElement().toString());
					if (elm instanceof LdapGroup) {
						m_groups.add((LdapGroup) elm);
					}
				} catch (NameNotFoundException e) {
					IgnoredException.ignore(e);
				}
			}
		}
	}

	@Override
	public synchronized void validate(InitialLdapContext ctx, Attributes attrs) throws NamingException {
		initBasicAttributes(attrs);
	}

	private void initBasicAttributes(Attributes attrs) throws NamingException {
		m_accountName = getStringAttribute(attrs, ACCOUNT_NAME_TAG);
		if (m_accountName == null) {
			m_accountName = getStringAttribute(attrs, getFactory().getUserIdTag());
		}
		m_principalName = getStringAttribute(attrs, PRINCIPAL_NAME_TAG);
	}

	@Override
	public void initWithProperties(Properties prop) {
		super.initWithProperties(prop);
		m_accountName = prop.getProperty(ACCOUNT_NAME_TAG, prop.getProperty(getFactory().getUserIdTag()));
		m_principalName = prop.getProperty(PRINCIPAL_NAME_TAG);
	}

	/**
	 * True when the name equals, ignoring case, the account name or the principal name.
	 */
	public boolean isMatchingLoginName(String loginName) {
		return loginName != null && (loginName.equalsIgnoreCase(m_accountName) || loginName.equalsIgnoreCase(m_principalName));
	}

	/**
	 * A user is a member of a group that lists its DN, and of every group its own groups belong to.
	 */
	@Override
	protected boolean subclassIsMemberOf(LdapElement e, Set<LdapElement> alreadyProcessedElements) {
		if (e instanceof LdapGroup && ((LdapGroup) e).getMembers().contains(getDistinguishedName())) {
			return true;
		}
		for (LdapGroup group : m_groups) {
			if (group.internalIsMemberOf(e, alreadyProcessedElements)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return "LDAP-USER-['" + getCommonName() + "'] - " + getDistinguishedName();
	}
}
