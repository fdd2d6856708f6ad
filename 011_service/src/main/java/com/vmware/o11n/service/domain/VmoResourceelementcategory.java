/*
 * Maps a ResourceElementCategory to the vmo_resourceelementcategory row and back. The parent link
 * is a plain id string, so the tree exists here only as ids. toModel and fromModel cover the name,
 * description and parent id only.
 */
package com.vmware.o11n.service.domain;

import ch.dunes.model.resource.ResourceElementCategory;

import com.vmware.o11n.service.ModelAware;
import com.vmware.o11n.service.domain.support.DunesName;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

/**
 * Persisted form of a ResourceElementCategory; a null parent marks a root category. The checksum
 * covers the content of the category's elements.
 */
@Entity
@Table(name = "vmo_resourceelementcategory")
@DunesName("ResourceElementCategory")
public class VmoResourceelementcategory extends AbstractVcoPersistable implements ModelAware<ResourceElementCategory> {

    private static final long serialVersionUID = 1L;

    @Column(name = "name", length = 255)
    @NotNull
    private String name;

    @Column(name = "description", length = 1024)
    private String description;

    /**
     * Null for a root category. Nothing here checks that the id names an existing category or that
     * the chain of parents has no loop.
     */
    @Column(name = "parentcategoryid", length = 100)
    private String parentCategoryId;

    /**
     * Neither toModel nor fromModel carries this field. Only setChecksum writes it, so a round
     * trip through the model neither reads nor clears it.
     */
    @Column(name = "checksum", length = 32)
    private String checksum;

    public String getName() {
        return name;
    }

    public String getParentCategoryId() {
        return parentCategoryId;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    @Override
    public ResourceElementCategory toModel() {
        ResourceElementCategory model = new ResourceElementCategory(getId());
        model.setName(name);
        model.setDescription(description);
        model.setParentResourceElementCategoryId(parentCategoryId);
        return model;
    }

    @Override
    public void fromModel(ResourceElementCategory model) {
        // Leaves the id and the checksum as they were.
        this.name = model.getName();
        this.description = model.getDescription();
        this.parentCategoryId = model.getParentResourceElementCategoryId();
    }
}
