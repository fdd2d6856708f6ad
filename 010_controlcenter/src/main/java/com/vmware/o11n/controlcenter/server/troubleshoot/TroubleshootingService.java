/*
 * Declares bulk troubleshooting and targeted cancellation of workflow tokens.
 */
package com.vmware.o11n.controlcenter.server.troubleshoot;

public interface TroubleshootingService {

	void performTroubleshooting(TroubleshootOptions options);

	void cancelWorkflows(CancelOptions options);

}
