/*
 * JPA entity holding one processing-status entry for a DocumentRag, stored in DOCUMENT_RAG_STATUS.
 * Many rows can point at the same document, and each row keeps a status, its time and an optional
 * error text.
 */
package com.calvitra.rag.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "DOCUMENT_RAG_STATUS")
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocumentRagStatus {

	/**
	 * The database assigns this identity value, so it stays null until the row is inserted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "ID")
	private Long id;

	@Setter
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "DOCUMENT_RAG_ID", nullable = false)
	private DocumentRag documentRag;

	@Setter
	@Enumerated(EnumType.STRING)
	@Column(name = "STATUS", nullable = false)
	private DocumentRagProcessingStatus status;

	@Setter
	@Column(name = "STATUS_TIMESTAMP", nullable = false)
	private LocalDateTime statusTimestamp;

	/**
	 * Not mapped to a column, so this value is lost whenever the entity is reloaded from the
	 * database.
	 */
	@Setter
	@Transient
	private DocumentRagCollection collectionInProcessing;

	@Setter
	@Column(name = "ERROR_DESCRIPTION")
	private String errorDescription;
	
    /**
     * Runs only on first insert, not on updates, so it replaces any timestamp set through the
     * builder or setter before saving.
     */
    @PrePersist
    protected void onCreate() {
		statusTimestamp = LocalDateTime.now();
    }
}
