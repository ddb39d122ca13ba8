/*
 * Defines a layer that sends WBPPackets on top of an INetTransLayer, accepts an IWBPPackListener
 * and serves the per-address statistics of INetDataStatistics. init comes in two overloads, with
 * and without a transport, and setTransLayer sets the transport separately.
 */
package com.zenralio.net.wbp.datalayer;

import com.zenralio.net.wbp.datalayer.packet.WBPPacket;
import com.zenralio.net.wbp.exception.WBPException;
import com.zenralio.net.wbp.scheduler.TaskScheduler;
import com.zenralio.net.wbp.translayer.INetTransLayer;
import com.zenralio.net.wbp.translayer.address.IAddress;

import java.util.Properties;

public interface INetDataLayer extends INetDataStatistics {
	public void init(Properties prop, TaskScheduler defaultScheduler);

	public void init(Properties prop, INetTransLayer transLayer, TaskScheduler defaultScheduler);

	public void uninit();

	public void setTransLayer(INetTransLayer transLayer);

	public void setWBPListener(IWBPPackListener wbpListener);

	public void send(WBPPacket packet) throws WBPException;
	
	public void removeCachePacket(IAddress address, int sn);
	
	public boolean testConnection(IAddress address);
}
