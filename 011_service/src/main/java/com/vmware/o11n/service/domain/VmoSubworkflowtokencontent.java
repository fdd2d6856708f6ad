/*
 * Keeps the attribute stacks of one sub-workflow token as XML text in a separate row, keyed by
 * subWorkflowTokenId, and converts it to and from SubWorkflowTokenContent.
 */
package com.vmware.o11n.service.domain;

import ch.dunes.model.workflow.SubWorkflowTokenContent;

import com.vmware.o11n.service.ModelAware;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

/**
 * The attribute stacks (XML) of a sub-workflow token.
 */
@Entity
@Table(name = "vmo_subworkflowtokencontent")
public class VmoSubworkflowtokencontent extends AbstractVcoPersistable implements ModelAware<SubWorkflowTokenContent> {

    private static final long serialVersionUID = 1L;

    @Column(name = "subworkflowtokenid", length = 100)
    @NotNull
    private String subWorkflowTokenId;

    /**
     * Mapped to the model's XmlAttributeStacks under a different name, with a declared column
     * length of 10485760 (10 × 1024 × 1024) characters.
     */
    @Column(name = "xmlcontent", length = 10485760)
    private String xmlContent;

    public void setSubWorkflowTokenId(String subWorkflowTokenId) {
        this.subWorkflowTokenId = subWorkflowTokenId;
    }

    public void setXmlContent(String xmlContent) {
        this.xmlContent = xmlContent;
    }

    @Override
    public SubWorkflowTokenContent toModel() {
        SubWorkflowTokenContent model = new SubWorkflowTokenContent(getId());
        model.setSubWorkflowTokenId(subWorkflowTokenId);
        model.setXmlAttributeStacks(xmlContent);
        return model;
    }

    @Override
    public void fromModel(SubWorkflowTokenContent model) {
        // The entity's id is not taken from the model, so it stays the one assigned on first
        // persist.
        this.subWorkflowTokenId = model.getSubWorkflowTokenId();
        this.xmlContent = model.getXmlAttributeStacks();
    }
}
