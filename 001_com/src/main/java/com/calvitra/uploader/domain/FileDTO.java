/*
 * Carries an uploaded file's metadata together with the MultipartFile itself, built through the
 * generated builder or the fromMultipartFile factories.
 */
package com.calvitra.uploader.domain;

import lombok.Builder;
import lombok.Data;

import org.springframework.web.multipart.MultipartFile;

@Builder
@Data
public class FileDTO {

    private String fileName;

    private String source;

    private String contentType;

    private long size;

    private MultipartFile multipartFile;

    private boolean empty;

    private String hash;

    /**
     * Copies name, content type, size and emptiness from the upload; source is never set here and
     * stays null.
     */
    public static FileDTO fromMultipartFile(MultipartFile file, String hash) {
        return FileDTO.builder()
                .fileName(file.getOriginalFilename())
                .contentType(file.getContentType())
                .size(file.getSize())
                .multipartFile(file)
                .empty(file.isEmpty())
                .hash(hash)
                .build();
    }

    public static FileDTO fromMultipartFile(MultipartFile file) {
        return fromMultipartFile(file, "");
    }
}
