/*
 * Keeps the XML of one user interaction in its own row, keyed by workflowInputId, and converts it
 * to and from WorkflowInputContent. There are no setters or getters, so toModel and fromModel are
 * the only way in and out.
 */
package com.vmware.o11n.service.domain;

import ch.dunes.model.workflow.WorkflowInputContent;

import com.vmware.o11n.service.ModelAware;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

/**
 * The content (XML) of a workflow user interaction.
 */
@Entity
@Table(name = "vmo_workflowinputcontent")
public class VmoWorkflowinputcontent extends AbstractVcoPersistable implements ModelAware<WorkflowInputContent> {

    private static final long serialVersionUID = 1L;

    @Column(name = "workflowinputid", length = 100)
    @NotNull
    private String workflowInputId;

    @Column(name = "xmlcontent", length = 10485760)
    private String xmlContent;

    @Override
    public WorkflowInputContent toModel() {
        WorkflowInputContent model = new WorkflowInputContent(getId());
        model.setWorkflowInputId(workflowInputId);
        model.setXmlContent(xmlContent);
        return model;
    }

    /**
     * The model's parts are written to its XML first.
     */
    @Override
    public void fromModel(WorkflowInputContent model) {
        // Must run before getXmlContent, or the stored text would miss parts not yet written to
        // the XML. It also changes the model the caller passed in.
        model.storeXml();
        this.workflowInputId = model.getWorkflowInputId();
        this.xmlContent = model.getXmlContent();
    }
}
