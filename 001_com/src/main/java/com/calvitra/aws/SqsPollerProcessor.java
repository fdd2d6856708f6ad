/*
 * Callback contract for handling one raw message body taken from an SQS queue.
 */
package com.calvitra.aws;

public interface SqsPollerProcessor {
    
    void process(String message);
}
