/*
 * Receives dispatched logs through one method per LogType, called on the thread that runs
 * LogCenter.
 */
package com.zenralio.net.wbp.log;

public interface ILogListener {
	public void v(Log log);
	public void d(Log log);
	public void i(Log log);
	public void w(Log log);
	public void e(Log log);
}
