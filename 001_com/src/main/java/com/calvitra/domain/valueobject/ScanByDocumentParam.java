/*
 * Immutable record carrying an uploaded multipart file and an optional revision id.
 */
package com.calvitra.domain.valueobject;

import java.util.Optional;

import org.springframework.web.multipart.MultipartFile;

public record ScanByDocumentParam (
		MultipartFile file,
		Optional<Long> revisionId
) {

}
