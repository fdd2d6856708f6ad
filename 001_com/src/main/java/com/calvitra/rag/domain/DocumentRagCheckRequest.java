/*
 * One entry of the document checker request: a file the client is about to add to a collection,
 * identified by name, content hash and source.
 */
package com.calvitra.rag.domain;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class DocumentRagCheckRequest {
    private String fileName;
    private String hash;
    private String source;
}
