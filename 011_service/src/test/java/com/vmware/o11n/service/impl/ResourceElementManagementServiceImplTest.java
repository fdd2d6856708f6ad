/*
 * Round-trips a resource element through the service on the test context: a two-level category
 * tree, an element with byte content in the lower category, then the derived data (signature row,
 * category checksum, counts) read back through the repositories, and finally a delete from the
 * root. One context is shared by the class and closed after it.
 */
package com.vmware.o11n.service.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.model.resource.ResourceElementContent;

import com.vmware.o11n.service.IResourceElementManagementService;
import com.vmware.o11n.service.ServiceTestContext;
import com.vmware.o11n.service.domain.VmoResourceelementcategory;
import com.vmware.o11n.service.repository.ContentSignatureRepository;
import com.vmware.o11n.service.repository.ResourceElementCategoryRepository;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class ResourceElementManagementServiceImplTest {
    private static AnnotationConfigApplicationContext context;
    private static IResourceElementManagementService service;

    @BeforeAll
    static void start() {
        context = ServiceTestContext.start();
        service = context.getBean(IResourceElementManagementService.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @Test
    void storesAnElementWithItsContentInACategory() throws Exception {
        // Ids are null until insert; each insert returns the stored copy, whose id the next step
        // needs, so the results are reassigned.
        ResourceElementCategory root = new ResourceElementCategory(null);
        root.setName("Library");
        root = service.insertResourceElementCategory(root);
        ResourceElementCategory child = new ResourceElementCategory(null);
        child.setName("Templates");
        child.setParentResourceElementCategoryId(root.getId());
        child = service.insertResourceElementCategory(child);

        ResourceElement element = new ResourceElement(null);
        element.setName("mail.html");
        element.setResourceElementCategoryId(child.getId());
        ResourceElementContent content = new ResourceElementContent(null);
        content.setContent("<p>hello</p>".getBytes(StandardCharsets.UTF_8));
        element = service.insertNewResourceElement(element, content, new VersionHistory());

        assertNotNull(element.getId());
        ResourceElementContent stored = service.getResourceElementContent(element);
        assertArrayEquals("<p>hello</p>".getBytes(StandardCharsets.UTF_8), stored.getContent());
        // The signature row is looked up under the content's own id, not the element's.
        assertNotNull(context.getBean(ContentSignatureRepository.class).findByDunesObjectId(stored.getId()));
        // the category checksum covers the content of its elements
        VmoResourceelementcategory row = context.getBean(ResourceElementCategoryRepository.class).findOne(child.getId());
        // Only the length of the stored checksum is checked, not its value.
        assertEquals(32, row.getChecksum().length());

        // One root, because the schema is empty at start and Templates has a parent.
        assertEquals(1, service.getRootResourceElementCategorys().size());
        assertEquals(child.getId(), service.getResourceElementCategorys(root).get(0).getId());
        // Both report 1: Templates holds the element and Library holds only Templates.
        assertEquals(1, service.getChildsCountForResourceElementCategory(child));
        assertEquals(1, service.getChildsCountForResourceElementCategory(root));

        // deleting the root category removes its subcategories and their elements
        service.deleteResourceElementCategory(root);
        // Looking up a deleted element returns null rather than throwing.
        assertNull(service.getResourceElementForId(element.getId()));
        assertEquals(0, service.getRootResourceElementCategorys().size());
    }
}
