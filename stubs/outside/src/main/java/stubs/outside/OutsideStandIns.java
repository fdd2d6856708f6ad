/*
 * STAND-INS for the outside services the web app (001_com) signs users in and bills through; none of them is
 * rebuilt, they only answer the calls the app's own code makes:
 *   port 8095  IdentityProviderStandIn - an OAuth2 provider for the app's oauth2Login;
 *   port 8096  ChargebeeStandIn        - the Chargebee v2 API as chargebee-java 2.2.9 calls it (unpaid account);
 *   port 8097  IntercomStandIn         - the Intercom API as intercom-java 2.8.2 calls it, recording each call.
 * Start: java -jar outside-1.0-SNAPSHOT.jar
 */
package stubs.outside;

public class OutsideStandIns {

    public static void main(String[] args) throws Exception {
        new IdentityProviderStandIn(8095).start();
        new ChargebeeStandIn(8096).start();
        new IntercomStandIn(8097).start();
        System.out.println("Stand-ins up: identity provider :8095, Chargebee :8096, Intercom :8097");
    }
}
