/*
 * Shared base for TcpClient and TcpServer: reads the bind port and buffer sizes from Properties
 * and holds bInit, which subclasses set only after their own setup.
 */
package com.zenralio.net.wbp.translayer.tcp;

import com.zenralio.net.wbp.translayer.INetSocket;
import com.zenralio.net.wbp.utils.ParamsUtils;

import java.util.Properties;

public abstract class TcpSocket implements INetSocket {
	private boolean bInit;
	protected int bindPort;
	protected int sendBufferSize;
	protected int recvBufferSize;
	public TcpSocket() {
	}

	@Override
	public void init(Properties params) {
		// Missing keys fall back to 0 for the port and to 65536 bytes for each buffer.
		this.bindPort = ParamsUtils.getInt(params, Params.BindPort.name(), 0);
		this.recvBufferSize = ParamsUtils.getInt(params, Params.RecvBufferSize.name(), 64 * 1024);
		this.sendBufferSize = ParamsUtils.getInt(params, Params.SendBufferSize.name(), 64 * 1024);
	}
	public boolean isbInit() {
		return bInit;
	}
	public void setbInit(boolean bInit) {
		this.bInit = bInit;
	}
	
}
