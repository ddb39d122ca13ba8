/*
 * A single log entry: its type, its text and, when LogCenter shows date and time, the time it was
 * created.
 */
package com.zenralio.net.wbp.log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Log {
	private LogType type;
	private String text;
	private String time;
	
	public Log(LogType type,String text){
		this.type=type;
		this.text=text;
		// hh is the 12-hour clock with no am/pm marker, so 3 pm reads 03. When showDateTime is
		// off, time stays null unless setTime is called.
		SimpleDateFormat dateFmt=new SimpleDateFormat("MM/dd hh:mm:ss.SSS");
		if(LogCenter.instance().isShowDateTime()){
			this.setTime(dateFmt.format(new Date()));
		}
	}

	public LogType getType() {
		return type;
	}

	public String getText() {
		return text;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
	
	public String toString(){
		return String.format("%s [%s] %s", time,type.name(),text);
	}
	
}
