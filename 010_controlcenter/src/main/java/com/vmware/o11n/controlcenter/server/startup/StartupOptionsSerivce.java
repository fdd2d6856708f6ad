/*
 * Reads the current startup options and applies changed ones.
 */
package com.vmware.o11n.controlcenter.server.startup;

public interface StartupOptionsSerivce {

	StartupOptions getStartupOptions();

	void apply(StartupOptions options);
}
