/*
 * Immutable record holding a list of scans plus lookup maps from scan id to scan name and to scan
 * date.
 */
package com.calvitra.domain.valueobject;

import com.calvitra.domain.Scan;

import java.util.Date;
import java.util.List;
import java.util.Map;

public record ScansToRevisionResult (
		List<Scan> scans,
		Map<Long, String> scanIdsToScanName,
		Map<Long, Date> scanIdsToScanDate
) {

}
