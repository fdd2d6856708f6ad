package com.calvitra.rag.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Response DTO for batch share operations.
 * Contains successful shares and any error messages for individual failures.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BatchShareResponseDTO {

	/**
	 * List of successfully created shares
	 */
	private List<DocumentRagCollectionShareDTO> successful;

	/**
	 * List of errors for failed share attempts
	 */
	private List<ShareErrorDTO> errors;

	/**
	 * Summary validation message
	 */
	private String validationMessage;
}
