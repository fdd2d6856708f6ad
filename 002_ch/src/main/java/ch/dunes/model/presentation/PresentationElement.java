/*
 * Gives every presentation node a description and a list of type qualifiers. The list starts
 * empty, and its getter returns the live list, so changes go straight into the element.
 */
package ch.dunes.model.presentation;

import ch.dunes.model.type.TypeQualifierValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of an input presentation, with its description and qualifiers.
 */
public abstract class PresentationElement implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String description;
	public List<TypeQualifierValue> typeQualifierValues = new ArrayList<TypeQualifierValue>();


	public String getDescription()
	{
		return description;
	}


	public List<TypeQualifierValue> getTypeQualifierValues()
	{
		return typeQualifierValues;
	}
}
