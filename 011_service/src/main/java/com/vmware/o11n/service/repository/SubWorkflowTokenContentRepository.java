/*
 * Repository for sub-workflow token contents; the derived lookup returns the single content stored
 * for a sub-workflow token id.
 */
package com.vmware.o11n.service.repository;

import com.vmware.o11n.service.domain.VmoSubworkflowtokencontent;
import com.vmware.o11n.service.repository.support.VcoCustomRepository;

public interface SubWorkflowTokenContentRepository extends VcoCustomRepository<VmoSubworkflowtokencontent> {
    VmoSubworkflowtokencontent findBySubWorkflowTokenId(String subWorkflowTokenId);
}
