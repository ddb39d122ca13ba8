/*
 * Endpoint with a host address, a port and a URL form.
 */
package com.zenralio.net.wbp.translayer.address;

public interface IAddress {
	String getUrl();
	String getAddress();
	int getPort();
}
