/*
 * Declares callbacks for feedback, hi and hello handling, each given the WBPPacket concerned.
 */
package com.zenralio.net.wbp.datalayer;

import com.zenralio.net.wbp.datalayer.packet.WBPPacket;

public interface IWBPDataProcessEventListener {
	public void onFeedback(WBPPacket packet);
	public void feedback(WBPPacket packet);
	public void onHi(WBPPacket packet);
	public void onHello(WBPPacket packet);
}
