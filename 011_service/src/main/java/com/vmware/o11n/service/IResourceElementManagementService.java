/*
 * Declares the operations on resource elements, their content and their category tree. Each takes
 * or returns the model types (ResourceElement, ResourceElementContent, ResourceElementCategory)
 * rather than the stored entities, and each may throw DunesServerException. An element's data is
 * read and written apart from the element itself, through the content methods.
 */
package com.vmware.o11n.service;

import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.model.resource.ResourceElementContent;
import ch.dunes.util.DunesServerException;

import java.util.List;

/**
 * Resource elements, their content and their categories.
 */
public interface IResourceElementManagementService {
    ResourceElement getResourceElementForId(String id) throws DunesServerException;

    ResourceElement insertResourceElement(ResourceElement resElt) throws DunesServerException;

    /**
     * Takes only the element, whereas updateResourceElementWithContent also takes a content and
     * returns a ResourceElementContent.
     */
    void updateResourceElementOnly(ResourceElement resElt) throws DunesServerException;

    void deleteResourceElement(ResourceElement resElt) throws DunesServerException;

    /**
     * Unlike insertResourceElement, this takes the content and a VersionHistory along with the
     * element; importResourceElement adds a ContentSignature as well.
     */
    ResourceElement insertNewResourceElement(ResourceElement resElt, ResourceElementContent content, VersionHistory vh) throws DunesServerException;

    List<ResourceElement> getResourceElements(ResourceElementCategory category) throws DunesServerException;

    ResourceElement importResourceElement(ResourceElement resElt, ResourceElementContent content, VersionHistory vh, ContentSignature sig)
            throws DunesServerException;

    ResourceElementContent getResourceElementContent(ResourceElement resElt) throws DunesServerException;

    ResourceElementContent updateResourceElementWithContent(ResourceElement resElt, ResourceElementContent content) throws DunesServerException;

    ResourceElementCategory insertResourceElementCategory(ResourceElementCategory category) throws DunesServerException;

    void updateResourceElementCategory(ResourceElementCategory category) throws DunesServerException;

    void deleteResourceElementCategory(ResourceElementCategory category) throws DunesServerException;

    /**
     * Root categories are those with no parent category id, which is how
     * VmoResourceelementcategory stores them.
     */
    List<ResourceElementCategory> getRootResourceElementCategorys() throws DunesServerException;

    ResourceElementCategory getResourceElementCategory(ResourceElement resElt) throws DunesServerException;

    ResourceElementCategory getParentResourceElementCategory(ResourceElementCategory category) throws DunesServerException;

    List<ResourceElementCategory> getResourceElementCategorys(ResourceElementCategory category) throws DunesServerException;

    long getChildsCountForResourceElementCategory(ResourceElementCategory category) throws DunesServerException;
}
