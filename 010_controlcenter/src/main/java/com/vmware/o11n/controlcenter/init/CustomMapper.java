/*
 * A Jackson mapper that tolerates loose data. It writes property-less beans and empty arrays
 * instead of failing or omitting them, drops null map values, and on reading ignores unknown
 * properties and nulls for primitives.
 */
package com.vmware.o11n.controlcenter.init;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

public class CustomMapper extends ObjectMapper {
	private static final long serialVersionUID = 1L;

	public CustomMapper() {
		configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
		configure(SerializationFeature.WRITE_EMPTY_JSON_ARRAYS, true);
		configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
		configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		configure(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, false);
	}
}
