/*
 * Callback through which the repository hands an object its newly generated storage id.
 */
package com.vmware.o11n.controlcenter.actions;

public interface PersistAwareAction {
	public void aferPersist(String id);
}
