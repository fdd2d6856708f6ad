/*
 * Lets JPA keep an OperationData attribute in one text column: on write JPA calls
 * convertToDatabaseColumn, which turns it into JSON through JsonParserUtil, and on read
 * convertToEntityAttribute parses that text back.
 */
package com.calvitra.domain.jpaconverters;

import com.calvitra.domain.OperationData;
import com.calvitra.utils.JsonParserUtil;

import jakarta.persistence.AttributeConverter;

public class OperationDataConverter implements AttributeConverter<OperationData, String>  {

    @Override
    public String convertToDatabaseColumn(OperationData operationData) {
        return JsonParserUtil.writeFromObject(operationData);
    }

    @Override
    public OperationData convertToEntityAttribute(String operationDataString) {
        return JsonParserUtil.readFromString(operationDataString, OperationData.class);
    }
}
