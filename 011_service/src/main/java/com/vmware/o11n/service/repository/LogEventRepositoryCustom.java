package com.vmware.o11n.service.repository;

import java.util.List;

/**
 * 
 * Provide custom repository API for implementing support of log event purging 
 *
 */
public interface LogEventRepositoryCustom 
{
	/**
	 * Finds all originator ids referencing more than the allowed number of log event logEvents
	 * @param maxEvents	Maximum number of events per originator id;
	 * @return	Originator ids whose log events exceed the limit
	 */
    public List<String> findLogEvenCandidatesToDelete( int maxEvents );

    /**
     * Deletes allowed and provided amount of logEvents for provided originator
     * @param originatorId		Originator id for which to delete logEvents
     * @param limit				Maximum number of log events records to delete
     * @return	Actual number of deleted records
     */
    public int deleteLogEventsPerOriginator( String originatorId, int limit );
    
    /**
     * Removes all orphaned log event records
     * @return Number of deleted records
     */
    public int deleteOrphanedLogEvents();
}
