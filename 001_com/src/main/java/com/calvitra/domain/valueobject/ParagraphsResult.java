/*
 * Immutable record pairing a scan with one page of its paragraphs and a boxed Long revision size.
 */
package com.calvitra.domain.valueobject;

import com.calvitra.domain.Paragraph;
import com.calvitra.domain.Scan;

import org.springframework.data.domain.Page;

public record ParagraphsResult (
		Scan scan,
		Page<Paragraph> paragraphs,
		Long revisionSize
) {

}
