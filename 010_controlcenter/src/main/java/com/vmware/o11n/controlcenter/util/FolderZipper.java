/*
 * Gathers directory sources, each under a zip entry prefix, then streams them into one zip archive
 * at best compression. addPath and addPathRecursively only register a source. Nothing is read
 * until zipToStream walks the sources in the order they were registered. Registering the same
 * prefix again replaces the earlier source.
 */
package com.vmware.o11n.controlcenter.util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

public class FolderZipper {

	private static class Config {
		private File root;
		private FileFilter filter;
		private boolean recursive;

		public Config(File root, FileFilter filter, boolean rec) {
			this.root = root;
			this.filter = filter;
			this.recursive = rec;
		}

		public File[] listFiles() {
			return root.listFiles(filter);
		}
	}

	private final Map<String, Config> mapping = new LinkedHashMap<String, Config>();

	/**
	 * Matches by plain substring of the file name, so ".log" accepts server.log.1; with no
	 * patterns it accepts nothing.
	 */
	public static FileFilter patternContains(final String... patterns) {
		return new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				for (String p : patterns) {
					if (pathname.getName().contains(p)) {
						return true;
					}
				}
				
				return false;
			}
		};
	}

	public void addPath(String prefix, File root, FileFilter filter) {
		mapping.put(prefix, new Config(root, filter, false));
	}

	public void addPathRecursively(String prefix, File root, FileFilter filter) {
		mapping.put(prefix, new Config(root, filter, true));
	}

	public void zipToStream(OutputStream outputStream) throws IOException {

		ZipOutputStream zout = new ZipOutputStream(outputStream);
		zout.setMethod(ZipOutputStream.DEFLATED);
		zout.setLevel(Deflater.BEST_COMPRESSION);

		for (Map.Entry<String, Config> e : mapping.entrySet()) {
			Config config = e.getValue();
			String prefix = e.getKey();
			
			// Recursive sources apply the filter to files only and descend into every
			// subdirectory, so the filter must be non-null here. Flat sources pass the filter to
			// listFiles and skip subdirectories.
			if (config.recursive) {
				recurse(prefix, config.root, config.filter, zout);
			} else {
				File[] listFiles = e.getValue().listFiles();
				if (listFiles != null) {
					for (File file : listFiles) {
						if (file.isFile()) {
							addFile(prefix, file, zout);
						}
					}
				}
			}
		}

		// Closing finishes the archive and also closes the caller's stream.
		zout.close();
	}

	private void recurse(String prefix, File dir, FileFilter filter, ZipOutputStream zout) throws IOException {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File file : children) {
			if (file.isFile() && filter.accept(file)) {
				addFile(prefix, file, zout);
			} else if (file.isDirectory()) {
				// Subdirectory names extend the prefix, so prefix logs and file a/b.log become the
				// entry logs/a/b.log.
				recurse(prefix + "/" + file.getName(), file, filter, zout);
			}
		}
	}

	private void addFile(String prefix, File file, ZipOutputStream zout) throws IOException {
		// Two files that resolve to the same entry name make putNextEntry throw.
		ZipEntry entry = new ZipEntry(prefix + "/" + file.getName());
		zout.putNextEntry(entry);
		FileUtils.copyFile(file, zout);
		zout.closeEntry();
	}
}
