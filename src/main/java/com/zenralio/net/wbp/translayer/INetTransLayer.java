/*
 * Transport facade that owns one INetSocket, chosen during init, and forwards packet reads, writes
 * and socket options to it.
 */
package com.zenralio.net.wbp.translayer;

import com.zenralio.net.wbp.exception.WBPException;
import com.zenralio.net.wbp.translayer.INetSocket.NetType;
import com.zenralio.net.wbp.translayer.packet.DataPacket;

import java.net.SocketOption;
import java.util.Properties;

public interface INetTransLayer {
	void init(Properties params) throws WBPException;
	void uninit();
	int writeData(DataPacket packet) throws WBPException;
	DataPacket readData() throws WBPException;
	NetType getNetType();
	INetSocket getNetSocket();
	<T> INetTransLayer setOption(SocketOption<T> name, T value) throws WBPException;
}
