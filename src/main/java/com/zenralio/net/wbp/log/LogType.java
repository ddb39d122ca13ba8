/*
 * Log severities, most severe first; LogCenter compares their ordinals with its level.
 */
package com.zenralio.net.wbp.log;

public enum LogType {
	e,w,i,d,v
}
