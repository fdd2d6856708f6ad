/*
 * Username-password token that also carries a tenant, read through getTenant.
 */
package ch.dunes.vso.sdk.api;

public interface TenantAwareUsernamePasswordToken extends IUsernamePasswordToken {
    public String getTenant();
}
