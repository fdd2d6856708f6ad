/*
 * Exposes an object's packageable id as a single string.
 */
package ch.dunes.model;

public interface IPackageable
{
	String getPackageableId();
}
