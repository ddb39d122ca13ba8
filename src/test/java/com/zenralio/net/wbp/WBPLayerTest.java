/*
 * Tests the WBP layer. Two identical request datagrams with the same sn are handled only once.
 * init on a UDP port that is already bound fails with socketChannelBindFailed. uninit stops each
 * of the four named threads that init started.
 */
package com.zenralio.net.wbp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.zenralio.net.wbp.exception.WBPError;
import com.zenralio.net.wbp.exception.WBPException;
import com.zenralio.net.wbp.packet.WBPRequest;
import com.zenralio.net.wbp.translayer.INetSocket;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class WBPLayerTest {

	@Test(timeout = 20000)
	public void sameRequestSentTwiceIsHandledOnce() throws Exception {
		try (Loopback lo = new Loopback(INetSocket.NetType.UDP); DatagramSocket socket = new DatagramSocket()) {
			WBPRequest req = new WBPRequest();
			req.setSn(5);
			req.setBody("once".getBytes());
			// The bytes are a real encoded request with sn 5, sent raw from a plain socket, so
			// both datagrams are byte for byte the same.
			byte[] data = req.toPacket().toDPacket().getData();
			for (int i = 0; i < 2; i++) {
				socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), lo.port));
			}
			assertNotNull(lo.atServer.next());
			// A second request arriving within 1 s would mean the duplicate was handled again.
			assertNull(lo.atServer.received.poll(1, TimeUnit.SECONDS));
		}
	}

	@Test(timeout = 20000)
	public void initOnAPortInUseFailsWithTheBindError() throws Exception {
		// The open socket keeps the port bound for the whole block, so the server cannot bind it.
		try (DatagramSocket taken = new DatagramSocket()) {
			WBPServer server = new WBPServer(taken.getLocalPort(), INetSocket.NetType.UDP);
			try {
				server.init();
				fail("init succeeded on a port in use");
			} catch (WBPException e) {
				assertEquals(WBPError.socketChannelBindFailed, e.getError());
			}
		}
	}

	@Test(timeout = 20000)
	public void uninitEndsTheThreadsInitStarted() throws Exception {
		List<String> names = Arrays.asList("LogCenter", "WBPHandler", "DataPacketHandler", "NetDataReader");
		// Comparing the thread sets from before and after client(), then filtering by name, leaves
		// only the threads this client started, even if threads from other tests still run.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		WBPClient client = DialogTest.client();
		Set<Thread> started = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		started.removeAll(before);
		started.removeIf(t -> !names.contains(t.getName()));
		// Each of the four names is expected exactly once.
		assertEquals(4, started.size());
		client.uninit();
		for (Thread t : started) {
			// Each thread gets up to 5 s to end before it is reported as still running.
			t.join(5000);
			assertFalse(t.getName() + " still runs", t.isAlive());
		}
	}
}
