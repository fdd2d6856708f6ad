/*
 * Flat view of one collection share, with names carried alongside the IDs so a display needs no
 * further lookups.
 */
package com.calvitra.rag.dto;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocumentRagCollectionShareDTO {

	private Long id;
	private Long collectionId;
	private String collectionName; // For display convenience
	private String sharedWith; // Name of user or team
	private String sharedWithType;
	private Long sharedWithId; // User ID or Team ID
	/**
	 * Kept as text rather than a PermissionLevel, so nothing here checks it against that enum.
	 */
	private String permissionLevel;
	private String sharedBy; // Username of who shared it
	private LocalDateTime sharedDate;
}
