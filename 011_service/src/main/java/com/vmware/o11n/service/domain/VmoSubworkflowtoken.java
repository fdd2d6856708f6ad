/*
 * Maps a SubWorkflowToken to the VMO_SubWorkflowToken row and back. It stores the sub-run's name,
 * global state and workflow id, plus the two token ids that tie it to its caller. toModel builds
 * the model with the entity's id, and fromModel copies the five fields but not the id. Only the
 * two token ids have getters.
 */
package com.vmware.o11n.service.domain;

import ch.dunes.model.workflow.SubWorkflowToken;

import com.vmware.o11n.service.ModelAware;
import com.vmware.o11n.service.domain.support.DunesName;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Link of a sub-workflow run (workflowTokenId) to the token of its calling workflow
 * (parentWfTokenId).
 */
@Entity
@Table(name = "VMO_SubWorkflowToken")
@DunesName("SubWorkflowToken")
public class VmoSubworkflowtoken extends AbstractVcoPersistable implements ModelAware<SubWorkflowToken> {

    private static final long serialVersionUID = 1L;

    @Column(name = "name", length = 255)
    private String name;

    /**
     * The global state is kept as a string of up to 32 characters.
     */
    @Column(name = "globalState", length = 32)
    private String globalState;

    @Column(name = "workflowId", length = 100)
    private String workflowId;

    @Column(name = "workflowTokenId", length = 100)
    private String workflowTokenId;

    @Column(name = "parentWfTokenId", length = 100)
    private String parentWfTokenId;

    public String getWorkflowTokenId() {
        return workflowTokenId;
    }

    public String getParentWfTokenId() {
        return parentWfTokenId;
    }

    @Override
    public SubWorkflowToken toModel() {
        SubWorkflowToken model = new SubWorkflowToken(getId());
        model.setName(name);
        model.setGlobalState(globalState);
        model.setWorkflowId(workflowId);
        model.setWorkflowTokenId(workflowTokenId);
        model.setParentWfTokenId(parentWfTokenId);
        return model;
    }

    @Override
    public void fromModel(SubWorkflowToken model) {
        this.name = model.getName();
        this.globalState = model.getGlobalState();
        this.workflowId = model.getWorkflowId();
        this.workflowTokenId = model.getWorkflowTokenId();
        this.parentWfTokenId = model.getParentWfTokenId();
    }
}
