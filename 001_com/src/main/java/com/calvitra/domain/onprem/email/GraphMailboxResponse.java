/*
 * Maps a JSON mailbox reply read from Graph. The "value" array becomes a list of GraphEmail, and
 * an "error" object becomes GraphMailboxError. Either one stays null when its key is missing, and
 * any other keys are skipped.
 */
package com.calvitra.domain.onprem.email;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GraphMailboxResponse {

    /**
     * Package-private. Filled from the JSON array named "value".
     */
    @JsonProperty("value")
    List<GraphEmail> emails;

    @JsonProperty("error")
    GraphMailboxError error;

    @SuppressWarnings("all")
    public List<GraphEmail> getEmails() {
        return this.emails;
    }

    @JsonProperty("value")
    @SuppressWarnings("all")
    public void setEmails(final List<GraphEmail> emails) {
        this.emails = emails;
    }

    @SuppressWarnings("all")
    public GraphMailboxError getError() {
        return this.error;
    }

    @JsonProperty("error")
    @SuppressWarnings("all")
    public void setError(final GraphMailboxError error) {
        this.error = error;
    }
}
