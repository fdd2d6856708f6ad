/*
 * The work a WriterStreamingResponse runs once the client's output stream is open; it writes the
 * reply through the writer it is given.
 */
package com.calvitra.llm;

@FunctionalInterface
public interface StreamingProcessStarter {

    void start(StreamingWriter writer);
}
