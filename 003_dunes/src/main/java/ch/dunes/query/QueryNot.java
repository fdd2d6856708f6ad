package ch.dunes.query;

import java.io.Serializable;

/**
 * Query element: the negation of another element.
 */
public class QueryNot implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final Object element;

    public QueryNot(Object element)
    {
	this.element = element;
    }

    public Object getElement()
    {
	return element;
    }
}
