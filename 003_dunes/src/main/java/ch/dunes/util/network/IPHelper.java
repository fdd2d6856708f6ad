package ch.dunes.util.network;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Names and addresses of the local host.
 */
public class IPHelper
{
	public static String getHostname()
	{
		try {
			return InetAddress.getLocalHost().getCanonicalHostName();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}

	/**
	 * Host names of the addresses of getExternalAddresses, without duplicates.
	 */
	public static String[] getExternalHostnames()
	{
		Set<String> names = new LinkedHashSet<String>();
		for (InetAddress address : getExternalAddresses()) {
			String name = address.getCanonicalHostName();
			// an address without a name resolves to its own text
			if (!name.equals(address.getHostAddress())) {
				names.add(name);
			}
		}
		return names.toArray(new String[names.size()]);
	}

	/**
	 * Textual addresses of getExternalAddresses, without IPv6 scope suffix.
	 */
	public static String[] getExternalIPAddresses()
	{
		Set<String> ips = new LinkedHashSet<String>();
		for (InetAddress address : getExternalAddresses()) {
			String ip = address.getHostAddress();
			int scope = ip.indexOf('%');
			ips.add(scope < 0 ? ip : ip.substring(0, scope));
		}
		return ips.toArray(new String[ips.size()]);
	}

	/**
	 * Addresses of the interfaces that are up, without loopback and link-local addresses.
	 */
	private static List<InetAddress> getExternalAddresses()
	{
		List<InetAddress> result = new ArrayList<InetAddress>();
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!nif.isUp() || nif.isLoopback()) {
					continue;
				}
				for (InetAddress address : Collections.list(nif.getInetAddresses())) {
					if (!address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
						result.add(address);
					}
				}
			}
		} catch (SocketException e) {
			// no interface information: no external address
		}
		return result;
	}
}
