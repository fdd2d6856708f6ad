/*
 * JPA entity of per-language scan totals: total scans, words, and counts of scanned documents,
 * URLs and text. The id is set by the caller, because no generator is declared.
 */
package com.calvitra.vtinsights.domain;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@Builder
public class InsightsLanguage {
    @Id
    private Long id;
    private String language;
    private int totalScans;
    private int words;
    private int docsScanned;
    private int urlsScanned;
    private int textScanned;
}
