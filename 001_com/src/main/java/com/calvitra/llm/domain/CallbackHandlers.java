/*
 * Callbacks a model response uses: saveChat persists the reply text, citations supplies the cited
 * chunks for chat replies.
 */
package com.calvitra.llm.domain;

import java.util.function.Consumer;
import java.util.function.Supplier;

public record CallbackHandlers(Consumer<String> saveChat, Supplier<Object> citations) {
}
