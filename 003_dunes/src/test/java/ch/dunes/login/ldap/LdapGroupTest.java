/*
 * Checks LdapGroup and LdapUser without a directory server. A dynamic proxy stands in for
 * ILdapFactory and answers only the attribute-name getters the tests need, and groups and users
 * are built from Properties holding a dn and a few attributes. The tests cover transitive
 * membership through parent groups, cycles, equality by distinguished name, user login matching,
 * turning member DNs into subgroups, and writing a binary SID as text.
 */
package ch.dunes.login.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.NameNotFoundException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

import org.junit.jupiter.api.Test;

class LdapGroupTest {

	/** A directory that answers only the attribute names, with the interface defaults. */
	private static final ILdapFactory FACTORY = (ILdapFactory) Proxy.newProxyInstance(
			ILdapFactory.class.getClassLoader(), new Class<?>[] { ILdapFactory.class }, new InvocationHandler() {
				// Any call other than the four tag getters throws, so code under test that needs
				// more from the factory fails at once.
				public Object invoke(Object proxy, Method m, Object[] args) {
					if (m.getName().equals("getCnTag")) return ILdapFactory.DEFAULT_CN_TAG;
					if (m.getName().equals("getDescriptionTag")) return ILdapFactory.DEFAULT_DESCRIPTION_TAG;
					if (m.getName().equals("getGroupNameTag")) return ILdapFactory.DEFAULT_GROUP_NAME_TAG;
					if (m.getName().equals("getUserIdTag")) return ILdapFactory.DEFAULT_USER_ID_TAG;
					throw new UnsupportedOperationException(m.getName());
				}
			});

	private static LdapGroup group(String cn) {
		Properties prop = new Properties();
		prop.setProperty("dn", "CN=" + cn + ",OU=Groups,DC=example,DC=com");
		prop.setProperty("cn", cn);
		prop.setProperty("name", cn + " group");
		LdapGroup group = new LdapGroup(FACTORY);
		group.initWithProperties(prop);
		return group;
	}

	private static LdapUser user(String cn, String account) {
		Properties prop = new Properties();
		prop.setProperty("dn", "CN=" + cn + ",OU=People,DC=example,DC=com");
		prop.setProperty("cn", cn);
		prop.setProperty("sAMAccountName", account);
		prop.setProperty("userPrincipalName", account + "@example.com");
		LdapUser user = new LdapUser(FACTORY);
		user.initWithProperties(prop);
		return user;
	}

	@Test
	void membershipWalksUpParentGroupsAndStopsOnCycles() {
		LdapGroup dev = group("dev");
		LdapGroup staff = group("staff");
		LdapGroup all = group("all");
		staff.addSubgroup(dev);
		all.addSubgroup(staff);

		// dev reaches all through staff: dev's parent is staff, and staff's parent is all.
		assertTrue(dev.isMemberOf(all));
		assertTrue(dev.isMemberOf(dev));
		assertFalse(all.isMemberOf(dev));
		assertFalse(dev.isMemberOf(null));
		assertTrue(staff.getSubGroups().contains(dev));
		assertTrue(dev.getParentGroups().contains(staff));

		// a cycle: "all" inside "dev"; walks still end
		dev.addSubgroup(all);
		assertTrue(all.isMemberOf(dev));
		// With the cycle dev, staff, all, dev, the walk must still end, and it returns false for a
		// group outside the cycle.
		assertFalse(dev.isMemberOf(group("other")));

		Hashtable<String, LdapGroup> found = new Hashtable<String, LdapGroup>();
		dev.findAllGroups(found);
		// Each of the three groups in the cycle is collected once.
		assertEquals(3, found.size());
	}

	@Test
	void groupsAreTheSameWhenTheirDistinguishedNamesAreEqualAsLdapNames() {
		LdapGroup a = group("dev");
		Properties prop = new Properties();
		// This DN differs in case and spacing from the DN of group("dev"), yet the two groups are
		// equal and share a hash code.
		prop.setProperty("dn", "cn=DEV, ou=groups, dc=example, dc=com");
		LdapGroup b = new LdapGroup(FACTORY);
		b.initWithProperties(prop);

		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
		// The display name comes from the name property.
		assertEquals("dev group", a.getDisplayName());
		a.addSubgroup(group("x"));
		a.addSubgroup(group("x"));
		// The second, equal "x" group is not added again.
		assertEquals(1, a.getSubGroups().size());
	}

	@Test
	void userListedInAGroupIsItsMemberAndMatchesItsLoginNames() {
		LdapGroup dev = group("dev");
		LdapUser bob = user("Bob", "bob");
		LdapUser eve = user("Eve", "eve");
		dev.addUser(bob);
		dev.addUser(bob);

		// Adding bob twice leaves a single member DN.
		assertEquals(Arrays.asList(bob.getDistinguishedName()), dev.getMembers());
		assertTrue(bob.isMemberOf(dev));
		assertFalse(eve.isMemberOf(dev));
		assertTrue(bob.isMatchingLoginName("BOB"));
		// A login matches either the account name in any case or the user principal name.
		assertTrue(bob.isMatchingLoginName("bob@example.com"));
		assertFalse(bob.isMatchingLoginName("eve"));
		assertFalse(bob.isMatchingLoginName(null));
	}

	@Test
	void memberDnsOfGroupsFoundInTheDirectoryBecomeSubgroups() throws Exception {
		final LdapGroup dev = group("dev");
		String bobDn = user("Bob", "bob").getDistinguishedName();
		// an Active Directory whose members are listed by DN, where only "dev" is found
		ILdapFactory directory = (ILdapFactory) Proxy.newProxyInstance(
				ILdapFactory.class.getClassLoader(), new Class<?>[] { ILdapFactory.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) throws Exception {
						if (m.getName().equals("getM_ldapSoftware")) return "Active Directory";
						if (m.getName().equals("getMemberTag")) return ILdapFactory.DEFAULT_MEMBER_TAG;
						if (m.getName().equals("getMemberOfTag")) return ILdapFactory.DEFAULT_MEMBER_OF_TAG;
						if (m.getName().equals("getMemberAttrValueTag")) return ILdapFactory.DEFAULT_MEMBER_ATTR_VALUE_TAG;
						if (m.getName().equals("getMailTag")) return ILdapFactory.DEFAULT_MAIL_NAME_TAG;
						// Resolves the DN passed as the third argument: only dev's DN is found,
						// and every other DN throws NameNotFoundException.
						if (m.getName().equals("findLdapElement")) {
							if (dev.getDn().equals(args[2])) return dev;
							throw new NameNotFoundException((String) args[2]);
						}
						// All other calls go to the plain proxy, which answers the tag getters or
						// throws.
						return m.invoke(FACTORY, args);
					}
				});
		BasicAttribute member = new BasicAttribute(ILdapFactory.DEFAULT_MEMBER_TAG);
		member.add(dev.getDn());
		member.add(bobDn);
		// Attribute ids in this set ignore case.
		BasicAttributes attributes = new BasicAttributes(true);
		attributes.put(member);
		LdapGroup staff = new LdapGroup(directory);

		staff.init(null, attributes);

		assertEquals(Arrays.asList(dev.getDn(), bobDn), staff.getMembers());
		// Both DNs stay members, but only dev, which the directory finds, becomes a subgroup;
		// bob's lookup fails, so bob does not.
		assertEquals(Arrays.asList(dev), staff.getSubGroups());
		assertTrue(dev.getParentGroups().contains(staff));
		assertTrue(dev.isMemberOf(staff));
	}

	@Test
	void binarySidIsWrittenInItsTextForm() {
		// S-1-5-21-3623811015-3361044348-30300820-1013: revision 1, 5 sub-authorities, authority 5,
		// sub-authorities little-endian
		byte[] sid = new byte[8 + 5 * 4];
		sid[0] = 1;
		sid[1] = 5;
		// The identifier authority takes six big-endian bytes at offsets 2 to 7, so authority 5
		// sits in the last of them.
		sid[7] = 5;
		long[] subs = { 21L, 3623811015L, 3361044348L, 30300820L, 1013L };
		for (int i = 0; i < subs.length; i++) {
			for (int b = 0; b < 4; b++) {
				// Each sub-authority is written low byte first; for example, 1013 is 0x3F5, which
				// gives the bytes F5 03 00 00.
				sid[8 + 4 * i + b] = (byte) (subs[i] >>> (8 * b));
			}
		}
		assertEquals("S-1-5-21-3623811015-3361044348-30300820-1013", LdapGroup.binarySidToStringSid(sid));
	}
}
