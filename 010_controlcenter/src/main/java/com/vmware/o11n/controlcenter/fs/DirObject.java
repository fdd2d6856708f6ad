/*
 * A directory entry whose name is fixed at construction. Its href is null until set.
 */
package com.vmware.o11n.controlcenter.fs;

public class DirObject {
	private String name;
	private String href;

	public DirObject(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}
}
