/*
 * JPA entity mapping one row of watchwords_data: a generated id plus the replaced term, its
 * replacement text and the sentence containing it. Lombok adds getters, setters and a builder,
 * which constructs instances through the all-argument constructor.
 */
package com.calvitra.vtwatchwords.domain;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

/**
 * Entity class that will store the JPA {@link WatchwordData} fields
 *
 * <p>
 *     Stores Watchword Term, Replacement Text and Watchword Term Sentence into the db
 * </p>
 */

@Entity
@Table(name = "watchwords_data")
@Builder
@Getter
@Setter
public class WatchwordData {

    /**
     * When the entity is persisted through JPA, ids are drawn from the watchwords_data_id_seq
     * database sequence.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "watchwords_data_id_seq")
    @SequenceGenerator(name = "watchwords_data_id_seq", sequenceName = "watchwords_data_id_seq", allocationSize = 0)
    private Long id;
    private String replaced;
    private String replacementText;
    private String sentence;

    public WatchwordData(final Long id, final String replaced, final String replacementText, final String sentence)
    {
        this.id = id;
        this.replaced = replaced;
        this.replacementText = replacementText;
        this.sentence = sentence;
    }

    /**
     * JPA needs this no-argument constructor to instantiate rows read from the table.
     */
    public WatchwordData() { }
}
