/*
 * Takes batches of packets from the network layer, records their sn0 numbers for feedback, puts
 * fragments back together and hands each complete packet to a listener chosen by its kind. init
 * must run first. It picks timing values from the link type and only then builds the two inner
 * handlers, whose constructors schedule repeating timer tasks with those values. FeedbackHandler
 * gathers positive sn0 values during each window, packs them into range strings such as "3-5,8"
 * and, through FeedbackWatcher, resends them every feedbackInterval until they are acked or
 * retries run out; acks can also lengthen that interval. CombPackHandler keeps partial packets in
 * a map until they are complete or older than maxCombPackTime. Process and the timer tasks both
 * touch the sn0 set, the pending-report map and the partial-packet map, so each is locked with
 * synchronized.
 */
package com.zenralio.net.wbp.datalayer.process;

import com.zenralio.net.wbp.datalayer.IWBPDataProcessEventListener;
import com.zenralio.net.wbp.datalayer.IWBPPackListener;
import com.zenralio.net.wbp.datalayer.NetDataLayer;
import com.zenralio.net.wbp.datalayer.PidGenerator;
import com.zenralio.net.wbp.datalayer.packet.WBPFragment;
import com.zenralio.net.wbp.datalayer.packet.WBPPacket;
import com.zenralio.net.wbp.exception.WBPError;
import com.zenralio.net.wbp.exception.WBPException;
import com.zenralio.net.wbp.log.Logger;
import com.zenralio.net.wbp.scheduler.TaskHolder;
import com.zenralio.net.wbp.scheduler.TimerScheduler;
import com.zenralio.net.wbp.translayer.address.IAddress;
import com.zenralio.net.wbp.translayer.address.IPAddress;
import com.zenralio.net.wbp.utils.ParamsUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public class WBPDataFactory
{
	public static enum Params
	{
		MaxCombPackTime,
		MaxFeedbackTimes,
		FeedbackIntervalTime,
		FeedbackWindowTime
	}
	
	private static Logger logger = Logger.getLogger(WBPDataFactory.class);
	private IAddress fromAddr;
	private long sid0;
	private IWBPPackListener wbpListener;
	private IWBPDataProcessEventListener wbpDataProcessEvtListener;
	private TimerScheduler timerScheduler;
	
	private FeedbackHandler feedbackHandler;
	private CombPackHandler combPackHandler;

	// 反馈间隔时间
	private int feedbackInterval;
	// 最大重组时间
	private int maxCombPackTime;
	// 最大重传次数
	private int maxFeedbackTimes;
	// 反馈窗口时间
	private int feedbackWindowTime;
	
	public static WBPDataFactory create(long sid0
			, IWBPPackListener wbpListener
			, IWBPDataProcessEventListener wbpDataProcessEvtListener
			, TimerScheduler scheduler)
	{
		return new WBPDataFactory(sid0, wbpListener, wbpDataProcessEvtListener, scheduler);
	}
	
	public WBPDataFactory(long sid0
			, IWBPPackListener wbpListener
			, IWBPDataProcessEventListener wbpDataProcessEvtListener
			, TimerScheduler scheduler)
	{
		setSid0(sid0);

		this.wbpListener = wbpListener;
		this.wbpDataProcessEvtListener = wbpDataProcessEvtListener;
		this.timerScheduler = scheduler;
	}

	/**
	 * 初始化data层
	 * @param inits
	 */
	public void init(Properties inits)
	{
		// A missing NetLinkType falls back to broadband, which takes the final else branch. Each
		// branch reads the four keys; the link type only changes the defaults: satellite
		// 2000/30000/5/500 ms, adsl 2000/10000/5/500 ms, other 200/3000/5/100 ms.
		NetDataLayer.NetLinkType linkType = NetDataLayer.NetLinkType.isWhat(ParamsUtils.getString(inits, NetDataLayer.Params.NetLinkType.name(), NetDataLayer.NetLinkType.boardband.name()));
		if(linkType == NetDataLayer.NetLinkType.satellite)
		{
			this.feedbackInterval = ParamsUtils.getInt(inits, Params.FeedbackIntervalTime.name(), 2000);
			this.maxCombPackTime = ParamsUtils.getInt(inits, Params.MaxCombPackTime.name(), 30000);
			this.maxFeedbackTimes = ParamsUtils.getInt(inits, Params.MaxFeedbackTimes.name(), 5);
			this.feedbackWindowTime = ParamsUtils.getInt(inits, Params.FeedbackWindowTime.name(), 500);
		}
		else if(linkType == NetDataLayer.NetLinkType.adsl)
		{
			this.feedbackInterval = ParamsUtils.getInt(inits, Params.FeedbackIntervalTime.name(), 2000);
			this.maxCombPackTime = ParamsUtils.getInt(inits, Params.MaxCombPackTime.name(), 10000);
			this.maxFeedbackTimes = ParamsUtils.getInt(inits, Params.MaxFeedbackTimes.name(), 5);
			this.feedbackWindowTime = ParamsUtils.getInt(inits, Params.FeedbackWindowTime.name(), 500);
		}
		else
		{
			this.feedbackInterval = ParamsUtils.getInt(inits, Params.FeedbackIntervalTime.name(), 200);
			this.maxCombPackTime = ParamsUtils.getInt(inits, Params.MaxCombPackTime.name(), 3000);
			this.maxFeedbackTimes = ParamsUtils.getInt(inits, Params.MaxFeedbackTimes.name(), 5);
			this.feedbackWindowTime = ParamsUtils.getInt(inits, Params.FeedbackWindowTime.name(), 100);
		}
		
		// The handlers must be built after the timing fields are set, because their constructors
		// schedule tasks with feedbackWindowTime. Process cannot run before init, since both
		// handlers are null until this point.
		combPackHandler = new CombPackHandler();
		feedbackHandler = new FeedbackHandler();
		
		logger.i("data factory init success.[feedbackInterval=%dms, maxCombPackTime=%dms, maxFeedbackTimes=%d, feedbackWindowTime=%d]"
				, this.feedbackInterval
				, this.maxCombPackTime
				, this.maxFeedbackTimes
				, this.feedbackWindowTime);
	}
	
	/**
	 * wbp顶层数据包处理
	 * @param packets
	 */
	public void process(List<WBPPacket> packets)
		throws WBPException
	{
		// Each packet is first recorded for sn0 feedback, then, if it is a fragment, merged into
		// its partial packet. An incomplete result is skipped quietly and waits for more
		// fragments.
		try
		{
			Iterator<WBPPacket> it = packets.iterator();
			while(it.hasNext())
			{
				WBPPacket p = it.next();

				WBPPacket pkt = p;

				// sn0 完整性检查
				feedbackHandler.check(p);
				
				if(pkt.isFragment())
				{
					logger.d("recv fragment packet (url:%s, cid:%d, sn0:%d, sn:%d, fragSize:%d, fragNo:%d)"
							, p.getFrom().getUrl()
							, p.getCid()
							, p.getHeader().getSn0()
							, p.getHeader().getSn()
							, p.getHeader().getFragmentSize()
							, p.getHeader().getFragmentNo());
					
					// handle returns the shared accumulating packet, not p, so pkt reports
					// completion over all the fragments received so far.
					pkt = combPackHandler.handle(p);
				}

				// Complete packets are sent to exactly one target: feedback, ack, hi and hello are
				// control packets, and anything else goes to wbpListener as data.
				if(pkt.isComplete())
				{
					// 网络层反馈包
					if(pkt.isFeedback())
					{
						logger.d("recv feedback (url:%s, cid:%d, sn0:%d, sn:%d, sn0s:%s)"
								, pkt.getFrom().getUrl()
								, pkt.getCid()
								, pkt.getHeader().getSn0()
								, pkt.getHeader().getSn()
								, pkt.getContentLength() > 0 ? new String(pkt.getContent()) : "");
						wbpDataProcessEvtListener.onFeedback(pkt);
					}
					// recv ack
					else if(pkt.isAck())
					{
						logger.d("recv ack packet (url:%s, cid:%d, sn0:%d, sn:%d)"
								, p.getFrom().getUrl()
								, p.getCid()
								, p.getHeader().getSn0()
								, p.getHeader().getSn());
						// An ack clears pending feedback reports and may lengthen
						// feedbackInterval. It is not passed on to any listener.
						feedbackHandler.ack(p);
					}
					// recv hi
					else if(pkt.isHi())
					{
						logger.d("recv hi packet (url:%s, cid:%d, sn0:%d, sn:%d)"
								, p.getFrom().getUrl()
								, p.getCid()
								, p.getHeader().getSn0()
								, p.getHeader().getSn());
						wbpDataProcessEvtListener.onHi(pkt);
					}
					else if(pkt.isHello())
					{
						logger.d("recv hello packet (url:%s, cid:%d, sn0:%d, sn:%d)"
								, p.getFrom().getUrl()
								, p.getCid()
								, p.getHeader().getSn0()
								, p.getHeader().getSn());
						wbpDataProcessEvtListener.onHello(pkt);
					}
					else
					{
						logger.d("recv data packet (url:%s, cid:%d, sn0:%d, sn:%d)"
								, pkt.getFrom().getUrl()
								, pkt.getCid()
								, pkt.getHeader().getSn0()
								, pkt.getHeader().getSn());
						wbpListener.onPacket(pkt);
					}
				}
			}
		}
		catch(WBPException e)
		{
			// WBPException passes through as it is; any other failure is wrapped as
			// WBPError.unkown, so callers only need to catch WBPException.
			throw e;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new WBPException(WBPError.unkown, e);
		}
	}

	/**
	 * @return the sid0
	 */
	public long getSid0() {
		return sid0;
	}

	/**
	 * @param sid0 the sid0 to set
	 */
	public void setSid0(long sid0) {
		this.sid0 = sid0;
	}
	
	/**
	 * @return the fromAddr
	 */
	public IAddress getFromAddr() {
		return fromAddr;
	}

	/**
	 * 保存地址的副本
	 * @param fromAddr the fromAddr to set
	 */
	public void setFromAddr(IAddress fromAddr) {
		// Stores a new IPAddress built from the address and port, so later changes to the caller's
		// object do not reach fromAddr.
		this.fromAddr = new IPAddress(fromAddr.getAddress(),fromAddr.getPort());
	}

	public class FeedbackHandler
	{
		/**
		 * The TreeSet keeps the sn0 values sorted, and formatSn0s relies on that order to find
		 * consecutive runs.
		 */
		private Set<Integer> sn0s = new TreeSet<Integer>();
		private FeedbackWindowWatcher feedbackWindowWatcher = new FeedbackWindowWatcher();
		private FeedbackWatcher feedbackWatcher;
		private PidGenerator idGenerator;
		
		public FeedbackHandler()
		{
			// Starts the window watcher at once. It then reschedules itself every
			// feedbackWindowTime ms.
			feedbackWindowWatcher.setTask(timerScheduler.addTask(feedbackWindowWatcher, feedbackWindowTime));
			this.idGenerator = new PidGenerator(0x7fff);
			this.feedbackWatcher = new FeedbackWatcher();
		}
		
		/**
		 * Returns true only when this sn0 has already been recorded in the current window. It
		 * returns false for a new sn0, for sn0 <= 0 and when any exception is thrown.
		 */
		public boolean check(WBPPacket p)
		{
			try
			{
				// When the sender's url matches the stored one, fromAddr is replaced with a copy
				// of this packet's address, which keeps its address and port current.
				if(getFromAddr().getUrl().equals(p.getFrom().getUrl()))
				{
					setFromAddr(p.getFrom());
				}
				
				if(p.getHeader().getSn0() <= 0)
				{
					return false;
				}
				
				// Marks the window active so the next expiry check sends feedback. Packets without
				// a positive sn0 returned above, so they never start a feedback round.
				feedbackWindowWatcher.updateWindowTime();
				
				synchronized(sn0s)
				{
					if(!sn0s.contains(p.getHeader().getSn0()))
					{
						sn0s.add(p.getHeader().getSn0());
						return false;
					}
				}
				return true;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}
		
		/**
		 * The interval only grows. If feedbackInterval is 200 and an ack is 350 ms old, it becomes
		 * 350; an ack 8000 ms old sets it to the 5000 cap.
		 */
		public void ack(WBPPacket p)
		{
			// 动态调整反馈间隔时间
			long t = System.currentTimeMillis();
			long delay = t - p.getHeader().getTiemstamps();
			if(delay > feedbackInterval)
			{
				feedbackInterval = (int) delay;
				
				if(feedbackInterval > 5000)
				{
					feedbackInterval = 5000;
				}
				
				logger.d("change feedback interval time to %d", delay);
			}
			
			feedbackWatcher.ack(p.getHeader().getSn());
		}
		
		/**
		 * Turns the sorted sn0 values into comma-separated single values and ranges. Tracing
		 * {3,4,5,8}: 4 and 5 extend the run from 3, the gap to 8 writes "3-5", and the last value
		 * adds ",8", giving "3-5,8". {7} gives "7", {3,5,6} gives "3,5-6", and an empty set gives
		 * "".
		 */
		private String formatSn0s(Set<Integer> sn0s)
		{
			StringBuffer sn0sData = new StringBuffer();
			Iterator<Integer> it = sn0s.iterator();
			
			// A first of 0 means no run has started yet. This works because check only adds sn0
			// values greater than 0.
			int first = 0, pre = 0, next = 0;
			while(it.hasNext())
			{
				if(first == 0)
				{
					first = it.next();
					pre = next = first;
					
					if(!it.hasNext())
					{
						if(sn0sData.length() > 0)
						{
							sn0sData.append(",");
						}
						sn0sData.append(first);
					}
				}
				else
				{
					pre = next;
					next = it.next();
					int diff = next - pre;
					// A consecutive value only extends the run; the run is written out when a gap
					// appears or the values run out.
					if(diff == 1)
					{
						if(!it.hasNext())
						{
							if(sn0sData.length() > 0)
							{
								sn0sData.append(",");
							}
							sn0sData.append(first + "-" + next);
						}
						continue;
					}
					
					if(first == pre)
					{
						if(sn0sData.length() > 0)
						{
							sn0sData.append(",");
						}
						sn0sData.append(first);
					}
					else
					{
						if(sn0sData.length() > 0)
						{
							sn0sData.append(",");
						}
						sn0sData.append(first + "-" + pre);
					}
					
					// After a gap, next starts the new run, or, if it is the last value, it is
					// written on its own.
					if(it.hasNext())
					{
						pre = next;
						first = next;
					}
					else
					{
						// 最后一个不连续的sn0单独追加
						sn0sData.append("," + next);
						first = pre = next = 0;
					}
				}
			}
			
			return sn0sData.toString();
		}
		
		/**
		 * sn0 feedback
		 */
		public void feedback()
		{
			// The set is formatted and cleared under one lock, so an sn0 added by check lands
			// either in this report or in the next one.
			String sn0sData = "";
			synchronized(sn0s)
			{
				sn0sData = formatSn0s(sn0s);
				sn0s.clear();
			}
			if(sn0sData.isEmpty())
			{
				return;
			}
			
			// Restarting the watcher cancels any pending resend and sets the retry count to zero
			// before the new report is sent straight away.
			feedbackWatcher.resetWatcher();
			// The generator's id becomes the report's sn, which a later ack names to clear it.
			feedbackWatcher.feedback(idGenerator.getId(), sn0sData);
		}
		
		public class FeedbackWindowWatcher implements Runnable
		{
			private TaskHolder task;
			private long time = System.currentTimeMillis();
			private boolean bWindowActive = false;
			
			public FeedbackWindowWatcher()
			{
			}
			
			@Override
			public void run()
			{
				if(isWindowExpire())
				{
					feedback();
				}
				setTask(timerScheduler.addTask(this, feedbackWindowTime));
			}

			/**
			 * @return the task
			 */
			public TaskHolder getTask()
			{
				return task;
			}

			/**
			 * @param task the task to set
			 */
			public void setTask(TaskHolder task)
			{
				this.task = task;
			}

			public synchronized void updateWindowTime()
			{
				bWindowActive = true;
			}
			
			public synchronized boolean isWindowExpire()
			{
				long curTime = System.currentTimeMillis();
				// Expires only when more than feedbackWindowTime ms have passed since the last
				// expiry and a packet has arrived since then. With a 100 ms window, a packet
				// arriving just after an expiry is reported on the first run more than 100 ms
				// after that expiry.
				if(curTime - time > feedbackWindowTime && bWindowActive)
				{
					time = curTime;
					bWindowActive = false;
					return true;
				}
				return false;
			}
		}
		
		public class FeedbackWatcher implements Runnable
		{
			private int repeatNum;
			private TaskHolder task;
			private boolean bGiveup = false;
			private Map<Integer, String> sn0sMap = new LinkedHashMap<Integer, String>();
			private int lastSn;
			
			public FeedbackWatcher()
			{
			}
			
			/**
			 * Gives up once repeatNum reaches maxFeedbackTimes or bGiveup has been set.
			 */
			public synchronized boolean isGiveup()
			{
				if(repeatNum < maxFeedbackTimes && bGiveup == false)
				{
					return false;
				}
				return true;
			}
			
			/**
			 * Removing the old task first keeps only one resend timer for this watcher.
			 */
			public void resetWatcher()
			{
				if(task != null)
				{
					timerScheduler.removeTask(task);
				}
				
				// repeat feedback
				task = timerScheduler.addTask(this, feedbackInterval);
				repeatNum = 0;
				bGiveup = false;
			}
			
			/**
			 * Every unacked report is resent together with the newest one, joined in insertion
			 * order and tagged with lastSn. A null sn0s, as passed by run, only resends what is
			 * pending.
			 */
			public synchronized void feedback(int sn, String sn0s)
			{
				StringBuffer sb = new StringBuffer();
				synchronized(sn0sMap)
				{
					this.lastSn = sn;
					
					if(sn0s != null)
					{
						sn0sMap.put(sn, sn0s);
					}
					
					Iterator<Integer> it = sn0sMap.keySet().iterator();
					while(it.hasNext())
					{
						sb.append(sn0sMap.get(it.next()));
						if(it.hasNext())
						{
							sb.append(",");
						}
					}
				}
				
				// When acks have emptied the map, nothing is sent and repeatNum does not change.
				if(sb.length() == 0)
				{
					return;
				}
				
				logger.d("send feedback packet(url:%s, cid:%d, sn:%d, sn0s:%s)"
						, getFromAddr()
						, getSid0()
						, lastSn
						, sb.toString());
				
				WBPPacket p = WBPPacket.buildFeedback(getFromAddr(), getSid0(), lastSn);
				p.setContent(sb.toString().getBytes());
				
				wbpDataProcessEvtListener.feedback(p);
				// The immediate send in feedback() counts as well. With maxFeedbackTimes 5, that
				// is one send plus four timed resends before giving up.
				repeatNum++;
			}
			
			/**
			 * Drops every pending report that stands whole, between commas, in the acknowledged
			 * one, so "8" is not taken for part of "3-5,18". An unknown sn leaves sn0s empty,
			 * which matches only empty strings.
			 */
			public synchronized void ack(int sn)
			{
				String sn0s = "";
				synchronized(sn0sMap)
				{
					if(sn0sMap.containsKey(sn))
					{
						sn0s = sn0sMap.get(sn);
					}
					
					// remove item from sn0map
					Iterator<Integer> it = sn0sMap.keySet().iterator();
					while(it.hasNext())
					{
						int sn1 = it.next();
						String sn0s1 = sn0sMap.get(sn1);

						// Commas are added on both sides so that only whole report strings match.
						if(("," + sn0s + ",").indexOf("," + sn0s1 + ",") != -1)
						{
							it.remove();
							logger.d("remove feedback(sn:%d, sn0s:%s)", sn1, sn0s1);
						}
					}
				}
			}
			
			@Override
			public void run()
			{
				// Resends the pending reports, then keeps the timer going; after giving up it
				// drops every pending report instead.
				feedback(lastSn, null);
				
				if(!isGiveup())
				{
					setTask(timerScheduler.addTask(this, feedbackInterval));
				}
				else
				{
					synchronized(sn0sMap)
					{
						sn0sMap.clear();
					}
				}
			}
	
			/**
			 * @return the task
			 */
			public TaskHolder getTask() {
				return task;
			}
	
			/**
			 * @param task the task to set
			 */
			public void setTask(TaskHolder task) {
				this.task = task;
			}

			/**
			 * @param bGiveup the bGiveup to set
			 */
			public void setbGiveup(boolean bGiveup) {
				this.bGiveup = bGiveup;
			}

			/**
			 * @return the lastSn
			 */
			public int getSn() {
				return lastSn;
			}
		}
	}

	public class CombPackHandler
	{
		private Map<String, WBPPacket> waitCombPackets = new HashMap<String, WBPPacket>();
		private TimeoutWatcher timeoutWatcher = new TimeoutWatcher();
		
		public CombPackHandler()
		{
			// first check after 5 seconds
			timeoutWatcher.setTask(timerScheduler.addTask(timeoutWatcher, 5000));
		}
		
		/**
		 * Builds a key from sn plus the sender address for requests and notifies, or from sn plus
		 * the destination address for responses. Any other packet gets one fixed key.
		 */
		public String getId(WBPPacket p)
		{
			if(p.isRequest() || p.isNotify())
			{
				return String.format("%d.%s", p.getHeader().getSn(), p.getFrom());
			}
			// response
			else if(p.isResponse())
			{
				return String.format("%d.%s", p.getHeader().getSn(), p.getTo());
			}
			return "00000000.00000000";
		}
		
		/**
		 * 分片合并
		 * @param p
		 * @return
		 */
		public WBPPacket handle(WBPPacket p)
		{
			WBPPacket pkt = null;
			
			// The first fragment of a packet becomes the holder that later fragments are added to.
			// Lookup and insert share one lock, so two fragments of the same packet cannot both
			// register.
			synchronized(waitCombPackets)
			{
				// get exist packet
				pkt = waitCombPackets.get(p.getId());
				if(pkt == null)
				{
					pkt = p;
					waitCombPackets.put(pkt.getId(), pkt);
				}
			}
			
			// add to pkt
			pkt.addFragment(new WBPFragment(p.getHeader(), p.getContent()));
			
			if(pkt.isComplete())
			{
				synchronized(waitCombPackets)
				{
					// The entry is removed before combine, so a finished packet is never expired
					// later by handleTimeout.
					waitCombPackets.remove(pkt.getId());
				}
				
				// change content to one byte array
				pkt.combine();
				
				logger.d("combina data packet(url:%s, cid:%d, sn0:%d, sn:%d)"
						, pkt.getFrom().getUrl()
						, pkt.getCid()
						, pkt.getHeader().getSn0()
						, pkt.getHeader().getSn());
			}
			
			return pkt;
		}
		
		/**
		 * 处理重组超时
		 */
		public void handleTimeout()
		{
			synchronized(waitCombPackets)
			{
				if(waitCombPackets.isEmpty())
				{
					return;
				}
				
				logger.d("wait comb packet size:%d", waitCombPackets.size());
				
				Iterator<String> it = waitCombPackets.keySet().iterator();

				while(it.hasNext())
				{
					WBPPacket pkt = waitCombPackets.get(it.next());
					
					// 当包的数据处于不完整状态且时间大于最大的重组时间，删掉该包
					long t = System.currentTimeMillis();
					// Age is counted from the packet's creation time. With maxCombPackTime 3000, a
					// partial packet created 3500 ms ago is dropped and its fragments are lost.
					long diff = t - pkt.getCreateTime();
					if(diff  > maxCombPackTime)
					{
						logger.d("remove timeout combina data packet(url:%s, cid:%d, sn0:%d, sn:%d)"
								, pkt.getFrom().getUrl()
								, pkt.getCid()
								, pkt.getHeader().getSn0()
								, pkt.getHeader().getSn());
						
						// Removing through the iterator avoids a ConcurrentModificationException
						// while looping over the key set.
						it.remove();
					}
				}
			}
		}
		
		public class TimeoutWatcher implements Runnable
		{
			private TaskHolder task;
			
			public void setTask(TaskHolder task)
			{
				this.task = task;
			}
			
			public TaskHolder getTask()
			{
				return task;
			}
			
			@Override
			public void run()
			{
				handleTimeout();
				// The first check runs after 5000 ms; after that it runs every feedbackWindowTime
				// ms, not every maxCombPackTime.
				setTask(timerScheduler.addTask(this, feedbackWindowTime));
			}
		}
	}
}
