/*
 * Receives the outcome of a sent request or notify; on error the response may be null.
 */
package com.zenralio.net.wbp;

import com.zenralio.net.wbp.exception.WBPError;
import com.zenralio.net.wbp.packet.WBPResponse;

public interface IWBPResonpseListener {
	public void onSuccess(WBPResponse response);
	public void onError(WBPError error,WBPResponse response);
}
