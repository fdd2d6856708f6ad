/*
 * A SharePoint site: server-relative path (e.g. /sites/Team), display name, host, id, last change
 * and whether the user pinned it. Sites named only by path and host address a site for browsing.
 */
package com.calvitra.docrepostarter.responses;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@AllArgsConstructor
public class Site {
    private final String path;
    private final String name;
    private final String host;
    private final String id;
    private final Instant lastModified;
    @Setter
    private boolean pinned;

    public Site(String path, String name, String host) {
        this(path, name, host, null, null, false);
    }
}
