/*
 * Shared base of client and server: properties collected by setProperty are read in init, which
 * builds the task scheduler, id generator, logging and a WBPLayer over the given transport and a
 * new data layer. The context registers itself as the layer's processor, so requests, notifies and
 * responses nobody was waiting for reach the user IWBPListener through it. It is also the carrier,
 * handing each send straight to the layer. Configure properties and listeners before init; sends
 * need init to have run.
 */
package com.zenralio.net.wbp;

import com.zenralio.net.wbp.datalayer.INetDataLayer;
import com.zenralio.net.wbp.datalayer.INetDataStatistics;
import com.zenralio.net.wbp.datalayer.NetDataLayer;
import com.zenralio.net.wbp.datalayer.PidGenerator;
import com.zenralio.net.wbp.exception.WBPException;
import com.zenralio.net.wbp.log.ILogListener;
import com.zenralio.net.wbp.log.LogCenter;
import com.zenralio.net.wbp.log.LogType;
import com.zenralio.net.wbp.log.Logger;
import com.zenralio.net.wbp.packet.WBPNotify;
import com.zenralio.net.wbp.packet.WBPRequest;
import com.zenralio.net.wbp.packet.WBPResponse;
import com.zenralio.net.wbp.scheduler.TaskScheduler;
import com.zenralio.net.wbp.translayer.INetTransLayer;
import com.zenralio.net.wbp.utils.ParamsUtils;

import java.util.Properties;

/**
 * wbp入口，客户端和服务器都要先实例化该类
 * Base for client and server: holds the properties, builds the layers in init() and relays
 * events to the user listener.
 */
public abstract class WBPContext implements IWBPProcessor, IWBPCarrier {
	
	private Logger logger = Logger.getLogger(WBPContext.class);
	
	/**
	 * Every value is stored as a string; the int, double and boolean overloads convert with
	 * String.valueOf before storing.
	 */
	private Properties inits;
	
	private INetTransLayer transLayer;
	private INetDataLayer dataLayer;
	private WBPLayer wbpLayer;
	private PidGenerator idGenerator;
	private TaskScheduler taskScheduler;
	private IWBPListener wbpListener;

	public WBPContext() {
		inits = new Properties();
	}
	
	public WBPContext setProperty(String name, String value) {
		this.inits.setProperty(name, value);
		return this;
	}
	
	public WBPContext setProperty(String name, int value) {
		return this.setProperty(name, String.valueOf(value));
	}
	
	public WBPContext setProperty(String name, double value) {
		return this.setProperty(name, String.valueOf(value));
	}
	
	public WBPContext setProperty(String name, boolean value) {
		return this.setProperty(name, String.valueOf(value));
	}
	
	public WBPContext setLogListener(ILogListener logListener) {
		LogCenter.instance().setLogListener(logListener);
		return this;
	}
	
	public WBPContext setWbpListener(IWBPListener wbpListener) {
		this.wbpListener = wbpListener;
		return this;
	}
	
	public void init(INetTransLayer transLayer) {
		// Defaults apply when the property is absent: 10 handler threads, a queue of 10000, and
		// log level LogType.i's ordinal.
		int threadNum = ParamsUtils.getInt(inits, WBPLayer.Params.WBPHandleThreads.name(), 10);
		int queueSize = ParamsUtils.getInt(inits, WBPLayer.Params.WBPHandleQueueSize.name(), 10000);
		this.taskScheduler = new TaskScheduler(threadNum, queueSize);
		this.idGenerator = new PidGenerator(0x7fff);
		
		int logLevel = ParamsUtils.getInt(inits, WBPLayer.Params.LogLevel.name(), LogType.i.ordinal());
		LogCenter.instance().setLogLevel(logLevel);
		// Registered before taskScheduler.init() further down, alongside the handler task that
		// wbpLayer.init registers.
		taskScheduler.registerFixedTask(LogCenter.instance(), LogCenter.TAG);
		
		this.transLayer = transLayer;
		this.dataLayer = new NetDataLayer();
		this.wbpLayer = new WBPLayer(this.transLayer, this.dataLayer, taskScheduler);
		// The layer forwards requests, notifies and unmatched responses here, and these methods
		// relay them to wbpListener.
		this.wbpLayer.setProcessor(this);
		try {
			this.wbpLayer.init(inits);
		} catch (WBPException e) {
			// A failed start, such as a port in use, releases the threads and sockets it began.
			uninit();
			throw e;
		}
		// Started only after the layer's init has succeeded and registered its handler task.
		this.taskScheduler.init();
		logger.i("WBPContext init success.[threadpool=%d, queueSize=%d, loglevel=%d]", threadNum, queueSize, logLevel);
	}
	
	/**
	 * Stops the scheduler first, then the layer; the layer's own uninit discards any exception it
	 * meets.
	 */
	public void uninit() {
		taskScheduler.uninit();
		this.wbpLayer.uninit();
	}
	
	/**
	 * The context itself is the carrier, and each send on it goes to wbpLayer.
	 */
	public IWBPCarrier getWBPCarrier() {
		return this;
	}
	
	public INetTransLayer getTransLayer() {
		return this.transLayer;
	}
	
	public INetDataLayer getDataLayer() {
		return this.dataLayer;
	}
	
	/**
	 * Returns the same object as getDataLayer, typed as its statistics view.
	 */
	public INetDataStatistics getNetDataStatistics() {
		return this.dataLayer;
	}
	
	public WBPLayer getWBPLayer() {
		return this.wbpLayer;
	}
	
	@Override
	public boolean onRequest(WBPRequest request, WBPLayer wbpLayer) {
		// With no listener set, the request is reported as handled and nothing is sent back.
		if (this.wbpListener!=null) {
			return this.wbpListener.onRequest(request);
		}
		return true;
	}

	@Override
	public boolean onNotify(WBPNotify notify, WBPLayer wbpLayer) {
		if (this.wbpListener!=null) {
			return this.wbpListener.onNotify(notify);
		}
		return true;
	}
	
	@Override
	public boolean onResponse(WBPResponse response, WBPLayer wbpLayer) {
		// Only responses with no pending watcher reach this method: late, repeated or unsolicited
		// ones. An exception from the listener is printed, and the response still counts as
		// handled.
		try {
			if (this.wbpListener!=null) {
				return this.wbpListener.onResponse(response);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public void send(WBPRequest request, IWBPResonpseListener respListener, int timeout) throws WBPException {
		// wbpLayer is assigned in init, so sends need init to have run first.
		wbpLayer.send(request, respListener, timeout);
	}

	@Override
	public void send(WBPResponse response) throws WBPException {
		wbpLayer.send(response);
	}

	@Override
	public void send(WBPNotify notify, IWBPResonpseListener respListener, int timeout) throws WBPException {
		wbpLayer.send(notify, respListener, timeout);
	}

	/**
	 * Supplies the sn for new requests and notifies; the layer's response watchers are keyed by
	 * that sn.
	 */
	public PidGenerator getIdGenerator() {
		return this.idGenerator;
	}
}
