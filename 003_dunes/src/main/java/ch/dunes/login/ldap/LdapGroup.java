/*
 * Models a directory group and fills it from LDAP attributes. init reads the name, mail and, for
 * Active Directory, a SID string, then links parent groups and gathers member DNs, linking any
 * member that is itself a group as a subgroup. addParentGroup and addSubgroup write each link on
 * both groups, so the parent and subgroup lists mirror each other. getUsers resolves member DNs
 * into users on demand, and findAllGroups walks parent links to collect enclosing groups keyed by
 * DN.
 */
package ch.dunes.login.ldap;

import ch.dunes.log.IgnoredException;
import ch.dunes.query.DunesQueryResult;

import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;

public class LdapGroup extends LdapElement implements Serializable
{
    private static final long      serialVersionUID = 4L;
    
    private String              m_groupName  ;

    /**
     * Member DNs; addMemberDN and addUser check contains first, so each DN is held once.
     */
    private Collection<String>     m_members = new Vector<String>();
    private Collection<LdapGroup>  m_subGroups   = new Vector<LdapGroup>();
    private Collection<LdapGroup>  m_parentGroups   = new Vector<LdapGroup>();
    
	/**
	 * Preset user list returned by getUsers; init sets it to null so users are looked up again
	 * from member DNs.
	 */
	private Collection<LdapUser>   m_users;
	/**
	 * Preset group set that findAllGroups copies instead of walking parent links; init sets it to
	 * null.
	 */
	private Collection<LdapGroup>  m_allGroups;
    private String 				   m_email;
    private String				   m_sid = null;

	public LdapGroup(ILdapFactory factory)
    {
        super(factory);
    }
	
    /**
     * Stores the given collections as they are rather than copying them, so this group adds links
     * straight into the caller's collections.
     */
    public LdapGroup(ILdapFactory factory, Collection<LdapGroup> subGroups, Collection<LdapGroup> parentGroups,Collection<LdapUser> users,Collection<LdapGroup> allGroups)
    {
        super(factory);
        m_subGroups = subGroups;
        m_parentGroups = parentGroups;
        m_users = users;
        m_allGroups = allGroups;
    }
    
    /**
     * Fetches the entry for name and returns true on the first member value that counts as
     * present: any value at all when the member value tag is "dn", otherwise a value that a search
     * matches to some user or group. Returns false when the entry has no member attribute or no
     * value matches.
     */
    public boolean validateMembersNotEmpty(String name)  throws NamingException{
    	Attributes attributes = getFactory().getElementAttributes(name);
		Attribute att = attributes.get(getFactory().getMemberTag());
		if (att != null) {
			NamingEnumeration myEnum = att.getAll();
			while (myEnum.hasMoreElements()) {
				// With DN-valued members the value is not looked up, so one value is enough for
				// true.
				if (getFactory().getMemberAttrValueTag().equalsIgnoreCase("dn")) {
					return true;
				}
				// Filter example with user class person, group class group and tag uid: value jdoe
				// gives (&(|(objectClass=person)(objectClass=group))(uid=jdoe)).
				DunesQueryResult result = getFactory().searchElementsWithoutMembers(getTenantId(),LdapHelper.createCustomLdapQuery("(&(|(objectClass=" + getFactory().getUserObjectClass() + ")(objectClass=" + getFactory().getGroupObjectClass() + "))("+ getFactory().getMemberAttrValueTag()+ "=" + myEnum.nextElement() + "))",-1));
				List elements = result.getElements();
				if ((elements != null) && (elements.size() > 0)) {
					return true;
				}
			}
		}
		return false;
    }
	    
	@Override
	public synchronized void validate(InitialLdapContext context,Attributes attributes) throws NamingException {    	
		// Only refreshes name, mail and SID; members and group links are left as they are.
		initBasicAttributes(attributes);
    }
	
	@Override
	public synchronized void init(InitialLdapContext context,Attributes attributes) throws NamingException {    	
    	
    	initBasicAttributes(attributes);
    	
        // Member DNs are rebuilt from the attributes, and both presets are dropped so getUsers and
        // findAllGroups derive their results from the directory. Parent and subgroup lists are not
        // cleared; the remove-then-add in the do-methods stops repeats.
        m_members.clear();
		m_users = null;
		m_allGroups = null;

		// The two branches run the same memberOf and member passes; only the other branch also
		// searches for groups that list this group as a member.
		if (getFactory().getM_ldapSoftware().equals("Active Directory")) {

			m_sid = extractSID(attributes);

			Attribute att = attributes.get(getFactory().getMemberOfTag());
			if (att != null) {
				NamingEnumeration myEnum = att.getAll();
				while (myEnum.hasMoreElements()) {
					Object fullName = myEnum.nextElement();
					try {
						// Each memberOf value is a DN; a value that resolves to a user, or to
						// nothing, is skipped, and a missing entry is ignored rather than failing
						// the whole init.
						LdapElement elm = getFactory().findLdapElement(getTenantId(),context, fullName.toString());
						if ((elm != null) && (elm instanceof LdapGroup)) {
							addParentGroup((LdapGroup) elm);
						}
					} catch (NameNotFoundException e) {
						IgnoredException.ignore (e);
					}
				}
			}
			att = attributes.get(getFactory().getMemberTag());
			if (att != null) {
				NamingEnumeration myEnum = att.getAll();
				while (myEnum.hasMoreElements()) {
					// When the tag is "dn", each value is stored as a member DN directly, and a
					// group found under it is added as a subgroup. Otherwise each value is searched
					// and every user or group found is added by its DN.
					if (getFactory().getMemberAttrValueTag().equalsIgnoreCase("dn")) {
						Object fullName = myEnum.nextElement();
						this.addMemberDN(fullName.toString());
						addSubgroupByDN(context, fullName.toString());
					} else {
						// Each value may match several entries; every match is recorded by its DN,
						// and matches that are groups are also linked as subgroups.
						DunesQueryResult ret = getFactory().searchElements(getTenantId(),LdapHelper.createCustomLdapQuery("(&(|(objectClass=" + getFactory().getUserObjectClass() + ")(objectClass=" + getFactory().getGroupObjectClass() + "))("+ getFactory().getMemberAttrValueTag() + "=" + myEnum.nextElement() + "))",-1));
						@SuppressWarnings( "unchecked" )
						List<LdapElement> membersToAdd = ret.getElements();
						for (Iterator<LdapElement> iter = membersToAdd.iterator(); iter.hasNext();) {
							LdapElement elm = iter.next();
							this.addMemberDN(elm.getDn());
							if (elm instanceof LdapGroup) {
								this.addSubgroup((LdapGroup) elm);
							}
						}
					}
				}
			}
		} else {
			Attribute att = attributes.get(getFactory().getMemberOfTag());
			if (att != null) {
				NamingEnumeration myEnum = att.getAll();
				while (myEnum.hasMoreElements()) {
					Object fullName = myEnum.nextElement();
					try {
						LdapElement elm = getFactory().findLdapElement(getTenantId(),context, fullName.toString());
						if ((elm != null) && (elm instanceof LdapGroup)) {
							addParentGroup((LdapGroup) elm);
						}
					} catch (NameNotFoundException e) {
						IgnoredException.ignore (e);
					}
				}
			}
			// Finds groups whose member attribute holds this group's member value and links each
			// as a parent, so containment is found even when memberOf is absent.
			DunesQueryResult groups = getFactory().searchElements(getTenantId(),LdapHelper.findGroupForUser(getMemberAttributeValue(attributes)));
			for (Iterator iter = groups.getElements().iterator(); iter.hasNext();) {
				LdapElement elm = (LdapElement) iter.next();
				if (elm instanceof LdapGroup) {
					this.addParentGroup((LdapGroup) elm);
				}
			}
			// Same member pass as the Active Directory branch above.
			att = attributes.get(getFactory().getMemberTag());
			if (att != null) {
				NamingEnumeration myEnum = att.getAll();
				while (myEnum.hasMoreElements()) {
					if (getFactory().getMemberAttrValueTag().equalsIgnoreCase("dn")) {
						Object fullName = myEnum.nextElement();
						this.addMemberDN(fullName.toString());
						addSubgroupByDN(context, fullName.toString());
					} else {
						DunesQueryResult ret = getFactory().searchElements(getTenantId(),LdapHelper.createCustomLdapQuery("(&(|(objectClass=" + getFactory().getUserObjectClass() + ")(objectClass=" + getFactory().getGroupObjectClass() + "))("+ getFactory().getMemberAttrValueTag() + "=" + myEnum.nextElement() + "))",-1));
						@SuppressWarnings( "unchecked" )
						List<LdapElement> membersToAdd = ret.getElements();
						for (Iterator<LdapElement> iter = membersToAdd.iterator(); iter.hasNext();) {
							LdapElement elm = iter.next();
							this.addMemberDN(elm.getDn());
							if (elm instanceof LdapGroup) {
								this.addSubgroup((LdapGroup) elm);
							}
						}
					}
				}
			}
		}

    }

	/**
	 * Resolves a member DN and links it only if it is a group; users and unknown DNs leave the
	 * subgroup list untouched.
	 */
	private void addSubgroupByDN(InitialLdapContext context, String dn) throws NamingException {
		try {
			LdapElement elm = getFactory().findLdapElement(getTenantId(), context, dn);
			if (elm instanceof LdapGroup) {
				this.addSubgroup((LdapGroup) elm);
			}
		} catch (NameNotFoundException e) {
			IgnoredException.ignore (e);
		}
	}

	/**
	 * Group name comes from the group name tag and falls back to the cn tag when that attribute is
	 * missing; mail may stay null.
	 */
	private void initBasicAttributes(Attributes attributes) throws NamingException {    	
    	
    	if (getFactory().getM_ldapSoftware().equals("Active Directory")) {
			m_sid = extractSID(attributes);
		}


		m_groupName = getStringAttribute(attributes,getFactory().getGroupNameTag());
        if (m_groupName == null) {
            m_groupName = getStringAttribute(attributes,getFactory().getCnTag());
        }
        
        m_email = getStringAttribute(attributes, getFactory().getMailTag());

    }
	
	/**
	 * Returns the value other entries would store in their member attribute to refer to this
	 * group: its DN when the tag is "dn", otherwise its own attribute named by the tag.
	 */
	private String getMemberAttributeValue(Attributes attributes) throws NamingException {
		if (getFactory().getMemberAttrValueTag().equalsIgnoreCase("dn")) {
			return getDistinguishedName();
		}
		return getStringAttribute(attributes, getFactory().getMemberAttrValueTag());
	}

	/**
	 * Reads objectSid as raw bytes; a missing value gives null, and any failure while casting or
	 * converting is logged at debug level and also gives null.
	 */
	private String extractSID(Attributes attributes) throws NamingException {
		//get the SID
		Attribute att = attributes.get("objectSid");
		if (att != null && att.get() != null) {
			try {
				byte[] bytearray = (byte[]) att.get();
				return binarySidToStringSid(bytearray);
			}
			catch(Exception ex) {
				log.debug("Unable to get SID for group : '" + getDn() + "' in Active Directory." , ex);
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Builds S-revision-authority followed by one decimal number per sub-authority, reading the
	 * count from byte 1.
	 */
	public static final String binarySidToStringSidNew(byte[] byteSID){
	    /******
	     * A SID has this structure:
	     * S-R-I-S1-S2-S3- ... -Sn
	     *  R revision level (byte[0])
	     *  number of sub authorities (byte[1])
	     *  I identifier-authority (6 bytes, byte[2..7])
	     *  S1...Sn sub authorities (4*n bytes, from byte[8])
	     ******/
		short nbSubAuthority = 0;
	    StringBuffer stringSID = new StringBuffer();
	    stringSID.append("S-");
	    
	    // Any exception is logged and the text built so far is returned, so a short array yields a
	    // partial string instead of an error.
	    try {
	        // Get the Revision level (1byte)
	        stringSID.append(byteSID[0]);
	        // get the number of Sub Authority (1byte)
	        nbSubAuthority = (short) byteSID[1];
	        // get the authority (6byte)
	        if (byteSID[2] == 0 && byteSID[3] == 0) {
	            long iVal = byteSID[7] | byteSID[6] << 8 | byteSID[5] << 16 | byteSID[4] << 24;
	            stringSID.append('-');
	            stringSID.append(iVal);
	        } else {
	            // Authorities that need the top two bytes are written as twelve hex digits after
	            // 0x.
	            String strAuth = String.format("0x%02x%02x%02x%02x%02x%02x",
	                        byteSID[2],
	                        byteSID[3],
	                        byteSID[4],
	                        byteSID[5],
	                        byteSID[6],
	                        byteSID[7]);
	            stringSID.append('-');
	            stringSID.append(strAuth);
	        }
	        //To get here the S-R-A parts of the SID has been build.
	        
	        //Now loop on all others Sub-Authority taking 4 bytes
	        for (int i=0; i < nbSubAuthority; i++) {
	            // Sub-authority i starts at byte 8 + 4i; for i = 2 that is byte 16.
	            int indexAuth = (8 + i * 4);
	            long iSubAuth = 0;
	            // Bytes past the array end count as zero, and bytes are masked with 0xFF so each
	            // adds an unsigned value.
	            if (indexAuth < byteSID.length)
	                iSubAuth |= ((long)byteSID[indexAuth + 0] & 0xFF) << 0;
	            if (indexAuth + 1 < byteSID.length)
	                iSubAuth |= ((long)byteSID[indexAuth + 1] & 0xFF) << 8;
	            if (indexAuth + 2 < byteSID.length)
	                iSubAuth |= ((long)byteSID[indexAuth + 2] & 0xFF) << 16;
	            if (indexAuth + 3 < byteSID.length)
	                iSubAuth |= ((long)byteSID[indexAuth + 3] & 0xFF) << 24;
	            
	            stringSID.append('-');
	            stringSID.append(iSubAuth);
	        }
	        
	    } catch (Exception ex) {
	        log.warn("binarySidToStringSid(byte[] SID) -> " + ex.getMessage(), ex);
	    }
	    return stringSID.toString();
	}
	
	/**
	 * Indexes the array without bounds checks, so a short array throws; extractSID catches that
	 * and stores a null SID.
	 */
	public static final String binarySidToStringSid(byte[] SID) {
        String strSID = "";
        // Add the 'S' prefix
        strSID = "S";
        // bind the revision
        // byte[0] : revision level
        long version = SID[0];
        strSID = strSID + "-" + Long.toString(version);
        // byte[2..7] : authority ID
        long authority = SID[4];
         //Shift it 8 bits to the left (<<)
        for(int i=0;i<4;i++){ //Bytes 4-7
            authority <<=8;
            authority += SID[4+i] & 0xFF;
        }
        strSID = strSID + "-" + Long.toString(authority);
        // byte[1] : number of sub-authorities
        long count = SID[2]; //Number of sub-authorities
        count <<=8;           
        count += SID[1] & 0xFF;
        // byte[8..end] : sub-authorities (count*4)
        for (int j=0;j<count;j++) {
            // Each sub-authority is four little-endian bytes: the loop starts from the highest
            // byte (11 + 4j) and shifts in bytes 10, 9 and 8. Bytes 8 to 11 of 0x10, 0x00, 0x00,
            // 0x00 give 16.
            long rid = SID[11+(j*4)] & 0xFF; //Sub authority n
             //Add the remaining three bytes, stored little-endian
            for(int k=1;k<4;k++){
                rid <<= 8;
                rid += SID[11-k+(j*4)] & 0xFF;
            }           
            strSID = strSID + "-" + Long.toString(rid);
        }
        return strSID;
    } 
	
	@Override
	public void initWithProperties(Properties prop) {
		super.initWithProperties(prop);
		// Unlike initBasicAttributes there is no cn fallback, so the name is null when the
		// property is absent.
		m_groupName = prop.getProperty(getFactory().getGroupNameTag());
	}	
	
	public synchronized void addMemberDN(String dn) {
        if (!m_members.contains(dn)) {
            m_members.add(dn);
        }
    }
    
    @Override
    public String toString() {
        return "LDAP-GROUP-['" + getCommonName() + "'] - " + getDistinguishedName();
    }

    public String getDisplayName() {
    	return m_groupName;
    }

    public synchronized Collection<LdapGroup> getSubGroups() {
        return m_subGroups;
    }

    public synchronized Collection<LdapGroup> getParentGroups() {
        return m_parentGroups;
    }

    /**
     * Writes the link on both groups through the do-methods, which do not call back, so linking
     * does not recurse.
     */
    protected void addParentGroup(LdapGroup grp) {
        doAddParentGroup(grp);
        grp.doAddSubgroup(this);
    }
    
    /**
     * Locks on the collection itself, so it can be called on another group while that group's own
     * methods hold its monitor.
     */
    protected void doAddParentGroup(LdapGroup grp) {
        synchronized (m_parentGroups) {
            m_parentGroups.remove(grp); // remove it so it won't be twice in the collection
            m_parentGroups.add(grp);
        }
    }

    /**
     * Mirror of addParentGroup: this group gains grp as a subgroup and grp gains this group as a
     * parent.
     */
    public void addSubgroup(LdapGroup grp) {
        doAddSubgroup(grp);
        grp.doAddParentGroup(this);
    }


    protected void doAddSubgroup(LdapGroup grp) {
        synchronized (m_subGroups) {
            m_subGroups.remove(grp); // remove it so it won't be twice in the collection
            m_subGroups.add(grp);
        }
    }

    
    
    @Override
    protected boolean subclassIsMemberOf(LdapElement e, Set<LdapElement> alreadyProcessedElements) {
        for (LdapElement parentGroup : getParentGroups()) {
            if (parentGroup.internalIsMemberOf(e, alreadyProcessedElements)) {
                return true;
            }
        }
        return false;
    }
    
    public String getEmailAddress() {
    	return m_email;
    }

    /**
     * Only the user's DN is kept; the user object is found again through getUsers.
     */
    public synchronized void addUser(LdapUser user) {
        String dn = user.getDistinguishedName();
        if (!m_members.contains(dn)) {
            m_members.add(dn);
        }
    }
    
    public synchronized Collection<String> getMembers() {
        return m_members;
    }
    
    /**
     * A preset list is returned as is. Otherwise each member DN is looked up and only users are
     * kept; a lookup failure is logged and that DN skipped.
     */
    public synchronized  Collection<LdapUser> getUsers() {
    	if (m_members == null) {
    		return null;
    	}

		if (m_users != null) {
			return m_users;
		}
		
		// The built list is not stored in m_users, so each call repeats the lookups.
		Collection<LdapUser> users = new Vector<LdapUser>();
		
    	for (Iterator iter = m_members.iterator(); iter.hasNext();) {
    		try { 
				LdapElement elm = getFactory().findElement(getTenantId(),iter.next().toString());
				if ((elm != null) && (elm instanceof LdapUser)) {
					users.add((LdapUser) elm);
				}
			} catch (NamingException e) {
				log.warn("Unable to fetch all elements from LDAP : " + e.getMessage() + "["+ e.getClass().getName()+  "]");
				log.debug("Exception", e);
			}
		}
    	return users;
    }
    
    public String getSID()
    {
    	return m_sid;
    }

	/**
	 * Adds groups to the map keyed by DN without replacing entries already present.
	 */
	void findAllGroups(Hashtable<String, LdapGroup> groups) {
		// A preset set is copied flat, with no walk into those groups' parents.
		if (m_allGroups != null) {
			for(LdapGroup ldapGroup : m_allGroups) {
				if (groups.get(ldapGroup.getDn()) == null) {   	            		
					groups.put(ldapGroup.getDn(),ldapGroup);
				}
			}
		} else {
	    	// Walks parent links depth first; the DN check both removes repeats and ends cycles.
	    	// With A and B parents of each other, starting at A puts B, then A from B, then stops
	    	// because B is already present, so the start group can appear in the map.
	    	Collection<LdapGroup> localGroups = getParentGroups();
	    	if (groups != null) {
	    		for(LdapGroup ldapGroup : localGroups) {
	    			if (groups.get(ldapGroup.getDn()) == null) {   	            		
	    				groups.put(ldapGroup.getDn(),ldapGroup);
	    				ldapGroup.findAllGroups(groups);
	    			}
	    		}
	    	}
		}
	} 
}
