package ch.dunes.model.dunes;

/**
 * Event raised when a watched value leaves the [min, max] range (either bound may be unset).
 */
public class PolicyGaugeEventDescriptor extends PolicyEventDescriptor
{
	private static final long serialVersionUID = 1L;

	public Double minValue;
	public Double maxValue;


	public PolicyGaugeEventDescriptor(String name)
	{
		super(name);
	}


	public Double getMinValue()
	{
		return minValue;
	}


	public Double getMaxValue()
	{
		return maxValue;
	}
}
