/*
 * Repository for workflow token contents: a single-result lookup by token id and a bulk delete
 * over a list of token ids.
 */
package com.vmware.o11n.service.repository;

import com.vmware.o11n.service.domain.VmoWorkflowtokencontent;
import com.vmware.o11n.service.repository.support.VcoCustomRepository;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface WorkflowTokenContentRepository extends VcoCustomRepository<VmoWorkflowtokencontent> {
    VmoWorkflowtokencontent findByWorkflowTokenId(String workflowTokenId);

    /**
     * A bulk JPQL delete that returns the number of rows removed; it bypasses the persistence
     * context, so content entities already loaded stay in memory unchanged.
     */
    @Modifying
    @Query("delete from VmoWorkflowtokencontent c where c.workflowTokenId in ?1")
    int deleteByWorkflowTokenId(List<String> workflowTokenIds);
}
