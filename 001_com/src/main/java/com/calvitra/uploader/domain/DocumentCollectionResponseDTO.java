/*
 * Pairs a document collection with names of files still to be uploaded from local storage.
 */
package com.calvitra.uploader.domain;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DocumentCollectionResponseDTO {

    DocumentCollectionDTO documentCollection;

    List<String> filesToBeUploadedFromLocal;
}
