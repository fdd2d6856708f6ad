/*
 * Carrier handed to listeners after a download: the collection id, the written file, the source
 * DocumentRag and the user who started the download. Fields are set only in the constructor and
 * have no setters.
 */
package com.calvitra.sharepoint.downloader;

import com.calvitra.domain.User;
import com.calvitra.rag.domain.DocumentRag;

import java.io.File;

public class SharepointFileDownloadedEvent {

	private Long documentCollectionId;
	private File file;
	private DocumentRag document;
	private User user;

	public SharepointFileDownloadedEvent(final Long documentCollectionId, final File file, final DocumentRag document, final User user) {
		this.documentCollectionId = documentCollectionId;
		this.file = file;
		this.document = document;
		this.user = user;
	}

	public Long getDocumentCollectionId() {
		return documentCollectionId;
	}

	public File getFile() {
		return file;
	}

	public DocumentRag getDocument() {
		return document;
	}

	public User getUser() {
		return user;
	}

}
