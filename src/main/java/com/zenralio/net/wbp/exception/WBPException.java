/*
 * Unchecked exception that carries a WBPError, using that error's formatted code and text as its
 * message.
 */
package com.zenralio.net.wbp.exception;

public class WBPException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	
	private WBPError error;
	private Exception e;
	
	public WBPException(WBPError error){
		super(error.format());
		this.error=error;
	}
	
	public WBPException(WBPError error,Exception e){
		// The cause only reaches the message as text: it is stored in a field, not passed to
		// super, so getCause() returns null.
		super(error.format()+",exception may be "+e.getMessage());
		this.error=error;
		this.e=e;
	}

	public WBPError getError() {
		return error;
	}

}
