/*
 * Converts short, int and long values to and from their 2-, 4- and 8-byte forms in the byte order
 * held by the shared gNetByteOrder.
 */
package com.zenralio.net.wbp.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NumberUtils {
	/**
	 * This is little-endian unless setNetByteOrder changes it, and a change affects every later
	 * call. For example, intToByte4(1) gives {1,0,0,0} here and {0,0,0,1} in big-endian.
	 */
	public static ByteOrder gNetByteOrder = ByteOrder.LITTLE_ENDIAN;

	public static void setNetByteOrder(ByteOrder byteOrder) {
		gNetByteOrder = byteOrder;
	}

	public static int byte4ToInt(byte[] data, int offset) {
		// wrap throws IndexOutOfBoundsException when fewer than 4 bytes remain from offset, and
		// the 8- and 2-byte readers behave the same way.
		ByteBuffer buff = ByteBuffer.wrap(data, offset, 4);
		buff.order(gNetByteOrder);
		return buff.getInt();
	}

	public static byte[] intToByte4(int v) {
		ByteBuffer buff = ByteBuffer.allocate(4);
		buff.order(gNetByteOrder);
		buff.putInt(v);
		return buff.array();
	}

	public static long byte8ToLong(byte[] data, int offset) {
		ByteBuffer buff = ByteBuffer.wrap(data, offset, 8);
		buff.order(gNetByteOrder);
		return buff.getLong();
	}

	public static byte[] longTobyte8(long v) {
		ByteBuffer buff = ByteBuffer.allocate(8);
		buff.order(gNetByteOrder);
		buff.putLong(v);
		return buff.array();
	}

	public static short byte2ToShort(byte[] data, int offset) {
		ByteBuffer buff = ByteBuffer.wrap(data, offset, 2);
		buff.order(gNetByteOrder);
		return buff.getShort();
	}

	public static byte[] shortToByte2(short v) {
		ByteBuffer buff = ByteBuffer.allocate(2);
		buff.order(gNetByteOrder);
		buff.putShort(v);
		return buff.array();
	}
}
