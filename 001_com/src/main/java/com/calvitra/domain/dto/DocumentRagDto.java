/*
 * Mutable data carrier for one document record; Lombok generates its getters, setters, builder,
 * all-fields constructor and empty constructor. It holds identity, location, owner, processing
 * status with error text, and creation and last-use timestamps.
 */
package com.calvitra.domain.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.time.LocalDateTime;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class DocumentRagDto {
    private Long id;
    private String name;
    private String hash;
    private String path;
    private String sharepointSiteHost;
    private String sharepointSitePath;
    private String email;
    private String status;
    private String errorDescription;
    private String fileSource;
    private LocalDateTime creationDate;
    private LocalDateTime lastUsed;
}
