/*
 * Maps one scan or data operation to a row of insights_records. Lombok supplies the builder,
 * setters and a no-argument constructor for JPA, while getters are written by hand. Statistics,
 * watch-word results and operation data are object-valued columns, each turned into and out of a
 * column value by its JPA converter. InsightsRecordStore reads the same columns back as JSON
 * through native SQL.
 */
package com.calvitra.domain;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.calvitra.domain.jpaconverters.OperationDataConverter;
import com.calvitra.domain.jpaconverters.ScanJsonResultsConverter;
import com.calvitra.domain.jpaconverters.ScanWatchWordsConverter;
import com.calvitra.domain.scanresult.ScanWatchWordsResults;

import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.sql.Timestamp;

@ToString(callSuper = true)
@Setter
@Builder
@NoArgsConstructor
@Entity
@Table(name= "insights_records")
public class InsightsRecord {

    /**
     * The key is drawn from the record_id_seq database sequence on insert, so builders and callers
     * leave recordId null for new rows.
     */
    @Id
    @SequenceGenerator(name = "record_id_seq",
                       sequenceName = "record_id_seq",
                       allocationSize = 0)
    @GeneratedValue(strategy = GenerationType.SEQUENCE,
                    generator = "record_id_seq")
    private Long recordId;
    private Long accountId;
    private String accountName;
    private String userName;
    private Long scanId;
    private String scanTitle;
    private String scanType;
    /**
     * Stored as the constant's name, so renaming a ScanSource constant leaves existing rows
     * unreadable.
     */
    @Enumerated(EnumType.STRING)
    private ScanSource scanSource;
    private String docType;
    private Timestamp date;
    /**
     * The JSON name matches the statistics column that the store's native queries emit, so the
     * exported JSON binds back through the annotated setter.
     */
    @JsonProperty("statistics")
    @Convert(converter= ScanJsonResultsConverter.class)
    private ScanJsonResults statistics;
    private String language;
    @JsonProperty("watchWordResults")
    @Convert(converter= ScanWatchWordsConverter.class)
    private ScanWatchWordsResults watchWordResults;
    private Long teamId;
    private boolean isDataOperation;
    @Convert(converter = OperationDataConverter.class)
    private OperationData operationData;

    /**
     * The Lombok builder's build() calls this constructor with the fields in declaration order.
     * Adding, removing or reordering a field means changing this parameter list to match, or the
     * builder no longer compiles or assigns the wrong field.
     */
    protected InsightsRecord(Long recordId, Long accountId, String accountName, String userName, Long scanId, String scanTitle, String scanType, ScanSource scanSource, String docType, Timestamp date, ScanJsonResults statistics, String language, ScanWatchWordsResults watchWordResults, Long teamId, boolean isDataOperation, OperationData operationData) {
        this.recordId = recordId;
        this.accountId = accountId;
        this.accountName = accountName;
        this.userName = userName;
        this.scanId = scanId;
        this.scanTitle = scanTitle;
        this.scanType = scanType;
        this.scanSource = scanSource;
        this.docType = docType;
        this.date = date;
        this.statistics = statistics;
        this.language = language;
        this.watchWordResults = watchWordResults;
        this.teamId = teamId;
        this.isDataOperation = isDataOperation;
        this.operationData = operationData;
    }

    public Long getRecordId() {
        return recordId;
    }

    public Long getAccountId() {
        return accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getUserName() {
        return userName;
    }

    public Long getScanId() {
        return scanId;
    }

    public String getScanTitle() {
        return scanTitle;
    }
    public String getScanType() {
        return scanType;
    }

    /**
     * Hand-written setters for scanTitle and scanType take the place of the ones Lombok would
     * generate, and keep the same behaviour.
     */
    public void setScanTitle(String scanTitle) {
        this.scanTitle = scanTitle;
    }

    public void setScanType(String scanType) {
        this.scanType = scanType;
    }

    public ScanSource getScanSource() {
        return scanSource;
    }

    public String getDocType() {
        return docType;
    }

    public Timestamp getDate() {
        return date;
    }

    public ScanJsonResults getStatistics() {
        return statistics;
    }

    /**
     * Gives Jackson an explicit binding for "statistics" on deserialization.
     */
    @JsonProperty("statistics")
    public void setStatistics(ScanJsonResults statistics) {
        this.statistics = statistics;
    }

    public String getLanguage() {
        return language;
    }

    public ScanWatchWordsResults getWatchWordResults() {
        return watchWordResults;
    }

    @JsonProperty("watchWordResults")
    public void setWatchWordResults(ScanWatchWordsResults watchWordResults) {
        this.watchWordResults = watchWordResults;
    }

    public Long getTeamId() {
        return teamId;
    }

    /**
     * Reports whether the row records a data operation rather than a scan. When it is true,
     * operationData carries the details.
     */
    public boolean isDataOperation() {
        return isDataOperation;
    }

    public OperationData getOperationData(){
        return operationData;
    }
}
