/*
 * Tests data-layer feedback. The send cache drops exactly the sn0s named in a feedback string such
 * as "3-5,8". The receiver reports the sn0s it got as ranges. A feedback watcher keeps resending
 * unacknowledged reports merged with newer ones. The events listener records the content of each
 * feedback packet in a queue that the tests read.
 */
package com.zenralio.net.wbp.datalayer;

import static org.junit.Assert.assertEquals;

import com.zenralio.net.wbp.datalayer.packet.WBPPacket;
import com.zenralio.net.wbp.datalayer.process.WBPDataFactory;
import com.zenralio.net.wbp.packet.WBPRequest;
import com.zenralio.net.wbp.scheduler.TaskScheduler;
import com.zenralio.net.wbp.scheduler.TimerContext;
import com.zenralio.net.wbp.scheduler.TimerScheduler;
import com.zenralio.net.wbp.translayer.INetSocket;
import com.zenralio.net.wbp.translayer.INetTransLayer;
import com.zenralio.net.wbp.translayer.address.IPAddress;
import com.zenralio.net.wbp.translayer.packet.DataPacket;

import java.net.SocketOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class FeedbackTest {
	private final IPAddress peer = new IPAddress("127.0.0.1", 9000);
	private final BlockingQueue<String> feedbacks = new LinkedBlockingQueue<String>();
	private final IWBPDataProcessEventListener events = new IWBPDataProcessEventListener() {
		public void onFeedback(WBPPacket packet) {
		}
		public void feedback(WBPPacket packet) {
			feedbacks.add(new String(packet.getContent()));
		}
		public void onHi(WBPPacket packet) {
		}
		public void onHello(WBPPacket packet) {
		}
	};

	@Test
	public void feedbackRemovesExactlyTheListedPacketsFromTheSendCache() {
		// Keeps what is written, so the packets left in the cache show when they are resent.
		List<DataPacket> written = new ArrayList<DataPacket>();
		// This transport records every written packet, reads nothing and has no socket, so the
		// test sees exactly what the cache sends.
		INetTransLayer transLayer = new INetTransLayer() {
			public void init(Properties params) {
			}
			public void uninit() {
			}
			public int writeData(DataPacket packet) {
				written.add(packet);
				return packet.getData().length;
			}
			public DataPacket readData() {
				return null;
			}
			public INetSocket.NetType getNetType() {
				return INetSocket.NetType.UDP;
			}
			public INetSocket getNetSocket() {
				return null;
			}
			public <T> INetTransLayer setOption(SocketOption<T> name, T value) {
				return this;
			}
		};
		TaskScheduler taskScheduler = new TaskScheduler(1, 10);
		NetDataLayer layer = new NetDataLayer();
		layer.init(new Properties(), transLayer, taskScheduler);
		// The cache for id 1 is taken before uninit, and it is filled and driven by hand below.
		NetDataLayer.SndPacketCache cache = layer.getSndPacketCache(1);
		// Stops the layer's timer, so only the resend below sends.
		layer.uninit();
		taskScheduler.uninit();

		for (int sn0 = 1; sn0 <= 10; sn0++) {
			DataPacket p = new DataPacket();
			p.setSn0(sn0);
			p.setWindowId(sn0);
			p.setTo(peer);
			p.setData(new byte[1]);
			// The packets were sent a second ago and are kept for 10 s, so each one still in the
			// cache is written by resend, as the assertion below expects.
			p.setCacheTime(10000);
			p.setLastSndTime(System.currentTimeMillis() - 1000);
			cache.add(sn0, p);
		}
		// "3-5,8" names 3, 4, 5 and 8, which leaves 1, 2, 6, 7, 9 and 10 to be resent.
		cache.feedback("3-5,8");
		cache.resend();

		// A sorted set ignores order and collapses repeated writes of the same sn0.
		TreeSet<Integer> left = new TreeSet<Integer>();
		for (DataPacket p : written) {
			left.add(p.getSn0());
		}
		assertEquals(new TreeSet<Integer>(Arrays.asList(1, 2, 6, 7, 9, 10)), left);
	}

	@Test(timeout = 20000)
	public void receiverReportsTheSn0sItGotAsRanges() throws Exception {
		TimerScheduler timerScheduler = new TimerScheduler(new TimerContext(60, 10));
		Timer timer = new Timer(true);
		// The timer turns the wheel every 10 ms, which matches the 10 ms tick given to the
		// TimerContext of 60 slots.
		timer.scheduleAtFixedRate(timerScheduler, 0, 10);
		try {
			WBPDataFactory factory = WBPDataFactory.create(7, packet -> { }, events, timerScheduler);
			factory.init(new Properties());
			factory.setFromAddr(peer);
			List<WBPPacket> packets = new ArrayList<WBPPacket>();
			// The runs 3–5 and 10–11 become ranges and the lone 8 stays single, which gives
			// "3-5,10-11" with 8 placed between them.
			for (int sn0 : new int[] { 3, 4, 5, 8, 10, 11 }) {
				WBPRequest req = new WBPRequest();
				req.setBody(new byte[1]);
				WBPPacket p = req.toPacket();
				p.getHeader().setSn0(sn0);
				p.setFrom(peer);
				packets.add(p);
			}
			factory.process(packets);
			assertEquals("3-5,8,10-11", feedbacks.poll(5, TimeUnit.SECONDS));
		} finally {
			timer.cancel();
		}
	}

	@Test
	public void lateAckOfAnEarlierReportKeepsALaterOneThatLooksLikePartOfIt() {
		// The wheel is not turned, so only the calls below send.
		WBPDataFactory factory = WBPDataFactory.create(7, packet -> { }, events, new TimerScheduler(new TimerContext(60, 10)));
		factory.init(new Properties());
		factory.setFromAddr(peer);
		WBPDataFactory.FeedbackHandler.FeedbackWatcher watcher = factory.new FeedbackHandler().new FeedbackWatcher();
		// Report 1 is sent as given. Report 2 arrives while report 1 is unacknowledged, so
		// "3-5,18,8" is sent. After ack(1), the call with null resends only what is left, "8".
		// Acknowledging "3-5,18" must not drop "8", although "8" appears inside "18".
		watcher.feedback(1, "3-5,18");
		watcher.feedback(2, "8");
		watcher.ack(1);
		watcher.feedback(3, null);
		assertEquals(Arrays.asList("3-5,18", "3-5,18,8", "8"), new ArrayList<String>(feedbacks));
	}
}
