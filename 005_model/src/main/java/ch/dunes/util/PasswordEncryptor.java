package ch.dunes.util;

/**
 * Encrypts credentials kept in the database with the same cipher and key as the configuration
 * secrets.
 */
public class PasswordEncryptor
{
    public static String encrypt(String value)
    {
	return EncryptHelper.encrypt(value);
    }
}
