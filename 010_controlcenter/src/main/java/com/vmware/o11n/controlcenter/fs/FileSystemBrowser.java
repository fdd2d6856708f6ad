/*
 * Maps named roots to directories and resolves client paths against them, rejecting any path whose
 * canonical form leaves its root. Both dir() and file() go through path(), so the containment
 * check covers listings and metadata lookups alike. Roots live in a concurrent map filled by
 * addRoot, so lookups fail with IllegalArgumentException until a root has been registered under
 * that name.
 */
package com.vmware.o11n.controlcenter.fs;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileSystemBrowser {
	private Map<String, File> roots;

	public FileSystemBrowser() {
		this.roots = new ConcurrentHashMap<String, File>();
	}

	public Collection<String> listRoots() {
		return roots.keySet();
	}

	public Listing dir(String root, String path) throws IOException {
		File base = path(root, path);

		if (!base.isDirectory()) {
			// Callers get null rather than an exception for a regular file or a missing path, so
			// they must check existence and type themselves.
			return null;
		}

		Listing res = new Listing();
		File[] contents = base.listFiles();
		// listFiles returns null when the directory cannot be read, which is turned into an
		// exception here.
		if (contents == null) {
			throw new IOException("cannot list directory: " + path);
		}
		for (File file : contents) {
			if (file.isDirectory()) {
				res.addDir(file);
			} else if (file.isFile()) {
				res.addFile(file);
			}
		}

		return res;
	}

	public File path(String root, String path) {
		File base = roots.get(root);
		if (base == null) {
			throw new IllegalArgumentException("unknown root: " + root);
		}
		// The absolute form only anchors the path; "..", like "logs" plus "../../etc", is resolved
		// later by isWithin through canonical paths.
		File file = new File(base, path).getAbsoluteFile();
		if (!isWithin(base, file)) {
			throw new IllegalArgumentException("path is outside of root: " + path);
		}
		return file;
	}

	/**
	 * Canonical paths resolve ".." and symlinks before comparing. The appended separator stops
	 * "/var/log" from accepting "/var/logs2". Any I/O failure counts as outside.
	 */
	private static boolean isWithin(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			if (filePath.equals(basePath)) {
				return true;
			}
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	public void addRoot(String name, File directory) {
		if (!directory.isDirectory()) {
			throw new IllegalArgumentException("a root must be directory");
		}

		roots.put(name, directory);
	}

	private FileObject toFileObject(File file) {
		// A missing path yields null, which the controller serializes as an empty body.
		if (!file.exists()) {
			return null;
		}

		FileObject res = new FileObject();
		res.setLastModified(file.lastModified());
		res.setName(file.getName());
		res.setSize(file.length());
		return res;
	}

	public FileObject file(String root, String path) {
		return toFileObject(path(root, path));
	}
}
