/*
 * Carries a start and end date, a period type and an interval count, built with Lombok's builder
 * or constructors, with no logic of its own.
 */
package com.calvitra.vtinsights.domain;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class IntervalRange
{
    private Date start;
    private Date end;
    private String periodType;
    private int numberOfIntervals;
}
