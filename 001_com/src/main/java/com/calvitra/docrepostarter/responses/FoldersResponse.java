/*
 * The sub-folders of a folder; a folder's path is where its own content is listed.
 */
package com.calvitra.docrepostarter.responses;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class FoldersResponse extends AccessTokenResponse {
    private List<FolderItem> folders;

    public record FolderItem(String id, String name, String path) {
    }
}
