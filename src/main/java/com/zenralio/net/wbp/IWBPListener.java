package com.zenralio.net.wbp;

import com.zenralio.net.wbp.packet.WBPNotify;
import com.zenralio.net.wbp.packet.WBPRequest;
import com.zenralio.net.wbp.packet.WBPResponse;

/**
 * 上层处理wbp的事件定义
 *
 */
public interface IWBPListener {
	
	/**
	 * 请求事件，需要返回值来表示是否完成对请求的处理
	 * @param req
	 * @return
	 */
	public boolean onRequest(WBPRequest req);
	
	/**
	 * 响应事件，需要返回值来表示是否完成对响应的处理
	 * @param resp
	 * @return
	 */
	public boolean onResponse(WBPResponse resp);
	
	/**
	 * 通知事件，需要返回值来表示是否完成对通知的处理
	 * @param notify
	 * @return
	 */
	public boolean onNotify(WBPNotify notify);
}
