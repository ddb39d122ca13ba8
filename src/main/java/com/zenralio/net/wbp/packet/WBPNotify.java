/*
 * Notification message: a request that also carries a subscription id, read from and written to
 * the packet header.
 */
package com.zenralio.net.wbp.packet;

import com.zenralio.net.wbp.datalayer.packet.WBPHeader;
import com.zenralio.net.wbp.datalayer.packet.WBPPacket;
import com.zenralio.net.wbp.translayer.address.IAddress;

public class WBPNotify extends WBPRequest {
	private int subscribeId;
	
	public WBPNotify() {
		super();
	}
	
	public WBPNotify(IAddress toAddr) {
		super(toAddr);
	}
	
	public WBPNotify(WBPPacket packet) {
	  super(packet);
	  this.setSubscribeId(packet.getHeader().getSubscribeId());
	}
	
	/**
	 * Runs WBPRequest.toPacket first, which sets the cache time from the timeout, then adds the
	 * subscription id to that header.
	 */
	public WBPPacket toPacket() {
		WBPPacket p=super.toPacket();
		p.getHeader().setSubscribeId(this.getSubscribeId());
		return p;
	}

	public int getSubscribeId() {
		return subscribeId;
	}

	public void setSubscribeId(int subscribeId) {
		this.subscribeId = subscribeId;
	}

	@Override
	public int getType() {
		return WBPHeader.NOTIFY;
	}
	
	/**
	 * Null addresses print as empty text and a null body prints as length 0.
	 */
	public String toString() {
		return String.format("Notify[\r\ncommand:%d\r\nsn:%d\r\nsubscribeId:%d\r\nfrom:%s\r\nto:%s\r\ncontent:%d\r\n]", this.getCommand(), this.getSn(),this.getSubscribeId(), this.getFrom()==null?"":this.getFrom().getUrl(),this.getTo()==null?"":this.getTo().getUrl(), this.getBody()==null?0:this.getBody().length);
	}
}
