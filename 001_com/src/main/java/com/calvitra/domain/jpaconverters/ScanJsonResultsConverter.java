/*
 * Lets JPA keep ScanJsonResults as JSON text in one column. JsonParserUtil writes the object when
 * the entity is saved and parses the string back into a ScanJsonResults when it is loaded.
 */
package com.calvitra.domain.jpaconverters;

import com.calvitra.domain.ScanJsonResults;
import com.calvitra.utils.JsonParserUtil;

import jakarta.persistence.AttributeConverter;

public class ScanJsonResultsConverter implements AttributeConverter<ScanJsonResults, String> {

    @Override
    public String convertToDatabaseColumn(ScanJsonResults scanJsonResults) {
        return JsonParserUtil.writeFromObject(scanJsonResults);
    }

    @Override
    public ScanJsonResults convertToEntityAttribute(String resultsString) {
         return JsonParserUtil.readFromString(resultsString, ScanJsonResults.class);
    }

}
