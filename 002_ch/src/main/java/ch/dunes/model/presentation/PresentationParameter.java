package ch.dunes.model.presentation;

/**
 * Shows one input parameter, named by the parameter's name.
 */
public class PresentationParameter extends PresentationElement
{
	private static final long serialVersionUID = 1L;

	public String parameterName;


	public PresentationParameter(String parameterName)
	{
		this.parameterName = parameterName;
	}


	public String getParameterName()
	{
		return parameterName;
	}
}
