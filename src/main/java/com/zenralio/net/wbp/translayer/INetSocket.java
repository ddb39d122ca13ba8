/*
 * Contract for one transport endpoint: init configures it from Properties keyed by Params names,
 * read and write move DataPackets, and uninit releases it, with NetType naming UDP or TCP.
 */
package com.zenralio.net.wbp.translayer;

import com.zenralio.net.wbp.exception.WBPException;
import com.zenralio.net.wbp.translayer.packet.DataPacket;

import java.net.SocketOption;
import java.util.Properties;

public interface INetSocket {
	public enum Params {
		ServerIP,
		ServerPort,
		BindPort,
		BindIP,
		NetType,
		SendBufferSize,
		RecvBufferSize
	}
	public enum NetType {
		UDP,
		TCP
	}
	public void init(Properties params) throws WBPException;
	public void uninit();
	public int write(DataPacket packet) throws WBPException;
	public DataPacket read() throws WBPException;
	public int getLocalPort();
	public <T> void setOption(SocketOption<T> name, T value) throws WBPException;
}
