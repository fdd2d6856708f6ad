/*
 * Persists the per-paragraph figures of a scan: the paragraph's position, a counter, its word
 * count and a ParagraphStats object stored as JSON. Each row points back to its Scan. Instances
 * come from the builder, from the id-only constructor, or from the no-argument constructor used by
 * JPA and Jackson.
 */
package com.calvitra.domain;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.calvitra.domain.scanresult.ParagraphStats;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

import lombok.Builder;

@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@Table(name = "paragraphs")
public class Paragraph {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "paragraphs_id_seq")
    @SequenceGenerator(name = "paragraphs_id_seq", sequenceName = "paragraphs_id_seq", allocationSize = 0)
    private Long id;

    /**
     * The scan is loaded lazily and marked as the back side of the "scan" JSON reference, so
     * serializing a paragraph leaves the scan out and does not loop back through it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "scan_id")
    @JsonBackReference("scan")
    private Scan scan;

    /**
     * ParagraphStats is turned into JSON and kept in one jsonb column, so its fields are not
     * separate table columns.
     */
    @JdbcTypeCode(SqlTypes.JSON)
    @Column(columnDefinition = "jsonb")
    private ParagraphStats paragraphStats;

    /**
     * paragraphIndex and paragraphCounter are primitive ints and read 0 until a constructor or
     * setter gives them a value.
     */
    private int paragraphIndex;

    @Column(name="paragraph_counter", nullable = true)
    private int paragraphCounter;

    public int wordCount;

    @Builder
    public Paragraph(final Long id, final Scan scan, final ParagraphStats paragraphStats, final int paragraphIndex, final int paragraphCounter, final int wordCount) {
        this.id = id;
        this.scan = scan;
        this.paragraphStats = paragraphStats;
        this.paragraphIndex = paragraphIndex;
        this.paragraphCounter = paragraphCounter;
        this.wordCount = wordCount;
    }

    /**
     * Builds a paragraph that carries only its id; every other field is null or zero.
     */
    public Paragraph(Long id) {
        this.id = id;
    }

    public Paragraph() {
    }

    public Long getId() {
        return id;
    }

    public Scan getScan() {
        return scan;
    }

    public void setScan(final Scan scan) {
        this.scan = scan;
    }

    public ParagraphStats getParagraphStats() {
        return paragraphStats;
    }

    public void setParagraphStats(final ParagraphStats paragraphStats) {
        this.paragraphStats = paragraphStats;
    }

    public int getParagraphIndex() {
        return paragraphIndex;
    }

    public void setParagraphIndex(final int paragraphIndex) {
        this.paragraphIndex = paragraphIndex;
    }

    public int getParagraphCounter() {
        return paragraphCounter;
    }

    public void setParagraphCounter(final int paragraphCounter) {
        this.paragraphCounter = paragraphCounter;
    }

    public int getWordCount() {
        return wordCount;
    }

    public void setWordCount(final int wordCount) {
        this.wordCount = wordCount;
    }
}
