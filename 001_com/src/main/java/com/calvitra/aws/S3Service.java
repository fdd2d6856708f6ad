/*
 * Reads and deletes emails stored as S3 objects located by an Action's bucket and key; inactive
 * under the on-premise profile. getMimeMessage turns the raw object into a MimeMessage for
 * scanning. downloadDocument and getDocumentName parse the message and take its first attachment
 * with a non-blank name. deleteObject runs after processing and reports failure by returning false
 * rather than throwing.
 */
package com.calvitra.aws;

import com.calvitra.domain.Document;
import com.calvitra.exceptions.SQSToMimeMessageException;

import io.awspring.cloud.s3.S3Template;

import jakarta.activation.DataSource;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.util.Properties;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.mail2.jakarta.util.MimeMessageParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;

@Service
@Profile("!on-premise")
public class S3Service {

	private static final Logger LOGGER = LoggerFactory.getLogger(S3Service.class);

	@Autowired
	private S3Client s3Client;

	@Autowired
	private S3Template s3Template;

	/**
	 * Any exception is logged and turned into false, leaving the caller to decide what to do.
	 */
	public boolean deleteObject(Action action) {
		try {
			DeleteObjectRequest deleteRequest = DeleteObjectRequest.builder()
					.bucket(action.getBucketName())
					.key(action.getObjectKey())
					.build();
			s3Client.deleteObject(deleteRequest);
			return true;
		} catch (Exception ex) {
			LOGGER.error("Error deleting object from S3. {}", ex.getMessage());
			return false;
		}
	}

	/**
	 * Returns null when there is no named attachment or its type is neither DOCX nor PDF.
	 */
	public Document downloadDocument(Action action) throws IOException {
		DataSource dataSource = getDataSourceFromS3(action);
		if (dataSource != null) {
			// The extension is uppercased to match the enum, e.g. "report.docx" gives DOCX; an
			// extension with no matching constant makes valueOf throw IllegalArgumentException to
			// the caller.
			Document.DocType docType = Document.DocType.valueOf(FilenameUtils.getExtension(dataSource.getName()).toUpperCase());
			if (docType.equals(Document.DocType.DOCX) || docType.equals(Document.DocType.PDF)) {
				return Document.builder()
					.docName(dataSource.getName())
					.docType(docType)
					.docContent(IOUtils.toByteArray(dataSource.getInputStream()))
					.build();
			}
		}
		return null;
	}

	public MimeMessage getMimeMessage(Action action) throws SQSToMimeMessageException {
		try {
			GetObjectRequest getObjectRequest = GetObjectRequest.builder()
				.bucket(action.getBucketName())
				.key(action.getObjectKey())
				.build();
			try (ResponseInputStream<GetObjectResponse> objectContent = s3Client.getObject(getObjectRequest)) {
				Properties props = new Properties();
				// A session with empty properties is needed only to construct the message; nothing is
				// sent.
				Session session = Session.getDefaultInstance(props, null);
				return new MimeMessage(session, objectContent);
			}
		} catch (Exception ex) {
			LOGGER.warn("Problem converting SQS msg to Mime message");
			throw new SQSToMimeMessageException(ex);
		}
	}

	/**
	 * Downloads and parses the whole email just to read the attachment name; returns null when
	 * there is none.
	 */
	public String getDocumentName(Action action) {
		DataSource dataSource = getDataSourceFromS3(action);
		return (dataSource == null) ? null : dataSource.getName();
	}

	private DataSource getDataSourceFromS3(Action action) {
		try {
			GetObjectRequest getObjectRequest = GetObjectRequest.builder()
					.bucket(action.getBucketName())
					.key(action.getObjectKey())
					.build();

			// try-with-resources closes the S3 stream once the attachment list has been built.
			try (ResponseInputStream<GetObjectResponse> objectContent = s3Client.getObject(getObjectRequest)) {
				Properties props = new Properties();
				Session session = Session.getDefaultInstance(props, null);
				MimeMessage message = new MimeMessage(session, objectContent);

				MimeMessageParser parser = new MimeMessageParser(message);
				parser.parse();
				// Only the first attachment with a non-blank name is used; any others are ignored.
				return parser.getAttachmentList().stream()
						.filter(dataSource -> StringUtils.isNotBlank(dataSource.getName()))
						.findFirst()
						.orElse(null);
			}
		} catch (NoSuchKeyException e) {
			LOGGER.warn("Object not found in S3: {}/{}", action.getBucketName(), action.getObjectKey());
		} catch (Exception e) {
			LOGGER.error("Error retrieving object from S3: {}", e.getMessage(), e);
		}
		return null;
	}

}
