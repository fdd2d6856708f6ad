/*
 * Completion event carrying either the parsed tag result or the full response text. Each
 * constructor sets only one of them and leaves the other null, so callers must null-check the
 * getter they use.
 */
package com.calvitra.llm;

public class LLMStreamingOnCompleteEvent implements LLMStreamEvent {
    private ParserResult parserResult;
    private String fullResponse;

    @Override
    public LLMStreamEventType getEventType() {
        return LLMStreamEventType.ON_COMPLETE;
    }

    public LLMStreamingOnCompleteEvent(ParserResult parserResult) {
        this.parserResult = parserResult;
    }

    public LLMStreamingOnCompleteEvent(String fullResponse) {
        this.fullResponse = fullResponse;
    }

    public ParserResult getParserResult() {
        return parserResult;
    }

    public String getFullResponse() {
        return fullResponse;
    }


}
