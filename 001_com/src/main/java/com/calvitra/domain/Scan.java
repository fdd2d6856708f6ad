/*
 * Persists one text-analysis scan of a document, URL or text fragment for a user, together with
 * its sentence statistics, whitelist and watch-word results, and its place in a revision chain.
 * JSON input is read through a custom deserializer, and the derived getters are excluded from
 * JSON. Paragraphs are attached through addScanParagraph or setScanParagraphs, which link each
 * paragraph back to this scan. The scan's language should be set before paragraphs are added so
 * that it is copied into them. The ratio getters read scanStats, so it must be non-null when they
 * are called.
 */
package com.calvitra.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.calvitra.domain.jpaconverters.ScanWatchWordsConverter;
import com.calvitra.domain.jpaconverters.ScanWhitelistResultsConverter;
import com.calvitra.domain.jpaconverters.SentenceStatsConverter;
import com.calvitra.domain.scanresult.ScanWatchWordsResults;
import com.calvitra.domain.scanresult.ScanWhitelistResults;
import com.calvitra.domain.scanresult.SentenceStats;
import com.calvitra.service.vtapi.ScanDeserializer;
import com.calvitra.utils.DateUtils;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The explicit getScanType, setScanType and setScanParagraphs methods take the place of the Lombok
 * accessors of the same names.
 */
@Entity
@Table(name = "scans")
@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PROTECTED)
@ToString(callSuper = true)
@JsonDeserialize(using = ScanDeserializer.class)
public class Scan {

    /**
     * Null until persisted, when the scans_id_seq sequence assigns it; the revision checks below
     * compare against it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "scans_id_seq")
    @SequenceGenerator(name = "scans_id_seq", sequenceName = "scans_id_seq", allocationSize = 0)
    private Long id;

    @NotNull
    @ManyToOne
    @JoinColumn(name = "user_id")
    private User user;

    @NotNull
    private Date startedDate;

    private Date completedDate;

    private String status;

    @JsonProperty("title")
    @NotNull
    @NotEmpty
    private String title; //title or name for Document, URL, Text

    /**
     * Stored as the integer id of a ScanType, while getScanType and setScanType convert it, so
     * callers work with the enum and the column holds the number.
     */
    @NotNull
    private Integer scanType;

    @Enumerated(EnumType.STRING)
    private ScanSource scanSource;

    private String scanText;
    private String scanHash;

    private int wordCount;

    private Long apiScanId;

    /**
     * Excluded from JSON in both directions.
     */
    @JsonIgnore
    private Long urlId;
    @JsonProperty("url")
    private String scanUrl; // Only for URL scans

    @Convert(converter = SentenceStatsConverter.class)
    @JsonProperty("stats")
    private SentenceStats scanStats;     // Stats for whole text, not by paragraph
    @JsonProperty("languageDetected")
    private String language;

    /**
     * With orphanRemoval, replacing or nulling the document deletes the old row, and cascade ALL
     * saves and removes it along with the scan.
     */
    @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "doc_id")
    private Document document;

    @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "text_id")
    private TextFragment textScan;

    /**
     * This is the inverse side, and Paragraph.scan holds the foreign key, so each paragraph needs
     * its back link set. Builder.Default makes built scans start with an empty mutable list rather
     * than null.
     */
    @JsonProperty("paragraphs")
    @OneToMany(mappedBy = "scan", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JsonManagedReference("scan")
    @Builder.Default
    private List<Paragraph> scanParagraphs = new ArrayList<>();

    @JsonProperty("errorMessage")
    private String errorMessage;

    private String scanByEmailId;


    /**
     * Kept in a single column through its converter, as are scanStats and watchWordsResults.
     */
    @Convert(converter = ScanWhitelistResultsConverter.class)
    @JsonProperty("whiteListResults")
    private ScanWhitelistResults whitelistResults;

    @ManyToOne
    @JoinColumn(name = "whitelist_id")
    private AccountWhitelist whitelist;

    @Convert(converter = ScanWatchWordsConverter.class)
    @JsonProperty("watchwordResults")
    private ScanWatchWordsResults watchWordsResults;

    @ManyToOne
    @JoinColumn(name = "watch_words_id")
    private AccountWatchWords watchWords;


    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "revision_id")
    private Revision revision;         // Revision id of all original + its revisions

    /**
     * deltaBanding uses the parity of this value.
     */
    private Long revisionIndex;     // Index value of all revisions


    public ScanType getScanType(){
        return ScanType.getType(scanType);
    }

    public void setScanType(ScanType scanType){
        this.scanType =scanType.getId();
    }

    /**
     * Add documents paragraphs into scan. Add link to this scan to each
     * paragraph
     */
    public void addScanParagraph(Paragraph p){
        // Without this back link, the owning side would save the paragraph with no scan.
        p.setScan(this);
        // Copies the language as it is now, so a language set later does not reach paragraphs that
        // were already added.
        p.getParagraphStats().getSentenceStats().language = this.language; // add detected language
        scanParagraphs.add(p);
    }

    /**
     * Only empties the list, and since there is no orphanRemoval, this alone does not delete
     * paragraph rows.
     */
    public void deleteAllParagraphs(){
        scanParagraphs.clear();
    }

    /**
     * set the paragraphs and sets a link to this Scan in each paragraph
     */
    public void setScanParagraphs(final List<Paragraph> theParagraphs) {
        for (Paragraph p: theParagraphs)
            p.setScan(this);

        // Keeps the caller's list itself rather than a copy, so later changes to that list show up
        // here. A null list fails in the loop above.
        this.scanParagraphs = theParagraphs;
    }

    @JsonIgnore
    public double getLongSentenceFraction() {
        // Returns 0 for a scan with no sentences instead of dividing by zero, and the other ratio
        // getters do the same.
        if (this.scanStats.sentenceCount == 0) return 0;

        return (double)(this.scanStats.longSentenceCount )
                /
                this.scanStats.sentenceCount;
    }

    @JsonIgnore
    public double getTotalLongSentenceFraction() {
        if (this.scanStats.sentenceCount == 0) return 0;

        // With 10 sentences, 3 long and 2 very long, this gives 0.5, while getLongSentenceFraction
        // gives 0.3.
        return (double)(this.scanStats.longSentenceCount + this.scanStats.veryLongSentenceCount)
                /
                this.scanStats.sentenceCount;
    }

    @JsonIgnore
    public double getPassiveSentenceFraction() {
        if (this.scanStats.sentenceCount == 0) return 0;

        return    (double)this.scanStats.passiveSentenceCount
                /
                this.scanStats.sentenceCount;
    }

    @JsonIgnore
    public double getAverageSentenceLengthFraction() {
        if (this.scanStats.sentenceCount == 0) return 0;

        return (double) this.scanStats.avgSentenceLength
                /
                this.scanStats.sentenceCount;
    }

    @JsonIgnore
    public List<Paragraph> sortParagraphsByIndex() {
        Comparator<Paragraph> comp = Comparator.comparingInt(Paragraph::getParagraphIndex);
        // Sorts in place, so every later reader of scanParagraphs sees index order, and the same
        // list is returned.
        this.scanParagraphs.sort(comp);
        return this.scanParagraphs;
    }

    /**
     * return closest sorted paragraphs based on multiplier (chunk size is 20)
     */
    @JsonIgnore
    public List<Paragraph> getParagraphChunk(int multiplier) {

        sortParagraphsByIndex();

        int chunkSize = 20;
        // With multiplier 2 this is 40, so 55 paragraphs yield the first 40 and 30 paragraphs
        // yield all 30. A multiplier of 0 yields an empty list.
        int totalSize = chunkSize * multiplier;

        if (totalSize > this.scanParagraphs.size())
            return this.scanParagraphs;
        else
            return this.scanParagraphs.subList(0, totalSize);

    }


    @JsonIgnore
    public String getOnGoingScanMessage(){
        // The Integer field is unboxed for ==, so the comparison is numeric. An unknown type gives
        // an empty message.
        if(this.scanType == ScanType.DOC.getId())
            return "You currently have a <b>Document scan</b> started on <b>"+ DateUtils.getDateFormatted(this.startedDate)+ "</b> " +
                    "running on <b>"+escapeHtml(title)+" </b><br>";
        else if(this.scanType==ScanType.TEXT.getId())
            return "You currently have a <b>Text scan</b> started on <b>"+ DateUtils.getDateFormatted(this.startedDate)+ "</b> " +
                    "running <br>";
        else if(this.scanType==ScanType.URL.getId())
            return "You currently have a scan started on <b>"+ DateUtils.getDateFormatted(this.startedDate)+ "</b> " +
                    "running on URL <b>"+escapeHtml(this.scanUrl)+"</b><br>";
        else
            return "";
    }

    private static String escapeHtml(String value) {
        // String.valueOf turns a null title or URL into the text "null".
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            // Escapes the HTML-special characters so that the title and URL show as text inside
            // the markup message.
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    @JsonIgnore
    public boolean hasRevision() {
        return this.revision != null;
    }

    @JsonIgnore
    public boolean isLatestRevision() {
        if (this.revision != null)
            return this.revision.getLatestScanId().equals(id);

        return false;
    }

    @JsonIgnore
    public Long getLatestRevisionIndex()
    {
        if (this.revision != null)
            return this.revision.getLatestScanId();

        return 0L;
    }

    @JsonIgnore
    public boolean isOriginal() {
        if (this.revision != null) {
            return  this.revision.getOriginalScanId().equals(id);
        }

        return false;
    }

    @JsonIgnore
    public String deltaBanding()
    {
        String dBand = "";

        if (this.revision != null)
        {
            // An even index such as 4 gets the banding class, and an odd one such as 3 gets an
            // empty string.
            dBand = this.revisionIndex % 2 == 0 ? "banding-delta" : "";
        }

        return dBand;
    }


    /**
     * A view that exposes only a scan's id and title.
     */
    public interface ScanIdAndTitle {
        Long getId();
        String getTitle();

    }
}
