/*
 * Tests NetDataLayer through whole dialogs. A 5000-byte body is echoed over UDP and over TCP. A
 * request is resent until a server that starts late answers it. A connection test's measured delay
 * becomes the link delay. Traffic is counted in the flow and packet statistics. The tests use the
 * DialogTest helpers and Loopback, and each one uninitialises what it started.
 */
package com.zenralio.net.wbp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenralio.net.wbp.datalayer.NetDataLayer;
import com.zenralio.net.wbp.exception.WBPError;
import com.zenralio.net.wbp.packet.WBP;
import com.zenralio.net.wbp.packet.WBPResponse;
import com.zenralio.net.wbp.translayer.INetSocket;
import com.zenralio.net.wbp.translayer.address.IPAddress;

import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Jobs of NetDataLayer under a dialog: fragments, resends, connection test and statistics.
 */
public class DataLayerTest {

	/**
	 * Five times FragmentMaxBytes.
	 */
	private static byte[] largeBody() {
		byte[] body = new byte[5000];
		// Seed 1 gives the same bytes on every run, so a failure repeats.
		new Random(1).nextBytes(body);
		return body;
	}

	@Test(timeout = 20000)
	public void largeBodyCrossesWholeOverUdp() throws Exception {
		DialogTest.assertEchoed(INetSocket.NetType.UDP, largeBody());
	}

	@Test(timeout = 20000)
	public void largeBodyCrossesWholeOverTcp() throws Exception {
		DialogTest.assertEchoed(INetSocket.NetType.TCP, largeBody());
	}

	@Test(timeout = 20000)
	public void requestIsResentUntilTheServerIsUp() throws Exception {
		// The port was free when it was probed, and nothing listens on it until server.init below.
		int port = DialogTest.freeUdpPort();
		WBPClient client = DialogTest.client();
		WBPServer server = new WBPServer(port, INetSocket.NetType.UDP);
		try {
			WBPDialog dialog = WBPDialog.buildDialog(client, WBP.WBPType.Request, "127.0.0.1", port);
			dialog.getRequest().setBody("late".getBytes());
			// A 5 s timeout outlasts the 1 s sleep, so the request is still pending when the
			// server comes up.
			dialog.setTimeout(5000);
			BlockingQueue<WBPResponse> replies = new LinkedBlockingQueue<WBPResponse>();
			dialog.asyncRequest(new IWBPResonpseListener() {
				public void onSuccess(WBPResponse response) {
					replies.add(response);
				}
				public void onError(WBPError error, WBPResponse response) {
				}
			});
			// For this second every send goes unanswered and must be resent, and those sends are
			// what the lost count asserted below counts.
			Thread.sleep(1000);
			server.setWbpListener(new Recorder(server));
			server.init();

			// poll returns null after 6 s without a reply, and getBody on null then fails the
			// test.
			assertArrayEquals("late".getBytes(), replies.poll(6, TimeUnit.SECONDS).getBody());
			IPAddress to = new IPAddress("127.0.0.1", port);
			assertTrue(client.getNetDataStatistics().getDataPacketLostStatistics(to).getLostCount() > 0);
		} finally {
			client.uninit();
			server.uninit();
		}
	}

	@Test(timeout = 20000)
	public void connectionTestToARunningServerMeasuresTheDelay() throws Exception {
		try (Loopback lo = new Loopback(INetSocket.NetType.UDP)) {
			IPAddress to = new IPAddress("127.0.0.1", lo.port);
			// testConnection returns true here only because the Loopback server is running and
			// replies.
			assertTrue(lo.client.getDataLayer().testConnection(to));
			// The link delay starts at 2000 ms and then follows the measured average.
			int delay = ((NetDataLayer) lo.client.getDataLayer()).getConnection(to).getLinkDelay();
			assertEquals(lo.client.getNetDataStatistics().getNetDelayStatistics(to).getStatiticsAvg(), delay);
			assertTrue(delay < 2000);
		}
	}

	@Test(timeout = 20000)
	public void trafficShowsInFlowAndPacketStatistics() throws Exception {
		try (Loopback lo = new Loopback(INetSocket.NetType.UDP)) {
			// syncRequest waits for the reply, so the statistics read next already include this
			// exchange.
			lo.dialog(WBP.WBPType.Request, "hello".getBytes()).syncRequest(null);
			IPAddress to = new IPAddress("127.0.0.1", lo.port);
			assertTrue(lo.client.getNetDataStatistics().getDataFlowStatistics(to).getUploadDataFlow() > 0);
			assertTrue(lo.client.getNetDataStatistics().getDataPacketLostStatistics(to).getTotalCount() > 0);
		}
	}
}
