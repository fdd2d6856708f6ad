/*
 * Sends streamed reply chunks to the client. The status variant sets the HTTP status first, which
 * only takes effect while nothing has been written yet.
 */
package com.calvitra.llm;

import java.io.IOException;

public interface StreamingWriter {

    void writeAndSend(String response) throws IOException;

    void writeAndSend(String response, int statusCode) throws IOException;

    void close() throws IOException;
}
