/*
 * Three flags choosing what DatabasePurgerImpl deletes: workflow tokens with their content and
 * inputs, log events, and tasks. All start false, so a fresh instance purges nothing.
 */
package com.vmware.o11n.controlcenter.database.purge;

public class PurgeOptions {
	private boolean purgeTokens;
	private boolean purgeLogEvents;
	private boolean purgeTasks;

	public boolean isPurgeLogEvents() {
		return purgeLogEvents;
	}

	public void setPurgeLogEvents(boolean purgeLogEvents) {
		this.purgeLogEvents = purgeLogEvents;
	}

	public boolean isPurgeTokens() {
		return purgeTokens;
	}

	public void setPurgeTokens(boolean purgeTokens) {
		this.purgeTokens = purgeTokens;
	}

	public boolean isPurgeTasks() {
		return purgeTasks;
	}

	public void setPurgeTasks(boolean purgeTasks) {
		this.purgeTasks = purgeTasks;
	}
}
