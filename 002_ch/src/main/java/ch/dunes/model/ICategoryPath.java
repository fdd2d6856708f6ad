/*
 * Single getter for an object's category path as text.
 */
package ch.dunes.model;

public interface ICategoryPath
{
	String getCategoryPath();
}
