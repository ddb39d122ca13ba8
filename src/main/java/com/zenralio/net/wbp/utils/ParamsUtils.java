/*
 * Reads int and String values from Properties, either falling back to a default or throwing an
 * invalidParam WBPException that names the key.
 */
package com.zenralio.net.wbp.utils;

import com.zenralio.net.wbp.exception.WBPError;
import com.zenralio.net.wbp.exception.WBPException;

import java.util.Properties;

public class ParamsUtils {

	/**
	 * A missing key yields null, which parseInt rejects, so both an absent value and a value like
	 * "abc" return defaultInt.
	 */
	public static int getInt(Properties prop, String name, int defaultInt) {
		int p = 0;
		try {
			p = Integer.parseInt(prop.getProperty(name));
		} catch (Exception e) {
			p = defaultInt;
		}

		return p;
	}

	/**
	 * Any parse failure becomes invalidParam with the key name wrapped in an
	 * IllegalArgumentException.
	 */
	public static int getInt(Properties prop, String name) throws WBPException {
		int p = 0;
		try {
			p = Integer.parseInt(prop.getProperty(name));
		} catch (Exception e) {
			throw new WBPException(WBPError.invalidParam, new IllegalArgumentException(name));
		}

		return p;
	}

	/**
	 * A missing key returns null, and the catch is reached only if prop itself is null.
	 */
	public static String getString(Properties prop, String name) throws WBPException {
		String p = null;
		try {
			p = prop.getProperty(name);
		} catch (Exception e) {
			throw new WBPException(WBPError.invalidParam, new IllegalArgumentException(name));
		}

		return p;
	}

	public static String getString(Properties prop, String name, String defaultString) {
		String p = null;
		try {
			p = prop.getProperty(name, defaultString);
		} catch (Exception e) {
			p = defaultString;
		}

		return p;
	}
}
