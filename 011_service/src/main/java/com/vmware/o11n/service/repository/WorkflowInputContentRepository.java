/*
 * Repository for workflow input contents; the derived lookup returns the single content stored for
 * a workflow input id.
 */
package com.vmware.o11n.service.repository;

import com.vmware.o11n.service.domain.VmoWorkflowinputcontent;
import com.vmware.o11n.service.repository.support.VcoCustomRepository;

public interface WorkflowInputContentRepository extends VcoCustomRepository<VmoWorkflowinputcontent> {
    VmoWorkflowinputcontent findByWorkflowInputId(String workflowInputId);
}
