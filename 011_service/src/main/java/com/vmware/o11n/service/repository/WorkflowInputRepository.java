/*
 * Spring Data repository for workflow inputs: lookups by state, token and id list, an ownership
 * update and a bulk cancel.
 */
package com.vmware.o11n.service.repository;

import com.vmware.o11n.service.domain.VmoWorkflowinput;
import com.vmware.o11n.service.repository.support.VcoCustomRepository;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface WorkflowInputRepository extends VcoCustomRepository<VmoWorkflowinput> {
    List<VmoWorkflowinput> findByInputState(BigDecimal inputState);

    /**
     * Selects only the ids, so no whole input entities are loaded.
     */
    @Query("select wfInput.id from VmoWorkflowinput wfInput where wfInput.workflowTokenId = :wfTokenId")
    List<String> findWfInputIdsByWorkflowTokenId(@Param(value = "wfTokenId") String wfTokenId);

    public List<VmoWorkflowinput> findByWorkflowTokenId(String Id);

    /**
     * Unlike the task and token adopt queries, this overwrites runningInstanceId without checking
     * the current owner.
     */
    @Modifying
    @Query("update VmoWorkflowinput wi SET wi.runningInstanceId  = ?2 where wi.id = ?1")
    int adoptWorkflowInput(String workflowInputId, String providedId);
    
    @Query("from VmoWorkflowinput wi where wi.id in ( ?1 )")
    List<VmoWorkflowinput> findAllByIds( List<String> inputIds );
    
    /**
     * Native SQL on the VMO_SubWorkflowToken table, using the same state filter as
     * SubWorkflowTokenRepository.cancelAllNotFinished; the void return drops the updated row
     * count.
     */
    @Modifying
    @Query(value = 
            "UPDATE VMO_SubWorkflowToken " +
            "SET globalState = 'canceled' " +
            "WHERE globalState != 'completed' " +
            "AND globalState != 'failed' " +
            "AND globalState != 'canceled'",
            nativeQuery = true
    )
    public void cancelAllNotFinished();

}
