package ch.dunes.model.sdk;

import java.io.Serializable;

/**
 * A relation between plug-in types.
 */
public class SDKTypeRelation implements Serializable
{
	private static final long serialVersionUID = 1L;
}
