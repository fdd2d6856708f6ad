/*
 * Names one document to download: its collection, its name and its source.
 */
package com.calvitra.rag.domain;

import com.calvitra.uploader.domain.FileSourceEnum;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class DocumentRagDownloadRequest
{
	private long collectionId;
	private String documentName;
	private FileSourceEnum documentSource;
}
