package ch.dunes.login;

/**
 * Base64 text of binary values (content signatures in version histories).
 */
public final class Base64
{
	private Base64()
	{
	}


	public static String encode(byte[] data)
	{
		return org.apache.commons.codec.binary.Base64.encodeBase64String(data);
	}
}
