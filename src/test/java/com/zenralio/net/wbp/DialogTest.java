/*
 * Tests WBPDialog end to end between a Loopback client and server. The cases cover echoed requests
 * over UDP and TCP, a carried command, and a notify with its subscribe id. They also cover a
 * request sent from the server back to the client, two async requests in flight at once and a
 * request that does not wait. The failure cases are a timeout to a silent port, a carrier that
 * fails inside send, and uninit ending a pending request. The static helpers client, freeUdpPort
 * and assertEchoed are shared with DataLayerTest.
 */
package com.zenralio.net.wbp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenralio.net.wbp.exception.WBPError;
import com.zenralio.net.wbp.packet.WBP;
import com.zenralio.net.wbp.packet.WBPNotify;
import com.zenralio.net.wbp.packet.WBPRequest;
import com.zenralio.net.wbp.packet.WBPResponse;
import com.zenralio.net.wbp.translayer.INetSocket;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DialogTest {

	/**
	 * A started UDP client, for requests to a port where nothing listens.
	 */
	static WBPClient client() {
		// Local port 0 and no server address are set, so dialogs from this client must give host
		// and port themselves.
		WBPClient client = new WBPClient(0, INetSocket.NetType.UDP);
		client.init();
		return client;
	}

	static int freeUdpPort() throws SocketException {
		// Binds a UDP socket on an ephemeral port, reads the port and closes the socket, so the
		// port is free but unused afterwards.
		try (DatagramSocket socket = new DatagramSocket()) {
			return socket.getLocalPort();
		}
	}

	/**
	 * The body reaches the server whole and comes back as the reply.
	 */
	static void assertEchoed(INetSocket.NetType type, byte[] body) throws Exception {
		try (Loopback lo = new Loopback(type)) {
			WBPDialog dialog = lo.dialog(WBP.WBPType.Request, body);
			dialog.syncRequest(null);
			// Checks that the server got the body whole before checking the reply; next waits up
			// to 5 s.
			assertArrayEquals(body, lo.atServer.next().getBody());
			assertEquals(WBPError.ok, dialog.getError());
			assertArrayEquals(body, dialog.getResponse().getBody());
		}
	}

	@Test(timeout = 20000)
	public void requestIsAnsweredOverUdp() throws Exception {
		assertEchoed(INetSocket.NetType.UDP, "hello".getBytes());
	}

	@Test(timeout = 20000)
	public void requestIsAnsweredOverTcp() throws Exception {
		assertEchoed(INetSocket.NetType.TCP, "hello".getBytes());
	}

	@Test(timeout = 20000)
	public void commandReachesServerAndComesBackOnResponse() throws Exception {
		try (Loopback lo = new Loopback(INetSocket.NetType.UDP)) {
			WBPDialog dialog = lo.dialog(WBP.WBPType.Request, "hello".getBytes());
			// Recorder responds with only code 0 and the body, so the command 7 asserted on the
			// response has to be carried over from the request.
			dialog.getRequest().setCommand(7);
			dialog.syncRequest(null);
			assertEquals(7, lo.atServer.next().getCommand());
			assertEquals(7, dialog.getResponse().getCommand());
		}
	}

	@Test(timeout = 20000)
	public void notifyReachesOnNotifyAndItsResponseComesBack() throws Exception {
		try (Loopback lo = new Loopback(INetSocket.NetType.UDP)) {
			WBPDialog dialog = lo.dialog(WBP.WBPType.Notify, "news".getBytes());
			dialog.getNotify().setSubscribeId(42);
			dialog.syncRequest(null);
			// Notifies go to their own queue and not to received, so next() would not see this
			// one.
			WBPNotify notify = lo.atServer.notifies.poll(5, TimeUnit.SECONDS);
			assertEquals(42, notify.getSubscribeId());
			assertArrayEquals("news".getBytes(), notify.getBody());
			assertEquals(WBPError.ok, dialog.getError());
			assertArrayEquals("news".getBytes(), dialog.getResponse().getBody());
		}
	}

	@Test(timeout = 20000)
	public void serverRequestReachesTheClientItHasJustAnswered() throws Exception {
		try (Loopback lo = new Loopback(INetSocket.NetType.UDP)) {
			lo.dialog(WBP.WBPType.Request, "hello".getBytes()).syncRequest(null);
			WBPRequest req = (WBPRequest) lo.atServer.next();

			// getFrom holds the client's address and port as the server saw them, and the reverse
			// dialog is sent to exactly that address.
			WBPDialog back = WBPDialog.buildDialog(lo.server, WBP.WBPType.Request, req.getFrom().getAddress(), req.getFrom().getPort());
			back.getRequest().setBody("back".getBytes());
			back.syncRequest(null);
			// The client's Recorder records the server's request and echoes its body, which gives
			// back the reply checked below.
			assertArrayEquals("back".getBytes(), lo.atClient.next().getBody());
			assertEquals(WBPError.ok, back.getError());
			assertArrayEquals("back".getBytes(), back.getResponse().getBody());
		}
	}

	@Test(timeout = 20000)
	public void asyncRequestsInFlightGetTheirOwnReplies() throws Exception {
		try (Loopback lo = new Loopback(INetSocket.NetType.UDP)) {
			BlockingQueue<String> replies = new LinkedBlockingQueue<String>();
			// Each listener tags its reply with its own body, so replies matched to the wrong
			// dialog would show up as "one=two" or "two=one".
			for (String body : new String[] { "one", "two" }) {
				lo.dialog(WBP.WBPType.Request, body.getBytes()).asyncRequest(new IWBPResonpseListener() {
					public void onSuccess(WBPResponse response) {
						replies.add(body + "=" + new String(response.getBody()));
					}
					public void onError(WBPError error, WBPResponse response) {
						replies.add(body + "=" + error);
					}
				});
			}
			// A set is used because the two replies may arrive in either order.
			Set<String> got = new HashSet<String>();
			got.add(replies.poll(5, TimeUnit.SECONDS));
			got.add(replies.poll(5, TimeUnit.SECONDS));
			assertEquals(new HashSet<String>(Arrays.asList("one=one", "two=two")), got);
		}
	}

	@Test(timeout = 20000)
	public void requestWithoutWaitHandsTheReplyToOnResponse() throws Exception {
		try (Loopback lo = new Loopback(INetSocket.NetType.UDP)) {
			// request() neither waits nor takes a listener, so the reply reaches the client's
			// onResponse, where Recorder queues it.
			lo.dialog(WBP.WBPType.Request, "hello".getBytes()).request();
			WBP reply = lo.atClient.next();
			assertTrue(reply instanceof WBPResponse);
			assertArrayEquals("hello".getBytes(), reply.getBody());
		}
	}

	@Test(timeout = 20000)
	public void requestToNobodyEndsInNoResponseAfterItsTimeout() throws Exception {
		WBPClient client = client();
		try {
			WBPDialog dialog = WBPDialog.buildDialog(client, WBP.WBPType.Request, "127.0.0.1", freeUdpPort());
			dialog.getRequest().setBody("hello".getBytes());
			// With 1000 ms the wait must end near one second, and the window asserted below allows
			// small timer drift on either side.
			dialog.setTimeout(1000);
			long start = System.currentTimeMillis();
			dialog.syncRequest(null);
			long took = System.currentTimeMillis() - start;
			assertEquals(WBPError.noResponse, dialog.getError());
			assertTrue("took " + took, took >= 950 && took < 2000);
		} finally {
			client.uninit();
		}
	}

	@Test(timeout = 20000)
	public void syncRequestFailedBeforeItWaitsReturnsTheError() throws Exception {
		// The client is never initialised, and the carrier below replaces any socket sending.
		WBPDialog dialog = new WBPDialog(new WBPClient(0, INetSocket.NetType.UDP), new WBPRequest());
		// A carrier that fails the request with no response inside send, before the sender waits.
		dialog.request(new IWBPCarrier() {
			public void send(WBPRequest req, IWBPResonpseListener respListener, int timeout) {
				respListener.onError(WBPError.noResponse, null);
			}
			public void send(WBPResponse resp) {
			}
			public void send(WBPNotify notify, IWBPResonpseListener respListener, int timeout) {
			}
		}, null, true);
		// Reaching this line shows the call returned even though onError ran before the wait; a
		// hang would hit the 20 s test timeout instead.
		assertEquals(WBPError.noResponse, dialog.getError());
	}

	@Test(timeout = 20000)
	public void uninitEndsAPendingRequestAtOnce() throws Exception {
		WBPClient client = client();
		WBPDialog dialog = WBPDialog.buildDialog(client, WBP.WBPType.Request, "127.0.0.1", freeUdpPort());
		dialog.getRequest().setBody("hello".getBytes());
		// The 10 s timeout is far beyond the 1 s poll below, so a noResponse within that second
		// must come from uninit.
		dialog.setTimeout(10000);
		BlockingQueue<WBPError> errors = new LinkedBlockingQueue<WBPError>();
		dialog.asyncRequest(new IWBPResonpseListener() {
			public void onSuccess(WBPResponse response) {
			}
			public void onError(WBPError error, WBPResponse response) {
				// Only errors without a response are queued, which is the case for a request ended
				// by uninit.
				if (response == null)
					errors.add(error);
			}
		});
		client.uninit();
		assertEquals(WBPError.noResponse, errors.poll(1, TimeUnit.SECONDS));
	}
}
