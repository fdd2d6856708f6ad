/*
 * Writes each response string to an output stream as UTF-8 and flushes at once, so the receiver
 * gets every chunk as it is produced.
 */
package com.calvitra.llm;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class LLMStreamWriter {
    private final OutputStream outputStream;

    public LLMStreamWriter(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public void writeAndSend(String response) throws IOException {
        outputStream.write(response.getBytes(StandardCharsets.UTF_8));
        outputStream.flush();
    }

    /**
     * Closing also closes the wrapped output stream.
     */
    public void close() throws IOException {
        outputStream.close();
    }
}
