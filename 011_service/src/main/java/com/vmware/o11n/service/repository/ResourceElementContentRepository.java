/*
 * Repository for resource element contents, with a derived lookup of all contents of one element
 * and a JPQL query joining signatures, contents and elements.
 */
package com.vmware.o11n.service.repository;

import com.vmware.o11n.service.domain.VmoResourceelementcontent;
import com.vmware.o11n.service.repository.support.VcoCustomRepository;

import java.util.List;

import org.springframework.data.jpa.repository.Query;

public interface ResourceElementContentRepository extends VcoCustomRepository<VmoResourceelementcontent> {
    /**
     * The checksum query pairs a signature with a content through the signature's dunesObjectId,
     * so a content without a signature adds no checksum to the list.
     */
    List<VmoResourceelementcontent> findByElementId(String elementId);

    /**
     * The content checksums of the elements of a category, ordered by element id.
     */
    @Query("select s.checksum from VmoContentsignature s, VmoResourceelementcontent c, VmoResourceelement e "
            + "where s.dunesObjectId = c.id and c.elementId = e.id and e.categoryId = ?1 order by e.id")
    List<String> getChecksumByCategoryId(String categoryId);
}
