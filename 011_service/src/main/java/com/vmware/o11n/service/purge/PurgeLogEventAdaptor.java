/*
 * Deletes stored log events in one of two policy-selected modes and reports how long each step
 * took. doPurge picks the mode from PolicyConstants: by age, it deletes events older than the
 * configured number of days; by count, it first collects originator ids and then trims each one to
 * the configured maximum. Both modes then remove orphaned events. Timings are kept in a tree of
 * stopwatch-wrapped CompositeStatistics, and purgeLogEvents, exposed over JMX, flattens that tree
 * into a map whose keys are built by getPropertyName.
 */
package com.vmware.o11n.service.purge;

import ch.dunes.model.util.PolicyConstants;

import com.vmware.o11n.service.logging.ILoggingService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Component;

/** 
 * Implements the purging of log events from database 
 *
 */
@Component("logEventPurgeAdaptor")
@ManagedResource(objectName="com.vmware.o11n:name=logEventPurge", description="Purge log events")
public class PurgeLogEventAdaptor extends AbstractPurgeAdaptor 
{
	private static Logger log = LoggerFactory.getLogger(PurgeLogEventAdaptor.class);
	
	private static final String PURGE_LOG_EVENTS_TASK_NAME 	= "Purge Log Events";
	private static final String PREPARE_ORIGINATORS_TASK_NAME = "Prepare Originator IDs";
	private static final String DELETE_LOG_EVENTS_TASK_NAME = "Delete Log Events";
	
    @Autowired
    private ILoggingService logService;
	
	@ManagedOperation
	public Map<String, Object> purgeLogEvents() throws Exception 
	{
		Map<String, Object> m = new HashMap<String, Object>();
        IStatistics ti = super.purge();
        m.put(getPropertyName(ti.getQualifiedName(), "timeInMilis"), ti.getTimeInMilis() );
        m.put(getPropertyName(ti.getQualifiedName(), "processedItemsCount"), ti.getProcessedItemsCount() );

        // The prepare child exists only when doPurge ran in count mode, so in age mode this lookup
        // can return null and no entry is added.
        IStatistics prepare = ti.getChildTask(PREPARE_ORIGINATORS_TASK_NAME);
        if( prepare != null ) {
        	m.put(getPropertyName(prepare.getQualifiedName(), "timeInMilis"), prepare.getTimeInMilis() );
        }
        // Unlike the prepare step, doPurge registers the delete child unconditionally, before
        // choosing a mode.
        IStatistics delete = ti.getChildTask(DELETE_LOG_EVENTS_TASK_NAME);
        m.put(getPropertyName(delete.getQualifiedName(), "timeInMilis"), delete.getTimeInMilis() );
		return m;
	}


	@Override
	public IStatistics doPurge() throws Exception 
    {
        StopWatchTaskInfoDecorator totalPurgeStat = new StopWatchTaskInfoDecorator( new CompositeStatistics( PURGE_LOG_EVENTS_TASK_NAME ) );
        StopWatchTaskInfoDecorator prepareOriginatorIds = new StopWatchTaskInfoDecorator( new CompositeStatistics( PREPARE_ORIGINATORS_TASK_NAME) );
        StopWatchTaskInfoDecorator deleteLogEvents = new StopWatchTaskInfoDecorator( new CompositeStatistics( DELETE_LOG_EVENTS_TASK_NAME) );
        // The prepare child is attached later and only inside the count branch, which is why its
        // statistics are optional for callers.
        totalPurgeStat.addChildTask( deleteLogEvents );
		try {
			int purgeEntries = 0;
	        log.info("Purging log events...");
	        totalPurgeStat.start();
	        if( PolicyConstants.isLogEventPurgingByTimestampEnabled() ) {
	        	// purge by date mechanism
	            int expireDays = PolicyConstants.getLogEventsExpirationDays();
	            deleteLogEvents.start();
	            purgeEntries = logService.deleteExpiredLogEvents( expireDays );
	            // orphaned
	            purgeEntries += logService.deleteOrphanedLogEvents();
	            deleteLogEvents.stop();
			} else {
				// purge by count mechanism
				totalPurgeStat.addChildTask( prepareOriginatorIds );
	            int maxEvents = PolicyConstants.getMaxLogEvents();
	            prepareOriginatorIds.start();
	            List<String> candidateOriginatorIds = logService.findLogEventOriginatorsForDeletion();
	            prepareOriginatorIds.stop();
	            deleteLogEvents.start();
	            // delete log events
	            purgeEntries = logService.deleteLogEventsPerOriginator( candidateOriginatorIds, maxEvents );
	            purgeEntries += logService.deleteOrphanedLogEvents();
	            deleteLogEvents.stop();
			}
            totalPurgeStat.incProcessedItemsCount(purgeEntries);
            totalPurgeStat.stop();
	        log.info( "Purging log events done (in {}). {} logs purged ", totalPurgeStat.getTimeInMilis(), totalPurgeStat.getProcessedItemsCount() );
	        log.info(totalPurgeStat.prettyPrint());
		} catch (Exception ex ) {
			log.error("Unable to purge log events: ", ex);
		}
        return totalPurgeStat;
	}
	
	/**
	 * Wraps each name in brackets and appends the property after a dot; for names A and B with
	 * property timeInMilis the result is [A][B].timeInMilis, and an empty list gives .timeInMilis.
	 */
	private String getPropertyName( List<String> names , String property ) {
		StringBuffer qn = new StringBuffer();
		for( String name : names ) {
			qn.append('[').append(name).append("]");
		}
		qn.append(".").append(property);
		return qn.toString();
	}
}
