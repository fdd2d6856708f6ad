package ch.dunes.model.workflow;

import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.Type;
import ch.dunes.util.EncryptHelper;

import java.util.Arrays;
import java.util.List;

/**
 * Handling of sensitive (SecureString) values and of token states.
 */
public final class WorkflowTokenHelper
{
	public static final String SECURE_STRING_TYPE = "SecureString";

	/** encrypted values are written as ENC(&lt;cipher text&gt;) */
	private static final String ENCRYPTED_PREFIX = "ENC(";
	private static final String ENCRYPTED_SUFFIX = ")";

	private static final List<String> FINISHED_STATES = Arrays.asList(WorkflowToken.STATE_COMPLETED, WorkflowToken.STATE_FAILED, WorkflowToken.STATE_CANCELED);


	private WorkflowTokenHelper()
	{
	}


	private static boolean isSensitive(String type)
	{
		return SECURE_STRING_TYPE.equals(Type.getElementType(type));
	}


	/**
	 * Encrypts the value when the type is SecureString (or an array of it); other values, and
	 * values already encrypted, are returned as they are.
	 */
	public static String encryptSensitiveValues(String type, String value) throws ConvertorException
	{
		if (value == null || !isSensitive(type) || isEncrypted(value))
		{
			return value;
		}
		try
		{
			return ENCRYPTED_PREFIX + EncryptHelper.encrypt(value) + ENCRYPTED_SUFFIX;
		}
		catch (IllegalStateException e)
		{
			throw new ConvertorException("Cannot encrypt value of type " + type, e);
		}
	}


	/**
	 * Decrypts a value written by encryptSensitiveValues; any other value is returned as it is.
	 */
	public static String decryptSensitiveValues(String value)
	{
		if (!isEncrypted(value))
		{
			return value;
		}
		return EncryptHelper.decrypt(value.substring(ENCRYPTED_PREFIX.length(), value.length() - ENCRYPTED_SUFFIX.length()));
	}


	private static boolean isEncrypted(String value)
	{
		return value != null && value.startsWith(ENCRYPTED_PREFIX) && value.endsWith(ENCRYPTED_SUFFIX);
	}


	/**
	 * Removes the value of a sensitive attribute.
	 */
	public static void cleanSensitiveValues(WorkflowTokenAttribute attribute) throws ConvertorException
	{
		if (isSensitive(attribute.getType()))
		{
			attribute.value = null;
		}
	}


	/**
	 * True for the end states completed, failed and canceled.
	 */
	public static boolean isStateFinished(String state)
	{
		return FINISHED_STATES.contains(state);
	}
}
