/*
 * Contract for running a callable inside a single transaction.
 */
package com.vmware.o11n.controlcenter.database.access;

import java.util.concurrent.Callable;

public interface TransactionWrapper {

	<T> T doInTransaction(Callable<T> runnable) throws Exception;
}
