/*
 * Repository for content signatures; the derived lookup expects at most one signature per object
 * id.
 */
package com.vmware.o11n.service.repository;

import com.vmware.o11n.service.domain.VmoContentsignature;
import com.vmware.o11n.service.repository.support.VcoCustomRepository;

public interface ContentSignatureRepository extends VcoCustomRepository<VmoContentsignature> {
    VmoContentsignature findByDunesObjectId(String dunesObjectId);
}
