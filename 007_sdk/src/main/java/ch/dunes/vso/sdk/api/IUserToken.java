package ch.dunes.vso.sdk.api;

import java.io.Serializable;

/**
 * The identity a call is made under.
 */
public interface IUserToken extends Serializable {
    public Object getPrincipal();
}
