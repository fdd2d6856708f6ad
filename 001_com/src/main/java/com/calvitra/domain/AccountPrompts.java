/*
 * JPA entity for a named set of prompts belonging to an account, kept in account_prompts. It
 * stores the prompt list as one jsonb column with the last modifier, the modification time and a
 * description. An account can have many rows, and the store picks or orders them by lastModified.
 * The all-args constructor is protected, so callers create instances through the builder or the
 * no-args constructor.
 */
package com.calvitra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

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

@Builder
@AllArgsConstructor(access=AccessLevel.PROTECTED)
@NoArgsConstructor
@ToString
@Getter
@Setter
@Entity
@Table(name = "account_prompts")
public class AccountPrompts {

    /**
     * Ids come from the database sequence account_prompts_id_seq.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "account_prompts_id_seq")
    @SequenceGenerator(name = "account_prompts_id_seq", sequenceName = "account_prompts_id_seq", allocationSize = 0)
    private Long id;

    @ManyToOne
    @JoinColumn(name="account_id")
    private Account account;

    /**
     * The full prompt list is one JSON value, so changing a single prompt means writing the whole
     * list back.
     */
    @JdbcTypeCode(SqlTypes.JSON)
    @Column(columnDefinition = "jsonb", name = "prompts")
    private List<Prompt> prompts;

    /**
     * May be null; the store's queries treat undated rows separately from dated ones.
     */
    private Timestamp lastModified;
    private String lastModifiedUsername;
    private String description;

}
