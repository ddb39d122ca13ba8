/*
 * Request message that adds a timeout, which toPacket stores as the packet's cache time.
 */
package com.zenralio.net.wbp.packet;

import com.zenralio.net.wbp.datalayer.packet.WBPHeader;
import com.zenralio.net.wbp.datalayer.packet.WBPPacket;
import com.zenralio.net.wbp.translayer.address.IAddress;

/**
 * Type is WBPHeader.REQUEST, 1; it does not come from WBPType's ordinal, which is 0 for Request.
 */
public class WBPRequest extends WBP {
	/**
	 * Not read from a received packet, so a request built from a packet has a timeout of 0.
	 */
	private int timeout;
	
	public WBPRequest() {
		super();
	}

	public WBPRequest(IAddress toAddr) {
		super(toAddr);
	}

	public WBPRequest(WBPPacket packet) {
		super(packet);
	}

	/**
	 * Subclasses such as WBPNotify call this through super, so their packets also get the cache
	 * time.
	 */
	public WBPPacket toPacket() {
		WBPPacket p=super.toPacket();
		p.setCacheTime(this.getTimeout());
		return p;
	}
	
	@Override
	public int getType() {
		return WBPHeader.REQUEST;
	}

	public String toString() {
		return String.format("Request[\r\ncommand:%d\r\nsn:%d\r\nfrom:%s\r\nto:%s\r\ncontent:%d\r\n]", this.getCommand(), this.getSn(), this.getFrom()==null?"":this.getFrom().getUrl(),this.getTo()==null?"":this.getTo().getUrl(), this.getBody()==null?0:this.getBody().length);
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
