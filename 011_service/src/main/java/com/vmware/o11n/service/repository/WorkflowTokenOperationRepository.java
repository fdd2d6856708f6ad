/*
 * Repository for queued workflow token operations, read per token in creation order and deleted in
 * bulk for a list of tokens.
 */
package com.vmware.o11n.service.repository;

import com.vmware.o11n.service.domain.VmoWorkflowtokenoperation;
import com.vmware.o11n.service.repository.support.VcoCustomRepository;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface WorkflowTokenOperationRepository extends VcoCustomRepository<VmoWorkflowtokenoperation> {
    /**
     * The operations queued for a token, oldest first.
     */
    @Query("from VmoWorkflowtokenoperation o where o.workflowToken.id = ?1 order by o.creationDate")
    List<VmoWorkflowtokenoperation> findAllOperationsByTokenId(String workflowTokenId);

    /**
     * Matches through the workflowToken association's id; as a bulk delete it returns the count of
     * rows removed and does not touch entities already loaded.
     */
    @Modifying
    @Query("delete from VmoWorkflowtokenoperation o where o.workflowToken.id in ?1")
    int deleteByWorkflowTokenId(List<String> workflowTokenIds);
}
