/*
 * Lets JPA keep SentenceStats as a JSON string in one column. JPA calls convertToDatabaseColumn on
 * write and convertToEntityAttribute on read, and both go through JsonParserUtil.
 */
package com.calvitra.domain.jpaconverters;

import com.calvitra.domain.scanresult.SentenceStats;
import com.calvitra.utils.JsonParserUtil;

import jakarta.persistence.AttributeConverter;

public class SentenceStatsConverter implements AttributeConverter<SentenceStats, String> {

    @Override
    public String convertToDatabaseColumn(SentenceStats sentenceStats) {
        return JsonParserUtil.writeFromObject(sentenceStats);
    }

    @Override
    public SentenceStats convertToEntityAttribute(String sentenceStatsString) {
         return JsonParserUtil.readFromString(sentenceStatsString, SentenceStats.class);
    }
}
