/*
 * Checks that restart(), on a machine with no net or net.exe in any PATH folder, comes back
 * finished with an IOException recorded as its failure. The test is skipped wherever either file
 * is found on the PATH.
 */
package com.vmware.o11n.controlcenter.server.service;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class WindowsServiceInteractionTest {

	@Test
	void restartWithoutTheNetCommandEndsWithItsFailure() {
		for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
			assumeTrue(!new File(dir, "net").exists() && !new File(dir, "net.exe").exists(), "needs a machine without the net command");
		}
		WindowsServiceInteraction service = new WindowsServiceInteraction();

		service.restart();

		assertTrue(service.isFinished());
		assertTrue(service.getException() instanceof IOException, String.valueOf(service.getException()));
	}
}
