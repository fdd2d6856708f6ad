/*
 * Error event holding either a parser result with formatting errors or the exception that stopped
 * streaming. The constructor used decides which getter returns a value; the other is null.
 */
package com.calvitra.llm;

public class LLMStreamingOnErrorEvent implements LLMStreamEvent {

    private ParserResult parserResult;
    private Exception exception;

    @Override
    public LLMStreamEventType getEventType() {
        return LLMStreamEventType.ON_ERROR;
    }

    public LLMStreamingOnErrorEvent(ParserResult parserResult) {
        this.parserResult = parserResult;
    }

    public LLMStreamingOnErrorEvent(Exception exception) {
        this.exception = exception;
    }

    public ParserResult getParserResult() {
        return parserResult;
    }

    public Exception getException() {
        return exception;
    }
}
