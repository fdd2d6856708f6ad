/*
 * Creates actions as Spring beans and keeps them in the Ehcache cache named "actions". Each is
 * keyed by a random UUID string, which is also pushed into the action through aferPersist.
 */
package com.vmware.o11n.controlcenter.actions;

import java.util.UUID;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public class ActionRepositoryImpl implements ActionRepository {

	@Autowired
	private ApplicationContext applicationContext;
	private Cache cache;

	@Override
	public <T> T createAction(Class<? extends T> clazz) {
		return applicationContext.getBean(clazz);
	}

	@Override
	public <T extends PersistAwareAction> T createAndPersist(Class<T> clazz) {
		T res = createAction(clazz);
		persist(res);
		return res;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getAction(Class<? extends T> clazz, String id) {
		// An id that was never stored, or one the cache no longer holds, yields null rather than
		// an exception.
		Element element = cache.get(id);
		if (element == null) {
			return null;
		}
		
		Object value = element.getObjectValue();
		// A stored value of an unrelated type also yields null, so callers must check for null
		// either way.
		if (clazz.isAssignableFrom(value.getClass())) {
			return (T) value;
		}
		return null;
	}

	@Override
	public String persist(PersistAwareAction action) {
		// Each call draws a fresh id, so persisting one action twice stores it under two keys and
		// leaves the second id on the action.
		String id = UUID.randomUUID().toString();
		if (action instanceof PersistAwareAction) {
			action.aferPersist(id);
		}

		cache.put(new Element(id, action));
		return id;
	}

	@Autowired
	private void setCacheManager(CacheManager cacheManager) {
		cache = cacheManager.getCache("actions");

	}

}
