/*
 * The mutable result of one directory listing: subdirectories by name, and files with name, size
 * and modification time. The controller sets the links afterward. Both lists start empty, so an
 * empty directory still gives two empty collections.
 */
package com.vmware.o11n.controlcenter.fs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Listing {
	private String href;
	private List<DirObject> dirs;
	private List<FileObject> files;

	public Listing() {
		this.dirs = new ArrayList<DirObject>();
		this.files = new ArrayList<FileObject>();
	}

	public List<DirObject> getDirs() {
		return dirs;
	}

	public void setDirs(List<DirObject> dirs) {
		this.dirs = dirs;
	}

	public List<FileObject> getFiles() {
		return files;
	}

	public void setFiles(List<FileObject> files) {
		this.files = files;
	}

	public void addDir(File file) {
		dirs.add(new DirObject(file.getName()));
	}

	public void addFile(File file) {
		files.add(toFileObject(file));
	}

	/**
	 * Unlike the browser's version, there is no existence check, because the entries come straight
	 * from listFiles.
	 */
	private FileObject toFileObject(File file) {
		FileObject res = new FileObject();
		res.setLastModified(file.lastModified());
		res.setName(file.getName());
		res.setSize(file.length());
		return res;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}
}
