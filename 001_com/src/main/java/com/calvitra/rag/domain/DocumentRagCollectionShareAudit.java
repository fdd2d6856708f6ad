/*
 * JPA entity recording one sharing event on a document RAG collection: which collection was
 * shared, by whom, with which target, at what permission level and when. Lombok generates the
 * builder, accessors and both constructors. JPA needs the no-argument constructor, and the builder
 * uses the all-arguments one.
 */
package com.calvitra.rag.domain;

import com.calvitra.rag.dto.CollectionSharedType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.CreationTimestamp;

@Entity
@Table(name = "document_rag_collection_share_audit")
@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DocumentRagCollectionShareAudit
{
	/**
	 * With allocationSize 1, Hibernate takes one value from the named database sequence for every
	 * inserted row instead of reserving a block.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE,
	generator = "document_rag_collection_share_audit_id_seq")
	@SequenceGenerator(name = "document_rag_collection_share_audit_id_seq",
						sequenceName = "document_rag_collection_share_audit_id_seq",
						allocationSize = 1)
	private Long id;

	@Column(name = "collection_id", nullable = false)
	private Long collectionId;

	@Column(name = "collection_name")
	private String collectionName;

	@Column(name = "shared_with_id")
	private Long sharedWithId;

	@Enumerated(EnumType.STRING)
	@Column(name = "share_target_type")
	private CollectionSharedType  shareTargetType;

	@Enumerated(EnumType.STRING)
	@Column(name = "permission_level")
	private PermissionLevel permissionLevel;

	@Column(name = "shared_by_user_id", nullable = false)
	private Long sharedByUserId;

	/**
	 * Hibernate fills this in when the row is inserted.
	 */
	@CreationTimestamp
	@Column(name = "event_timestamp")
	private LocalDateTime eventTimestamp;

	/**
	 * Like the other enum columns, this is stored as the constant's name, so rows depend on
	 * constant names staying stable. Unlike shareTargetType, it must be non-null.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "event_type", nullable = false)
	private CollectionSharedType eventType;
}
