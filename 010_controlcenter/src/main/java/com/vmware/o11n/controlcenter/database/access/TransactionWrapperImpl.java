/*
 * Runs the callable inside a Spring transaction; a null callable yields null, and exceptions from
 * the callable reach the caller.
 */
package com.vmware.o11n.controlcenter.database.access;

import java.util.concurrent.Callable;

import org.springframework.transaction.annotation.Transactional;

public class TransactionWrapperImpl implements TransactionWrapper {
	@Override
	@Transactional
	public <T> T doInTransaction(Callable<T> runnable) throws Exception {
		if (runnable == null) {
			return null;
		}
		return runnable.call();
	}
}
