/*
 * The "error" object of a Graph mailbox reply: Graph's error code and message. Any other keys are
 * skipped.
 */
package com.calvitra.domain.onprem.email;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class GraphMailboxError {
    private String code;
    private String message;
}
