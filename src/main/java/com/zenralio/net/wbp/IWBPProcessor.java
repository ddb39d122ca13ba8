/*
 * Receives incoming requests, notifies and unmatched responses together with the layer that
 * delivered them; each method returns whether the message was handled.
 */
package com.zenralio.net.wbp;

import com.zenralio.net.wbp.packet.WBPNotify;
import com.zenralio.net.wbp.packet.WBPRequest;
import com.zenralio.net.wbp.packet.WBPResponse;

public interface IWBPProcessor {
	public boolean onRequest(WBPRequest request, WBPLayer wbpLayer);
	public boolean onResponse(WBPResponse response, WBPLayer wbpLayer);
	public boolean onNotify(WBPNotify notify, WBPLayer wbpLayer);
}
