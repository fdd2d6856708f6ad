/*
 * Converts between JSON and Java objects with Jackson, building a new ObjectMapper on every call.
 * Parse and write failures are logged and swallowed, so callers get null instead of an exception.
 * The static methods share only the logger, and no instance state is used.
 */
package com.calvitra.vtinsights.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class InsightsJsonParserUtil {

	private final static Logger LOGGER = LoggerFactory.getLogger(InsightsJsonParserUtil.class);
	
	public static <T> Object readFromFile(File file, Class<T> clazz) {
        Object value = null;
        ObjectMapper mapper = new ObjectMapper();
        try {
            // Any failure, including a missing or unreadable file, is logged at info level and
            // leaves value null.
            value = mapper.readValue(file, clazz);
        } catch (Exception e) {
        	LOGGER.info("Problem parsing file as JSON object", e);
        }
        return value;
	}
	
	public static <T> Object readFromString(String string, Class<T> clazz){
		if (string == null){
			return null;
		} else {
			Object value = null;
			ObjectMapper mapper = new ObjectMapper();
			try {
				// On a parse failure the input string is logged first, then the exception, and
				// null is returned.
				value = mapper.readValue(string, clazz);
			} catch (Exception e) {
				LoggerFactory.getLogger(InsightsJsonParserUtil.class).info("Problem parsing string as JSON object: {}", string);
				LoggerFactory.getLogger(InsightsJsonParserUtil.class).error(e.getMessage(), e);
			}
			return value;
		}

	}
	
	public static String writeFromObject(Object obj){
		if (obj == null){
			return null;
		} else {
			ObjectMapper mapper = new ObjectMapper();
			try {
				// Returns null for null input or when serialization throws.
				return mapper.writeValueAsString(obj);
			} catch (JsonProcessingException e) {
				LoggerFactory.getLogger(InsightsJsonParserUtil.class).error(e.getMessage(), e);
				return null;
			}
		}
	}
}
