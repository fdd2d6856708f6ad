/*
 * Two flags choosing whether a database export includes workflow token tables and log event
 * tables; both start false, so a fresh instance leaves those tables out.
 */
package com.vmware.o11n.controlcenter.database.dump;

public class ExportOptions {
	private boolean exportTokens;
	private boolean exportLogEvents;

	public boolean isExportTokens() {
		return exportTokens;
	}

	public void setExportTokens(boolean exportTokens) {
		this.exportTokens = exportTokens;
	}

	public boolean isExportLogEvents() {
		return exportLogEvents;
	}

	public void setExportLogEvents(boolean exportLogEvents) {
		this.exportLogEvents = exportLogEvents;
	}
}
