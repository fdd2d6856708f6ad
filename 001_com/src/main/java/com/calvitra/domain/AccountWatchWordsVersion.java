/*
 * Read-side mapping of the same account_watch_words table, with only the id, account, modification
 * stamp, username and description columns, so it can load rows without touching the lock columns.
 */
package com.calvitra.domain;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.sql.Timestamp;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Entity
@Builder
@Table(name = "account_watch_words")
@NoArgsConstructor()
@AllArgsConstructor(access = AccessLevel.PROTECTED)
@ToString
public class AccountWatchWordsVersion {
    /**
     * The id comes from the account_watch_words_id_seq database sequence, the same sequence name
     * used for the table's main entity.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "account_watch_words_id_seq")
    @SequenceGenerator(name="account_watch_words_id_seq", sequenceName = "account_watch_words_id_seq", allocationSize = 0)
    @Getter @Setter private Long id;
    /**
     * Joins to the owning account through the account_id column.
     */
    @ManyToOne
    @JoinColumn(name = "account_id", insertable = true, updatable = true)
    @Getter @Setter private Account account;
    @Getter @Setter private Timestamp lastModified;
    @Getter @Setter private String lastModifiedUsername;
    @Getter @Setter private String description;
}
