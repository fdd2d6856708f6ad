/*
 * A collection as the client submits it to be created or reindexed: its id (set once created), its
 * name and the files it should contain.
 */
package com.calvitra.uploader.domain;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class DocumentCollectionDTO {
    private Long id;
    private String name;
    private List<FileUploadDTO> files;
}
