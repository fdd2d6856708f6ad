/*
 * Streaming parser fed the model's text chunk by chunk. Finished pieces go to the callback as they
 * are recognised, and getResult sums up the whole reply once the stream has ended.
 */
package com.calvitra.llm;

import java.util.function.Consumer;

public interface TagParser {

    void parse(String input);

    ParserState getState();

    ParserResult getResult();

    void setTagParsedCallback(Consumer<ParsedSegment> callback);
}
