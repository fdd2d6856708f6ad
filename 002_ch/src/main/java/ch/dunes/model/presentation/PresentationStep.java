package ch.dunes.model.presentation;

/**
 * A group shown as a step of its own (a page of a wizard).
 */
public class PresentationStep extends PresentationGroup
{
	private static final long serialVersionUID = 1L;


	public PresentationStep(String title)
	{
		super(title);
	}
}
