/*
 * Holds raw signature bytes; the getter returns the stored array itself.
 */
package ch.dunes.model.dunes;

import java.io.Serializable;

/**
 * Signature of an object's content.
 */
public class ContentSignature implements Serializable
{
	private static final long serialVersionUID = 1L;

	public byte[] signature;

	public ContentSignature(byte[] signature)
	{
		this.signature = signature;
	}

	public byte[] getSignature()
	{
		return signature;
	}
}
