/*
 * Where a file comes from; FileUpload stores these names as text.
 */
package com.calvitra.uploader.domain;

public enum FileSourceEnum {
    LOCAL, SHAREPOINT;
}
