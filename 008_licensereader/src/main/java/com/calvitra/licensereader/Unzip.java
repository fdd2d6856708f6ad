/*
 * Extracts every entry of a zip into a folder, keeping each entry's relative path.
 */
package com.calvitra.licensereader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks the license zip into a folder
 */
public class Unzip {

  public void unzip(final File zipFile, final String destinationFolder) throws IOException {
    try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
      ZipEntry entry;
      while ((entry = zis.getNextEntry()) != null) {
        File target = new File(destinationFolder, entry.getName());
        if (entry.isDirectory()) {
          target.mkdirs();
        } else {
          // Parent folders are created here because a file entry can come before any directory
          // entry for its folder.
          target.getParentFile().mkdirs();
          // Copies only the current entry's bytes. REPLACE_EXISTING overwrites a file from an
          // earlier run.
          Files.copy(zis, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        zis.closeEntry();
      }
    }
  }
}
