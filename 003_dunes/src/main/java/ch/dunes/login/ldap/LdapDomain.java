package ch.dunes.login.ldap;

import java.io.Serializable;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;

/**
 * The root domain of a directory. It carries only the attributes every element has (DN, common
 * name, description), which LdapElement reads.
 */
public class LdapDomain extends LdapElement implements Serializable {

	private static final long serialVersionUID = 1L;

	public LdapDomain(ILdapFactory factory) {
		super(factory);
	}

	@Override
	public void init(InitialLdapContext ctx, Attributes attrs) throws NamingException {
		// nothing beyond the common attributes
	}

	@Override
	public void validate(InitialLdapContext ctx, Attributes attrs) throws NamingException {
		// nothing beyond the common attributes
	}

	@Override
	public void initWithProperties(Properties prop) {
		super.initWithProperties(prop);
	}

	@Override
	public String toString() {
		return "LDAP-DOMAIN-['" + getCommonName() + "'] - " + getDistinguishedName();
	}
}
