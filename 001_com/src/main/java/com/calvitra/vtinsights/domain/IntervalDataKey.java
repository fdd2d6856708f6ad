/*
 * Composite key of IntervalData: the interval id together with the team name.
 */
package com.calvitra.vtinsights.domain;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class IntervalDataKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String teamName;
}
