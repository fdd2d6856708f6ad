/*
 * Named parameter; Attribute implements it by returning its name field.
 */
package ch.dunes.model;

public interface IParameter
{
	String getName();
}
