package com.zenralio.net.wbp.translayer.address;

import java.net.InetSocketAddress;

/**
 * Host text and port of a peer; the url "host:port" keys connections and client channels, and
 * toString gives the same text so keys formatted with %s match.
 */
public class IPAddress implements IAddress {
	private String address;
	private int port;

	public IPAddress(String ip, int port) {
		this.address = ip;
		this.port = port;
	}

	/**
	 * Same host text as the TCP readers give, e.g. "127.0.0.1".
	 */
	public IPAddress(InetSocketAddress addr) {
		// An unresolved InetSocketAddress has no InetAddress, so this needs a resolved one.
		this(addr.getAddress().getHostAddress(), addr.getPort());
	}

	@Override
	public String getUrl() {
		return String.format("%s:%d", address, port);
	}

	@Override
	public String getAddress() {
		return address;
	}

	@Override
	public int getPort() {
		return port;
	}

	public String toString() {
		return getUrl();
	}
}
