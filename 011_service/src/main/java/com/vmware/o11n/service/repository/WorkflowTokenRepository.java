/*
 * Spring Data repository for workflow tokens, also inheriting WorkflowTokenRepositoryCustom, with
 * queries for purge candidates, bulk delete, ownership claims and cancellation.
 */
package com.vmware.o11n.service.repository;

import com.vmware.o11n.service.domain.VmoWorkflowtoken;
import com.vmware.o11n.service.repository.support.VcoCustomRepository;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface WorkflowTokenRepository extends VcoCustomRepository<VmoWorkflowtoken>, WorkflowTokenRepositoryCustom {
	public List<VmoWorkflowtoken> findByTaskId(String Id);

	/**
	 * Groups finished tokens by wfExecutionStack and returns [stack, count] rows only above kept;
	 * with kept 5, a stack of 7 finished tokens yields one row with count 7, while a stack of 5
	 * yields none.
	 */
	@Query("select w.wfExecutionStack,count(w) from VmoWorkflowtoken w where w.globalState in ('completed','failed','canceled') group by w.wfExecutionStack having count(w)>?1")
    public List<Object[]> findDistinctWorkflowIdStacksForFinishedTokens(long kept);

    @Modifying
    @Query("delete from VmoWorkflowtoken w where w.id in ?1")
    public int deleteByWorkflowTokenId(List<String> workflowTokenIds);

    /**
     * Claims only unowned tokens, whereas adoptWorkflowToken below also succeeds when the caller
     * names the current owner; a return of 0 means the claim failed.
     */
    @Modifying
    @Query("update VmoWorkflowtoken w SET w.runningInstanceId  = ?2 where w.id = ?1 AND w.runningInstanceId IS NULL")
    int updateRunningInstanceIdIfNotSet(String tokenId, String providedId);

    @Modifying
    @Query("update VmoWorkflowtoken wt SET wt.runningInstanceId  = ?2 where wt.id = ?1 AND ( wt.runningInstanceId IS NULL or wt.runningInstanceId = ?3 )")
    int adoptWorkflowToken(String tokenId, String providedId, String currentRunningInstanceId);

    /**
     * Also resets currentItemState, unlike the sub-workflow variant.
     */
    @Modifying
    @Query("update VmoWorkflowtoken t set t.globalState = 'canceled', t.currentItemState = 'canceled' " +
            "where t.globalState != 'completed' and t.globalState != 'canceled' and t.globalState != 'failed'")
    public int cancelAllNotFinished();
}
