/*
 * Lets JPA keep ScanWhitelistResults as JSON text in one column. On write JsonParserUtil turns the
 * results into JSON; on read it parses the stored string back into ScanWhitelistResults, so both
 * directions share one JSON format.
 */
package com.calvitra.domain.jpaconverters;

import com.calvitra.domain.scanresult.ScanWhitelistResults;
import com.calvitra.utils.JsonParserUtil;

import jakarta.persistence.AttributeConverter;

public class ScanWhitelistResultsConverter implements AttributeConverter<ScanWhitelistResults, String>{

    @Override
    public String convertToDatabaseColumn(ScanWhitelistResults scanWhitelistResults) {
        return JsonParserUtil.writeFromObject(scanWhitelistResults);
    }

    @Override
    public ScanWhitelistResults convertToEntityAttribute(String whitelistResultsString) {
        return JsonParserUtil.readFromString(whitelistResultsString, ScanWhitelistResults.class);
    }
}
