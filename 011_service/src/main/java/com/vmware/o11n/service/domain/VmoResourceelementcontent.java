/*
 * Holds the data of one resource element in its own vmo_resourceelementcontent row, linked back by
 * elementId, and converts it to and from ResourceElementContent. The setters and fromModel are the
 * only writers, and there are no getters, so the values are read through toModel.
 */
package com.vmware.o11n.service.domain;

import ch.dunes.model.resource.ResourceElementContent;

import com.vmware.o11n.service.ModelAware;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

/**
 * The data of a resource element (elementId).
 */
@Entity
@Table(name = "vmo_resourceelementcontent")
public class VmoResourceelementcontent extends AbstractVcoPersistable implements ModelAware<ResourceElementContent> {

    private static final long serialVersionUID = 1L;

    @Column(name = "elementid", length = 100)
    @NotNull
    private String elementId;

    /**
     * Declared with a column length of 10485760 (10 × 1024 × 1024). The byte array is stored and
     * handed to the model as is, without a copy.
     */
    @Column(name = "content", length = 10485760)
    private byte[] content;

    /**
     * An optional owner name of up to 255 characters, passed both ways unchanged.
     */
    @Column(name = "obfuscationowner", length = 255)
    private String obfuscationOwner;

    public void setElementId(String elementId) {
        this.elementId = elementId;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public void setObfuscationOwner(String obfuscationOwner) {
        this.obfuscationOwner = obfuscationOwner;
    }

    @Override
    public ResourceElementContent toModel() {
        ResourceElementContent model = new ResourceElementContent(getId());
        model.setResourceElementId(elementId);
        model.setContent(content);
        model.setObfuscationOwner(obfuscationOwner);
        return model;
    }

    @Override
    public void fromModel(ResourceElementContent model) {
        this.elementId = model.getResourceElementId();
        this.content = model.getContent();
        this.obfuscationOwner = model.getObfuscationOwner();
    }
}
