/*
 * Declares a single callback that receives one WBPPacket at a time.
 */
package com.zenralio.net.wbp.datalayer;

import com.zenralio.net.wbp.datalayer.packet.WBPPacket;

public interface IWBPPackListener {
	public void onPacket(WBPPacket packet);
}
