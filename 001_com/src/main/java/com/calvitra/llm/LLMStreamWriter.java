/*
 * Writes each response string to an output stream as UTF-8 and flushes at once, so the receiver
 * gets every chunk as it is produced. When built with the servlet response, a status can be set
 * before the first write.
 */
package com.calvitra.llm;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class LLMStreamWriter implements StreamingWriter {
    private final OutputStream outputStream;
    private final HttpServletResponse httpResponse;

    public LLMStreamWriter(OutputStream outputStream) {
        this(outputStream, null);
    }

    public LLMStreamWriter(OutputStream outputStream, HttpServletResponse httpResponse) {
        this.outputStream = outputStream;
        this.httpResponse = httpResponse;
    }

    /**
     * The status only reaches the client if nothing was flushed before; once the response is
     * committed the text is still written, under the status already sent.
     */
    @Override
    public void writeAndSend(String response, int statusCode) throws IOException {
        if (httpResponse != null && !httpResponse.isCommitted()) {
            httpResponse.setStatus(statusCode);
        }
        writeAndSend(response);
    }

    @Override
    public void writeAndSend(String response) throws IOException {
        outputStream.write(response.getBytes(StandardCharsets.UTF_8));
        outputStream.flush();
    }

    /**
     * Closing also closes the wrapped output stream.
     */
    @Override
    public void close() throws IOException {
        outputStream.close();
    }
}
