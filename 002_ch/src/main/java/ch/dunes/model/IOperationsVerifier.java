/*
 * Gets and sets an object's allowed operations as one string.
 */
package ch.dunes.model;

public interface IOperationsVerifier
{
	String getAllowedOperations();

	void setAllowedOperations(String value);
}
