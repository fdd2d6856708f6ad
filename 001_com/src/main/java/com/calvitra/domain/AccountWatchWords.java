/*
 * JPA entity for one named set of watch words owned by an account. The words are stored as a jsonb
 * list, alongside a description and details of the last edit. Concurrent edits are guarded in two
 * separate ways: a JPA version column and a manual lock flag that records which user holds it.
 */
package com.calvitra.domain;

import com.calvitra.domain.scanresult.WatchWordEntry;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Version;

import java.sql.Timestamp;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
@Table(name = "account_watch_words")
@Builder
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PROTECTED)
@ToString
@Getter @Setter
public class AccountWatchWords {
	 @Id
	 @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "account_watch_words_id_seq")
	 @SequenceGenerator(name = "account_watch_words_id_seq", sequenceName = "account_watch_words_id_seq", allocationSize = 0)
	 private Long id;
	 /**
	  * ManyToOne, so an account can own several watch-word sets.
	  */
	 @ManyToOne
	 @JoinColumn(name = "account_id")
	 private Account account;

	 /**
	  * Hibernate converts the whole list to and from the jsonb column, so changing a single entry
	  * rewrites the entire column value.
	  */
	 @JdbcTypeCode(SqlTypes.JSON)
     @Column(columnDefinition = "jsonb", name = "watch_words")
     private List<WatchWordEntry> entries;
	 private Timestamp lastModified;
	 private String lastModifiedUsername;
	 private String description;

	 // JPA optimistic locking
	 @Version
	 @Column(name = "lock_version")
	 private Long version;

	 // User based manual locks
	 @Column(name = "is_locked")
	 private boolean locked;

	 /**
	  * The manual lock is just data stored here; nothing in this class enforces it. Separately,
	  * Hibernate increments lock_version on every update and rejects an update made from a stale
	  * copy with an optimistic-lock exception.
	  */
	 @Column(name = "is_locked_by")
	 private String lockedByUser;
}
