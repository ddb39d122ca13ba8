/*
 * Server entry point: the constructor stores the bind port and transport type as properties, and
 * init builds the layers over a server transport. Requests that arrive while no listener is set
 * are reported handled and get no reply.
 */
package com.zenralio.net.wbp;

import com.zenralio.net.wbp.translayer.INetSocket;
import com.zenralio.net.wbp.translayer.NetTransServer;

/**
 * wbp服务端实现的入口
 * 使用：
 * 1.用户必须指定绑定端口
 * 2.通过IWBPListener接口参数回调来处理收到的请求和通知
 * 
 *
 */
public class WBPServer extends WBPContext {
	
	public WBPServer(int serverPort, INetSocket.NetType type) {
		super.setProperty(INetSocket.Params.BindPort.name(), serverPort)
			.setProperty(INetSocket.Params.NetType.name(), type.name());
	}
	
	public void init() {
		super.init(new NetTransServer());
	}
}
