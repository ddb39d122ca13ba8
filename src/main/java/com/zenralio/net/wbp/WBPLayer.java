/*
 * Sits between the data layer and the context. Incoming packets are wrapped as a request, response
 * or notify and queued; a scheduler task drains the queue, drops repeats seen within 5 s, and runs
 * each remaining item as a pool task. Responses first go to the response handler, which matches
 * them by sn to watchers registered when a request or notify was sent with a positive timeout.
 * Unmatched responses, and all requests and notifies, go to the processor. Each watcher is also a
 * timer task that on expiry pushes a noResponse response through the same matching path, so only
 * the first of timeout or real response reaches the listener.
 */
package com.zenralio.net.wbp;

import com.zenralio.net.wbp.datalayer.INetDataLayer;
import com.zenralio.net.wbp.datalayer.IWBPPackListener;
import com.zenralio.net.wbp.datalayer.packet.WBPPacket;
import com.zenralio.net.wbp.exception.WBPError;
import com.zenralio.net.wbp.exception.WBPException;
import com.zenralio.net.wbp.log.Logger;
import com.zenralio.net.wbp.packet.WBP;
import com.zenralio.net.wbp.packet.WBPNotify;
import com.zenralio.net.wbp.packet.WBPRequest;
import com.zenralio.net.wbp.packet.WBPResponse;
import com.zenralio.net.wbp.scheduler.TaskHolder;
import com.zenralio.net.wbp.scheduler.TaskScheduler;
import com.zenralio.net.wbp.scheduler.TimerContext;
import com.zenralio.net.wbp.scheduler.TimerScheduler;
import com.zenralio.net.wbp.translayer.INetTransLayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Timer;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * wbp层处理网络层发来的wbp消息，并发出wbp响应
 *
 */
public class WBPLayer implements IWBPCarrier {
	/**
	 * Property names that WBPContext.init reads for the pool size, queue size and log level.
	 */
	public enum Params {
		WBPHandleThreads,
		WBPHandleQueueSize,
		LogLevel,
	}
	
	private Logger logger = Logger.getLogger(WBPLayer.class);
	private INetDataLayer dataLayer;
	private INetTransLayer transLayer;
	private IWBPProcessor processor;
	private WBPHandlerScheduler wbpHandleScheduler;
	private TaskScheduler taskScheduler;
	private Timer timer;
	/**
	 * Holds the response timeouts; timer drives it at the context's tick duration.
	 */
	private TimerScheduler timerScheduler;
	private ResponseHandler responseHandler;
	
	/**
	 * wbp层的监听器，只要wbp层的数据就绪就会执行
	 */
	private IWBPPackListener wbpListener = new IWBPPackListener() {
		// Runs on the data layer's side; it only wraps and queues the packet, so handling happens
		// on the pool. A packet that is none of the three kinds is dropped.
		@Override
		public void onPacket(WBPPacket packet) {
			if (packet.isRequest()) {
				wbpHandleScheduler.add(new WBPRequest(packet));
			} else if (packet.isResponse()) {
				wbpHandleScheduler.add(new WBPResponse(packet));
			} else if (packet.isNotify()) {
				wbpHandleScheduler.add(new WBPNotify(packet));
			}
		}
	};
	
	/**
	 * 内部使用，响应事件先在内部处理完，请求事件传递给上层来处理
	 */
	private IWBPProcessor innerProcessor = new IWBPProcessor() {
		@Override
		public boolean onResponse(WBPResponse response, WBPLayer wbpLayer) {
			// The watcher map gets first claim; only a response with no waiting watcher is passed
			// on to the processor.
			boolean bResponse = WBPLayer.this.responseHandler.add(response);
			if (!bResponse) {
				if (WBPLayer.this.processor != null)
					bResponse = WBPLayer.this.processor.onResponse(response, wbpLayer);
			}
			return bResponse;
		}

		@Override
		public boolean onRequest(WBPRequest request, WBPLayer wbpLayer) {
			if (WBPLayer.this.processor != null) {
				return WBPLayer.this.processor.onRequest(request, wbpLayer);
			}
			// With no processor set, requests and notifies are reported as not handled.
			return false;
		}

		@Override
		public boolean onNotify(WBPNotify notify, WBPLayer wbpLayer) {
			if (WBPLayer.this.processor != null) {
				return WBPLayer.this.processor.onNotify(notify, wbpLayer);
			}
			return false;
		}
	};
	
	public WBPLayer(INetTransLayer transLayer, INetDataLayer dataLayer, TaskScheduler scheduler) {
		this.transLayer = transLayer;
		this.dataLayer = dataLayer;
		this.taskScheduler = scheduler;
	}
	
	public void setProcessor(IWBPProcessor processor) {
		this.processor = processor;
	}
	
	public void init(Properties inits) {
		try {
			timerScheduler = new TimerScheduler(new TimerContext(60, 100));
			timer = new Timer();
			// The first tick fires at once, and the timer is running before any send can add a
			// timeout task.
			timer.scheduleAtFixedRate(timerScheduler, 0, timerScheduler.getTimerContext().getTickDuration());
			
			this.responseHandler = new ResponseHandler();
			
			// The listener and its queue exist before the transport starts, so early packets are
			// not lost.
			this.wbpHandleScheduler = new WBPHandlerScheduler();
			dataLayer.setWBPListener(this.wbpListener);
			// The transport is initialised before the data layer, which receives it as an
			// argument.
			transLayer.init(inits);
			dataLayer.init(inits, transLayer, taskScheduler);
			
			// The drain loop starts running once the task scheduler itself is started, which
			// WBPContext does after this method returns.
			this.taskScheduler.registerFixedTask(wbpHandleScheduler, WBPHandlerScheduler.TAG);
			logger.i("wbpLayer init success.");
		} catch (WBPException e) {
			throw e;
		} catch (Exception e) {
			// Any other failure is wrapped as WBPError.unkown, so callers only see WBPException.
			throw new WBPException(WBPError.unkown, e);
		}
	}
	
	public void uninit() {
		// The first step that throws ends the sequence, and the exception is discarded.
		try {
			dataLayer.uninit();
			transLayer.uninit();
			// Each still-pending listener is told noResponse, with a null response.
			responseHandler.uninit();
			timer.cancel();
			timerScheduler.cancel();
		}catch(Exception e) {}
	}
	
	/**
	 * 直接使用发送请求包的形式，这里不处理异步，同步，响应回调
	 * @param req
	 * @throws WBPException
	 */
	public void sendRequest(WBPRequest req) throws WBPException {
		// Sends the packet without registering a watcher, so any reply goes to the processor.
		dataLayer.send(req.toPacket());
	}
	
	public void sendResponse(WBPResponse resp) throws WBPException {
		dataLayer.send(resp.toPacket());
	}
	
	public void sendNotify(WBPNotify req) throws WBPException{
		dataLayer.send(req.toPacket());
	}
	
	/**
	 * wbp处理调度器，尝试处理从网络层收到的wbp请求/响应/通知
	 */
	public class WBPHandlerScheduler implements Runnable {
		
		public static final String TAG = "WBPHandler";
		/**
		 * Filled by the packet listener and emptied only by run(); add and poll take the same lock
		 * on it.
		 */
		private Queue<WBP> wbpQueue;
		
		/**
		 * Key is "type_sn_from_to" mapped to the time first seen. Within 5 s a duplicate with the
		 * same key is dropped, e.g. a retransmit of request sn 7 from the same peer; a request and
		 * a response with the same sn stay apart.
		 */
		private Map<String, Long> handledWbpMap;
		
		public WBPHandlerScheduler() {
			this.wbpQueue = new LinkedBlockingQueue<WBP>();
			handledWbpMap = new HashMap<String, Long>();
		}
		
		public void add(WBP wbp) {
			synchronized (wbpQueue) {
				wbpQueue.add(wbp);
			}
		}
		
		@Override
		public void run() {
			try {
				// Each pass first purges keys older than 5000 ms, then takes at most one item;
				// with the queue empty it sleeps 1 ms before trying again.
				while(!Thread.interrupted()) {
					try {
						// 清理
						long cur = System.currentTimeMillis();
						if (!handledWbpMap.isEmpty()) {
							Iterator<String> it = handledWbpMap.keySet().iterator();
							while (it.hasNext()) {
								String k = it.next();
								long t = handledWbpMap.get(k);
								// For example, a key stored at t=1000 is kept through t=6000 and
								// purged on the first pass at 6001 or later.
								if (cur - t > 5000) {
									it.remove();
								}
							}
						}
						
						// 工作
						WBP wbp = null;
						synchronized(wbpQueue) {
							if(!wbpQueue.isEmpty()) {
								wbp = wbpQueue.poll();
							}
						}
						
						if (wbp != null) {
							// from and to are formatted with their string form, so the same sn
							// from another peer gives a different key.
							String key = String.format("%d_%d_%s_%s", wbp.getType(), wbp.getSn(), wbp.getFrom(), wbp.getTo());
							if (!handledWbpMap.containsKey(key)) {
								handledWbpMap.put(key, cur);
								// Handling runs on the pool, so slow user code does not hold up
								// the loop.
								taskScheduler.execute(new WBPHandler(wbp));
							}
						} else {
							Thread.sleep(1);
						}
					} catch (InterruptedException e) {
						// Interruption ends the loop; any other exception is discarded and the
						// loop goes on with the next item.
						break;
					} catch (Exception e) {}
				}
			} catch(Exception e) {}
		}
	}
	
	/**
	 * wbp处理器（响应先在内部处理完，请求和通知传递给上层处理）
	 *
	 */
	public class WBPHandler implements Runnable {
		private WBP wbp;
		public WBPHandler(WBP wbp) {
			this.wbp = wbp;
		}
		
		@Override
		public void run() {
			// WBPNotify extends WBPRequest, so it is tested first.
			if (wbp instanceof WBPNotify) {
				innerProcessor.onNotify((WBPNotify)wbp, WBPLayer.this);
			} else if (wbp instanceof WBPRequest) {
				innerProcessor.onRequest((WBPRequest)wbp, WBPLayer.this);
			} else if (wbp instanceof WBPResponse) {
				innerProcessor.onResponse((WBPResponse)wbp, WBPLayer.this);
			}
		}
	}
	
	/**
	 * 响应处理器
	 *
	 */
	public class ResponseHandler {
		/**
		 * Timeout task for one sent request or notify. When it runs, it builds a response with the
		 * same sn and the noResponse code and feeds it to add(WBPResponse), so a timeout takes the
		 * same path as a real reply.
		 */
		public class ResponseWatcher implements Runnable {
			private WBP wbp;
			private TaskHolder task;
			private IWBPResonpseListener responseListener;
			
			public ResponseWatcher(WBP wbp, IWBPResonpseListener respListener) {
				this.wbp = wbp;
				setTask(null);
				setResponseListener(respListener);
			}
			
			@Override
			public void run() {
				if (wbp instanceof WBPRequest) {
					add(new WBPResponse((WBPRequest)wbp, WBPError.noResponse.getCode()));
				} else if (wbp instanceof WBPNotify) {
					add(new WBPResponse((WBPNotify)wbp, WBPError.noResponse.getCode()));
				}
			}

			public TaskHolder getTask() {
				return task;
			}

			public void setTask(TaskHolder task) {
				this.task = task;
			}

			public IWBPResonpseListener getResponseListener() {
				return responseListener;
			}

			public void setResponseListener(IWBPResonpseListener responseListener) {
				this.responseListener = responseListener;
			}

			public WBP getWbp() {
				return wbp;
			}

			public void setWbp(WBP wbp) {
				this.wbp = wbp;
			}
		}
		
		/**
		 * Pending watchers keyed by sn alone; a new watch with an sn already present replaces the
		 * earlier watcher.
		 */
		Map<Integer, ResponseWatcher> respWatchers = new HashMap<Integer, ResponseWatcher>();
		
		public void init() {
			
		}
		
		public void uninit() {
			// Listeners are called while the map lock is held.
			synchronized(respWatchers) {
				if (respWatchers.isEmpty())
					return;
				
				Iterator<Integer> it = respWatchers.keySet().iterator();
				while(it.hasNext()) {
					ResponseWatcher watcher = respWatchers.get(it.next());
					watcher.responseListener.onError(WBPError.noResponse, null);
				}
			}
		}
		
		public void add(WBPNotify notify, IWBPResonpseListener notifyResponseListener, int timeout) {
			addWatch(notify, notifyResponseListener, timeout);
		}
		
		public void add(WBPRequest req, IWBPResonpseListener responseListener, int timeout) {
			addWatch(req, responseListener, timeout);
		}
		
		private void addWatch(WBP wbp, IWBPResonpseListener responseListener, int timeout) {
			ResponseWatcher watcher = new ResponseWatcher(wbp, responseListener);
			synchronized(respWatchers) {
				// The watcher is in the map before its timeout is scheduled, so a timeout firing
				// at once still finds it.
				respWatchers.put(wbp.getSn(), watcher);
				logger.d("add response watcher %d", wbp.getSn());
				watcher.setTask(timerScheduler.addTask(watcher, timeout));
			}
		}
		
		/**
		 * Called by WBPHandler for real responses and by ResponseWatcher for timeouts. It returns
		 * false when no watcher holds this sn, for example a second reply after the first one or
		 * the timeout already took the watcher.
		 */
		public boolean add(WBPResponse resp) {
			// Taken out of the map under its lock, so of a timed-out and a real response for the
			// same sn only the first finds the watcher.
			ResponseWatcher watcher = removeWatch(resp.getSn());
			if (watcher == null) {
				logger.d("not found response watcher %d", resp.getSn());
				return false;
			}
			// Cancels the timeout, which is no longer needed.
			if (watcher.getTask() != null)
				timerScheduler.removeTask(watcher.getTask());
			
			// Asks the data layer to drop what it holds for this peer and sn, now that the
			// exchange is finished.
			dataLayer.removeCachePacket(resp.getFrom(), resp.getSn());
			
			// Code 0 means success; any other code, including the noResponse code a timeout
			// writes, goes to onError as mapped by WBPError.whatis.
			if (resp.getResponseCode() == 0) {
				watcher.getResponseListener().onSuccess(resp);
			} else {
				watcher.getResponseListener().onError(WBPError.whatis(resp.getResponseCode()), resp);
			}
			return true;
		}
		
		private ResponseWatcher removeWatch(int sn) {
			synchronized (respWatchers) {
				ResponseWatcher watcher = respWatchers.remove(sn);
				logger.d("remove response watcher %d", sn);
				return watcher;
			}
		}
		
		public ResponseWatcher getWatcher(int sn) {
			synchronized(respWatchers) {
				if (respWatchers.containsKey(sn))
					return respWatchers.get(sn);
				else
					return null;
			}
		}
	}

	@Override
	public void send(WBPRequest request, IWBPResonpseListener respListener, int timeout) throws WBPException {
		// With a timeout of 0 or less no watcher is registered; the send is fire-and-forget, and
		// any reply goes to the processor. Otherwise the watcher is added before sending, so a
		// fast reply still finds it.
		if (timeout > 0)
			responseHandler.add(request, respListener, timeout);
		try {
			sendRequest(request);
		} catch(WBPException e) {
			// Only the map entry is removed; when the timeout task later fires, add finds no
			// watcher and does nothing.
			responseHandler.removeWatch(request.getSn());
			throw e;
		}
	}

	@Override
	public void send(WBPResponse response) throws WBPException {
		// Responses are never watched; they are sent straight out.
		sendResponse(response);
	}

	@Override
	public void send(WBPNotify notify, IWBPResonpseListener respListener, int timeout) throws WBPException {
		// Same watcher rules as for requests: a positive timeout registers one before sending, and
		// it is removed if the send throws.
		if (timeout > 0)
			responseHandler.add(notify, respListener, timeout);
		try {
			sendNotify(notify);
		} catch(WBPException e) {
			responseHandler.removeWatch(notify.getSn());
			throw e;
		}
	}
}
