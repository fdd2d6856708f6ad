/*
 * A mutable file-listing entry. name and href stay null until set, and size and lastModified are 0
 * until set.
 */
package com.vmware.o11n.controlcenter.fs;

public class FileObject {
	private String name;
	private long size;
	private long lastModified;
	private String href;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}
}
