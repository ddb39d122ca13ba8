/*
 * Defines the protocol's error kinds, each pairing a numeric code with a text. Codes in the 1xxx
 * range are codec errors, 2xxx are selector or channel errors and 3xxx are other internal errors,
 * and WBPException carries one of them.
 */
package com.zenralio.net.wbp.exception;

public enum WBPError {
	/**
	 * 1*** 编解码异常 2*** 选择器/通道异常 3*** 其他内部异常
	 */
	ok(0,"ok"),
	noHeaderStartFlag(1001,"header start flag invalid"),
	notEnoughHeaderData(1002,"header data not enough"),
	notPassHeaderDataValidate(1003,"header data validate not passed"),
	selectorOpenFailed(2001,"selector open failed!"),
	socketChannelOpenFailed(2002,"socket channel open failed"),
	socketChannelBindFailed(2003,"socket channel bind failed"),
	socketChannelConfigFailed(2004,"socket channel config failed"),
	socketChannelRegisterFailed(2005,"socket channel register failed"),
	notFoundSocketChannel(2006,"not found socket channel"),
	socketChannelConnecting(2007,"socket channel connecting"),
	noResponse(3001,"no response"),
	testConnectFailed(3002,"test connection failed"),
	noInit(1,"no init"),
	invalidParam(2,"invalid parameter"),
	
	unkown(9999999,"unkown error");
	
	private int code;
	private String description;
	
	WBPError(int code,String desc){
		this.code=code;
		this.description=desc;
	}

	public int getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}
	
	/**
	 * Builds the message text; for example, noHeaderStartFlag gives "[1001] header start flag
	 * invalid".
	 */
	public String format(){
		return String.format("[%d] %s", code,description);
	}
	
	/**
	 * Scans every constant in turn. All codes are distinct, so at most one matches, and any code
	 * not listed, such as 4000, maps to unkown.
	 */
	public static WBPError whatis(int err){
		for(WBPError e:WBPError.values()){
			if(e.getCode()==err)
				return e;
		}
		return WBPError.unkown;
	}
}
