/*
 * Types a prompt can have, with the label stored in a prompt's promptType field.
 */
package com.calvitra.domain;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum PromptType {
    DEFAULT("Default"),
    SELECTION_BASED("Selection Based"),
    DOCUMENT_BASED("Document Based");

    private final String value;
}
