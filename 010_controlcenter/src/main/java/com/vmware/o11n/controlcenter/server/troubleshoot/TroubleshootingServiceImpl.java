/*
 * Applies troubleshooting and cancellation requests through repositories taken from
 * DatabaseAccess. Each public method runs its work in a single doInTransaction callable and
 * rethrows any checked failure as a RuntimeException. performTroubleshooting runs repository-wide
 * bulk updates chosen by flags. cancelWorkflows leaves the tokens untouched and instead saves one
 * cancel operation record for each token it finds.
 */
package com.vmware.o11n.controlcenter.server.troubleshoot;

import com.vmware.o11n.controlcenter.database.access.DatabaseAccess;
import com.vmware.o11n.service.domain.VmoWorkflowtoken;
import com.vmware.o11n.service.domain.VmoWorkflowtokenoperation;
import com.vmware.o11n.service.repository.SubWorkflowTokenRepository;
import com.vmware.o11n.service.repository.TaskRepository;
import com.vmware.o11n.service.repository.WorkflowInputRepository;
import com.vmware.o11n.service.repository.WorkflowTokenOperationRepository;
import com.vmware.o11n.service.repository.WorkflowTokenRepository;
import com.vmware.o11n.service.repository.WorkflowTokenSpecs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.jpa.domain.Specifications;

public class TroubleshootingServiceImpl implements TroubleshootingService {

	/**
	 * Operation name stored on each queued VmoWorkflowtokenoperation.
	 */
	public static final String OPERATION_CANCEL = "cancel";

	@Autowired
	private DatabaseAccess databaseAccess;
	
	@Override
	public void performTroubleshooting(final TroubleshootOptions options) {
		try {
			databaseAccess.doInTransaction(new Callable<Void>() {

				@Override
				public Void call() throws Exception {
					if (options.isSuspendTasks()) {
						databaseAccess.getBean(TaskRepository.class).suspendAll();
					}
					
					if (options.isCancelWorkflowTokens()) {
						// Top-level tokens, sub-workflow tokens and workflow inputs are all
						// cancelled, but only when the cancel flag is set.
						databaseAccess.getBean(WorkflowTokenRepository.class).cancelAllNotFinished();
						databaseAccess.getBean(SubWorkflowTokenRepository.class).cancelAllNotFinished();
						databaseAccess.getBean(WorkflowInputRepository.class).cancelAllNotFinished();
					}
					
					return null;
				}
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void cancelWorkflows(final CancelOptions options) {
		// A null options object does nothing and opens no transaction.
		if (options != null) {
			try {
				databaseAccess.doInTransaction(new Callable<Void>() {

					@Override
					public Void call() throws Exception {
						List<VmoWorkflowtokenoperation> ops = new ArrayList<>();
						if (options.getTokenIds() != null) {
							// Explicit ids are queued first, then tokens matched by workflow, so a
							// token reached both ways gets two operations.
							createOperations(options.getTokenIds(), ops);
						}
						if (options.getWorkflowId() != null) {
							createOperations(findActiveTokensForWorkflow(options.getWorkflowId()), ops);
						}

						// All operations are saved in one call, and an empty list is still passed
						// when nothing matched.
						databaseAccess.getBean(WorkflowTokenOperationRepository.class).save(ops);
						
						return null;
					}

				});
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Returns the ids of tokens matching tokenExecutionStackStartsWith(workflowId) and not
	 * tokenIsInFinishedState; no match yields an empty array, not null.
	 */
	private String[] findActiveTokensForWorkflow(final String workflowId) {
		if (workflowId == null) {
			return null;
		}
		
		Specifications<VmoWorkflowtoken> where = Specifications
												.where(WorkflowTokenSpecs.tokenExecutionStackStartsWith(workflowId))
												.and(Specifications.not(WorkflowTokenSpecs.tokenIsInFinishedState()));
		List<VmoWorkflowtoken> found = databaseAccess.getBean(WorkflowTokenRepository.class).findAll(where);
		
		List<String> res = new ArrayList<String>();
		for (VmoWorkflowtoken vmoWorkflowtoken : found) {
			res.add(vmoWorkflowtoken.getId());
		}
		return res.toArray(new String[0]);
	}

	private void createOperations(String[] tokenIds, List<VmoWorkflowtokenoperation> ops) {
		if (tokenIds != null) {
			for (String id : tokenIds) {
				// Ids with no stored token are skipped, so unknown ids never fail the request.
				VmoWorkflowtoken token = findToken(id);
				if (token != null) {
					VmoWorkflowtokenoperation op = new VmoWorkflowtokenoperation();
					op.setWorkflowToken(token);
					op.setOperation(OPERATION_CANCEL);
					op.setUserId("Internal");
					ops.add(op);
				}
			}
		}
	}
	
	private VmoWorkflowtoken findToken(String id) {
		return databaseAccess.getBean(WorkflowTokenRepository.class).findOne(id);
	}

}
