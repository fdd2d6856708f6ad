/*
 * Jackson deserializer that reads a paragraph's JSON as ParagraphStats and wraps it in a new
 * Paragraph. The stats' index and counter are also copied onto the Paragraph itself. Other
 * Paragraph fields, such as word count and owning scan, stay unset.
 */
package com.calvitra.service.vtapi;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.calvitra.domain.Paragraph;
import com.calvitra.domain.scanresult.ParagraphStats;

import java.io.IOException;

public class ParagraphDeserializer extends JsonDeserializer<Paragraph> {

    @Override
    public Paragraph deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {

        ParagraphStats ps = p.readValueAs(ParagraphStats.class);
        Paragraph theParagraph = new Paragraph();
        theParagraph.setParagraphStats(ps);
        theParagraph.setParagraphIndex(ps.getParagraphIndex());
        theParagraph.setParagraphCounter(ps.getParagraphCounter());
        return theParagraph;
    }
}
