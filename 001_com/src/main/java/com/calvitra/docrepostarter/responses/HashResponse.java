/*
 * A file's content hash as the repository reports it, the same value the file listing gives.
 */
package com.calvitra.docrepostarter.responses;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class HashResponse extends AccessTokenResponse {
    private String hash;
}
