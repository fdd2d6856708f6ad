/*
 * Repository for resource element categories; the derived query lists the direct subcategories of
 * one parent, sorted by name ascending.
 */
package com.vmware.o11n.service.repository;

import com.vmware.o11n.service.domain.VmoResourceelementcategory;
import com.vmware.o11n.service.repository.support.VcoCustomRepository;

import java.util.List;

public interface ResourceElementCategoryRepository extends VcoCustomRepository<VmoResourceelementcategory> {
    List<VmoResourceelementcategory> findByParentCategoryIdOrderByNameAsc(String parentCategoryId);
}
