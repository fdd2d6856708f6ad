/*
 * Text is parsed as UTF-8 through Properties.load and produced through Properties.store with no
 * header comment.
 */
package com.calvitra.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for converting between properties and string
 */
public class PropertiesUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(PropertiesUtil.class);

    public Properties fromString(String s) {
        Properties properties = new Properties();

        // A null string gives an empty Properties, while a read failure gives null, so callers
        // must handle both results.
        if (s == null) {
            return properties;
        }

        try (InputStream input = new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8))) {
            properties.load(new InputStreamReader(input, StandardCharsets.UTF_8));
        } catch (IOException ex) {
            LOGGER.warn("Problem loading properties from string '{}': {}", s, ex);
            return null;
        }
        return properties;
    }

    public String toString(Properties p) {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            // store also writes a timestamp comment line, so two calls on equal properties can
            // return different strings; on failure an empty string is returned.
            p.store(output, null);
            return output.toString();
        } catch (IOException ex) {
            LOGGER.warn("Problem converting properties:", ex);
            return "";
        }
    }
}
