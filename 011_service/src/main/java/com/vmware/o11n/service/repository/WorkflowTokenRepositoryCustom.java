package com.vmware.o11n.service.repository;

import java.util.List;

/**
 * Token queries with paging beyond derived queries; implemented by support.WorkflowTokenRepositoryImpl.
 */
public interface WorkflowTokenRepositoryCustom {
    /**
     * Ids of the finished (completed, failed, canceled) tokens of a workflow, oldest start date
     * first, from position 'from', at most 'count' of them.
     */
    List<String> findCompletedWorkflowTokenIdsOrderedByStartDate(String workflowId, int from, int count);
}
