// Stand-in for the in-VM JMS notification client: only created and handed to the factory client here.
package ch.dunes.model.client;

public class InVMJmsClient {
}
