/*
 * Controls the VMwareOrchestrator Windows service with net start, net stop and sc query, reading
 * the status from the command output. Restart is a batch: it runs net stop with a follow-up task
 * that waits for it, runs net start only if the stop succeeded, and then clears the batch flag.
 * While that flag is set, single operations are refused and isFinished stays false, so callers see
 * the whole restart as one operation.
 */
package com.vmware.o11n.controlcenter.server.service;

public class WindowsServiceInteraction extends AbstractServiceInteraction {

	private boolean batchOperationInProgress = false;

	private static final String SERVICE_NAME = "VMwareOrchestrator";

	@Override
	public void start() {
		execSingleOperation("net", "start", SERVICE_NAME);
	}

	@Override
	public void stop() {
		execSingleOperation("net", "stop", SERVICE_NAME);
	}

	@Override
	public void check() {
		execSingleOperation("sc", "query", SERVICE_NAME);
	}

	@Override
	public void restart() {

		beginBatchOperation();

		try {
			execInBatch(new Runnable() {

				@Override
				public void run() {
					try {
						awaitFinished();

						if (getException() == null && getErrorCode() == 0) {
							execInBatch(null, "net", "start", SERVICE_NAME);
						}

					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					} finally {
						endBatchOperation();
					}

				}
			}, "net", "stop", SERVICE_NAME);
		} catch (RuntimeException e) {
			// If launching the stop throws, for example because another operation is running, the
			// batch flag is released before rethrowing.
			endBatchOperation();
			throw e;
		}

	}

	@Override
	public Status getStatus() {
		return parse(getProgress(), getErrorCode());
	}

	private Status parse(String operationOutput, int errorCode) {
		// The exit code is not used here; only the output text decides the status.
		if (operationOutput.contains("was started successfully") || operationOutput.contains("4  RUNNING")
				|| operationOutput.contains("has already been started")) {
			return Status.RUNNING;
		}

		if (operationOutput.contains("was stopped successfully") || operationOutput.contains("1  STOPPED")
				|| operationOutput.contains("is not started")) {
			return Status.STOPPED;
		}

		return Status.UNDEFINED;
	}

	private void execSingleOperation(String... args) {
		// Checking the batch flag and calling beginOperation under one lock keeps a single
		// operation from starting once a restart has set the flag.
		synchronized (this) {
			if (batchOperationInProgress) {
				throw new IllegalStateException("Previous operation has not finished yet");
			}

			beginOperation();
		}
		exec(args);
	}

	private void execInBatch(Runnable nextTask, String... args) {
		if (!batchOperationInProgress) {
			throw new IllegalStateException("No batch operation in progress");
		}
		beginOperation();
		exec(nextTask, args);
	}

	@Override
	public synchronized boolean isFinished() {
		return super.isFinished() && !batchOperationInProgress;
	}

	private synchronized void beginBatchOperation() {
		if (batchOperationInProgress) {
			throw new IllegalStateException("Previous operation has not finished yet");
		}
		batchOperationInProgress = true;
	}

	private synchronized void endBatchOperation() {
		if (!batchOperationInProgress) {
			throw new IllegalStateException("No active operation in progress");
		}
		batchOperationInProgress = false;
	}
}
