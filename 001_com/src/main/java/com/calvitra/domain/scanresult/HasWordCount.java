/*
 * Lets callers get and set an annotation's word count through one type.
 */
package com.calvitra.domain.scanresult;

public interface HasWordCount {
    public int getWordCount();
    public void setWordCount(int count);
}
