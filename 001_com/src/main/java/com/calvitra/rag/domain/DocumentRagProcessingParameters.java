/*
 * A builder-made bundle of what one document-processing run needs: the file's name, source and
 * size, its copy on disk, its stored row, its target collection and the acting user.
 */
package com.calvitra.rag.domain;

import com.calvitra.uploader.domain.FileSourceEnum;

import java.io.File;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class DocumentRagProcessingParameters
{
	private String fileName;
	private FileSourceEnum fileSource;
	private long fileSize;
	private DocumentRag documentStored;
	private DocumentRagCollection collection;
	private Long userId;
	private String userEmail;
	private boolean isReindexing; //IS THIS INSTANCE BEING CALLED FROM REINDEXING
	private File documentFileOnDisk; //DOCUMENT STORED ON DISK
}
