/*
 * Deletes every row of selected tables, namely workflow tokens with their content and inputs, log
 * events and tasks, as chosen by PurgeOptions. All chosen deletions run inside one transaction
 * obtained through DatabaseAccess, and each repository is fetched from the database-dependent
 * context at the moment it is needed. Any failure, checked or not, is rethrown wrapped in a
 * RuntimeException.
 */
package com.vmware.o11n.controlcenter.database.purge;

import com.vmware.o11n.controlcenter.database.access.DatabaseAccess;
import com.vmware.o11n.service.repository.LogEventRepository;
import com.vmware.o11n.service.repository.SubWorkflowTokenContentRepository;
import com.vmware.o11n.service.repository.SubWorkflowTokenRepository;
import com.vmware.o11n.service.repository.TaskRepository;
import com.vmware.o11n.service.repository.WorkflowInputContentRepository;
import com.vmware.o11n.service.repository.WorkflowInputRepository;
import com.vmware.o11n.service.repository.WorkflowTokenContentRepository;
import com.vmware.o11n.service.repository.WorkflowTokenRepository;

import java.util.concurrent.Callable;

import org.springframework.beans.factory.annotation.Autowired;

public class DatabasePurgerImpl implements DatabasePurger {

	@Autowired
	private DatabaseAccess databaseAccess;


	@Override
	public void purge(final PurgeOptions opts) {
		try {
			databaseAccess.doInTransaction(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					// Options must not be null; a null value fails here inside the transaction and
					// surfaces wrapped in a RuntimeException.
					if (opts.isPurgeTokens()) {
						purgeTokens();
					}
					if (opts.isPurgeLogEvents()) {
						purgeEvents();
					}
					if (opts.isPurgeTasks()) {
						purgeTasks();
					}
					return null;
				}
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void purgeTasks() {
		// Spring Data's deleteAllInBatch issues a single bulk delete without loading the entities
		// first.
		databaseAccess.getBean(TaskRepository.class).deleteAllInBatch();
	}

	private void purgeEvents() {
		databaseAccess.getBean(LogEventRepository.class).deleteAllInBatch();
	}

	/**
	 * Six repositories are cleared in turn: tokens, token content, subworkflow tokens, their
	 * content, workflow inputs and input content.
	 */
	private void purgeTokens() {

		final WorkflowTokenRepository tokenRepository = databaseAccess.getBean(WorkflowTokenRepository.class);
		tokenRepository.deleteAllInBatch();

		final WorkflowTokenContentRepository content = databaseAccess.getBean(WorkflowTokenContentRepository.class);
		content.deleteAllInBatch();

		final SubWorkflowTokenRepository subWorkflowTokenRepository = databaseAccess.getBean(SubWorkflowTokenRepository.class);
		subWorkflowTokenRepository.deleteAllInBatch();

		final SubWorkflowTokenContentRepository subcontent = databaseAccess.getBean(SubWorkflowTokenContentRepository.class);
		subcontent.deleteAllInBatch();

		databaseAccess.getBean(WorkflowInputRepository.class).deleteAllInBatch();

		databaseAccess.getBean(WorkflowInputContentRepository.class).deleteAllInBatch();
	}
}
