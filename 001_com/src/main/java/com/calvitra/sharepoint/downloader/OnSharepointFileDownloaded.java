/*
 * Callback run on a download worker thread after each SharePoint file is saved.
 */
package com.calvitra.sharepoint.downloader;

public interface OnSharepointFileDownloaded {
	void onFileDownloadedSharepoint(SharepointFileDownloadedEvent data);
}
