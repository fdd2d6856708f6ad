package ch.dunes.model.type;

/**
 * Text shown to a user for a value or its string representation.
 */
public interface Displayable
{
	String toDisplayValue(String stringRepresentation);

	String toDisplayValue(Object obj);
}
