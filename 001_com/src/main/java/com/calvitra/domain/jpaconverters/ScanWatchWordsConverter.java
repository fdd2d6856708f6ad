/*
 * Lets JPA keep ScanWatchWordsResults as JSON text in one column. On write the results object is
 * turned into JSON by JsonParserUtil; on read the stored string is parsed back into
 * ScanWatchWordsResults the same way.
 */
package com.calvitra.domain.jpaconverters;

import com.calvitra.domain.scanresult.ScanWatchWordsResults;
import com.calvitra.utils.JsonParserUtil;

import jakarta.persistence.AttributeConverter;

public class ScanWatchWordsConverter implements AttributeConverter<ScanWatchWordsResults, String> {

    @Override
    public String convertToDatabaseColumn(ScanWatchWordsResults scanWatchWordsResults) {
        return JsonParserUtil.writeFromObject(scanWatchWordsResults);
    }

    @Override
    public ScanWatchWordsResults convertToEntityAttribute(String watchwordResultsString) {
        return JsonParserUtil.readFromString(watchwordResultsString, ScanWatchWordsResults.class);
    }
}
