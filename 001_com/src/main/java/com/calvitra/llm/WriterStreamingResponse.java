/*
 * Streamed response body for the LLM endpoints. Spring calls writeTo on an async thread with the
 * client's output stream; it wraps that stream in an LLMStreamWriter bound to the servlet response
 * (so error replies can set their status) and hands it to the process starter.
 */
package com.calvitra.llm;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

public class WriterStreamingResponse implements StreamingResponseBody {
    private static final Logger log = LoggerFactory.getLogger(WriterStreamingResponse.class);

    private final HttpServletResponse response;
    private final HttpServletRequest request;
    private final StreamingProcessStarter process;

    public WriterStreamingResponse(HttpServletResponse response, HttpServletRequest request, StreamingProcessStarter process) {
        this.response = response;
        this.request = request;
        this.process = process;
    }

    @Override
    public void writeTo(OutputStream outputStream) {
        log.debug("Starting streamed reply for {}", request.getRequestURI());
        process.start(new LLMStreamWriter(outputStream, response));
    }
}
