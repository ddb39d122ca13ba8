/*
 * Reply message that carries a response code in the header. It is built either from a received
 * packet or by mirroring the request or notification it answers.
 */
package com.zenralio.net.wbp.packet;

import com.zenralio.net.wbp.datalayer.packet.WBPPacket;
import com.zenralio.net.wbp.translayer.address.IAddress;

public class WBPResponse extends WBP {
	private int responseCode;

	public WBPResponse(IAddress toAddr) {
		super(toAddr);
	}
	
	/**
	 * Swaps the addresses so the reply goes back to the request's sender, and copies sn and
	 * command so the reply pairs with its request; the body is left unset.
	 */
	public WBPResponse(WBPRequest req, int respCode) {
		this(req.getFrom());
		this.setSn(req.getSn());
		this.setCommand(req.getCommand());
		this.setResponseCode(respCode);
		this.setTo(req.getFrom());
		this.setFrom(req.getTo());
	}
	/**
	 * Does the same mirroring for a notification, and is chosen over the request form when the
	 * argument's static type is WBPNotify.
	 */
	public WBPResponse(WBPNotify req, int respCode) {
		this(req.getFrom());
		this.setSn(req.getSn());
		this.setCommand(req.getCommand());
		this.setResponseCode(respCode);
		this.setTo(req.getFrom());
		this.setFrom(req.getTo());
	}
	
	public WBPResponse(WBPPacket packet) {
		super(packet);
		this.setResponseCode(packet.getHeader().getRespCode());
	}
	
	public WBPPacket toPacket() {
		WBPPacket p=super.toPacket();
		p.getHeader().setRespCode(this.getResponseCode());
		return p;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	@Override
	public int getType() {
		// Uses the enum ordinal, 2 for Response, rather than a WBPHeader constant.
		return WBPType.Response.ordinal();
	}
	
	public String toString() {
		return String.format("Response[\r\ncommand:%d\r\nsn:%d\r\nrespcode:%d\r\nfrom:%s\r\nto:%s\r\ncontent:%d\r\n]", this.getCommand(), this.getSn(),this.getResponseCode(), this.getFrom()==null?"":this.getFrom().getUrl(),this.getTo()==null?"":this.getTo().getUrl(), this.getBody()==null?0:this.getBody().length);
	}
}
