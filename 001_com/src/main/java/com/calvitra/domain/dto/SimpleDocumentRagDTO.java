/*
 * Holds a document's id, name, hash and source. There are no setters, so the values set in the
 * constructor stay as given and are read through Lombok getters.
 */
package com.calvitra.domain.dto;

import lombok.Getter;

@Getter
public class SimpleDocumentRagDTO {

    private Long id;
    private String name;
    private String hash;
    private String source;

    public SimpleDocumentRagDTO(Long id, String name, String hash, String source) {
        this.id = id;
        this.name = name;
        this.hash = hash;
        this.source = source;
    }

}
