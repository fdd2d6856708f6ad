/*
 * States a streaming tag parser moves through while scanning text for tagged option content.
 */
package com.calvitra.llm;

/**
 * Enum to track the current parsing state
 */
public enum ParserState {
    SEARCHING,    // Looking for opening tag
    IN_TAG,       // Inside a tag, looking for closing bracket
    IN_CONTENT    // Inside content, looking for closing tag
}
