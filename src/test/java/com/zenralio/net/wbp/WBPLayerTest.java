package com.zenralio.net.wbp;

import static org.junit.Assert.assertEquals;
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
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class WBPLayerTest {

	@Test(timeout = 20000)
	public void sameRequestSentTwiceIsHandledOnce() throws Exception {
		try (Loopback lo = new Loopback(INetSocket.NetType.UDP); DatagramSocket socket = new DatagramSocket()) {
			WBPRequest req = new WBPRequest();
			req.setSn(5);
			req.setBody("once".getBytes());
			byte[] data = req.toPacket().toDPacket().getData();
			for (int i = 0; i < 2; i++) {
				socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), lo.port));
			}
			assertNotNull(lo.atServer.next());
			assertNull(lo.atServer.received.poll(1, TimeUnit.SECONDS));
		}
	}

	@Test(timeout = 20000)
	public void initOnAPortInUseFailsWithTheBindError() throws Exception {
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
}
