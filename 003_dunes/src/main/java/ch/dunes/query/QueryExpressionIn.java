/*
 * Holds a field name and the list of values that field may take, both fixed at construction. The
 * list is kept as passed, without a copy.
 */
package ch.dunes.query;

import java.io.Serializable;
import java.util.List;

/**
 * Query element: the field's value is one of the values.
 */
public class QueryExpressionIn<T> implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String field;
    private final List<T> values;

    public QueryExpressionIn(String field, List<T> values)
    {
	this.field = field;
	this.values = values;
    }

    public String getField()
    {
	return field;
    }

    public List<T> getValues()
    {
	return values;
    }
}
