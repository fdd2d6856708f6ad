/*
 * JPA entity for rows of data_retrieval_sync, each recording one retrieval run. A row holds when
 * the run started, how long it took, how many scans it fetched, its status and message, which
 * pulls ran, and the last readability and docs record ids reached. InsightsDataSyncStore reads
 * that last readability id back from the newest readability row.
 */
package com.calvitra.vtinsights.domain;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.sql.Timestamp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "data_retrieval_sync", schema = "public")
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@Builder
public class InsightsDataSync {

    /**
     * The id is drawn from the data_retrieval_sync_id_seq database sequence, and the store's query
     * takes the highest id as the newest run.
     */
    @Id
    @SequenceGenerator(name = "data_retrieval_sync_id_seq", sequenceName = "data_retrieval_sync_id_seq", allocationSize=0)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "data_retrieval_sync_id_seq")
    private Long id;
    /**
     * Nullable, unlike the primitive counters and flags below, which default to 0 and false when
     * the builder leaves them unset.
     */
    private Long lastRetrievedReadabilityRecordId;
    private int scansRetrieved;
    private Timestamp timeStarted;
    private Long retrievalDuration;
    private Long lastRetrievedDocsRecordId;
    private String status;
    private String message;
    private boolean readabilityPull;
    private boolean docsPull;

}
