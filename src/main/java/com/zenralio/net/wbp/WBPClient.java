/*
 * Client entry point: the constructor stores the transport type and local bind port as properties,
 * setServerAddr adds the server address, and init builds the layers over a client transport.
 * Properties are read inside init, so set them before calling it.
 */
package com.zenralio.net.wbp;

import com.zenralio.net.wbp.translayer.INetSocket;
import com.zenralio.net.wbp.translayer.NetTransClient;

/**
 * wbp客户端实现的入口
 * 使用说明：
 * 1.<server_ip,server_port>指定了服务器地址
 * 2.用户必须先设置一些属性
 * 3.调用init()进行客户端初始化
 * 4.初始化完成后，通过getWBPCarrier()来获得IWBPCarrier接口，通过该接口来发出请求，通过请求事件来处理用户收到的请求
 * 
 *
 */
public class WBPClient extends WBPContext {
	public WBPClient(int bindPort, INetSocket.NetType type) {
		super.setProperty(INetSocket.Params.NetType.name(), type.name())
			.setProperty(INetSocket.Params.BindPort.name(), bindPort);
	}
	
	public void setServerAddr(String servIP, int servPort) {
		super.setProperty(INetSocket.Params.ServerIP.name(), servIP)
			.setProperty(INetSocket.Params.ServerPort.name(), servPort);
	}
	
	public void init() {
		super.init(new NetTransClient());
	}
}
