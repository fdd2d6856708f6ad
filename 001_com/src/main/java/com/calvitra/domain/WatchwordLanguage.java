/*
 * One language choice of the watch words editor: the text shown and the language code stored.
 */
package com.calvitra.domain;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class WatchwordLanguage {
    private String text;
    private String value;
}
