package com.zenralio.net.wbp;

import com.zenralio.net.wbp.packet.WBP;
import com.zenralio.net.wbp.translayer.INetSocket;
import com.zenralio.net.wbp.translayer.tcp.TcpClient;

/**
 * A WBPServer on a free loopback port and a WBPClient of it, joined as example/Echo.java joins
 * them.
 */
public class Loopback implements AutoCloseable {
	public final WBPServer server;
	public final WBPClient client;
	public final Recorder atServer;
	public final Recorder atClient;
	public final int port;

	public Loopback(INetSocket.NetType type) throws InterruptedException {
		// Port 0 here; the port in use is read from the socket after init.
		server = new WBPServer(0, type);
		atServer = new Recorder(server);
		server.setWbpListener(atServer);
		server.init();
		// Read only after init.
		port = server.getTransLayer().getNetSocket().getLocalPort();

		client = new WBPClient(0, type);
		atClient = new Recorder(client);
		// The listener is set before init.
		client.setWbpListener(atClient);
		client.setServerAddr("127.0.0.1", port);
		client.init();
		// Waits at most 300 × 10 ms = 3 s for the TCP connection, then goes on regardless.
		if (type == INetSocket.NetType.TCP) {
			TcpClient tcp = (TcpClient) client.getTransLayer().getNetSocket();
			for (int i = 0; i < 300 && !tcp.isConnected(); i++) {
				Thread.sleep(10);
			}
		}
	}

	/**
	 * A request or notify dialog from the client to the server, with the body set.
	 */
	public WBPDialog dialog(WBP.WBPType type, byte[] body) {
		WBPDialog dialog = WBPDialog.buildDialog(client, type, "127.0.0.1", port);
		(type == WBP.WBPType.Notify ? dialog.getNotify() : dialog.getRequest()).setBody(body);
		return dialog;
	}

	@Override
	public void close() {
		client.uninit();
		server.uninit();
	}
}
