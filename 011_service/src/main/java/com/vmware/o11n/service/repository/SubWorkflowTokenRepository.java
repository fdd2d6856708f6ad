/*
 * Spring Data repository for sub-workflow tokens, with derived lookups by workflow, workflow token
 * and parent token, plus one bulk state update.
 */
package com.vmware.o11n.service.repository;

import com.vmware.o11n.service.domain.VmoSubworkflowtoken;
import com.vmware.o11n.service.repository.support.VcoCustomRepository;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface SubWorkflowTokenRepository extends VcoCustomRepository<VmoSubworkflowtoken> {
    public List<VmoSubworkflowtoken> findByWorkflowId(String Id);

    public List<VmoSubworkflowtoken> findByWorkflowTokenId(String id);

    public List<VmoSubworkflowtoken> findByParentWfTokenId(String id);

    /**
     * Marks every unfinished token canceled and returns the row count; rows whose globalState is
     * null fail each != test under SQL rules and stay unchanged.
     */
    @Modifying
    @Query("update VmoSubworkflowtoken t set t.globalState = 'canceled' " +
            "where t.globalState != 'completed' and t.globalState != 'canceled' and t.globalState != 'failed'")
    public int cancelAllNotFinished();

}
