/*
 * Runs one external command at a time and tracks its outcome for the service classes. A subclass
 * calls beginOperation and then exec, which starts the process with stderr merged into stdout and
 * hands it to a new thread. That thread copies the output into progress line by line, waits for
 * the exit code and records it through endOperation, after which an optional next task runs. The
 * finished flag, error code and exception are guarded by the object's lock, and awaitFinished
 * polls that flag every 500 ms.
 */
package com.vmware.o11n.controlcenter.server.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicReference;

public abstract class AbstractServiceInteraction implements ServiceInteraction {
	private boolean finished = true;

	private Process process;

	private int errorCode = 0;

	private Exception exception;

	/**
	 * Kept atomic rather than under the lock so getProgress can show partial output while the
	 * reader thread is still appending.
	 */
	private final AtomicReference<String> progress = new AtomicReference<>("");

	@Override
	public abstract void start();

	@Override
	public abstract void stop();

	@Override
	public abstract void restart();

	@Override
	public abstract void check();

	@Override
	public abstract Status getStatus();

	@Override
	public synchronized boolean isFinished() {
		return finished;
	}

	@Override
	public String getProgress() {
		return progress.get();
	}

	@Override
	public synchronized Exception getException() {
		return exception;
	}

	@Override
	public void awaitFinished() throws InterruptedException {

		while (true) {
			synchronized (this) {
				if (finished) {
					return;
				}
			}
			Thread.sleep(500);
		}
	}

	protected void exec(final Runnable nextTask, String... args) {
		ProcessBuilder builder = new ProcessBuilder(args).redirectErrorStream(true);

		try {
			process = builder.start();

			new Thread() {
				@Override
				public void run() {
					handleOperationResult();

					if (nextTask != null) {
						nextTask.run();
					}
				}
			}.start();

		} catch (IOException e) {
			// start failed
			endOperation(e, 0);
			// The next task runs even when the process never started, after the operation is
			// already marked finished with the IOException.
			if (nextTask != null) {
				nextTask.run();
			}
		}

	}

	protected void exec(String... args) {
		exec(null, args);
	}

	/**
	 * @return true if the operation has finished successfully
	 */
	protected boolean handleOperationResult() {

		Exception last = null;
		try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			String line;
			StringBuilder builder = new StringBuilder();
			while ((line = out.readLine()) != null) {
				if (line != null) {
					builder.append(line).append(System.lineSeparator());
				}
				// The whole output so far is stored again after each line, so getProgress always
				// returns cumulative text.
				progress.set(builder.toString());
			}

		} catch (IOException e) {
			last = e;
		}

		// Stays -1 if the wait is interrupted, so endOperation reports failure in that case.
		int errorCode = -1;
		try {
			errorCode = process.waitFor();
		} catch (InterruptedException e) {
			last = e;
		}

		return endOperation(last, errorCode);

	}

	protected int getErrorCode() {
		return errorCode;
	}

	/**
	 * 
	 * @throws IllegalStateException
	 *             if previous operation has not finished yet
	 */
	protected synchronized void beginOperation() {
		if (!finished) {
			throw new IllegalStateException("Previous operation has not finished yet");
		}
		finished = false;
		exception = null;
		errorCode = 0;
		progress.set("");
	}

	protected synchronized boolean endOperation(Exception e, int errorCode) {
		if (finished) {
			throw new IllegalStateException("No active operation in progress");
		}
		this.exception = e;
		this.errorCode = errorCode;
		finished = true;
		return e == null && errorCode == 0;
	}
}
