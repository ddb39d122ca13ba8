/*
 * Base message of the protocol. It holds addresses, command, serial number and body, and converts
 * to and from the transport-level WBPPacket. The packet constructor unpacks a received packet.
 * Outgoing messages are built with chained setters, then toPacket writes the header. Subclasses
 * extend toPacket and getType to add their own header fields.
 */
package com.zenralio.net.wbp.packet;

import com.zenralio.net.wbp.datalayer.packet.WBPHeader;
import com.zenralio.net.wbp.datalayer.packet.WBPPacket;
import com.zenralio.net.wbp.translayer.address.IAddress;

public abstract class WBP {

	public enum WBPType {
		Request,Notify,Response
	}

	private IAddress from;
	private IAddress to;
	private int command;
	private int sn;
	private byte[] body;
	/**
	 * The packet this message was decoded from; null for messages built locally.
	 */
	private WBPPacket packet;
	
	
	public WBP() {

	}
	
	public WBP(WBPPacket packet) {
		this.setPacket(packet);
		this.setCommand(packet.getHeader().getCommand());
		this.setFrom(packet.getFrom());
		this.setTo(packet.getTo());
		this.setSn(packet.getHeader().getSn());
		this.setBody(packet.getContent());
	}

	public WBP(IAddress toAddr) {
		this.setTo(toAddr);
		this.setSn(0);
	}
	
	/**
	 * Setters return this so calls can chain, but the chain's static type is WBP.
	 */
	public WBP setFrom(IAddress addr){
		this.from=addr;
		return this;
	}

	public WBP setTo(IAddress addr) {
		this.to = addr;
		return this;
	}

	public WBP setBody(byte[] content) {
		this.body = content;
		return this;
	}

	public WBP setCommand(int command) {
		this.command = command;
		return this;
	}

	public WBP setSn(int sn) {
		this.sn = sn;
		return this;
	}

	public int getSn() {
		return this.sn;
	}

	public int getCommand() {
		return this.command;
	}

	public byte[] getBody() {
		return body;
	}

	public IAddress getFrom() {
		return from;
	}

	public IAddress getTo() {
		return to;
	}

	/**
	 * Header type byte that toPacket writes; each subclass supplies its own value.
	 */
	public abstract int getType();

	/**
	 * Body must be set, or reading its length fails. To is copied to the packet and the command
	 * written into the header; from is not.
	 */
	public WBPPacket toPacket() {
		WBPHeader header = new WBPHeader();
		header.setSn(this.getSn());
		header.setCommand(this.getCommand());
		header.setType((byte) getType());
		header.setContentLength(this.getBody().length);
		WBPPacket p = new WBPPacket(header, getBody());
		p.setTo(this.getTo());
		return p;
	}

	public WBPPacket getPacket() {
		return packet;
	}

	public void setPacket(WBPPacket packet) {
		this.packet = packet;
	}

}
