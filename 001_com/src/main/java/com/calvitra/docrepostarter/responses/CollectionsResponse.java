/*
 * The document libraries of a site; a library's path is where its folders and files are listed.
 */
package com.calvitra.docrepostarter.responses;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class CollectionsResponse extends AccessTokenResponse {
    private List<CollectionItem> collections;

    public record CollectionItem(String id, String name, String path) {
    }
}
