package com.vmware.o11n.controlcenter.database.access;

import java.util.concurrent.Callable;

/**
 * doInTransaction runs the callable in a transaction and returns its result.
 */
public interface DatabaseAccess {

	/**
	 * Returns a database-dependent bean
	 * @param beanType Bean type
	 * @return Bean singleton
	 */
	<T> T getBean(Class<T> beanType);

	<T> T doInTransaction(Callable<T> runnable) throws Exception;
}
