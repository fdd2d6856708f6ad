package com.vmware.o11n.controlcenter.database.purge;

/**
 * Empties whole tables for each selected category; no rows are kept.
 */
public interface DatabasePurger {
	/**
	 * Purge data from the database (Tokens, events, tasks)
	 */
	void purge(PurgeOptions purgeOptions);
}
