/*
 * Mutable, serializable bean for one watch-word match in a scan result, with Lombok generating
 * accessors, value-based equals and hashCode, a builder and both constructors. When reading JSON,
 * Jackson skips unknown fields instead of failing.
 */
package com.calvitra.domain.scanresult;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import jakarta.annotation.Nullable;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
@JsonIgnoreProperties(ignoreUnknown = true)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WatchWordEntry implements Serializable {

    /**
     * Left out of JSON output while null. The boxed Long allows the order to be absent.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Long order;
    private String group;
    private String groupDescription;
    @Nullable
    private String pattern;
    /**
     * Incoming JSON may name this list either changeTo or suggestions.
     */
    @JsonAlias({"suggestions"})
    private List<String> changeTo;
    private String description;
    private int occurrences;
    private boolean caseSensitive;
    private String language;
}
