/*
 * Stores InsightsThresholds as JSON text in one column, using a new Jackson ObjectMapper on each
 * call rather than JsonParserUtil.
 */
package com.calvitra.domain.jpaconverters;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.vtinsights.domain.InsightsThresholds;

import jakarta.persistence.AttributeConverter;

import java.io.IOException;

public class ThresholdsConverter implements AttributeConverter<InsightsThresholds, String> {
    @Override
    public String convertToDatabaseColumn(InsightsThresholds list) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writeValueAsString(list);
        }
        catch (IOException e) {}
        return null;
    }

    @Override
    public InsightsThresholds convertToEntityAttribute(String joined) {
        if (joined == null) {
            return null;
        }
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.readValue(joined, InsightsThresholds.class);
        }
        catch (IOException e) {
            throw new IllegalArgumentException("Stored thresholds value could not be read", e);
        }
    }
}
