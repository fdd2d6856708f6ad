/*
 * Payload of the document indexing notifications: the document id, its hash and name, and the
 * error message when indexing failed.
 */
package com.calvitra.rag.service;

public record IndexFile(Long id, String hash, String fileName, String errorMessage) {
}
