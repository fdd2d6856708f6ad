/*
 * The files of a folder, each with the path used to download it, its size, content hash and last
 * change.
 */
package com.calvitra.docrepostarter.responses;

import java.time.Instant;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class FilesResponse extends AccessTokenResponse {
    private List<FileItem> files;

    public record FileItem(String id, String name, String path, long size, String hash, Instant lastModified) {
    }
}
