/*
 * Thymeleaf calls getProcessors with the prefix under which the dialect is registered, vt unless
 * it is overridden at registration. The highlighter is built with that prefix so its attributes
 * match the ones used in templates.
 */
package com.calvitra.utils;

import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Component;
import org.thymeleaf.dialect.AbstractProcessorDialect;
import org.thymeleaf.processor.IProcessor;

/**
 * The Dialect class for copy readability thymeleaf processor.
 * This is a custom thymeleaf dialect class to be used with the copy readability processor defined in {@link HtmlParagraphHighlighter}.
 */
@Component
public class ReadabilityDialect extends AbstractProcessorDialect{
    /**
     * Constructor for this dialect. A "vt" prefix will be used, and the
     * processors defined in this specific dialect will have precedence 1000.
     */
    public ReadabilityDialect() {
        /*
         * ---------------------------------------------------------
         * Dialect names and prefix
         * ---------------------------------------------------------
         */
        super("CalviTra Dialect", "vt", 1000);
    }

    /**
     * Returns the processors of this dialect: a single {@link HtmlParagraphHighlighter}
     * bound to the given prefix.
     */
    @Override
    public Set<IProcessor> getProcessors(final String dialectPrefix) {
        // A new set and a new processor are built on each call, so separate calls share no
        // processor instance.
        final Set<IProcessor> processors = new HashSet<IProcessor>();
        processors.add(new HtmlParagraphHighlighter(dialectPrefix));
        return processors;
    }

}
