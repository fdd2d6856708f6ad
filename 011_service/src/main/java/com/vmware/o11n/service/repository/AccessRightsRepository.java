/*
 * Repository for access rights entries; the derived query returns every entry attached to one
 * object id.
 */
package com.vmware.o11n.service.repository;

import com.vmware.o11n.service.domain.VmoAccessrights;
import com.vmware.o11n.service.repository.support.VcoCustomRepository;

import java.util.List;

public interface AccessRightsRepository extends VcoCustomRepository<VmoAccessrights> {
    List<VmoAccessrights> findByDunesObjectId(String dunesObjectId);
}
