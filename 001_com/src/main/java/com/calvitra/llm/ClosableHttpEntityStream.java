/*
 * The content stream of an LLM HTTP response that also exposes the response's status line, and
 * closes the response (returning its pooled connection) when the stream is closed.
 */
package com.calvitra.llm;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;

public class ClosableHttpEntityStream extends FilterInputStream {
    private final CloseableHttpResponse response;

    public ClosableHttpEntityStream(InputStream entityStream, CloseableHttpResponse response) {
        super(entityStream);
        this.response = response;
    }

    public StatusLine getStatusLine() {
        return response.getStatusLine();
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            response.close();
        }
    }
}
