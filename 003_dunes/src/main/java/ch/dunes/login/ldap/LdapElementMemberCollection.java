/*
 * Read-only collection of LDAP elements whose contents are loaded lazily on the first query call,
 * by the callback given at construction, which receives the tenant, name and domain.
 * Double-checked locking on the volatile list means concurrent first calls load it once, and later
 * calls read without locking. Every mutating method throws UnsupportedOperationException.
 */
package ch.dunes.login.ldap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class LdapElementMemberCollection<T extends LdapElement> implements Collection<T>, Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Null until the first successful load; volatile so that a list published by one thread is
	 * seen fully built by others.
	 */
	volatile protected List<T> groups;
	final protected String tenant;
	final protected String name;
	final protected String domain;
	final private transient MemberInitializationCallback<T> initializator;

	private List<T> getGroups() {
		if(groups != null) return groups; //non blocking path after initialization
		//blocking loading
		synchronized(this) {
			if(groups != null) return groups; //somebody else made it faster
			try {
				List<T> loaded = new ArrayList<T>();
				initializator.populate(loaded, tenant, name, domain);
				// Assigned only after populate returns, so other threads never see a partly filled
				// list.
				groups = loaded;
			} catch (Exception e) {
				// Any failure in populate, checked or not, is rethrown unchecked and groups stays
				// null, so the next call tries the load again.
				throw new RuntimeException(e);
			}
			return groups;
		}
	}
	
	public LdapElementMemberCollection(String tenant, String name, String domain, MemberInitializationCallback<T> initializator) {
		this.tenant = tenant;
		this.name = name;
		this.domain = domain;
		this.initializator = initializator;
	}

	public int size() {
		return getGroups().size();
	}

	public boolean isEmpty() {
		return getGroups().isEmpty();
	}

	public boolean contains(Object o) {
		return getGroups().contains(o);
	}

	public Iterator<T> iterator() {
		return getGroups().iterator();
	}

	public Object[] toArray() {
		return getGroups().toArray();
	}

	/**
	 * This method's own T shadows the class's element type, matching the Collection interface
	 * signature.
	 */
	public <T> T[] toArray(T[] a) {
		return getGroups().toArray(a);
	}

	/**
	 * Unsupported operation.
	 */
	public boolean add(T e) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Unsupported operation.
	 */
	public boolean remove(Object o) {
		throw new UnsupportedOperationException();
	}

	public boolean containsAll(Collection<?> c) {
		return getGroups().containsAll(c);
	}

	/**
	 * Unsupported operation.
	 */
	public boolean addAll(Collection<? extends T> c) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Unsupported operation.
	 */
	public boolean removeAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Unsupported operation.
	 */
	public boolean retainAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Unsupported operation.
	 */
	public void clear() {
		throw new UnsupportedOperationException();
	}

}
