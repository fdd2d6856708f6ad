/*
 * Stores an uploaded document's name, format and raw bytes in the documents table. The format is
 * held as an enum whose constants render as their own label.
 */
package com.calvitra.domain;

import jakarta.persistence.Basic;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Entity
@Table(name = "documents")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class Document {
    /**
     * Ids come from the documents_id_seq sequence.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "documents_id_seq")
    @SequenceGenerator(name = "documents_id_seq", sequenceName = "documents_id_seq", allocationSize = 0)
    private Long id;
    private String docName;
    /**
     * Persisted as the constant's name() rather than toString(), though the two strings agree for
     * every constant.
     */
    @Enumerated(EnumType.STRING)
    private DocType docType;
    /**
     * The bytes are required on insert and are requested to load lazily rather than together with
     * the other columns.
     */
    @Basic(fetch = FetchType.LAZY, optional = false)
    private byte[] docContent;

    public enum DocType {
        PDF("PDF"), RTF("RTF"), DOC("DOC"), DOCX("DOCX"), DOCM("DOCM"), INVALID("INVALID");
        private String name;

        DocType(final String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }
}
