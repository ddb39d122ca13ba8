package com.zenralio.net.wbp;

import com.zenralio.net.wbp.datalayer.packet.WBPHeader;
import com.zenralio.net.wbp.exception.WBPError;
import com.zenralio.net.wbp.exception.WBPException;
import com.zenralio.net.wbp.packet.WBP;
import com.zenralio.net.wbp.packet.WBPNotify;
import com.zenralio.net.wbp.packet.WBPRequest;
import com.zenralio.net.wbp.packet.WBPResponse;
import com.zenralio.net.wbp.translayer.address.IPAddress;

/**
 * 会话模型
 * send:
 * 		可以进行同步请求，异步请求
 * 		如果通过responseListener异步处理响应，请在回调中处理getError()->getResponse()来处理响应，
 * 		如果是同步请求，请直接调用getError()->getResponse()来处理响应，
 * 		通过getResponse()获得的内容可以是null(当没有wbp层的响应，如超时，错误)
 * 		可以通过getError将wbp层的错误和收到响应区分开来
 *
 */
public class WBPDialog {
	
	private WBPRequest req = null;
	private WBPResponse resp = null;
	// 默认3s
	private int timeout = 3000;
	private WBPError error = WBPError.ok;
	private IWBPCarrier wbpCarrier;
	private WBPContext context;
	private IWBPResonpseListener responseListener;

	/**
	 * Only Request and Notify types are built; any other type returns null. Each dialog gets a
	 * fresh sequence number.
	 */
	public static WBPDialog buildDialog(WBPContext context, WBP.WBPType type) {
		WBPDialog dialog = null;
		if (type == WBP.WBPType.Request) {
			dialog = new WBPDialog(context, new WBPRequest());
			dialog.getRequest().setSn(context.getIdGenerator().getId());
		} else if (type == WBP.WBPType.Notify) {
			dialog = new WBPDialog(context, new WBPNotify());
			dialog.getNotify().setSn(context.getIdGenerator().getId());
		}
		return dialog;
	}
	
	/**
	 * Calls buildDialog with the same type, so an unsupported type throws NullPointerException
	 * here.
	 */
	public static WBPDialog buildDialog(WBPContext context, WBP.WBPType type, String ip, int port) {
		WBPDialog dialog = buildDialog(context, type);
		if (type == WBP.WBPType.Request) {
			dialog.getRequest().setTo(new IPAddress(ip, port));
		} else if (type == WBP.WBPType.Notify) {
			dialog.getNotify().setTo(new IPAddress(ip, port));
		}
		return dialog;
	}
	
	/**
	 * @param context
	 */
	public WBPDialog(WBPContext context) {
		this.context = context;
		setWbpCarrier(this.context.getWBPCarrier());
	}
	
	/**
	 * 用于从请求事件构建会话
	 * @param context
	 * @param req
	 */
	public WBPDialog(WBPContext context, WBPRequest req) {
		this(context);
		this.req = req;
	}
	
	public WBPDialog(WBPContext context, WBPNotify notify) {
		this(context);
		// A notify is kept in the req field; isNotify and getNotify tell it apart by its type
		// code.
		this.req = notify;
	}
	
	/**
	 * Type code 1 marks a request and 3 a notify.
	 */
	public boolean isRequest() {
		if (req!=null)
			if (req.getType()==WBPHeader.REQUEST)
				return true;
		return false;
	}
	
	public boolean isNotify() {
		if (req!=null)
			if (req.getType()==WBPHeader.NOTIFY)
				return true;
		return false;
	}
	/**
	 * 用于回复
	 * @param respCode
	 * @param content
	 */
	public void response(int respCode, byte[] content) {
		// The response copies routing and the sequence number from req, so this dialog must have
		// been built from a received request.
		this.resp = new WBPResponse(req, respCode);
		this.resp.setBody(content);
		this.wbpCarrier.send(this.resp);
	}
	
	/**
	 * 用于发起不等待响应的请求(超时自动设置为0)
	 * @throws WBPException
	 */
	public void request() throws WBPException {
		// A timeout of 0 makes WBPLayer register no watcher, so no callback or timeout ever comes.
		this.setTimeout(0);
		this.request(this.context.getWBPCarrier(), null, false);
	}
	
	/**
	 * 发送同步请求
	 * @throws WBPException 
	 */
	public void request(IWBPResonpseListener responseListener) throws WBPException {
		// sync request
		syncRequest(responseListener);
	}
	
	/**
	 * 用于发起异步请求
	 * 如果需要处理异步请求的回复，请同时传入responseListener
	 * @param responseListener wbp层的事件，和http层事件不同，这里只表示wbp层的处理
	 * @throws WBPException
	 */
	public void asyncRequest(IWBPResonpseListener responseListener) throws WBPException {
		request(this.context.getWBPCarrier(), responseListener, false);
	}
	
	/**
	 * 用于发起同步请求，阻塞直到收到响应或发生错误
	 * 发送时如果wbplayer发生错误，该错误可以从异常中获得
	 * @param responseListener
	 * @throws WBPException
	 */
	public void syncRequest(IWBPResonpseListener responseListener) throws WBPException {
		request(this.context.getWBPCarrier(), responseListener, true);
	}
	
	/**
	 * 用于发起同步|异步请求
	 * @param responseListener
	 * @param bSync true-同步请求，false-异步请求
	 * @throws WBPException
	 */
	public void request(IWBPResonpseListener responseListener, boolean bSync) throws WBPException {
		request(this.context.getWBPCarrier(), responseListener, bSync);
	}
	
	/**
	 * 通过指定的载体发起同步|异步请求
	 * @param wbpCarrier 发送请求的载体
	 * @param responseListener
	 * @param bSync true-同步请求，false-异步请求
	 * @throws WBPException 
	 */
	public void request(IWBPCarrier wbpCarrier, IWBPResonpseListener responseListener, boolean bSync) throws WBPException {
		// For a sync call the inner listener is handed to the carrier; it records the result,
		// forwards it to the user listener and wakes this thread.
		setWbpCarrier(wbpCarrier);
		this.responseListener = responseListener;
		IWBPResonpseListener respListener = null;
		if (bSync) {
			respListener = this.innerResponseListener;
		} else {
			respListener = responseListener;
		}
		
		try {
			// Cleared before sending, so neither the wait below nor getError sees a result left
			// from an earlier call.
			resp = null;
			error = WBPError.ok;
			if (this.wbpCarrier == null)
				throw new WBPException(WBPError.invalidParam);
			
			this.wbpCarrier.send(req, respListener, getTimeout());
			if (bSync) {
				synchronized (this) {
					// Checked under the same lock the callbacks take, so a response or an error
					// that arrives before wait() is not missed. A sync call with timeout 0 has no
					// watcher and waits forever. Waits in a loop, as a wakeup may come with neither.
					while (resp == null && error == WBPError.ok) {
						this.wait();
					}
				}
			}
			
		} catch (WBPException e) {
			throw e;
		} catch(Exception e) {
			throw new WBPException(WBPError.unkown, e);
		}
	}
	
	public int getTimeout() {
		return this.timeout;
	}
	
	public void setTimeout(int timeout) {
		this.timeout = timeout;
		// req must be set, otherwise this throws.
		this.req.setTimeout(timeout);
	}
	
	public IWBPCarrier getWbpCarrier() {
		return wbpCarrier;
	}

	public void setWbpCarrier(IWBPCarrier wbpCarrier) {
		this.wbpCarrier = wbpCarrier;
	}
	
	public WBPRequest getRequest() {
		if (this.isRequest())
			return req;
		else
			return null;
	}
	
	public WBPResponse getResponse() {
		return resp;
	}
	
	public WBPNotify getNotify() {
		if (this.isNotify())
			return (WBPNotify)req;
		else
			return null;
	}
	
	
	/**
	 * 用于内部处理同步请求的返回
	 */
	private IWBPResonpseListener innerResponseListener = new IWBPResonpseListener() {

		@Override
		public void onSuccess(WBPResponse response) {
			// The lock on the dialog pairs with the wait in request().
			synchronized(WBPDialog.this) {
				resp = response;
				if (WBPDialog.this.responseListener!=null) {
					WBPDialog.this.responseListener.onSuccess(response);
				}
				WBPDialog.this.notify();
			}
		}

		@Override
		public void onError(WBPError error, WBPResponse response) {
			synchronized(WBPDialog.this) {
				resp = response;
				WBPDialog.this.error = error;
				if (WBPDialog.this.responseListener!=null) {
					WBPDialog.this.responseListener.onError(error, response);
				}
				WBPDialog.this.notify();
			}
		}
		
	};

	public WBPError getError() {
		return error;
	}
}
