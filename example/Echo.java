/*
 * Runs a WBP echo server and a client of it in one process, over the transport named by the first
 * argument, then sends the third argument as one request body and prints the error and the reply
 * text. The server's listener answers each request by building a dialog on it and responding with
 * code 0 and the request's own body. Responses and notifies are only accepted. The server is
 * started before the client so the port is already listening. Both are uninitialised before
 * System.exit ends the JVM.
 */
import com.zenralio.net.wbp.IWBPListener;
import com.zenralio.net.wbp.WBPClient;
import com.zenralio.net.wbp.WBPDialog;
import com.zenralio.net.wbp.WBPServer;
import com.zenralio.net.wbp.packet.WBP;
import com.zenralio.net.wbp.packet.WBPNotify;
import com.zenralio.net.wbp.packet.WBPRequest;
import com.zenralio.net.wbp.packet.WBPResponse;
import com.zenralio.net.wbp.translayer.INetSocket;
import com.zenralio.net.wbp.translayer.tcp.TcpClient;

/**
 * Echo over WBP: a server answers each request with its own body, a client sends one.
 * java -cp target/classes example/Echo.java UDP|TCP port text
 */
public class Echo {
	public static void main(String[] args) throws Exception {
		// valueOf needs the exact enum name, so "udp" in lower case throws
		// IllegalArgumentException.
		INetSocket.NetType type = INetSocket.NetType.valueOf(args[0]);
		int port = Integer.parseInt(args[1]);

		WBPServer server = new WBPServer(port, type);
		server.setWbpListener(new IWBPListener() {
			public boolean onRequest(WBPRequest req) {
				new WBPDialog(server, req).response(0, req.getBody());
				return true;
			}
			public boolean onResponse(WBPResponse resp) {
				return true;
			}
			public boolean onNotify(WBPNotify notify) {
				return true;
			}
		});
		server.init();

		WBPClient client = new WBPClient(0, type);
		client.setServerAddr("127.0.0.1", port);
		client.init();
		// A TCP client sends only once its connection is up.
		if (client.getTransLayer().getNetSocket() instanceof TcpClient) {
			TcpClient tcp = (TcpClient) client.getTransLayer().getNetSocket();
			// Waits at most 300 × 10 ms, about 3 s, and then sends even if the connection is still
			// down.
			for (int i = 0; i < 300 && !tcp.isConnected(); i++) {
				Thread.sleep(10);
			}
		}

		WBPDialog dialog = WBPDialog.buildDialog(client, WBP.WBPType.Request, "127.0.0.1", port);
		dialog.getRequest().setBody(args[2].getBytes("UTF-8"));
		dialog.syncRequest(null);
		System.out.println("error " + dialog.getError());
		// The response stays null when the dialog ends in an error such as noResponse, so its body
		// is read only under this check.
		if (dialog.getResponse() != null) {
			System.out.println("reply " + new String(dialog.getResponse().getBody(), "UTF-8"));
		}

		client.uninit();
		server.uninit();
		System.exit(0);
	}
}
