package ch.dunes.model.dunes;

import ch.dunes.model.IObjectFactory;

public interface IVersionable
{
	String getVersion();

	void setVersion(String value);

	VersionHistory getVersionHistory();

	void setVersionHistory(VersionHistory value);

	void loadVersionHistory(IObjectFactory factory);

	/** the text kept in the version history for the current version */
	String getVersionContent();
}
