package ch.dunes.util;

import java.io.InputStream;
import java.net.URL;
import java.util.jar.Manifest;

/**
 * Reads the server version and the expected database version from the manifest of the jar that
 * holds this class. Outside a jar both are null.
 */
public class VersionReader
{
    private static Manifest manifest;

    public static String getVersion()
    {
	String version = VersionReader.class.getPackage().getImplementationVersion();
	return version != null ? version : attribute("Implementation-Version");
    }

    public static String getDbVersion()
    {
	return attribute("db-version");
    }

    public static String getVCOLogo()
    {
	String version = getVersion();
	return "\n********************************\n  Server " + (version != null ? version : "(development)")
		+ "\n********************************";
    }

    private static synchronized String attribute(String name)
    {
	if (manifest == null) {
	    manifest = new Manifest();
	    try {
		URL source = VersionReader.class.getProtectionDomain().getCodeSource().getLocation();
		if (source.getPath().endsWith(".jar")) {
		    InputStream in = new URL("jar:" + source + "!/META-INF/MANIFEST.MF").openStream();
		    try {
			manifest.read(in);
		    } finally {
			in.close();
		    }
		}
	    } catch (Exception e) {
		// no readable manifest: every attribute is null
	    }
	}
	return manifest.getMainAttributes().getValue(name);
    }
}
