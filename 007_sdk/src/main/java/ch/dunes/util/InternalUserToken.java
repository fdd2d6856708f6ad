package ch.dunes.util;

import ch.dunes.vso.sdk.api.IUserToken;

/**
 * The server itself as the user of a call.
 */
public class InternalUserToken implements IUserToken
{
    private static final long serialVersionUID = 1L;

    public static final String PRINCIPAL = "__internal__";

    @Override
    public Object getPrincipal()
    {
	return PRINCIPAL;
    }
}
