/*
 * The content of a downloaded file.
 */
package com.calvitra.docrepostarter.responses;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class DocumentResponse extends AccessTokenResponse {
    private byte[] documentBytes;
}
