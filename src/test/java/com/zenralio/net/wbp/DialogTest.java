package com.zenralio.net.wbp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zenralio.net.wbp.exception.WBPError;
import com.zenralio.net.wbp.packet.WBP;
import com.zenralio.net.wbp.packet.WBPNotify;
import com.zenralio.net.wbp.packet.WBPRequest;
import com.zenralio.net.wbp.translayer.INetSocket;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DialogTest {

	private void assertEchoed(INetSocket.NetType type) throws Exception {
		try (Loopback lo = new Loopback(type)) {
			WBPDialog dialog = lo.dialog(WBP.WBPType.Request, "hello".getBytes());
			dialog.syncRequest(null);
			assertEquals(WBPError.ok, dialog.getError());
			assertArrayEquals("hello".getBytes(), dialog.getResponse().getBody());
		}
	}

	@Test(timeout = 20000)
	public void requestIsAnsweredOverUdp() throws Exception {
		assertEchoed(INetSocket.NetType.UDP);
	}

	@Test(timeout = 20000)
	public void requestIsAnsweredOverTcp() throws Exception {
		assertEchoed(INetSocket.NetType.TCP);
	}

	@Test(timeout = 20000)
	public void commandReachesServerAndComesBackOnResponse() throws Exception {
		try (Loopback lo = new Loopback(INetSocket.NetType.UDP)) {
			WBPDialog dialog = lo.dialog(WBP.WBPType.Request, "hello".getBytes());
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

			WBPDialog back = WBPDialog.buildDialog(lo.server, WBP.WBPType.Request, req.getFrom().getAddress(), req.getFrom().getPort());
			back.getRequest().setBody("back".getBytes());
			back.syncRequest(null);
			assertArrayEquals("back".getBytes(), lo.atClient.next().getBody());
			assertEquals(WBPError.ok, back.getError());
			assertArrayEquals("back".getBytes(), back.getResponse().getBody());
		}
	}
}
