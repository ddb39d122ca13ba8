package com.zenralio.net.wbp;

import com.zenralio.net.wbp.packet.WBPNotify;
import com.zenralio.net.wbp.packet.WBPRequest;
import com.zenralio.net.wbp.packet.WBPResponse;

/**
 * 定义wbp的发送与处理
 */
public interface IWBPCarrier {
	
	/**
	 * 发送wbp请求
	 * @param req
	 * @throws WBPException
	 */
	public void send(WBPRequest req, IWBPResonpseListener respListener, int timeout);
	
	/**
	 * 发送wbp响应
	 * @param resp
	 * @throws WBPException
	 */
	public void send(WBPResponse resp);
	
	/**
	 * 发送wbp通知
	 * @param notify
	 * @param respListener
	 * @param timeout
	 */
	public void send(WBPNotify notify, IWBPResonpseListener respListener, int timeout);
}
