/*
 * Stores the content of a workflow token as plain text, Snappy-compressed UTF-8 bytes, or both.
 * The choice comes from a system property read once when the class loads. fromModel writes the
 * columns according to that mode. toModel reads the plain text when present and otherwise
 * decompresses, so rows written under any mode can be read. getSize reports the length of the
 * column the current mode writes.
 */
package com.vmware.o11n.service.domain;

import ch.dunes.model.workflow.WorkflowTokenContent;

import com.vmware.o11n.service.ModelAware;
import com.vmware.o11n.service.domain.support.DunesName;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.apache.commons.io.IOUtils;
import org.iq80.snappy.SnappyInputStream;
import org.iq80.snappy.SnappyOutputStream;

@Entity
@Table(name = "vmo_workflowtokencontent")
@DunesName("WorkflowTokenContent")
public class VmoWorkflowtokencontent extends AbstractVcoPersistable implements
		ModelAware<WorkflowTokenContent> {

	private static enum TokenStore {
		LEGACY, COMPRESS, BOTH
	};

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	/**
	 * Set once in the static block and shared by every instance, so changing the property after
	 * the class has loaded has no effect.
	 */
	private static TokenStore store;

	static {
		try {
			// valueOf is case-sensitive and throws for an unknown name, so any value other than
			// LEGACY, COMPRESS or BOTH falls back to COMPRESS, as does an unset property.
			store = TokenStore.valueOf(System.getProperty(
					"com.vmware.o11n.token-store", TokenStore.COMPRESS.toString()));
		} catch (Exception e) {
			store = TokenStore.COMPRESS;
		}
	}

	@Column(name = "workflowtokenid", length = 100)
	@NotNull
	private String workflowTokenId;

	@Column(name = "xmlcontent")
	private String xmlContent;

	@Column(name = "compressedXmlcontent")
	private byte[] compressedXmlContent;

	public VmoWorkflowtokencontent() {
	}

	/**
	 * @return the workflowTokenId
	 */
	public String getWorkflowTokenId() {
		return workflowTokenId;
	}

	/**
	 * @param workflowTokenId
	 *            the workflowTokenId to set
	 */
	public void setWorkflowTokenId(String workflowTokenId) {
		this.workflowTokenId = workflowTokenId;
	}

	/**
	 * @return the xmlContent
	 */
	public String getXmlContent() {
		return xmlContent;
	}

	/**
	 * @param xmlContent
	 *            the xmlContent to set
	 */
	public void setXmlContent(String xmlContent) {
		this.xmlContent = xmlContent;
	}

	@Override
	public WorkflowTokenContent toModel() {
		WorkflowTokenContent newWorkflowTokenContentData = new WorkflowTokenContent(
				this.getId());
		newWorkflowTokenContentData.setWorkflowTokenId(this
				.getWorkflowTokenId());
		// Plain text wins when it is not null. Under BOTH both columns are filled, so the plain
		// text is returned and no decompression runs.
		if (this.getXmlContent() != null) {
			newWorkflowTokenContentData
					.setEncryptedXmlAttributeStacks(this.getXmlContent());
		} else
			newWorkflowTokenContentData
					.setEncryptedXmlAttributeStacks(decompress(this
							.getCompressedXmlContent()));
		return newWorkflowTokenContentData;
	}

	@Override
	public void fromModel(WorkflowTokenContent model) {
		this.setWorkflowTokenId(model.getWorkflowTokenId());
		// COMPRESS and LEGACY each null the other column so a stale value cannot be read back.
		// BOTH fills both columns.
		if (store == TokenStore.COMPRESS) {
			this.setCompressedXmlContent(compress(model
					.getEncryptedXmlAttributeStacks()));
			this.setXmlContent(null);
		} else if (store == TokenStore.LEGACY) {
			this.setXmlContent(model.getEncryptedXmlAttributeStacks());
			this.setCompressedXmlContent(null);
		} else {
			this.setXmlContent(model.getEncryptedXmlAttributeStacks());
			this.setCompressedXmlContent(compress(model
					.getEncryptedXmlAttributeStacks()));
		}
	}

	public byte[] getCompressedXmlContent() {
		return compressedXmlContent;
	}

	public void setCompressedXmlContent(byte[] compressedXmlContent) {
		this.compressedXmlContent = compressedXmlContent;
	}

	private String decompress(byte[] compressedXmlContent) {
		// Null input and any IOException both yield an empty string, so a missing or corrupt
		// compressed value reads as empty content.
		if (compressedXmlContent == null)
			return "";		
		
		SnappyInputStream sis = null;
		try {
			sis = new SnappyInputStream(new ByteArrayInputStream(
					compressedXmlContent));
			// Decoded as UTF-8 to match the charset compress uses for encoding.
			return IOUtils.toString(sis, "UTF-8");
		} catch (IOException e) {
			return "";
		} finally {
			IOUtils.closeQuietly(sis);
		}
	}

	private byte[] compress(String xmlContent) {
		// A null input is stored as an empty array rather than null.
		if (xmlContent == null)
			return new byte[0];
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		SnappyOutputStream sout = null;
		try {
			sout = new SnappyOutputStream(baos);

			sout.write(xmlContent.getBytes(UTF_8));
			// The stream is closed before toByteArray so buffered compressed data is flushed into
			// baos. The closeQuietly in finally then only matters when write throws.
			sout.close();
			return baos.toByteArray();
		} catch (IOException e) {
			return new byte[0];
		} finally {
			IOUtils.closeQuietly(sout);
		}
	}

	/**
	 * Size follows the current mode, not which column holds data. In COMPRESS or BOTH it is the
	 * compressed byte count. In LEGACY it is the character count of the plain text, for example
	 * 500 for a 500-character string. A row written under another mode can therefore report 0.
	 */
	public long getSize() {
		if (store == TokenStore.COMPRESS || store == TokenStore.BOTH)		
			return (compressedXmlContent == null) ? 0 : compressedXmlContent.length;

		return (xmlContent == null) ? 0 : xmlContent.length();
	}
}
