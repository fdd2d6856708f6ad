package ch.dunes.model.sdk;

import java.io.Serializable;

/**
 * Description of an installed plug-in module.
 */
public class ModuleInfo implements Serializable
{
	private static final long serialVersionUID = 1L;
}
