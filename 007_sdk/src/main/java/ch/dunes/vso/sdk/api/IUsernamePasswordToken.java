package ch.dunes.vso.sdk.api;

/**
 * A user token carrying a user name and its password.
 */
public interface IUsernamePasswordToken extends IUserToken {
    public String getUserName();

    public char[] getPassword();
}
