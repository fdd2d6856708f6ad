/*
 * Extends the stored record view with display strings for the scan type and watchwords.
 */
package com.calvitra.domain;

import com.calvitra.vtinsights.domain.InsightsRecordView;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class InsightsRecordFront extends InsightsRecordView {

    private String scanTypeText;
    private String frontWatchwords;
    private String fullWatchwords;
}
