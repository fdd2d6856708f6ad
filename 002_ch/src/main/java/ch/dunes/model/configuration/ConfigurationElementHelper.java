package ch.dunes.model.configuration;

public final class ConfigurationElementHelper
{
	private ConfigurationElementHelper()
	{
	}


	/**
	 * Names of the element's folders from the root down, joined by "/" (e.g. "Library/Mail");
	 * empty when the element has no folder.
	 */
	public static String getCategroyPath(ConfigurationElement element)
	{
		StringBuilder path = new StringBuilder();
		for (ConfigurationElementCategory category = element.getConfigurationElementCategory(); category != null; category = category.parentCategory)
		{
			path.insert(0, path.length() == 0 ? category.getName() : category.getName() + "/");
		}
		return path.toString();
	}
}
