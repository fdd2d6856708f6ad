/*
 * Lets JPA keep ParagraphStats in one text column as JSON. JPA calls convertToDatabaseColumn on
 * write and convertToEntityAttribute on read, and both pass the work to JsonParserUtil.
 */
package com.calvitra.domain.jpaconverters;

import com.calvitra.domain.scanresult.ParagraphStats;
import com.calvitra.utils.JsonParserUtil;

import jakarta.persistence.AttributeConverter;

public class ParagraphStatsConverter implements AttributeConverter<ParagraphStats, String>  {

    @Override
    public String convertToDatabaseColumn(ParagraphStats paragraphStats) {
        return JsonParserUtil.writeFromObject(paragraphStats);
    }

    @Override
    public ParagraphStats convertToEntityAttribute(String paragraphStatsString) {
        return JsonParserUtil.readFromString(paragraphStatsString, ParagraphStats.class);
    }
}
