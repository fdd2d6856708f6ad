package ch.dunes.model.type;

import ch.dunes.model.IObjectFactory;

/**
 * Two-way conversion between a value and its string representation.
 */
public interface Convertor
{
	Object toObject(String stringRepresentation, IObjectFactory objectFactory, ConvertorContext context) throws ConvertorException;

	void toString(StringBuffer buffer, Object obj, ConvertorContext context) throws ConvertorException;
}
