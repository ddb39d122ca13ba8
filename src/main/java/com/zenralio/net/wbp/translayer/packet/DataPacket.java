/*
 * Carries one payload between the transport sockets and the layers above, together with source and
 * destination addresses, a type, and bookkeeping values (sequence numbers, resend count, window
 * id, send time) that this class only stores for other code to read and set.
 */
package com.zenralio.net.wbp.translayer.packet;

import com.zenralio.net.wbp.translayer.address.IAddress;

public class DataPacket {
	public enum DataType {
		Datagram,
		DataStream
	};

	/**
	 * Keeps the array passed to setData itself, not a copy; TCP reads fill it with exactly the
	 * bytes received.
	 */
	private byte[] data = null;
	/**
	 * Milliseconds since the epoch, set once at construction.
	 */
	private long createTime;
	private int cacheTime;
	private IAddress from;
	private IAddress to;
	private DataType  type;
	
	// resend
	private int resendCount;
	private int sn0;
	private int sn;
	private long cid;
	
	// window controller
	private int windowId;
	
	// speed controller
	private long lastSndTime;
	
	/**
	 * Defaults to Datagram; lastSndTime starts equal to createTime, so an unsent packet reports
	 * its creation time as its last send.
	 */
	public DataPacket() {
		resendCount = 0;
		createTime = System.currentTimeMillis();
		lastSndTime = createTime;
		this.setType(DataType.Datagram);
	}
	public DataPacket(DataType type) {
		resendCount = 0;
		createTime = System.currentTimeMillis();
		lastSndTime = createTime;
		this.setType(type);
	}
	public void setData(byte[] data) {
		this.data = data;
	}
	public byte[] getData() {
		return this.data;
	}
	/**
	 * Returns this so address and type setters can be chained.
	 */
	public DataPacket setFrom(IAddress addr) {
		this.from = addr;
		return this;
	}
	public IAddress getFrom() {
		return this.from;
	}
	public DataPacket setTo(IAddress addr) {
		this.to = addr;
		return this;
	}
	public IAddress getTo() {
		return this.to;
	}
	public DataType getType() {
		return type;
	}
	public DataPacket setType(DataType type) {
		this.type = type;
		return this;
	}
	public long getCreateTime() {
		return createTime;
	}
	public int getCacheTime() {
		return cacheTime;
	}
	public void setCacheTime(int cacheTime) {
		this.cacheTime = cacheTime;
	}
	public int getResendCount() {
		return resendCount;
	}
	public void setResendCount(int resendCount) {
		this.resendCount = resendCount;
	}
	public int getSn0() {
		return sn0;
	}
	public void setSn0(int sn0) {
		this.sn0 = sn0;
	}
	public int getSn() {
		return sn;
	}
	public void setSn(int sn) {
		this.sn = sn;
	}
	public long getCid() {
		return cid;
	}
	public void setCid(long cid) {
		this.cid = cid;
	}
	public int getWindowId() {
		return windowId;
	}
	public void setWindowId(int windowId) {
		this.windowId = windowId;
	}
	public long getLastSndTime() {
		return lastSndTime;
	}
	public void setLastSndTime(long lastSndTime) {
		this.lastSndTime = lastSndTime;
	}
}
