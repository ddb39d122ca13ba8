/*
 * Per-class front end to LogCenter. Each level method formats its arguments, prefixes the calling
 * class, method and line found on the current stack, and queues the result as a Log of that type.
 * Formatting and the stack walk happen before LogCenter's level check, so they cost the same for
 * entries that are then dropped.
 */
package com.zenralio.net.wbp.log;

public class Logger {
	private Class cls;

	public  static Logger getLogger(Class cls){
		return new Logger(cls);
	}
	
	public Logger(Class cls) {
		this.cls = cls;
	}

	public void v(String fmt, Object... args) {
		String s = String.format(fmt, args);
		LogCenter.instance().addLog(new Log(LogType.v,getLogText(getStack(),s)));
	}

	public void d(String fmt, Object... args) {
		String s = String.format(fmt, args);
		LogCenter.instance().addLog(new Log(LogType.d,getLogText(getStack(),s)));
	}

	public void i(String fmt, Object... args) {
		String s = String.format(fmt, args);
		LogCenter.instance().addLog(new Log(LogType.i,getLogText(getStack(),s)));
	}

	public void w(String fmt, Object... args) {
		String s = String.format(fmt, args);
		LogCenter.instance().addLog(new Log(LogType.w,getLogText(getStack(),s)));
	}

	public void e(String fmt, Object... args) {
		String s = String.format(fmt, args);
		LogCenter.instance().addLog(new Log(LogType.e,getLogText(getStack(),s)));
	}

	/**
	 * Walks the frames from innermost outward and returns the first whose class name contains
	 * cls's name, so nested classes such as Foo$1 also match. Returns null when none does, which
	 * leaves the prefix off.
	 */
	private StackTraceElement getStack() {
		StackTraceElement[] stacks = new Throwable().getStackTrace();
		for (StackTraceElement stack : stacks) {
			if (stack.getClassName().indexOf(cls.getName()) != -1) {
				return stack;
			}
		}
		return null;
	}

	private String getLogText(StackTraceElement stack, String s) {
		StringBuffer log = new StringBuffer();
		try {
			if (stack != null) {
				if (LogCenter.instance().isShowMethodName()) {
					String clsName = stack.getClassName();
					// Keeps only the simple name: com.a.Foo becomes Foo, giving a prefix such as
					// "Foo::send(42) ".
					clsName = clsName.substring(clsName.lastIndexOf(".") + 1,
							clsName.length());
					log.append(String.format("%s::%s", clsName,
							stack.getMethodName()));
				}
				if (LogCenter.instance().isShowLineNo()) {
					log.append(String.format("(%d)", stack.getLineNumber()));
					log.append(" ");
				}
			}
			log.append(s);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return log.toString();
	}
}
