/*
 * Checks that a log listener set on the server receives the level-i "WBPContext init success"
 * line, and that it gets no level-d lines at the default level, although sending a request logs d
 * lines.
 */
package com.zenralio.net.wbp.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenralio.net.wbp.WBPClient;
import com.zenralio.net.wbp.WBPDialog;
import com.zenralio.net.wbp.WBPServer;
import com.zenralio.net.wbp.packet.WBP;
import com.zenralio.net.wbp.translayer.INetSocket;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class LogTest {

	@Test(timeout = 20000)
	public void listenerGetsInitLinesAndNoDebugLinesAtTheDefaultLevel() throws Exception {
		// The listener may be called from a thread other than the test's, so a thread-safe list is
		// used.
		List<Log> logs = new CopyOnWriteArrayList<Log>();
		ILogListener listener = new ILogListener() {
			public void v(Log log) {
				logs.add(log);
			}
			public void d(Log log) {
				logs.add(log);
			}
			public void i(Log log) {
				logs.add(log);
			}
			public void w(Log log) {
				logs.add(log);
			}
			public void e(Log log) {
				logs.add(log);
			}
		};
		WBPServer server = new WBPServer(0, INetSocket.NetType.UDP);
		WBPClient client = new WBPClient(0, INetSocket.NetType.UDP);
		server.setLogListener(listener);
		try {
			server.init();
			client.init();
			// Sending logs d lines, "send data packet" among them.
			WBPDialog dialog = WBPDialog.buildDialog(client, WBP.WBPType.Request, "127.0.0.1", server.getTransLayer().getNetSocket().getLocalPort());
			dialog.getRequest().setBody("hello".getBytes());
			dialog.request();
			// Polls for up to 500 × 10 ms, about 5 s, because the init line may arrive after init
			// returns.
			for (int i = 0; i < 500 && logs.stream().noneMatch(l -> l.getText().contains("WBPContext init success")); i++) {
				Thread.sleep(10);
			}
			// The extra 200 ms lets any d lines from the send arrive before the check that there
			// are none.
			Thread.sleep(200);
		} finally {
			client.uninit();
			server.uninit();
			// Clearing the listener after uninit means nothing more is added to this list once the
			// test ends.
			server.setLogListener(null);
		}
		assertTrue(logs.stream().anyMatch(l -> l.getType() == LogType.i && l.getText().contains("WBPContext init success")));
		assertFalse(logs.stream().anyMatch(l -> l.getType() == LogType.d));
	}
}
