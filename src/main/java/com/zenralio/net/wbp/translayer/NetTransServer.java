/*
 * Server-side counterpart of NetTransClient: init picks UdpSocket or TcpServer from the NetType
 * property and initialises it with the same Properties, and then reads, writes and options go to
 * that socket. For TCP, a write needs a packet addressed to a client that has already been
 * accepted.
 */
package com.zenralio.net.wbp.translayer;

import com.zenralio.net.wbp.exception.WBPException;
import com.zenralio.net.wbp.translayer.INetSocket.NetType;
import com.zenralio.net.wbp.translayer.INetSocket.Params;
import com.zenralio.net.wbp.translayer.packet.DataPacket;
import com.zenralio.net.wbp.translayer.tcp.TcpServer;
import com.zenralio.net.wbp.translayer.udp.UdpSocket;
import com.zenralio.net.wbp.utils.ParamsUtils;

import java.net.SocketOption;
import java.util.Properties;

public class NetTransServer implements INetTransLayer {
	private NetType type;
	private INetSocket socket;
	public NetTransServer(){
	}

	@Override
	public int writeData(DataPacket packet) throws WBPException {
		return socket.write(packet);
	}

	@Override
	public DataPacket readData() throws WBPException {
		return socket.read();
	}

	@Override
	public void init(Properties params) throws WBPException {
		// Matching ignores case, so a value of "udp" selects UdpSocket here just as "UDP" does.
		if (ParamsUtils.getString(params, Params.NetType.name()).equalsIgnoreCase(NetType.UDP.name())) {
			type = NetType.UDP;
			socket = new UdpSocket();
		} else if (ParamsUtils.getString(params, Params.NetType.name()).equalsIgnoreCase(NetType.TCP.name())) {
			type = NetType.TCP;
			socket = new TcpServer();
		}
		socket.init(params);
	}

	@Override
	public void uninit() {
		if (socket != null) {
			socket.uninit();
			// After this, calling uninit again has no effect.
			socket = null;
		}
	}

	@Override
	public <T> INetTransLayer setOption(SocketOption<T> name, T value) throws WBPException {
		socket.setOption(name, value);
		return this;
	}

	@Override
	public NetType getNetType() {
		return type;
	}

	@Override
	public INetSocket getNetSocket() {
		return socket;
	}
}
