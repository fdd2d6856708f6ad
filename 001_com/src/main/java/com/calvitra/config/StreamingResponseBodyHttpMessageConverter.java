/*
 * Writes a StreamingResponseBody returned as a response body (for example inside a ResponseEntity
 * whose declared type hides it) by letting it write straight into the response stream. It never
 * reads request bodies.
 */
package com.calvitra.config;

import java.io.IOException;

import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.AbstractHttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

public class StreamingResponseBodyHttpMessageConverter extends AbstractHttpMessageConverter<StreamingResponseBody> {

    public StreamingResponseBodyHttpMessageConverter() {
        super(MediaType.ALL);
    }

    @Override
    protected boolean supports(Class<?> clazz) {
        return StreamingResponseBody.class.isAssignableFrom(clazz);
    }

    @Override
    protected boolean canRead(MediaType mediaType) {
        return false;
    }

    @Override
    protected StreamingResponseBody readInternal(Class<? extends StreamingResponseBody> clazz, HttpInputMessage inputMessage) {
        throw new HttpMessageNotReadableException("StreamingResponseBody cannot be read", inputMessage);
    }

    @Override
    protected void writeInternal(StreamingResponseBody body, HttpOutputMessage outputMessage) throws IOException {
        body.writeTo(outputMessage.getBody());
    }
}
