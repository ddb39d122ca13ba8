package com.zenralio.net.wbp;

import com.zenralio.net.wbp.packet.WBP;
import com.zenralio.net.wbp.packet.WBPNotify;
import com.zenralio.net.wbp.packet.WBPRequest;
import com.zenralio.net.wbp.packet.WBPResponse;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Listener that keeps what its context receives, notifies apart, and answers requests and
 * notifies with their own body.
 */
public class Recorder implements IWBPListener {
	private final WBPContext context;
	public final BlockingQueue<WBP> received = new LinkedBlockingQueue<WBP>();
	public final BlockingQueue<WBPNotify> notifies = new LinkedBlockingQueue<WBPNotify>();

	public Recorder(WBPContext context) {
		this.context = context;
	}

	@Override
	public boolean onRequest(WBPRequest req) {
		// Recorded before the answer is sent, so it is queued by the time the client gets the
		// reply.
		received.add(req);
		// Code 0 and the same body, so the sender can compare what came back.
		new WBPDialog(context, req).response(0, req.getBody());
		return true;
	}

	@Override
	public boolean onNotify(WBPNotify notify) {
		// Kept apart from received, so next yields only requests and responses.
		notifies.add(notify);
		new WBPDialog(context, notify).response(0, notify.getBody());
		return true;
	}

	@Override
	public boolean onResponse(WBPResponse resp) {
		received.add(resp);
		return true;
	}

	/**
	 * The next request or response received, or null after 5 s.
	 */
	public WBP next() throws InterruptedException {
		// Returns null when nothing arrives within 5 s.
		return received.poll(5, TimeUnit.SECONDS);
	}
}
