/*
 * Rounds an incoming JSON number to at most one decimal place by formatting it with DecimalFormat
 * and parsing the text back into a Float.
 */
package com.calvitra.deserializers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class FlexibleFloatDeserializer extends JsonDeserializer<Float> {

    @Override
    public Float deserialize(JsonParser p, DeserializationContext deserializationContext)
            throws IOException {

        DecimalFormat df = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.ROOT));
        // With the default half-even rounding, 3.46 formats as "3.5" and parses to 3.5f, and 2.0
        // formats as "2".
        df.setMaximumFractionDigits(1);
        return Float.parseFloat(df.format(p.getFloatValue()));
    }
}
