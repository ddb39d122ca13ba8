/*
 * Looks up the delay, data-flow and packet-loss statistics objects for one destination IAddress.
 */
package com.zenralio.net.wbp.datalayer;

import com.zenralio.net.wbp.translayer.address.IAddress;

public interface INetDataStatistics {

	public NumericalStatistics getNetDelayStatistics(IAddress dst);

	public DataFlowStatistics getDataFlowStatistics(IAddress dst);

	public DataPacketLostStatistics getDataPacketLostStatistics(IAddress dst);

}
