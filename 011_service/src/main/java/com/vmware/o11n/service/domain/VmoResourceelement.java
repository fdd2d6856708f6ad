/*
 * Maps a ResourceElement's descriptive fields (name, description, category id, MIME type, version)
 * to the vmo_resourceelement row and back. toModel builds a model carrying the entity's id.
 * fromModel copies the five fields but never the id, so an entity keeps its id across updates.
 */
package com.vmware.o11n.service.domain;

import ch.dunes.model.resource.ResourceElement;

import com.vmware.o11n.service.ModelAware;
import com.vmware.o11n.service.domain.support.DunesName;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

/**
 * Persisted form of a ResourceElement (its data is a VmoResourceelementcontent row).
 */
@Entity
@Table(name = "vmo_resourceelement")
@DunesName("ResourceElement")
public class VmoResourceelement extends AbstractVcoPersistable implements ModelAware<ResourceElement> {

    private static final long serialVersionUID = 1L;

    @Column(name = "name", length = 255)
    @NotNull
    private String name;

    @Column(name = "description", length = 1024)
    private String description;

    /**
     * The owning category's id is kept as a plain string, not a JPA relation, so nothing in the
     * mapping ties it to an existing category.
     */
    @Column(name = "categoryid", length = 100)
    private String categoryId;

    @Column(name = "mimetype", length = 255)
    private String mimeType;

    @Column(name = "version", length = 32)
    private String version;

    /**
     * A new element that already has its id, before it is stored.
     */
    public static VmoResourceelement newInstance() {
        // The id comes from newId(), a random 32-character hex string. Because it is not null, the
        // pre-persist hook keeps it instead of drawing another.
        return newInstance(newId());
    }

    public static VmoResourceelement newInstance(String id) {
        // Any id passed in, null included, is set as is; with null, an id is drawn on the first
        // persist instead.
        VmoResourceelement entity = new VmoResourceelement();
        entity.setId(id);
        return entity;
    }

    public String getName() {
        return name;
    }

    public String getCategoryId() {
        return categoryId;
    }

    @Override
    public ResourceElement toModel() {
        ResourceElement model = new ResourceElement(getId());
        model.setName(name);
        model.setDescription(description);
        model.setResourceElementCategoryId(categoryId);
        model.setMimeType(mimeType);
        model.setVersion(version);
        return model;
    }

    @Override
    public void fromModel(ResourceElement model) {
        this.name = model.getName();
        this.description = model.getDescription();
        this.categoryId = model.getResourceElementCategoryId();
        this.mimeType = model.getMimeType();
        this.version = model.getVersion();
    }
}
