/*
 * Lets a node hold a title and ordered child elements, other groups included, so presentations
 * nest. The child list starts empty and is returned live.
 */
package ch.dunes.model.presentation;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled group of presentation elements.
 */
public class PresentationGroup extends PresentationElement
{
	private static final long serialVersionUID = 1L;

	public String title;
	public List<PresentationElement> elements = new ArrayList<PresentationElement>();


	public PresentationGroup(String title)
	{
		this.title = title;
	}


	public String getTitle()
	{
		return title;
	}


	public List<PresentationElement> getElements()
	{
		return elements;
	}
}
