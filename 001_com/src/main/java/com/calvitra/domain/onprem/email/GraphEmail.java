/*
 * One message of a Graph mailbox listing; only its id is read. Any other keys are skipped.
 */
package com.calvitra.domain.onprem.email;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class GraphEmail {
    private String id;
}
