/*
 * Describes one file to upload: name, byte size, chunk count, hash, source, and local or remote
 * location; equality compares every field.
 */
package com.calvitra.uploader.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
@AllArgsConstructor
public class FileUploadDTO {

  private String fileName;
  private long fileSize;
  private int totalChunks;
  private String hash;
  private FileSourceEnum fileSourceEnum;
  private String path;
  private String sharepointPath;
  private String sharepointHost;
}
