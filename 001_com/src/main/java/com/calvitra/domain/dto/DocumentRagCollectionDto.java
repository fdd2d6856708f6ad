/*
 * Describes a user's document collection together with its documents, owner email, status, and how
 * it is shared relative to the current user. Lombok @Data supplies getters, setters, equals,
 * hashCode and toString. @Builder and the constructors let it be built either fluently or empty.
 */
package com.calvitra.domain.dto;

import com.calvitra.rag.domain.CollectionVisibility;
import com.calvitra.rag.domain.DocumentRagCollectionStatus;
import com.calvitra.rag.domain.PermissionLevel;

import java.time.LocalDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class DocumentRagCollectionDto {

	private Long id;
	private String name;
	private LocalDateTime creationDate;
	private LocalDateTime lastUpdateDate;
	private List<DocumentRagDto> documents;
	private String email;

	private DocumentRagCollectionStatus status;

	// Sharing-related fields
	private Boolean isOwner; // Whether the current user owns this collection
	private Boolean canEdit; // Whether the current user has edit permissions
	private PermissionLevel permissionLevel; // User's permission level for this collection
	private CollectionVisibility visibility; // Collection's visibility setting
	private Integer shareCount; // Number of shares for this collection
	private LocalDateTime shareDate; // Date when shared with current user
	/**
	 * These lists hold only ids, so recipient details must be loaded separately.
	 */
	private List<Long> sharedWithUserIds; // List of user IDs shared with
	private List<Long> sharedWithTeamIds; // List of team IDs shared with

}
