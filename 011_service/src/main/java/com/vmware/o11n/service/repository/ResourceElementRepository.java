/*
 * Repository for resource elements; the derived query lists the elements of one category sorted by
 * name ascending.
 */
package com.vmware.o11n.service.repository;

import com.vmware.o11n.service.domain.VmoResourceelement;
import com.vmware.o11n.service.repository.support.VcoCustomRepository;

import java.util.List;

public interface ResourceElementRepository extends VcoCustomRepository<VmoResourceelement> {
    List<VmoResourceelement> findByCategoryIdOrderByNameAsc(String categoryId);
}
