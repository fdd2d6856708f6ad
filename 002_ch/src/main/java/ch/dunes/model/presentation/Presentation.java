/*
 * Describes how inputs are laid out: a description, the qualifiers that apply to the whole
 * presentation, and an ordered tree of elements. Both lists start empty, and the getters return
 * the live lists, so callers add to them directly.
 */
package ch.dunes.model.presentation;

import ch.dunes.model.type.TypeQualifierValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * How the inputs of a workflow or interaction are shown: groups, steps and parameters.
 */
public class Presentation implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String description;
	public List<TypeQualifierValue> typeQualifierValues = new ArrayList<TypeQualifierValue>();
	public List<PresentationElement> elements = new ArrayList<PresentationElement>();


	public String getDescription()
	{
		return description;
	}


	public List<TypeQualifierValue> getTypeQualifierValues()
	{
		return typeQualifierValues;
	}


	public List<PresentationElement> getElements()
	{
		return elements;
	}
}
