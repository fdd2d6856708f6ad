/*
 * Thin wrappers around a new Jackson ObjectMapper that read JSON from a file or string into a
 * given class and write an object as JSON. Every failure is logged and returned as null, so
 * callers cannot tell missing input from a parse error. Read results are typed as the given class.
 */
package com.calvitra.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class JsonParserUtil {
    private JsonParserUtil() {
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(JsonParserUtil.class);

    /**
     * Errors, including a missing or unreadable file, are logged and give null.
     */
    public static <T> T readFromFile(File file, Class<T> clazz) {
        T value = null;
        ObjectMapper mapper = new ObjectMapper();
        try {
            value = mapper.readValue(file, clazz);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return value;
    }

    /**
     * Null input returns null without logging. A parse failure logs the offending string at info
     * and the exception at error.
     */
    public static <T> T readFromString(String string, Class<T> clazz) {
        if (string == null) {
            return null;
        }

        T value = null;
        ObjectMapper mapper = new ObjectMapper();
        try {
            value = mapper.readValue(string, clazz);
        } catch (Exception e) {
            LoggerFactory.getLogger(JsonParserUtil.class).info("Problem parsing string as JSON object: {}", string);
            LOGGER.error(e.getMessage(), e);
        }
        return value;
    }

    public static String writeFromObject(Object obj) {
        // A null object yields null without attempting serialization.
        if (obj == null) {
            return null;
        }
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            LOGGER.error(e.getMessage(), e);
            return null;
        }
    }
}
