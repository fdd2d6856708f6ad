/*
 * Contract for creating actions, storing them under generated string ids, and fetching them back
 * by id and expected type.
 */
package com.vmware.o11n.controlcenter.actions;

public interface ActionRepository {
	public <T extends Object> T createAction(Class<? extends T> clazz);
	public String persist(PersistAwareAction pa);
	public <T extends Object> T getAction(Class<? extends T> clazz, String id);
	<T extends PersistAwareAction> T createAndPersist(Class<T> clazz);
}
