package com.zenralio.net.wbp.translayer.tcp;

import static org.junit.Assert.assertEquals;

import com.zenralio.net.wbp.translayer.INetSocket;
import com.zenralio.net.wbp.translayer.packet.DataPacket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A TcpServer on a free loopback port and its TcpClients, polled by hand as NetDataLayer polls them.
 */
public class TcpTest {
	private final TcpServer server = new TcpServer();
	private final List<TcpClient> clients = new ArrayList<TcpClient>();
	private final Properties params = new Properties();

	@Before
	public void start() {
		server.init(new Properties());
		params.setProperty(INetSocket.Params.ServerIP.name(), "127.0.0.1");
		// Clients connect to whatever port the server bound in init.
		params.setProperty(INetSocket.Params.ServerPort.name(), String.valueOf(server.getLocalPort()));
	}

	@After
	public void stop() {
		for (TcpClient client : clients) {
			client.uninit();
		}
		server.uninit();
	}

	private TcpClient client() {
		TcpClient client = new TcpClient();
		clients.add(client);
		client.init(params);
		return client;
	}

	/**
	 * Waits until the client is connected, then lets the server accept whatever is pending.
	 */
	private void connect(TcpClient client) throws InterruptedException {
		for (int i = 0; i < 300 && !client.isConnected(); i++) {
			client.read();
			Thread.sleep(10);
		}
		// The server accepts pending connections only while read() is called, so it is polled
		// after the client reports connected.
		for (int i = 0; i < 10; i++) {
			server.read();
		}
	}

	private static void send(TcpClient client, String text) {
		DataPacket p = new DataPacket();
		p.setData(text.getBytes());
		client.write(p);
	}

	/**
	 * What the server reads, until it has n pieces or 300 reads went by.
	 */
	private Set<String> received(int n) {
		Set<String> got = new HashSet<String>();
		// read() may return null, so it is retried up to 300 times; a set leaves the order between
		// clients open.
		for (int i = 0; i < 300 && got.size() < n; i++) {
			DataPacket p = server.read();
			if (p != null) {
				got.add(new String(p.getData()));
			}
		}
		return got;
	}

	@Test(timeout = 20000)
	public void clientStartedAgainAfterUninitSendsAgain() throws Exception {
		TcpClient client = client();
		// Uninit before any connect checks that the same client starts again with the same params.
		client.uninit();
		client.init(params);
		connect(client);
		send(client, "again");
		assertEquals(new HashSet<String>(Arrays.asList("again")), received(1));
	}

	@Test(timeout = 20000)
	public void serverReadsTwoClientsThatSentAtOnce() throws Exception {
		TcpClient one = client();
		TcpClient two = client();
		connect(one);
		connect(two);
		send(one, "one");
		send(two, "two");
		// Both are readable before the server's next select.
		Thread.sleep(200);
		assertEquals(new HashSet<String>(Arrays.asList("one", "two")), received(2));
	}
}
