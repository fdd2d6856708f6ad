/*
 * Per-account settings kept as one jsonb value on Account: scan retention, self registration,
 * provisioning and delete switches, the session timeout, and the AI, RAG and local file sharing
 * options. Retention days of -1 mean scans are not auto-deleted; a timeout of zero or less (or none)
 * means the configured server timeout applies. aiKey is kept out of JSON output by
 * SecretRedactionJacksonModule.
 */
package com.calvitra.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccountSettings implements Serializable {

    public Integer scanRetentionDays = -1;

    public Integer scanByEmailRetentionDays = -1;

    private boolean enableSelfRegister;

    private boolean autoProvisioning;

    private boolean enableDelete;

    /**
     * Session timeout in seconds.
     */
    private Integer timeout;

    private Boolean aiEnabled;

    private AIFramework aiFramework;

    private String aiEndpoint;

    private String aiModel;

    private String aiKey;

    private Boolean aiUseSageMaker;

    private Boolean streamingEnabled;

    private Boolean ragEnabled;

    private String ragEndpoint;

    private Integer maxAmountChunksRAG;

    private Boolean localFileShareEnabled;

    private String customFilenameRevisionDetectorRegex;

    public AccountSettings(int scanRetentionDays, int scanByEmailRetentionDays) {
        this.scanRetentionDays = scanRetentionDays;
        this.scanByEmailRetentionDays = scanByEmailRetentionDays;
    }

    /**
     * An unset timeout reads as 0, so callers fall back to the server timeout.
     */
    public Integer getTimeout() {
        return timeout == null ? 0 : timeout;
    }
}
